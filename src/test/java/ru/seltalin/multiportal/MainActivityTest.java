/*
 * Runs MainActivity from the launcher entry against the server and checks what reaches the
 * WebView. That covers the portal or error page chosen from the server's answers, a retry when the
 * servers come back, keys and network changes sent as javascript calls, and the pause and resume
 * cycle that drops the player and the bridge. Robolectric's ShadowWebView records the last loaded
 * url, which is how every page load and javascript call is observed.
 */
package ru.seltalin.multiportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public Harness app = new Harness();

    @Test
    public void bothServersAnswer_androidPageIsLoadedAndShownWhenFinished() throws Exception {
        MainActivity activity = app.launch(Harness.WWW);
        ShadowWebView web = shadowOf(activity.mWebView);
        assertTrue(activity.mWebView.getSettings().getJavaScriptEnabled());
        assertTrue(web.getJavascriptInterface("MooviApp") instanceof MooviJavaInterface);

        // Until a page finishes, the loading image is shown and the WebView is invisible rather
        // than gone.
        assertEquals(View.VISIBLE, activity.mLoading.getVisibility());
        assertEquals(View.INVISIBLE, activity.mWebView.getVisibility());

        // Fires the client's page callbacks, so MooviWebViewClient.onPageFinished swaps the
        // loading image for the WebView.
        web.performSuccessfulPageLoadClientCallbacks();
        Harness.idleUntil(() -> MainActivity.androidPage.equals(web.getLastLoadedUrl())
                && activity.mLoading.getVisibility() == View.GONE, 10000);
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
        assertTrue(activity.interfaceLoaded);
    }

    @Test
    public void blankApiAndPortalDown_errorPageIsLoaded() throws Exception {
        // An empty version answer, in a root with no portal files, leads to androidErrorPage.
        Harness.put(folder.getRoot(), "tvmiddleware/api/version", "");
        MainActivity activity = app.launch(folder.getRoot());
        ShadowWebView web = shadowOf(activity.mWebView);

        Harness.idleUntil(() -> MainActivity.androidErrorPage.equals(web.getLastLoadedUrl()), 10000);
        // Nothing later replaces the error page: 4.5 s on, it is still the last url.
        Harness.idleFor(4500);
        assertEquals(MainActivity.androidErrorPage, web.getLastLoadedUrl());
    }

    @Test
    public void serversBackBeforeTheRetry_androidPageIsLoaded() throws Exception {
        // With nothing served, no page is loaded for 2 s. Once the same server answers from
        // Harness.WWW, a later attempt loads androidPage within 5 s.
        MainActivity activity = app.launch(folder.getRoot());
        Harness.idleFor(2000);
        assertNull(shadowOf(activity.mWebView).getLastLoadedUrl());

        app.serve(Harness.WWW);
        Harness.idleUntil(() -> MainActivity.androidPage.equals(
                shadowOf(activity.mWebView).getLastLoadedUrl()), 5000);
    }

    @Test
    public void keysReachThePage_backAsCode27() throws Exception {
        MainActivity activity = app.launch(Harness.WWW);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // DPAD_UP is Android key code 19, and it reaches the page unchanged.
        assertEquals("javascript:Device.appKeyDown(19)", shadowOf(activity.mWebView).getLastLoadedUrl());

        activity.onBackPressed();
        // Back does not reach the page as its Android key code but as 27.
        assertEquals("javascript:Device.appKeyDown(27)", shadowOf(activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void networkChangeReachesThePage() throws Exception {
        MainActivity activity = app.launch(Harness.WWW);
        ShadowWebView web = shadowOf(activity.mWebView);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.idleUntil(() -> "javascript:Device.onNetworkChanged(true)".equals(web.getLastLoadedUrl()), 2000);

        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking every network as disconnected makes the next broadcast report false.
        for (NetworkInfo info : connectivity.getAllNetworkInfo())
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.idleUntil(() -> "javascript:Device.onNetworkChanged(false)".equals(web.getLastLoadedUrl()), 2000);
    }

    @Test
    public void pauseThenResume_noPlayerAndThePageIsSetUpAgain() throws Exception {
        MainActivity activity = app.launch(Harness.WWW);
        ShadowWebView web = shadowOf(activity.mWebView);
        MooviJavaInterface bridge = (MooviJavaInterface) web.getJavascriptInterface("MooviApp");
        bridge.play("http://iptv-frontend.example/video.m3u8");
        assertTrue(activity.mPlayer != null);

        // Pausing drops the player and blanks the WebView. The old bridge no longer reaches the
        // activity, so its play creates no player.
        app.controller.pause();
        assertNull(activity.mPlayer);
        assertEquals("about:blank", web.getLastLoadedUrl());
        bridge.play("http://iptv-frontend.example/video.m3u8");
        assertNull(activity.mPlayer);

        app.controller.resume();
        // Resume registers a new MooviJavaInterface, shows the loading image again and reloads the
        // portal.
        assertNotSame(bridge, web.getJavascriptInterface("MooviApp"));
        assertEquals(View.VISIBLE, activity.mLoading.getVisibility());
        Harness.idleUntil(() -> MainActivity.androidPage.equals(web.getLastLoadedUrl()), 10000);
    }
}
