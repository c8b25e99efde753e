/*
 * Common view of both activity bases: alive, active, and a screen name used for tracking.
 */
package cz.dorvezo.util;

public interface SoftphoneActivityInterface {
	public boolean isAlive();
	public boolean isActive();
    abstract String getName();
}
