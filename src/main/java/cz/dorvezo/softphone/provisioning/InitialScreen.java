/*
 * Native-backed settings for the provisioning sign-in screen, read from an XML tree. They cover
 * texts, colors, status bar flags, portal addresses, the portal type, whether empty provisioning
 * is allowed, and which sign-in option applies. The XML constructor hands the tree to native init.
 * The no-argument constructor does no setup.
 */
package cz.dorvezo.softphone.provisioning;

import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.XML;

public class InitialScreen extends Pointer {
    /**
     * Three distinct sign-in option codes named for input fields, QR code, or both.
     */
    public static final int SIGN_IN_OPTIONS_INPUT_FIELDS = 0;
    public static final int SIGN_IN_OPTIONS_QR_CODE = 1;
    public static final int SIGN_IN_OPTIONS_BOTH = 2;

    public native String getConfirmPhoneNumberServiceUrl();
    public native String getNfcText();
    public native String getHardcodedCloudId();
    public native XML getCloudLinksTree();
    public native String getCloudIdKeyboardType();
    public native String getCloudIdText();
    public native String getPasswordText();
    public native String getCloudButtonText();

    public native String getQrButtonText();
    public native String getCloudPortalAddresses();
    public native int getWebPortalType();

    public native String getQrButtonTextColor();
    public native String getUsernamePasswordTextColor();
    public native String getUsernamePasswordHintColor();
    public native String getMainButtonTextColor();
    public native boolean isStatusBarHidden();
    public native boolean isStatusBarLightContent();
    public native String getBgColor();
    public native String getProgressViewProgressTint();
    public native String getProgressViewTrackTint();
    public native boolean isAllowEmptyProvisioning();
    public native int getSignInOption();

    /**
     * Does not call init; the caller must call init on the instance before relying on the getters.
     */
    public InitialScreen() {
    }

    public InitialScreen(XML xml) {
        init(xml);
    }

    /**
     * Public, so an instance built without XML can be initialized later or initialized again.
     */
    public native void init(XML xml);
}
