/*
 * A fragment listing largeFile entries. onActivityCreated binds the adapter to FileList and starts
 * FindLargeFiles. The task walks external storage on a worker thread, sorts the hits by size,
 * largest first, and swaps them into FileList on the main thread. The adapter reports checkbox
 * changes through checkboxClicked, which shows the delete button while any entry has value 1.
 * Deleting removes the checked files, then refreshes the list and the button. onCreateView must
 * run before onActivityCreated, because the task and the callbacks use the views it finds.
 */
package com.taldavan.apps.pro;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.gc.materialdesign.views.ButtonFlat;
import com.taldavan.apps.pro.adapter.largeFileArrayAdapter;
import com.taldavan.apps.pro.model.largeFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the large files in external storage, largest first. Checking files shows the delete
 * button, which removes the checked files from storage and from the list.
 */
public class fragment_files extends Fragment implements
        largeFileArrayAdapter.OnCheckboxValueChangedCallback {

    /** Files of at least 10 MB count as large. */
    private static final long MIN_FILE_SIZE = 10L * 1024 * 1024;

    /**
     * The adapter holds this same list object. It is therefore changed in place and followed by
     * notifyDataSetChanged, never replaced.
     */
    List<largeFile> FileList = new ArrayList<largeFile>();
    largeFileArrayAdapter fileArrayAdapter;
    ListView lvFiles;
    ProgressBar pbLoading;
    ButtonFlat btnDelete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_files, container, false);
        lvFiles = (ListView) v.findViewById(R.id.lvFiles);
        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
        btnDelete = (ButtonFlat) v.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCheckedFiles();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fileArrayAdapter = new largeFileArrayAdapter(getActivity(), FileList);
        // Registers this fragment so checkbox changes come back through checkboxClicked.
        fileArrayAdapter.setOnCheckboxValueChangedCallback(this);
        lvFiles.setAdapter(fileArrayAdapter);
        // Each time the activity is created a new scan starts, and its result replaces whatever
        // the list held.
        new FindLargeFiles().execute();
    }

    @Override
    public void checkboxClicked() {
        // Scans the whole list. With an empty list nothing is checked, so the button hides.
        boolean anyChecked = false;
        for (largeFile file : FileList) {
            if (file.getValue() == 1) {
                anyChecked = true;
            }
        }
        btnDelete.setVisibility(anyChecked ? View.VISIBLE : View.GONE);
    }

    private void deleteCheckedFiles() {
        // A file that can't be deleted stays on the list, still checked.
        Iterator<largeFile> it = FileList.iterator();
        while (it.hasNext()) {
            largeFile file = it.next();
            // The && skips the delete for unchecked entries, so only files with value 1 are ever
            // removed from disk.
            if (file.getValue() == 1 && new File(file.getPath()).delete()) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // FileList.remove would raise inside this loop.
                it.remove();
            }
        }
        fileArrayAdapter.notifyDataSetChanged();
        // Rechecks the button, which hides it when every checked file was deleted.
        checkboxClicked();
    }

    public class FindLargeFiles extends AsyncTask<Void, Void, List<largeFile>> {

        @Override
        protected void onPreExecute() {
            pbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<largeFile> doInBackground(Void... params) {
            List<largeFile> found = new ArrayList<largeFile>();
            // Only the local list is filled here, so FileList is untouched until onPostExecute
            // runs on the main thread.
            findLargeFiles(Environment.getExternalStorageDirectory(), found);
            Collections.sort(found, new Comparator<largeFile>() {
                @Override
                public int compare(largeFile a, largeFile b) {
                    // The arguments are reversed to sort descending. For example, files of 12 MB
                    // and 40 MB sort as 40 then 12.
                    return Long.compare(b.getSize(), a.getSize());
                }
            });
            return found;
        }

        @Override
        protected void onPostExecute(List<largeFile> result) {
            pbLoading.setVisibility(View.GONE);
            // Clearing and then adding keeps the list object the adapter holds.
            FileList.clear();
            FileList.addAll(result);
            fileArrayAdapter.notifyDataSetChanged();
        }
    }

    private void findLargeFiles(File dir, List<largeFile> found) {
        File[] files = dir.listFiles();
        // Null when the folder can't be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                findLargeFiles(file, found);
            } else if (file.length() >= MIN_FILE_SIZE) {
                found.add(new largeFile(file));
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is attached, when getActivity is null. The title
        // is only set once an activity exists.
        if (isVisibleToUser && getActivity() != null) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.fragment_files);
        }
    }
}
