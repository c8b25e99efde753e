/*
 * String constants for the GSM call interruption behavior setting: none, music, message, hold or
 * reject.
 */
package cz.dorvezo.appcontext.key;

public final class GSMCallInterruptionBehavior
{
    public final static String NONE = "none";
    public final static String MUSIC = "music";
    public final static String MESSAGE = "message";
    public final static String HOLD = "hold";
    public final static String REJECT = "reject";
}
