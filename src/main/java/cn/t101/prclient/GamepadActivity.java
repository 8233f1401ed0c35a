/*
 * Turns touches on a gamepad screen into JSON commands sent over the shared CmdConnection. Six
 * buttons each send a key command with a fixed scan code on press and on release. A drag on the
 * joystick area moves the stick image and sends two axis values. A touch anywhere on the button
 * layout presses the nearest of the four face buttons. Button centres and the joystick radius are
 * measured when the window gains focus, and the touch handlers read those stored values.
 */
package cn.t101.prclient;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.t101.net.CmdConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GamepadActivity extends Activity {

	private static final int[] buttonIds = new int[] { R.id.btn_select,
			R.id.btn_start, R.id.btn_a, R.id.btn_b, R.id.btn_x, R.id.btn_y };
	/**
	 * Parallel to buttonIds: the scan code sent for buttonIds[i] is scanCodes[i], so both arrays must
	 * keep the same length and order.
	 */
	private static final int[] scanCodes = new int[] { 314, 315, 304, 305, 307,
			308 };
	/**
	 * Subset used for the nearest-button lookup; faceButtonXs and faceButtonYs hold the centre of
	 * faceButtonIds[i] at the same index i.
	 */
	private static final int[] faceButtonIds = new int[] { R.id.btn_a,
			R.id.btn_b, R.id.btn_x, R.id.btn_y };
	private TextView titleView;

	private SparseIntArray buttonKeyMap = new SparseIntArray();
	private float[] faceButtonXs = new float[faceButtonIds.length];
	private float[] faceButtonYs = new float[faceButtonIds.length];

	private CmdConnection serverLink;
	private FrameLayout joystickBase;
	private ImageView joystickImage;
	private ImageView joystickTouch;
	/**
	 * Farthest the stick image may move from its centre, in pixels: half the difference between
	 * base and stick widths, e.g. base 200 and stick 80 give 60.
	 */
	private int joystickRadius;

	private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only press and release are forwarded, and the MotionEvent action constant itself is
			// sent as the key action; returning false lets the view's own touch handling still
			// run.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				sendKey(buttonKeyMap.get(v.getId()), event.getAction());
				break;
			}
			return false;
		}
	};

	private View.OnTouchListener joystickTouchListener = new View.OnTouchListener() {
		// Touch-down point; each move is measured from here, not from the view centre.
		private float downX, downY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				// re-center the joystick on release
				joystickImage.setTranslationX(0);
				joystickImage.setTranslationY(0);
				sendJoystick(0, 0);
				break;
			case MotionEvent.ACTION_MOVE:
				float currentX = event.getX();
				float currentY = event.getY();
				float xOffset = Math.abs(currentX - downX);
				float yOffset = Math.abs(currentY - downY);
				double distance = Math.sqrt(xOffset * xOffset + yOffset
						* yOffset);
				// A zero distance would make the ratios below divide by zero, so the stick is
				// centred instead.
				if (distance == 0) {
					joystickImage.setTranslationX(0);
					joystickImage.setTranslationY(0);
					sendJoystick(0, 0);
					break;
				}
				// clamp the stick to the base radius
				double clamped = Math.min(distance, joystickRadius);
				// With radius 50, down at (100,100) and finger at (160,20): offsets 60 and 80,
				// distance 100, clamped to 50, so xAxis 30 and yAxis 40, then -40 below because
				// the finger is above the start; sendJoystick gets 0.6 and -0.8.
				float xAxis = (float) (clamped * (xOffset / distance));
				float yAxis = (float) (clamped * (yOffset / distance));
				// Math.abs dropped the signs above; they are restored here from the direction of
				// travel.
				if(currentX < downX) xAxis = 0 - xAxis;
				if (currentY < downY) yAxis = 0 - yAxis;
				joystickImage.setTranslationX(xAxis);
				joystickImage.setTranslationY(yAxis);
				sendJoystick(xAxis / joystickRadius, yAxis / joystickRadius);
				break;
			}
			return true;
		}
	};

	private View.OnTouchListener layoutTouchListener = new View.OnTouchListener() {
		// Remembers which face button took the press, so the release goes to the same button even
		// if the finger has moved; 0 means none.
		private int pressedId;

		// Linear scan over squared distances, so no square root is needed; on a tie the earlier
		// button in faceButtonIds wins.
		private int findNearestButton(float x, float y) {
			int nearestId = 0;
			float minDistSquare = Float.MAX_VALUE;
			for (int i = 0; i < faceButtonIds.length; ++i) {
				float dx = faceButtonXs[i] - x;
				float dy = faceButtonYs[i] - y;
				float distSquare = dx * dx + dy * dy;
				if (distSquare < minDistSquare) {
					nearestId = faceButtonIds[i];
					minDistSquare = distSquare;
				}
			}
			return nearestId;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressedId = findNearestButton(event.getX(), event.getY());
				sendKey(buttonKeyMap.get(pressedId), MotionEvent.ACTION_DOWN);
				break;
			case MotionEvent.ACTION_UP:
				if (pressedId != 0) {
					sendKey(buttonKeyMap.get(pressedId), MotionEvent.ACTION_UP);
					pressedId = 0;
				}
				break;
			}
			return false;
		}
	};

	private void sendJoystick(float x, float y) {
		// Maps -1..1 to 1..255 with 0 at 128; e.g. 0.6 gives (int) 204.2 = 204 and -0.8 gives
		// (int) 26.4 = 26.
		int axisX = (int) (127 * x + 128);
		int axisY = (int) (127 * y + 128);
		JSONObject json = new JSONObject();
		try {
			json.put("cmdtype", 6);
			json.put("x", axisX);
			json.put("y", axisY);
			serverLink.send(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a command with cmdtype 5 carrying the scan code and action; on a JSONException the
	 * trace is printed and nothing is sent.
	 */
	private void sendKey(int keyScanCode, int action) {
		JSONObject json = new JSONObject();
		try {
			json.put("cmdtype", 5);
			json.put("scancode", keyScanCode);
			json.put("action", action);
			serverLink.send(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.mode_name);
		titleView.setText(R.string.gamepad);
		// Tapping the title closes this screen.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		for (int i = 0; i < buttonIds.length; ++i) {
			findViewById(buttonIds[i]).setOnTouchListener(buttonTouchListener);
			buttonKeyMap.append(buttonIds[i], scanCodes[i]);
		}
		joystickBase = (FrameLayout) findViewById(R.id.joystick_bg);
		joystickImage = (ImageView) findViewById(R.id.joystick_image);
		joystickTouch = (ImageView) findViewById(R.id.joystick_touch);
		joystickTouch.setOnTouchListener(joystickTouchListener);
		findViewById(R.id.btn_layout).setOnTouchListener(layoutTouchListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamepad_activity);
		initViews();
		serverLink = CmdConnection.getInstance();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			// Runs after layout, when measured sizes and positions are known; until then
			// joystickRadius and the face-button centres stay 0.
			joystickRadius = (joystickBase.getMeasuredWidth() - joystickImage.getMeasuredWidth()) / 2;
			for(int i = 0; i < faceButtonIds.length; ++i) {
				View button = findViewById(faceButtonIds[i]);
				// Centre is the left edge plus half the width (integer half), in the parent's
				// coordinates, matched directly against the layout's touch coordinates.
				faceButtonXs[i] = button.getX() + (button.getWidth() / 2);
				faceButtonYs[i] = button.getY() + (button.getHeight() / 2);
			}
		}
	}
}
