/*
 * Overrides setSelection so that picking the current position still reaches the listener. It
 * records whether the position is unchanged before calling super, then calls the listener itself
 * only in that case.
 */
package com.taldavan.apps.pro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that also reports a pick of the entry already selected, which a plain Spinner
 * ignores.
 */
public class NDSpinner extends Spinner {

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // This check must come before super.setSelection, because after that call the two
        // positions would always be equal.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // The position, view and id are read after super has run, so the listener gets the
            // same arguments a normal pick would give it.
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
