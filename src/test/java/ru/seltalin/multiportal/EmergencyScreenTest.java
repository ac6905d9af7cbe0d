/*
 * Checks EmergencyScreen: how a portal load error reaches it through MooviWebViewClient, its
 * countdown text, an immediate check on a key press, and the countdown restarting when the servers
 * fail. Each screen is built with the server already serving the given root. The expected texts
 * come from the app's string resources with {SECONDS} filled in.
 */
package ru.seltalin.multiportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EmergencyScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public Harness app = new Harness();

    /**
     * Serving starts first, so the screen's connection checks reach this root. The controller is
     * stored in the Harness so that its after() pauses the screen.
     */
    private EmergencyScreen open(File root) throws Exception {
        app.serve(root);
        app.controller = Robolectric.buildActivity(EmergencyScreen.class).setup();
        return (EmergencyScreen) app.controller.get();
    }

    private static String text(EmergencyScreen screen) {
        return ((TextView) screen.findViewById(R.id.emergency_text)).getText().toString();
    }

    private static String countdown(EmergencyScreen screen, int seconds) {
        return screen.getString(R.string.no_connection_text).replace("{SECONDS}", Integer.toString(seconds));
    }

    private static String checking(EmergencyScreen screen) {
        return screen.getString(R.string.check_connection).replace("{SECONDS}", ".");
    }

    @Test
    public void portalLoadError_opensEmergencyScreenAndKeepsThePageHidden() throws Exception {
        MainActivity activity = app.launch(Harness.WWW);
        shadowOf(activity.mWebView).getWebViewClient().onReceivedError(activity.mWebView, -2,
                "net::ERR_NAME_NOT_RESOLVED", MainActivity.androidPage);
        // The page-finished callback that follows the error must not reveal the page:
        // interruptLoading makes onPageFinished return before it hides the loading image.
        shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, MainActivity.androidPage);

        assertTrue(activity.interruptLoading);
        assertEquals(View.VISIBLE, activity.mLoading.getVisibility());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmergencyScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void countdownShowsTheSecondsLeft() throws Exception {
        EmergencyScreen screen = open(Harness.WWW);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(countdown(screen, 9), text(screen));
        // Advancing the main looper's clock by 3 s lowers the count from 9 to 6, one per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(countdown(screen, 6), text(screen));
    }

    @Test
    public void keyChecksAtOnce_bothAnswer_connectionOkThenMainActivity() throws Exception {
        EmergencyScreen screen = open(Harness.WWW);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // well before the 10 s countdown ends, so the key checked at once
        String ok = screen.getString(R.string.connection_ok);
        Harness.idleUntil(() -> ok.equals(text(screen)), 5000);
        // For 2.5 s after connection_ok appears, no activity has started. MainActivity is then
        // expected within 3 s more.
        Harness.idleFor(2500);
        assertNull(shadowOf(screen).peekNextStartedActivity());
        Harness.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 3000);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failingServers_countdownComesBack() throws Exception {
        // An empty temporary folder leaves the server with no files, so the check fails. After the
        // checking text, the countdown is expected back at 9 within 6 s.
        EmergencyScreen screen = open(folder.getRoot());
        screen.checkConnection();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(checking(screen), text(screen));
        String restarted = countdown(screen, 9);
        Harness.idleUntil(() -> restarted.equals(text(screen)), 6000);
    }
}
