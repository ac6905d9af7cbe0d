/*
 * Subclasses call the send methods on player events. Each method builds a javascript call on the
 * page's Device or Logger object, and sendToPage posts its loadUrl to the UI thread, so the send
 * methods can be called from any thread.
 */
package ru.seltalin.multiportal.players;

import android.app.Activity;

import ru.seltalin.multiportal.MainActivity;

/**
 * Reports a player's events to the portal page as javascript: calls on MainActivity.mWebView,
 * always on the UI thread. bufferingInProgress is true from buffering begin until playing begins.
 */
public abstract class MooviEventListener {
    protected Activity mContext;
    protected boolean bufferingInProgress = false;

    /**
     * Must be called before any send method, since sendToPage uses mContext and casts it to
     * MainActivity.
     */
    public void initListener(Activity context) {
        mContext = context;
    }

    protected void sendBufferingBegin() {
        bufferingInProgress = true;
        sendToPage("Device.onBufferingBegin()");
    }

    protected void sendPlayingBegin() {
        bufferingInProgress = false;
        sendToPage("Device.onPlayingBegin()");
    }

    protected void sendTracksChanged() {
        sendToPage("Device.onTracksChanged()");
    }

    protected void sendPlayerError(String message) {
        sendToPage("Device.onPlayerError('" + message + "')");
    }

    protected void sendEndOfVideo() {
        sendToPage("Device.onEndOfVideo()");
    }

    /**
     * The time is written as a number literal, so 1000 becomes Device.onTimeChanged(1000).
     */
    protected void sendTimeChanged(long time) {
        sendToPage("Device.onTimeChanged(" + time + ")");
    }

    protected void makeLog(String message) {
        sendToPage("Logger.log('" + message + "')");
    }

    private void sendToPage(final String call) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) mContext).mWebView.loadUrl("javascript:" + call);
            }
        });
    }
}
