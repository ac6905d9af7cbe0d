/*
 * Checks the self-update path: reading the version list at android/update.xml on the server, the
 * dialog offering a newer version, the download into the cache with its install intent, and the
 * updating_error toast for a broken list, a server error or a failed download. The first test
 * waits for the scheduled check; the others call checkNewApk directly.
 */
package ru.seltalin.multiportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String LIST = "android/update.xml";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public Harness app = new Harness();

    /**
     * Builds a list with one version called name, whose url points to name.apk on the same host.
     */
    private static String version(String name) {
        return "<versions><version><name>" + name + "</name><url>http://iptv-frontend.example/"
                + name + ".apk</url></version></versions>";
    }

    private AlertDialog awaitDialog() throws InterruptedException {
        // The 13 s allow for the check that comes 10 s after resume, plus its answer.
        Harness.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 13000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void awaitUpdatingError(MainActivity activity) throws InterruptedException {
        String error = activity.getString(R.string.updating_error);
        Harness.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void newerVersion_tenSecondsAfterResumeTheDialogOffersIt() throws Exception {
        MainActivity activity = app.launch(Harness.WWW);
        AlertDialog dialog = awaitDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // The list under Harness.WWW offers 1.11, which the description shows in place of
        // {VERSION}.
        assertEquals(activity.getString(R.string.update_description).replace("{VERSION}", "1.11"),
                message.getText().toString());
    }

    @Test
    public void yes_downloadsTheApkAndStartsItsInstall() throws Exception {
        MainActivity activity = app.launch(Harness.WWW);
        activity.checkNewApk();
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Harness.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The download goes to moovitv.apk in the cache dir. It is handed out through the
        // FileProvider authority as a package archive opened with ACTION_VIEW, and its bytes must
        // match the served moovitv-1.11.apk.
        File apk = new File(activity.getCacheDir(), "moovitv.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(FileProvider.getUriForFile(activity, "ru.seltalin.multiportal.provider", apk),
                install.getData());
        assertArrayEquals(Files.readAllBytes(new File(Harness.WWW, "android/moovitv-1.11.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void sameOrOlderVersion_noDialog() throws Exception {
        // 1.10 is the same as the installed version, so it is not offered.
        Harness.put(folder.getRoot(), LIST, version("1.10"));
        MainActivity activity = app.launch(folder.getRoot());
        activity.checkNewApk();
        Harness.idleFor(2000);
        // 1.9.5 is older than the installed 1.10, though its digits run together are more
        Harness.put(folder.getRoot(), LIST, version("1.9.5"));
        activity.checkNewApk();
        Harness.idleFor(2000);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brokenListOrServerError_showsUpdatingError() throws Exception {
        // A list cut off mid-element cannot be parsed, which must show the error toast.
        Harness.put(folder.getRoot(), LIST, "<versions><version>");
        MainActivity activity = app.launch(folder.getRoot());
        activity.checkNewApk();
        awaitUpdatingError(activity);

        // Clearing the toast record means the second wait can pass only on a new toast, here
        // caused by the server's error for the deleted list.
        ShadowToast.reset();
        new File(folder.getRoot(), LIST).delete();
        activity.checkNewApk();
        awaitUpdatingError(activity);
    }

    @Test
    public void failedDownload_showsUpdatingError() throws Exception {
        MainActivity activity = app.launch(folder.getRoot());
        activity.downloadNewApk("http://iptv-frontend.example/android/missing.apk");
        awaitUpdatingError(activity);
        // A file missing on the server counts as a failed download: the error toast appears and no
        // install activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
