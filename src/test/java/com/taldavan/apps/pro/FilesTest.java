/*
 * Creates files of 30, 12, 20 and 1 MB in external storage, opens the large-files page through the
 * options menu, and checks its list and delete flow. Only the three larger files appear, largest
 * first, so the 1 MB photo is left out. Ticking a row's checkbox shows the delete button, which
 * removes just that file from disk and list and then hides itself again.
 */
package com.taldavan.apps.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FilesTest extends AppTest {

    /**
     * setLength gives the file exactly size bytes without writing any data, and mkdirs first makes
     * any missing parent folders.
     */
    private static File file(String path, long size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
        return file;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsLargeFilesLargestFirstAndDeletesTheChecked() throws IOException {
        // Sizes are multiples of 1024 * 1024, so the 30 * mb file must be labelled "30 MB".
        long mb = 1024 * 1024;
        file("Movies/clip.mp4", 30 * mb);
        File song = file("Music/song.mp3", 12 * mb);
        file("backup.dat", 20 * mb);
        file("Pictures/photo.jpg", mb);
        main_activity activity = launch();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fragment_files));
        idle(1000);

        ListView lvFiles = (ListView) activity.findViewById(R.id.lvFiles);
        assertEquals(3, lvFiles.getChildCount());
        assertEquals("clip.mp4", text(lvFiles.getChildAt(0), R.id.tvFileName));
        assertEquals("30 MB", text(lvFiles.getChildAt(0), R.id.tvFileSize));
        assertEquals("backup.dat", text(lvFiles.getChildAt(1), R.id.tvFileName));
        assertEquals("song.mp3", text(lvFiles.getChildAt(2), R.id.tvFileName));

        View btnDelete = activity.findViewById(R.id.btnDelete);
        assertEquals(View.GONE, btnDelete.getVisibility());
        // The third row (index 2) is song.mp3, and the checks below show that only this ticked
        // file is deleted while backup.dat stays on disk.
        lvFiles.getChildAt(2).findViewById(R.id.cdDelete).performClick();
        assertEquals(View.VISIBLE, btnDelete.getVisibility());
        btnDelete.performClick();
        idle(100);
        assertFalse(song.exists());
        assertEquals(2, lvFiles.getChildCount());
        assertEquals(View.GONE, btnDelete.getVisibility());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "backup.dat").exists());
    }
}
