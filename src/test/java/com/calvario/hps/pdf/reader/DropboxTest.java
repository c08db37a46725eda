/*
 * Runs MainActivity's Dropbox tab end to end against DropboxServerStandIn, which serves a cache
 * folder's files as one account, and SignInStandIn, which completes sign-in. Each test begins
 * through linked, which presses the auth button, completes sign-in and pauses and resumes the
 * activity so the tab loads the root listing. The After method closes the server and resets
 * AuthActivity.result so a later test starts unlinked. Downloads land in one per-account folder
 * under 3DPDFReader/Dropbox in the files directory, which downloads returns.
 */
package com.calvario.hps.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.ListView;

import com.dropbox.core.android.AuthActivity;

import dropbox.standin.DropboxServerStandIn;
import dropbox.standin.SignInStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** The Dropbox tab against the stand-ins of Dropbox's servers and sign-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private File account;
    private DropboxServerStandIn server;
    private ActivityController<MainActivity> controller;

    @Before
    public void serveAnAccount() throws Exception {
        account = new File(context.getCacheDir(), "account");
        // The account has a folder with a nested subfolder, four model or PDF files at the root
        // and readme.txt, which the tab must not list.
        BrowsersTest.write(new File(account, "Projects/Gear.stl"), "solid gear");
        BrowsersTest.write(new File(account, "Projects/Old/shaft.obj"), "v 0 0 0");
        BrowsersTest.write(new File(account, "bracket.pdf"), "%PDF");
        BrowsersTest.write(new File(account, "Axle.step"), "ISO-10303-21;");
        BrowsersTest.write(new File(account, "Cover.stl"), "solid cover");
        BrowsersTest.write(new File(account, "readme.txt"), "text");
        server = new DropboxServerStandIn(account);
    }

    @After
    public void stop() {
        server.close();
        // AuthActivity.result is static, so clearing it keeps one test's sign-in from carrying
        // into the next.
        AuthActivity.result = null;
    }

    private MainActivity linked() {
        controller = BrowsersTest.start();
        MainActivity activity = controller.get();
        // Before linking, the tab shows "No account linked".
        assertEquals("No account linked", BrowsersTest.label(activity, MainActivity.DROPBOX_INDEX, R.id.dropbox_files_label));
        activity.findViewById(R.id.auth_button).performClick();
        SignInStandIn.complete(activity, server);
        // The sign-in result is picked up on resume, which then loads the root listing.
        controller.pause().resume();
        TestHost.settle();
        return activity;
    }

    private ListView dropbox(MainActivity activity) {
        return BrowsersTest.list(activity, MainActivity.DROPBOX_INDEX, R.id.dropbox_files);
    }

    @Test
    public void linkingListsTheAccountsRootFoldersFirst() {
        MainActivity activity = linked();
        // The folder comes first, then files by name ignoring case (Axle, bracket, Cover), and
        // readme.txt is left out.
        assertEquals(Arrays.asList("Projects", "Axle.step", "bracket.pdf", "Cover.stl"), TestHost.names(dropbox(activity)));
        assertEquals("", BrowsersTest.label(activity, MainActivity.DROPBOX_INDEX, R.id.dropbox_files_label));
    }

    private File downloads() {
        File[] accounts = new File(context.getFilesDir(), "3DPDFReader/Dropbox").listFiles();
        // Exactly one account folder must exist under Dropbox, or the caller's checks would be
        // ambiguous.
        assertEquals(1, accounts.length);
        return accounts[0];
    }

    /** What a pull on the list does. */
    private static void refresh(MainActivity activity) {
        ((SwipeRefreshLayout.OnRefreshListener) activity.getBrowser(MainActivity.DROPBOX_INDEX)).onRefresh();
        TestHost.settle();
    }

    private static String title(Dialog dialog) {
        // The first text in the dialog's view tree is its title.
        return TestHost.texts(dialog.getWindow().getDecorView()).get(0);
    }

    @Test
    public void foldersAreEnteredLeftAndRefreshed() throws IOException {
        MainActivity activity = linked();
        ListView list = dropbox(activity);
        TestHost.tap(list, "Projects");
        // The subfolder Old is listed before the file Gear.stl.
        assertEquals(Arrays.asList("Old", "Gear.stl"), TestHost.names(list));
        // The directory label shows the folder being browsed.
        assertEquals("Projects", BrowsersTest.label(activity, MainActivity.DROPBOX_INDEX, R.id.dropbox_directory));
        TestHost.tap(list, "Old");
        assertEquals(Arrays.asList("shaft.obj"), TestHost.names(list));

        // Back leaves Old and returns to Projects.
        activity.findViewById(R.id.dropbox_files_back_button).performClick();
        TestHost.settle();
        assertEquals(Arrays.asList("Old", "Gear.stl"), TestHost.names(list));
        BrowsersTest.write(new File(account, "Projects/Cam.obj"), "v 1 1 1");
        // A refresh reads the server again, so Cam.obj, added since, appears between Old and
        // Gear.stl.
        refresh(activity);
        assertEquals(Arrays.asList("Old", "Cam.obj", "Gear.stl"), TestHost.names(list));
        activity.findViewById(R.id.dropbox_files_back_button).performClick();
        TestHost.settle();
        // A second back returns to the account root, where Projects is first.
        assertEquals("Projects", TestHost.names(list).get(0));
    }

    @Test
    public void aFileIsDownloadedIntoTheDocumentsThenOpensAtOnce() {
        MainActivity activity = linked();
        ListView list = dropbox(activity);
        TestHost.tap(list, "Axle.step");
        // Tapping a file shows the "Downloading..." dialog.
        assertEquals("Downloading...", title(ShadowDialog.getLatestDialog()));
        File local = new File(downloads(), "Axle.step");
        // The local copy matches the account's file byte for byte.
        assertEquals("ISO-10303-21;", read(local));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The downloaded copy is opened by its local path.
        assertEquals(local.getPath(), opened.getData().getPath());

        // The Local tab showing the account's folder gets a new download without a refresh.
        ListView localList = BrowsersTest.list(activity, MainActivity.LOCAL_INDEX, R.id.local_files);
        TestHost.tap(localList, "Internal Documents");
        TestHost.tap(localList, "Dropbox");
        // Walks the Local tab into this account's download folder.
        TestHost.tap(localList, downloads().getName());
        assertEquals(Arrays.asList("Axle.step"), TestHost.names(localList));
        TestHost.tap(list, "Cover.stl");
        // Cover.stl appears in the open Local list as soon as its download ends.
        assertEquals(Arrays.asList("Axle.step", "Cover.stl"), TestHost.names(localList));
        // Takes the intent that opened Cover.stl, so the check below reads the next one.
        shadowOf(activity).getNextStartedActivity();

        int dialogs = ShadowDialog.getShownDialogs().size();
        TestHost.tap(list, "Axle.step");
        // A file already downloaded opens again with no new download dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(local.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
    }

    /**
     * Returns null on failure, so a missing file fails an equality check instead of throwing.
     */
    static String read(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    public void selectedEntriesDownloadTogetherAndTrashKeepsThemListed() {
        MainActivity activity = linked();
        ListView list = dropbox(activity);
        BrowsersTest.longPress(list, "Projects");
        // In selection mode a tap adds Axle.step to the selection rather than opening it.
        TestHost.tap(list, "Axle.step");
        Menu menu = BrowsersTest.menu(activity);
        menu.performIdentifierAction(R.id.action_download, 0);
        assertEquals("Downloading...", title(ShadowDialog.getLatestDialog()));
        TestHost.settle();
        // The progress dialog is gone once every download has finished.
        assertNull(TestHost.dialog());
        File root = downloads();
        assertEquals("solid gear", read(new File(root, "Projects/Gear.stl")));
        // A selected folder is downloaded with all its contents, keeping the subfolder layout.
        assertEquals("v 0 0 0", read(new File(root, "Projects/Old/shaft.obj")));
        assertEquals("ISO-10303-21;", read(new File(root, "Axle.step")));
        assertFalse(menu.findItem(R.id.action_trash).isVisible());

        BrowsersTest.longPress(list, "Axle.step");
        // The selection of Axle.step survives the activity being rebuilt.
        controller.recreate();
        TestHost.settle();
        list = dropbox(controller.get());
        BrowsersTest.menu(controller.get()).performIdentifierAction(R.id.action_trash, 0);
        TestHost.settle();
        // Trash deletes only the downloaded copy; the account's file remains.
        assertFalse(new File(root, "Axle.step").exists());
        assertTrue(new File(account, "Axle.step").exists());
        // The Dropbox listing still shows Axle.step, since the remote file was not touched.
        assertEquals(Arrays.asList("Projects", "Axle.step", "bracket.pdf", "Cover.stl"), TestHost.names(list));
        assertNull(TestHost.dialog());
    }

    /** Long-presses the first name, then taps the others, as a user selects them. */
    private static void select(ListView list, String... names) {
        // The long press starts selection mode, so the following taps add rows instead of opening
        // them.
        BrowsersTest.longPress(list, names[0]);
        for (int i = 1; i < names.length; i++) {
            int row = TestHost.names(list).indexOf(names[i]);
            // The row index doubles as the id.
            list.performItemClick(null, row, row);
        }
    }

    @Test
    public void aLargeSelectionDownloadsWholeEvenWhenTheAppIsLeftMeanwhile() throws IOException {
        // Fourteen names: ten generated parts plus the four root entries copied into slots 10 to
        // 13.
        String[] names = new String[14];
        for (int i = 0; i < 10; i++) {
            names[i] = "part" + i + ".stl";
            BrowsersTest.write(new File(account, names[i]), "solid " + i);
        }
        System.arraycopy(new String[] {"Projects", "Axle.step", "bracket.pdf", "Cover.stl"}, 0, names, 10, 4);
        MainActivity activity = linked();
        select(dropbox(activity), names);
        BrowsersTest.menu(activity).performIdentifierAction(R.id.action_download, 0);
        // The activity is paused, saves state and is stopped while the batch runs, as when the
        // user leaves the app.
        controller.pause().saveInstanceState(new Bundle()).stop();
        TestHost.settle();
        // No dialog is left, and every file was still written in full.
        assertNull(TestHost.dialog());
        File root = downloads();
        for (int i = 0; i < 10; i++) {
            assertEquals("solid " + i, read(new File(root, names[i])));
        }
        assertEquals("solid cover", read(new File(root, "Cover.stl")));
    }

    @Test
    public void cancelStopsTheDownloadsOnScreenAfterEarlierOnesFinished() throws IOException {
        // Large enough that the batch is still under way when Cancel is pressed.
        java.nio.file.Files.write(new File(account, "Cover.stl").toPath(), new byte[32 << 20]);
        MainActivity activity = linked();
        ListView list = dropbox(activity);
        // Axle.step is downloaded on its own first and finishes before the batch starts.
        TestHost.tap(list, "Axle.step");
        select(list, "Cover.stl", "bracket.pdf");
        BrowsersTest.menu(activity).performIdentifierAction(R.id.action_download, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.settle();
        assertNull(TestHost.dialog());
        // After Cancel no dialog remains and bracket.pdf was never written.
        assertFalse(new File(downloads(), "bracket.pdf").exists());
    }

    @Test
    public void unlinkingStaysUnlinked() {
        MainActivity activity = linked();
        // Pressing the auth button while linked unlinks the account.
        activity.findViewById(R.id.auth_button).performClick();
        TestHost.settle();
        assertEquals("No account linked", BrowsersTest.label(activity, MainActivity.DROPBOX_INDEX, R.id.dropbox_files_label));
        // A full stop and restart does not link the account again.
        controller.pause().stop().restart().start().resume();
        TestHost.settle();
        assertEquals("No account linked", BrowsersTest.label(activity, MainActivity.DROPBOX_INDEX, R.id.dropbox_files_label));
    }

    @Test
    public void withoutTheServerRefreshAndDownloadEndInANetworkError() {
        MainActivity activity = linked();
        // With the server closed, every request fails.
        server.close();
        refresh(activity);
        Dialog error = TestHost.dialog();
        assertNotNull(error);
        // The refresh ends in a dialog titled "Network Error:".
        assertEquals("Network Error:", title(error));
        error.dismiss();

        // Tapping a file to download it fails the same way.
        TestHost.tap(dropbox(activity), "Cover.stl");
        error = TestHost.dialog();
        assertNotNull(error);
        assertEquals("Network Error:", title(error));
        // Passes if the Dropbox folder is empty or lacks Cover.stl; the short-circuit skips
        // downloads, which asserts one account folder, when nothing was created.
        assertFalse(new File(context.getFilesDir(), "3DPDFReader/Dropbox").list().length > 0
                && new File(downloads(), "Cover.stl").exists());
    }

    @Test
    public void searchAlsoListsMatchingDropboxFiles() throws IOException {
        // A local document whose name also contains "gear".
        BrowsersTest.write(new File(context.getFilesDir(), "3DPDFReader/gear_box.obj"), "v");
        MainActivity activity = linked();
        ScreensTest.open(activity, R.id.toolbar, R.id.action_search);
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("gEaR", false);
        TestHost.settle();
        ListView results = activity.findViewById(R.id.search_files);
        // Both files match "gEaR" ignoring case, one from the Dropbox account and one from local
        // documents.
        assertEquals(Arrays.asList("Gear.stl", "gear_box.obj"), TestHost.names(results));
        TestHost.tap(results, "Gear.stl");
        TestHost.settle();
        // Opening the Dropbox result opens a local copy whose path keeps the remote folder, ending
        // in /Projects/Gear.stl.
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().getPath().endsWith("/Projects/Gear.stl"));
    }
}
