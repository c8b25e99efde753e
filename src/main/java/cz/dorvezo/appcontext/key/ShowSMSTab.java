/*
 * String values for the SMS tab display mode: always, auto or never.
 */
package cz.dorvezo.appcontext.key;

/**
 * Shown SMS tab mode.
 *
 */
public final class ShowSMSTab
{
    public final static String ALWAYS = "always";
    public final static String AUTO = "auto";
    public final static String NEVER = "never";
}
