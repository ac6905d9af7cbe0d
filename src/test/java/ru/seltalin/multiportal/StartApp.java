package ru.seltalin.multiportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Not a test: starts the app under Robolectric as Android does, from the manifest's launcher
 * entry, against the stand-in server of stubs/, and prints what it shows for 12 s (the update
 * check comes after 10 s). Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Harness app = new Harness();
        MainActivity activity = app.launch(Harness.WWW);
        ShadowWebView web = shadowOf(activity.mWebView);
        web.performSuccessfulPageLoadClientCallbacks();
        String shown = null;
        for (int i = 0; i < 120; i++) {
            Harness.idleFor(100);
            if (web.getLastLoadedUrl() != null && !web.getLastLoadedUrl().equals(shown)) {
                shown = web.getLastLoadedUrl();
                System.out.println("page: " + shown);
            }
        }
        System.out.println("WebView shown: " + (activity.mWebView.getVisibility() == View.VISIBLE));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + message.getText());
        }
        app.controller.pause();
        app.server.stop();
    }
}
