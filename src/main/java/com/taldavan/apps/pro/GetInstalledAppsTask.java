/*
 * Keeps the app database in step with the non-system packages currently installed. On a background
 * thread it deletes stored rows whose package name is no longer installed and inserts rows for
 * newly installed packages. When asked to, it also requests each new app's size from the package
 * manager and saves it from the observer callback. The database helper is created in onPreExecute,
 * used and closed in doInBackground, and the listener is told of completion in onPostExecute.
 */
package com.taldavan.apps.pro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.taldavan.apps.pro.db.DatabaseHelper;
import com.taldavan.apps.pro.model.App;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GetInstalledAppsTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private OnGetInstalledAppsComplete onGetInstalledAppsComplete;
	private DatabaseHelper dbHelper;
	private boolean updateCache;

	public GetInstalledAppsTask(Context context,
			OnGetInstalledAppsComplete onGetInstalledAppsComplete,
			boolean updateCache) {
		this.context = context;
		this.onGetInstalledAppsComplete = onGetInstalledAppsComplete;
		this.updateCache = updateCache;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dbHelper = new DatabaseHelper(context);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The stored list is read before any change, so both passes compare against the database
		// as it was when the task started.
		List<App> storedApps = dbHelper.getAllApps();
		List<App> currentApps = getInstalledApps(context);

		// Removal pass: each stored row is checked against every installed package by name, and a
		// match anywhere keeps the row.
		for (App sa : storedApps) {
			boolean isOnList = false;
			for (App ca : currentApps) {
				if (ca.getPname().equals(sa.getPname())) {
					isOnList = true;
				}
			}
			if (!isOnList) {
				Log.i("Delete", sa.getPname());
				dbHelper.deleteApp(sa);
			}
		}

		// Insert pass: only package names absent from the starting snapshot are created, so
		// existing rows keep their stored used_at and size.
		for (App ca : currentApps) {
			boolean notInDB = true;
			for (App sa : storedApps) {
				if (sa.getPname().equals(ca.getPname())) {
					notInDB = false;
				}
			}

			if (notInDB) {
				// The new row id is set on the object, so the App later handed to updateApp in the
				// size callback carries it.
				long appId = dbHelper.createApp(ca);
				ca.setId(appId);
				// With updateCache false, as when the fragment reruns the task after an uninstall,
				// new rows get no size.
				if(updateCache) getPackageSize(context, ca);
			}
		}
		dbHelper.closeDB();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The flag passed is true on every completion.
		onGetInstalledAppsComplete.onTaskCompleted(true);
	}

	/*
	 * Returns currently installed apps
	 */
	private List<App> getInstalledApps(Context context) {
		ArrayList<App> installedApps = new ArrayList<App>();
		final PackageManager manager = context.getPackageManager();
		List<PackageInfo> packages = manager.getInstalledPackages(0);
		for (PackageInfo pi : packages) {
			ApplicationInfo ai = pi.applicationInfo;
			// Packages flagged FLAG_SYSTEM are skipped, so preinstalled system apps never enter
			// the database.
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				App app = new App();
				app.setPname(ai.packageName);
				app.setInstalled_at(pi.firstInstallTime);
				app.setUsed_at(0L);
				installedApps.add(app);
			}
		}
		return installedApps;
	}

	private static void getPackageSize(Context context, final App app) {
		final DatabaseHelper dbHelper = new DatabaseHelper(context);
	
		final PackageManager pm = context.getPackageManager();
		try {
			// The method is looked up by reflection on the PackageManager's runtime class with a
			// (String, IPackageStatsObserver) signature; if the lookup or call fails, the stack
			// trace is printed and the size stays unset.
			Method getPackageSizeInfo = pm.getClass().getMethod(
					"getPackageSizeInfo", String.class,
					IPackageStatsObserver.class);
	
			getPackageSizeInfo.invoke(pm, app.getPname(),
					new IPackageStatsObserver.Stub() {
	
						@Override
						public void onGetStatsCompleted(PackageStats pStats,
								boolean succeeded) throws RemoteException {
							// Size is cache plus code plus data bytes, e.g. 2,000 + 10,000 + 3,000
							// = 15,000, written through the helper created at the top of this
							// method.
							app.setSize(
									pStats.cacheSize + pStats.codeSize + pStats.dataSize);
							dbHelper.updateApp(app);
						}
	
					});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

}
