/*
 * Gathers the fixed "asset:" URLs for the images and the default theme XML bundled with the app,
 * so other code refers to them by field rather than by path string. Each URL is a folder prefix
 * plus a file name. The prefixes are private compile-time constant strings, so the nested classes'
 * initializers fold them in without first initializing Assets. RESOURCE holds the theme XML
 * address read by Theme.getDefaultXML, and Images holds one static URL per picture, grouped by
 * folder. Images.Flags builds flag URLs on demand from a country code. Each static URL is created
 * once, when its nested class is first used.
 */
package cz.dorvezo.softphone.theme;

import cz.dorvezo.content.URL;

import java.util.Locale;

/**
 * Structure holding standard assets sent with the app (or that come as part of default theme)
 *
 * All URLs in here have schema "asset:"
 *
 */
public class Assets {

    /**
     * Every prefix starts with the asset: scheme and ends with a slash, so a file name is appended
     * directly; changing a prefix moves every URL built from it.
     */
    private static final String THEME_PREFIX = "asset:theme/";
    private static final String INCALL_PREFIX = "asset:incall_icons/";
    private static final String STATUS_ICON_PREFIX = "asset:status_icon/";
    private static final String DRAGDROP_PREFIX = "asset:dragdrop/";
    private static final String BADGE_PREFIX = "asset:badge/";
    private static final String QUICK_DIAL_PREFIX = "asset:quickdial/";
    private static final String GENERAL_PREFIX = "asset:general/";
    private static final String FLAGS_PREFIX = "asset:flags/";

    /**
     * Non-image resources; themeXml is the default theme definition that Theme.getDefaultXML
     * returns as text.
     */
    public static final class RESOURCE {
        public static final URL themeXml = new URL(THEME_PREFIX + "theme.xml");
    }

    /**
     * Field names don't always match file names, e.g. hangupIcon points to callHangup.png and
     * callBg to call-bg.9.png, so check the initializer before renaming or replacing an asset
     * file.
     */
    public static class Images {

        /**
         * In-call group: button backgrounds in normal and active forms, action icons, LED colours,
         * signal levels signal0 to signal5, lock and paging-dot states, and call and conference
         * status icons.
         */
        public static final URL callButton                      = new URL(INCALL_PREFIX + "callButton.png");
        public static final URL callButtonActive                = new URL(INCALL_PREFIX + "callButtonActive.png");
        public static final URL callIconAddCall                 = new URL(INCALL_PREFIX + "callIconAddCall.png");
        public static final URL business_callIconAddCall        = new URL(INCALL_PREFIX + "business_callIconAddCall.png");
        public static final URL callIconAttXfr                  = new URL(INCALL_PREFIX + "callIconAttXfr.png");
        public static final URL callIconCamera                  = new URL(INCALL_PREFIX + "callIconCamera.png");
        public static final URL callIconHold                    = new URL(INCALL_PREFIX + "callIconHold.png");
        public static final URL callIconJoin                    = new URL(INCALL_PREFIX + "callIconJoin.png");
        public static final URL callIconKeypad                  = new URL(INCALL_PREFIX + "callIconKeypad.png");
        public static final URL callIconMute                    = new URL(INCALL_PREFIX + "callIconMute.png");
        public static final URL callIconRecord                  = new URL(INCALL_PREFIX + "callIconRecord.png");
        public static final URL callIconSpeaker                 = new URL(INCALL_PREFIX + "callIconSpeaker.png");
        public static final URL callIconSplit                   = new URL(INCALL_PREFIX + "callIconSplit.png");
        public static final URL callIconXfr                     = new URL(INCALL_PREFIX + "callIconXfr.png");
        public static final URL callTopButton                   = new URL(INCALL_PREFIX + "callTopButton.png");
        public static final URL callTopButtonActive             = new URL(INCALL_PREFIX + "callTopButtonActive.png");
        public static final URL led                             = new URL(INCALL_PREFIX + "led.png");
        public static final URL ledGreen                        = new URL(INCALL_PREFIX + "ledGreen.png");
        public static final URL ledRed                          = new URL(INCALL_PREFIX + "ledRed.png");
        /**
         * The .9.png names follow Android's nine-patch naming; the URL must match the file name
         * exactly, suffix included.
         */
        public static final URL callBg                          = new URL(INCALL_PREFIX + "call-bg.9.png");
        public static final URL inCallBottomBg                  = new URL(INCALL_PREFIX + "inCallBottomBg.9.png");
        public static final URL icoExcl                         = new URL(INCALL_PREFIX + "ico_excl.png");
        public static final URL locked                          = new URL(INCALL_PREFIX + "locked.png");
        public static final URL lockedGreenM                    = new URL(INCALL_PREFIX + "locked-green_m.png");
        public static final URL lockedRedM                      = new URL(INCALL_PREFIX + "locked-red_m.png");
        public static final URL pagingDotActive                 = new URL(INCALL_PREFIX + "paging-dot_active.png");
        public static final URL pagingDotPressed                = new URL(INCALL_PREFIX + "paging-dot_pressed.png");
        public static final URL pagingDotInactive               = new URL(INCALL_PREFIX + "paging-dot_inactive.png");
        public static final URL signal0                         = new URL(INCALL_PREFIX + "signal0.png");
        public static final URL signal1                         = new URL(INCALL_PREFIX + "signal1.png");
        public static final URL signal2                         = new URL(INCALL_PREFIX + "signal2.png");
        public static final URL signal3                         = new URL(INCALL_PREFIX + "signal3.png");
        public static final URL signal4                         = new URL(INCALL_PREFIX + "signal4.png");
        public static final URL signal5                         = new URL(INCALL_PREFIX + "signal5.png");
        public static final URL unlocked                        = new URL(INCALL_PREFIX + "unlocked.png");
        public static final URL ringing                         = new URL(INCALL_PREFIX + "ringing.png");
        public static final URL error                           = new URL(INCALL_PREFIX + "error.png");
        public static final URL switchIcon                      = new URL(INCALL_PREFIX + "switchIcon.png");
        public static final URL hangupIcon                      = new URL(INCALL_PREFIX + "callHangup.png");
        public static final URL callEstablishedIcon             = new URL(INCALL_PREFIX + "callEstablishedIcon.png");
        public static final URL callIncomingIcon                = new URL(INCALL_PREFIX + "callIncomingIcon.png");
        public static final URL callOnHoldIcon                  = new URL(INCALL_PREFIX + "callOnHoldIcon.png");
        public static final URL confActiveIcon                  = new URL(INCALL_PREFIX + "confActiveIcon.png");
        public static final URL confEstablishedIcon             = new URL(INCALL_PREFIX + "confEstablishedIcon.png");
        public static final URL confInactiveIcon                = new URL(INCALL_PREFIX + "confInactiveIcon.png");
        public static final URL confMixingIcon                  = new URL(INCALL_PREFIX + "confMixingIcon.png");
        public static final URL cancelVideoFullscreenIcon       = new URL(INCALL_PREFIX + "callIconCancelVideoFullscreen.png");

        /**
         * Status-icon files use hyphenated names unlike the camelCase in-call files, e.g.
         * statusIconChangeInOut maps to ico-changing-inout.png.
         */
        public static final URL statusIcon                      = new URL(STATUS_ICON_PREFIX + "icon.png");
        public static final URL statusIconErr                   = new URL(STATUS_ICON_PREFIX + "ico-err.png");
        public static final URL statusIconChoose                = new URL(STATUS_ICON_PREFIX + "ico-choose.png");
        public static final URL statusIconForward               = new URL(STATUS_ICON_PREFIX + "ico-forward.png");
        public static final URL statusIconInOut                 = new URL(STATUS_ICON_PREFIX + "ico-inout.png");
        public static final URL statusIconNo                    = new URL(STATUS_ICON_PREFIX + "ico-no.png");
        public static final URL statusIconOut                   = new URL(STATUS_ICON_PREFIX + "ico-out.png");
        public static final URL statusIconChangeInOut           = new URL(STATUS_ICON_PREFIX + "ico-changing-inout.png");
        public static final URL statusIconChangeOut             = new URL(STATUS_ICON_PREFIX + "ico-changing-out.png");
        public static final URL statusIconIncoming              = new URL(STATUS_ICON_PREFIX + "ico-incoming.png");
        public static final URL statusIconIncomingBgr           = new URL(STATUS_ICON_PREFIX + "ico-incoming-bgr.png");
        public static final URL statusIconIncomingPush          = new URL(STATUS_ICON_PREFIX + "ico-incoming-push.png");

        /**
         * dragdropEditButton is the "On" variant dragButtonOn.png, while dragdropIconButton is the
         * plain dragButton.png.
         */
        public static final URL dragdropIcon                    = new URL(DRAGDROP_PREFIX + "draggable.png");
        public static final URL dragdropEditButton              = new URL(DRAGDROP_PREFIX + "dragButtonOn.png");
        public static final URL dragdropIconButton              = new URL(DRAGDROP_PREFIX + "dragButton.png");

        public static final URL badge                           = new URL(BADGE_PREFIX + "badge.9.png");

        /**
         * These two sit under the theme/ prefix shared with theme.xml rather than in a folder of
         * their own.
         */
        public static final URL themeBackToCall                 = new URL(THEME_PREFIX + "back_to_call.9.png");
        public static final URL themeVideoPreviewBorder         = new URL(THEME_PREFIX + "videoPreviewBorder.9.png");

        /**
         * quickDialDelete (quickdial/delete.png) and generalDelete (general/delete.png) are
         * separate files with the same name in different folders.
         */
        public static final URL quickDialBackground             = new URL(QUICK_DIAL_PREFIX + "qdpane.9.png");
        public static final URL quickDialContacts               = new URL(QUICK_DIAL_PREFIX + "contacts.png");
        public static final URL quickDialCamera                 = new URL(QUICK_DIAL_PREFIX + "camera.png");
        public static final URL quickDialDelete                 = new URL(QUICK_DIAL_PREFIX + "delete.png");

        public static final URL generalCharX                    = new URL(GENERAL_PREFIX + "x.png");
        public static final URL plistSectionArrow               = new URL(GENERAL_PREFIX + "plist_arrow.png");
        public static final URL generalDelete                   = new URL(GENERAL_PREFIX + "delete.png");
        public static final URL generalAdd                      = new URL(GENERAL_PREFIX + "add.png");
        public static final URL generalEdit                     = new URL(GENERAL_PREFIX + "edit.png");

        /**
         * Flags are not listed one by one: a URL is built per call, so any country code yields a
         * URL, and a missing file only shows up when that URL is read.
         */
        public static final class Flags {
            /**
             * Builds asset:flags/flag_<code>.png from the lower-cased country, e.g. "CZ" gives
             * asset:flags/flag_cz.png. Locale.ROOT keeps the mapping independent of the device
             * language, so under a Turkish locale "IT" still becomes "it" and not a dotless-i
             * form. A null country throws NullPointerException, and every call creates a new URL
             * object.
             */
            public static URL get(String country) {
                return new URL(FLAGS_PREFIX +"flag_" + country.toLowerCase(Locale.ROOT) + ".png");
            }
        }
    }

}
