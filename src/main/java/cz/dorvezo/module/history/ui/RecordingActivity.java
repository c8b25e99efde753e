/*
 * Shows one recorded WAV file, plays it through the native JNI playback calls with a seek bar and
 * a position label, and offers open, mail and copy actions. onCreate reads the path from the
 * intent, asks JNI for the file's info and wires the controls only when that succeeds and the
 * duration is above zero. While playing, a Timer task fires once a second and posts onto the
 * main-thread Handler, which reads the native position and maps it to a 0–100 seek bar percentage
 * of mBytes. Whenever polling stops, the Timer is cancelled and replaced, because a cancelled
 * java.util.Timer rejects further schedule calls. Copying goes through a dialog whose listener
 * owns the filename field.
 */
package cz.dorvezo.module.history.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Recording {@link Activity}. Allows playing and saving recorded {@link File}.
 * The file path must be passed via {@link Intent#putExtra(String, String)} with
 * {@link #EXTRA_WAV_FILE} key.
 * 
 */
public class RecordingActivity extends SoftphoneActivity {

    private static final String PLAY_BACK_VOLUME_MESSAGE = "Volume is too low.";

    /**
     * Intent extra key for the WAV path; with an absent or empty value onCreate wires no controls.
     */
    public static final String EXTRA_WAV_FILE = "EXTRA_WAV_FILE";

    private boolean mIsPlaying;
    private Handler mHandler;
    private Timer mTimer;
    private Button mPlayButton;
    private SeekBar mSeekBar;
    /**
     * Total byte length reported by JNI; every seek bar percentage is converted to a byte offset
     * against it.
     */
    private int mBytes;
    /**
     * Duration in milliseconds derived from mBytes in onCreate; position labels scale it by the
     * same percentage.
     */
    private int mMs;
    /**
     * Multiplies the position JNI reports so it can be compared with mBytes, e.g. a reported 1000
     * with 2 channels counts as 2000.
     */
    private int mChannels;

    private String mWavFile;

    /**
     * Moves the label to the chosen percentage and, only while playing, seeks the native player;
     * e.g. mBytes 882000 at 50 percent seeks to 441000, computed in long so the product cannot
     * overflow int.
     */
    private void setPosition(int percent) {
        setTextViewString(R.id.recording_position, Util.getHumanReadableTime(mMs * percent / 100));
        if (mIsPlaying) {
            JNI.setCurrentPlaybackPosition((int) ((long) mBytes * percent / 100));
        }
    }

    private void startPlaybackGui() {
        mPlayButton.setText(R.string.stop);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A zero music-stream volume only triggers a warning toast; playback still starts.
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (volume == 0)
            Toast.makeText(RecordingActivity.this, PLAY_BACK_VOLUME_MESSAGE, Toast.LENGTH_SHORT)
                    .show();

        // The task runs on the Timer's background thread, so all view updates are posted to
        // mHandler to run on the main thread.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // mSeekBar is assigned later in onCreate than the first call to this method, but
                // the posted runnable only runs after onCreate returns on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            // we are finishing activity so remove same timer task and make new one
                            mTimer.cancel();
                            mTimer = new Timer();
                        } else {
                            int pos = JNI.getCurrentPlaybackPosition() * mChannels;
                            // Example: pos 441000 with mBytes 882000 gives progress 50.
                            mSeekBar.setProgress((int) ((long) pos * 100 / mBytes));
                            setTextViewString(R.id.recording_position,
                                              Util.getHumanReadableTime(mMs * (long) pos / mBytes));

                            // Reaching or passing the byte length stops the native player and
                            // rewinds the bar.
                            if (pos >= mBytes) {
                                JNI.stopPlayback();
                                mSeekBar.setProgress(0);
                            }
                            // Covers playback ending or being stopped elsewhere: the UI returns to
                            // the idle state and polling stops.
                            if (!JNI.isPlaybackFile()) {
                                mIsPlaying = false;
                                String play = getText(R.string.play).toString();
                                mPlayButton.setText(play);
                                mTimer.cancel();
                                mTimer = new Timer();
                                mSeekBar.setProgress(0);
                            }
                        }
                    }
                });
            }
        };
        // First tick runs immediately, then once every 1000 ms.
        mTimer.schedule(tt, 0, 1000);
    }

    @Override
    public void onBackPressed() {
        // make sure that playing sound is stop
        JNI.stopPlayback();

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View mainView = getLayoutInflater().inflate(R.layout.recording, null);
        setContentView(mainView);
        TextUtil.applyTextSize(mainView, TEXT_SMALL_SIZE);

        mWavFile = getIntent().getStringExtra(EXTRA_WAV_FILE);

        if (!TextUtils.isEmpty(mWavFile)) {
            // Null means the file could not be read; otherwise index 0 is the byte count, 1 the
            // divisor for duration and 2 the channel multiplier.
            int[] data = JNI.getWavFileInfo(mWavFile);
            if (data == null) {
                String text = getString(R.string.cannot_read) + " " + mWavFile;
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                // Finishing here leaves every button without a listener and mTimer and mHandler
                // null, which onDestroy tolerates.
                finish();
            } else {
                Button openButton = (Button) findViewById(R.id.recording_open);
                Button mailButton = (Button) findViewById(R.id.recording_mail);
                Button copyButton = (Button) findViewById(R.id.recording_copy);

                openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File f = new File(mWavFile);
                        if (f.exists()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The MIME type is looked up for the "wav" extension, whatever the
                            // file's own name is.
                            Uri uri = Uri.parse("file://" + mWavFile);
                            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav");
                            intent.setDataAndType(uri, type);
                            startActivity(intent);
                        }
                    }
                });

                mailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File f = new File(mWavFile);
                        if (f.exists()) {
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("plain/text");
                            // Pre-fills the recipient with the last email address kept in the
                            // application context.
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                                SoftphoneApplication.sAppContext.lastEmailAddress.get() });
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                                 getString(R.string.recording_email_subject));
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                                 getString(R.string.recording_email_subject));
                            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                                                 Uri.parse("file://" + mWavFile));
                            startActivity(Intent.createChooser(emailIntent,
                                                               getString(R.string.send_mail)));
                        }
                    }
                });

                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing first forces onCreateDialog to build a new dialog, so a new
                        // CopyListener computes a fresh free default filename each time.
                        removeDialog(SAVE_DIALOG);
                        showDialog(SAVE_DIALOG);
                    }
                });

                // Created on the main thread, so runnables posted from the Timer run there.
                mHandler = new Handler();
                mBytes = data[0];
                mChannels = data[2];
                // Example: data[0] 882000 and data[1] 176400 give 5000 ms; the long cast prevents
                // overflow, and a zero data[1] throws ArithmeticException.
                mMs = (int) ((long) data[0] * 1000 / data[1]);

                // At zero duration no playback controls are wired and mTimer stays null.
                if (mMs > 0) {
                    setTextViewString(R.id.recording_duration, Util.getHumanReadableTime(mMs));
                    setPosition(0);

                    mTimer = new Timer();
                    mPlayButton = (Button) findViewById(R.id.recording_play);
                    // If the native layer is already playing, the button and polling are resumed
                    // instead of starting new playback.
                    mIsPlaying = JNI.isPlaybackFile();
                    if (mIsPlaying) {
                        mPlayButton.setText(R.string.stop);
                        startPlaybackGui();
                    }

                    mPlayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mIsPlaying) {
                                JNI.stopPlayback();
                                mPlayButton.setText(R.string.play);
                                mIsPlaying = false;
                                mTimer.cancel();
                                mTimer = new Timer();
                            } else {
                                // Playback starts from the seek bar's percentage, e.g. progress 25
                                // of 882000 bytes starts at byte 220500.
                                JNI.playWavFile(mWavFile, (int) ((long) mBytes * mSeekBar.getProgress() / 100));
                                mIsPlaying = true;
                                startPlaybackGui();
                            }
                        }
                    });

                    mSeekBar = (SeekBar) findViewById(R.id.recording_seeker);
                    mSeekBar.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {}

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar)  {}

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
                                    // Only user drags seek; the Timer's own setProgress calls
                                    // arrive with fromUser false and are ignored, so polling never
                                    // triggers a seek.
                                    if (fromUser)
                                        setPosition(progress);
                                }
                            });
                }
            }
        }
    }

    /**
     * Stops the poll and drops any runnable still queued, so nothing touches the views after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * A SecurityException is treated as "does not exist".
     */
    private static boolean exists(String filename) {
        File f = new File(filename);
        boolean result = false;
        try {
            result = f.exists();
        } catch (SecurityException e) {};

        return result;
    }

    /**
     * Tries recording.wav, then recording1.wav, recording2.wav and so on, returning the first name
     * for which exists is false.
     */
    private static String getDefaultFileName(String dir) {
        String ext = ".wav";
        String base = "recording";
        String file = dir + "/" + base + ext;

        for (int i = 1; exists(file); ++i)
            file = dir + "/" + base + i + ext;

        return file;
    }

    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int SAVE_DIALOG = 1;
    private static final int COPY_OK_DIALOG = 2;
    private static final int COPY_ERROR_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case SAVE_DIALOG:
            // A new listener per dialog gives it its own EditText, used as the dialog's input
            // view.
            CopyListener listener = new CopyListener();
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.save)
                .setMessage(R.string.please_enter_filename)
                .setPositiveButton(getResources().getString(R.string.copy), listener)
                .setNeutralButton(getResources().getString(R.string.cancel), null)
                .setView(listener.edit)
                .setOnCancelListener(null)
                .create();
            break;

        case COPY_OK_DIALOG:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.copy)
                .setMessage(R.string.file_copy_ok)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .setOnCancelListener(null)
                .create();
            break;

        case COPY_ERROR_DIALOG:
            dialog = Util.createAlertDialog(this,
                                            R.string.copy,
                                            R.string.file_copy_error,
                                            null,
                                            null,
                                            R.string.ok,
                                            null);
            break;

        default:
            // Unknown ids fall through to the superclass.
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public String getName() {
        return "Recording";
    }

    /**
     * Handles only the positive (copy) button; the cancel button has no listener.
     */
    public class CopyListener implements DialogInterface.OnClickListener {
        public final EditText edit;

        CopyListener() {
            edit = new EditText(RecordingActivity.this);
            edit.setText(getDefaultFileName(Environment.getExternalStorageDirectory()
                                                      .getAbsolutePath()));
            edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Util.copy returning 0 is treated as success; any other value shows the error dialog.
            if (0 == Util.copy(mWavFile, edit.getText().toString())) {
                showDialog(COPY_OK_DIALOG);
            } else {
                showDialog(COPY_ERROR_DIALOG);
            }
        }
    }
}
