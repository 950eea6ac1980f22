/*
 * Binds each App in the list to an app_item row, taking the icon and label live from
 * PackageManager by package name and building a details line from the App's install time, last-use
 * time and size. Rows are recycled through a ViewHolder kept in the view's tag, so every field is
 * rewritten on each bind.
 */
package com.taldavan.apps.pro.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavan.apps.pro.R;
import com.taldavan.apps.pro.Utils;
import com.taldavan.apps.pro.model.App;
import com.ocpsoft.pretty.time.PrettyTime;

import java.util.Date;
import java.util.List;

public class AppArrayAdapter extends ArrayAdapter<App> {

    private List<App> mApps;
    private Context mContext;

    public AppArrayAdapter(Context context, List<App> apps) {
        super(context, 0, apps);
        mContext = context;
        mApps = apps;
    }

    @Override
    public int getCount() {
        // Reads the same list that was passed to the superclass, so getCount and getItem agree on
        // positions.
        return mApps.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PackageManager pm = mContext.getPackageManager();

        // Get the data item for this position
        App app = getItem(position);
        ViewHolder holder = null;

        // A null convertView means no recycled row is available, so one is inflated, its three
        // views are looked up once and the holder is stored in the tag. Recycled rows reuse the
        // stored holder instead.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_item, parent, false);

            holder = new ViewHolder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            holder.tvAppName = (TextView) convertView.findViewById(R.id.tvAppName);
            holder.tvDetails = (TextView) convertView.findViewById(R.id.tvDetails);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        try {
            // A package that is no longer installed throws here. The error is logged and this
            // row's icon and name, which a recycled row may still hold, are cleared.
            holder.ivIcon.setImageDrawable(pm.getApplicationIcon(app.getPname()));
            holder.tvAppName.setText(pm.getApplicationLabel(pm.getApplicationInfo(app.getPname(), 0)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            holder.ivIcon.setImageDrawable(null);
            holder.tvAppName.setText("");
        }

        // A time of zero or below means no value is known. The install part then shows
        // app_not_found and the use part app_no_data_collected. Otherwise PrettyTime formats the
        // epoch-millisecond value as a relative time.
        PrettyTime p = new PrettyTime();
        String installed_at = getContext().getResources().getString(R.string.app_installed_at) + " " + (app.getInstalled_at() > 0L ? p.format(new Date(app.getInstalled_at())) : getContext().getResources().getString(R.string.app_not_found));
        String used_at = getContext().getResources().getString(R.string.app_last_used_at) + " " + (app.getUsed_at() > 0L ? p.format(new Date(app.getUsed_at())) : getContext().getResources().getString(R.string.app_no_data_collected));
        String size = getContext().getResources().getString(R.string.app_size) + " " + Utils.readableFileSize(app.getSize());

        // The three labelled parts are joined with " | " into the single details line.
        holder.tvDetails.setText(installed_at + " | " + used_at + " | " + size);

        return convertView;
    }

    private class ViewHolder {
        ImageView ivIcon;
        TextView tvAppName;
        TextView tvDetails;
    }
}
