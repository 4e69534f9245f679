package obdatro;

import android.app.Activity;

/**  Shim layer to handle display of modal dialogs which violate service thread separation. */
public class DialogHost
{
	/**
	 * Null until set, and setActivity(null) disables dialogs.
	 */
	private static Activity activity = null;
	
	public static synchronized void setActivity( Activity a)
	{
		activity = a;
	}

	public static synchronized void showDialog(int dialogId)
	{
		if (activity == null)
			return;
		// A finishing activity must not show a new dialog.
		if (!activity.isFinishing())
			activity.showDialog(dialogId);
	}
}
