package ru.seltalin.multiportal;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the WebView in place of the loading image once a page has loaded. When the page itself
 * fails to load, the loading is interrupted, so the broken page is never shown, and the
 * EmergencyScreen takes over.
 */
public class MooviWebViewClient extends WebViewClient {
    private MainActivity mContext;
    private String TAG = "MOOVI webViewClient";

    public MooviWebViewClient(MainActivity context) {
        mContext = context;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "page finished " + url);
        if (mContext.interruptLoading) return;
        mContext.mLoading.setVisibility(View.GONE);
        mContext.mWebView.setVisibility(View.VISIBLE);
        mContext.interfaceLoaded = true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(TAG, "page error " + errorCode + " " + description + " " + failingUrl);
        mContext.interruptLoading = true;
        mContext.startActivity(new Intent(mContext, EmergencyScreen.class));
    }
}
