/*
 * Builds a settings screen for the audio message used on GSM call interruption, with rows to play
 * the current message, record a new one and reset it to the default. Recording goes through
 * Instance.Audio.Recorder into a fixed WAV file in the private "message" directory, and that path
 * is stored in the gsmInterruptionMessage setting. Playback goes through JNI, reading the stored
 * file or a bundled raw resource. Each start row swaps with a hidden stop row that holds a running
 * Chronometer. Two java.util.Timer instances post checks to a main-thread Handler to detect the
 * end of playback or recording, and onStop halts both timers along with the recorder and player.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.ui.ControlFactory;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.Color;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class GsmInterceptControlsActivity extends SettingsBaseActivity {

	private View mViewPlayCurrentMessage;
	private View mViewRecordNew;
	private View mViewUseDefault;
	private Chronometer mViewPlayTimer;
	private Chronometer mViewRecordtimer;
	private View mViewStopPlayback;
	private View mViewStopRecord;
	private TextView mUseDefaultTitle;
	private TextView mRecordNewTitle;
	private TextView mPlayCurrentTitle;
	private TextView mStopPlaybackTitle;
	private TextView mStopRecordTitle;
	/**
	 * Created in handleRecording. It is cancelled when the recording limit is hit, when recording
	 * has ended some other way, or in onStop.
	 */
	private Timer mRecordingTimer;
	/**
	 * A new timer is created for each playback start. It is cancelled in playBackStopped, by its
	 * own task when the activity is finishing, and in onStop.
	 */
	Timer mPlaybackTimer;
	/**
	 * Holds data[0] from JNI.getWavFileInfo. The playback poll compares it against the current
	 * position multiplied by mChannels.
	 */
	private int mBytes;
	private int mChannels;

	@Override
	public String getName() {
		return getString(R.string.on_gsm_call);
	}

	@Override
	protected View createMainView() {

		LinearLayout mWrapper = new LinearLayout(this);

		mWrapper.setOrientation(LinearLayout.VERTICAL);

		mViewPlayTimer = new Chronometer(this);
		mViewRecordtimer = new Chronometer(this);

		mPlayCurrentTitle = mControlFactory.createRowTitleView(getString(R.string.play_current_message));
		mRecordNewTitle = mControlFactory.createRowTitleView(getString(R.string.record_new));
		mUseDefaultTitle = mControlFactory.createRowTitleView(getString(R.string.use_default_message));
		mStopPlaybackTitle = mControlFactory.createRowTitleView(getString(R.string.stop_playback));
		mStopRecordTitle = mControlFactory.createRowTitleView(getString(R.string.stop_record));

		// Each stop row sits right after its start row and starts out hidden, so toggling
		// visibility makes the pair appear to swap in place.
		mViewPlayCurrentMessage = addRowTitleView(mWrapper, mPlayCurrentTitle, null);
		mViewStopPlayback = addRowTitleView(mWrapper, mStopPlaybackTitle, mViewPlayTimer);
		mViewRecordNew = addRowTitleView(mWrapper, mRecordNewTitle, null);
		mViewStopRecord = addRowTitleView(mWrapper, mStopRecordTitle, mViewRecordtimer);
		mViewUseDefault = addRowTitleView(mWrapper, mUseDefaultTitle, null);

		mViewStopPlayback.setVisibility(View.GONE);
		mViewStopRecord.setVisibility(View.GONE);

		mViewPlayCurrentMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePlayBack();
			}

		});

		mViewStopPlayback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playBackStopped();
			}
		});

		mViewRecordNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every recording targets this same path. The setting below therefore always names
				// one file, whichever recording it holds.
				String currentPath = new File(getDir("message", Context.MODE_PRIVATE), "GSMMessage.wav").getAbsolutePath();
				boolean success = Instance.Audio.Recorder.startRecordToFile(currentPath);
				if (success) {
					mViewStopRecord.setVisibility(View.VISIBLE);
					mViewRecordNew.setVisibility(View.GONE);
					handleRecording();
					// The setting points at the new file as soon as recording starts, not when it
					// stops.
					SoftphoneApplication.sAppContext.gsmInterruptionMessage.set(currentPath);
					mViewRecordtimer.setBase(SystemClock.elapsedRealtime());
					mViewRecordtimer.start();
					mViewRecordtimer.setTextColor(0xffff0000);
					mViewRecordtimer.setVisibility(View.VISIBLE);
				}
			}
		});

		mViewStopRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Instance.Audio.Recorder.stopRecord();
				mViewRecordtimer.stop();
				mViewRecordNew.setVisibility(View.VISIBLE);
				mViewStopRecord.setVisibility(View.GONE);
			}
		});

		mViewUseDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the default value is empty, getPlaybackStream falls back to the bundled raw
				// resource.
				SoftphoneApplication.sAppContext.gsmInterruptionMessage.set(SoftphoneApplication.sAppContext.gsmInterruptionMessage.getDefault());
			}
		});

		return mWrapper;
	}

	/**
	 * Called from the stop row and from the playback poll once native playback has ended. The null
	 * check covers the case where playback never started.
	 */
	private void playBackStopped() {
		if (mPlaybackTimer != null) {
			mPlaybackTimer.cancel();
			mPlaybackTimer.purge();
		}

		JNI.stopPlayback();
		mViewStopPlayback.setVisibility(View.GONE);
		mViewPlayCurrentMessage.setVisibility(View.VISIBLE);
	}

	private LinearLayout addRowTitleView(LinearLayout mWrapper, TextView titleView, Chronometer controllerView) {
		final LinearLayout childView = new LinearLayout(this);
		childView.setOrientation(LinearLayout.VERTICAL);
		childView.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_VERTICAL);
		final LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// The title width is weighted 4 against the chronometer's 1, so the title takes four
		// fifths of a row that has a timer. The row height is twice
		// ControlFactory.TEXT_SUBTITLE_SIZE.
		LinearLayout.LayoutParams tilteLayoutParams = new LinearLayout.LayoutParams(0, ControlFactory.TEXT_SUBTITLE_SIZE * 2, 4);
		row.addView(titleView, tilteLayoutParams);
		if (controllerView != null) {
			controllerView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			row.addView(controllerView);
		}

		// Highlights the row while pressed or moved. Any other action, such as up or cancel,
		// restores white. Returning false leaves the event unconsumed, so the row's click listener
		// still fires.
		childView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						row.setBackgroundColor(Color.makeColorLighter(ControlFactory.TEXT_TITLE_COLOR, 10));
						applyTextColor(row, 0xffffffff);
						break;

					default:
						row.setBackgroundColor(0xffffffff);
						applyTextColor(row, 0xff000000);
						break;
				}
				return false;
			}
		});
		content.addView(row);
		childView.addView(mControlFactory.createSeparatorView());
		childView.addView(content);
		mWrapper.addView(childView);
		return childView;
	}

	/**
	 * Each call opens a new stream. An empty setting or a missing file both fall back to the
	 * bundled raw resource.
	 */
	private InputStream getPlaybackStream() {
		String currentPath = SoftphoneApplication.sAppContext.gsmInterruptionMessage.get();
		InputStream stream;
		if (TextUtils.isEmpty(currentPath)) {
			stream = AndroidUtil.getRawResource(R.raw.gsminterruption);
		} else {
			try {
				stream = new BufferedInputStream(new FileInputStream(currentPath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				stream = AndroidUtil.getRawResource(R.raw.gsminterruption);
			}
		}
		return stream;
	}

	private void handlePlayBack() {
		// A recording in progress is stopped and its timer and rows reset before playback starts.
		if (Instance.Audio.Recorder.isRecording()) {
			Instance.Audio.Recorder.stopRecord();
			if (mRecordingTimer != null) {
				mRecordingTimer.cancel();
				mRecordingTimer.purge();
			}
			mViewRecordtimer.stop();
			mViewRecordNew.setVisibility(View.VISIBLE);
			mViewStopRecord.setVisibility(View.GONE);
		}

		mViewStopPlayback.setVisibility(View.VISIBLE);
		mViewPlayCurrentMessage.setVisibility(View.GONE);
		mPlaybackTimer = new Timer();
		final Handler handler = new Handler();
		// Two separate streams are opened: one is read by getWavFileInfo, and a fresh one is
		// passed to playWavFile.
		final int[] data = JNI.getWavFileInfo(getPlaybackStream());
		mBytes = data[0];
		mChannels = data[2];

		JNI.playWavFile(getPlaybackStream(), 0);

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Once the activity is finishing, the task cancels its timer instead of
						// touching the views.
						if (isFinishing()) {
							mPlaybackTimer.cancel();
							mPlaybackTimer.purge();
						} else {
							// Example: a position of 8000 with 2 channels gives 16000. If mBytes
							// is 16000, playback is stopped explicitly, and the isPlaybackFile
							// check that follows then restores the rows.
							int pos = (JNI.getCurrentPlaybackPosition() * mChannels);
							if (pos >= mBytes) {
								JNI.stopPlayback();
							}
							if (!JNI.isPlaybackFile()) {
								playBackStopped();
							}
						}
					}
				});
			}
		};

		// The first check runs at once, then every 1000 ms.
		mPlaybackTimer.schedule(timerTask, 0, 1000);
		mViewPlayTimer.setTextColor(0xff0000ff);
		mViewPlayTimer.setVisibility(View.VISIBLE);
		mViewPlayTimer.setBase(SystemClock.elapsedRealtime());
		mViewPlayTimer.start();
	}

	private void handleRecording() {
		// Any playback is halted before recording begins.
		JNI.stopPlayback();
		final Handler handler = new Handler();
		mRecordingTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (Instance.Audio.Recorder.isRecording()) {
							// Recording stops automatically once getRecordedDuration reports 60 or
							// more.
							if (Instance.Audio.Recorder.getRecordedDuration() >= 60d) {
								Instance.Audio.Recorder.stopRecord();
								mRecordingTimer.cancel();
								mRecordingTimer.purge();
								mViewRecordtimer.stop();
								mViewRecordNew.setVisibility(View.VISIBLE);
								mViewStopRecord.setVisibility(View.GONE);
							}
						} else {
							mRecordingTimer.cancel();
							mRecordingTimer.purge();
							mViewRecordtimer.stop();
							mViewRecordNew.setVisibility(View.VISIBLE);
							mViewStopRecord.setVisibility(View.GONE);
						}
					}
				});
			}
		};
		// The first check runs after 500 ms, then every 500 ms.
		mRecordingTimer.schedule(timerTask, 500, 500);
	}

	@Override
	protected void onStop() {
		super.onStop();
		JNI.stopPlayback();
		Instance.Audio.Recorder.stopRecord();
		if (mPlaybackTimer != null) {
			mPlaybackTimer.cancel();
			mPlaybackTimer.purge();
		}
		if (mRecordingTimer != null) {
			mRecordingTimer.cancel();
			mRecordingTimer.purge();
		}
	}
}
