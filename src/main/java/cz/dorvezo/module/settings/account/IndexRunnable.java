/*
 * Callback that receives an integer index together with an Intent.
 */
package cz.dorvezo.module.settings.account;

import android.content.Intent;

public interface IndexRunnable {
	public void run(int index, Intent data);
}
