/*
 * Drives MainActivity through Robolectric with files written under the app's files directory, in
 * the 3DPDFReader folder the Internal Documents root shows. The static helpers are shared with
 * DropboxTest: write makes a file with its parent folders, start builds and sets up the activity
 * and lets queued work finish, list and label find views inside a tab's browser fragment, and
 * longPress and menu reach selection mode and the toolbar actions. Every step that starts
 * background or posted work is followed by TestHost.settle before the lists are read.
 */
package com.calvario.hps.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** The Local and Recent tabs, selection and trash, run from MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class BrowsersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Files written here show under Internal Documents in the Local tab and are listed by the
     * Recent tab when the activity starts.
     */
    private final File documents = new File(context.getFilesDir(), "3DPDFReader");

    static File write(File file, String text) throws IOException {
        // Creating parents lets nested paths such as project/z.stl be written in one call; the
        // result is ignored, so a folder that already exists is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The sizes asserted later come from these bytes, e.g. "solid a" is 7 bytes and shows
            // as "7 B".
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets work queued during setup run to the end, so the tabs' lists are filled before a
        // test reads them.
        TestHost.settle();
        return controller;
    }

    static ListView list(MainActivity activity, int tab, int id) {
        // Valid only after start, since the tab's fragment must already have its view.
        return (ListView) activity.getBrowser(tab).getView().findViewById(id);
    }

    static void longPress(ListView list, String name) {
        // The row is the name's index in the shown list; a missing name gives -1.
        int row = TestHost.names(list).indexOf(name);
        // Calls the listener directly with no view, so no touch event is involved and the row
        // index doubles as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        TestHost.settle();
    }

    static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static String label(MainActivity activity, int tab, int id) {
        TextView label = (TextView) activity.getBrowser(tab).getView().findViewById(id);
        // A hidden label reads as "", so tests assert "" to mean no message is shown.
        return label.isShown() ? label.getText().toString() : "";
    }

    @Test
    public void localTabBrowsesFoldersAndClimbsBack() throws IOException {
        // B is an empty folder, and notes.txt is written only so that its absence can be checked.
        new File(documents, "project/B").mkdirs();
        write(new File(documents, "project/z.stl"), "solid z");
        write(new File(documents, "project/a.pdf"), "%PDF");
        write(new File(documents, "project/notes.txt"), "notes");
        MainActivity activity = start().get();
        ListView local = list(activity, MainActivity.LOCAL_INDEX, R.id.local_files);
        // With no external storage mounted, the landing page has just these two roots.
        assertEquals(Arrays.asList("Samples", "Internal Documents"), TestHost.names(local));

        TestHost.tap(local, "Samples");
        // Samples holds only the bundled cube.obj.
        assertEquals(Arrays.asList("cube.obj"), TestHost.names(local));
        View back = activity.findViewById(R.id.local_files_back_button);
        back.performClick();
        TestHost.settle();

        TestHost.tap(local, "Internal Documents");
        // The Dropbox folder is listed although this test never wrote it.
        assertEquals(Arrays.asList("Dropbox", "project"), TestHost.names(local));
        TestHost.tap(local, "Dropbox");
        assertEquals(0, local.getCount());
        // An empty folder gives an empty list and the "No valid files" message.
        assertEquals("No valid files", label(activity, MainActivity.LOCAL_INDEX, R.id.local_files_label));
        back.performClick();
        TestHost.settle();
        TestHost.tap(local, "project");
        // notes.txt is not listed, and the folder B comes before the two files.
        assertEquals(Arrays.asList("B", "a.pdf", "z.stl"), TestHost.names(local));
        assertEquals("", label(activity, MainActivity.LOCAL_INDEX, R.id.local_files_label));

        // Two backs climb from project to Internal Documents and then to the landing page.
        back.performClick();
        TestHost.settle();
        back.performClick();
        TestHost.settle();
        assertEquals(Arrays.asList("Samples", "Internal Documents"), TestHost.names(local));

        TestHost.tap(local, "Samples");
        TestHost.tap(local, "cube.obj");
        // Opening a model file starts MobileSurfaceActivity.
        assertEquals(MobileSurfaceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recentTabSaysSoWhenThereIsNothingToShow() throws IOException {
        MainActivity empty = start().get();
        // A fresh activity with no documents shows the empty-list message.
        assertEquals("No recent files", label(empty, MainActivity.RECENT_INDEX, R.id.recent_files_label));

        // A file opened while the tabs stay on screen is listed when the tab is shown again.
        RecentFilesFragment.setMostRecentFile(context, write(new File(documents, "c.stl"), "solid c").getPath());
        // Paging away and back is what makes the Recent tab read the stored most recent file here;
        // no lifecycle call happens in between.
        empty.mViewPager.setCurrentItem(MainActivity.LOCAL_INDEX);
        empty.mViewPager.setCurrentItem(MainActivity.RECENT_INDEX);
        assertEquals("", label(empty, MainActivity.RECENT_INDEX, R.id.recent_files_label));
        // The list itself becomes visible once it has a row.
        assertTrue(list(empty, MainActivity.RECENT_INDEX, R.id.recent_files).isShown());
    }

    @Test
    public void recentTabListsDocumentsThenTheLastOpenedFileFirst() throws IOException {
        write(new File(documents, "a.stl"), "solid a");
        write(new File(documents, "sub/b.obj"), "v 0 0 0");
        write(new File(documents, "readme.txt"), "text");
        ActivityController<MainActivity> controller = start();
        ListView recent = list(controller.get(), MainActivity.RECENT_INDEX, R.id.recent_files);
        // Documents are found in subfolders too, and readme.txt is skipped, so 2 rows.
        assertEquals(2, recent.getCount());
        assertTrue(TestHost.names(recent).containsAll(Arrays.asList("a.stl", "b.obj")));

        ListView local = list(controller.get(), MainActivity.LOCAL_INDEX, R.id.local_files);
        TestHost.tap(local, "Samples");
        TestHost.tap(local, "cube.obj");
        // Runs the viewer from the started intent, which is what records cube.obj as most recent.
        Robolectric.buildActivity(MobileSurfaceActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
        TestHost.settle();
        // Pausing and resuming makes the Recent tab reload.
        controller.pause().resume();
        TestHost.settle();
        assertEquals("cube.obj", TestHost.names(recent).get(0));
        // The two documents plus cube.obj make 3 rows, with the last opened file first.
        assertEquals(3, recent.getCount());
    }

    /**
     * Long-presses a file of Internal Documents in the Local tab, then recreates the activity as a
     * rotation does; the selection is kept.
     */
    private static MainActivity selectThenRotate(String name) {
        ActivityController<MainActivity> controller = start();
        ListView local = list(controller.get(), MainActivity.LOCAL_INDEX, R.id.local_files);
        TestHost.tap(local, "Internal Documents");
        longPress(local, name);
        // Destroys and rebuilds the activity from saved state, so views fetched before this are
        // stale; callers look up lists from the returned activity.
        controller.recreate();
        TestHost.settle();
        return controller.get();
    }

    @Test
    public void selectionIsMirroredAcrossTabsAndCancelClearsIt() throws IOException {
        write(new File(documents, "a.stl"), "solid a");
        MainActivity activity = selectThenRotate("a.stl");
        ListView local = list(activity, MainActivity.LOCAL_INDEX, R.id.local_files);
        ListView recent = list(activity, MainActivity.RECENT_INDEX, R.id.recent_files);
        Menu menu = menu(activity);
        // In selection mode the toolbar offers cancel, trash and download and hides search,
        // settings and about.
        for (int id : new int[] {R.id.action_cancel, R.id.action_trash, R.id.action_download}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        for (int id : new int[] {R.id.action_search, R.id.action_settings, R.id.action_about}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        // Rows read as "name | size", plus "(selected)" when chosen.
        assertTrue(TestHost.rows(local).contains("a.stl | 7 B (selected)"));
        // The file chosen in Local shows as selected in Recent too, after the rebuild.
        assertEquals(Arrays.asList("a.stl | 7 B (selected)"), TestHost.rows(recent));

        // Cancel clears the selection in both tabs and brings the normal menu back.
        menu.performIdentifierAction(R.id.action_cancel, 0);
        assertEquals(Arrays.asList("a.stl | 7 B"), TestHost.rows(recent));
        assertFalse(TestHost.rows(local).contains("a.stl | 7 B (selected)"));
        assertTrue(menu.findItem(R.id.action_search).isVisible());
    }

    @Test
    public void trashDeletesDocumentsAndPreviewsButKeepsSamples() throws IOException {
        File doc = write(new File(documents, "a.stl"), "solid a");
        // A preview sits next to its document, named by adding ".png".
        File preview = write(new File(documents, "a.stl.png"), "png");
        MainActivity activity = selectThenRotate("a.stl");
        ListView local = list(activity, MainActivity.LOCAL_INDEX, R.id.local_files);
        // No dialog is answered here, yet both the document and its preview are gone once work
        // settles.
        menu(activity).performIdentifierAction(R.id.action_trash, 0);
        TestHost.settle();
        assertFalse(doc.exists());
        assertFalse(preview.exists());
        assertFalse(TestHost.names(local).contains("a.stl"));

        // Back returns to the landing page so the Samples root can be opened.
        activity.findViewById(R.id.local_files_back_button).performClick();
        TestHost.settle();
        TestHost.tap(local, "Samples");
        longPress(local, "cube.obj");
        menu(activity).performIdentifierAction(R.id.action_trash, 0);
        // Trashing a sample leaves the file on disk and in the list.
        assertTrue(new File(ViewerUtils.getSamplesDir(activity), "cube.obj").exists());
        assertEquals(Arrays.asList("cube.obj"), TestHost.names(local));
    }

    @Test
    public void aSampleTrashedFromRecentStaysOnDiskButLeavesTheListForGood() {
        start();
        File cube = new File(ViewerUtils.getSamplesDir(context), "cube.obj");
        RecentFilesFragment.setMostRecentFile(context, cube.getPath());
        // This second activity reads the recorded path, so cube.obj appears in its Recent tab.
        MainActivity activity = start().get();
        ListView recent = list(activity, MainActivity.RECENT_INDEX, R.id.recent_files);
        longPress(recent, "cube.obj");
        menu(activity).performIdentifierAction(R.id.action_trash, 0);
        assertTrue(cube.exists());
        // After trash, Recent has no rows and shows its empty message.
        assertEquals("No recent files", label(activity, MainActivity.RECENT_INDEX, R.id.recent_files_label));
        // A newly started activity still omits cube.obj, so the removal is stored, not just
        // dropped from the view.
        assertFalse(TestHost.names(list(start().get(), MainActivity.RECENT_INDEX, R.id.recent_files)).contains("cube.obj"));
    }

    @Test
    public void backFromATopLevelStorageRootReturnsToTheLandingPage() {
        // With permissions granted and storage mounted at /tmp, the landing page gains external
        // roots.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/tmp"));
        try {
            MainActivity activity = start().get();
            ListView local = list(activity, MainActivity.LOCAL_INDEX, R.id.local_files);
            List<String> landing = TestHost.names(local);
            // "Internal Storage" is the name StorageUtils gives the mounted primary storage; it
            // and External Documents follow the two app roots.
            assertEquals(Arrays.asList("Samples", "Internal Documents", "External Documents", "Internal Storage"), landing);
            View back = activity.findViewById(R.id.local_files_back_button);
            TestHost.tap(local, "Internal Storage");
            // Back from a top-level storage root returns to the landing page rather than to /tmp's
            // parent.
            back.performClick();
            TestHost.settle();
            assertEquals(landing, TestHost.names(local));
            TestHost.tap(local, "Samples");
            back.performClick();
            TestHost.settle();
            // The same holds for the Samples root.
            assertEquals(landing, TestHost.names(local));
        } finally {
            // Removes the app folder the run leaves under the mounted /tmp directory, even if an
            // assertion failed.
            ViewerUtils.deleteFileRecursive(new File("/tmp/3DPDFReader"), true);
        }
    }

    @Test
    public void trashAsksFirstForFilesOutsideTheAppsFolders() throws IOException {
        // The cache directory lies outside the app's folders, so trashing this file needs
        // confirmation.
        File outside = write(new File(context.getCacheDir(), "elsewhere/c.stl"), "solid c");
        RecentFilesFragment.setMostRecentFile(context, outside.getPath());
        MainActivity activity = start().get();
        ListView recent = list(activity, MainActivity.RECENT_INDEX, R.id.recent_files);
        longPress(recent, "c.stl");
        menu(activity).performIdentifierAction(R.id.action_trash, 0);
        Dialog dialog = TestHost.dialog();
        assertNotNull(dialog);
        // The confirmation dialog contains the "WARNING:" text.
        assertTrue(TestHost.texts(dialog.getWindow().getDecorView()).contains("WARNING:"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.settle();
        // Declining keeps the file on disk and its row in Recent.
        assertTrue(outside.exists());
        assertEquals(Arrays.asList("c.stl"), TestHost.names(recent));
    }
}
