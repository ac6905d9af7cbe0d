/*
 * Stand-in for LibVLC's MediaPlayer (org.videolan.android:libvlc-all 3.1.12), whose native
 * engine can't load under Robolectric. It decodes and draws nothing: it keeps what it is told
 * and sends its listener, on the main thread, the events the engine sends for those calls
 * (MediaChanged when media is set, Playing and the first Vout on play, Paused, Stopped).
 * The event numbers are the engine's.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

/**
 * Unlike LibVLC, whose engine sends Buffering, TimeChanged, PositionChanged and EndReached events
 * while media plays, this stub never sends any of them. Its position also never advances with
 * playback: it changes only through setPosition, and stop resets it to 0.
 */
public class MediaPlayer {
    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int Vout = 0x112;

        public final int type;
        private final long arg;

        public Event(int type, long arg) {
            this.type = type;
            this.arg = arg;
        }

        public long getTimeChanged() {
            return arg;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private class VideoOutput implements IVLCVout {
        private SurfaceView mView;
        private OnNewVideoLayoutListener mLayoutListener;
        private int mWidth, mHeight;

        public void setVideoView(SurfaceView videoSurfaceView) {
            mView = videoSurfaceView;
        }

        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            mLayoutListener = onNewVideoLayoutListener;
        }

        public void detachViews() {
            mView = null;
            mLayoutListener = null;
        }

        public void setWindowSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput mVout = new VideoOutput();
    private EventListener mListener;
    private Media mMedia;
    private boolean mPlaying = false;
    private boolean mVoutStarted = false;
    private float mPosition = 0;
    private int mAudioTrack = -1;
    private String mAspectRatio;
    private float mScale = 0;

    public MediaPlayer(LibVLC libVLC) {
    }

    private void send(int type, long arg) {
        final Event event = new Event(type, arg);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onEvent(event);
            }
        });
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Media media) {
        mMedia = media;
        send(Event.MediaChanged, 0);
    }

    public Media getMedia() {
        return mMedia;
    }

    public void play() {
        if (mMedia == null || mPlaying) return;
        mPlaying = true;
        send(Event.Playing, 0);
        if (!mVoutStarted) {
            mVoutStarted = true;
            send(Event.Vout, 1);
        }
    }

    public void pause() {
        if (!mPlaying) return;
        mPlaying = false;
        send(Event.Paused, 0);
    }

    public void stop() {
        if (mMedia == null) return;
        mPlaying = false;
        mVoutStarted = false;
        mPosition = 0;
        send(Event.Stopped, 0);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void release() {
        mListener = null;
        mMedia = null;
        mPlaying = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    /** Nothing is decoded, so no length is known. */
    public long getLength() {
        return 0;
    }

    public float getPosition() {
        return mPosition;
    }

    public void setPosition(float position) {
        mPosition = position;
    }

    public void setAspectRatio(String aspect) {
        mAspectRatio = aspect;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    /** Nothing is decoded, so no tracks are known. */
    public TrackDescription[] getAudioTracks() {
        return null;
    }

    /**
     * The stub accepts any index, even one with no matching track, and always returns true,
     * whereas LibVLC returns whether the engine accepted the track.
     */
    public boolean setAudioTrack(int index) {
        mAudioTrack = index;
        return true;
    }
}
