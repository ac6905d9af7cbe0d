/*
 * Stand-in for LibVLC (org.videolan.android:libvlc-all 3.1.12), whose native engine can't load
 * under Robolectric: it has only the members this app calls, and no engine to start or free.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
