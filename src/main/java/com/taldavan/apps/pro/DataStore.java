/*
 * Holds four static package lists shared by the whole process. A scan calls init to empty them,
 * then fills them through the add methods. Only the cache list is read back here. getCacheApps
 * returns the field itself, so items added after the call still show through the list a caller
 * already holds.
 */
package com.taldavan.apps.pro;

import com.taldavan.apps.pro.model.PackageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages measured by the last scan of the clean page, grouped as all, system, downloaded and
 * those with cache.
 */
public class DataStore {
    /**
     * These are static, so the lists outlive any one screen and every caller sees the same
     * contents.
     */
    private static final List<PackageItem> allApps = new ArrayList<PackageItem>();
    private static final List<PackageItem> sysApps = new ArrayList<PackageItem>();
    private static final List<PackageItem> downloadedApps = new ArrayList<PackageItem>();
    private static final List<PackageItem> cacheApps = new ArrayList<PackageItem>();

    /** Empties every list before a new scan. */
    public static void init() {
        allApps.clear();
        sysApps.clear();
        downloadedApps.clear();
        cacheApps.clear();
    }

    public static void addAllAppsItem(PackageItem item) {
        allApps.add(item);
    }

    public static void addSysAppsItem(PackageItem item) {
        sysApps.add(item);
    }

    public static void addDownloadedAppsItem(PackageItem item) {
        downloadedApps.add(item);
    }

    public static void addCacheAppsItem(PackageItem item) {
        cacheApps.add(item);
    }

    public static List<PackageItem> getCacheApps() {
        return cacheApps;
    }
}
