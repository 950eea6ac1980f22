package com.taldavan.apps.pro;

/**
 * Implemented by fragment_apps, which reloads its list when the sync has finished.
 */
public interface OnGetInstalledAppsComplete {
	/* 
	 * Callback function for AsyncTask GetInstalledAppsTask
	 * @param success parameter indicates if the task was completed successfully 
	 */
	public void onTaskCompleted(boolean success);
}
