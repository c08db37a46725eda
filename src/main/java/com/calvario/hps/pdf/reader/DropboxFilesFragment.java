/*
 * Browses a linked Dropbox account one remote folder at a time, downloads files or whole folders
 * into a local mirror named after the account id, opens them in the viewer, and searches the
 * account by file name. Network calls run in AsyncTask subclasses, on Honeycomb and later through
 * one single-thread executor, so account lookup, listing, search and downloads run one after
 * another. Background results reach the UI through runOnUiThread or onPostExecute, which edit the
 * shared mFiles list behind the adapter. onResume finds an access token, builds the static client
 * and fetches the account id; setLoggedIn then restores saved state or starts a listing.
 * stopRunningTasks cancels account, listing and search work before navigation, search or viewing,
 * and selection is mirrored to the recent and local browsers by local path.
 */
package com.calvario.hps.pdf.reader;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The fragment is its own click, item click, long click and pull-to-refresh listener; onCreateView
 * and onStart attach it to the views.
 */
public class DropboxFilesFragment extends CADFileBrowser implements View.OnClickListener, ListView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ListView.OnItemLongClickListener {

    /**
     * Walks the whole account tree depth first from the root, posts each openable file whose
     * lowercased name contains the search string to the delegate on the UI thread, then posts a
     * finish notice. Folder listings are kept in a cache keyed by remote path so a following
     * search can skip the network.
     */
    private class SearchAsyncTask extends AsyncTask<String, Void, Boolean> {
        private Context mContext;
        private String mSearchString;
        private int mSearchIndex;
        private SearchDelegate mDelegate;
        /**
         * Public so searchStarted can hand the cache to the next task. It maps a remote folder
         * path to the folders and openable files in it; stopRunningTasks nulls the task, so after
         * searchEnded the next search starts with an empty map.
         */
        public LinkedHashMap<String, Vector<DropboxCADFile>> mSearchFiles;

        /**
         * searchString must already be lowercase, as searchStarted passes it; searchIndex is
         * handed back with every match so the delegate can tell which search the results belong
         * to.
         */
        public SearchAsyncTask(Context context, String searchString, int searchIndex, LinkedHashMap<String, Vector<DropboxCADFile>> cachedFiles, SearchDelegate delegate) {
            mContext = context;
            mSearchIndex = searchIndex;
            mSearchString = searchString;
            mDelegate = delegate;
            mSearchFiles = cachedFiles;
        }

        /**
         * Uses the cached listing of dir when present; otherwise lists dir from Dropbox, keeps
         * folders and openable files, and recurses into each folder as it is met. Cancellation is
         * checked on entry and for each cached entry, so a cancel unwinds the recursion quickly.
         */
        private void lookForFiles(String dir) {
            if (isCancelled())
                return;
            try {
                // Child paths are built without a doubled slash: root plus "Docs" gives "/Docs",
                // and "/Docs" plus "Sub" gives "/Docs/Sub".
                boolean isRoot = dir.equals(ROOT_DIR);
                Vector<DropboxCADFile> dirFiles = mSearchFiles.get(dir);
                if (dirFiles != null) {
                    for (DropboxCADFile file : dirFiles) {
                        if (isCancelled())
                            return;
                        if (file.isDir) {
                            String path = isRoot ? dir + file.fileName : dir + "/" + file.fileName;
                            lookForFiles(path);
                        } else {
                            // Cached entries were filtered to folders and openable files when
                            // first listed, so no file-type check is needed here.
                            if (file.fileName.toLowerCase().contains(mSearchString)) {
                                getActivity().runOnUiThread(new SearchMatchFoundRunnable(file, mSearchIndex, mDelegate, DropboxFilesFragment.this));
                            }
                        }
                    }
                } else {
                    dirFiles = new Vector<DropboxCADFile>();
                    // The Dropbox API names the root folder with an empty path rather than "/".
                    ListFolderResult result = mDBClient.files().listFolder(isRoot ? "" : dir);
                    // Local copies live under the documents path, then the account id, then the
                    // remote path; an entry whose copy exists is marked with it so the search
                    // result opens without a download.
                    String userDownloadDir = ViewerUtils.getDropboxDocumentsPath(mContext) + "/" + mUserIDName;
                    String containingDir;
                    if (isRoot)
                        containingDir = userDownloadDir;
                    else
                        containingDir = userDownloadDir + "/" + dir;
                    for (Metadata ent : result.getEntries()) {
                        String fileName = ent.getName();
                        DropboxCADFile dropFile = new DropboxCADFile(mContext, dir, ent, null, null);
                        File localFile = new File(containingDir, dropFile.fileName);
                        if (localFile.exists())
                            dropFile.localFile = localFile;
                        if (ent instanceof FolderMetadata) {
                            // Folders are stored too, so a later cached walk can recurse through
                            // them.
                            dirFiles.add(dropFile);
                            String path = isRoot ? dir + fileName : dir + "/" + fileName;
                            // The subfolder is searched before this folder's listing is stored,
                            // which makes the walk depth first.
                            lookForFiles(path);
                        } else {
                            if (ViewerUtils.canOpenFile(fileName, false)) {
                                dirFiles.add(dropFile);
                                if (fileName.toLowerCase().contains(mSearchString)) {
                                    getActivity().runOnUiThread(new SearchMatchFoundRunnable(dropFile, mSearchIndex, mDelegate, DropboxFilesFragment.this));
                                }
                            }
                        }
                    }
                    // Stored only after the whole listing loop; subfolders whose recursive call
                    // returned early on a cancel stay uncached and are listed on the next search.
                    mSearchFiles.put(dir, dirFiles);
                }
            } catch (DbxException e) {
                // A failed listing is logged and left out of the cache, and the walk carries on
                // with the caller's next entry.
                Log.e(TAG, "SearchAsyncTask::doInBackground: " + e.getMessage());
            }
        }

        @Override
        protected Boolean doInBackground(String... dir) {
            // The varargs are ignored. The finish notice is posted even when the walk stopped on a
            // cancel, so the delegate always learns that this search index is done.
            lookForFiles(ROOT_DIR);
            getActivity().runOnUiThread(new SearchFinishedRunnable(mSearchIndex, mDelegate, DropboxFilesFragment.this));
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

        @Override
        protected void onCancelled(Boolean result) {
        }
    }

    /**
     * Lists one remote folder and merges it into the shown list: names already shown are kept as
     * they are, new names are inserted through addFile, and shown names missing from the listing
     * are removed through removeFile. Progress is reported per entry.
     */
    private class PopulateAsyncTask extends AsyncTask<String, Void, Boolean> {
        private Context mContext;
        private String mDirectory;
        /**
         * Snapshot of the shown list keyed by file name, built on the UI thread when the task is
         * created; after the merge loop it holds only names that disappeared remotely.
         */
        private HashMap<String, DropboxCADFile> previouslyFoundFiles = new HashMap<String, DropboxCADFile>();
        private boolean failed = false;

        /**
         * previouslyFound is mFiles, whose entries are all DropboxCADFile instances; if two share
         * a name, the later one wins the key.
         */
        public PopulateAsyncTask(Context context, String directory, Vector<CADFile> previouslyFound) {
            mContext = context;
            mDirectory = directory;
            for (CADFile file : previouslyFound)
                previouslyFoundFiles.put(file.getName(), (DropboxCADFile)file);

        }

        @Override
        protected Boolean doInBackground(String... dir) {
            // Lets a task cancelled while still queued return before any network call.
            if(isCancelled())
                return false;
            try {
                ListFolderResult result = mDBClient.files().listFolder(mDirectory.equals(ROOT_DIR) ? "" : mDirectory);
                int curItem = 1;
                for (Metadata ent : result.getEntries()) {
                    if(isCancelled())
                        return false;
                    // Folders are kept so the user can navigate into them; plain files only when
                    // the viewer can open them.
                    if (ent instanceof FolderMetadata || ViewerUtils.canOpenFile(ent.getName(), false)) {
                        DropboxCADFile dropFile = new DropboxCADFile(mContext, mDirectory, ent, null, null);
                        String firstDirToCheck;
                        String secondDirToCheck;
                        // The active storage is checked first and the other second, so a copy
                        // downloaded before a storage switch still shows as local. With external
                        // storage in use, a file in "/Docs" is looked for in the external mirror's
                        // Docs folder, then the internal one.
                        if(ViewerUtils.isUsingExternalStorage(mContext)) {
                            firstDirToCheck = ViewerUtils.getExternalDropboxDocumentsPath() + "/" + mUserIDName;
                            secondDirToCheck = ViewerUtils.getInternalDropboxDocumentsPath(mContext) + "/" + mUserIDName;
                        }
                        else {
                            secondDirToCheck = ViewerUtils.getExternalDropboxDocumentsPath() + "/" + mUserIDName;
                            firstDirToCheck = ViewerUtils.getInternalDropboxDocumentsPath(mContext) + "/" + mUserIDName;
                        }
                        String containingDir;
                        if(mDirectory.equals(ROOT_DIR))
                            containingDir = firstDirToCheck;
                        else
                            containingDir = firstDirToCheck + "/" + mDirectory;
                        File localFile = new File(containingDir, dropFile.fileName);
                        if(localFile.exists())
                            dropFile.localFile = localFile;
                        else {
                            if(mDirectory.equals(ROOT_DIR))
                                containingDir = secondDirToCheck;
                            else
                                containingDir = secondDirToCheck + "/" + mDirectory;
                            localFile = new File(containingDir, dropFile.fileName);
                            if (localFile.exists())
                                dropFile.localFile = localFile;
                        }
                        if (previouslyFoundFiles == null)
                            addFile(dropFile);
                        else {
                            // Matching is by name only; a match keeps the existing list object,
                            // with its local copy and selection state, and is taken out of the map
                            // so it is not removed later.
                            DropboxCADFile prevFile = previouslyFoundFiles.get(dropFile.fileName);
                            if (prevFile != null)
                                previouslyFoundFiles.remove(dropFile.fileName);
                            else
                                addFile(dropFile);
                        }
                    }
                    // Counts every entry, skipped ones included, so the bar reaches 1 at the last
                    // entry: the third of four entries reports 0.75.
                    setPopulateProgress((float)curItem / (float)result.getEntries().size());
                    curItem++;
                }
                // What is left in the map was shown before but no longer exists in the remote
                // folder.
                if (previouslyFoundFiles != null) {
                    for (Map.Entry<String, DropboxCADFile> entry : previouslyFoundFiles.entrySet()) {
                        removeFile(entry.getValue());
                        previouslyFoundFiles.remove(mDirectory);
                    }
                }
            } catch (DbxException e) {
                Log.e(TAG, "PopulateAsyncTask::doInBackground: " + e.getMessage());
                // Marks a network failure apart from a cancel, which also returns false.
                failed = true;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Passing 1 hides the bar, since setPopulateProgress hides it at 100.
            setPopulateProgress(1);
            mSwipeRefreshLayout.setRefreshing(false);
            if(!result) {
                // Only a Dropbox error shows the dialog; a cancelled task reaches onCancelled
                // instead of this method.
                if(failed) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                    adb.setPositiveButton("Ok", null);
                    adb.setCancelable(false);
                    adb.setTitle("Network Error:");
                    adb.setMessage("Dropbox files could not be synced.\n Make sure you are connected to the internet and retry.");
                    adb.show();
                }
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Downloads one file, or a folder with everything openable below it, into the local mirror
     * under the account id, keeping the remote layout. launchViewer opens the file when done,
     * setMessage shows each file name in the dialog, and hideDialog makes this task dismiss the
     * shared dialog; a batch gives that flag only to its last task.
     */
    private class DownloadFileAsyncTask extends AsyncTask<String, Void, Boolean> {
        private Context mContext;
        private DropboxCADFile mInputFile;
        private Boolean mLaunchViewer;
        private Boolean mSetMessage;
        private Boolean mHideDialog;

        DownloadFileAsyncTask(Context context, DropboxCADFile df, Boolean launchViewer, Boolean setMessage, Boolean hideDialog) {
            mContext = context;
            mInputFile = df;
            mLaunchViewer = launchViewer;
            mSetMessage = setMessage;
            mHideDialog = hideDialog;
        }

        /**
         * Creates the local folder, lists the remote one, recurses into subfolders and downloads
         * openable files. Results are combined with OR, so the result is true when at least one
         * file anywhere below was downloaded and false for a tree with none.
         */
        private Boolean downloadDirectoryRecursive(String localParentDir, DropboxCADFile dir) {
            Boolean ret = false;
            try {
                String thisLocalDir = localParentDir + "/" +  dir.fileName;
                File localDir = new File(thisLocalDir);
                // mkdir is enough because doInBackground made the parent chain with mkdirs and
                // each recursion level creates its folder before descending.
                localDir.mkdir();
                String remoteDirPath;
                // Children of the root have parent "/", so "/" plus "Docs" gives "/Docs" while
                // "/Docs" plus "Sub" gives "/Docs/Sub".
                if(dir.parentDirectory.endsWith("/"))
                    remoteDirPath = dir.parentDirectory + dir.fileName;
                else
                    remoteDirPath = dir.parentDirectory + "/" + dir.fileName;
                ListFolderResult result = mDBClient.files().listFolder(remoteDirPath);
                for (Metadata ent : result.getEntries()) {
                    if(isCancelled())
                        return false;
                    DropboxCADFile file = new DropboxCADFile(mContext, remoteDirPath, ent, null, null);
                    if (ent instanceof FolderMetadata)
                        ret |= downloadDirectoryRecursive(thisLocalDir, file);
                    else {
                        if (ViewerUtils.canOpenFile(ent.getName(), false)) {
                            ret |= downloadOneFile(thisLocalDir, file);
                        }
                    }
                }
            } catch (DbxException e) {
                Log.e(TAG, "DownloadFileAsyncTask::doInBackground: " + e.getMessage());
            }
            return ret;
        }

        /**
         * Streams one remote file into localParentDir through a ProgressOutputStream that reports
         * bytes written against the total. localFile is set before the stream is built from the
         * file. Any failure, including one while closing, deletes the partial file and clears
         * localFile so the list does not show it as downloaded.
         */
        private Boolean downloadOneFile(String localParentDir, final DropboxCADFile file) {
            boolean ret = true;
            FileOutputStream outputStream = null;
            try {
                file.localFile = new File(localParentDir, file.fileName);
                outputStream = new ProgressOutputStream(file) {
                    @Override
                    public void progress(final long b, final long t) {
                        // Once the task is cancelled the stream is closed instead of posting
                        // progress.
                        if (isCancelled()) {
                            try {
                                this.close();
                            } catch (IOException e) {
                            }
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A batch download uses a spinner dialog whose message names
                                    // the current file; a single viewer download uses a bar and
                                    // keeps its title.
                                    if (mSetMessage)
                                        mProgress.setMessage(file.fileName);
                                    // Converts bytes to a percentage: 512 of 2048 bytes gives 25.
                                    mProgress.setProgress((int) (100.0f * ((float) b / (float) t)));
                                }
                            });
                        }
                    }
                };
                String remotePath = file.getFullRemotePath();
                mDBClient.files().download(remotePath).download(outputStream);
            } catch (Exception e) {
                // Catches any exception, stream errors included, so the cleanup below runs for
                // every failure.
                Log.e("3DPDFREADER", "DownloadFileAsyncTask::downloadOneFile: " + e);
                ret = false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        ret = false;
                    }
                }
            }
            if (!ret) {
                if (file.localFile.exists())
                    file.localFile.delete();
                file.localFile = null;
            }
            return ret;
        }

        @Override
        protected Boolean doInBackground(String... ignored) {
            // The remote parent path starts with "/", so it is appended as is: parent "/Docs" maps
            // to the account folder plus "/Docs", while the root maps to the account folder
            // itself.
            String userDownloadDir = ViewerUtils.getDropboxDocumentsPath(mContext) + "/" + mUserIDName;
            String localParentDir;
            if(mInputFile.parentDirectory.equals("/"))
                localParentDir = userDownloadDir;
            else
                localParentDir = userDownloadDir + mInputFile.parentDirectory;
            File localDir = new File(localParentDir);
            // Creates the whole local chain so the recursive and single-file paths can assume the
            // parent exists.
            localDir.mkdirs();
            if (mInputFile.isDir)
                return downloadDirectoryRecursive(localParentDir, mInputFile);
            else
              return downloadOneFile(localParentDir, mInputFile);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only the task flagged to hide the dialog closes it and frees the orientation; in a
            // batch that is the last task pushed, which the single-thread pool runs last.
            if (mHideDialog && mProgress != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                mProgress.dismiss();
                mProgress = null;
            }
            // The adapter is refreshed so the new local copy shows; the viewer is not launched
            // while the fragment is stopped.
            if(result) {
                mAdapter.notifyDataSetChanged();
                if (!isStopped) {
                    if(mLaunchViewer) {
                        LocalFilesFragment lff = (LocalFilesFragment)mainActivity.getBrowser(MainActivity.LOCAL_INDEX);
                        // The local browser learns of the new file before the viewer opens it.
                        lff.addFileToList(ViewerUtils.getFullPath(mInputFile.localFile));
                        // localFile is now set, so launchViewerForFile opens the viewer directly
                        // instead of downloading again.
                        launchViewerForFile(mInputFile);
                    }
                }
            }
            else {
                // Any false result shows this dialog, including a folder with nothing downloaded;
                // a cancelled task skips onPostExecute and shows nothing.
                AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                adb.setPositiveButton("Ok", null);
                adb.setCancelable(false);
                adb.setTitle("Network Error:");
                adb.setMessage("Dropbox file could not be downloaded.\n Make sure you are connected to the internet and retry.");
                adb.show();
            }
        }
    }

    /**
     * Fetches the current account id, which names the local mirror folder, and on success moves
     * the fragment into the logged-in state.
     */
    private class AccountAsyncTask extends AsyncTask<String, Void, Boolean> {
        private Context mContext;

        public AccountAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(String... ignored) {
            try {
                mUserIDName = mDBClient.users().getCurrentAccount().getAccountId();
                // Strips the prefix so only the id part names the folder: "dbid:xyz" becomes
                // "xyz".
                if(mUserIDName.startsWith("dbid:"))
                    mUserIDName = mUserIDName.substring("dbid:".length());
            } catch (DbxException e) {
                Log.e(TAG, "AccountAsyncTask::doInBackground: " + e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result) {
                setLoggedIn(true);
            }
            else {
                AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                adb.setPositiveButton("Ok", null);
                adb.setCancelable(false);
                adb.setTitle("Network Error:");
                adb.setMessage("Dropbox account information could not be retrieved.\n Make sure you are connected to the internet and retry.");
                adb.show();
            }
        }
    }

    private static final String TAG = DropboxFilesFragment.class.getName();

    /**
     * Names the shared preferences holding the token and user id, and also serves as the client
     * identifier given to DbxRequestConfig.
     */
    private static final String PREFS_NAME = "DROPBOX_PREFS";

    /**
     * Passed to the Dropbox OAuth flow started by the link button.
     */
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * The current directory is either this root or a path like "/a/b" with no trailing slash.
     */
    private static final String ROOT_DIR = "/";

    /**
     * Static, so it is shared by every instance; onResume builds it once a token is known and
     * every task reads it.
     */
    private static DbxClientV2 mDBClient;
    /**
     * Account id without its prefix; null until AccountAsyncTask sets it or saved state restores
     * it.
     */
    private String mUserIDName = null;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mPopulateProgress;
    private FloatingActionButton mAuthButton;
    private ListView mFileList;
    private ImageButton mDirectoryBackButton;
    private CoordinatorLayout mFilesHeader;
    private View mFilesHeaderElevation;
    private TextView mDirectoryName;
    private CADFileAdapter mAdapter;
    /**
     * Set when a running listing is cancelled, so setLoggedIn knows to list again.
     */
    private boolean mNeedsRefresh = false;
    /**
     * Download dialog shared by a batch or a single viewer download; the task flagged to hide it
     * dismisses and nulls it.
     */
    private ProgressDialog mProgress;

    private String mCurrentDirectory = ROOT_DIR;
    /**
     * Backing list of the adapter, kept with folders first and then names in collator order by
     * addFile; background tasks post their edits to the UI thread.
     */
    private Vector<CADFile> mFiles;
    private boolean mLoggedIn = false;

    /**
     * True once a listing has been started; with an empty list it tells setLoggedIn whether a
     * listing was already attempted.
     */
    private boolean mAsyncTasksQueued = false;

    private LinearLayout mBackdrop;
    private TextView mLabel;
    private LinearLayout mFilesContainer;

    /**
     * True between onStop and onStart; a finished download then skips launching the viewer.
     */
    private boolean isStopped = false;

    /**
     * Entries whose selected flag is set, kept in step with that flag by changeSelection.
     */
    private Vector<DropboxCADFile> mSelectedFiles = new Vector<DropboxCADFile>();
    private boolean mSelectionEnabled = false;
    /**
     * Held until the first setLoggedIn(true) rebuilds state from it, then nulled so it is applied
     * once.
     */
    private Bundle mSavedInstanceState = null;

    /**
     * Newest task at the head, since tasks are pushed; cancel buttons take from the head. Finished
     * tasks are not removed.
     */
    private ArrayDeque<DownloadFileAsyncTask> mActiveDownloads = new ArrayDeque<DownloadFileAsyncTask>();
    private AccountAsyncTask mAccountAsyncTask = null;
    private SearchAsyncTask mSearchAsyncTask = null;
    private PopulateAsyncTask mPopulateAsyncTask = null;
    /**
     * One core thread, one maximum and an unbounded queue, so account, listing, search and
     * download tasks run one at a time in the order they were submitted, however many files a
     * selection downloads. The thread ends after a second without work.
     */
    private ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * mFiles is created here rather than in onCreateView, so a recreated view and its new adapter
     * share the same list.
     */
    public DropboxFilesFragment() {
        super();
        mFiles = new Vector<CADFile>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        // Lets the single core thread end after the pool's one-second idle time.
        mThreadPool.allowCoreThreadTimeOut(true);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v;

        // The layout is chosen from the orientation at inflation time.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            v = inflater.inflate(R.layout.dropbox_files, null);
        else
            v = inflater.inflate(R.layout.dropbox_files_landscape, null);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.dropbox_files_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark, R.color.primary_darkest);
        mAuthButton = (FloatingActionButton)v.findViewById(R.id.auth_button);
        mFileList = (ListView)v.findViewById(R.id.dropbox_files);
        mAdapter = new CADFileAdapter(getActivity(), mFiles);
        mFileList.setAdapter(mAdapter);
        mFileList.setOnItemClickListener(this);
        mFileList.setOnItemLongClickListener(this);
        mFilesContainer = (LinearLayout)v.findViewById(R.id.dropbox_files_container);
        mFilesHeader = (CoordinatorLayout)v.findViewById(R.id.dropbox_files_header);
        mFilesHeaderElevation = v.findViewById(R.id.dropbox_header_elevation);
        mDirectoryBackButton = (ImageButton)v.findViewById(R.id.dropbox_files_back_button);
        mDirectoryBackButton.setOnClickListener(this);
        mPopulateProgress = (ProgressBar)v.findViewById(R.id.dropbox_load_progress);
        mPopulateProgress.setMax(100);
        mPopulateProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.primary), PorterDuff.Mode.SRC_IN);
        // Stays hidden until onRefresh starts a listing.
        mPopulateProgress.setVisibility(View.INVISIBLE);
        mDirectoryName = (TextView)v.findViewById(R.id.dropbox_directory);
        mBackdrop = (LinearLayout)v.findViewById(R.id.dropbox_files_backdrop);
        mLabel = (TextView)v.findViewById(R.id.dropbox_files_label);
        return v;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Enters selection mode through the activity, then selects the pressed item; returning
        // true consumes the long press so onItemClick does not also toggle it.
        mainActivity.initiateSelectionMode();
        DropboxCADFile file = (DropboxCADFile)mAdapter.getItem(position);
        changeSelection(file, true);
        return true;
    }

    private void changeSelection(DropboxCADFile file, boolean selected) {
        changeSelection (file, selected, true);
    }

    /**
     * The other browsers are told only when the file has a local copy, matched by full local path.
     * notifyOthers is false when the call comes from those browsers through changeFileSelection,
     * so the change does not bounce back.
     */
    private void changeSelection(DropboxCADFile file, boolean selected, boolean notifyOthers) {
        file.selected = selected;
        if(file.localFile != null) {
            String filePath = ViewerUtils.getFullPath(file.localFile);
            if (notifyOthers) {
                RecentFilesFragment rff = (RecentFilesFragment) mainActivity.getBrowser(MainActivity.RECENT_INDEX);
                rff.changeFileSelection(filePath, file.selected);
                LocalFilesFragment lff = (LocalFilesFragment) mainActivity.getBrowser(MainActivity.LOCAL_INDEX);
                lff.changeFileSelection(filePath, file.selected);
            }
        }
        // The check keeps the selected list free of duplicates and unselected entries.
        boolean inList = mSelectedFiles.contains(file);
        if (file.selected && !inList)
            mSelectedFiles.add(file);
        else if (!file.selected && inList)
            mSelectedFiles.remove(file);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        mAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting OAuth leaves the app; onResume later picks up the token from the Auth
                // result.
                if(mLoggedIn)
                    logOut();
                else
                    Auth.startOAuth2Authentication(getActivity(), APP_KEY);
            }
        });
        // Shows the logged-out state until onResume finds a token and an account id.
        setLoggedIn(false);
        isStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Tasks are cancelled first, which sets mNeedsRefresh when a listing was running, so that
        // flag is saved with the rest. Each listed file goes under index-suffixed keys such as
        // "fileName0" and "size0", which setLoggedIn reads back.
        super.onSaveInstanceState(savedInstanceState);
        stopRunningTasks();
        savedInstanceState.putString("mUserIDName", mUserIDName);
        savedInstanceState.putBoolean("mNeedsRefresh", mNeedsRefresh);
        savedInstanceState.putBoolean("async_tasks_queued", mAsyncTasksQueued);
        savedInstanceState.putBoolean("selectionEnabled", mSelectionEnabled);
        savedInstanceState.putString("dirName", mCurrentDirectory);
        savedInstanceState.putInt("numFiles", mFiles.size());
        for(int i = 0; i < mFiles.size(); i++) {
            String suffix = Integer.toString(i);
            DropboxCADFile file = (DropboxCADFile)mFiles.get(i);
            savedInstanceState.putString("fileName" + suffix, file.fileName);
            savedInstanceState.putString("modified" + suffix, file.lastModified);
            savedInstanceState.putString("rev" + suffix, file.rev);
            savedInstanceState.putLong("size" + suffix, file.size);
            savedInstanceState.putString("localFilePath" + suffix, file.fileName);
            savedInstanceState.putBoolean("isSelected" + suffix, file.selected);
            savedInstanceState.putBoolean("isDir" + suffix, file.isDir);
            // A local path is saved only for an existing local copy; setLoggedIn also drops it if
            // the file is gone by then.
            if(file.localFile != null)
                savedInstanceState.putString("localFilePath" + suffix, file.getFullPath());
            else
                savedInstanceState.putString("localFilePath" + suffix, null);
        }
    }

    @Override
    public void setSelectionModeEnabled(boolean enabled) {
        mSelectionEnabled = enabled;
        mDirectoryBackButton.setEnabled(!mSelectionEnabled);
        if(!mSelectionEnabled) {
            for(DropboxCADFile file : mSelectedFiles)
                file.selected = false;
            mSelectedFiles.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean selectionContainsUnmanagedItems() {
        return false;
    }

    @Override
    public void deleteSelectedItems() {
        for(DropboxCADFile file: mSelectedFiles) {
            if (file.localFile != null) {
                if (file.localFile.exists()) {
                    ViewerUtils.deleteFileRecursive(file.localFile, true);
                }
                ViewerUtils.deletePreviewImage(file.getFullPath());
            }
            file.selected = false;
            file.localFile = null;
        }
        mSelectedFiles.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = this.getActivity().getSharedPreferences(PREFS_NAME, 0);
        String accessToken = prefs.getString("DB_ACCESS_TOKEN", null);
        if(accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("DB_ACCESS_TOKEN", accessToken).apply();
                // Uses the OkHttp 3 requestor for the client's HTTP calls.
                DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(PREFS_NAME).withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
                mDBClient = new DbxClientV2(requestConfig, accessToken);
            }
        }
        else {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(PREFS_NAME).withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
            mDBClient = new DbxClientV2(requestConfig, accessToken);
        }

        String uid = Auth.getUid();
        String storedUid = prefs.getString("DB_USER_ID", null);
        // The user id from the last sign-in is stored when it differs from the saved one.
        if (uid != null && !uid.equals(storedUid))
            prefs.edit().putString("DB_USER_ID", uid).apply();

        if(accessToken != null) {
            // Null on first run and after logOut; otherwise the id is still known, as after
            // returning from the viewer.
            if(mUserIDName == null) {
                mAccountAsyncTask = new AccountAsyncTask(getActivity());
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    mAccountAsyncTask.executeOnExecutor(mThreadPool);
                else
                    mAccountAsyncTask.execute();
            }
            else
                setLoggedIn(true);
        }
    }

    @Override
    public void onRefresh() {
        stopRunningTasks();
        mPopulateProgress.setVisibility(View.VISIBLE);
        mPopulateProgress.setProgress(0);
        mPopulateAsyncTask = new PopulateAsyncTask(getActivity(), mCurrentDirectory, mFiles);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            mPopulateAsyncTask.executeOnExecutor(mThreadPool);
        else
            mPopulateAsyncTask.execute();
        mAsyncTasksQueued= true;
        // No refresh is owed now that a listing is queued.
        mNeedsRefresh = false;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void searchStarted(String part, int searchIndex, SearchDelegate delegate) {
        if(mLoggedIn) {
            LinkedHashMap<String, Vector<DropboxCADFile>> searchFiles;
            if(mSearchAsyncTask!= null)
                searchFiles = mSearchAsyncTask.mSearchFiles;
            else
                searchFiles = new LinkedHashMap<String, Vector<DropboxCADFile>>();
            stopRunningTasks();
            // Lowercased once here; SearchAsyncTask compares it against lowercased names.
            String lowerPart = part.toLowerCase();
            mSearchAsyncTask = new SearchAsyncTask(getActivity(), lowerPart, searchIndex, searchFiles, delegate);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                mSearchAsyncTask.executeOnExecutor(mThreadPool);
            else
                mSearchAsyncTask.execute();
        }
        else
            delegate.onSearchFinished(searchIndex, this);
    }

    @Override
    public void searchEnded() {
        stopRunningTasks();
    }

    public void downloadSelectedItems() {
        // Fixes the orientation while the download dialog is up; the task that hides the dialog
        // frees it again.
        getActivity().setRequestedOrientation(ViewerUtils.getCurrentOrientation(getActivity()));
        // The batch size is captured for the cancel button, which must remove exactly these tasks.
        final int cancelCount = mSelectedFiles.size();
        mProgress = new ProgressDialog(getActivity());
        mProgress.setTitle("Downloading...");
        mProgress.setMax(100);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage("Initializing");
        mProgress.setCancelable(false);
        mProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // push puts each task at the head of the deque, so the first cancelCount entries are
                // this batch; older, finished downloads lie behind them. cancelCount is fixed when
                // the dialog is built.
                for(int i = cancelCount; i > 0; i--) {
                    // A cancelled task still waiting in the pool never starts; a running one
                    // closes its stream from the progress callback.
                    mActiveDownloads.getFirst().cancel(true);
                    mActiveDownloads.removeFirst();
                }
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                dialog.dismiss();
            }
        });
        mProgress.show();
        mProgress.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
        // Counts from 1 so only the last queued task gets hideDialog: three selected files give
        // false, false, true.
        int i = 1;
        for(DropboxCADFile dcf: mSelectedFiles) {
            mActiveDownloads.push(new DownloadFileAsyncTask(getActivity(), dcf, false, true, (i == mSelectedFiles.size())));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                mActiveDownloads.getFirst().executeOnExecutor(mThreadPool);
            else
                mActiveDownloads.getFirst().execute();
            i++;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The viewer reports running out of memory with result code 2
        if (resultCode == ViewerUtils.OUT_OF_MEMORY) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle("Out of Memory");
            builder.setMessage("To minimize memory usage open the settings panel and disable anti-aliasing along with all visual effects. Selecting a render mode without shading enabled may also help.");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void launchViewerForFile(CADFile file) {
        DropboxCADFile dropFile = (DropboxCADFile)file;
        // Listing and search are stopped before the viewer or a download takes over.
        stopRunningTasks();
        if(dropFile.localFile != null) {
            Intent modelIntent = new Intent(getActivity(), MobileSurfaceActivity.class);
            modelIntent.setData(Uri.fromFile(dropFile.localFile));
            startActivityForResult(modelIntent, 0);
        }
        else {
            getActivity().setRequestedOrientation(ViewerUtils.getCurrentOrientation(getActivity()));
            mProgress = new ProgressDialog(getActivity());
            mProgress.setTitle("Downloading...");
            mProgress.setMax(100);
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setCancelable(false);
            mProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // This download was pushed last, so it sits at the head of the deque.
                    mActiveDownloads.getFirst().cancel(true);
                    mActiveDownloads.removeFirst();
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    dialog.dismiss();
                }
            });
            mProgress.show();
            mProgress.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
            mActiveDownloads.push(new DownloadFileAsyncTask(getActivity(), dropFile, true, false, true));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                mActiveDownloads.getFirst().executeOnExecutor(mThreadPool);
            else
                mActiveDownloads.getFirst().execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        DropboxCADFile file = (DropboxCADFile)mAdapter.getItem(position);
        // In selection mode a click toggles selection; otherwise folders are entered and files
        // opened.
        if(mSelectionEnabled)
            changeSelection(file, !file.selected);
        else {
            if (file.isDir) {
                // Builds the child path as SearchAsyncTask does: "/" plus "Docs" gives "/Docs",
                // "/Docs" plus "Sub" gives "/Docs/Sub".
                if (mCurrentDirectory.equals(ROOT_DIR))
                    setDirectory(mCurrentDirectory + file.fileName, true, true);
                else
                    setDirectory(mCurrentDirectory + "/" + file.fileName, true, true);
            }
            else
                launchViewerForFile(file);
        }
    }

    @Override
    public void onClick(View view) {
        if(view == mDirectoryBackButton) {
            // Goes to the parent folder: "/a/b" has its last slash at 2 and becomes "/a"; "/a" has
            // it at 0 and becomes the root; at "/" the slash is also the last character, so
            // nothing happens.
            int lastIndex = mCurrentDirectory.lastIndexOf('/');
            if(lastIndex != 0)
                setDirectory(mCurrentDirectory.substring(0,lastIndex), true, true);
            else
            {
                if(lastIndex != mCurrentDirectory.length() - 1 )
                    setDirectory(ROOT_DIR, true, true);
            }
        }
    }

    private void setDirectory(String newDir, boolean cleanState, boolean queueLoad) {
        // At the root the header is hidden; elsewhere it shows the last path segment, "b" for
        // "/a/b", whose split gives "", "a", "b".
        if(newDir.equals(ROOT_DIR)) {
            mFilesHeader.setVisibility(View.GONE);
            mFilesHeaderElevation.setVisibility(View.GONE);
        }
        else {
            String[] dirs = newDir.split("/");
            mFilesHeaderElevation.setVisibility(View.VISIBLE);
            mFilesHeader.setVisibility(View.VISIBLE);
            mDirectoryName.setText(dirs[dirs.length - 1]);
        }
        mCurrentDirectory = newDir;
        // cleanState empties the list before a new folder fills it; queueLoad starts that listing.
        if(cleanState) {
            mFiles.clear();
            mAdapter.notifyDataSetChanged();
        }
        if(queueLoad)
            onRefresh();
    }

    private void logOut() {
        // Clears the list, account id, directory and stored token, so the next onResume cannot
        // rebuild the client from preferences.
        mFiles.clear();
        mAdapter.notifyDataSetInvalidated();
        mUserIDName = null;
        mCurrentDirectory = ROOT_DIR;
        clearPrefs();
        // The SDK keeps the last sign-in's token, which would link the account again on resume.
        AuthActivity.result = null;
        setLoggedIn(false);
        mAsyncTasksQueued = false;
        mLabel.setText("No account linked");
        mBackdrop.setVisibility(View.VISIBLE);
        mFilesContainer.setVisibility(View.GONE);
    }

    /**
     * Cancels the account, listing and search tasks and forgets them; a listing cancelled while
     * running sets mNeedsRefresh so it is repeated later.
     */
    private void stopRunningTasks() {
        if(mAccountAsyncTask != null) {
            mAccountAsyncTask.cancel(true);
            mAccountAsyncTask = null;
        }
        if(mPopulateAsyncTask != null) {
            if(mPopulateAsyncTask.getStatus() == AsyncTask.Status.RUNNING )
                mNeedsRefresh = true;
            mPopulateAsyncTask.cancel(true);
            mPopulateAsyncTask = null;
        }
        if(mSearchAsyncTask != null) {
            mSearchAsyncTask.cancel(true);
            mSearchAsyncTask = null;
        }
        // The tasks cancelled above are dropped from the pool's queue. Queued downloads, which are
        // in none of those fields, stay and run.
        mThreadPool.purge();
    }

    private void setLoggedIn(boolean loggedIn) {
        // When true, swaps the link icon, rebuilds the directory and list once from saved state,
        // shows the list and decides whether to list again; when false, shows the backdrop.
        mLoggedIn = loggedIn;
        if(mLoggedIn) {
            mAuthButton.setImageBitmap(ViewerUtils.getImage(getActivity(), R.drawable.ic_unlink));
            if(mSavedInstanceState != null) {
                // The saved id replaces whatever the account task fetched.
                mUserIDName = mSavedInstanceState.getString("mUserIDName", null);
                mAsyncTasksQueued = mSavedInstanceState.getBoolean("async_tasks_queued", false);
                mNeedsRefresh = mSavedInstanceState.getBoolean("mNeedsRefresh", false);
                mSelectionEnabled= mSavedInstanceState.getBoolean("selectionEnabled", false);
                // Clears the list before rebuilding it; no listing is queued here, because that is
                // decided below.
                setDirectory(mSavedInstanceState.getString("dirName", ROOT_DIR), true, false);
                int numFiles = mSavedInstanceState.getInt("numFiles", 0);
                for(int i = 0; i < numFiles; i++) {
                    String suffix = Integer.toString(i);
                    String fileName = mSavedInstanceState.getString("fileName" + suffix, "");
                    String dateTime = mSavedInstanceState.getString("modified" + suffix, "");
                    String rev = mSavedInstanceState.getString("rev" + suffix, "");
                    long size = mSavedInstanceState.getLong("size" + suffix, 0);
                    String localFilePath= mSavedInstanceState.getString("localFilePath" + suffix, null);
                    boolean isSelected = mSavedInstanceState.getBoolean("isSelected" + suffix, false);
                    boolean isDir = mSavedInstanceState.getBoolean("isDir" + suffix, false);
                    File localFile = null;
                    if(localFilePath != null) {
                        localFile = new File(localFilePath);
                        if (!localFile.exists())
                            localFile = null;
                    }
                    // Restored entries take the current directory as parent, since only the shown
                    // folder's entries were saved.
                    DropboxCADFile file = new DropboxCADFile(getActivity(), mCurrentDirectory, fileName, dateTime, rev, size, localFile, isDir, null);
                    file.selected = isSelected;
                    if (isSelected)
                        mSelectedFiles.add(file);
                    mFiles.add(file);
                }
                mSavedInstanceState = null;
            }
            else
                setDirectory(mCurrentDirectory, false, false);
            mFilesContainer.setVisibility(View.VISIBLE);
            mBackdrop.setVisibility(View.GONE);
            // An empty list is relisted unless a listing was already queued and not interrupted; a
            // non-empty list is relisted only after an interrupted listing.
            if(mFiles.size() == 0) {
                if(!mAsyncTasksQueued || mNeedsRefresh)
                    onRefresh();
            }
            else {
                if(mNeedsRefresh)
                    onRefresh();
            }
        }
        else {
            mBackdrop.setVisibility(View.VISIBLE);
            mFilesContainer.setVisibility(View.GONE);
            mLabel.setText("No account linked");
            mAuthButton.setImageBitmap(ViewerUtils.getImage(getActivity(), R.drawable.ic_link));
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Removes every stored value, token and user id included; commit writes it before logOut goes
     * on.
     */
    private void clearPrefs() {
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * May be called from background threads, so the update is posted. The fraction becomes a
     * percentage, 0.75 giving 75, and 1 giving 100 hides the bar instead.
     */
    private void setPopulateProgress(final float progress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int intProgress = (int)(progress * 100);
                if(intProgress == 100)
                    mPopulateProgress.setVisibility(View.INVISIBLE);
                else
                    mPopulateProgress.setProgress(intProgress);
            }
        });
    }

    /**
     * Posted to the UI thread and dropped if the user has moved to another folder meanwhile.
     * Inserts before the first entry that should follow: with folder "B" then files "a.pdf" and
     * "c.pdf", file "b.pdf" goes at 2, folder "A" at 0, and folder "C" at 1, the first file.
     */
    private void addFile(final DropboxCADFile file) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (file.parentDirectory.equals(mCurrentDirectory)) {
                    int index = mFiles.size();
                    Collator collator = Collator.getInstance(Locale.US);
                    for (int i = 0; i < mFiles.size(); i++) {
                        DropboxCADFile other = (DropboxCADFile) mFiles.get(i);
                        if (file.isDir != other.isDir) {
                            if (file.isDir) {
                                index = i;
                                break;
                            }
                        } else {
                            if (collator.compare(file.fileName, other.fileName) < 0) {
                                index = i;
                                break;
                            }
                        }
                    }
                    mFiles.insertElementAt(file, index);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Same folder check as addFile, so a stale removal cannot touch another folder's list.
     */
    private void removeFile(final DropboxCADFile file) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (file.parentDirectory.equals(mCurrentDirectory)) {
                    mAdapter.remove(file);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Called by the other browsers with a local path; selects or deselects matching entries
     * without notifying them back, and reports whether any entry matched.
     */
    public boolean changeFileSelection(String fileName, boolean selection) {
        boolean found = false;
        File newFile = new File(fileName);
        for (Integer i = 0; i < mFiles.size(); i++) {
            DropboxCADFile savedFile = (DropboxCADFile)mFiles.get(i);
            if (savedFile.localFile != null) {
                String path = ViewerUtils.getFullPath(savedFile.localFile);
                // A directory path selects its own copy and every local copy inside it. A file path
                // selects the single exact match and stops.
                if(newFile.isDirectory()) {
                    // The added slash stops a sibling with the same prefix from matching:
                    // "/x/Docs" matches "/x/Docs" and "/x/Docs/a.pdf" but not "/x/Docs2".
                    if((path + "/").startsWith(fileName + "/")) {
                        changeSelection(savedFile, selection, false);
                        found = true;
                    }
                }
                else if (path.equals(fileName)) {
                    changeSelection(savedFile, selection, false);
                    found = true;
                    break;
                }
            }
        }
        // The adapter is refreshed only when something changed.
        if(found) {
            mAdapter.notifyDataSetChanged();
        }
        return found;
    }
}
