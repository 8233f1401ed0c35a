/*
 * Main screen that finds devices on the network, connects to one and offers control modes for it.
 * An MdnsDiscoverer singleton reports resolved and removed devices and the shared CmdConnection
 * reports connection and timeout; each callback becomes a Handler message, so the list, grid and
 * panels are updated on the handler's thread. A Wi-Fi receiver and onResume start scanning only
 * while Wi-Fi is connected, and onPause stops it and empties the list. After a connection the mode
 * grid fills and tapping a mode starts the matching activity with the device's details. A splash
 * cover hides the screen for three seconds or until a connection is made.
 */
package cn.t101.prclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.t101.net.CmdConnection;
import cn.t101.net.DeviceInfo;
import cn.t101.net.MdnsDiscoverer;

import java.util.LinkedList;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * modeNames and modeIcons are indexed by grid position and must keep the same order as the
	 * cases in modeClickListener.
	 */
	private static final int[] modeNames = new int[] { R.string.keypad,
			R.string.gamepad, R.string.touch, R.string.dtv_live };
	private static final int[] modeIcons = new int[] { R.drawable.ic_keypad,
			R.drawable.ic_gamepad, R.drawable.ic_touch, R.drawable.ic_tv };

	private ListView deviceList;
	private GridView modeGrid;
	private Button backButton;
	private ImageView scanProgress;
	private View scanLayout;
	private View coverView;
	private ImageView optionsButton;
	private TextView scanningText;
	private TextView connServerText;
	private TextView modeNameView;

	private ModeAdapter modeAdapter;
	private DeviceAdapter deviceAdapter;
	private MdnsDiscoverer scanner;
	private CmdConnection serverLink;
	private DeviceInfo selectedDevice;
	/**
	 * Built on first use and reused for every later Wi-Fi loss.
	 */
	private AlertDialog wifiDialog;
	/**
	 * True only until message 104 runs; in that window a discovered device matching the saved
	 * server name is connected without a tap.
	 */
	private boolean autoConnect = true;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.options:
				Intent intent = new Intent(MainActivity.this,
						SettingActivity.class);
				startActivity(intent);
				break;
			case R.id.conn_srv_txt:
				// The connect prompt opens the device panel only while no device is selected.
				if (selectedDevice == null) {
					showScanPanel();
				}
				break;
			case R.id.mode_name:
				showScanPanel();
				break;
			case R.id.scan_back:
				hideScanPanel();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DeviceInfo dev = (DeviceInfo) deviceAdapter.getItem(position);
			// Compared by object identity: tapping the selected device again just closes the
			// panel, any other starts a new connection, and the panel then closes when message 103
			// arrives.
			if (dev == selectedDevice) {
				hideScanPanel();
			} else {
				selectedDevice = dev;
				serverLink.connect(dev);
			}
		}
	};

	private AdapterView.OnItemClickListener modeClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// isShown stays true during the hide animation, because the panel turns invisible only
			// when it ends, so taps during the slide-out are ignored too.
			if (scanLayout.isShown()) // ignore while the scan panel is shown
				return;
			Intent intent = null;
			// Positions follow ModeAdapter, whose count is 0 while no device is selected; position
			// 3 exists only when the device reports dtv.
			switch (position) {
			case 0: // remote control
				intent = new Intent(MainActivity.this, CommonCtrlActivity.class);
				intent.putExtra("hasdtv", selectedDevice.dtv);
				break;
			case 1: // gamepad
				intent = new Intent(MainActivity.this, GamepadActivity.class);
				break;
			case 2: // touch panel
				intent = new Intent(MainActivity.this, TouchActivity.class);
				intent.putExtra("screenwidth", selectedDevice.width);
				intent.putExtra("screenheight", selectedDevice.height);
				break;
			case 3: // dtv live
				intent = new Intent(MainActivity.this, DtvLiveActivity.class);
				break;
			}
			// Every mode also gets the device IP and id as extras.
			if (intent != null) {
				intent.putExtra("srvip", selectedDevice.ip);
				intent.putExtra("srv", selectedDevice.deviceId);
				startActivity(intent);
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 101 and 102 carry a DeviceInfo from discovery, 103 and 105 come from the connection
			// listener, 106 from the Wi-Fi receiver, and 104 ends the splash cover.
			switch (msg.what) {
			case 101: {
				DeviceInfo device = (DeviceInfo) msg.obj;
				deviceAdapter.addOrUpdateDevice(device);
				scanningText.setVisibility(View.INVISIBLE);
				if (autoConnect) {
					String lastServer = getPreferences(MODE_PRIVATE).getString(
							"server", "");
					// Compared with the deviceName stored by saveSelectedServer after the last
					// connection.
					if (lastServer.equals(device.deviceName)) {
						selectedDevice = device;
						serverLink.connect(device);
					}
				}
				break;
			}
			case 102: {
				DeviceInfo device = (DeviceInfo) msg.obj;
				deviceAdapter.removeDevice(device);
				// The scanning hint comes back once the last device is gone.
				if (deviceAdapter.getCount() == 0) {
					scanningText.setVisibility(View.VISIBLE);
				}
				break;
			}
			case 103: {
				// The title shows the connected device's id; both adapters refresh so the grid
				// gains its modes and the list marks the device as connected.
				modeNameView.setText(selectedDevice.deviceId);
				if (scanLayout.isShown()) {
					hideScanPanel();
				}
				connServerText.setVisibility(View.GONE);
				modeAdapter.notifyDataSetChanged();
				deviceAdapter.notifyDataSetChanged();
				saveSelectedServer();
				// Drops the delayed 104 posted by initViews and posts it now, so a connection ends
				// the splash cover at once instead of waiting for the timer.
				this.removeMessages(104);
				handler.sendEmptyMessage(104);
				break;
			}
			case 105: {
				// FLAG_ACTIVITY_CLEAR_TOP closes any activity started above this one, so a timeout
				// returns the user to device selection.
				Intent intent = new Intent(MainActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				Toast.makeText(MainActivity.this, R.string.conn_close,
						Toast.LENGTH_LONG).show();
				// falls through to show the scan panel
			}
			case 106:
				showScanPanel();
				break;
			// Also ends the auto-connect window, so later discoveries are connected only by a tap.
			case 104: { // the splash cover is no more needed
				Animation scanAnimation = AnimationUtils.loadAnimation(
						MainActivity.this, R.anim.scan_progress);
				scanProgress.startAnimation(scanAnimation);
				coverView.setVisibility(View.GONE);
				autoConnect = false;
				break;
			}
			}
		}
	};

	private CmdConnection.ConnectionListener linkListener = new CmdConnection.ConnectionListener() {
		// Both callbacks only post a message and leave all view work to the handler.
		public void onTimeout() {
			handler.sendEmptyMessage(105);
		}

		public void onConnected(DeviceInfo deviceInfo) {
			handler.sendEmptyMessage(103);
		}
	};

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// When Wi-Fi comes up, discovery starts and the panel opens; on loss, discovery
				// stops and the dialog asks the user to reconnect.
				if (isWifiConnected()) {
					dismissWifiDialog();
					scanner.start(MainActivity.this);
					handler.sendEmptyMessage(106);
				} else {
					scanner.stop();
					showWifiDialog();
				}
			}
		}
	};

	private void initViews() {
		coverView = findViewById(R.id.cover);
		scanLayout = findViewById(R.id.scan_layout);
		backButton = (Button) findViewById(R.id.scan_back);
		scanProgress = (ImageView) findViewById(R.id.scan_progress);
		deviceList = (ListView) findViewById(R.id.device_list);
		scanningText = (TextView) findViewById(R.id.scanning_txt);
		modeNameView = (TextView) findViewById(R.id.mode_name);
		connServerText = (TextView) findViewById(R.id.conn_srv_txt);
		modeGrid = (GridView) findViewById(R.id.mode_grid);
		optionsButton = (ImageView) findViewById(R.id.options);

		deviceAdapter = new DeviceAdapter();
		deviceList.setAdapter(deviceAdapter);
		modeAdapter = new ModeAdapter();
		modeGrid.setAdapter(modeAdapter);

		backButton.setOnClickListener(clickListener);
		deviceList.setOnItemClickListener(deviceClickListener);
		modeGrid.setOnItemClickListener(modeClickListener);
		connServerText.setOnClickListener(clickListener);
		modeNameView.setOnClickListener(clickListener);
		optionsButton.setOnClickListener(clickListener);

		// cover the screen for 3 seconds at beginning
		handler.sendEmptyMessageDelayed(104, 3000);
	}

	private void initServices() {
		scanner = MdnsDiscoverer.getInstance();
		// Discovery callbacks become messages 101 and 102 with the DeviceInfo as payload.
		scanner.setListener(new MdnsDiscoverer.ServiceListener() {
			@Override
			public void onResolved(DeviceInfo deviceInfo) {
				handler.obtainMessage(101,
						deviceInfo).sendToTarget();
			}

			@Override
			public void onRemoved(DeviceInfo deviceInfo) {
				handler.obtainMessage(102,
						deviceInfo).sendToTarget();
			}
		});
		serverLink = CmdConnection.getInstance();
		serverLink.setConnectionListener(linkListener);
	}

	private void showScanPanel() {
		// The guard keeps a shown panel from replaying its slide-in.
		if (!scanLayout.isShown()) {
			scanLayout.setVisibility(View.VISIBLE);
			// Slides in from one panel width to the left to its place over 200 ms, slowing down at
			// the end.
			TranslateAnimation ta = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0);
			ta.setDuration(200);
			ta.setInterpolator(new DecelerateInterpolator());
			scanLayout.startAnimation(ta);
			if (deviceAdapter.getCount() == 0) {
				scanningText.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideScanPanel() {
		// Reverse slide, speeding up; visibility changes only in onAnimationEnd, so the panel
		// still counts as shown for those 200 ms.
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0);
		ta.setDuration(200);
		ta.setInterpolator(new AccelerateInterpolator());
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				scanLayout.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		scanLayout.startAnimation(ta);
	}

	private boolean isWifiConnected() {
		WifiManager wm = (WifiManager) getApplicationContext()
				.getSystemService(WIFI_SERVICE);
		WifiInfo wifi = wm.getConnectionInfo();
		// Counts as disconnected when there is no connection info, no SSID, or an IPv4 address of
		// 0.
		if (wifi == null || TextUtils.isEmpty(wifi.getSSID())
				|| wifi.getIpAddress() == 0) {
			return false;
		}
		return true;
	}

	private void showWifiDialog() {
		if (wifiDialog == null) {
			// Cancel closes this activity, while Settings opens the system Wi-Fi settings screen.
			wifiDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.wifi_disconnect)
					.setMessage(R.string.conn_msg)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MainActivity.this.finish();
								}
							})
					.setPositiveButton(R.string.setting,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											Settings.ACTION_WIFI_SETTINGS);
									MainActivity.this.startActivity(intent);
								}
							}).create();
		}
		wifiDialog.show();
	}

	private void dismissWifiDialog() {
		if (wifiDialog != null) {
			wifiDialog.dismiss();
		}
	}

	private void registerWifiReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, filter);
	}

	private void unregisterWifiReceiver() {
		unregisterReceiver(wifiReceiver);
	}

	private void saveSelectedServer() {
		if (selectedDevice != null) {
			// Stored in this activity's own preferences under "server" and read back by message
			// 101 for auto-connect; commit writes at once.
			getPreferences(MODE_PRIVATE)
					.edit()
					.putString("server",
							selectedDevice.deviceName).commit();
		}
	}

	private void showVersion() {
		PackageManager packageManager = getPackageManager();
		TextView version = (TextView) findViewById(R.id.version);
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			String versionName = packInfo.versionName;
			int versionCode = packInfo.versionCode;
			// e.g. versionName 1.2 with versionCode 5 shows "V1.2(5)".
			version.setText("V" + versionName + "(" + versionCode + ")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Views and adapters are created before the services, because discovery and connection
		// messages update them.
		initViews();
		initServices();
		registerWifiReceiver();
		showVersion();
	}

	@Override
	public void onDestroy() {
		unregisterWifiReceiver();
		// Closes the shared connection when this screen is destroyed.
		serverLink.close();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
			// Back exits when the device panel is up and otherwise opens the panel, so from the
			// mode grid two presses leave the app.
			if (scanLayout.isShown()) {
				finish();
			} else {
				showScanPanel();
			}
			isHandled = true;
			break;
		default:
			isHandled = super.onKeyDown(keyCode, event);
			break;
		}
		return isHandled;
	}

	@Override
	public void onPause() {
		dismissWifiDialog();
		// While paused, scanning stops and the list empties; onResume restarts discovery, which
		// fills the list again.
		scanner.stop();
		deviceAdapter.clearDevices();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isWifiConnected()) {
			scanner.start(MainActivity.this);
		} else {
			showWifiDialog();
		}
	}

	private class DeviceAdapter extends BaseAdapter {

		private LayoutInflater inflater = getLayoutInflater();
		private List<DeviceInfo> devices = new LinkedList<DeviceInfo>();

		public void clearDevices() {
			devices.clear();
			this.notifyDataSetChanged();
		}

		/**
		 * Matches by deviceName; an existing entry keeps its object and only takes the new ip and
		 * deviceId, so the list holds one entry per name.
		 */
		public void addOrUpdateDevice(DeviceInfo device) {
			boolean isUpdate = false;
			for (DeviceInfo dev : devices) {
				if (dev.deviceName.equals(device.deviceName)) {
					dev.ip = device.ip;
					dev.deviceId = device.deviceId;
					isUpdate = true;
					break;
				}
			}
			if (!isUpdate) {
				devices.add(device);
			}
			this.notifyDataSetChanged();
		}

		public void removeDevice(DeviceInfo device) {
			// Matched by deviceName, as when adding, since the discoverer hands on a new object at
			// each resolve.
			for (DeviceInfo dev : devices) {
				if (dev.deviceName.equals(device.deviceName)) {
					devices.remove(dev);
					break;
				}
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceItemHolder holder = null;
			// Recycled rows reuse the child views stored in their tag instead of looking them up
			// again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.device_list_item,
						parent, false);
				holder = new DeviceItemHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.dev_name);
				holder.ipView = (TextView) convertView.findViewById(R.id.dev_ip);
				holder.connectedIcon = (ImageView) convertView
						.findViewById(R.id.connected);
				convertView.setTag(holder);
			} else {
				holder = (DeviceItemHolder) convertView.getTag();
			}
			DeviceInfo device = devices.get(position);
			// Shows deviceId as the visible name; the connected icon is shown on the entry whose
			// deviceName equals the selected device's.
			holder.nameView.setText(device.deviceId);
			holder.ipView.setText(device.ip);
			if (selectedDevice != null
					&& selectedDevice.deviceName.equals(device.deviceName)) {
				holder.connectedIcon.setVisibility(View.VISIBLE);
			} else {
				holder.connectedIcon.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	private class DeviceItemHolder {
		TextView nameView;
		TextView ipView;
		ImageView connectedIcon;
	}

	private class ModeAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater.from(MainActivity.this);

		@Override
		public int getCount() {
			// The grid stays empty until a device is selected; the fourth mode is offered only
			// when the device reports dtv.
			if (selectedDevice == null) {
				return 0;
			} else {
				return selectedDevice.dtv ? 4 : 3;
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ModeItemHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mode_item, parent,
						false);
				holder = new ModeItemHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ModeItemHolder) convertView.getTag();
			}
			holder.icon.setImageResource(modeIcons[position]);
			holder.name.setText(modeNames[position]);
			return convertView;
		}

	}

	private class ModeItemHolder {
		ImageView icon;
		TextView name;
	}
}
