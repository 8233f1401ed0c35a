/*
 * Stand-in for LibVLC's Media: the address of the stream that a MediaPlayer reads.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    final Uri uri;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }
}
