package com.calvario.hps.pdf.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The viewer's drop-down of model views, inflated from activity_viewer_actions.
 */
public class ExpandedSpinner extends Spinner {

    public ExpandedSpinner(Context context) {
        super(context);
    }

    public ExpandedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
