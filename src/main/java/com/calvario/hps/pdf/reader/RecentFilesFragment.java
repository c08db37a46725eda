package com.calvario.hps.pdf.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Provides a list of files that were recently opened.
 */
public class RecentFilesFragment extends CADFileBrowser implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    // String keys for saved preferences
    private static final String PREFS_NAME = "RECENT_FILES_PREFS";

    private int mActiveSearchIndex;
    private CADFileAdapter mAdapter;
    private ListView mFileList;
    private boolean mAsyncTasksQueued = false;
    /**
     * Passed to mAdapter as its list. The mFiles.size() checks made right after
     * mAdapter.add/remove/clear rely on the two being the same list.
     */
    private Vector<CADFile> mFiles = new Vector<CADFile>();
    private Vector<LocalCADFile> mSelectedFiles = new Vector<LocalCADFile>();
    /**
     * Holds list positions kept in step with mSelectedFiles; both are added, removed and cleared
     * together. onSaveInstanceState persists the positions, so they only stay valid while the list
     * order is unchanged.
     */
    private Vector<Integer> mSelectedIndices = new Vector<Integer>();

    private TextView mLabel;
    private LinearLayout mBackdrop;

    // A flag for saving fragment state
    private boolean mSelectionEnabled = false;

    /**
     * Static so that setMostRecentFile, which has no fragment instance, can flag a reload. The
     * next onResume or setMenuVisibility(true) rebuilds the list from preferences and clears the
     * flag.
     */
    private static boolean mReloadNeeded = false;

    /**
     * Stores the saved instance of the fragment in order to restore state
     * correctly.
     */
    private Bundle mSavedInstanceState = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mSavedInstanceState = savedInstanceState;
        ViewerUtils.LoadNativeLibs();

        //Set HOOPS font directory
        MobileApp.setFontDirectory(ViewerUtils.getFontsDir(this.getActivity()));

        // Choose a layout depending on whether we're in landscape or portrait
        // mode
        View recentFilesView;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            recentFilesView = inflater.inflate(R.layout.recent_files, null);

        } else {
            recentFilesView = inflater.inflate(R.layout.recent_files_landscape, null);
        }

        // Setup the list view
        mFileList = (ListView) recentFilesView.findViewById(R.id.recent_files);
        mAdapter = new CADFileAdapter(getActivity(), mFiles);

        mFileList.setOnItemClickListener(this);

        // Setup the information label
        mLabel = (TextView) recentFilesView.findViewById(R.id.recent_files_label);
        mBackdrop = (LinearLayout) recentFilesView.findViewById(R.id.recent_files_backdrop);

        mFileList.setAdapter(mAdapter);
        mFileList.setOnItemLongClickListener(this);

        return recentFilesView;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
        // Enter selection mode.
        mainActivity.initiateSelectionMode();
        changeSelectionAtPosition(position, true);
        return true;
    }

    /**
     * Enables or disables selection mode for this browser.
     * @param enabled
     */
    @Override
    public void setSelectionModeEnabled(boolean enabled) {
        mSelectionEnabled = enabled;

        // If we're exiting selection mode, empty all the selections.
        if (!mSelectionEnabled) {
            for (LocalCADFile file : mSelectedFiles) {
                file.selected = false;
            }
            mSelectedFiles.clear();
            mSelectedIndices.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks the selected files against the managed paths.
     * @return true if any selected file lies outside the managed paths (which pathInManagedPath
     *         reports as true), false otherwise.
     */
    @Override
    public boolean selectionContainsUnmanagedItems() {
        for (LocalCADFile file : mSelectedFiles) {
            String path = file.getFullPath();
            boolean inFolder = ViewerUtils.pathInManagedPath(getActivity(), path);
            if (inFolder) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove all selected items from the Recent Files browser.
     */
    @Override
    public void deleteSelectedItems() {
        for (LocalCADFile file : mSelectedFiles) {

            String fullPath = ViewerUtils.getFullPath(file.handle);
            // Takes the parent directory, e.g. "/a/b/c.pdf" gives "/a/b". Files directly in the
            // samples directory are only deselected, not deleted from disk, but they still leave
            // the list and lose their preview.
            String deletePath = fullPath.substring(0, fullPath.lastIndexOf('/'));

            if (deletePath.equals(ViewerUtils.getSamplesDir(this.getActivity()))) {
                file.selected = false;
            } else if (file.handle.exists()) {
                ViewerUtils.deleteFileRecursive(file.handle, true);
            }

            // Delete the preview image of the removed file.
            ViewerUtils.deletePreviewImage(fullPath);

            // Refresh the file list.
            mAdapter.remove(file);
            saveFilesToPrefs(getActivity(), mFiles);
            // Once the last entry is gone, the backdrop label replaces the list.
            if (mFiles.size() == 0) {
                mLabel.setText("No recent files");
                mBackdrop.setVisibility(View.VISIBLE);
                mFileList.setVisibility(View.GONE);
            }
        }

        // Clear the list of selected files
        mSelectedFiles.clear();
        mSelectedIndices.clear();

        // Make sure changes are reflected in the adapter
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Records the current state of selections for recovery later.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("selectionEnabled", mSelectionEnabled);
        // Writes keys selectedIndex0, selectedIndex1, ... with no gaps. onResume reads them until
        // the first missing key, so a gap would end the restore early.
        for (Integer i = 0; i < mSelectedIndices.size(); i++) {
            savedInstanceState.putInt("selectedIndex" + i.toString(), mSelectedIndices.get(i));
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        // setMenuVisibility can run before the fragment is attached; there is no activity then,
        // and the views may not exist yet.
        if (getActivity() == null) {
            return;
        }

        // Reload the file list if needed.
        if (visible && mReloadNeeded) {
            Vector<CADFile> savedFiles = getFilesFromPrefs(getActivity());
            mAdapter.clear();
            for (CADFile file : savedFiles) {
                mAdapter.add(file);
            }

            if (mFiles.size() == 0) {
                mBackdrop.setVisibility(View.VISIBLE);
                mFileList.setVisibility(View.GONE);
                mLabel.setText("No recent files");
            } else {
                mBackdrop.setVisibility(View.GONE);
                mFileList.setVisibility(View.VISIBLE);
            }

            mReloadNeeded = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Vector<CADFile> savedFiles = getFilesFromPrefs(getActivity());

        // getFilesFromPrefs skips files that no longer exist. An empty result therefore covers
        // both "never saved" and "all saved files are gone".
        if (savedFiles.size() == 0) {
            // If we don't have a list of saved files, we need to create one

            SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); // Get
            // saved
            // preferences
            mAsyncTasksQueued = prefs.getBoolean("asyncTasksQueued", false);

            // The flag is kept in preferences, so the populate task runs at most once until
            // onDestroy resets it. Without it, every resume with an empty list would start another
            // scan.
            if (!mAsyncTasksQueued) {
                // Populate the list of files if we don't have any and if we
                // haven't asked for one yet.
                mBackdrop.setVisibility(View.VISIBLE);
                mFileList.setVisibility(View.GONE);
                mLabel.setText("Loading...");
                new PopulateAsyncTask(getActivity()).execute();
                mAsyncTasksQueued = true;

                // Store that we've asked for a file list

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("asyncTasksQueued", mAsyncTasksQueued);
                editor.commit(); // Apply changes
            } else {
                // If we queued an async task to create a file list already and
                // still don't have anything, we don't have any recent files.
                mBackdrop.setVisibility(View.VISIBLE);
                mFileList.setVisibility(View.GONE);
                mLabel.setText("No recent files");
            }
        } else if (mFiles.size() == 0 || mReloadNeeded) {
            // If we have a list of saved files, but no current entries, display
            // them right away.
            mBackdrop.setVisibility(View.GONE);
            mFileList.setVisibility(View.VISIBLE);

            mAdapter.clear();

            for (CADFile file : savedFiles) {
                mAdapter.add(file);
            }
        }

        // Cleared after either branch, so a later setMenuVisibility(true) does not reload again.
        mReloadNeeded = false;

        if (mSavedInstanceState != null) {
            mSelectionEnabled = mSavedInstanceState.getBoolean("selectionEnabled", false);

            if (mSelectionEnabled) {
                Integer curOffset = 0;
                while (true) {
                    // A missing key reads as -1 and ends the loop; real positions are never
                    // negative.
                    Integer indexToSelect = mSavedInstanceState.getInt("selectedIndex" + curOffset.toString(), -1);
                    if (indexToSelect == -1) {
                        break;
                    }
                    // Goes through the notifying overload, so restored selections also reach the
                    // Dropbox and Local browsers. The positions assume the list has the same order
                    // as when the state was saved.
                    changeSelectionAtPosition(indexToSelect, true);
                    curOffset++;
                }
                mAdapter.notifyDataSetChanged();
            }

            mSavedInstanceState = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reset the flag so a file list is requested again next time

        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); // Get
        // saved
        // preferences

        SharedPreferences.Editor editor = prefs.edit();
        // Reset so that the next instance runs the populate task again if no saved files exist.
        editor.putBoolean("asyncTasksQueued", false);
        editor.commit(); // Apply changes
    }


    /**
     * Searches the files of this browser for names containing the query.
     * @param s The search string/query to match against file names.
     * @param searchIndex The identifier for this search.
     * @param delegate The object that is managing this search.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void searchStarted(String s, int searchIndex, SearchDelegate delegate) {
        // The file names are lowercased in SearchAsyncTask as well, so matching ignores case; the
        // default locale is used for both.
        s = s.toLowerCase();
        // A running SearchAsyncTask compares its own index with this one and stops once a newer
        // search has started.
        mActiveSearchIndex = searchIndex;
        new SearchAsyncTask(s, searchIndex, delegate).execute();
    }

    /**
     * Called when the search ends.
     */
    @Override
    public void searchEnded() {}

    /**
     * Direct changes to selections.
     *
     * @param position
     *            The index being changed.
     * @param newSelectionState
     *            The new state of the index.
     */
    private void changeSelectionAtPosition(int position, boolean newSelectionState) {
        changeSelectionAtPosition(position, newSelectionState, true);
    }

    /**
     * notifyOthers is false when the change comes from another browser through
     * changeFileSelection. Passing true there would bounce the change straight back to the browser
     * that sent it.
     */
    private void changeSelectionAtPosition(int position, boolean newSelectionState, boolean notifyOthers) {
        LocalCADFile file = (LocalCADFile) mAdapter.getItem(position);
        file.selected = newSelectionState;

        // When this browser triggers a change, notify the other browsers
        // for consistency.
        if (notifyOthers) {
            // The other browsers identify the file by its full path, not by this object.
            String filePath = ViewerUtils.getFullPath(file.handle);
            ((DropboxFilesFragment) mainActivity.getBrowser(MainActivity.DROPBOX_INDEX)).changeFileSelection(filePath, file.selected);
            ((LocalFilesFragment) mainActivity.getBrowser(MainActivity.LOCAL_INDEX)).changeFileSelection(filePath, file.selected);
        }

        // Update the record of the selections
        boolean contains = mSelectedFiles.contains(file);
        // Records change only when the state actually flips, so selecting the same position twice
        // adds no duplicates.
        if (file.selected && !contains) {
            mSelectedFiles.add(file);
            mSelectedIndices.add(position);
        } else if (!file.selected && contains) {
            mSelectedFiles.remove(file);
            // The cast to Integer picks Vector.remove(Object), which removes the stored position
            // value; remove(int) would remove whatever sits at that index instead.
            mSelectedIndices.remove((Integer) position);
        }

        // Refresh the adapter to get the UI to update
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 2 from the viewer started in launchViewerForFile is handled; it shows
        // the memory advice dialog.
        if (resultCode == ViewerUtils.OUT_OF_MEMORY) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this.getContext());

            dialog.setCancelable(false);
            dialog.setTitle("Out of Memory");
            dialog.setMessage("To minimize memory usage open the settings panel and disable anti-aliasing along with all visual effects. Selecting a render mode without shading enabled may also help.");

            dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {}
            });

            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Launches the standard viewer to display the file.
     *
     * @param file
     *            The file to display.
     */
    @Override
    public void launchViewerForFile(CADFile file) {
        LocalCADFile cadFile = (LocalCADFile) file;

        Intent i = new Intent(getActivity(), MobileSurfaceActivity.class);
        i.setData(Uri.fromFile(cadFile.handle));

        startActivityForResult(i, 0);
    }

    /**
     * Adds an item to the list of files, while ensuring the operation is safe
     * performed on the UI thread.
     *
     * @param file
     *            The file to add.
     */
    private void addNewFile(final LocalCADFile file) {
        // Called from PopulateAsyncTask.doInBackground on a worker thread. The adapter and views
        // may only be changed on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the first entry, the list replaces the backdrop.
                if (mFiles.size() == 0) {
                    mBackdrop.setVisibility(View.GONE);
                    mFileList.setVisibility(View.VISIBLE);
                }

                mAdapter.add(file); // Add model item to list
                mAdapter.notifyDataSetChanged(); // Notify adapter that items
                // changed

                saveFilesToPrefs(getActivity(), mFiles);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        if (mSelectionEnabled) {
            LocalCADFile file = (LocalCADFile) mAdapter.getItem(position);
            changeSelectionAtPosition(position, !file.selected);
        } else {
            launchViewerForFile((CADFile) view.getTag());
        }
    }

    /**
     * Populates the list of files based on previously opened files.
     */
    private class PopulateAsyncTask extends AsyncTask<String, Void[], Boolean> {

        // Context needed for the documents directories
        private Context mContext;

        public PopulateAsyncTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            // Check if we have a list of previously opened files

            Vector<CADFile> savedFiles = getFilesFromPrefs(getActivity());

            // Existing saved entries are re-added in their stored order. With none saved, the list
            // is seeded with every supported file in the internal documents folder and, when
            // usable, the external one.
            if (savedFiles.size() > 0) {

                for (int i = 0; i < savedFiles.size(); i++) {
                    LocalCADFile file = (LocalCADFile) savedFiles.get(i);
                    if (file.handle.exists()) {
                        addNewFile(file);
                    }
                }
            } else {
                // If not, create an initial list of all files

                ArrayList<File> files = new ArrayList<File>();

                ViewerUtils.getSupportedFilesInDirectory(ViewerUtils.getInternalDocumentsPath(mContext), true, files);
                for (File file : files) {
                    addNewFile(new LocalCADFile(mContext, file));
                }

                if (ViewerUtils.canUseExternalStorage(mContext)) {
                    // Drop the internal files so they are not added twice
                    files.clear();
                    ViewerUtils.getSupportedFilesInDirectory(ViewerUtils.getExternalDocumentsPath(), true, files);
                    for (File file : files) {
                        addNewFile(new LocalCADFile(mContext, file));
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Update the GUI if we haven't received anything

            if (mFiles.size() == 0) {
                mBackdrop.setVisibility(View.VISIBLE);
                mFileList.setVisibility(View.GONE);

                mLabel.setText("No recent files");
            }
        }
    }

    /**
     * Handles changes to a file's selection state, checking whether the file is
     * handled by the object and implementing the change if it is.
     *
     * @param fileName
     *            Key for identifying the file whose selection state has
     *            changed.
     * @param selection
     *            New state of whether the file is selected.
     * @return True if this instance changes any values, false otherwise.
     */
    public boolean changeFileSelection(String fileName, boolean selection) {
        boolean foundPath = false;
        File newFile = new File(fileName);
        for (int i = 0; i < mFiles.size(); i++) {

            LocalCADFile savedFile = (LocalCADFile) mFiles.get(i);
            String fullPath = ViewerUtils.getFullPath(savedFile.handle);

            // If the file is in a folder that matches the one that changed,
            // treat it as if the file changed.
            if (newFile.isDirectory() && (fullPath + "/").startsWith(fileName + "/")) {
                // No notification: the change came from another browser.
                changeSelectionAtPosition(i, selection, false);
                foundPath = true;
            } else if (fullPath.equals(fileName)) {
                changeSelectionAtPosition(i, selection, false);
                foundPath = true;
            }
        }

        if (foundPath) {
            mAdapter.notifyDataSetChanged();
        }

        return foundPath;
    }

    /**
     * Sets the most recently opened file.
     *
     * @param context
     *            The application context.
     * @param fileName
     *            The name of the new file with the most recent access.
     */
    public static void setMostRecentFile(Context context, String fileName) {
        File newFile = new File(fileName);

        // Only files that exist and can be opened are recorded.
        if (!newFile.exists() || !ViewerUtils.canOpenFile(fileName, false)) {
            return;
        }

        Vector<CADFile> savedFiles = getFilesFromPrefs(context);

        // Remove duplicates

        for (int i = 0; i < savedFiles.size(); i++) {
            LocalCADFile savedFile = (LocalCADFile) savedFiles.get(i);
            if (ViewerUtils.getFullPath(savedFile.handle).equals(ViewerUtils.getFullPath(newFile))) {
                savedFiles.remove(i);
                break;
            }
        }

        // The list runs most recent first; opening a in [b, a, c] gives [a, b, c].
        savedFiles.insertElementAt(new LocalCADFile(context, newFile), 0);

        // Save changes

        saveFilesToPrefs(context, savedFiles);
        mReloadNeeded = true;
    }

    /**
     * Generates a list of files from the stored preferences. Files that no
     * longer exist are skipped.
     *
     * @param context
     *            The context to be used for retrieving preferences.
     * @return A list of previously opened files, empty if none have been
     *         stored.
     */
    private static Vector<CADFile> getFilesFromPrefs(Context context) {
        // Saved preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Vector<CADFile> files = new Vector<CADFile>();

        // The returned list can be shorter than numFiles, because paths that no longer exist are
        // skipped.
        int numFiles = prefs.getInt("numFiles", 0);

        for (int i = 0; i < numFiles; i++) {
            File file = new File(prefs.getString("file" + Integer.toString(i), ""));
            if (file.exists()) {
                files.add(new LocalCADFile(context, file));
            }
        }

        return files;
    }

    /**
     * Saves a list of opened files to the device.
     *
     * @param context
     *            The context to use when saving.
     * @param files
     *            The list of files to save to the device.
     */
    private static void saveFilesToPrefs(Context context, Vector<CADFile> files) {
        // Saved preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Clearing first keeps no stale keys from a longer earlier list, e.g. file4 after
        // shrinking from five files to three.
        editor.clear();

        // Store the number of files and their paths

        editor.putInt("numFiles", files.size());

        for (int i = 0; i < files.size(); i++) {
            LocalCADFile file = (LocalCADFile) files.get(i);
            // Stored as file0..file(n-1) in list order, with file0 the most recent, alongside
            // numFiles.
            editor.putString("file" + Integer.toString(i), ViewerUtils.getFullPath(file.handle));
        }

        editor.commit(); // Apply changes
    }

    private class SearchAsyncTask extends AsyncTask<String, Void[], Boolean> {

        private SearchDelegate mDelegate;
        private String mSearchString;
        private int mSearchIndex;

        public SearchAsyncTask(String searchString, int searchIndex, SearchDelegate delegate) {
            this.mSearchIndex = searchIndex;
            this.mSearchString = searchString;
            this.mDelegate = delegate;
        }

        @Override
        protected Boolean doInBackground(String... paths) {

            // A copy, since the UI thread may add or remove entries while this runs.
            for (CADFile file : new Vector<CADFile>(mFiles)) {

                // Cancel if we need to start up a new search.
                if (mSearchIndex != mActiveSearchIndex) {
                    return false;
                }

                if (file.getName().toLowerCase().contains(mSearchString)) {

                    // Execute on the UI thread to avoid issues.
                    getActivity().runOnUiThread(new SearchMatchFoundRunnable(file, mSearchIndex, mDelegate, RecentFilesFragment.this));
                }
            }

            // Only execute this once the entire list has been searched.
            getActivity().runOnUiThread(new SearchFinishedRunnable(mSearchIndex, mDelegate, RecentFilesFragment.this));

            return true;
        }

        @Override
        protected void onPostExecute(Boolean canceled) {

        }
    }
}
