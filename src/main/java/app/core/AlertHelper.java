/*
 * Builds and shows a one-button dialog on the given context; the OK button has no listener, so
 * tapping it only closes the dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message in a modal dialog with an OK button on the given screen.
 */
public class AlertHelper {

	public void showAlert(Context context, String message, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// When false, Back and a tap outside the dialog do not dismiss it, so OK is the only way
		// out.
		builder.setCancelable(cancelable);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
}
