/*
 * Checks the VLC player and its event listener as the page sees them. Every Device.on call the
 * listener or bridge produces is captured in order. Tests either go through the MooviApp bridge or
 * feed hand-made libVLC events to a fresh MooviVlcPlayerEventListener. The bridge is taken from
 * the real WebView before that WebView is swapped for the capturing one, so bridge calls still
 * reach the activity while page calls are recorded.
 */
package ru.seltalin.multiportal.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.MediaPlayer.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.seltalin.multiportal.Harness;
import ru.seltalin.multiportal.MainActivity;
import ru.seltalin.multiportal.MooviJavaInterface;

@RunWith(RobolectricTestRunner.class)
public class MooviPlayerTest {
    private static final String VIDEO = "http://iptv-frontend.example/video.m3u8";

    @Rule
    public Harness app = new Harness();

    private MainActivity activity;
    private MooviJavaInterface bridge;
    private MooviVlcPlayerEventListener listener;
    /** Every javascript: call that reaches the page, in order. */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        activity = app.launch(Harness.WWW);
        bridge = (MooviJavaInterface) shadowOf(activity.mWebView).getJavascriptInterface("MooviApp");
        // Replaces the activity's WebView so that sendToPage lands here. substring(11) drops the
        // leading javascript: prefix, and calls to other objects such as Logger are ignored.
        activity.mWebView = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                if (url.startsWith("javascript:Device.on")) calls.add(url.substring(11));
            }
        };
        listener = new MooviVlcPlayerEventListener();
        listener.initListener(activity);
        // The listener gets its own player, separate from activity.mPlayer, and is released after
        // each test.
        listener.setMooviPlayer(new MooviVlcPlayer(activity));
    }

    @After
    public void tearDown() {
        listener.release();
    }

    private void send(int type, long time) {
        listener.onEvent(new Event(type, time));
    }

    private long count(String call) {
        return calls.stream().filter(call::equals).count();
    }

    @Test
    public void playThroughTheBridge_createsAndStartsThePlayer() throws Exception {
        bridge.play(VIDEO);
        MooviVlcPlayer player = (MooviVlcPlayer) activity.mPlayer;
        assertEquals(VIDEO, player.mMediaPlayer.getMedia().getUri().toString());
        assertTrue(player.mMediaPlayer.isPlaying());
        assertEquals("vlcPlayer", activity.mVideoNotificator.getText().toString());
        assertEquals(View.VISIBLE, activity.mVideoNotificator.getVisibility());

        Harness.idleUntil(() -> calls.contains("Device.onTracksChanged()"), 2000);
        // Starting playback through the bridge produces exactly onPlayingBegin, then
        // onTracksChanged.
        assertEquals(Arrays.asList("Device.onPlayingBegin()", "Device.onTracksChanged()"), calls);
    }

    @Test
    public void bufferingBeginOncePerRun_playingBeginOnVout() {
        // A second Buffering in the same run adds no call. Vout ends buffering with onPlayingBegin
        // and onTracksChanged, and the Buffering after it starts a new run.
        send(Event.Buffering, 0);
        send(Event.Buffering, 0);
        send(Event.Vout, 1);
        send(Event.Buffering, 0);
        send(Event.EndReached, 0);
        assertEquals(Arrays.asList("Device.onBufferingBegin()", "Device.onPlayingBegin()",
                "Device.onTracksChanged()", "Device.onBufferingBegin()", "Device.onEndOfVideo()"), calls);
    }

    @Test
    public void mediaChangedWithoutVideo_timeoutErrorAfter10s() throws Exception {
        send(Event.MediaChanged, 0);
        // No call comes for 9 s after a MediaChanged without video. The timeout error is expected
        // by 12 s.
        Harness.idleFor(9000);
        assertEquals(Collections.emptyList(), calls);
        Harness.idleUntil(() -> calls.contains(
                "Device.onPlayerError('Timeout error: video was not loaded in 10 sec.')"), 3000);
    }

    @Test
    public void sameTimeTwice_freezeIsReportedAndTheTimeRepeated() throws Exception {
        send(Event.TimeChanged, 1000);
        // A time equal to the last one is still sent, then taken as a freeze and reported as
        // buffering.
        send(Event.TimeChanged, 1000);
        assertEquals(Arrays.asList("Device.onTimeChanged(1000)", "Device.onTimeChanged(1000)",
                "Device.onBufferingBegin()"), calls);

        // While frozen, the same time is sent a third time within 3 s. A new time then ends the
        // freeze, with onPlayingBegin as the second-to-last call.
        Harness.idleUntil(() -> count("Device.onTimeChanged(1000)") == 3, 3000);
        send(Event.TimeChanged, 2000);
        assertEquals("Device.onPlayingBegin()", calls.get(calls.size() - 2));
    }

    @Test
    public void audioTracks_skipIdsUpToZeroAndNumberNamesFrom1() {
        bridge.play(VIDEO);
        MooviVlcPlayer player = (MooviVlcPlayer) activity.mPlayer;
        // Replaces the VLC media player with one that reports fixed tracks. prepareAudioTracks
        // then rebuilds the list that bridge.getAudioTracks reads.
        player.mMediaPlayer = new MediaPlayer(new LibVLC(activity, new ArrayList<String>())) {
            @Override
            public TrackDescription[] getAudioTracks() {
                return new TrackDescription[] {new TrackDescription(-1, "Disable"),
                        new TrackDescription(0, "none"), new TrackDescription(3, "rus"),
                        new TrackDescription(5, "eng")};
            }
        };
        player.prepareAudioTracks();
        // Ids -1 and 0 are left out. Ids 3 and 5 keep their numbers as the index, and their names
        // are replaced by labels numbered from 1 in list order.
        assertEquals("[{\"index\":\"3\",\"language\":\"Дорожка 1\"},"
                + "{\"index\":\"5\",\"language\":\"Дорожка 2\"}]", bridge.getAudioTracks());
    }

    @Test
    public void aspectThroughTheBridge_setsCurrentAspect() {
        bridge.setAspect(MainActivity.ASPECT_ORIGINAL);
        assertEquals(MainActivity.ASPECT_ORIGINAL, MainActivity.currentAspect);
    }
}
