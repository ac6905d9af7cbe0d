/*
 * Sends one GET request to an endpoint through the owner's Volley queue and reports the outcome to
 * a ConnectionChecker, tagged with the type string given to the constructor. A failed request is
 * retried once after three seconds, and only after the second failure does the final failure
 * callback fire. setContext must be called before execute. The checker must also be an Activity,
 * because results are posted to its UI thread.
 */
package ru.seltalin.multiportal;

import android.app.Activity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Timer;
import java.util.TimerTask;

public class CheckConnection {
    private ConnectionChecker mContext = null;
    private String TAG = "MOOVI checkConnection";
    private String connectionType = null;
    private Timer retryTimer;
    /**
     * Counts calls to execute; connectionFailed retries only while this is below 2, so at most two
     * requests are sent.
     */
    private int retryCount = 0;
    private String retryUrl;

    public CheckConnection(String type)
    {
        connectionType = type;
    }

    public void execute(String url){
        // The random query parameter makes each request URL unique, so a cached response cannot be
        // reused.
        url = url+"?rand="+Math.random();
        Log.d("MOOVI","CheckConnection request "+url);
        retryCount++;
        retryUrl = url;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("MOOVI","response "+response);
                        boolean error = true;

                        //проверим не получили ли белый экран в ответ
                        if (response.equals("")) error = true;
                        // A body counts as reachable only if it contains "api_version" or
                        // "location"; an empty body or any other body is a failure.
                        if (response.contains("api_version")) error = false;
                        if (response.contains("location")) error = false;

                        if (!error) {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    mContext.checkConnectionOk(connectionType);
                                }
                            });

                        } else {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    Log.d("MOOVI","checkConnectionFailed 1");
                                    // A bad body reports failure at once and also goes through
                                    // connectionFailed, which either retries or reports again.
                                    mContext.checkConnectionFailed(connectionType);
                                    connectionFailed();
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("MOOVI",""+error.toString());
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Log.d("MOOVI","checkConnectionFailed 2");
                        connectionFailed();
                    }
                });
            }
        });

        this.mContext.getVolley().add(stringRequest);
    }

    public void connectionFailed()
    {
        // Example: the first execute sets retryCount to 1, so a failure schedules a retry in 3000
        // ms; the retry sets it to 2, so the next failure calls checkConnectionFailed.
        if (retryCount < 2)
        {
            retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                public void run() {
                    // The one-shot timer is cancelled from inside its own task; execute then runs
                    // on the timer thread.
                    retryTimer.cancel();
                    execute(retryUrl);
                }
            },3000);
        } else {
            mContext.checkConnectionFailed(connectionType);
        }
    }

    public void setContext(ConnectionChecker newContext){
        this.mContext = newContext;
    }
}
