/*
 * Checks two list adapters under Robolectric on a plain set-up Activity. CADFileAdapter must
 * colour every case-insensitive match of a search term in a file name, and SectionListAdapter must
 * flatten named sections into one list with a header row before each. The coloured helper builds a
 * one-file adapter, renders row 0 and turns the spans of the wanted colour into "start-end"
 * strings, so each assertion compares those ranges.
 */
package com.calvario.hps.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The [start, end) ranges of the name drawn in the given colour. */
    private List<String> coloured(String name, String term, int color) {
        ViewerUtils.LoadNativeLibs();
        Vector<CADFile> files = new Vector<CADFile>();
        files.add(new LocalCADFile(activity, new File(activity.getFilesDir(), name)));
        CADFileAdapter adapter = new CADFileAdapter(activity, files);
        adapter.setMatch(term, color);
        // The row is rendered with a null parent; the label's text must be a Spanned, or the cast
        // below fails.
        TextView label = adapter.getView(0, null, null).findViewById(R.id.cadfile_name);
        Spanned text = (Spanned) label.getText();
        assertEquals(name, text.toString());
        List<String> ranges = new ArrayList<String>();
        // Only spans in the requested colour are kept, so any other foreground spans on the label
        // do not affect the result.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == color) {
                ranges.add(text.getSpanStart(span) + "-" + text.getSpanEnd(span));
            }
        }
        return ranges;
    }

    @Test
    public void searchTermIsColouredWhereverItStandsWhateverItsCase() {
        int color = 0xFF3366CC;
        // In "xABcab.stl" the term "ab" matches "AB" at 1-3 and "ab" at 4-6, so matching ignores
        // case and finds every occurrence, not just the first.
        assertEquals(Arrays.asList("1-3", "4-6"), coloured("xABcab.stl", "ab", color));
        assertEquals(Arrays.asList("0-3"), coloured("Cube.obj", "CUB", color));
        assertEquals(Arrays.asList(), coloured("part.stl", "zz", color));
        // An empty term colours the whole name: 0-8 covers the eight characters of "part.stl".
        assertEquals(Arrays.asList("0-8"), coloured("part.stl", "", color));
    }

    @Test
    public void sectionListPutsAHeaderBeforeEachSection() {
        SectionListAdapter<ArrayAdapter<String>> adapter = new SectionListAdapter<ArrayAdapter<String>>(activity);
        adapter.addSection("A", new ArrayAdapter<String>(activity, R.layout.cadfile_header, Arrays.asList("a1", "a2")));
        adapter.addSection("B", new ArrayAdapter<String>(activity, R.layout.cadfile_header, Arrays.asList("b1", "b2", "b3")));

        // Two headers plus 2 and 3 items give 7 rows.
        assertEquals(7, adapter.getCount());
        // One type for headers plus one per section: 1 + 2 = 3.
        assertEquals(3, adapter.getViewTypeCount());
        List<Object> items = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
            types.add(adapter.getItemViewType(i));
        }
        assertEquals(Arrays.asList("A", "a1", "a2", "B", "b1", "b2", "b3"), items);
        // Headers are type 0, and each section's rows take the next type numbers in order, here 1
        // for A and 2 for B.
        assertEquals(Arrays.asList(0, 1, 1, 0, 2, 2, 2), types);
        // Position 3 is header "B", which cannot be chosen; position 4 is b1.
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(4));
        // Position 5 is b2, the second row of section B, drawn by that section's ArrayAdapter.
        assertEquals("b2", ((TextView) adapter.getView(5, null, null)).getText().toString());
        // Position 7 is one past the end and gives a null item and type -1 instead of throwing.
        assertNull(adapter.getItem(7));
        assertEquals(-1, adapter.getItemViewType(7));
    }
}
