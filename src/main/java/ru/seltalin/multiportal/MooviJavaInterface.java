/*
 * Exposes the portal page's player controls to javascript and funnels each one through onUiThread,
 * which hands the work to MainActivity's UI thread and blocks the calling thread until it has a
 * result. Player commands go further through onPlayer, which looks up activity.mPlayer on the UI
 * thread and skips the command when there is no player. Only play creates a player, and it creates
 * a MooviVlcPlayer. The getters turn the null from a released bridge or a missing player into a
 * neutral value: 0 for the position and an empty JSON list for the tracks.
 */
package ru.seltalin.multiportal;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import ru.seltalin.multiportal.players.MooviPlayer;
import ru.seltalin.multiportal.players.MooviVlcPlayer;

/**
 * The "MooviApp" object of the portal page. The page calls it on the WebView's bridge thread, so
 * each call is run on the UI thread and waited for. After release() the calls do nothing.
 */
public class MooviJavaInterface {
    /**
     * The activity whose UI thread runs every call and whose mPlayer is driven. release() sets it
     * to null, and onUiThread then returns null without running anything.
     */
    private MainActivity mContext;

    private interface UiCall<T> {
        T run(MainActivity activity);
    }

    private interface PlayerCall<T> {
        T run(MooviPlayer player);
    }

    public MooviJavaInterface(MainActivity context) {
        mContext = context;
    }

    public void release() {
        mContext = null;
    }

    private <T> T onUiThread(final UiCall<T> call) {
        // The field is read once, so a release() on another thread between this check and the
        // task's run cannot turn the activity used below into null.
        final MainActivity activity = mContext;
        if (activity == null) return null;
        FutureTask<T> task = new FutureTask<T>(new Callable<T>() {
            @Override
            public T call() {
                return call.run(activity);
            }
        });
        activity.runOnUiThread(task);
        try {
            // The caller waits here until the UI thread has run the task, so the result is
            // whatever call returned. If call throws, get() raises an ExecutionException, which is
            // printed and gives null, as an interrupted wait also does.
            return task.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checking mPlayer and using it both happen inside one UI-thread task, the same thread play()
     * uses to create the player. A null result means the bridge was released, there is no player,
     * or the call itself returned null.
     */
    private <T> T onPlayer(final PlayerCall<T> call) {
        return onUiThread(new UiCall<T>() {
            @Override
            public T run(MainActivity activity) {
                return activity.mPlayer == null ? null : call.run(activity.mPlayer);
            }
        });
    }

    @JavascriptInterface
    public void setupScreen(final int width, final int height) {
        onUiThread(new UiCall<Void>() {
            @Override
            public Void run(MainActivity activity) {
                activity.setupScreen(width, height);
                return null;
            }
        });
    }

    @JavascriptInterface
    public void play(final String url) {
        onUiThread(new UiCall<Void>() {
            @Override
            public Void run(MainActivity activity) {
                // The first play creates a MooviVlcPlayer and shows the player-change
                // notification. Later plays reuse that player for the new url.
                if (activity.mPlayer == null) {
                    activity.mPlayer = new MooviVlcPlayer(activity);
                    activity.showPlayerChangeNotification();
                }
                activity.mPlayer.play(url);
                return null;
            }
        });
    }

    @JavascriptInterface
    public void stop() {
        onPlayer(new PlayerCall<Void>() {
            @Override
            public Void run(MooviPlayer player) {
                player.stop();
                return null;
            }
        });
    }

    @JavascriptInterface
    public void pause() {
        onPlayer(new PlayerCall<Void>() {
            @Override
            public Void run(MooviPlayer player) {
                player.pause();
                return null;
            }
        });
    }

    @JavascriptInterface
    public void resume() {
        onPlayer(new PlayerCall<Void>() {
            @Override
            public Void run(MooviPlayer player) {
                player.resume();
                return null;
            }
        });
    }

    @JavascriptInterface
    public void setPosition(final int position) {
        onPlayer(new PlayerCall<Void>() {
            @Override
            public Void run(MooviPlayer player) {
                player.setPosition(position);
                return null;
            }
        });
    }

    @JavascriptInterface
    public int getCurrentPosition() {
        Integer position = onPlayer(new PlayerCall<Integer>() {
            @Override
            public Integer run(MooviPlayer player) {
                return player.getCurrentPosition();
            }
        });
        // A released bridge, a missing player or a failed call all give null, which the page
        // receives as position 0.
        return position == null ? 0 : position;
    }

    @JavascriptInterface
    public void setAspect(final String aspect) {
        // Stored before onPlayer and apart from it, so the aspect is kept even when there is no
        // player or the bridge has been released.
        MainActivity.currentAspect = aspect;
        onPlayer(new PlayerCall<Void>() {
            @Override
            public Void run(MooviPlayer player) {
                player.setVideoAspect(aspect);
                return null;
            }
        });
    }

    /**
     * The audio tracks as a JSON list of AudioLanguage.toJson(); empty before the video plays.
     */
    @JavascriptInterface
    public String getAudioTracks() {
        ArrayList<AudioLanguage> tracks = onPlayer(new PlayerCall<ArrayList<AudioLanguage>>() {
            @Override
            public ArrayList<AudioLanguage> run(MooviPlayer player) {
                return player.getAudioTracks();
            }
        });
        // The JSON list is built by hand. A comma goes before every element once something follows
        // the opening bracket, so two tracks give [a,b], and a null or empty list gives [].
        StringBuilder json = new StringBuilder("[");
        if (tracks != null)
            for (AudioLanguage track : tracks) {
                if (json.length() > 1) json.append(",");
                json.append(track.toJson());
            }
        return json.append("]").toString();
    }

    @JavascriptInterface
    public void setAudioPid(final String audioPid) {
        onPlayer(new PlayerCall<Void>() {
            @Override
            public Void run(MooviPlayer player) {
                player.setAudioPid(audioPid);
                return null;
            }
        });
    }
}
