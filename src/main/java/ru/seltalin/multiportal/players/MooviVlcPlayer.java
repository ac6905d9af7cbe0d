/*
 * Wraps a LibVLC media player behind the MooviPlayer interface and draws its video on the
 * activity's vlcView surface. init builds LibVLC with OpenSL ES audio and time stretching, a
 * MediaPlayer, and an event listener that holds a reference back to this player. play tears all of
 * that down and rebuilds it before loading the new URI, so each URL gets fresh native objects.
 * Positions are in milliseconds outside this class, but VLC works with a 0..1 fraction, so both
 * conversions go through the media length. The context is cast to MainActivity in several places,
 * so it must be one.
 */
package ru.seltalin.multiportal.players;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import ru.seltalin.multiportal.AudioLanguage;
import ru.seltalin.multiportal.MainActivity;
import ru.seltalin.multiportal.R;

public class MooviVlcPlayer implements MooviPlayer {
    public LibVLC mLibVlc = null;
    public MediaPlayer mMediaPlayer = null;
    public IVLCVout vlcVout = null;
    public SurfaceView mVideoSurface = null;
    private MooviVlcPlayerEventListener mMooviVlcPlayerEventListener;
    private Activity mContext;
    private String TAG = "MOOVI vlcPlayer";

    private Media mMedia = null;

    public MooviVlcPlayer(Activity context) {
        mContext = context;
    }

    @Override
    public void release() {
        // Teardown runs media, video output, listener, player, then LibVLC. The listener release
        // clears its player reference and cancels its timers, so tasks still pending skip their
        // work. The surface is only hidden and keeps its reference.
        if (mMedia!=null) {
            mMedia.release();
            mMedia = null;
        }
        if (vlcVout!=null) {
            vlcVout.detachViews();
            vlcVout = null;
        }
        if (mMooviVlcPlayerEventListener!=null) {
            mMooviVlcPlayerEventListener.release();
            mMooviVlcPlayerEventListener = null;
        }
        if (mMediaPlayer!=null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mLibVlc!=null) {
            mLibVlc.release();
            mLibVlc = null;
        }
        if (mVideoSurface!=null) {
            mVideoSurface.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void init() {
        ArrayList<String> options = new ArrayList<String>();
        options.add("--aout=opensles");     // Use OpenSL ES output for Android audio
        options.add("--audio-time-stretch"); // Enable time stretching audio

        // The LibVLC instance owns the MediaPlayer created next, and every later call on the
        // player depends on both.
        mLibVlc = new LibVLC(mContext, options);
        mMediaPlayer = new MediaPlayer(mLibVlc);
        mMooviVlcPlayerEventListener = new MooviVlcPlayerEventListener();
        mMooviVlcPlayerEventListener.initListener(mContext);
        mMooviVlcPlayerEventListener.setMooviPlayer(this);
        mMediaPlayer.setEventListener(mMooviVlcPlayerEventListener);

        vlcVout = mMediaPlayer.getVLCVout();
        // findViewById returns null if the current layout has no vlcView, and the next line then
        // throws.
        mVideoSurface = mContext.findViewById(R.id.vlcView);
        mVideoSurface.setVisibility(View.VISIBLE);
        vlcVout.setVideoView(mVideoSurface);
        vlcVout.attachViews((MainActivity) mContext);
        mVideoSurface.setFocusable(true);
        mVideoSurface.requestFocus();
        // The call does nothing when the window has not been laid out yet.
        updateVideoSurfaces();
    }

    @Override
    public void play(String url) {
        Log.d(TAG, "vlcPlayer play "+url);
        try {
            // Each step has its own try, so a failing stop or release still lets init run. Errors
            // are reported to the web view's JavaScript Logger.
            stop();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ((MainActivity)mContext).mWebView.loadUrl("javascript:Logger.log('release player')");
            release();
        }
        catch (Exception e) {
            e.printStackTrace();
            ((MainActivity)mContext).mWebView.loadUrl("javascript:Logger.log('Android error 2: "+e.toString()+"')");
        }
        try {
            ((MainActivity)mContext).mWebView.loadUrl("javascript:Logger.log('init player')");
            init();
        }
        catch (Exception e) {
            e.printStackTrace();
            ((MainActivity)mContext).mWebView.loadUrl("javascript:Logger.log('Android error 3: "+e.toString()+"')");
        }

        // release normally leaves mMedia null. This only acts when mMedia.release() threw inside
        // release before the field was cleared.
        if (mMedia!=null) mMedia.release();

        // If init failed, there is nothing to play and the URL is dropped silently.
        if(mLibVlc==null) return;
        mMedia = new Media(mLibVlc, Uri.parse(url));
        mMediaPlayer.setMedia(mMedia);
        mMediaPlayer.play();

    }

    @Override
    public void stop() {
        try {
            if(mMediaPlayer!=null) mMediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer!=null) mMediaPlayer.pause();
    }

    @Override
    public void resume() {
        if (mMediaPlayer!=null) mMediaPlayer.play();
    }

    /**
     * The length is in milliseconds, cast to int. setPosition treats values of 0 or less as
     * unknown.
     */
    private int getDuration() {
        if (mMediaPlayer!=null) {
            return (int) mMediaPlayer.getLength();
        }
        return 0;
    }

    @Override
    public void setPosition(int position) {
        if (mMediaPlayer!=null && getDuration() > 0) {
            // For example, position 30000 with a length of 120000 gives a fraction of 0.25.
            mMediaPlayer.setPosition((float)position / getDuration());
        }
    }

    @Override
    public int getCurrentPosition() {
        if (mMediaPlayer!=null)
            return (int)(mMediaPlayer.getPosition() * getDuration());
        return 0;
    }

    public void updateVideoSurfaces() {

        // The decor view size is used as the video window size.
        int sw = mContext.getWindow().getDecorView().getWidth();
        int sh = mContext.getWindow().getDecorView().getHeight();

        // Window is not laid out yet
        if (sw * sh == 0) {
            return;
        }

        Log.d(TAG, "sw = " + sw + " sh=" + sh);

        try {
            if(vlcVout!=null) vlcVout.setWindowSize(sw, sh);
         }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public void setVideoAspect(String aspect) {
        // Width and height are only logged. Both cases set scale 0, and the auto case forces 16:9
        // while the original case passes null. Any other aspect string changes nothing.
        if (mContext == null || mMediaPlayer == null || mLibVlc == null || vlcVout == null) return;
        int cw = mContext.getWindow().getDecorView().getWidth();
        int ch = mContext.getWindow().getDecorView().getHeight();
        Log.d(TAG, "aspect: width = " + cw + "; h = " + ch);
        switch (aspect) {
            case MainActivity.ASPECT_AUTO:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setScale(0);
                break;
            case MainActivity.ASPECT_ORIGINAL:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
                break;
        }
    }

    private ArrayList<AudioLanguage> mediaTracks;

    public void prepareAudioTracks() {
        if(mMediaPlayer == null) return;
        // The list is rebuilt on every call. Tracks whose id is not positive are skipped, and
        // labels count only the kept tracks: ids -1, 1 and 3 become labels 1 and 2 for ids 1 and
        // 3.
        mediaTracks = new ArrayList<>();
        int cnt=1;

        MediaPlayer.TrackDescription[] vlcTracks = mMediaPlayer.getAudioTracks();
        if(vlcTracks != null)
        for(int i=0; i<vlcTracks.length; i++) {
            if(vlcTracks[i].id>0) {
                AudioLanguage audioLanguage = new AudioLanguage();
                audioLanguage.id = Integer.toString(vlcTracks[i].id);
                audioLanguage.name = "Дорожка "+cnt;
                mediaTracks.add(audioLanguage);
                Log.d(TAG, "Detected mediaTrack "+audioLanguage.id+"; "+audioLanguage.name);
                cnt++;
            }
        }
    }

    @Override
    public ArrayList<AudioLanguage> getAudioTracks() {
        // This is null until prepareAudioTracks has run with a player present.
        return mediaTracks;
    }

    @Override
    public void setAudioPid(String newAudioPid) {
        if(mMediaPlayer==null) return;
        // The value must be a decimal track id as produced in prepareAudioTracks. Any other text
        // throws NumberFormatException.
        mMediaPlayer.setAudioTrack(Integer.parseInt(newAudioPid));
    }

    @Override
    public String getId() {
        return "vlcPlayer";
    }
}
