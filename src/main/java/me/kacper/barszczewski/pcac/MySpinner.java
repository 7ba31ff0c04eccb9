/*
 * An AppCompatSpinner that also notifies its item-selected listener when code sets the position
 * that is already selected, which the base spinner doesn't report. Every constructor only passes
 * through to the matching superclass constructor.
 */
package me.kacper.barszczewski.pcac;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

public class MySpinner extends AppCompatSpinner {
    public MySpinner(Context context) {
        super(context);
    }

    public MySpinner(Context context, int mode) {
        super(context, mode);
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
    }

    @Override
    public void setSelection(int position) {
        // Read before calling super, since afterwards the selected position always equals the
        // requested one.
        boolean reselected = getSelectedItemPosition() == position;
        super.setSelection(position);

        // Fires only on re-selecting the current item; the base Spinner reports a new position
        // itself.
        if (reselected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener()
                    .onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Same check as the one-argument form; the animate flag only passes through to the
        // superclass.
        boolean reselected = getSelectedItemPosition() == position;
        super.setSelection(position, animate);

        if (reselected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener()
                    .onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
