/*
 * Stand-in for LibVLC's VLCEvent: an event type reported by the player.
 */
package org.videolan.libvlc;

public class VLCEvent {

    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
