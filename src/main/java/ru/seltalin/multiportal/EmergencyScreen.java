/*
 * Shows a full-screen no-connection message that counts down ten seconds, then checks an API
 * endpoint and a portal page in parallel. While checking it animates dots for up to ten seconds
 * before going back to the countdown. Any failure report restarts the countdown, and once both
 * checks succeed it shows a confirmation and opens MainActivity three seconds later. Any key press
 * starts a check at once. The timer is static, so each new one first cancels the previous one.
 */
package ru.seltalin.multiportal;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.Timer;
import java.util.TimerTask;

public class EmergencyScreen extends AppCompatActivity implements ConnectionChecker{
    /**
     * Length in milliseconds of both the countdown and the checking phase.
     */
    private static int WAIT_INTERVAL = 10 * 1000;
    private int countdown = WAIT_INTERVAL;
    /**
     * Number of dots shown while checking; it grows by one per second and only
     * setEmergencyCountdown resets it.
     */
    private static int checkDots = 1;
    private static boolean checkingConnection = false;
    RequestQueue volleyQueue;
    private String TAG = "MOOVI emergencyScreen";

    /**
     * Each flag is set by its own request type, and MainActivity opens only when both are true.
     */
    public Boolean connectionPortalOk = false;
    public Boolean connectionApiOk = false;

    private Timer mRestartTimer;

    private static CountDownTimer globalTimer;
    private TextView mEmergencyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.emergency_screen);

        volleyQueue = Volley.newRequestQueue(this);

        mEmergencyText = findViewById(R.id.emergency_text);
        TextView emergencyHeader = findViewById(R.id.emergency_header);

        TextViewCompat.setTextAppearance(mEmergencyText, android.R.style.TextAppearance_Medium);
        TextViewCompat.setTextAppearance(emergencyHeader, android.R.style.TextAppearance_Large);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears results from an earlier visit, so a single success cannot open MainActivity on
        // its own.
        connectionPortalOk = connectionApiOk = false;
        //запускаем каунтдаун и проверку соединения
        setEmergencyCountdown();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Stops the static countdown and any pending MainActivity launch while the screen is
        // hidden.
        if (globalTimer != null) globalTimer.cancel();
        if (mRestartTimer != null) mRestartTimer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(TAG, "key "+keyCode+" pressed");
        checkConnection();
        // Returning true consumes every key press after starting a check.
        return true;
    }

    public void setEmergencyCountdown()
    {
        countdown = WAIT_INTERVAL;
        checkDots = 1;
        checkingConnection = false;
        //reset
        if (globalTimer != null) globalTimer.cancel();

        // Создаем
        globalTimer = new CountDownTimer(WAIT_INTERVAL, 1000) {
            public void onTick(long millisUntilFinished) {
                // countdown is decremented before it is shown, and CountDownTimer ticks once at
                // start, so the text shows 9 first, then 8, and so on.
                countdown -= 1000;
                // The {SECONDS} placeholder in the string resource becomes the whole seconds left.
                String text = getString(R.string.no_connection_text).replace("{SECONDS}",
                        Integer.toString(countdown / 1000));
                mEmergencyText.setText(text);
            }

            public void onFinish() {
                // When the countdown runs out a check starts automatically, so the screen keeps
                // retrying without input.
                checkConnection();
            }
        }.start();
    }

    public void checkConnection()
    {
        checkingConnection = true;

        //reset
        if (globalTimer != null) globalTimer.cancel();

        // Создаем
        globalTimer = new CountDownTimer(WAIT_INTERVAL, 1000) {
            public void onTick(long millisUntilFinished) {
                String dots = "";
                // Example: on the third tick checkDots is 3, so "..." appears in place of
                // {SECONDS}.
                for (int i=0; i<checkDots; i++)
                {
                    dots += ".";
                }
                String text = getString(R.string.check_connection).replace("{SECONDS}",
                        dots);
                mEmergencyText.setText(text);
                checkDots++;
            }

            public void onFinish() {
                // Reached only if no check callback cancels this timer within ten seconds; the
                // screen then goes back to the countdown.
                setEmergencyCountdown();
            }
        }.start();

        CheckConnection checkerApi = new CheckConnection("api");
        checkerApi.setContext(this);
        checkerApi.execute("http://smart.tv.provider.example/tvmiddleware/api/version");

        CheckConnection checkerPortal = new CheckConnection("portal");
        checkerPortal.setContext(this);
        checkerPortal.execute("http://all.portal.tv.provider.example/index.html");
    }

    public RequestQueue getVolley(){
        return volleyQueue;
    }


    public void checkConnectionOk(String connectionType)
    {
        Log.d(TAG, "Connection "+connectionType+" OK! Load page.");

        //reset
        if (globalTimer != null) globalTimer.cancel();

        if (connectionType.equals("api")) connectionApiOk = true;
        if (connectionType.equals("portal")) connectionPortalOk = true;

        if (connectionPortalOk && connectionApiOk)
        {
            String text = getString(R.string.connection_ok);
            mEmergencyText.setText(text);
            mRestartTimer = new Timer();
            // The launch waits 3000 ms so the confirmation text stays visible, and onPause cancels
            // it.
            mRestartTimer.schedule(new TimerTask() {
                public void run() {
                    Intent mainActivity = new Intent(EmergencyScreen.this,MainActivity.class);
                    EmergencyScreen.this.startActivity(mainActivity);
                }
            },3000);

        }
    }

    public void checkConnectionFailed(String connectionType)
    {
        Log.d(TAG, "Connection "+connectionType+" failed! Switch to EmergencyScreen.");
        if (connectionType.equals("api")) connectionApiOk = false;
        if (connectionType.equals("portal")) connectionPortalOk = false;
        //запускаем каунтдаун и проверку соединения
        setEmergencyCountdown();
    }
}
