/*
 * Binds each largeFile to a file_item row that shows a thumbnail, a shortened name, a readable
 * size and a delete checkbox tied to the file's value field. Thumbnails are built off the UI
 * thread by one AsyncTask per bind. The task picks its method by matching the file extension
 * against the type_values array: the first entry gets embedded art, the second a MediaStore
 * thumbnail, the third a video frame, and anything else a generic icon. Each bind stamps the row
 * holder with its position so that late results are dropped from recycled rows. Checkbox clicks
 * update the model and notify an optional callback.
 */
package com.taldavan.apps.pro.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavan.apps.pro.R;
import com.taldavan.apps.pro.Utils;
import com.taldavan.apps.pro.model.largeFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public class largeFileArrayAdapter extends ArrayAdapter<largeFile> {
    private List<largeFile> mFiles;
    private Context mContext;
    /**
     * Optional listener set through setOnCheckboxValueChangedCallback; while it is null, clicks
     * only update the model.
     */
    private OnCheckboxValueChangedCallback onCheckboxValueChangedCallback;

    public largeFileArrayAdapter(Context context, List<largeFile> files) {
        super(context, 0, files);
        mContext = context;
        mFiles = files;
    }

    public int getCount() {
        return mFiles.size();
    }

    /**
     * Returns the adapter's own list field, so callers see the values the checkboxes have written.
     */
    public List<largeFile> getFiles() {
        return mFiles;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final largeFile file = getItem(position);
        final ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.file_item, parent, false);

            holder = new ViewHolder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            holder.tvFileName = (TextView) convertView.findViewById(R.id.tvFileName);
            holder.tvFileSize = (TextView) convertView.findViewById(R.id.tvFileSize);
            holder.cdDelete = (CheckBox) convertView.findViewById(R.id.cdDelete);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        // Stamped on every bind, whether the row is new or recycled. The thumbnail task compares
        // it with the position it was started for, so a row rebound during decoding keeps its
        // newer icon.
        holder.position = position;

        //Create the thumbnail
        // Create the MediaMetadataRetriever to retrieve the thumbnail
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This throws for files it cannot open. In that case no thumbnail task starts, the
            // retriever is released and the icon is left as it is.
            retriever.setDataSource(file.getPath());

            //Get the data & format the result
            new AsyncTask<ViewHolder, Void, Bitmap>() {
                int timeInSeconds = 1;
                private ViewHolder v;

                @Override
                protected Bitmap doInBackground(ViewHolder... params) {
                    v = params[0];
                    Bitmap bitmap = null;

                    // contains is a substring test on one array entry, so an extension matches if
                    // it appears anywhere in that entry's text. Each branch first loads a stock
                    // drawable, so a failed lookup still returns an icon.
                    if (mContext.getResources().getStringArray(R.array.type_values)[0].contains(file.getExt())) {
                        bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.music);
                        try {
                            byte[] art = retriever.getEmbeddedPicture();
                            // When the file has no embedded art, art is null and art.length throws
                            // before the assignment, so the catch leaves the music drawable in
                            // place.
                            bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                            ByteArrayOutputStream ous = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 40, ous);
                        } catch (Exception e) {
                            Log.i("Exception", "" + e.getMessage());
                        }
                    } else if (mContext.getResources().getStringArray(R.array.type_values)[1].contains(file.getExt())) {
                        bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.picture);
                        try {
                            bitmap = getImageThumbnail(mContext, new File(file.getPath()));
                        } catch (Exception e) {
                            Log.i("Exception", "" + e.getMessage());
                        }
                    } else if (mContext.getResources().getStringArray(R.array.type_values)[2].contains(file.getExt())) {
                        bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.video);
                        try {
                            // getFrameAtTime takes microseconds, so 1 * 1000000 asks for the frame
                            // nearest one second in, snapped to a sync frame.
                            bitmap = retriever.getFrameAtTime(timeInSeconds * 1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        } catch (Exception e) {
                            Log.i("Exception", "" + e.getMessage());
                        }
                    } else {
                        bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.other);
                    }
                    // Once the task runs it owns the retriever and releases it here after the
                    // single lookup, whichever branch ran.
                    releaseRetriever(retriever);

                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    // Only update the icon if the row was not recycled for another position
                    if (v.position == position) {
                        if (result != null) {
                            holder.ivIcon.setImageBitmap(result);
                        } else {
                            // A null result, for instance from a thumbnail lookup that yields
                            // none, falls back to the launcher icon.
                            holder.ivIcon.setImageResource(R.mipmap.ic_launcher);
                        }
                    }
                }
            }.execute(holder);

        } catch (Exception ex) {
            Log.i("MyDebugCode", "MediaMetadataRetriever got exception:" + ex);
            releaseRetriever(retriever);
        }

        // A value of 1 means the file is marked; any other value shows the box unchecked.
        if(file.getValue()==1){
            holder.cdDelete.setChecked(true);
        }else{
            holder.cdDelete.setChecked(false);
        }

        // A click listener is used instead of a checked-change listener, so the setChecked calls
        // above during binding neither write back nor fire the callback. The listener is replaced
        // on each bind, so it always captures the file now shown.
        holder.cdDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox c = (CheckBox) v;
                file.setValue(c.isChecked()? 1 : 0);
                if (onCheckboxValueChangedCallback != null) {
                    onCheckboxValueChangedCallback.checkboxClicked();
                }
            }
        });

        holder.tvFileName.setText(Utils.cropString(file.getName()));
        holder.tvFileSize.setText(Utils.readableFileSize(file.getSize()));

        // Return the completed view to render on screen
        return convertView;
    }

    //looks up the MediaStore thumbnail of the image file,
    //falling back to the default picture icon if it is not indexed
    public Bitmap getImageThumbnail(Context context, File imageFile) {
        // Finds the image's MediaStore row by matching its absolute path against the DATA column,
        // then asks for the micro thumbnail of the first match's _ID.
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath},
                null);
        Bitmap bitmap;
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        } else {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.picture);
        }
        // The cursor is closed whether or not a row matched; a null cursor from the query goes
        // straight to the default icon.
        if (cursor != null) {
            cursor.close();
        }
        return bitmap;
    }

    private void releaseRetriever(MediaMetadataRetriever retriever) {
        // Failures during release are only logged, so releasing never interrupts binding or the
        // background task.
        try {
            retriever.release();
        } catch (Exception e) {
            Log.i("Exception", "" + e.getMessage());
        }
    }

    public void setOnCheckboxValueChangedCallback(OnCheckboxValueChangedCallback callback) {
        onCheckboxValueChangedCallback = callback;
    }

    private class ViewHolder {
        ImageView ivIcon;
        CheckBox cdDelete;
        TextView tvFileName;
        TextView tvFileSize;
        int position;
    }

    public interface OnCheckboxValueChangedCallback {
        /**
         * Called after each checkbox click, once the clicked file's value has been set to 1 or 0.
         */
        public void checkboxClicked() ;
    }
}
