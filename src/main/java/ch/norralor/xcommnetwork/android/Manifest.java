/*
 * Exposes one permission name string, C2D_MESSAGE, inside a nested holder class.
 */
package ch.norralor.xcommnetwork.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ch.norralor.xcommnetwork.android.permission.C2D_MESSAGE";
  }
}
