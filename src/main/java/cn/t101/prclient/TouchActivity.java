/*
 * Mirrors a remote screen and forwards input to it. ScreenshotThread downloads screenshots in a
 * loop and hands each decoded frame to frameHandler, which shows it on the UI thread. Touches on
 * the image are scaled from view pixels to the remote screen size and sent as JSON over the shared
 * CmdConnection. Accelerometer readings are sent as well when shaking is enabled, with an optional
 * vibration chosen by how far y is from zero. onResume starts the sensor, the thread and the wake
 * lock, and onPause stops them. Both switches are saved in the "settings" preferences.
 */
package cn.t101.prclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.t101.http.HttpUtil;
import cn.t101.net.CmdConnection;

public class TouchActivity extends Activity {

    /**
     * Requests the next frame as soon as the previous one returns, with no pause between requests.
     */
    private class ScreenshotThread extends Thread {
        private volatile boolean keepLooping = true;

        private void stopLoop() {
            keepLooping = false;
        }

        private ScreenshotThread() {
        }

        public void run() {
            String url = "http://" + serverIp + ":8089/screenshot";

            while (keepLooping) {
                byte[] data = HttpUtil.getBytes(url, 512 * 1024);
                // Failed downloads and data that does not decode are skipped, and the loop simply
                // requests again.
                if (null != data) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (null != bitmap) {
                        frameHandler.obtainMessage(1314, bitmap).sendToTarget();
                    }
                }
            }
        }
    }

    // vibrate duration array
    private static final int[] vibrateDurations = { 0, 4, 8, 10, 12, 15, 18, 20, 25, 30 };

    // sensor threshold array
    private static final float[] shakeThresholds = { 0.2f, 0.5f, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 10f };

    private Vibrator vibrator;
    private boolean vibrateEnabled;
    private boolean shakeEnabled;
    /**
     * Limits vibrations to at most one per 100 ms, so that high-rate sensor events do not vibrate
     * on every reading.
     */
    private long lastVibrateTime;


    private SensorManager sensorManager = null;
    private Sensor accelerometer = null;
    // 重力感应监听
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Readings are dropped unless shaking is enabled, and vibration also needs its own
            // switch.
            if (shakeEnabled) {
                sendSensorData(x, y, z);
                if (vibrateEnabled) {
                    long now = System.currentTimeMillis();
                    if (now - lastVibrateTime > 100) {
                    	float absY = Math.abs(y);
                        // Picks the first threshold above |y|. For example, |y| = 2.5 passes 0.2,
                        // 0.5, 1 and 2 and stops at 3, index 4, which gives 12 ms. When |y| is
                        // below 0.2 the duration is 0, and when |y| is 10 or more nothing
                        // vibrates.
                        for (int i = 0; i < shakeThresholds.length; i++) {
                            if (absY < shakeThresholds[i]) {
                                vibrator.vibrate(vibrateDurations[i]);
                                break;
                            }
                        }
                        // The timestamp is updated even when no threshold matched.
                        lastVibrateTime = now;
                    }
                }
            }
        }
    };

    /**
     * Sensor messages use cmdtype 3 and touch messages cmdtype 2 on the same connection.
     */
    private void sendSensorData(float x, float y, float z) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmdtype", 3);
            json.put("x", x);
            json.put("y", y);
            json.put("z", z);
            client.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The raw MotionEvent action code is forwarded unchanged along with the view
            // coordinates.
            sendTouch(event.getAction(), event.getX(), event.getY());
            return false;
        }

    };

    private void sendTouch(int action, float x, float y) {
        // With a 640x360 view and a 1280x720 remote screen, a touch at (100, 50) becomes (200,
        // 100). Before the first focus event the view size is 0, and float division then gives
        // infinity or NaN.
        x = (screenWidth * x / viewWidth);
        y = (screenHeight * y / viewHeight);
        JSONObject json = new JSONObject();
        try {
            json.put("cmdtype", 2);
            json.put("action", action);
            json.put("x", x);
            json.put("y", y);
            client.send(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the frame on screen, so that it can be recycled once the next frame replaces it.
     */
    private Bitmap lastBitmap;

    private Handler frameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1314:
                Bitmap bitmap = (Bitmap) msg.obj;
                // The new frame is shown before the old one is recycled, so the view never holds a
                // recycled bitmap.
                imageView.setImageBitmap(bitmap);
                if (lastBitmap != null) {
                    lastBitmap.recycle();
                }
                lastBitmap = bitmap;
                break;
            }
        }
    };

    private String serverIp;

    private TextView modeName;
    private ImageView imageView;
    private int viewWidth;
    private int viewHeight;
    private int screenWidth;
    private int screenHeight;

    private CmdConnection client;
    private ScreenshotThread screenshotThread;
    private WakeLock wakeLock;
    private SharedPreferences prefs;

    private CheckBox vibrateCheck;

    private CheckBox shakeCheck;

    private void bindViews() {
        modeName = (TextView) findViewById(R.id.mode_name);
        modeName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        vibrateCheck = (CheckBox) findViewById(R.id.vibrate);
        // The saved value is applied before this box gets its listener, so restoring it neither
        // vibrates nor rewrites the preference.
        vibrateCheck.setChecked(vibrateEnabled);
        shakeCheck = (CheckBox) findViewById(R.id.shake);
        // This listener is attached before setChecked, so a saved true value also makes
        // vibrateCheck visible.
        shakeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shakeEnabled = isChecked;
                vibrateCheck.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                prefs.edit().putBoolean("enable_acc", isChecked).commit();
            }
        });
        shakeCheck.setChecked(shakeEnabled);
        vibrateCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vibrateEnabled = isChecked;
                if (isChecked) {
                	// A short 100 ms vibration confirms that the switch was turned on.
                	vibrator.vibrate(100);
                }
                prefs.edit().putBoolean("enable_vib", isChecked).commit();
            }
        });

        imageView = (ImageView) findViewById(R.id.image_view);
        imageView.setOnTouchListener(touchListener);
    }

    private void readIntentAndPrefs() {
        Intent intent = getIntent();
        serverIp = intent.getStringExtra("srvip");
        // The remote screen size defaults to 1280x720 when the intent carries no size.
        screenWidth = intent.getIntExtra("screenwidth", 1280);
        screenHeight = intent.getIntExtra("screenheight", 720);

        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        shakeEnabled = prefs.getBoolean("enable_acc", false);
        vibrateEnabled = prefs.getBoolean("enable_vib", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touch_activity);

        // 初始化重力感应
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Every activity that calls getInstance shares this connection.
        client = CmdConnection.getInstance();

        // Keeps the screen on, dimmed, while the activity is resumed; it is acquired in onResume
        // and released in onPause.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, "touch");

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Preferences must be read before bindViews, which sets both checkboxes from them.
        readIntentAndPrefs();
        bindViews();
    }

    @Override
    public void onPause() {
        wakeLock.release();
        if (screenshotThread != null) {
            // Stopping the loop does not interrupt the current request; the thread exits after it
            // returns, and onResume starts a new one.
            screenshotThread.stopLoop();
            screenshotThread = null;
        }
        sensorManager.unregisterListener(sensorListener);
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Game rate delivers frequent events, and each one sends a message while shaking is
        // enabled.
        sensorManager.registerListener(sensorListener, accelerometer,
                SensorManager.SENSOR_DELAY_GAME);
        // onPause sets the field to null, so a new thread starts here even if the old one is still
        // finishing its last request.
        if (screenshotThread == null || !screenshotThread.isAlive()) {
            screenshotThread = new ScreenshotThread();
            screenshotThread.start();
        }
        wakeLock.acquire();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The view size is read on focus, when layout has given the image its final size.
            viewWidth = imageView.getWidth();
            viewHeight = imageView.getHeight();
        }
    }
}
