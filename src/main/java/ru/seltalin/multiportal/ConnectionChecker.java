/*
 * Callbacks a CheckConnection request needs: success, failure, and the Volley queue to send
 * through.
 */
package ru.seltalin.multiportal;

import com.android.volley.RequestQueue;

public interface ConnectionChecker {
    public void checkConnectionOk(String connectionType);
    public void checkConnectionFailed(String connectionType);
    public RequestQueue getVolley();
}
