/*
 * Lists the user's installed apps from the database, sortable by install time, last use or size
 * through a spinner. Tapping an app opens a dialog to uninstall it or open its settings page. When
 * either screen returns, GetInstalledAppsTask resyncs the database, and its onTaskCompleted
 * callback starts UpdateAppList, which reloads the rows off the UI thread and rebuilds the
 * adapter. The list is also reloaded each time the fragment becomes visible.
 */
package com.taldavan.apps.pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.taldavan.apps.pro.adapter.AppArrayAdapter;
import com.taldavan.apps.pro.db.DatabaseHelper;
import com.taldavan.apps.pro.model.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class fragment_apps extends Fragment implements
		OnGetInstalledAppsComplete {

	private static final String SCHEME = "package";

	/**
	 * The same request code is used for both the uninstall screen and the app-details screen, so
	 * returning from either triggers a resync.
	 */
	private static final int DELETE_PACKAGE = 3; 

	/**
	 * Reloads replace this reference with a new list, which is why each reload also builds a new
	 * adapter around it.
	 */
	List<App> AppList = new ArrayList<App>();
	DatabaseHelper dbHelper;

	ListView lvApps;
	NDSpinner spnSort;
	ProgressBar pbLoading;
	AppArrayAdapter appArrayAdapter;
	/** -1 until the spinner's first selection, and after a reversal. */
	private int sortPosition = -1;

	AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Example: picking 2 sorts by size and stores 2; when position 2 arrives again the
			// list is sorted, reversed and sortPosition reset, so the next 2 sorts forward again.
			Collections.sort(AppList, getComparator(position));
			if (sortPosition == position) {
				Collections.reverse(AppList);
				sortPosition = -1;
			} else
				sortPosition = position;
			appArrayAdapter.notifyDataSetChanged();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes AppList directly, which holds while the adapter wraps this same
			// list.
			final App app = AppList.get(position);
			String appName = "";
			try {
				// If the package is already gone, the label lookup fails and the message shows an
				// empty name.
				appName = getActivity().getPackageManager().getApplicationLabel(
										getActivity().getPackageManager()
										.getApplicationInfo(app.getPname(), 0)).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();				
			}
			new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_app_title)
					.setMessage(getResources().getString(R.string.dialog_app_message)+" "
							+ appName)
					.setPositiveButton(R.string.dialog_app_positive,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Intent.ACTION_DELETE);
									// ACTION_DELETE with a package: URI asks the system to
									// uninstall that package; its return is handled in
									// onActivityResult.
									intent.setData(Uri.parse("package:"+app.getPname()));
									startActivityForResult(intent, DELETE_PACKAGE);										
								}
							}).setNeutralButton(R.string.dialog_app_neutral, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showInstalledAppDetails(app.getPname());
								}
							})
					.setNegativeButton(R.string.dialog_app_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing			
								}
							}).show();

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper lives for the fragment's lifetime and is shared with UpdateAppList and
		// setUserVisibleHint.
		dbHelper = new DatabaseHelper(getActivity());
		AppList = dbHelper.getAllApps();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_apps, container, false);
		lvApps = (ListView) v.findViewById(R.id.lvApps);
		spnSort = (NDSpinner) v.findViewById(R.id.spnSort);
		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
		spnSort.setOnItemSelectedListener(onItemSelectedListener);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// At this point sortPosition is -1 unless a selection already arrived, so this usually
		// sorts by install time.
		Collections.sort(AppList, getComparator(sortPosition));
		appArrayAdapter = new AppArrayAdapter(getActivity(),
				AppList);
		lvApps.setAdapter(appArrayAdapter);
		lvApps.setOnItemClickListener(onItemClickListener);

	}
	
	public void showInstalledAppDetails(String packageName) {
	    Intent intent = new Intent();
	    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	    Uri uri = Uri.fromParts(SCHEME, packageName, null);
	    intent.setData(uri);
	    startActivityForResult(intent, DELETE_PACKAGE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is ignored: the sync runs even if the user cancelled, since the scan
		// itself finds which apps are gone.
		if (requestCode == DELETE_PACKAGE) {
			GetInstalledAppsTask getInstalledAppsTask = new GetInstalledAppsTask(
					getActivity(), this, false);
			getInstalledAppsTask.execute();
		}
		
		// On a result for request code 1, the current resource configuration is passed to
		// onConfigurationChanged.
		if (requestCode == 1) {
            Configuration conf=getResources().getConfiguration();
            onConfigurationChanged(conf);
        }
	}

	@Override
	public void onTaskCompleted(boolean success) {
		// This runs from the task's onPostExecute on the UI thread, so starting another AsyncTask
		// here is allowed; the success flag is not checked.
		UpdateAppList updateAppList = new UpdateAppList();
		updateAppList.execute();
	}

	public class UpdateAppList extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The list is hidden behind the progress bar until the reload finishes.
			pbLoading.setVisibility(View.VISIBLE);
			lvApps.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only the database read runs in the background; sorting and adapter creation wait for
			// onPostExecute on the UI thread.
			AppList = dbHelper.getAllApps();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pbLoading.setVisibility(View.GONE);
			lvApps.setVisibility(View.VISIBLE);
			// Sorted by the spinner's pick, and kept reversed after a reversal.
			Collections.sort(AppList, getComparator(spnSort.getSelectedItemPosition()));
			if (sortPosition == -1)
				Collections.reverse(AppList);
			// A new adapter is needed because AppList now refers to a list the old adapter does
			// not hold.
			appArrayAdapter = new AppArrayAdapter(getActivity(),
					AppList);
			lvApps.setAdapter(appArrayAdapter);
			appArrayAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Spinner positions 0, 1 and 2 map to the install-time, last-use and size comparators.
	 */
	private Comparator<App> getComparator(int i) {
		// Any other position, such as -1 before the spinner's first selection, falls back to
		// install-time order.
		Comparator<App> result = App.INSTALLED_AT_SORTER;
		switch (i) {
		case 0:
			result = App.INSTALLED_AT_SORTER;
			break;
		case 1:
			result = App.USED_AT_SORTER;
			break;
		case 2:
			result = App.SIZE_SORTER;
			break;
		}

		return result;
	}

	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// This can be called before the fragment is attached, and the null check skips the refresh
		// then; it still uses the helper and views created in onCreate and onCreateView.
		if (visible && getActivity() != null) {
			((ActionBarActivity) getActivity()).getSupportActionBar()
					.setTitle(R.string.fragment_apps);
			// Unlike UpdateAppList, this reload reads the database on the UI thread.
			AppList = dbHelper.getAllApps();
			Collections.sort(AppList, getComparator(spnSort.getSelectedItemPosition()));
			if (sortPosition == -1)
				Collections.reverse(AppList);
			appArrayAdapter = new AppArrayAdapter(getActivity(),
					AppList);
			lvApps.setAdapter(appArrayAdapter);
			appArrayAdapter.notifyDataSetChanged();
		}
	}

}
