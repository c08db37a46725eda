/*
 * Drives the search, settings and about screens of MainActivity, and the settings screen opened
 * from the viewer, through toolbar menu actions and list taps, then checks titles, rows and stored
 * choices. The static helpers are also used by the viewer tests: open fires a toolbar menu item
 * and settles, up sends the home item, and setting, tap and usable find settings rows by the
 * Setting object each row view carries as its tag. Each step that changes the screen is followed
 * by TestHost.settle, so fragment changes and background searches have finished before the next
 * check. MODES and EFFECTS hold the row titles of the rendering-mode and visual-effect sections.
 */
package com.calvario.hps.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.calvario.hps.pdf.reader.AndroidReaderMobileSurfaceView.RenderMode;
import com.calvario.hps.pdf.reader.AndroidReaderMobileSurfaceView.SettingsFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search, settings and about screens, opened from the menus as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each test gets a new instance of this class; documents is the folder under the app's files
     * directory where these tests put files for the Local browser and the search to find.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final File documents = new File(context.getFilesDir(), "3DPDFReader");

    /**
     * Reads the support action bar's title, which the screens here set to Search, Settings or
     * About and set back to the app name when left; it throws if there is no action bar or no
     * title.
     */
    static String title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /**
     * Runs the menu item through the toolbar's own menu, so the activity's item handling runs as
     * for a real tap, then settles so the fragment it opens is in place before the caller looks
     * views up.
     */
    static void open(AppCompatActivity activity, int toolbar, int item) {
        ((Toolbar) activity.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
        TestHost.settle();
    }

    /**
     * Sends the home item through Robolectric's shadow, the same item the action bar's Up arrow
     * sends, then settles so the screen it closes is gone.
     */
    static void up(Activity activity) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        TestHost.settle();
    }

    /**
     * Builds each row view fresh from the adapter and matches on its Setting tag rather than on
     * shown text, so header rows without a Setting tag are passed over and the first matching
     * title wins; with no match it throws AssertionError, failing the test.
     */
    static Setting setting(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            Object tag = list.getAdapter().getView(i, null, list).getTag();
            if (tag instanceof Setting && ((Setting) tag).title.equals(title)) {
                return (Setting) tag;
            }
        }
        throw new AssertionError("no setting " + title);
    }

    /**
     * Finds the row as setting does, then passes the new row view with its position as both
     * position and id to performItemClick, which calls the list's click listener the way a real
     * tap does; unlike TestHost.tap it does not run the looper afterwards.
     */
    static void tap(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.getTag() instanceof Setting && ((Setting) row.getTag()).title.equals(title)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no setting " + title);
    }

    /**
     * Keeps the given titles whose Setting is enabled, in the order passed in; a title with no row
     * throws through setting. Example: after Wireframe is chosen, the five EFFECTS titles come
     * down to Silhouette Edges alone.
     */
    static List<String> usable(ListView list, String... titles) {
        List<String> out = new ArrayList<String>();
        for (String title : titles) {
            if (setting(list, title).enabled) {
                out.add(title);
            }
        }
        return out;
    }

    /**
     * These must equal the row titles character for character, since setting compares them with
     * equals; usable returns them in this order.
     */
    static final String[] MODES = {"No Shading", "No Shading With Lines", "Shaded", "Shaded With Lines",
            "Tesselated", "Hiddden Line", "Wireframe"};
    /**
     * The five visual-effect titles, in the order the assertions on usable expect them.
     */
    static final String[] EFFECTS = {"Simple Shadow", "Reflection", "Shadow Maps", "Silhouette Edges", "Bloom"};

    @Test
    public void searchFindsSupportedFilesByPartOfTheirNameAndOpensThem() throws IOException {
        // Three names contain bracket in different letter case: the STL sits two folders deep, the
        // .txt is left out of the results, and the .obj lies at the top of documents.
        BrowsersTest.write(new File(documents, "deep/er/Bracket.STL"), "solid");
        BrowsersTest.write(new File(documents, "a_bracket_notes.txt"), "text");
        BrowsersTest.write(new File(documents, "abracket.obj"), "v");
        MainActivity activity = BrowsersTest.start().get();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_about).isVisible());
        open(activity, R.id.toolbar, R.id.action_search);
        assertEquals("Search", title(activity));
        // While the search screen is up the toolbar shows no menu items, although About was
        // visible over the tabs.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().hasVisibleItems());

        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("BRACK", false);
        TestHost.settle();
        ListView results = activity.findViewById(R.id.search_files);
        // Matching ignores case, so BRACK finds both files, and the order ignores case too:
        // abracket.obj comes before Bracket.STL, although a plain string compare would put the
        // capital B first.
        assertEquals(Arrays.asList("abracket.obj", "Bracket.STL"), TestHost.names(results));
        // Dropbox is not linked, so the Local search alone ends it.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.search_progress).getVisibility());

        TestHost.tap(results, "Bracket.STL");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the nested path, so the search walked into subfolders and
        // hands the viewer the file's full path.
        assertTrue(started.getData().getPath().endsWith("/deep/er/Bracket.STL"));

        // Back closes the search screen, puts the app name back as title, and removes the search
        // view from the hierarchy.
        activity.onBackPressed();
        TestHost.settle();
        assertEquals("3D PDF Reader", title(activity));
        assertNull(activity.findViewById(R.id.search_view));
    }

    @Test
    public void searchKeepsOneEntryPerPathInNameOrderAndOnlyForTheLatestQuery() {
        MainActivity activity = BrowsersTest.start().get();
        open(activity, R.id.toolbar, R.id.action_search);
        ListView results = activity.findViewById(R.id.search_files);
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_root);
        CADFileBrowser local = activity.getBrowser(MainActivity.LOCAL_INDEX);
        File dir = context.getCacheDir();
        // Opening the screen ran search 1; this query is search 2.
        search.onQueryTextChange("y");
        // Search numbers grow with each query; these matches carry the number of the query just
        // typed.
        int current = 2;
        search.onFileMatchedSearch(new LocalCADFile(activity, new File(dir, "delta.stl")), current, local);
        search.onFileMatchedSearch(new LocalCADFile(activity, new File(dir, "Alpha.stl")), current, local);
        search.onFileMatchedSearch(new LocalCADFile(activity, new File(dir, "beta.stl")), current, local);
        // The same path reported twice must still give a single row.
        search.onFileMatchedSearch(new LocalCADFile(activity, new File(dir, "beta.stl")), current, local);
        // A match tagged with the previous query's number arrives late and must not appear.
        search.onFileMatchedSearch(new LocalCADFile(activity, new File(dir, "old.stl")), current - 1, local);
        // Rows are sorted by name ignoring case, Alpha, beta, delta, not in arrival order delta,
        // Alpha, beta.
        assertEquals(Arrays.asList("Alpha.stl", "beta.stl", "delta.stl"), TestHost.names(results));
    }

    @Test
    public void settingsToggleAndKeepTheirChoices() {
        MainActivity activity = BrowsersTest.start().get();
        open(activity, R.id.toolbar, R.id.action_settings);
        assertEquals("Settings", title(activity));
        ListView list = activity.findViewById(R.id.list);
        List<String> headers = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Header rows are told apart by their adapter view type, and their items are the
            // section titles as strings.
            if (list.getAdapter().getItemViewType(i) == SectionListAdapter.TYPE_SECTION_HEADER) {
                headers.add((String) list.getAdapter().getItem(i));
            }
        }
        assertEquals(Arrays.asList("Storage", "General", "Rendering Modes", "Visual Effects"), headers);

        // Two general toggles, Reflection on, Bloom on and off again, and Shaded picked twice,
        // which must leave it chosen rather than toggle it off.
        tap(list, "Anti-aliasing Disabled");
        tap(list, "Orthographic Camera");
        tap(list, "Reflection");
        tap(list, "Bloom");
        tap(list, "Bloom");
        tap(list, "Shaded");
        tap(list, "Shaded");
        SettingsFlags flags = SettingsFragment.getSettings(context);
        // The value 3 has two bits set, one for each general toggle tapped; which bit belongs to
        // which toggle is not checked.
        assertEquals(3, flags.generalFlags);
        // Of the effects only Reflection stays on, as bit 1; Bloom's two taps cancel out.
        assertEquals(1 << 1, flags.visualEffectsFlags);
        assertEquals(RenderMode.Shaded, flags.renderMode);
        int selected = 0;
        for (String mode : MODES) {
            selected += setting(list, mode).selected ? 1 : 0;
        }
        // Render modes act as a single choice: exactly one of the seven mode rows is selected.
        assertEquals(1, selected);

        tap(list, "Wireframe");
        // Choosing Wireframe leaves only Silhouette Edges usable among effects; choosing No
        // Shading brings back three of the five, while every mode stays usable.
        assertEquals(Arrays.asList("Silhouette Edges"), usable(list, EFFECTS));
        tap(list, "No Shading");
        assertEquals(Arrays.asList("Simple Shadow", "Reflection", "Silhouette Edges"), usable(list, EFFECTS));
        assertEquals(Arrays.asList(MODES), usable(list, MODES));

        // Up closes the settings fragment, so its list leaves the hierarchy.
        up(activity);
        assertEquals("3D PDF Reader", title(activity));
        assertNull(activity.findViewById(R.id.list));

        // Reopened, the screen shows what was kept.
        open(activity, R.id.toolbar, R.id.action_settings);
        list = activity.findViewById(R.id.list);
        // No Shading was the last mode picked and replaced Shaded, and each effect keeps its last
        // state, Reflection on and Bloom off.
        assertTrue(setting(list, "No Shading").selected);
        assertTrue(setting(list, "Reflection").selected);
        assertFalse(setting(list, "Bloom").selected);
        activity.onBackPressed();
        TestHost.settle();
        assertEquals("3D PDF Reader", title(activity));
    }

    @Test
    public void settingsFromTheViewerOfAPointCloudOfferOnlyItsRenderModes() throws IOException {
        // The .pts file is read as a point cloud; its content is one line of three coordinates.
        File cloud = BrowsersTest.write(new File(documents, "scan.pts"), "0 0 0");
        MobileSurfaceActivity viewer = Robolectric.buildActivity(MobileSurfaceActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(cloud))).setup().get();
        TestHost.settle();
        open(viewer, R.id.viewer_toolbar, R.id.action_viewer_settings);
        assertEquals("Settings", title(viewer));
        ListView list = viewer.findViewById(R.id.list);
        // From this viewer only two of the seven modes stay usable, and the same three effects as
        // after choosing No Shading on the main screen.
        assertEquals(Arrays.asList("No Shading", "Shaded"), usable(list, MODES));
        assertEquals(Arrays.asList("Simple Shadow", "Reflection", "Silhouette Edges"), usable(list, EFFECTS));

        tap(list, "Shaded");
        // Up from these settings returns to the viewer, whose title is again the file name, and
        // does not finish the viewer.
        up(viewer);
        assertEquals("scan.pts", title(viewer));
        assertNull(viewer.findViewById(R.id.list));
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void aboutOpensFromTheMenuAndClosesWithUpOrBack() {
        MainActivity activity = BrowsersTest.start().get();
        open(activity, R.id.toolbar, R.id.action_about);
        assertEquals("About", title(activity));
        // texts collects only visible views, so the app name must be among the labels the About
        // page shows.
        assertTrue(TestHost.texts(activity.findViewById(R.id.fragment_root)).contains("3D PDF Reader"));
        up(activity);
        assertEquals("3D PDF Reader", title(activity));

        open(activity, R.id.toolbar, R.id.action_about);
        // Back closes About the same way Up did.
        activity.onBackPressed();
        TestHost.settle();
        assertEquals("3D PDF Reader", title(activity));
        // Once the tabs are back, About shows in the toolbar menu again.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_about).isVisible());
        // With nothing over the tabs, back leaves the app.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
