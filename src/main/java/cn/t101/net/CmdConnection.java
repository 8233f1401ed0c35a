/*
 * Keeps one TCP command connection to a device at a time, through a single shared instance.
 * connect() closes any earlier connection and then starts two threads. A HandlerThread writes
 * queued commands and a heartbeat every second. A reader thread opens the socket, reports
 * onConnected, and passes each received chunk other than "ack" to the message listener. The reader
 * sets the socket's output stream and the sender thread writes to it; when the stream ends or a
 * read fails or times out, the reader closes everything and reports onTimeout.
 */
package cn.t101.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class CmdConnection implements Runnable {

    private static CmdConnection instance = new CmdConnection();

    public static CmdConnection getInstance() {
        return instance;
    }

    private CmdConnection() {
    }

    public interface MessageListener {

        void onMessage(String message);
    }

    /**
     * Both callbacks run on the reader thread; onTimeout marks any end of an established
     * connection, not only a timeout.
     */
    public interface ConnectionListener {

        void onConnected(DeviceInfo deviceInfo);

        void onTimeout();
    }

    private DeviceInfo target;
    private Socket socket;
    private Thread thread;
    private OutputStream output;
    private HandlerThread senderThread;
    private SenderHandler sender;
    private MessageListener messageListener;
    private ConnectionListener connectionListener;

    public void setConnectionListener(ConnectionListener l) {
        this.connectionListener = l;
    }

    public void setMessageListener(MessageListener l) {
        this.messageListener = l;
    }

    /**
     * close() runs first so that the previous reader and sender threads stop, and a new
     * HandlerThread is needed because close() quits the old looper.
     */
    public void connect(DeviceInfo deviceInfo) {
        Log.d("CmdConnection", "connect...");
        close();
        this.target = deviceInfo;
        senderThread = new HandlerThread("cmd_sender_thread");
        senderThread.start();
        sender = new SenderHandler(senderThread.getLooper());
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Returns at once and leaves the writing to the sender thread; commands that the handler takes
     * before run has set output are dropped, not retried.
     */
    public void send(String cmd) {
        if (sender != null) {
            sender.sendData(cmd);
        } else {
            Log.e("CmdConnection", "sender == null");
        }
    }

    /**
     * Interrupting does not unblock a socket read, but closing the socket does: the read throws,
     * and run skips the callback because the thread is interrupted and socket is null.
     */
    public void close() {
        Log.d("CmdConnection", "close!!!");
        if (thread != null) {
            thread.interrupt();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        if (sender != null) {
            // Removes pending commands and the scheduled heartbeat, so nothing more is written
            // after the close.
            sender.clearQueue();
        }
        if (senderThread != null) {
            senderThread.quit();
        }
    }

    @Override
    public void run() {
        try {
            Log.d("CmdConnection", "Connect " + target.ip+":"+target.port);
            socket = new Socket(target.ip, target.port);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            // A read that waits 5 seconds with no data throws SocketTimeoutException, which ends
            // the connection through onTimeout.
            socket.setSoTimeout(5000);

            // The handler reschedules each heartbeat itself, so this starts the one-second cycle.
            sender.sendEmptyMessageDelayed(SenderHandler.EVT_BEAT, 1000);

            // Set before onConnected, so that commands sent from it are written.
            output = socket.getOutputStream();
            if (connectionListener != null) {
                connectionListener.onConnected(target);
            }

            InputStream input = socket.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Each read chunk counts as one message, so "ack" is skipped only when a chunk holds
            // exactly those three characters.
            while ((count = input.read(buffer)) != -1) {
                String msg = new String(buffer, 0, count);
                System.out.println("<< " + msg);
                // acknowledgements of sent commands are not passed on
                if (!"ack".equals(msg) && messageListener != null) {
                    messageListener.onMessage(msg);
                }
            }
            // The device closed the connection: it ends as a timeout does.
            close();
            if (connectionListener != null) {
                connectionListener.onTimeout();
            }
        } catch (UnknownHostException e) {
            // An unknown host is only printed; neither listener is told.
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            // Caught before IOException, which it extends, so a read timeout always reports
            // onTimeout.
            e.printStackTrace();
            close();
            if (connectionListener != null) {
                connectionListener.onTimeout();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read ends the connection as a timeout does, unless the connect failed or
            // close() ended it, which interrupts this thread first.
            if (socket != null && !Thread.currentThread().isInterrupted()) {
                close();
                if (connectionListener != null) {
                    connectionListener.onTimeout();
                }
            }
        }
    }

    /**
     * Handles messages on the sender thread, so commands and heartbeats are written one at a time
     * in queue order.
     */
    private class SenderHandler extends Handler {
        static final int EVT_DATA = 2333;
        static final int EVT_BEAT = 6666;

        final byte[] heartbeat = "{\"cmdtype\":100}".getBytes();

        SenderHandler(Looper looper) {
            super(looper);
        }

        public void clearQueue() {
            removeCallbacksAndMessages(null);
        }

        public void sendData(String data) {
            // The caller's thread encodes the string with the default charset, and data must not
            // be null.
            obtainMessage(EVT_DATA, data.getBytes()).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            // While output is null every message is dropped, including a heartbeat, which is then
            // not rescheduled.
            if (output != null) {
                switch (msg.what) {
                    case EVT_DATA:
                        byte[] buffer = (byte[]) msg.obj;
                        try {
                            output.write(buffer);
                            output.flush();
                        } catch (IOException e) {
                            // A failed write is only printed; a failing or timed-out read on the
                            // reader thread is what ends the connection.
                            e.printStackTrace();
                        }
                        break;
                    case EVT_BEAT:
                        // heartbeat, repeated every second
                        try {
                            output.write(heartbeat);
                            output.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Rescheduled even after a failed write, until close() clears the queue or
                        // the looper quits.
                        sendEmptyMessageDelayed(EVT_BEAT, 1000);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
