/*
 * An immutable record built once per package, with every field fixed in the constructor. Only
 * orgCacheSize is read back here. size and cacheSize are display strings, while orgSize and
 * orgCacheSize hold the matching byte counts, so sums and comparisons have to use the long fields.
 */
package com.taldavan.apps.pro.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One installed package as measured by the clean page: label, icon, version, sizes (readable and
 * in bytes, cache apart), 1 for a system app or 2 for a user app, and its launch intent.
 */
public class PackageItem {
    private final String label;
    private final Drawable icon;
    private final String packageName;
    private final String version;
    private final String size;
    private final long orgSize;
    private final String cacheSize;
    private final long orgCacheSize;
    /**
     * An int code, 1 or 2, not a boolean, so checks must compare against those values.
     */
    private final int isSysApp;
    /**
     * May be null for a package with no launch activity; nothing here checks it.
     */
    private final Intent intent;

    public PackageItem(String label, Drawable icon, String packageName, String version,
                       String size, long orgSize, String cacheSize, long orgCacheSize,
                       int isSysApp, Intent intent) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
        this.version = version;
        this.size = size;
        this.orgSize = orgSize;
        this.cacheSize = cacheSize;
        this.orgCacheSize = orgCacheSize;
        this.isSysApp = isSysApp;
        this.intent = intent;
    }

    public long getOrgCacheSize() {
        return orgCacheSize;
    }
}
