/*
 * A remote-control screen that turns touches into JSON command strings and sends them through the
 * shared CmdConnection: key events use cmdtype 0, touch-pad mouse events use cmdtype 1 and typed
 * text uses cmdtype 4. onCreate reads the hasdtv extra, takes the connection and vibrator, then
 * initViews wires the pager. After that, buildPages inflates four pages in the order keypad,
 * mouse, text, program list; that order must match MODE_NAMES and the adapter's fixed count of 4.
 * Each page change updates the title, the pager's touch interception, the soft keyboard and the
 * find button. The program list is set up lazily, only on the first visit to page 3.
 */
package cn.t101.prclient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.t101.net.CmdConnection;
import cn.t101.view.CustomViewPager;
import cn.t101.view.ModePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonCtrlActivity extends ProgramListActivity {
	/**
	 * Maps a control button's view id to the Android key code it sends. buildPages fills it from
	 * the CONTROL_IDS and KEY_CODES pairs, and keyTouchListener reads it. An id that was never
	 * added yields 0 from get.
	 */
	private SparseIntArray keyCodeMap = new SparseIntArray();
	private CmdConnection controlClient;
	private Vibrator vibrator;
	private CustomViewPager pager;
	private List<View> pageViews;
	private ViewListPagerAdapter pageAdapter;
	private ModePageIndicator modeIndicator;
	private TextView modeNameView;
	private EditText sendEditText;
	private EditText findInput;
	private Button findButton;
	private Button clearButton;
	private ImageView backButton;
	/**
	 * Taken from the "hasdtv" intent extra, which defaults to false. When false, the find button
	 * does nothing, the program list is never initialised and the no_dtv notice is shown.
	 */
	private boolean hasDtv;
	/**
	 * Makes attachTouchHandler call initList and install the list touch listener at most once,
	 * however often page 3 is revisited.
	 */
	private boolean touchHandlerAttached;
	
	/**
	 * Indexed by pager position, so entry i is the title shown for page i.
	 */
	private static final int[] MODE_NAMES = {
		R.string.keypad,
		R.string.mouse,
		R.string.send_txt,
		R.string.programlist,
	};
	
	/**
	 * Parallel to KEY_CODES: both arrays must keep the same length and order, because entry i of
	 * one is paired with entry i of the other (R.id.up goes with KEYCODE_DPAD_UP). The first six
	 * entries, volume down through menu, are also wired on the mouse page.
	 */
	private static final int[] CONTROL_IDS = {
		R.id.vol_down,
		R.id.vol_up,
		R.id.vol_mute,
		R.id.back,
		R.id.home,
		R.id.menu,
		R.id.up,
		R.id.down,
		R.id.left,
		R.id.right,
		R.id.ok,
	};
	
	private static final int[] KEY_CODES = {
		KeyEvent.KEYCODE_VOLUME_DOWN,
		KeyEvent.KEYCODE_VOLUME_UP,
		KeyEvent.KEYCODE_MUTE,
		KeyEvent.KEYCODE_BACK,
		KeyEvent.KEYCODE_HOME,
		KeyEvent.KEYCODE_MENU,
		KeyEvent.KEYCODE_DPAD_UP,
		KeyEvent.KEYCODE_DPAD_DOWN,
		KeyEvent.KEYCODE_DPAD_LEFT,
		KeyEvent.KEYCODE_DPAD_RIGHT,
		KeyEvent.KEYCODE_DPAD_CENTER,
	};
	
	/**
	 * Buttons on the text page that are routed to clickListener.
	 */
	private static final int[] SEND_IDS = {
		R.id.send,
		R.id.delete,
		R.id.enter,
		R.id.clear,
	};
	
	/**
	 * Builds {"cmdtype":0,"keycode","action","longpress"} and sends it, then vibrates for 10 ms as
	 * feedback. If building the JSON fails, the stack trace is printed and nothing is sent or
	 * vibrated.
	 */
	private void sendKeyEvent(int keycode, int action, int longpress) {
		JSONObject json = new JSONObject();
		try {
			json.put("cmdtype", 0);
			json.put("keycode", keycode);
			json.put("action", action);
			json.put("longpress", longpress);
			controlClient.send(json.toString());
			vibrator.vibrate(10);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// action: 0 down, 1 up, 2 move, 3 wheel
	private void sendMouseEvent(int action, int dx, int dy) {
		// Unlike key events, mouse events trigger no vibration. For move events dx and dy are
		// pixel deltas; for wheel events dy is a count of 60-pixel steps.
		JSONObject json = new JSONObject();
		try {
			json.put("cmdtype", 1);
			json.put("action", action);
			json.put("dx", dx);
			json.put("dy", dy);
			controlClient.send(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The edit box is cleared only after send returns inside the try, so a JSON failure leaves the
	 * typed text in place.
	 */
	private void sendText(String text) {
		JSONObject json = new JSONObject();
		try {
			json.put("cmdtype", 4);
			json.put("text", text);
			controlClient.send(json.toString());
			sendEditText.setText("");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run after setContentView. The title starts at MODE_NAMES[0], the keypad, because the
	 * page-change code sets it only when the page changes.
	 */
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(clickListener);
		findButton = (Button) findViewById(R.id.find);
		findButton.setOnClickListener(clickListener);
		modeNameView = (TextView) findViewById(R.id.mode_name);
		pager = (CustomViewPager) findViewById(R.id.pager);
		pageAdapter = new ViewListPagerAdapter();
		pager.setAdapter(pageAdapter);
		pager.addOnPageChangeListener(pageChangeListener);
		pager.setBadChildId(R.id.touch_pad);
		modeIndicator = (ModePageIndicator) findViewById(R.id.indicator);
		modeIndicator.setViewPager(pager);
		modeNameView.setText(R.string.keypad);
	}
	
	/**
	 * Called from the page-change code each time page 3 is selected; it does the list setup once
	 * and only when a DTV is present.
	 */
	private void attachTouchHandler() {
		if (hasDtv && !touchHandlerAttached) {
			initList(new ProgramListAdapter());
			listView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the list while the find box is open hides the keyboard. Returning
					// false lets the list still scroll and handle clicks.
					if (findInput.isShown() && event.getAction() == MotionEvent.ACTION_DOWN) {
						InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						manager.hideSoftInputFromWindow(findInput.getWindowToken(), 0);
					}
					return false;
				}
			});
			touchHandlerAttached = true;
		}
	}
	
	/**
	 * onPageSelected(int position) receives page indexes 0 to 3 and syncs the title, pager
	 * interception, keyboard and find button. The other two overrides do nothing.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			modeNameView.setText(MODE_NAMES[position]);
			// Interception is turned off only on page 1, the mouse page that holds the touch pad;
			// every other page turns it back on.
			if (position == 1) {
				pager.setInterceptTouchEvent(false);
			} else {
				pager.setInterceptTouchEvent(true);
			}
			// Leaving page 2, the text page, hides any keyboard opened for sendEditText.
			if (position != 2) {
				InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(sendEditText.getWindowToken(), 0);
			}
			if (position == 3) {
				findButton.setVisibility(View.VISIBLE);
				attachTouchHandler();
			} else {
				findButton.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	};
	
	/**
	 * Sends a down on touch and an up on release, and auto-repeats while the finger is held.
	 * Example: a down at t=0 sends action 0. A move at t=650 is past the 600 ms hold, so it sends
	 * a repeat with longpress 1; the next repeat needs a move after t=730 (80 ms later). Repeats
	 * come only from move events. Resetting the times to Long.MAX_VALUE makes time minus downTime
	 * negative, which blocks repeats until the next down.
	 */
	private View.OnTouchListener keyTouchListener = new View.OnTouchListener() {
		private long downTime = Long.MAX_VALUE;
		private long lastRepeatTime = Long.MAX_VALUE;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final long time = System.currentTimeMillis();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downTime = time;
				lastRepeatTime = time;
				// MotionEvent down and up are 0 and 1, the same values as KeyEvent down and up, so
				// the touch action is passed through as the key action.
				sendKeyEvent(keyCodeMap.get(v.getId()), event.getAction(), 0);
				break;
			case MotionEvent.ACTION_UP:
				sendKeyEvent(keyCodeMap.get(v.getId()), event.getAction(), 0);
				downTime = Long.MAX_VALUE;
				lastRepeatTime = Long.MAX_VALUE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (time - downTime > 600 && time - lastRepeatTime > 80) {
					sendKeyEvent(keyCodeMap.get(v.getId()), KeyEvent.ACTION_DOWN, 1);
					lastRepeatTime = time;
				}
				break;
			}
			// Returns false so the button still gets its own pressed-state handling.
			return false;
		}
	};
	
	/**
	 * Interprets the touch pad: a one-finger drag moves the pointer, two fingers scroll, a short
	 * tap clicks after a delay, and a tap followed quickly by a touch presses the button down.
	 */
	private View.OnTouchListener touchPadListener = new View.OnTouchListener() {
		private int lastX;
		private int lastY;
		private long lastTapTime;
		private long downTime;
		private boolean multiTouch;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downTime = System.currentTimeMillis();
				lastX = (int) event.getX(); 
				lastY = (int) event.getY();
				// A new down within 180 ms of a short tap's release cancels the pending delayed
				// click (message 1001) and sends a button press instead, so the drag that follows
				// moves with the button held.
				if (downTime - lastTapTime < 180) {
					uiHandler.removeMessages(1001);
					sendMouseEvent(0, 0, 0);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int x = (int) event.getX();
				int y = (int) event.getY();
				if (x != lastX || y != lastY) {
					if (multiTouch) {
						int dy = y - lastY;
						// Scrolling needs more than 60 px of vertical travel. Integer division
						// gives the step count: dy=130 sends 2 and dy=-75 sends -1, and the
						// remainder is dropped because the last position is reset.
						if (Math.abs(dy) > 60) {
							sendMouseEvent(3, 0, dy / 60);
							lastX = x;
							lastY = y;
						}
					} else {
						// A single finger sends the raw pixel delta on every changed move and
						// updates the last position each time.
						sendMouseEvent(2, x - lastX, y - lastY);
						lastX = x;
						lastY = y;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				long upTime = System.currentTimeMillis();
				// A release within 200 ms of the down counts as a tap. The click is posted as
				// message 1001 after 180 ms so a quick next touch can cancel it; a longer touch
				// instead sends a button release (action 1).
				if (upTime - downTime < 200) {
					uiHandler.sendEmptyMessageDelayed(1001, 180);
					lastTapTime = upTime;
				} else {
					sendMouseEvent(1, 0, 0);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			// getAction() keeps the pointer index in bits 8 and up, so ACTION_POINTER_DOWN matches
			// only pointer index 0, and ACTION_POINTER_2_DOWN index 1.
			case MotionEvent.ACTION_POINTER_2_DOWN:
				multiTouch = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_2_UP:
				// Re-reads the position of the first pointer so the next one-finger move does not
				// jump by the distance the fingers moved during the two-finger scroll.
				lastX = (int) event.getX();
				lastY = (int) event.getY();
				multiTouch = false;
				break;
			}
			// Consumes every event; returning false on down would stop later move and up events
			// from arriving.
			return true;
		}
	};
	
	/**
	 * Shared by the title bar's back and find buttons and by the text page's SEND_IDS buttons.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.find:
				// Find is ignored without a DTV, since the list was never initialised.
				if (!hasDtv) break;
				// Toggles the find box: hiding it also hides the keyboard, and showing it gives it
				// focus and opens the keyboard.
				if (findInput.isShown()) {
					findInput.setVisibility(View.GONE);
					InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(findInput.getWindowToken(), 0);
				} else {
					findInput.setVisibility(View.VISIBLE);
					findInput.requestFocusFromTouch();
					InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					manager.showSoftInput(findInput, 0);
				}
				break;
			case R.id.send:
				String text = sendEditText.getText().toString();
				// An empty box sends nothing.
				if (!TextUtils.isEmpty(text)) {
					sendText(text);
				}
				break;
			case R.id.clear:
				sendEditText.setText("");
				break;
			case R.id.delete:
				// Delete and enter are sent as an immediate down/up pair with no long-press
				// repeat.
				sendKeyEvent(KeyEvent.KEYCODE_DEL, KeyEvent.ACTION_DOWN, 0);
				sendKeyEvent(KeyEvent.KEYCODE_DEL, KeyEvent.ACTION_UP, 0);
				break;
			case R.id.enter:
				sendKeyEvent(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN, 0);
				sendKeyEvent(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP, 0);
				break;
			}
		}
	};
	
	/**
	 * Message 1001 is the delayed single click posted by touchPadListener; it is cancelled if a
	 * second touch arrives in time.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				// single tap: press and release
				sendMouseEvent(0, 0, 0);
				sendMouseEvent(1, 0, 0);
				break;
			}
		}
		
	};
	
	private void buildPages() {
		pageViews = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		
		// The map is filled before any listener is attached, so keyTouchListener never reads an id
		// that has not been added.
		for (int i = 0; i < CONTROL_IDS.length; i++) {
			keyCodeMap.append(CONTROL_IDS[i], KEY_CODES[i]);
		}
		
		// keypad
		View keypadPage = inflater.inflate(R.layout.keypad_layout, null);
		for (int id : CONTROL_IDS) {
			keypadPage.findViewById(id).setOnTouchListener(keyTouchListener);
		}
		pageViews.add(keypadPage);
		
		// mouse
		View mousePage = inflater.inflate(R.layout.mouse_layout, null);
		// The mouse layout provides only the first six CONTROL_IDS (volume, mute, back, home,
		// menu), without the direction keys or OK.
		for (int i = 0; i < 6; i++) {
			mousePage.findViewById(CONTROL_IDS[i]).setOnTouchListener(keyTouchListener);
		}
		mousePage.findViewById(R.id.touch_pad).setOnTouchListener(touchPadListener);
		pageViews.add(mousePage);
		
		// send text
		View textPage = inflater.inflate(R.layout.send_text_layout, null);
		for (int id : SEND_IDS) {
			textPage.findViewById(id).setOnClickListener(clickListener);
		}
		clearButton = (Button) textPage.findViewById(R.id.clear);
		sendEditText = (EditText) textPage.findViewById(R.id.edit_text);
		sendEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while the box holds text.
				if (sendEditText.getText().length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		pageViews.add(textPage);
		
		// program list
		View programPage = inflater.inflate(R.layout.programlist_layout, null);
		findInput = (EditText) programPage.findViewById(R.id.find_input);
		findInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit of the find text filters the program list through filterPrograms.
				filterPrograms(s.toString());
			}
		});
		if (!hasDtv) {
			programPage.findViewById(R.id.no_dtv).setVisibility(View.VISIBLE);
		}
		pageViews.add(programPage);
	}
	
	/**
	 * The page count is fixed at 4 and must equal pageViews.size(). Each page view serves as its
	 * own key: instantiateItem adds it and returns it, the identity check matches it, and removal
	 * takes the same view out of the container.
	 */
	private class ViewListPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 4;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = pageViews.get(position);
			container.addView(page);
			return page;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
		}
	}
	
	/**
	 * Draws a program row. The current program shows the num_play background with no number; other
	 * programs show their number on num_round.
	 */
	private class ProgramListAdapter extends ProgramAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.programlist_item, parent, false);
				holder = new ViewHolder();
				holder.numberView = (TextView) convertView.findViewById(R.id.number);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.epgView = (TextView) convertView.findViewById(R.id.epg);
				holder.scrambleView = (ImageView) convertView.findViewById(R.id.scramble);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ProgramItem item = items.get(position);
			holder.nameView.setText(item.name);
			holder.epgView.setText(item.nowTitle);
			// currentId comes from ProgramListActivity and marks the program now playing.
			if (item.id == currentId) {
				holder.numberView.setBackgroundResource(R.drawable.num_play);
				holder.numberView.setText("");
			} else {
				holder.numberView.setBackgroundResource(R.drawable.num_round);
				holder.numberView.setText(item.number);
			}
			holder.scrambleView.setVisibility(item.scrambled ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
	
	private class ViewHolder {
		TextView numberView;
		TextView nameView;
		TextView epgView;
		ImageView scrambleView;
	}

	/**
	 * Order matters: hasDtv, controlClient and vibrator are set before buildPages, because
	 * building reads hasDtv and the listeners it installs use the connection and vibrator.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comon_control);
		
		Intent intent = getIntent();
		hasDtv = intent.getBooleanExtra("hasdtv", false);
		controlClient = CmdConnection.getInstance();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		initViews();
		buildPages();
	}
}
