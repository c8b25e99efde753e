/*
 * Runs a camera preview that decodes barcodes with the ZBar scanner and passes each new set of
 * decoded values to other components through an ordered broadcast. onCreate opens a rear-facing
 * camera if one opens, builds the preview view with the frame and autofocus callbacks, and sets up
 * the torch and camera-switch buttons. Every preview frame is scanned; repeated results and
 * results arriving within two seconds of the last report are dropped. When a reply broadcast
 * reports a code as valid, the receiver clears mPreviewing, and the next frame stops the preview,
 * returns the first scanned value as the activity result and finishes.
 */
package cz.dorvezo.qrcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRCodeActivity extends Activity {
    public static final String QR_CODES = "qrcodes";
    /**
     * Action of the ordered broadcast that carries the scanned values; prefixed with the
     * application id.
     */
    public static final String SCANNED_QR_CODE = AndroidUtil.getApplicationId() + ".SCANNED_QR_CODE";
    /**
     * Used both as the action of the verification reply and as the key of its boolean extra, and
     * also as the result extra key.
     */
    public static final String QRCODE_RESULT = "qrcode";
    /**
     * Required on the outgoing broadcast and on the registered receiver, so only holders of it
     * take part in verification.
     */
    public static final String QR_VERIFICATION_PERMISSION = "QR_VERIFICATION";
    /**
     * A different code seen sooner than this after the last report is dropped, not queued.
     */
    public static final long MIN_DELAY_BETWEEN_CODES_IN_MS = 2000;

    static {
        // Loaded once when the class is initialised, before any scanner is built.
        System.loadLibrary("iconv");
    }

    /**
     * List text of the last reported values, such as "[abc, def]"; compared against each new scan
     * to skip repeats.
     */
    private String mLastLoadedQrString = null;
    private long mTimeOfLastReportedCode = 0;

    private Camera mCamera;
    private ImageScanner mScanner;

    private QRValidationResultReceiver mValidationReceiver = new QRValidationResultReceiver();

    private Context mContext;

    /**
     * Cleared by the receiver and read by the frame callback and the autofocus loop; volatile
     * makes the write visible across threads.
     */
    private volatile boolean mPreviewing = true;

    /**
     * Static, so the selection is shared by every instance of this activity.
     */
    private static int mSelectedCameraId;

    LinearLayout preview;

    private void setLightIcon(View light, boolean on) {
        light.setBackgroundDrawable(new URL("asset:qr/light_"+ (on ? "on" : "off") +".png").asDrawable());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrscanner);

        mContext = this;

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerQRReceiver();

        mCamera = getCameraInstance();

        // Create our Preview view and set it as the content of our activity.
        View qr = new QRCodePreview(this, mCamera, previewCb, autoFocusCB);

        mScanner = new ImageScanner();
        // Scan every third pixel column and row, trading some accuracy for speed.
        mScanner.setConfig(0, Config.X_DENSITY, 3);
        mScanner.setConfig(0, Config.Y_DENSITY, 3);

        preview = (LinearLayout) findViewById(R.id.cameraPreview);

        final View light = findViewById(R.id.torch);
        // The torch button is hidden when no camera opened or the camera reports no flash mode.
        if (mCamera == null || mCamera.getParameters().getFlashMode() == null) {
            light.setVisibility(View.INVISIBLE);
        } else {
            setLightIcon(light, true);
            light.setBackgroundDrawable(new URL("asset:qr/light_on.png").asDrawable());

            light.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCamera == null)
                        return;
                    Camera.Parameters params = mCamera.getParameters();
                    // Toggles between torch and auto flash; the icon is set opposite to the newly
                    // chosen mode.
                    if (!Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        setLightIcon(view, false);
                    } else {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        setLightIcon(view, true);
                    }
                    // If the camera rejects the parameters, the failure is ignored and the flash
                    // stays as the camera had it.
                    try {
                        mCamera.setParameters(params);
                    } catch (Exception e) {}
                }
            });
        }

        final View camera = findViewById(R.id.camera);
        // Switching is offered only when the device has more than one camera.
        if (Camera.getNumberOfCameras() > 1) {
            camera.setBackgroundDrawable(new URL("asset:qr/ic_switch_camera.png").asDrawable());
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current camera is released first, because a camera can be held by only
                    // one client at a time.
                    releaseCamera();
                    if (mSelectedCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
                        mSelectedCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    else
                        mSelectedCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

                    try {
                        mCamera = getCameraInstance(mSelectedCameraId);
                        View qr = new QRCodePreview(QRCodeActivity.this, mCamera, previewCb, autoFocusCB);
                        // The new preview replaces the old one so only one preview view is
                        // attached.
                        preview.removeAllViews();
                        preview.addView(qr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        else {
            camera.setVisibility(View.GONE);
        }
        preview.addView(qr);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mValidationReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on pause frees the camera for other apps.
        releaseCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends the activity; if no code was verified, no result was set.
        finish();
    }

    /**
     * Probes by opening a camera and releasing it at once.
     */
    public static boolean isCameraAvailable()
    {
        boolean available = false;
        Camera cam = getCameraInstance();
        if(cam != null)
        {
            cam.release();
            available = true;
        }
        return available;
    }

    /**
     * Opens the given id only on devices with more than one camera; otherwise camera 0. Returns
     * null when nothing opens.
     */
    private Camera getCameraInstance(int id) {

        Camera c = null;
        try {
            int cameraCount = Camera.getNumberOfCameras();
            if (cameraCount > 1) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(id, cameraInfo);
                c = Camera.open(id);
            }
            else if (cameraCount > 0)
                c = Camera.open(0); // attempt to get a Camera instance
            if(c==null)
                return null;
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            return c;
        }
        // A hack to find the preferred size
        Camera.Parameters params = c.getParameters();
        Camera.Size cs = params.getPreviewSize();
        do {
            // Breaking out keeps the current preview size when both sides are within 400..800;
            // otherwise the supported size nearest 640x480 by summed distance is chosen. Example:
            // current 1920x1080 is too large; among 1280x720 (distance 880), 640x480 (0) and
            // 320x240 (560), 640x480 wins.
            if(cs.width < 400 || cs.height < 400 || cs.width >800 || cs.height > 800)
                ;
            else
                break;

            List<Camera.Size> os = params.getSupportedPreviewSizes();
            if (os != null && os.size() > 0) {
                int m = 0;
                Camera.Size mirst = null;
                for(Camera.Size i : os) {
                    int d = Math.abs(i.width - 640) + Math.abs(i.height - 480);
                    if (mirst == null || d < m) {
                        m = d;
                        mirst = i;
                    }
                }
                params.setPreviewSize(mirst.width, mirst.height);
                c.setParameters(params);
            }
        } while(false);
        return c; // returns null if camera is unavailable
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){

        // Opens the first rear-facing camera that opens, else camera 0; null when none open or
        // opening throws.
        Camera c = null;
        try {
            int cameraCount = Camera.getNumberOfCameras();

            for (int i = 0; i < cameraCount; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);

                // Prefer rear facing camera.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    c = Camera.open(i); // attempt to get a Camera instance
                    // Records the index of the camera being opened.
                    mSelectedCameraId = i;
                    if (c != null) break;
                }
            }

            // Fallback when no rear-facing camera opened.
            if (c == null && cameraCount > 0)
                c = Camera.open(0); // attempt to get a Camera instance
            if(c==null)
                return null;
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            return c;
        }
        // A hack to find the preferred size
        Camera.Parameters params = c.getParameters();
        Camera.Size cs = params.getPreviewSize();
        do {
            if(cs.width < 400 || cs.height < 400 || cs.width >800 || cs.height > 800)
                ;
            else
                break;

            List<Camera.Size> os = params.getSupportedPreviewSizes();
            if (os != null && os.size() > 0) {
                int m = 0;
                Camera.Size mirst = null;
                for(Camera.Size i : os) {
                    int d = Math.abs(i.width - 640) + Math.abs(i.height - 480);
                    if (mirst == null || d < m) {
                        m = d;
                        mirst = i;
                    }
                }
                params.setPreviewSize(mirst.width, mirst.height);
                c.setParameters(params);
            }
        } while(false);
        return c; // returns null if camera is unavailable
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Clears the pending result along with the camera.
            mText="";
            // The frame callback is detached before release so no frame arrives for a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            if(size == null) {
                finish();
                return;
            }

            // Y800 is single-channel luminance; the scanner reads the frame's leading width×height
            // luma bytes.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = mScanner.scanImage(barcode);

            if (result > 0) {
                SymbolSet syms = mScanner.getResults();
                ArrayList<String> barcodeValues = new ArrayList<String>();
                for (Symbol sym : syms) {
                    barcodeValues.add(sym.getData());
                }
                // The list text serves as the key for detecting repeated scans.
                String barcodes = barcodeValues.toString();

                // Filter out repetitions
                if ((mLastLoadedQrString == null || !mLastLoadedQrString.equals(barcodes))) {
                    long now = System.currentTimeMillis();
                    if ((now - mTimeOfLastReportedCode) > MIN_DELAY_BETWEEN_CODES_IN_MS) {
                        mTimeOfLastReportedCode = now;
                        mLastLoadedQrString = new String(barcodes);
                        // The first decoded value becomes the result returned on success.
                        mText = barcodeValues.get(0);
                        Bundle codes = new Bundle();
                        codes.putStringArrayList(QR_CODES, barcodeValues);
                        // The validation receiver is also passed as the final receiver of the
                        // ordered broadcast.
                        sendIntent(SCANNED_QR_CODE, codes, mValidationReceiver);
                    }
                }
            }
            // Checked on every frame; once a valid reply cleared the flag, this frame ends the
            // scan with the stored value.
            if (!mPreviewing) {
                mCamera.stopPreview();
                Intent result2 = new Intent();
                result2.putExtra(QRCODE_RESULT, mText);
                setResult(RESULT_OK, result2);
                finish();
            }
        }
    };

    private String mText;

    private class QRValidationResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           // The ordered broadcast's own final delivery carries the scan action, not this one, so
           // only verification replies pass this check.
           if (action.equals(QRCODE_RESULT)) {
               Bundle extras = intent.getExtras();
               boolean valid = extras.getBoolean(action);
               if (valid)
                   setPreviewing(false);
           }
        }
    }

    public void setPreviewing(boolean previewing) {
        mPreviewing = previewing;
    }

    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Autofocus is restarted one second after each completion, forming a loop that stops
            // once previewing ends or the camera is released.
            AndroidUtil.handler.postDelayed(doAutoFocus, 1000);
        }
    };

    private Runnable doAutoFocus = new Runnable ()
    {
        public void run()
        {
            if (mPreviewing && mCamera != null)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    private void registerQRReceiver() {
        registerReceiver(mValidationReceiver, new IntentFilter(QRCODE_RESULT), QR_VERIFICATION_PERMISSION, null);
    }

    private void sendIntent(String action, Bundle codes, BroadcastReceiver listener) {
        Intent intent = new Intent();
        intent.setAction(action);
        // The bundle of values is stored under an extra keyed by the action name.
        intent.putExtra(action, codes);
        // The broadcast starts with RESULT_OK as its result code.
        mContext.sendOrderedBroadcast(intent, QR_VERIFICATION_PERMISSION, listener, null, Activity.RESULT_OK, null, null);
    }
}
