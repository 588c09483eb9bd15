package com.solrator.identityGuard.mobile.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Objects;

/**
 * Static helpers for AlertDialogs. Every resource id starts at -1 and must be set through its
 * setter before a dialog is shown, because the builders resolve these ids as string resources.
 */
public class DialogUtils {

	/**
	 * What is the text enumeration for "Yes"?
	 */
	private static int yesTextResource = -1;

	/**
	 * What is the text enumeration for "No"?
	 */
	private static int noTextResource = -1;

	/**
	 * What is the text enumeration for "OK"?
	 */
	private static int okTextResource = -1;

	/**
	 * What is the title resource that will be used for generic "error"
	 * dialogs.
	 */
	private static int errorTitleResource = -1;

	/**
	 * What is the title resource that will be used for generic "info"
	 * dialogs.
	 */
	private static int infoTitleResource = -1;

	/**
	 * What is the title resource that will be used for generic "confirmation"
	 * dialogs.
	 */
	private static int confirmTitleResource = -1;

	/**
	 * An OnClickListener which dismisses a dialog box without performing any
	 * additional action.
	 */
	public static final DialogInterface.OnClickListener ONCLICK_NO_FINISH = new DialogInterface.OnClickListener() {
		// One shared instance serves every dialog; it holds no state.
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
			dialog.cancel();
		}
	};

	/**
	 * Private method. This generates a generic dialog box.
	 * 
	 * @param activity
	 *            An instance of the activity being displayed.
	 * @param type
	 *            An integer representing the type of dialog box to display.
	 * @param title
	 *            The title displayed for this dialog box, or null if the
	 *            default title String is to be used.
	 * @param text
	 *            The text displayed for this dialog box.
	 * @param callback
	 *            The listener for the OK button.
	 * @return A reference to the dialog box generated so that the caller may
	 *         close it if necessary.
	 */
	private static Dialog showDialog(Activity activity, int type, String title,
			String text, DialogInterface.OnClickListener callback) {
		// Determine the icon and default title to display.
		int icon;
		int resTitle;
		// Type 2 selects the alert icon and the error title. Every other value, including 1 used
		// by info, falls to the info icon and info title.
		switch (type) {
		case 2:
			icon = android.R.drawable.ic_dialog_alert;
			resTitle = errorTitleResource;
			break;
		default:
			icon = android.R.drawable.ic_dialog_info;
			resTitle = infoTitleResource;
			break;
		}
		// If no title was provided, use the default title.
		if (title == null) {
			// The default title is the id registered through setTitleResourceError or
			// setTitleResourceInfo.
			title = activity.getString(resTitle);
		}

		// A finishing activity gets no dialog and the method returns null, so callers must handle
		// a null Dialog.
		if (activity != null && !activity.isFinishing()) {
			// Build the dialog and show it.
			return new AlertDialog.Builder(activity)
					.setMessage(text).setTitle(title).setIcon(icon)
					.setPositiveButton(okTextResource, callback).setCancelable(false).show();
		}
		return null;
	}

	/**
	 * Context variant. It has no finishing check and always builds and shows the dialog.
	 */
	private static Dialog showDialog(Context context, int type, String title,
			String text, DialogInterface.OnClickListener callback) {
		// Determine the icon and default title to display.
		int icon;
		int resTitle;
		switch (type) {
		case 2:
			icon = android.R.drawable.ic_dialog_alert;
			resTitle = errorTitleResource;
			break;
		default:
			icon = android.R.drawable.ic_dialog_info;
			resTitle = infoTitleResource;
			break;
		}
		// If no title was provided, use the default title.
		if (title == null) {
			title = context.getString(resTitle);
		}

		// Build the dialog and show it.
		return new AlertDialog.Builder(context).setMessage(text)
				.setTitle(title).setIcon(icon)
				.setPositiveButton(okTextResource, callback).setCancelable(false).show();
	}

	/**
	 * Displays a generic dialog box showing some error text. Whenever the
	 * dialog is closed, the current activity will automatically be ended by
	 * calling the finish() method on the activity.
	 * 
	 * @param activity
	 *            An instance of the activity being displayed.
	 * @param text
	 *            The text to display.
	 * @return A reference to the dialog box so it can be closed if necessary.
	 */
	public static Dialog error(Activity activity, String text) {
		// Pressing OK closes the dialog and then finishes the activity. A null activity makes
		// getOnClickWithFinish throw before any dialog is built.
		return showDialog(activity, 2, null, text, getOnClickWithFinish(activity));
	}

	/**
	 * Displays a generic dialog box showing some error text. When the OK button
	 * is clicked, the onClickAction callback is triggered.
	 * 
	 * @param activity
	 *            An instance of the activity being displayed.
	 * @param text
	 *            The text to display.
	 * @param onClickAction
	 *            The command to be executed when the user presses the OK
	 *            button.
	 * @return A reference to the dialog box so it can be closed if necessary.
	 */
	public static Dialog error(Activity activity, String text,
			DialogInterface.OnClickListener onClickAction) {
		return showDialog(activity, 2, null, text, onClickAction);
	}

	/**
	 * Displays a generic dialog box showing some error text. Closing the
	 * dialog only dismisses it.
	 * 
	 * @param context
	 *            The application context being used for this dialog box.
	 * @param text
	 *            The text to display.
	 * @return A reference to the dialog box so it can be closed if necessary.
	 */
	public static Dialog error(Context context, String text) {
		// The Context overloads default to the no-finish listener, because there is no activity to
		// finish.
		return showDialog(context, 2, null, text, getOnClickNoFinish());
	}

	/**
	 * Displays a generic dialog box showing some error text. When the OK button
	 * is clicked, the onClickAction callback is triggered.
	 * 
	 * @param context
	 *            The application context being used for this dialog box.
	 * @param text
	 *            The text to display.
	 * @param onClickAction
	 *            The command to be executed when the user presses the OK
	 *            button.
	 * @return A reference to the dialog box so it can be closed if necessary.
	 */
	public static Dialog error(Context context, String text,
			DialogInterface.OnClickListener onClickAction) {
		return showDialog(context, 2, null, text, onClickAction);
	}

	/**
	 * Displays a generic dialog box showing some error text. Closing the
	 * dialog only dismisses it.
	 * 
	 * @param context
	 *            The application context being used for this dialog box.
	 * @param title
	 *            The title to be displayed for the dialog.
	 * @param text
	 *            The text to display.
	 * @return A reference to the dialog box so it can be closed if necessary.
	 */
	public static Dialog error(Context context, String title, String text) {
		return showDialog(context, 2, title, text, getOnClickNoFinish());
	}

	/**
	 * Displays a generic dialog box showing some error text. When the OK button
	 * is clicked, the onClickAction callback is triggered.
	 * 
	 * @param context
	 *            The application context being used for this dialog box.
	 * @param title
	 *            The title to be displayed for the dialog.
	 * @param text
	 *            The text to display.
	 * @param onClickAction
	 *            The command to be executed when the user presses the OK
	 *            button.
	 * @return A reference to the dialog box so it can be closed if necessary.
	 */
	public static Dialog error(Context context, String title, String text,
			DialogInterface.OnClickListener onClickAction) {
		return showDialog(context, 2, title, text, onClickAction);
	}

	/**
	 * Returns an OnClickListener which will get rid of a dialog box and not
	 * perform any additional action
	 * 
	 * @return The definition of an onClickListener callback to dismiss a dialog
	 *         box and exit without finishing the current window.
	 */
	public static DialogInterface.OnClickListener getOnClickNoFinish() {
		return ONCLICK_NO_FINISH;
	}

	/**
	 * Returns an OnClickListener which will get rid of a dialog box and finish
	 * the activity that is currently active.
	 * 
	 * @param activity
	 *            The activity for which this onClickListener is being set.
	 * @return The definition of an onClickListener callback to dismiss a dialog
	 *         box and and finish the activity.
	 */
	public static DialogInterface.OnClickListener getOnClickWithFinish(
			final Activity activity) {
		// Fails at creation time rather than later, when the button is clicked.
		Objects.requireNonNull(activity, "activity");
		// A new listener is created on each call because it captures the given activity.
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				dialog.cancel();
				// The activity is finished only after the dialog has been dismissed.
				activity.finish();
			}
		};
	}

	/**
	 * Retrieves the text enumeration for "No" (in the current language).
	 * 
	 * @return The text enumeration for "No".
	 */
	public static int getTextResourceNo() {
		return noTextResource;
	}

	/**
	 * Retrieves the text enumeration for "OK" (in the current language).
	 * 
	 * @return The text enumeration for "OK".
	 */
	public static int getTextResourceOk() {
		return okTextResource;
	}

	/**
	 * Retrieves the text enumeration for "Yes" (in the current language).
	 * 
	 * @return The text enumeration for "Yes".
	 */
	public static int getTextResourceYes() {
		return yesTextResource;
	}

	/**
	 * This id is used as the title only by the yesno overload that takes no title.
	 */
	public static int getTitleResourceConfirm() {
		return confirmTitleResource;
	}

	/**
	 * This id is the default title of every error dialog shown without an explicit title.
	 */
	public static int getTitleResourceError() {
		return errorTitleResource;
	}

	/**
	 * This id is the default title of every info dialog shown without an explicit title.
	 */
	public static int getTitleResourceInfo() {
		return infoTitleResource;
	}

	/**
	 * Displays a generic dialog box showing some informational text. Closing
	 * the dialog only dismisses it.
	 * 
	 * @param activity
	 *            An instance of the activity being displayed.
	 * @param text
	 *            The text to display.
	 * @return A reference to the dialog box so it can be closed if necessary.
	 */
	public static Dialog info(Activity activity, String text) {
		// Type 1 has no case of its own; it reaches the info icon and title through the default
		// branch.
		return showDialog(activity, 1, null, text, getOnClickNoFinish());
	}

	/**
	 * Displays a generic dialog box showing some informational text. When the
	 * OK button is clicked, the onClickAction callback is triggered.
	 * 
	 * @param activity
	 *            An instance of the activity being displayed.
	 * @param text
	 *            The text to display.
	 * @param onClickAction
	 *            The command to be executed when the user presses the OK
	 *            button.
	 * @return A reference to the dialog box so it can be closed if necessary.
	 */
	public static Dialog info(Activity activity, String text,
			DialogInterface.OnClickListener onClickAction) {
		return showDialog(activity, 1, null, text, onClickAction);
	}

	/**
	 * Displays a generic dialog box showing some informational text. Closing
	 * the dialog only dismisses it.
	 * 
	 * @param activity
	 *            An instance of the activity being displayed.
	 * @param title
	 *            The title to be displayed for the dialog.
	 * @param text
	 *            The text to display.
	 * @return A reference to the dialog box so it can be closed if necessary.
	 */
	public static Dialog info(Activity activity, String title, String text) {
		return showDialog(activity, 1, title, text, getOnClickNoFinish());
	}

	/**
	 * Displays a generic dialog box showing some informational text. When the
	 * OK button is clicked, the onClickAction callback is triggered.
	 * 
	 * @param activity
	 *            An instance of the activity being displayed.
	 * @param title
	 *            The title to be displayed for the dialog.
	 * @param text
	 *            The text to display.
	 * @param onClickAction
	 *            The command to be executed when the user presses the OK
	 *            button.
	 * @return A reference to the dialog box so it can be closed if necessary.
	 */
	public static Dialog info(Activity activity, String title, String text,
			DialogInterface.OnClickListener onClickAction) {
		return showDialog(activity, 1, title, text, onClickAction);
	}

	/**
	 * Defines the text enumeration for "No" (in the current language).
	 * 
	 * @param textResource
	 *            The text enumeration for "No".
	 */
	public static void setTextResourceNo(int textResource) {
		noTextResource = textResource;
	}

	/**
	 * Defines the text enumeration for "OK" (in the current language).
	 * 
	 * @param textResource
	 *            The text enumeration for "OK".
	 */
	public static void setTextResourceOk(int textResource) {
		okTextResource = textResource;
	}

	/**
	 * Defines the text enumeration for "Yes" (in the current language).
	 * 
	 * @param textResource
	 *            The text enumeration for "Yes".
	 */
	public static void setTextResourceYes(int textResource) {
		yesTextResource = textResource;
	}

	/**
	 * Only yesno(Activity, String, OnClickListener) reads this value.
	 */
	public static void setTitleResourceConfirm(int titleResource) {
		confirmTitleResource = titleResource;
	}

	public static void setTitleResourceError(int titleResource) {
		errorTitleResource = titleResource;
	}

	public static void setTitleResourceInfo(int titleResource) {
		infoTitleResource = titleResource;
	}

	/**
	 * Shows a Yes/No confirmation dialog with the default confirmation title.
	 * 
	 * @param activity
	 *            An instance of the activity being displayed.
	 * @param text
	 *            The text to display.
	 * @param onClickAction
	 *            The command to be executed when the user presses either the
	 *            Yes or No button. The 'whichButton' argument will contain
	 *            either DialogInterface.BUTTON_POSITIVE (yes) or
	 *            DialogInterface.BUTTON_NEGATIVE (no).
	 * @return A reference to the dialog box so it can be closed if necessary.
	 */
	public static Dialog yesno(Activity activity, String text,
			DialogInterface.OnClickListener onClickAction) {
		// Both buttons share one listener, which tells them apart by whichButton. With
		// setCancelable(false), Back does not close the dialog, so the user must choose Yes or No.
		if (activity != null && !activity.isFinishing()) {
			return new AlertDialog.Builder(activity).setMessage(text)
					.setTitle(confirmTitleResource).setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(yesTextResource, onClickAction)
					.setNegativeButton(noTextResource, onClickAction).setCancelable(false)
					.show();
		}
		return null;
	}

	/**
	 * Shows a Yes/No confirmation dialog with the given title.
	 * 
	 * @param activity
	 *            An instance of the activity being displayed.
	 * @param title
	 *            The title to be displayed for the dialog.
	 * @param text
	 *            The text to display.
	 * @param onClickAction
	 *            The command to be executed when the user presses either the
	 *            Yes or No button. The 'whichButton' argument will contain
	 *            either DialogInterface.BUTTON_POSITIVE (yes) or
	 *            DialogInterface.BUTTON_NEGATIVE (no).
	 * @return A reference to the dialog box so it can be closed if necessary.
	 */
	public static Dialog yesno(Activity activity, String title, String text,
			DialogInterface.OnClickListener onClickAction) {
		if (activity != null && !activity.isFinishing()) {
			// The explicit title is used here; the confirm title resource is not read.
			return new AlertDialog.Builder(activity).setMessage(text)
					.setTitle(title).setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(yesTextResource, onClickAction)
					.setNegativeButton(noTextResource, onClickAction).setCancelable(false)
					.show();
		}
		return null;
	}
}
