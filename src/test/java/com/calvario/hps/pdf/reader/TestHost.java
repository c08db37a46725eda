package com.calvario.hps.pdf.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in the tests and the start: lets the main looper and the app's background
 * tasks settle, and reads what a screen shows.
 */
public class TestHost {

    /** Runs the main looper while background tasks post their results, for about a second. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a view shows, in order: labels, and one line a row for lists ("a | b"). */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    /** The texts of each row of a list, one string a row. */
    public static List<String> rows(AdapterView<?> list) {
        List<String> out = new ArrayList<String>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            String text = String.join(" | ", texts(row));
            View mark = row.findViewById(R.id.cadfile_selected);
            out.add(mark != null && mark.getVisibility() == View.VISIBLE ? text + " (selected)" : text);
        }
        return out;
    }

    /** The names that a file list shows, one a row. */
    public static List<String> names(AdapterView<?> list) {
        List<String> out = new ArrayList<String>();
        for (String row : rows(list)) {
            out.add(row.split(" \\| ")[0]);
        }
        return out;
    }

    /** Taps the row of a file list that shows the given name, and lets the app settle. */
    public static void tap(AdapterView<?> list, String name) {
        int row = names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() instanceof FragmentPagerAdapter) {
            // Only the page that is shown.
            ViewPager pager = (ViewPager) view;
            collect(((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView(), out);
        } else if (view instanceof AdapterView) {
            out.addAll(rows((AdapterView<?>) view));
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
