/*
 * MIME types used for NFC payloads, including a custom type for account synchronization, and three
 * distinct integer codes named for account handling outcomes.
 */
package cz.dorvezo.softphone.nfc;

public class NfcConstants {
    public static final String plainTextMime = "text/plain";
    public static final String audioMime = "audio/*";
    public static final String vCardMime = "text/vcard";
    public static final String accSynchMime = "softphone/cz.dorvezo.account.synchronization";

    public static final int ADD_ACCOUNT=1;
    public static final int REWRITE_ACCOUNT=2;
    public static final int INCOMPATIBLE=3;
}
