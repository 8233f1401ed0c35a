package cn.t101.prclient;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.t101.net.CmdConnection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

public class DtvLiveActivity extends ProgramListActivity implements IVLCVout.Callback {
	private LibVLC libVlc;
	private MediaPlayer mediaPlayer = null;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private MediaPlayer.EventListener mediaEventListener = new LiveEventListener(this);
	private TextView lockMessageView;
	private Button exitButton;
	private Animation slideInAnim;
	private Animation slideOutAnim;
	private LiveProgramListAdapter programAdapter;
	/**
	 * The last requested video size, kept so that onConfigurationChanged can redo the layout.
	 */
	private int videoWidth;
	private int videoHeight;
	
	/**
	 * Fits the video inside the window while keeping its aspect ratio. Example: a 1920x1080
	 * landscape window and 720x576 video give a ratio of 1.25. Since 1920/1080≈1.78 is not below
	 * 1.25, the width becomes 1080*1.25=1350, so the view is 1350x1080. It returns early when
	 * width*height≤1 or the surface is not yet set up.
	 */
	private void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		if (videoWidth * videoHeight <= 1 || surfaceHolder == null || surfaceView == null) {
			return;
		}
		int w = getWindow().getDecorView().getWidth();
		int h = getWindow().getDecorView().getHeight();
		int orientation = getResources().getConfiguration().orientation;
		// If the decor size disagrees with the reported orientation, the two sides are swapped so
		// w is the long side in landscape and the short side in portrait.
		if ((w > h && orientation == Configuration.ORIENTATION_PORTRAIT)
				|| (w < h && orientation != Configuration.ORIENTATION_PORTRAIT)) {
			int temp = h;
			h = w;
			w = temp;
		}
		float ratio = (float) videoWidth / videoHeight;
		if ((float) w / h < ratio) {
			h = (int) (w / ratio);
		} else {
			w = (int) (h * ratio);
		}
		// The surface buffer takes the exact video size, while the layout params scale the view.
		surfaceHolder.setFixedSize(videoWidth, videoHeight);
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		lp.width = w;
		lp.height = h;
		surfaceView.setLayoutParams(lp);
		surfaceView.invalidate();
	}
	
	/**
	 * cmdtype 0 stores the new current program id and posts message 123 so the list refresh and
	 * restart run on uiHandler. cmdtype 1 posts message 125, which stops and releases the player
	 * there. Other types are ignored, and malformed JSON only prints a stack trace.
	 */
	private void handleCommand(String data) {
		try {
			JSONObject json = new JSONObject(data);
			int cmdType = json.getInt("cmdtype");
			switch (cmdType) {
			case 0:
				currentId = json.getInt("id");
				uiHandler.sendEmptyMessage(123);
				break;
			case 1:
				uiHandler.sendEmptyMessage(125);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the surface and its holder, which startPlayback needs, and makes a tap on the video
	 * toggle the channel list.
	 */
	private void initSurfaceView() {
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceHolder = surfaceView.getHolder();
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listView.isShown()) {
					hideChannelList();
				} else {
					showChannelList();
				}
			}
		});
	}
	
	/**
	 * Does nothing if LibVLC already exists, so calling it on each resume is harmless.
	 */
	private void createLibVlc() {
		if (libVlc == null) {
			ArrayList<String> options = new ArrayList<>();
			options.add("--aout=opensles");
			options.add("--audio-time-stretch");
			options.add("-vvv");
			options.add("--network-caching=1000");
			libVlc = new LibVLC(this, options);
		}
	}
	
	/**
	 * Setting the field to null lets createLibVlc build a new instance later.
	 */
	private void releaseLibVlc() {
		if (libVlc != null) {
			libVlc.release();
			libVlc = null;
		}
	}
	
	/**
	 * Needs libVlc from createLibVlc and surfaceView from initSurfaceView. The views and callback are
	 * attached before play. Any exception, including a null serverIp, ends in an error toast with
	 * no player started.
	 */
	private void startPlayback() {
		try {
			mediaPlayer = new MediaPlayer(libVlc);
			mediaPlayer.setEventListener(mediaEventListener);
			IVLCVout vlcVout = mediaPlayer.getVLCVout();
			vlcVout.setVideoView(surfaceView);
			vlcVout.addCallback(this);
			vlcVout.attachViews();
			String format = "http://%s:8089/dtv.ts";
			Media media = new Media(libVlc, Uri.parse(String.format(format, serverIp)));
			mediaPlayer.setMedia(media);
			mediaPlayer.play();
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops, detaches the callback and views, then releases the player. The null check lets it be
	 * called repeatedly.
	 */
	private void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			IVLCVout vlcVout = mediaPlayer.getVLCVout();
			vlcVout.removeCallback(this);
			vlcVout.detachViews();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Always builds a new player rather than reusing the old one.
	 */
	private void restartPlayback() {
		stopPlayback();
		startPlayback();
	}
	
	private void loadAnimations() {
		slideInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in);
		slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out);
		// The list is hidden only when the slide-out ends, so it stays visible while it animates
		// away.
		slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				listView.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	private void showChannelList() {
		// Scrolls the selected row to the top before the list slides in.
		listView.setSelectionFromTop(listView.getSelectedItemPosition(), 0);
		listView.setVisibility(View.VISIBLE);
		listView.startAnimation(slideInAnim);
		exitButton.setVisibility(View.VISIBLE);
	}
	
	private void hideChannelList() {
		listView.startAnimation(slideOutAnim);
		exitButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * A locked current program shows the message and sets the volume to 0. Otherwise the message
	 * is hidden only while playing, and the volume is not restored here.
	 */
	private void updateLockMessage() {
		ProgramItem item = findCurrentProgram();
		if (item != null && item.locked) {
			lockMessageView.setVisibility(View.VISIBLE);
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(0);
			}
		} else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			lockMessageView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onProgramsLoaded() {
		// No playback is started once the activity is finishing.
		if (isFinishing()) return;
		if (mediaPlayer == null) {
			startPlayback();
		} else {
			restartPlayback();
		}
		updateLockMessage();
	}
	
	/**
	 * Message 123 follows a program change from the connection. Message 124 is the delayed restart
	 * armed by the player's Playing event. Message 125 follows a stop command from the connection.
	 */
	private Handler uiHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 123:
				refreshList();
				restartPlayback();
				updateLockMessage();
				break;
			case 124:
				restartPlayback();
				break;
			case 125:
				stopPlayback();
				break;
			}
		}
		
	};
	
	/**
	 * Static with a WeakReference so the player's listener does not keep the activity alive;
	 * events are dropped once the activity has been collected.
	 */
	private static class LiveEventListener implements MediaPlayer.EventListener {
		private WeakReference<DtvLiveActivity> activityRef;
		
		public LiveEventListener(DtvLiveActivity activity) {
			activityRef = new WeakReference<>(activity);
		}
		
		public void handleEvent(MediaPlayer.Event event) {
			DtvLiveActivity activity = activityRef.get();
			if (activity == null) return;
			switch (event.type) {
			case MediaPlayer.Event.Playing:
				// restart unless playback progresses within 6 seconds
				activity.uiHandler.sendEmptyMessageDelayed(124, 6000);
				break;
			// Either of these event types cancels the pending 124 restart.
			case MediaPlayer.Event.TimeChanged:
			case MediaPlayer.Event.PositionChanged:
				activity.uiHandler.removeMessages(124);
				break;
			case MediaPlayer.Event.EndReached:
				// The end of the stream restarts the player unless the activity is finishing.
				if (activity.isFinishing()) return;
				activity.restartPlayback();
				break;
			case MediaPlayer.Event.EncounteredError:
				// An error tears down both the player and LibVLC, then rebuilds them in order.
				// startPlayback depends on the new instance from createLibVlc.
				activity.stopPlayback();
				activity.releaseLibVlc();
				activity.createLibVlc();
				activity.startPlayback();
				break;
			case MediaPlayer.Event.Vout:
				// Video output re-checks the lock state, which may mute the player.
				activity.updateLockMessage();
				break;
			}
		}
		
		@Override
		public void onEvent(VLCEvent event) {
			handleEvent((MediaPlayer.Event) event);
		}
	}
	
	@Override
	public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
		// the player reports the video's size here
		setVideoSize(width, height);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open channel list; only a second back leaves the activity.
		if (listView.isShown()) {
			hideChannelList();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-fits the video to the new window shape using the stored size.
		setVideoSize(videoWidth, videoHeight);
	}

	@Override
	public void onSurfacesCreated(IVLCVout vlcVout) {
	}

	@Override
	public void onSurfacesDestroyed(IVLCVout vlcVout) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_activity);
		lockMessageView = (TextView) findViewById(R.id.lock_msg);
		// Must run before any playback, because it sets surfaceView for startPlayback.
		initSurfaceView();
		programAdapter = new LiveProgramListAdapter();
		loadAnimations();
		exitButton = (Button) findViewById(R.id.exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		createLibVlc();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initList(programAdapter);
		// The listener is replaced on each resume and cleared in onPause, so commands are handled
		// only while resumed.
		CmdConnection.getInstance().setMessageListener(new CmdConnection.MessageListener() {
			@Override
			public void onMessage(String data) {
				handleCommand(data);
			}
		});
	}
	
	@Override
	protected void onPause() {
		// Unregisters first, so handleCommand cannot run against a player or LibVLC released just
		// after.
		CmdConnection.getInstance().setMessageListener(null);
		// Drops a pending restart; onResume loads the list again, which starts playback.
		uiHandler.removeCallbacksAndMessages(null);
		stopPlayback();
		releaseLibVlc();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}
	
	/**
	 * Same row logic as the control screen's adapter, using the live_num_play and live_num_round
	 * backgrounds.
	 */
	private class LiveProgramListAdapter extends ProgramAdapter {	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LiveProgramViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.live_programlist_item, parent, false);
				holder = new LiveProgramViewHolder();
				holder.numberView = (TextView) convertView.findViewById(R.id.number);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.epgView = (TextView) convertView.findViewById(R.id.epg);
				holder.scrambleView = (ImageView) convertView.findViewById(R.id.scramble);
				convertView.setTag(holder);
			} else {
				holder = (LiveProgramViewHolder) convertView.getTag();
			}
			ProgramItem item = items.get(position);
			holder.nameView.setText(item.name);
			holder.epgView.setText(item.nowTitle);
			if (item.id == currentId) {
				holder.numberView.setBackgroundResource(R.drawable.live_num_play);
				holder.numberView.setText("");
			} else {
				holder.numberView.setBackgroundResource(R.drawable.live_num_round);
				holder.numberView.setText(item.number);
			}
			holder.scrambleView.setVisibility(item.scrambled ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
	
	private class LiveProgramViewHolder {
		TextView numberView;
		TextView nameView;
		TextView epgView;
		ImageView scrambleView;
	}
}
