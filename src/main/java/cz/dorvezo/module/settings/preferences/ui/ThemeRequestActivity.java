/*
 * Lets the user supply a theme in one of four ways: a typed code or URL, a file picked in a file
 * browser, a scanned QR code or an NFC text record. It returns the chosen theme file path to the
 * caller through setResult and finish. QR results arrive as a broadcast caught by QrReceiver and
 * NFC records arrive through onResume; both pass through checkQRCallback, which fills the input
 * field and plays an acknowledge or error sound. Pressing OK turns the input into a URL with
 * getUrlFromInput and, when a network is connected, starts a ThemeDownloader whose onCompleted or
 * onError callback closes the activity or shows an error dialog.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.ui.SettingBaseXmlFormActivity;
import cz.dorvezo.module.settings.ui.components.FileExplorerView;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeDownloader;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.ArrayList;

public class ThemeRequestActivity extends SettingBaseXmlFormActivity implements ThemeDownloader.OnThemeDownloadListener {

    /**
     * Dialog ids handled in onCreateDialog; any other id is passed to the superclass.
     */
    private static final int DIALOG_DOWNLOAD_FAILED = 2;
    private static final int DIALOG_INVALIDATE_INPUT = 3;
    private static final int DIALOG_NETWORK_CONNECTION_FAILED = 5;

    /**
     * Panel ids for showContent; CONTENT_OPTION and any unknown id both show the option list.
     */
    private static final int CONTENT_ENTER_CODE_OR_URL = 1;
    private static final int CONTENT_FILE_BROWSER = 2;
    private static final int CONTENT_OPTION = 3;

    private View mInputLayout, mOptionLayout;

    private EditText mInputEditText;

    private FileExplorerView mFileBrowserLayout;

    /**
     * Id of the dialog currently shown, or -1 when none; each dialog's dismiss listener resets it
     * so onCreateDialog and onDestroy only dismiss a dialog that is still open.
     */
    private int mDialogId = -1;

    private static final int QRCODE_REQUEST_CODE = 1234;

    private boolean mCameraAvailable;

    /**
     * Path appended to the provisioning host when the input is a code: the first %s takes the
     * code, the second the density bucket from getDensityDpi.
     */
    private static final String THEME_URL = "/export/theme/production/%s/android/%s";
    private static final String LDPI = "ldpi";
    private static final String MDPI = "mdpi";
    private static final String HDPI = "hdpi";
    private static final String XHDPI = "xhdpi";
    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";

    /**
     * Scheme names accepted before the first colon of a scanned or NFC value; filled by
     * setCorrectQR in onCreate.
     */
    private ArrayList<String> mCorrectQrSchemas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCameraAvailable = QRCodeActivity.isCameraAvailable();

        // The accepted schemes must exist before any QR or NFC result is checked, so they are set
        // before the receiver is registered.
        setCorrectQR();
        registerQRReceiver();
    }


    /**
     * Handles an NFC NDEF intent delivered to this activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        // onNewIntent only stores the intent, so an NFC tag that arrives while the activity is
        // running is handled here on the next resume.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            processIntent(getIntent());
            // Clearing the action keeps the same tag from being processed again on every later
            // resume.
            getIntent().setAction(null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void processIntent(Intent intent) {
        // Only the first NDEF message is read; each of its text/plain records is checked like a
        // scan, but with the lenient contains-match.
        NdefMessage msg = (NdefMessage) intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
        for (int i = 0; i < msg.getRecords().length; i++) {
            if (msg.getRecords()[i].toMimeType() != null && msg.getRecords()[i].toMimeType().equals(
                    "text/plain")) {
                ArrayList<String> stringFromNfc = new ArrayList<String>();
                // The payload bytes are decoded with the platform default charset.
                String qrCode = new String(msg.getRecords()[i].getPayload());
                stringFromNfc.add(qrCode);
                checkQRCallback(stringFromNfc, true);
            }
        }
    }

    @Override
    protected View createMainView() {
        View mainView = getLayoutInflater().inflate(R.layout.theme_request, null);
        mainView.findViewById(R.id.input_field_layout).setVisibility(View.GONE);

        mInputEditText = (EditText) mainView.findViewById(R.id.input_text);
        mOptionLayout = mainView.findViewById(R.id.options_layout);
        ((View) mOptionLayout.getParent()).setVisibility(View.VISIBLE);
        mFileBrowserLayout = (FileExplorerView)mainView.findViewById(R.id.file_explorer_layout);
        mFileBrowserLayout.setTextColor(android.graphics.Color.BLACK);
        mFileBrowserLayout.setOnFileSelectedListener(new FileExplorerView.OnFileSelectedListener() {

            @Override
            public void onFileSelected(File file) {
                // A locally picked file is returned by its path straight away, with no download.
                setResult(file.getPath());
            }
        });

        mInputLayout = mainView.findViewById(R.id.input_layout);

        mainView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = getUrlFromInput(mInputEditText.getText().toString());
                if(url == null) {
                    showDialog(DIALOG_INVALIDATE_INPUT);
                }
                else {
                    downloadThemeUrl(url);
                }
            }
        });
        mainView.findViewById(R.id.enter_code_or_url).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showContent(CONTENT_ENTER_CODE_OR_URL);
            }
        });
        mainView.findViewById(R.id.browse).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showContent(CONTENT_FILE_BROWSER);
            }
        });

        View scanQrCodeButton = mainView.findViewById(R.id.scan_qr_code);
        scanQrCodeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent QrScannerIntent = new Intent(ThemeRequestActivity.this, QRCodeActivity.class);
                startActivityForResult(QrScannerIntent, QRCODE_REQUEST_CODE);
            }
        });

        if (mCameraAvailable) {
            scanQrCodeButton.setVisibility(View.VISIBLE);
        }
        else {
            scanQrCodeButton.setVisibility(View.GONE);
        }

        return mainView;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // close previous dialog
        if(mDialogId != -1) {
            // Dismissing the tracked dialog first keeps mDialogId pointing at a single open
            // dialog.
            dismissDialog(mDialogId);
        }
        mDialogId = id;
        Dialog dialog = null;
        switch(id) {
        case DIALOG_DOWNLOAD_FAILED:
            dialog = Util.createAlertDialog(this, R.string.error, R.string.download_failed, null, null, R.string.ok, null);
            break;
        case DIALOG_INVALIDATE_INPUT:
            dialog = Util.createAlertDialog(this, R.string.error, R.string.error_invalidate_input, null, null, R.string.ok, null);
            break;
        case DIALOG_NETWORK_CONNECTION_FAILED:
            // A missing network reuses the call-failure dialog built for that case.
            dialog = Util.createCallErrorDialog(MainTabActivity.DIALOG_CALL_FAILED_NETWORK, ThemeRequestActivity.this);
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        if(dialog != null) {
            // Resetting the id on dismiss stops a later onCreateDialog or onDestroy from
            // dismissing a dialog that is already gone.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialogId = -1;
                }
            });
        }
        return dialog;
    }

    private ThemeDownloader mThemedownloader = null;
    private QrReceiver mQrReceiver = new QrReceiver();

    @Override
    protected void onDestroy() {
        if(mDialogId != -1) {
            dismissDialog(mDialogId);
        }
        if(mThemedownloader != null) {
            // Stops a running download so it does not outlive the activity.
            mThemedownloader.cancel(true);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        try {
            unregisterReceiver(mQrReceiver);
        } catch (RuntimeException e) {
            // ignored when the receiver is not registered
        }
        super.onDestroy();
    }

    @Override
    public String getName() {
        return "ThemeRequest";
    }

    @Override
    public void onCompleted(String filePath) {
        setResult(filePath);
    }

    @Override
    public void onError() {
        showDialog(DIALOG_DOWNLOAD_FAILED);
    }

    /**
     * Shows exactly one of the three panels; the hidden ones use INVISIBLE, so they keep their
     * layout space.
     */
    private void showContent(int id) {
        switch (id) {
            case CONTENT_ENTER_CODE_OR_URL:
                mInputLayout.setVisibility(View.VISIBLE);
                mOptionLayout.setVisibility(View.INVISIBLE);
                mFileBrowserLayout.setVisibility(View.INVISIBLE);
                break;
            case CONTENT_FILE_BROWSER:
                mInputLayout.setVisibility(View.INVISIBLE);
                mOptionLayout.setVisibility(View.INVISIBLE);
                mFileBrowserLayout.setVisibility(View.VISIBLE);
                break;
            case CONTENT_OPTION:
                mInputLayout.setVisibility(View.INVISIBLE);
                mOptionLayout.setVisibility(View.VISIBLE);
                mFileBrowserLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                mInputLayout.setVisibility(View.INVISIBLE);
                mOptionLayout.setVisibility(View.VISIBLE);
                mFileBrowserLayout.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * @purpose register receiver which will catch scan
     *          qr code event
     */
    private void registerQRReceiver() {
        // Catches the scan broadcast from QRCodeActivity; the receiver is unregistered in
        // onDestroy.
        registerReceiver(mQrReceiver, new IntentFilter(QRCodeActivity.SCANNED_QR_CODE));
    }

    private class QrReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The scanned strings come in the "qrcodes" list of a bundle nested under the action
            // name, and are checked strictly, with an exact scheme match.
            if (action.equals(QRCodeActivity.SCANNED_QR_CODE)) {
                Bundle bundle = intent.getExtras();
                bundle = bundle.getBundle(action);
                boolean result = checkQRCallback(bundle.getStringArrayList("qrcodes"), false);
                // Replies with a "qrcode" ordered broadcast that carries whether the code was
                // accepted.
                intent = new Intent();
                intent.setAction("qrcode");
                intent.putExtra("qrcode", result);
                context.sendOrderedBroadcast(intent, null, this, null, Activity.RESULT_OK,
                        null, null);
            }
        }
    }

    private MediaPlayer mMediaPlayer = null;

    /**
     * Any previous player is released before a new one is created, so at most one player is held;
     * onDestroy releases the last one.
     */
    private void playSound(int resource) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = MediaPlayer.create(this, resource);
        mMediaPlayer.start();
    }

    private void setCorrectQR() {
        mCorrectQrSchemas = new ArrayList<String>();
        mCorrectQrSchemas.add(new String("cloudsoftcode"));
        mCorrectQrSchemas.add(new String("csc"));
    }

    /**
     * Puts the data of the first accepted string into the input field. With checkAny false, the
     * text before the first colon must equal an accepted scheme; with checkAny true, it only has
     * to contain one. For example "xcsc:ABC" yields "ABC" only in lenient mode. Returns whether
     * any string was accepted; an empty list plays the error sound and returns false.
     */
    private boolean checkQRCallback(ArrayList<String> result, boolean checkAny) {
        String qrData = null;
        boolean qrCodeRecognized = false;
        for (String s : result) {
            int schemePosition = s.indexOf(':');
            if (schemePosition != -1) {
                String scheme = s.substring(0, schemePosition);
                for (String right : mCorrectQrSchemas) {
                    // In a case of soft control checking if qr code contains any from
                    // correct schemes.
                    if (checkAny) {
                        if (scheme.contains(right)) {
                            qrData = s.substring(schemePosition + 1);
                            break;
                        }
                    }
                    else {
                        if (scheme.equals(right)) {
                            qrData = s.substring(schemePosition+1);
                            break;
                        }
                    }
                }
            } else {
                // A string with no colon is taken whole as a bare code.
                qrData = s;
            }

            if (qrData != null) {
                mInputEditText.setText(qrData);
                playSound(R.raw.qr_ack);
                qrCodeRecognized = true;
                break;
            }
        }
        // couldn't recognize the QR code
        if (!qrCodeRecognized) {
            playSound(R.raw.qr_error);
        }
        return qrCodeRecognized;
    }

    private void downloadThemeUrl(String url) {
        ConnectivityManager connection = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo connectionInfo = connection.getActiveNetworkInfo();
        // Ensure phone is connected
        if (connectionInfo != null && connectionInfo.getState() == NetworkInfo.State.CONNECTED)
        {
            // The activity is both the context and the listener, so onCompleted or onError is
            // called back here.
            mThemedownloader = new ThemeDownloader(url, this, this);
            mThemedownloader.execute();
        }
        // phone is not connected, display error on screen
        else
            showDialog(DIALOG_NETWORK_CONNECTION_FAILED);
    }

    private String getUrlFromInput(String input) {
        // if input is null or empty return null
        if (TextUtils.isEmpty(input)) {
            return null;
        }
        // if input is a url return it as it is
        if (input.startsWith(HTTP_SCHEME) || input.startsWith(HTTPS_SCHEME)) {
            return input;
        }
        // input is a code. need to construct the url from it
        return HTTPS_SCHEME + SoftphoneApplication.sAppContext.provisioningHost.get()
                + String.format(THEME_URL, input, getDensityDpi(this));
    }

    /**
     * Returns the path in the "ThemeAddedPath" extra with RESULT_OK and closes the activity; used
     * for both downloaded and locally picked files.
     */
    private void setResult(String filePath) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("ThemeAddedPath", filePath);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Maps the screen density to a bucket name. Only the four exact density constants match, so
     * for example 480 dpi or 213 dpi falls back to mdpi.
     */
    private String getDensityDpi(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("TestCode", "density: " + metrics.density);

        String resultUrl = "";

        switch (metrics.densityDpi) {
        case DisplayMetrics.DENSITY_HIGH:
            resultUrl = HDPI;
            break;
        case DisplayMetrics.DENSITY_LOW:
            resultUrl = LDPI;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            resultUrl = MDPI;
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            resultUrl = XHDPI;
            break;
        default:
            resultUrl = MDPI;
        }

        return resultUrl;
    }

}
