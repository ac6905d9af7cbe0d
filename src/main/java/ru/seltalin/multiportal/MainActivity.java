/*
 * Hosts a full-screen WebView TV portal and connects it to the device: key presses, back, network
 * changes and a Java bridge named "MooviApp". onResume sets up the WebView, starts a delayed pair
 * of "api" and "portal" connection probes, schedules an update check after 10 seconds and
 * registers a network receiver; onPause undoes each of these, so the two methods must stay paired.
 * The portal page loads only once both probes have reported success through checkConnectionOk, and
 * any reported failure shows the bundled error page instead. For updates, checkUpdateFinished
 * compares versions and asks the user, then downloadNewApk and startUpdater hand the downloaded
 * package to the system installer.
 */
package ru.seltalin.multiportal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;

import ru.seltalin.multiportal.players.MooviPlayer;

/**
 * The VLC layout listener is implemented with an empty body, so video layout changes are ignored
 * here.
 */
public class MainActivity extends AppCompatActivity implements IVLCVout.OnNewVideoLayoutListener, ConnectionChecker {

    // == Player VALUES ===
    public static final String ASPECT_AUTO = "auto";
    public static final String ASPECT_WIDE = "wide";
    public static final String ASPECT_HUGE = "huge";
    public static final String ASPECT_ORIGINAL = "original";
    /**
     * Set to null in onPause after stop and release; showPlayerChangeNotification reads its id, so
     * it must be non-null there.
     */
    public MooviPlayer mPlayer = null;
    /**
     * Static, so it is shared by every instance and keeps its value across activity recreation; it
     * starts as ASPECT_AUTO.
     */
    public static String currentAspect = ASPECT_AUTO;

    // == MOOVI VALUES ===
    private String TAG = "MOOVI mainactivity";
    public WebView mWebView;
    public ImageView mLoading;
    public TextView mVideoNotificator;
    RequestQueue volleyQueue;

    /**
     * Probed by the "portal" connection check and loaded by setupScreen.
     */
    public static final String homePage = "http://iptv-frontend.example/index.html";
    /**
     * Loaded by checkConnectionOk only once both probes have passed.
     */
    public static final String androidPage = "http://iptv-frontend.example/index_android.html";
    /**
     * Local asset page, opened with the "#error" fragment whenever a probe fails.
     */
    public static final String androidErrorPage = "file:///android_asset/widget2/index.html#error";
    public static final String smartApi = "http://iptv-backend.example/tvmiddleware/api/version";
    public static final String updateList = "http://iptv-frontend.example/android/update.xml";

    private SharedPreferences mSharedCache;
    private static final String mooviCache = "ru.seltalin.stbtv.cache.";
    private static final String mooviFirstStart = "firstStart";

    /**
     * Created anew in each onResume and released and nulled in onPause.
     */
    private MooviJavaInterface mMooviJavaInterface; // интерфейс для взаимодействия с портальной частью
    private MooviWebViewClient mWebViewClient;

    public boolean interruptLoading = false;
    public boolean interfaceLoaded = false;
    /**
     * Set by the connection callbacks and reset in onPause, so a success from before a pause
     * cannot trigger a page load later.
     */
    public Boolean connectionApiOk = false;
    public Boolean connectionPortalOk = false;

    private Timer updateTimer = null;
    private Timer checkTimer = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedCache = getSharedPreferences(mooviCache, Context.MODE_PRIVATE);
        // Android requires requestWindowFeature before setContentView, which is why it comes ahead
        // of the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //remove title

        // FULLSCREEN
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // One Volley queue for the activity's lifetime, handed out through getVolley.
        volleyQueue = Volley.newRequestQueue(this);
        mWebView = findViewById(R.id.webView);
        mLoading = findViewById(R.id.loading);
        mVideoNotificator = findViewById(R.id.playerNotificator);
    }

    @Override
    protected void onPause() {
        // Stop and release sit in separate try blocks so a throwing stop still lets release run.
        try {
            if (mPlayer != null) mPlayer.stop();
        } catch(Exception e){
            e.printStackTrace();
        }
        try {
            if (mPlayer != null) mPlayer.release();
        } catch(Exception e){
            e.printStackTrace();
        }
        mPlayer = null;
        // Clearing the cache and loading about:blank stops the portal page from running while the
        // activity is paused.
        mWebView.clearCache(true);
        mWebView.loadUrl("about:blank");

        // Resetting both flags means the next onResume must see both probes succeed again before
        // the portal loads.
        connectionApiOk = false;
        connectionPortalOk = false;

        mMooviJavaInterface.release();
        mMooviJavaInterface = null;

        mWebViewClient = null;
        // Cancelling the timers keeps a pending probe or update check from firing after the pause.
        if (updateTimer != null) updateTimer.cancel();
        if (checkTimer != null) checkTimer.cancel();

        // unregisterReceiver throws if the receiver was never registered, so the call is wrapped
        // and only logged.
        try {
            unregisterReceiver(broadcastReciever);
        } catch(Exception e) {
            e.printStackTrace();
        }
        broadcastReciever = null;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode exists only from KitKat on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        // The loader is shown and the WebView hidden while the interface is loading.
        mLoading.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.INVISIBLE);
        interruptLoading = false;
        interfaceLoaded = false;

        // A new client is needed each time because onPause sets the field to null.
        mWebViewClient = new MooviWebViewClient(this);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setInitialScale(100);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(false);
        mWebView.setBackgroundColor(0x00000000);

        // Hardware layers from KitKat on, software rendering on older releases.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else  mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Every caching path is turned off, matching the cache clear done in onPause.
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCachePath(getCacheDir().getPath());
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        /**
         * Public communication interface with web page
         */
        mMooviJavaInterface = new MooviJavaInterface(this);
        // Page scripts reach this object as the global "MooviApp".
        mWebView.addJavascriptInterface(mMooviJavaInterface, "MooviApp");

        checkConnection();

        updateTimer = new Timer();
        // The task runs on the Timer's background thread 10 000 ms after resume, not on the UI
        // thread.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkNewApk();
            }
        }, 10000);

        // The page gets true as soon as any network reports CONNECTED and the loop returns; only
        // when none does is false sent. For example, Wi-Fi disconnected but Ethernet connected
        // still reports true.
        broadcastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "network broadcast recieve message: " + intent.getAction());
                boolean isConnect = false;
                // Only the connectivity-change action is handled, and it is also the only action
                // in the filter below.
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    ConnectivityManager connectivity = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivity != null) {
                        NetworkInfo[] info = connectivity.getAllNetworkInfo();
                        if (info != null)
                            for (int i = 0; i < info.length; i++)
                                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                                    Log.d(TAG, "network is connected");
                                    isConnect = true;
                                    mWebView.loadUrl("javascript:Device.onNetworkChanged(" + isConnect + ")");
                                    return;
                                }
                    }
                    Log.d(TAG, "network disconnects");
                    isConnect = false;
                    mWebView.loadUrl("javascript:Device.onNetworkChanged(" + isConnect + ")");
                }
            }
        };
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(broadcastReciever, intentFilter);
    }

    private BroadcastReceiver broadcastReciever;


    /**
     * After 1 s two probes run, with ids "api" and "portal" matching the strings checkConnectionOk
     * and checkConnectionFailed test. Each call makes a new Timer and replaces the checkTimer
     * reference.
     */
    public void checkConnection() {
        checkTimer = new Timer();
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                CheckConnection checkApiConnection = new CheckConnection("api");
                checkApiConnection.setContext(MainActivity.this);
                checkApiConnection.execute(smartApi);

                CheckConnection checkPortalConnection = new CheckConnection("portal");
                checkPortalConnection.setContext(MainActivity.this);
                checkPortalConnection.execute(homePage);
            }
        }, 1000);
    }

    public void setupScreen(int width, int height) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        // width * 100 / displayWidth is integer division, so Math.round gets a whole number; a
        // 1280 page on a 1920 display gives 128000 / 1920 = 66, a 66% scale.
        int percent = Math.round(width * 100 / displayWidth);
        mWebView.setInitialScale(percent);
        mWebView.loadUrl(homePage);
    }

    /**
     * Must run on the UI thread because it changes views. The label hides after 5 s, and the hide
     * is posted through runOnUiThread because the Timer calls back on its own thread.
     */
    public void showPlayerChangeNotification() {
        mVideoNotificator.setText(mPlayer.getId());
        mVideoNotificator.setVisibility(View.VISIBLE);
        Timer notificationTimeout = new Timer();
        notificationTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mVideoNotificator.setVisibility(View.GONE);
                    }
                });
            }
        }, 5000);
    }


    // keydown must run over anything
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "key " + keyCode + " pressed");
        mWebView.loadUrl("javascript:Device.appKeyDown(" + keyCode + ")");
        return true;
    }

    @Override
    public void onBackPressed() {
        // Sends 27, as the log text states, and does not call super, so back never finishes the
        // activity.
        Log.d(TAG, "key BACK (code 27) pressed");
        mWebView.loadUrl("javascript:Device.appKeyDown(27)");
    }



    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
    }

    /**
     * Treats the last list entry as the newest and compares dotted versions part by part as
     * integers, using 0 for missing parts. An empty installed version, an empty list or a
     * non-numeric part ends in updateError.
     */
    public void checkUpdateFinished(ArrayList<AppVersion> versions) {
        String myVersion = "";
        PackageInfo pInfo = null;
        try {
            pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            myVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (myVersion.equals("")) {
            updateError();
        }
        else {
            try {
                final AppVersion lastVersion = versions.get(versions.size() - 1);
                String[] lastParts = lastVersion.name.split("\\.");
                String[] myParts = myVersion.split("\\.");
                int compared = 0;
                // Stops at the first differing part: "1.10" against "1.9" gives 1-1=0, then
                // 10-9=1, so compared is 1. "1.2" against "1.2.0" gives 0.
                for (int i = 0; compared == 0 && i < Math.max(lastParts.length, myParts.length); i++)
                    compared = (i < lastParts.length ? Integer.parseInt(lastParts[i]) : 0) - (i < myParts.length ? Integer.parseInt(myParts[i]) : 0);
                Log.d(TAG, "Last version " + lastVersion.name + "; compared=" + compared + " (my ver " + myVersion + "); " + lastVersion.url);
                // The dialog appears only when the names differ and the latest version is
                // numerically higher.
                if (!lastVersion.name.equals(myVersion) && compared > 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(R.string.update_header);
                    // The {VERSION} placeholder in the resource string is replaced with the new
                    // version name.
                    String message = getString(R.string.update_description).replace("{VERSION}", lastVersion.name);
                    alertDialogBuilder.setMessage(message);
                    alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadNewApk(lastVersion.url);
                        }
                    });

                    alertDialogBuilder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertDialog.dismiss();
                        }
                    });

                    // Kept in a field so the "later" button's listener can dismiss it.
                    mAlertDialog = alertDialogBuilder.create();
                    mAlertDialog.show();
                }

            } catch (Exception e) {
                updateError();
                e.printStackTrace();
            }
        }
    }

    /**
     * The package is downloaded to the app cache directory as moovitv.apk.
     */
    public void downloadNewApk(String url) {
        SelfUpdater apkDownloader = new SelfUpdater();
        apkDownloader.setContext(this);
        apkDownloader.setApkPath(getCacheDir() + "/moovitv.apk");
        apkDownloader.execute(url);
    }

    /**
     * Logs the file's permissions, then runs chmod 666 on it through the shell. A chmod failure
     * shows the error toast, but the install attempt still goes ahead.
     */
    public void startUpdater(File apk) {
        Log.d(TAG, "in mainActivity pathToApk = " + apk.toString());
        Log.d(TAG, "apk.isFile() = " + apk.isFile() +
                "; " + (apk.canRead() ? "can read" : "no read prm") +
                "; " + (apk.canWrite() ? "can write" : "no write prm") +
                "; " + (apk.canExecute() ? "can exec" : "no exec prm"));
        try {
            String cmd = "chmod 666 " + apk;
            Log.d(TAG, cmd);
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
            updateError();
        }
        try {
            Log.d(TAG, "after chmod apk.isFile() = " + apk.isFile() +
                    "; " + (!apk.canRead() ? "no read prm" : "can read") +
                    "; " + (!apk.canWrite() ? "no write prm" : "can write") +
                    "; " + (!apk.canExecute() ? "no exec prm" : "can exec")
            );
            // From Android N on, a content URI from FileProvider is used; its authority, package
            // name plus ".provider", must match a provider declared for the app. Older releases
            // get a plain file URI.
            final Uri uri;
            //update Uri for Android N
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                uri = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider", apk);
            else
                uri = Uri.fromFile(apk);

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(uri,
                    "application/vnd.android.package-archive");
            // setFlags replaces every flag, so the read grant is added afterwards with addFlags;
            // NEW_TASK is set on the installer intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //указываем пакету на файл для обновления
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            updateError();
        }
    }


    /**
     * Posts the toast to the UI thread, so it can be called from any thread, including timer and
     * background callbacks.
     */
    public void updateError() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, getString(R.string.updating_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private AlertDialog mAlertDialog;



    @Override
    public RequestQueue getVolley() {
        return volleyQueue;
    }

    /**
     * The page loads only when both flags are true. If "api" reports first, nothing happens; the
     * later "portal" success then loads androidPage.
     */
    @Override
    public void checkConnectionOk(String id) {
        Log.d(TAG, "Connection " + id + " OK! Load page.");
        if (id.equals("api")) connectionApiOk = true;
        if (id.equals("portal")) connectionPortalOk = true;
        if (connectionPortalOk && connectionApiOk) mWebView.loadUrl(androidPage);
    }

    /**
     * A failure from either probe clears that flag and shows the error page at once, whatever the
     * other probe reported.
     */
    @Override
    public void checkConnectionFailed(String id) {
        if (id.equals("api")) connectionApiOk = false;
        if (id.equals("portal")) connectionPortalOk = false;
        Log.d(TAG, "Connection " + id + " failed! Switch to EmergencyScreen.");
        try {
            mWebView.loadUrl(androidErrorPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the update Timer's thread; CheckUpdater is given this activity and the update list
     * URL.
     */
    public void checkNewApk() {
        CheckUpdater checkUpdater = new CheckUpdater();
        checkUpdater.setContext(this);
        checkUpdater.execute(updateList);
    }



}
