/*
 * Exercises MobileSurfaceActivity, the viewer, from the VIEW intent it starts with, through
 * loading, dialogs, the camera and cutting-plane menus, the part panel, saved state and the
 * properties readout. The view helpers build the viewer with full setup and settle, so a test sees
 * the screen after loading has finished; press clicks a view and settles the same way. Results
 * that reach the activity are checked either on screen or in the Bundle that saved returns, under
 * keys such as mAnimateCamera and cutting_plane_x. Several tests then start MainActivity through
 * BrowsersTest to see how the Recent list and the browser respond to what the viewer did.
 */
package com.calvario.hps.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The viewer's jobs, run through the renderer's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /**
     * Copied, shared and downloaded files end up in documents, which the tests check with exists;
     * files written to the cache directory lie outside it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final File documents = new File(context.getFilesDir(), "3DPDFReader");

    /**
     * A minimal PDF text with one U3D stream whose view array names two views, Front and Side
     * view; appending a second stream header gives a file with two 3D streams.
     */
    static final String TWO_VIEWS = "%PDF-1.7\n<< /Type /3D /Subtype /U3D /VA [ << /XN (Front) >> << /XN (Side view) >> ] >>\nstream\n";

    /**
     * Starts the viewer on the URI with full setup and settles, so the loading and any file
     * copying posted to the main looper have run before the caller looks; returns the controller
     * so tests can save state or recreate.
     */
    private ActivityController<MobileSurfaceActivity> view(Uri uri) {
        ActivityController<MobileSurfaceActivity> controller =
                Robolectric.buildActivity(MobileSurfaceActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        TestHost.settle();
        return controller;
    }

    private ActivityController<MobileSurfaceActivity> view(File file) {
        return view(Uri.fromFile(file));
    }

    /**
     * Clicks the view with this id, then settles so the reply to the click reaches the activity
     * before the caller checks.
     */
    static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestHost.settle();
    }

    /**
     * Has the controller run the activity's state saving into a new Bundle, so tests can read the
     * viewer's saved fields without accessors.
     */
    static Bundle saved(ActivityController<?> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state;
    }

    /** The system's part for a content:// Uri: a provider that names the shared file. */
    public static class SharingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Whatever the query, it answers one row holding only DISPLAY_NAME, which is where the
            // viewer's title for the shared file comes from; the other operations do nothing.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"shared.obj"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The renderer reports a camera transition by releasing the orientation when it ends. */
    static boolean movesCamera(Activity activity, int button) {
        // The orientation is locked first, so FULL_SENSOR afterwards can only come from the
        // transition that the press started having ended.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        press(activity, button);
        return activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
    }

    @Test
    public void aFileOpensUnderItsNameAndBecomesTheMostRecent() throws IOException {
        // The file lies in the cache, outside documents, and still opens under its own name with
        // no dialog.
        File model = BrowsersTest.write(new File(context.getCacheDir(), "models/part.stl"), "solid part");
        MobileSurfaceActivity viewer = view(model).get();
        assertEquals("part.stl", ScreensTest.title(viewer));
        assertNull(TestHost.dialog());

        MainActivity main = BrowsersTest.start().get();
        ListView recent = BrowsersTest.list(main, MainActivity.RECENT_INDEX, R.id.recent_files);
        // Opening it made it the first row of the Recent list.
        assertEquals("part.stl", TestHost.names(recent).get(0));
    }

    @Test
    public void aReadOnlyFileIsCopiedIntoTheDocumentsFirst() throws Exception {
        File model = BrowsersTest.write(new File(context.getCacheDir(), "locked.obj"), "v 0 0 0");
        model.setWritable(false, false);
        // When clearing the write bit does not stop writing, chattr +i makes the file unwritable,
        // and the finally block removes the flag again so the file can be deleted afterwards.
        boolean immutable = model.canWrite();  // root writes anyway: make the file immutable
        if (immutable) {
            new ProcessBuilder("chattr", "+i", model.getPath()).start().waitFor();
        }
        try {
            assertFalse(model.canWrite());
            MobileSurfaceActivity viewer = view(model).get();
            assertEquals("locked.obj", ScreensTest.title(viewer));
            // A file the app cannot write is copied into documents under the same name before it
            // is shown.
            assertTrue(new File(documents, "locked.obj").exists());
        } finally {
            if (immutable) {
                new ProcessBuilder("chattr", "-i", model.getPath()).start().waitFor();
            }
        }
    }

    @Test
    public void aContentUriIsCopiedIntoTheDocumentsUnderItsDisplayName() {
        // This authority must equal the one the provider is registered under on the next line, or
        // the resolver finds no provider to ask for the name.
        Uri uri = Uri.parse("content://com.example.files/document/42");
        Robolectric.setupContentProvider(SharingProvider.class, "com.example.files");
        // The resolver's stream for this URI supplies the bytes that the viewer copies into
        // documents.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("v 0 0 0".getBytes()));

        MobileSurfaceActivity viewer = view(uri).get();
        // The title comes from the provider's display name, not from the URI's last segment, 42.
        assertEquals("shared.obj", ScreensTest.title(viewer));
        assertTrue(new File(documents, "shared.obj").exists());
        assertNull(TestHost.dialog());
    }

    @Test
    public void aWebUriIsDownloadedThenMovedIntoTheDocumentsAndOpened() throws IOException {
        // old.stl is made the most recent file first, so the final check can show the downloaded
        // file placed ahead of it.
        RecentFilesFragment.setMostRecentFile(context, BrowsersTest.write(new File(documents, "old.stl"), "solid").getPath());
        MobileSurfaceActivity viewer = view(Uri.parse("https://example.com/models/web.obj")).get();
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // An https URI queues exactly one request with the download manager instead of being read
        // directly.
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // The download service writes the file and says it is done.
        File downloaded = BrowsersTest.write(new File(Environment.getExternalStorageDirectory(), "web.obj"), "v 0 0 0");
        Cursor queued = downloads.query(new DownloadManager.Query());
        queued.moveToFirst();
        // The id of the queued request is what ties the completion broadcast to this download.
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // The viewer learns that the download finished only from this broadcast carrying the id.
        context.sendBroadcast(done);
        TestHost.settle();

        // The download is moved, not copied: it is gone from external storage, present in
        // documents, and a toast names it.
        assertFalse(downloaded.exists());
        assertTrue(new File(documents, "web.obj").exists());
        assertEquals("web.obj Added to My Documents", ShadowToast.getTextOfLatestToast());
        assertEquals("web.obj", ScreensTest.title(viewer));
        ListView recent = BrowsersTest.list(BrowsersTest.start().get(), MainActivity.RECENT_INDEX, R.id.recent_files);
        // Recent now lists web.obj first, then old.stl.
        assertEquals(Arrays.asList("web.obj", "old.stl"), TestHost.names(recent));
    }

    @Test
    public void loadingShowsProgressAndCanBeCancelled() throws IOException {
        File model = BrowsersTest.write(new File(documents, "part.stl"), "solid part");
        // Only create runs, so loading has started but its progress dialog is still up when it is
        // read.
        ActivityController<MobileSurfaceActivity> controller =
                Robolectric.buildActivity(MobileSurfaceActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(model))).create();
        ProgressDialog loading = (ProgressDialog) TestHost.dialog();
        assertTrue(TestHost.texts(loading.getWindow().getDecorView()).contains("Loading..."));
        // Cancel finishes the viewer with RESULT_CANCELED.
        loading.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.settle();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());

        // Opening the same file again with full setup then loads to the end without a dialog.
        MobileSurfaceActivity viewer = view(model).get();
        assertNull(TestHost.dialog());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void aFileTheRendererCannotReadEndsInAnErrorThatLeavesWithResult1() throws IOException {
        // An empty STL is a file the renderer cannot read.
        File empty = BrowsersTest.write(new File(documents, "empty.stl"), "");
        MobileSurfaceActivity viewer = view(empty).get();
        AlertDialog error = (AlertDialog) TestHost.dialog();
        List<String> texts = TestHost.texts(error.getWindow().getDecorView());
        // The error dialog's first text is the fixed heading and the second names the file.
        assertEquals("An error occurred:", texts.get(0));
        assertTrue(texts.get(1).contains("empty.stl"));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertTrue(viewer.isFinishing());
        // OK finishes with result code 1, distinct from RESULT_CANCELED, which is 0, and from the
        // 2 of the memory test.
        assertEquals(1, shadowOf(viewer).getResultCode());
    }

    @Test
    public void aPdfWithTwoStreamsAsksWhichAndItsViewsFillTheDropDown() throws IOException {
        // TWO_VIEWS plus a PRC stream header gives two 3D streams, so the viewer asks which one to
        // load.
        File pdf = BrowsersTest.write(new File(documents, "assembly.pdf"),
                TWO_VIEWS + "<< /Type /3D /Subtype /PRC >>\nstream\n");
        ActivityController<MobileSurfaceActivity> controller = view(pdf);
        MobileSurfaceActivity viewer = controller.get();
        AlertDialog ask = (AlertDialog) TestHost.dialog();
        assertTrue(TestHost.texts(ask.getWindow().getDecorView()).containsAll(
                Arrays.asList("Select a pdf stream index:", "Stream 0", "Stream 1")));
        // Picks list position 1, labelled Stream 1, and confirms with OK, which closes the dialog.
        ask.getListView().performItemClick(null, 1, 1);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertNull(TestHost.dialog());

        assertTrue(viewer.findViewById(R.id.captureSelectionContainer).isShown());
        Spinner views = viewer.findViewById(R.id.viewSpinner);
        // Three entries: the placeholder at position 0, then the two view names, so Side view is
        // at position 2.
        assertEquals(3, views.getCount());
        assertEquals("Side view", views.getItemAtPosition(2));
        // A user's choice moves the camera to that view.
        viewer.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // The touch on the spinner comes before the selection, as when a user opens it;
        // FULL_SENSOR afterwards shows that the camera transition ran and ended.
        viewer.onTouch(views, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        views.setSelection(2);
        TestHost.settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, viewer.getRequestedOrientation());
        // The home view button also moves the camera in this file.
        assertTrue(movesCamera(viewer, R.id.homeViewButton));
    }

    @Test
    public void aFirstLoadLeavesAThumbnailThatTheListsShow() throws IOException {
        File model = BrowsersTest.write(new File(documents, "part.stl"), "solid part");
        view(model);
        // The first load writes a PNG thumbnail next to the model, named as the full file name
        // plus .png.
        assertTrue(new File(model.getPath() + ".png").exists());

        MainActivity main = BrowsersTest.start().get();
        ListView recent = BrowsersTest.list(main, MainActivity.RECENT_INDEX, R.id.recent_files);
        CADFile first = (CADFile) recent.getAdapter().getItem(0);
        assertEquals("part.stl", first.getName());
        // The Recent row's preview is not the generic document icon but the thumbnail, 48 pixels
        // wide.
        assertNotEquals(ViewerUtils.getImage(main, R.drawable.ic_document), first.getPreviewImage());
        assertEquals(48, first.getPreviewImage().getWidth());
    }

    @Test
    public void cameraMenuMovesTheCameraAndDisablesItsButtonsDuringATransition() throws IOException {
        ActivityController<MobileSurfaceActivity> controller = view(BrowsersTest.write(new File(documents, "part.stl"), "solid"));
        MobileSurfaceActivity viewer = controller.get();
        View options = viewer.findViewById(R.id.cameraOptionsLayout);
        press(viewer, R.id.cameraMenuButton);
        assertTrue(options.isShown());
        // Every camera button, home view included, starts a transition that ends by releasing the
        // orientation.
        for (int id : new int[] {R.id.cameraFrontButton, R.id.cameraBackButton, R.id.cameraLeftButton, R.id.cameraRightButton,
                R.id.cameraTopButton, R.id.cameraBottomButton, R.id.cameraIsoButton, R.id.homeViewButton}) {
            assertTrue(movesCamera(viewer, id));
        }

        // While a transition runs, the camera buttons and the views spinner are disabled, and its
        // end enables them again.
        viewer.onSmoothTransitionStarted();
        assertFalse(viewer.findViewById(R.id.cameraFrontButton).isEnabled());
        assertFalse(viewer.findViewById(R.id.viewSpinner).isEnabled());
        viewer.onSmoothTransitionFinished();
        assertTrue(viewer.findViewById(R.id.cameraFrontButton).isEnabled());
        assertTrue(viewer.findViewById(R.id.viewSpinner).isEnabled());

        int none = AndroidReaderMobileSurfaceView.AnimationMode.None.ordinal();
        press(viewer, R.id.capturesAnimateButton);
        // Each animate button sets mAnimateCamera to its mode's ordinal; pressing the active
        // mode's button a second time sets it back to None.
        assertEquals(AndroidReaderMobileSurfaceView.AnimationMode.Captures.ordinal(), saved(controller).getInt("mAnimateCamera"));
        press(viewer, R.id.profileViewsAnimateButton);
        assertEquals(AndroidReaderMobileSurfaceView.AnimationMode.ProfileViews.ordinal(), saved(controller).getInt("mAnimateCamera"));
        press(viewer, R.id.profileViewsAnimateButton);
        assertEquals(none, saved(controller).getInt("mAnimateCamera"));

        // A second press of the menu button hides the camera options again.
        press(viewer, R.id.cameraMenuButton);
        assertFalse(options.isShown());
    }

    @Test
    public void cuttingPlanesCycleAndEnableShowHideAndSection() throws IOException {
        ActivityController<MobileSurfaceActivity> controller = view(BrowsersTest.write(new File(documents, "part.stl"), "solid"));
        MobileSurfaceActivity viewer = controller.get();
        View toggle = viewer.findViewById(R.id.cuttingPlaneToggleButton);
        View section = viewer.findViewById(R.id.cuttingPlaneSectionButton);
        press(viewer, R.id.cuttingPlaneMenuButton);
        assertTrue(viewer.findViewById(R.id.cuttingPlaneOptionsLayout).isShown());
        // With no cutting plane active, both show/hide and section are disabled.
        assertFalse(toggle.isEnabled());
        assertFalse(section.isEnabled());

        press(viewer, R.id.cuttingPlaneXButton);
        // Each press of an axis button moves that axis through 0, 1, 2 and back to 0: here X goes
        // to 1, then 2, then 0.
        assertEquals(1, saved(controller).getInt("cutting_plane_x"));
        assertTrue(toggle.isEnabled());
        assertFalse(section.isEnabled());
        press(viewer, R.id.cuttingPlaneZButton);
        // Section becomes usable with two planes active, X and Z, and is disabled again once X
        // returns to 0 and only Z remains; show/hide needs just one.
        assertTrue(section.isEnabled());
        press(viewer, R.id.cuttingPlaneXButton);
        assertEquals(2, saved(controller).getInt("cutting_plane_x"));
        press(viewer, R.id.cuttingPlaneXButton);
        assertEquals(0, saved(controller).getInt("cutting_plane_x"));
        assertFalse(section.isEnabled());

        press(viewer, R.id.cuttingPlaneToggleButton);
        // The toggle hides the planes, so mCuttingPlanesVisible is saved as false.
        assertFalse(saved(controller).getBoolean("mCuttingPlanesVisible"));
        press(viewer, R.id.cuttingPlaneMenuButton);
        assertFalse(viewer.findViewById(R.id.cuttingPlaneOptionsLayout).isShown());
    }

    @Test
    public void aTapOnTheModelShowsThePartPanelNearIt() throws IOException {
        // Fixed screen qualifiers give a known layout, so the panel's position can be worked out
        // below.
        RuntimeEnvironment.setQualifiers("w600dp-h900dp");
        MobileSurfaceActivity viewer = view(BrowsersTest.write(new File(documents, "bracket.stl"), "solid")).get();
        View panel = viewer.findViewById(R.id.partPanel);
        View surface = viewer.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap at (100, 300) in window
        // coordinates.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 300, 0));
        TestHost.settle();
        assertTrue(panel.isShown());
        assertEquals("bracket.stl", ((TextView) viewer.findViewById(R.id.partLabel)).getText().toString());
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) panel.getLayoutParams();
        View canvas = viewer.findViewById(R.id.partCanvas);
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        // The top margin is the tap's y taken into the canvas's coordinates plus 40: with the
        // canvas at window y c, it is 300 - c + 40, so with c = 0 it is 340.
        assertEquals(300 - at[1] + 40, place.topMargin);

        Button visibility = viewer.findViewById(R.id.partVisibilityButton);
        visibility.performClick();
        // The visibility button flips its label between Show and Hide.
        assertEquals("Show", visibility.getText().toString());
        visibility.performClick();
        assertEquals("Hide", visibility.getText().toString());
        View properties = viewer.findViewById(R.id.partProperties);
        clickButton(panel, "Properties");
        assertTrue(properties.isShown());
        // For this file the panel's volume reads Not Available.
        assertEquals("Not Available", ((TextView) viewer.findViewById(R.id.volumeValue)).getText().toString());
        clickButton(panel, "Isolate");
        clickButton(panel, "Parent");
        // After Isolate and then Parent, the properties view is hidden.
        assertFalse(properties.isShown());
    }

    /**
     * Finds the views under root that match the text and clicks the first; with none found, get
     * throws IndexOutOfBoundsException.
     */
    static void clickButton(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void aSevereMemoryTrimLeavesWithResult2AndTheBrowserAdvises() {
        ActivityController<MainActivity> main = BrowsersTest.start();
        ListView local = BrowsersTest.list(main.get(), MainActivity.LOCAL_INDEX, R.id.local_files);
        // Samples is a folder row in the Local list; opening it lists cube.obj, whose tap starts
        // the viewer intent read next.
        TestHost.tap(local, "Samples");
        TestHost.tap(local, "cube.obj");
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        MobileSurfaceActivity viewer = Robolectric.buildActivity(MobileSurfaceActivity.class, opened).setup().get();
        TestHost.settle();
        // TRIM_MEMORY_COMPLETE finishes the viewer with result code 2.
        viewer.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertTrue(viewer.isFinishing());
        assertEquals(2, shadowOf(viewer).getResultCode());

        // Handing result 2 back to MainActivity for the same intent makes it show an Out of Memory
        // dialog.
        shadowOf(main.get()).receiveResult(opened, 2, null);
        Dialog advice = TestHost.dialog();
        assertNotNull(advice);
        assertTrue(TestHost.texts(advice.getWindow().getDecorView()).contains("Out of Memory"));
    }

    @Test
    public void theViewerKeepsItsStateAcrossRecreation() throws IOException {
        File pdf = BrowsersTest.write(new File(documents, "views.pdf"), TWO_VIEWS);
        ActivityController<MobileSurfaceActivity> controller = view(pdf);
        // State before recreation: camera menu open with Captures animation, cutting-plane menu
        // open, and Y pressed twice so cutting_plane_y is 2.
        press(controller.get(), R.id.cameraMenuButton);
        press(controller.get(), R.id.capturesAnimateButton);
        press(controller.get(), R.id.cuttingPlaneMenuButton);
        press(controller.get(), R.id.cuttingPlaneYButton);
        press(controller.get(), R.id.cuttingPlaneYButton);

        // recreate destroys the activity and rebuilds it from saved state; no dialog comes back,
        // both menus reopen and the views spinner is filled again.
        controller.recreate();
        TestHost.settle();
        MobileSurfaceActivity viewer = controller.get();
        assertNull(TestHost.dialog());
        assertTrue(viewer.findViewById(R.id.cameraOptionsLayout).isShown());
        assertTrue(viewer.findViewById(R.id.cuttingPlaneOptionsLayout).isShown());
        Bundle state = saved(controller);
        assertEquals(2, state.getInt("cutting_plane_y"));
        assertEquals(AndroidReaderMobileSurfaceView.AnimationMode.Captures.ordinal(), state.getInt("mAnimateCamera"));
        Spinner views = viewer.findViewById(R.id.viewSpinner);
        assertEquals(3, views.getCount());
        // With one stream the file loads without asking, and Front sits at position 1 behind the
        // placeholder.
        assertEquals("Front", views.getItemAtPosition(1));
        assertTrue(viewer.findViewById(R.id.cuttingPlaneToggleButton).isEnabled());
    }

    /**
     * The adapter puts a placeholder row at position 0 and shifts the wrapped items up by one: two
     * names give a count of 3, and getItem(2) is wrapped item 1, Side.
     */
    @Test
    public void theViewsDropDownShiftsPositionsPastItsPlaceholder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayAdapter<String> names = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_dropdown_item, Arrays.asList("Front", "Side"));
        NothingSelectedSpinnerAdapter adapter = new NothingSelectedSpinnerAdapter(names, R.layout.contact_spinner_row_nothing_selected, activity);
        assertEquals(3, adapter.getCount());
        assertNull(adapter.getItem(0));
        assertEquals("Side", adapter.getItem(2));
        // The placeholder cannot be chosen, while the real rows can.
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        // Position 0 shows the placeholder layout's text, Views, and position 1 the wrapped first
        // item.
        assertEquals("Views", ((TextView) adapter.getView(0, null, null)).getText().toString());
        assertEquals("Front", ((TextView) adapter.getView(1, null, null)).getText().toString());
    }

    @Test
    public void partPropertiesAreShownInCentimetres() throws IOException {
        MobileSurfaceActivity viewer = view(BrowsersTest.write(new File(documents, "part.stl"), "solid")).get();
        // roundToDigits rounds to the given number of decimals: 3.14159 at 2 gives 3.14 and -1.456
        // at 1 gives -1.5; 1234.55 is compared with a small tolerance, since 1234.6 is not exact
        // as a double.
        assertEquals(3.14, MobileSurfaceActivity.roundToDigits(3.14159, 2), 0);
        assertEquals(-1.5, MobileSurfaceActivity.roundToDigits(-1.456, 1), 0);
        assertEquals(1234.6, MobileSurfaceActivity.roundToDigits(1234.55, 1), 1e-9);

        // In millimetres, the first value 2500 becomes 2.5 cm3 (1 cm3 = 1000 mm3) and the second,
        // 300, becomes 3.0 cm2 (1 cm2 = 100 mm2); the centre keeps its values rounded to two
        // decimals, and true shows PRECISE.
        viewer.onExchangePropertiesFound(2500, 300, 1.234, 0, -5, "Millimeter", true);
        assertEquals(Arrays.asList("3.0 cm2", "2.5 cm3", "(1.23 , 0.0 , -5.0)", "PRECISE"), properties(viewer));
        viewer.onExchangePropertiesFound(1, 1, 0, 0, 0, "Inch", false);
        // In inches, 1 in2 = 6.4516 cm2 shows as 6.45 and 1 in3 = 16.387 cm3 as 16.39; false shows
        // APPROXIMATION.
        assertEquals(Arrays.asList("6.45 cm2", "16.39 cm3", "(0.0 , 0.0 , 0.0)", "APPROXIMATION"), properties(viewer));
        viewer.onExchangePropertiesFound(0.5, 2, 0, 0, 0, "Meter", false);
        // In metres, 2 m2 × 10000 gives 20000.0 cm2 and 0.5 m3 × 1000000 gives 500000.0 cm3.
        assertEquals("20000.0 cm2", properties(viewer).get(0));
        assertEquals("500000.0 cm3", properties(viewer).get(1));
        viewer.onExchangePropertiesFound(7, 8, 0, 0, 0, "Furlong", true);
        // A unit it does not convert is shown unchanged, followed by the unit's own name.
        assertEquals(Arrays.asList("8.0 Furlong", "7.0 Furlong"), properties(viewer).subList(0, 2));
        viewer.onExchangePropertiesFound(-1, 8, 0, 0, 0, "Millimeter", true);
        // A negative first value makes area, volume and centre all read Not Available and hides
        // the accuracy label, even with the flag true.
        assertEquals(Arrays.asList("Not Available", "Not Available", "Not Available"), properties(viewer).subList(0, 3));
        assertFalse(viewer.findViewById(R.id.accuracyLabel).getVisibility() == View.VISIBLE);
    }

    static List<String> properties(MobileSurfaceActivity viewer) {
        // Reads the four property texts in the order area, volume, centre, accuracy.
        return Arrays.asList(((TextView) viewer.findViewById(R.id.areaValue)).getText().toString(),
                ((TextView) viewer.findViewById(R.id.volumeValue)).getText().toString(),
                ((TextView) viewer.findViewById(R.id.cogValue)).getText().toString(),
                ((TextView) viewer.findViewById(R.id.accuracyLabel)).getText().toString());
    }
}
