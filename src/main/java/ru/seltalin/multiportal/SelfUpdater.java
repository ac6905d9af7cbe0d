/*
 * Fetches the APK at the first url passed to execute() into apkPath on a worker thread, then on
 * the UI thread passes the file to MainActivity.startUpdater or calls updateError. setContext and
 * setApkPath must both be called before execute, because doInBackground opens apkPath and
 * onPostExecute calls the context.
 */
package ru.seltalin.multiportal;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK to apkPath off the UI thread, then hands it to
 * MainActivity.startUpdater; a failed download calls MainActivity.updateError.
 */
public class SelfUpdater extends AsyncTask<String, Void, File> {
    private MainActivity mContext = null;
    private String apkPath;
    private String TAG = "MOOVI selfUpdater";

    @Override
    protected File doInBackground(String... urls) {
        Log.d(TAG, "download " + urls[0] + " to " + apkPath);
        File apk = new File(apkPath);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                // Copies 8 KB at a time until read returns -1 at the end of the stream.
                // Try-with-resources closes both streams before the connection is disconnected.
                for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
            } finally {
                connection.disconnect();
            }
            return apk;
        } catch (Exception e) {
            e.printStackTrace();
            // The partly written file is removed, so a failed download leaves no APK at apkPath.
            apk.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File apk) {
        if (apk != null) mContext.startUpdater(apk);
        else mContext.updateError();
    }

    public void setContext(MainActivity newContext) {
        this.mContext = newContext;
    }

    public void setApkPath(String path) {
        this.apkPath = path;
    }
}
