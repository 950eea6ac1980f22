/*
 * A ViewPager that also keeps a map from page position to an object. setObjectForPosition stores
 * an entry, and a later call for the same position replaces it, since the map holds one object per
 * key.
 */
package com.taldavan.apps.pro.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.HashMap;

/**
 * The main pager. It keeps the object of each page by its position, as the adapter registers them.
 */
public class JazzyViewPager extends ViewPager {
    /**
     * The keys are boxed page positions.
     */
    private final HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObjectForPosition(Object obj, int position) {
        mObjs.put(position, obj);
    }
}
