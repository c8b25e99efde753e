package ch.norralor.xcommnetwork.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
