package cz.dorvezo.appcontext.key;

/**
 * Possible types of dial field on dialer screen.
 */
public class DialField
{
    public static final String TEXTVIEW		= "textview";
    public static final String KEYBOARD 	= "keyboard";
    public static final String COPYPASTE	= "copypaste";
}
