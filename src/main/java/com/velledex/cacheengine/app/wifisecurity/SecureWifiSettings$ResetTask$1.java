/*
 * Runs once a client reset is done. It shows a long "Reset client complete" toast, opens the main
 * activity class given by activityProvider, and finishes this screen.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.Intent;
import android.widget.Toast;

final class SecureWifiSettings$ResetTask$1 implements Runnable {
	final SecureWifiSettings.ResetTask task;

	SecureWifiSettings$ResetTask$1(final SecureWifiSettings.ResetTask resetTask) {
		task = resetTask;
	}

	@Override
	public final void run() {
		Toast.makeText(task.settings.getApplicationContext(), "Reset client complete", Toast.LENGTH_LONG).show();
		final Intent intent = new Intent(task.settings.getApplicationContext(), task.settings.activityProvider.getMainActivityClass());
		task.settings.startActivity(intent);
		// Finishing after startActivity means the main activity is already launching when this
		// screen closes.
		task.settings.finish();
	}
}
