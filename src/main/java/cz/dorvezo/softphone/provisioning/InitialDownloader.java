/*
 * Java side of a provisioning downloader whose work is done by native methods. The constructor
 * passes the portal addresses straight to native init, and start, cancel and the getters are also
 * native. The package-private methods stateChangedCallback, progressCallback and
 * completionCallback forward events to the callbacks stored by the notify methods. Each of them
 * does nothing when no callback is set, so callbacks must be registered before an event arrives or
 * that event is lost. Each callback slot holds one callback.
 */
package cz.dorvezo.softphone.provisioning;

import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.XML;

/**
 * Initial provisioning download from the web portal.
 */
public class InitialDownloader extends Pointer {

    public static final int STATE_IDLE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_DONE = 2;

    public static final int RESULT_TYPE_UNKNOWN = 0;
    public static final int RESULT_TYPE_NETWORK_ERROR = 1;
    public static final int RESULT_TYPE_SUCCESS = 2;
    public static final int RESULT_TYPE_NOT_FOUND = 3;
    public static final int RESULT_TYPE_LOCKED = 4;
    public static final int RESULT_TYPE_ERROR_DOWNLOADING_PROVISIONING = 5;
    public static final int RESULT_TYPE_ERROR_SAVING_PROVISIONING = 6;
    public static final int RESULT_TYPE_ERROR_DOWNLOADING_EXT_PROVISIONING = 7;
    public static final int RESULT_TYPE_ERROR_SAVING_EXT_PROVISIONING = 8;
    public static final int RESULT_TYPE_ERROR_DOWNLOADING_THEME = 9;

    public static final int WEBPORTAL_TYPE_UNKNOWN = 0;
    public static final int WEBPORTAL_TYPE_PRODUCTION = 1;
    public static final int WEBPORTAL_TYPE_BETA = 2;

    /**
     * Each field is overwritten by its notify method, so registering again replaces the previous
     * callback, and passing null turns that notification off.
     */
    protected CompletionCallback mCompletionCallback;
    protected StateChangedCallback mStateChangedCallback;
    protected ProgressChangeCallback mProgressChangeCallback;

    public InitialDownloader(String initialCloudPortalAddresses) {
        // Native setup runs during construction, before any other method can be called on the
        // instance.
        init(initialCloudPortalAddresses);
    }

    protected native void init(String initialCloudPortalAddresses);

    /**
     * Sets the callback run when the download has completed.
     *
     * @param callback The callback to be run.
     */
    public void notifyComplete(CompletionCallback callback) {
        mCompletionCallback = callback;
    }

    /**
     * Sets the callback run when the downloader enters a different state.
     *
     * @param callback The callback to be run.
     */
    public void notifyStateChanged(StateChangedCallback callback) {
        mStateChangedCallback = callback;
    }

    /**
     * Sets the callback run when the progress is updated.
     *
     * @param callback The callback to be run.
     */
    public void notifyProgress(ProgressChangeCallback callback) {
        mProgressChangeCallback = callback;
    }

    /**
     * Drops the state change silently if no callback is registered.
     */
    void stateChangedCallback() {
        if (mStateChangedCallback != null) {
            mStateChangedCallback.run();
        }
    }

    /**
     * Passes resultType through unchanged; it is dropped if no completion callback is set.
     */
    void completionCallback(int resultType) {
        if (mCompletionCallback != null) {
            mCompletionCallback.run(resultType);
        }
    }

    /**
     * Forwards the progress value as is, without scaling or range checks.
     */
    void progressCallback(float progress) {
        if (mProgressChangeCallback != null) {
            mProgressChangeCallback.run(progress);
        }
    }

    public native boolean start(String cloudId, String username, String password, int portalType);
    public native boolean isDownloading();
    public native void cancel();
    public native int getState();
    public native int getWebPortalType();
    public native String getErrorMessage();
    public native XML getExternalProvisioning();
    public native long getExternalProvisioningLastModified();

    public interface StateChangedCallback {
        void run();
    }

    public interface ProgressChangeCallback {
        void run(float progress);
    }

    public interface CompletionCallback {
        void run(int resultType);
    }
}
