/*
 * Stand-in for the LibVLC player library, whose native code does not run on this JVM. It keeps
 * nothing but the player's options; see MediaPlayer for what the stand-in does.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {

    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = options;
    }

    public void release() {
    }
}
