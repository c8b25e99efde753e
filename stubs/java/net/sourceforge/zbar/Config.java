// Stand-in for ZBar's Config (net.sourceforge.zbar, native library not available): the configuration constants the app sets.
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
