package com.taldavan.apps.pro;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.text.DecimalFormat;

public class Utils {
	public static final String SP_NEW_USER = "isNewUser";
	public static final String SP_ALARM_SET = "set_alarm";
	public static final String SP_REMINDER = "reminder";
	public static final String ACTION_START_MONITOR = "start.monitor";
	public static final String ALARM = "cc://";
	public static final int ALARM_ID_SCAN = 101;
	public static final int ALARM_ID_NOTIFY = 33;
	public static final String GA_NEW_APP =  "dialog_new_app";
	public static final String GA_NEW_APP_LATER =  "later";
	public static final String GA_NEW_APP_NEVER =  "never";
	public static final String GA_NEW_APP_DOWNLOAD =  "download";

	/*
	 * Utility method to convert the file size in to readable format
	 * @param size long file size to be converted
	 * @return string value of formatted file size
	 */
	public static String readableFileSize(long size) {
		// Zero and negative sizes give "0" with no unit, which also keeps log10 away from 0.
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// digitGroups is log base 1024 of size, rounded down. Example: 1536 gives 1, and 1536 /
		// 1024 = 1.5 is shown as "1.5 KB". units covers groups 0 to 4, which means sizes below
		// 1024^5.
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024,
				digitGroups)) + " " + units[digitGroups];
	}

	/*
	 * Utility method to crop long strings to smaller ones 
	 * @param input String that is supposed to be cropped 
	 * @return cropped string
	 */ 
	public static String cropString(String input) {
		// Strings of 25 or more chars keep their first and last 12 chars around "...", giving 27
		// chars. Shorter strings come back unchanged.
		if (input.length() >= 25) {
			return input.substring(0, 12) + "..."
					+ input.substring(input.length() - 12, input.length());
		} else { 
			return input;
		}
	}
	
	/*
	 * Utility method to convert DP to PX integer
	 * @param resources from the activity that presents the change 
	 * @param dp integer value
	 * @return converted dp to int px value
	 */ 
	public static int dpToPx(Resources resources, int dp) {
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // The int cast truncates. Example: 10 dp at density 1.5 gives 15 px.
	    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	    return px;
	}
}
