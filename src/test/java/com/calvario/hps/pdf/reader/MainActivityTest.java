/*
 * Builds MainActivity with Robolectric's full setup and checks that its tab layout holds exactly
 * three tabs, labelled Recent, Local and Dropbox in that order.
 */
package com.calvario.hps.pdf.reader;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheThreeBrowserTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // The count is checked first, so a missing tab fails here instead of as a null tab
        // returned by getTabAt further down.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Recent", tabs.getTabAt(0).getText());
        assertEquals("Local", tabs.getTabAt(1).getText());
        assertEquals("Dropbox", tabs.getTabAt(2).getText());
    }
}
