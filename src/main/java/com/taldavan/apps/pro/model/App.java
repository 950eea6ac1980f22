/*
 * A plain holder for one apps-table row, read and written by DatabaseHelper. It also carries three
 * comparators that order apps by install time, last use or size, each ascending, so a caller
 * wanting newest or largest first must reverse them. The comparators use Long.compare, which
 * avoids the overflow that subtracting two longs and casting to int could cause.
 */
package com.taldavan.apps.pro.model;

import java.util.Comparator;

/**
 * A stored installed app: its package name, install and last-use times (epoch milliseconds, 0 when
 * unknown) and its size in bytes.
 */
public class App {
    /**
     * Row id. It stays 0 until it is set from a stored row.
     */
    private long id;
    private String pname;
    private long installed_at;
    private long used_at;
    private long size;

    public static final Comparator<App> INSTALLED_AT_SORTER = new Comparator<App>() {
        @Override
        public int compare(App a, App b) {
            // An unknown install time of 0 sorts before any real time. For example, 0 comes before
            // 1000.
            return Long.compare(a.installed_at, b.installed_at);
        }
    };

    public static final Comparator<App> USED_AT_SORTER = new Comparator<App>() {
        @Override
        public int compare(App a, App b) {
            // An app never seen in the foreground keeps used_at 0, so it sorts first, as the least
            // recently used.
            return Long.compare(a.used_at, b.used_at);
        }
    };

    public static final Comparator<App> SIZE_SORTER = new Comparator<App>() {
        @Override
        public int compare(App a, App b) {
            // Ascending by size, for example 1000 before 7000 before 2001000.
            return Long.compare(a.size, b.size);
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public long getInstalled_at() {
        return installed_at;
    }

    public void setInstalled_at(long installed_at) {
        this.installed_at = installed_at;
    }

    public long getUsed_at() {
        return used_at;
    }

    public void setUsed_at(long used_at) {
        this.used_at = used_at;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
