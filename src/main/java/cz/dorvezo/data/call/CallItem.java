/*
 * Common view of one list row, either a single Call or a Group of calls.
 */
package cz.dorvezo.data.call;

public interface CallItem {

	public boolean isGroup();

	public Group group();

	public Call call();

}
