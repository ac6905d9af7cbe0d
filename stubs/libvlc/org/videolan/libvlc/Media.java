/*
 * Stand-in for LibVLC's Media (org.videolan.android:libvlc-all 3.1.12): it keeps the address
 * it is given and reads nothing from it.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri mUri;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void release() {
    }
}
