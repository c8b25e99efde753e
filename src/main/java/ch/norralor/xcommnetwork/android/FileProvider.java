/*
 * Subclasses the support-library FileProvider, adding and overriding nothing.
 */
package ch.norralor.xcommnetwork.android;

public class FileProvider extends android.support.v4.content.FileProvider {

}
