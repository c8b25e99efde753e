/*
 * Maps dial actions to and from the lower-camel strings stored in settings. fromString and
 * toString are inverses for every constant, and any unknown string reads back as ShowOptions.
 */
package cz.dorvezo.data.call;

public enum Action {
    AutoCall,
    VoiceCall,
    VideoCall,
    Text,
    ShowOptions,
    GsmCall,
    WebCallback,
    CallThrough,
    ShowGsmOptions,
    Off,
    QuickdialDelete,
    QuickDialEdit;
    /**
     * Compares s against each stored string in turn, so s must not be null (s.equals would throw).
     * Matching is case-sensitive, so "AutoCall" or "quickDialDelete" fall through to ShowOptions,
     * while "gsmOptions" gives ShowGsmOptions.
     */
    public static Action fromString(String s) {
        return  s.equals("autoCall")?AutoCall:
                s.equals("voiceCall")?VoiceCall:
                s.equals("videoCall")?VideoCall:
                s.equals("webCallback")?WebCallback:
                s.equals("callThrough")?CallThrough:
                s.equals("gsmCall")?GsmCall:
                s.equals("text")?Text:
                s.equals("options")?ShowOptions:
                s.equals("gsmOptions")?ShowGsmOptions:
                s.equals("off")?Off:
                s.equals("quickdialdelete")?QuickdialDelete:
                s.equals("quickdialedit")?QuickDialEdit:
                ShowOptions;
    }

    /**
     * Yields the string that fromString accepts, not the constant's name, so persist with toString
     * and read back with fromString rather than valueOf; for example QuickDialEdit becomes
     * "quickdialedit".
     */
    @Override
    public String toString()
    {
        String s = null;
        switch (this){
            case AutoCall:
                s = "autoCall";
                break;
            case VoiceCall:
                s = "voiceCall";
                break;
            case VideoCall:
                s = "videoCall";
                break;
            case WebCallback:
                s = "webCallback";
                break;
            case CallThrough:
                s = "callThrough";
                break;
            case GsmCall:
                s = "gsmCall";
                break;
            case Text:
                s = "text";
                break;
            case ShowOptions:
                s = "options";
                break;
            case ShowGsmOptions:
                s = "gsmOptions";
                break;
            case Off:
                s = "off";
                break;
            case QuickdialDelete:
                s = "quickdialdelete";
                break;
            case QuickDialEdit:
                s = "quickdialedit";
                break;
            default:
                s = "options";
        }
        return s;
    }
}
