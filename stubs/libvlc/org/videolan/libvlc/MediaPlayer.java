/*
 * Stand-in for LibVLC's MediaPlayer. play() reads the media's http stream on a thread of its own
 * and reports on the main thread: Playing when the first bytes arrive, then Vout (as when the
 * video shows), TimeChanged while more keep coming, EndReached when the stream ends and
 * EncounteredError when it cannot be read. It decodes and shows nothing.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {

    public static class Event extends VLCEvent {
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int Vout = 0x112;

        Event(int type) {
            super(type);
        }
    }

    public interface EventListener {

        void onEvent(VLCEvent event);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each method of this output has an empty body, so no view is attached and nothing is drawn,
     * whereas in LibVLC setVideoView and attachViews hand the view to the native player to render
     * video into.
     */
    private final IVLCVout vout = new IVLCVout() {
        @Override
        public void setVideoView(SurfaceView videoView) {
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public void attachViews() {
        }

        @Override
        public void detachViews() {
        }
    };
    private EventListener listener;
    private Media media;
    private volatile Thread reader;
    private volatile HttpURLConnection connection;
    private boolean playing;
    private int volume = 100;

    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void play() {
        stop();
        final String url = media.uri.toString();
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(url);
            }
        }, "vlc-reader");
        reader.start();
    }

    public void stop() {
        reader = null;
        playing = false;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    public void release() {
        stop();
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * The volume is only stored and nothing in this stub reads it, whereas LibVLC's setVolume sets
     * the audio output volume and returns a result.
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    private void read(String url) {
        Thread self = Thread.currentThread();
        HttpURLConnection current = null;
        try {
            current = (HttpURLConnection) new URL(url).openConnection();
            connection = current;
            current.setConnectTimeout(5000);
            InputStream input = current.getInputStream();
            byte[] buffer = new byte[8192];
            long lastReport = 0;
            while (reader == self && input.read(buffer) != -1) {
                long now = System.currentTimeMillis();
                if (lastReport == 0) {
                    report(self, Event.Playing);
                    report(self, Event.Vout);
                    lastReport = now;
                } else if (now - lastReport >= 500) {
                    report(self, Event.TimeChanged);
                    lastReport = now;
                }
            }
            report(self, Event.EndReached);
        } catch (IOException e) {
            report(self, Event.EncounteredError);
        } finally {
            if (current != null) {
                current.disconnect();
            }
        }
    }

    /** Events of a reader that stop() has ended are dropped. */
    private void report(final Thread from, final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (reader != from || listener == null) {
                    return;
                }
                playing = type != Event.EndReached && type != Event.EncounteredError;
                listener.onEvent(new Event(type));
            }
        });
    }
}
