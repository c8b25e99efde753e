/*
 * Callback contract for code that reacts when the settings change.
 */
package cz.dorvezo.softphone;

public interface SettingsObserver
{
    public void onSettingsChanged();
}
