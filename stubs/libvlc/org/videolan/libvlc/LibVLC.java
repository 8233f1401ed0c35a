/*
 * Stand-in for the LibVLC player library, whose native code does not run on this JVM. The player's
 * options have no effect here; see MediaPlayer for what the stand-in does.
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
