/*
 * Lists the device's local folders and viewable files in a swipe-to-refresh list, lets the user
 * walk into folders and back, select and delete entries, search every root, and open a file in a
 * viewer activity. A landing page shows fixed root folders; opening a folder clears mFiles, and a
 * background populate task fills it through addFile and removeFile, which post their changes to
 * the UI thread. Search and populate tasks share one single-thread executor, and stopRunningTasks
 * cancels both before a new task starts. mBackCountTillLandingPage counts folder levels below the
 * landing page and drives back navigation and the delete rules. onSaveInstanceState writes the
 * shown list into the Bundle, and onResume rebuilds it from the Bundle kept by onCreate.
 */
package com.calvario.hps.pdf.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LocalFilesFragment
extends CADFileBrowser
implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemLongClickListener {

	private SwipeRefreshLayout 		mSwipeRefreshLayout;
	private LocalCADFile			mRootDirectory;
	/**
	 * Roots shown on the landing page. The first two entries are always samples and internal
	 * documents, so onResume treats a size of 2 as having no external roots and trims back to 2
	 * when external storage goes away.
	 */
	private Vector<LocalCADFile>	mRootDeviceDirs = new Vector<LocalCADFile>();
	/**
	 * Maps a full path to a header label. It is used when a folder is rebuilt from a path string;
	 * a null lookup makes setDirectory fall back to the last path segment.
	 */
	private HashMap<String, String>	mDisplayNames = new HashMap<String, String>();
	/**
	 * Entries currently shown, backed by mAdapter; each change is followed by
	 * notifyDataSetChanged.
	 */
	private Vector<CADFile>			mFiles = new Vector<CADFile>();
	/**
	 * Entries whose selected flag is true, kept free of duplicates by changeSelection.
	 */
	private Vector<LocalCADFile>	mSelectedFiles = new Vector<LocalCADFile>();

	private CADFileAdapter  mAdapter;
	private TextView		mDirectoryName;
	private TextView 		mLabel;
	private ListView 		mFileList;
	private ImageButton 	mDirectoryBackButton;
	private CoordinatorLayout   mFilesHeader;
	private View			mHeaderElevation;
	private LinearLayout	mBackdrop;
	private LinearLayout	mFilesContainer;
	private ProgressBar		mPopulateProgress;

	/**
	 * Set by onRefresh; onResume starts a refresh of an empty list only while this is false.
	 */
	private boolean			mAsyncTasksQueued = false;
	private boolean			mSelectionEnabled = false;

	private Bundle			mSavedInstanceState = null;

	private String  mCurrentDirectory = "/";

	private SearchAsyncTask mSearchAsyncTask = null;
	private PopulateAsyncTask mPopulateAsyncTask = null;

	/**
	 * Depth below the landing page: 0 is the landing page, opening a folder adds 1 and the back
	 * button subtracts 1.
	 */
	private int mBackCountTillLandingPage = 0;

	//Uses only 1 thread to prevent searching and populating from running at the same
	//time
	private ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));

	/**
	 * The Bundle is kept for onResume, because the views it restores into only exist after
	 * onCreateView. Core-thread timeout lets the single worker thread exit after one idle second.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mSavedInstanceState = savedInstanceState;
		mThreadPool.allowCoreThreadTimeOut(true);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		ViewerUtils.LoadNativeLibs();
		MobileApp.setFontDirectory(ViewerUtils.getFontsDir(getActivity()));

		View v;
		// Both layouts must define the same view ids, since every findViewById below casts its
		// result.
		if(getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_PORTRAIT){
			v = inflater.inflate(R.layout.local_files,null);
		}
		else{
			v = inflater.inflate(R.layout.local_files_landscape, null);
		}

		String samplesDir = ViewerUtils.getSamplesDir(getActivity());
		mDisplayNames.put(ViewerUtils.getSamplesDir(getActivity()),"Samples");
		mDisplayNames.put(ViewerUtils.getInternalDocumentsPath(getActivity()),
			"Internal Documents");
		mDisplayNames.put(ViewerUtils.getExternalDocumentsPath(),"External Documents");

		// These two roots are added first and unconditionally, which the size checks in onResume
		// depend on.
		mRootDeviceDirs.add(new LocalCADFile(getActivity(), new File(samplesDir),
			R.drawable.ic_shortcut_directory, mDisplayNames.get(samplesDir)));
		mRootDeviceDirs.add(new LocalCADFile(getActivity(), new File(ViewerUtils.getInternalDocumentsPath(getActivity())),
			R.drawable.ic_shortcut_directory, "Internal Documents"));
		if (ViewerUtils.canUseExternalStorage(getActivity())) {
			insertExternalRoots();
		}

		// Sentinel for the landing page; setDirectory compares it by reference, so any other
		// LocalCADFile for "/" is handled as an ordinary folder.
		mRootDirectory = new LocalCADFile(getActivity(), new File("/"));

		mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.local_files_refresh_layout);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark, R.color.primary_darkest);

		mFilesContainer = (LinearLayout) v.findViewById(R.id.local_files_container);
		mFilesHeader = (CoordinatorLayout) v.findViewById(R.id.local_files_header);
		mHeaderElevation = v.findViewById(R.id.header_elevation);
		mDirectoryBackButton = (ImageButton) v.findViewById(R.id.local_files_back_button);
		mDirectoryBackButton.setOnClickListener(this);
		mPopulateProgress = (ProgressBar) v.findViewById(R.id.local_load_progress);
		// A range of 0 to 100 matches the scaling in setPopulateProgress.
		mPopulateProgress.setMax(100);
		mPopulateProgress.getProgressDrawable().setColorFilter(
			ContextCompat.getColor(getActivity(),R.color.primary), PorterDuff.Mode.SRC_IN);
		mDirectoryName = (TextView) v.findViewById(R.id.local_directory);
		mBackdrop = (LinearLayout) v.findViewById(R.id.local_files_backdrop);
		mLabel = (TextView) v.findViewById(R.id.local_files_label);
		mFileList = (ListView) v.findViewById(R.id.local_files);

		mFileList.setOnItemClickListener(this);
		mAdapter = new CADFileAdapter(getActivity(), mFiles);
		mFileList.setAdapter(mAdapter);
		mFileList.setOnItemLongClickListener(this);
		return v;
	}

	/**
	 * Appends the external documents root, then one root per storage volume from StorageUtils,
	 * recording each volume's label so that navigating back to its path shows the label instead of
	 * the raw last segment.
	 */
	private void insertExternalRoots() {
		mRootDeviceDirs.add(new LocalCADFile(getActivity(), new File(ViewerUtils.getExternalDocumentsPath()),
				R.drawable.ic_shortcut_directory, "External Documents"));
		List<StorageUtils.StorageInfo> extStorageDirs = StorageUtils.getStorageList();
		for (Integer i = 0; i < extStorageDirs.size(); ++i) {
			StorageUtils.StorageInfo info = extStorageDirs.get(i);
			File externalRoot = new File(info.path);
			LocalCADFile file = new LocalCADFile(getActivity(), externalRoot,
					R.drawable.ic_sd_card, info.getDisplayName());
			mDisplayNames.put(file.getFullPath(), info.getDisplayName());
			mRootDeviceDirs.add(file);
		}
	}

	/**
	 * Enters selection mode through the main activity and selects the pressed entry. Returning
	 * true consumes the long press, so onItemClick does not also fire for it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mainActivity.initiateSelectionMode();
		LocalCADFile file = (LocalCADFile) mAdapter.getItem(position);
		changeSelection(file,true);
		return true;
	}

	/**
	 * The back button stays disabled while selecting; turning selection off clears the flag on
	 * every selected entry and empties the selection before the list redraws.
	 */
	@Override
	public void setSelectionModeEnabled(boolean enabled) {
		mSelectionEnabled = enabled;
		mDirectoryBackButton.setEnabled(!enabled);
		if(!mSelectionEnabled){
			Iterator<LocalCADFile> files = mSelectedFiles.iterator();
			while(files.hasNext()){
				LocalCADFile file = files.next();
				file.selected = false;
			}
			mSelectedFiles.clear();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean selectionContainsUnmanagedItems() {
		Iterator<LocalCADFile> files = mSelectedFiles.iterator();
		while(files.hasNext()){
			LocalCADFile file = files.next();
			String path = file.getFullPath();
			// Returns true as soon as any selected path lies outside the managed paths (which
			// pathInManagedPath reports as true). An empty selection gives false.
			if(ViewerUtils.pathInManagedPath(getActivity(),path))
				return true;
		}
		return false;
	}

	/**
	 * On the landing page each selected root is deleted with the false flag and stays listed.
	 * Inside a folder, entries below the samples folder are only deselected, and the rest are
	 * deleted if still on disk and removed from mFiles; the preview image is deleted in both
	 * cases.
	 */
	@Override
	public void deleteSelectedItems() {
		Iterator<LocalCADFile> files = mSelectedFiles.iterator();
		while(files.hasNext()){
			LocalCADFile file = files.next();
			if(mBackCountTillLandingPage == 0){ // Landing page
				ViewerUtils.deleteFileRecursive(file.handle,false);
				file.selected = false;
			}
			else{
				String filePath = file.getFullPath();
				// Parent path, e.g. "/a/b/c.pdf" gives "/a/b"; the contains test also protects
				// entries in folders nested under samples.
				String fileSection = filePath.substring(0, filePath.lastIndexOf('/'));
				// Prevents deleting samples
				if(fileSection.contains(ViewerUtils.getSamplesDir(getActivity()))){
					file.selected = false;
				}
				else{
					if (file.handle.exists()){
						ViewerUtils.deleteFileRecursive(file.handle,true);
					}
					mFiles.remove(file);
				}
				ViewerUtils.deletePreviewImage(filePath);
			}
		}
		mSelectedFiles.clear();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Running tasks are cancelled first, since they are not saved. Entries are written under
	 * indexed keys, e.g. filePath0, selected0 and displayName0, with numFiles holding the count
	 * that onResume loops over.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);

		stopRunningTasks();
		savedInstanceState.putInt("mBackCountTillLandingPage", mBackCountTillLandingPage);
		savedInstanceState.putBoolean("mAsyncTasksQueued",mAsyncTasksQueued);
		savedInstanceState.putBoolean("mSelectionEnabled",mSelectionEnabled);
		savedInstanceState.putString("mCurrentDirectory",mCurrentDirectory);
		savedInstanceState.putInt("numFiles", mFiles.size());
		for (Integer i = 0; i < mFiles.size(); i++) {
			String suffix = i.toString();
			LocalCADFile file = (LocalCADFile)mFiles.get(i);
			savedInstanceState.putString("filePath"+suffix, file.getFullPath());
			savedInstanceState.putBoolean("selected"+suffix, file.selected);
			savedInstanceState.putString("displayName"+suffix, file.displayName);
		}
	}

	private void changeSelection(LocalCADFile file, boolean selected)
	{
		changeSelection(file, selected, true);
	}

	/**
	 * changeFileSelection passes false, so a change relayed from another browser is not relayed
	 * back out again.
	 */
	private void changeSelection(LocalCADFile file, boolean selected, boolean notify_others)
	{
		file.selected = selected;
		String filePath = ViewerUtils.getFullPath(file.handle);
		// Both casts require the main activity's browsers at these indexes to be of those two
		// types.
		if(notify_others) {
		    ((DropboxFilesFragment) mainActivity.getBrowser(MainActivity.DROPBOX_INDEX)).changeFileSelection(filePath, file.selected);
		    ((RecentFilesFragment) mainActivity.getBrowser(MainActivity.RECENT_INDEX)).changeFileSelection(filePath, file.selected);
		}
		// Adds only when newly selected and removes only when deselected, so repeated calls leave
		// one copy at most.
		boolean inList = mSelectedFiles.contains(file);
		if(file.selected && !inList)
			mSelectedFiles.add(file);
		else if(!file.selected && inList)
			mSelectedFiles.remove(file);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Root entries are first matched to current storage availability. Then either the saved state
	 * is restored once or, with an empty list, the landing page is shown.
	 */
	@Override
	public void onResume(){
		super.onResume();

		// If an external SD card has been inserted/removed make sure the path entries for
		// that card respect that change
		if (mRootDeviceDirs.size() == 2 && (ViewerUtils.canUseExternalStorage(getActivity())))
			insertExternalRoots();
		else if (mRootDeviceDirs.size() >= 3 && !ViewerUtils.canUseExternalStorage(getActivity())){
			// Drops every root past the two fixed ones.
			while (mRootDeviceDirs.size() > 2)
				mRootDeviceDirs.remove(2);
		}

		if(mSavedInstanceState != null) {

			mBackCountTillLandingPage = mSavedInstanceState.getInt("mBackCountTillLandingPage",0);
			mAsyncTasksQueued = mSavedInstanceState.getBoolean("mAsyncTasksQueued", false);
			mSelectionEnabled = mSavedInstanceState.getBoolean("mSelectionEnabled", false);
			mCurrentDirectory = mSavedInstanceState.getString("mCurrentDirectory", "/");
			if(mBackCountTillLandingPage == 0)
				setDirectory(mRootDirectory, false);
			else {
				// Header is set without loading; the saved entries are rebuilt from their paths
				// below, and selected ones rejoin mSelectedFiles.
				setDirectory(new LocalCADFile(getActivity(),new File(mCurrentDirectory),
					null, mDisplayNames.get(mCurrentDirectory)), false);
				int numFiles = mSavedInstanceState.getInt("numFiles", 0);
				for (int i = 0; i < numFiles; ++i) {
					LocalCADFile newFile = new LocalCADFile(getActivity(),
							new File(mSavedInstanceState.getString("filePath" + Integer.toString(i), "")));
					newFile.selected = mSavedInstanceState.getBoolean("selected" + Integer.toString(i), false);
					if (newFile.selected)
						mSelectedFiles.add(newFile);
					newFile.displayName = mSavedInstanceState.getString("displayName" + Integer.toString(i), null);
					mFiles.add(newFile);
				}
			}
			// Cleared so later resumes show the live list instead of restoring again.
			mSavedInstanceState = null;
		}
		else if(mFiles.size() == 0)
			setDirectory(mRootDirectory,false);

		mBackdrop.setVisibility(View.GONE);
		mFilesContainer.setVisibility(View.VISIBLE);
		// An empty list with no task started yet is filled now, e.g. a restored folder that had no
		// entries.
		if(mFiles.size() == 0 && !mAsyncTasksQueued)
			onRefresh();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The landing-page sentinel hides the header and shows the roots without any load, whatever
	 * queueLoad says. Any other folder shows its display name or last segment, e.g.
	 * "/storage/emulated/0/Docs" shows "Docs", and starts with an empty list that onRefresh fills
	 * when queueLoad is true.
	 */
	private void setDirectory(LocalCADFile newDir, boolean queueLoad){
		String fullPath = newDir.getFullPath();
		mLabel.setText("");
		if(newDir == mRootDirectory){
			mHeaderElevation.setVisibility(View.GONE);
			mFilesHeader.setVisibility(View.GONE);
			mDirectoryName.setText("Device");
			mFiles.clear();
			mFiles.addAll(mRootDeviceDirs);
			mCurrentDirectory = fullPath;
		}
		else{
			mHeaderElevation.setVisibility(View.VISIBLE);
			mFilesHeader.setVisibility(View.VISIBLE);
			String[] dirs = fullPath.split("/");
			if(newDir.displayName != null)
				mDirectoryName.setText(newDir.displayName);
			else
				mDirectoryName.setText(dirs[dirs.length-1]);
			mFiles.clear();
			mCurrentDirectory = fullPath;
			mAdapter.notifyDataSetChanged();

			if(queueLoad)
				onRefresh();
		}
	}

	@Override
	public void onRefresh() {
		// Cancelling first keeps one task on the single worker. The task is given mFiles so
		// entries already shown are kept and only the differences are applied.
		stopRunningTasks();

		mPopulateProgress.setVisibility(View.VISIBLE);
		mPopulateProgress.setProgress(0);

		mPopulateAsyncTask = new PopulateAsyncTask(getActivity(),mCurrentDirectory,mFiles);
		// From HONEYCOMB on, the shared single-thread executor is used; older versions fall back
		// to execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mPopulateAsyncTask.executeOnExecutor(mThreadPool);
		} else {
			mPopulateAsyncTask.execute();
		}
		mAsyncTasksQueued = true;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void searchStarted(String part, int searchIndex, SearchDelegate delegate) {

		// The previous task's cache of folder listings is taken before stopRunningTasks nulls the
		// field, so a new search text only reads uncached folders from disk.
		LinkedHashMap<String, Vector<LocalCADFile>> searchFiles;
		if(mSearchAsyncTask != null)
			searchFiles = mSearchAsyncTask.mSearchFiles;
		else{
			searchFiles = new LinkedHashMap<String,Vector<LocalCADFile>>();
		}

		stopRunningTasks();
		// Lowercased here and matched against lowercased file names, making the search
		// case-insensitive.
		String lowerPart = part.toLowerCase();
		mSearchAsyncTask = new SearchAsyncTask(getActivity(), lowerPart, searchIndex, searchFiles, delegate);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mSearchAsyncTask.executeOnExecutor(mThreadPool);
		} else {
			mSearchAsyncTask.execute();
		}

	}

	@Override
	public void searchEnded() {
		stopRunningTasks();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the OUT_OF_MEMORY result code shows a dialog; requestCode is not checked and other
		// results are ignored.
		if(resultCode == ViewerUtils.OUT_OF_MEMORY) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this.getContext());
			dialog.setCancelable(false);
			dialog.setTitle("Out of Memory");
			dialog.setMessage("To minimize memory usage open the settings panel and disable anti-aliasing along with all visual effects. Selecting a render mode without shading enabled may also help.");
			dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Continue execution
				}
			});
			AlertDialog alert = dialog.create();
			alert.show();
		}
	}

	@Override
	public void launchViewerForFile(CADFile file) {
		LocalCADFile cadFile = (LocalCADFile) file;
		// Request code 0 brings the viewer's result code back to onActivityResult.
		Intent intent = new Intent(getActivity(), MobileSurfaceActivity.class);
		intent.setData(Uri.fromFile(cadFile.handle));
		startActivityForResult(intent, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		LocalCADFile file = (LocalCADFile)mAdapter.getItem(position);
		// In selection mode a tap toggles selection; otherwise a folder opens one level deeper and
		// a file goes to the viewer.
		if(mSelectionEnabled) {
			changeSelection(file, !file.selected);
		} else if (file.isDir) {
			mBackCountTillLandingPage += 1;
			setDirectory(file, true);
		} else {
			launchViewerForFile(file);
		}
	}

	/**
	 * Runs on the UI thread and drops entries whose parent is no longer the current folder, e.g.
	 * results arriving after navigation. The index is the first entry the new one sorts before:
	 * folders ahead of files, then US collator order among the same kind. Inserting file "b" into
	 * [folder "C", file "a", file "c"] skips "C" and "a" and stops at index 2.
	 */
	private void addFile(final LocalCADFile file){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String fullPath = file.getFullPath();
				String containingDir = fullPath.substring(0, fullPath.lastIndexOf('/'));
				if (containingDir.equals(mCurrentDirectory)) {
					int index = mFiles.size();
					if (mCurrentDirectory != "/") {
						Collator collator = Collator.getInstance(Locale.US);
						for (int i = 0; i < mFiles.size(); ++i) {
							LocalCADFile other = (LocalCADFile) mFiles.get(i);
							if (file.isDir != other.isDir) {
								if (file.isDir) {
									index = i;
									break;
								}
							} else if (collator.compare(file.getName(), other.getName()) < 0) {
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
	 * Runs on the UI thread and only for the current folder; the entries passed in come from the
	 * populate task's snapshot of mFiles.
	 */
	private void removeFile(final LocalCADFile file){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String fullPath = file.getFullPath();
				String containingDir = fullPath.substring(0, fullPath.lastIndexOf('/'));
				if (containingDir.equals(mCurrentDirectory)) {
					mFiles.remove(file);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Fraction from 0 to 1 scaled to a percentage, e.g. entry 3 of 4 gives 75; reaching 100 hides
	 * the bar instead.
	 */
	private void setPopulateProgress(final float progress){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int intProgress = (int)(progress * 100.0f);
				if(intProgress == 100)
					mPopulateProgress.setVisibility(View.INVISIBLE);
				else
					mPopulateProgress.setProgress(intProgress);
			}
		});
	}

	/**
	 * Called by other browsers; it relays nothing further and returns whether any entry matched.
	 * The appended slashes make "/a/b" match "/a/b" and "/a/b/c" but not "/a/bc".
	 */
	public boolean changeFileSelection(String fileName, boolean selection){
		boolean found = false;
		File newFile = new File(fileName);
		for(int index = 0; index < mFiles.size(); ++index){
			LocalCADFile savedFile = (LocalCADFile)mFiles.get(index);
			String path = ViewerUtils.getFullPath(savedFile.handle);
			// A directory name changes itself and every entry inside it, without stopping early. A
			// file name changes only the first exact match.
			if(newFile.isDirectory() && (path + "/").startsWith(fileName + "/")) {
				changeSelection(savedFile, selection, false);
				found = true;
			}
			else if(path.equals(fileName)) {
				changeSelection(savedFile, selection, false);
				found = true;
				break;
			}
		}
		if(found)
			mAdapter.notifyDataSetChanged();
		return found;
	}

	/**
	 * cancel(true) lets running tasks stop at their isCancelled checks, and clearing the queue
	 * keeps waiting tasks from ever starting.
	 */
	private void stopRunningTasks(){
		if(mPopulateAsyncTask != null){
			mPopulateAsyncTask.cancel(true);
			mPopulateAsyncTask = null;
		}
		if(mSearchAsyncTask != null){
			mSearchAsyncTask.cancel(true);
			mSearchAsyncTask = null;
		}

		mThreadPool.getQueue().clear();
	}

	/**
	 * Any entry with the same full path is removed first, then addFile re-inserts a fresh entry at
	 * its sorted place if its parent is the current folder.
	 */
	public void addFileToList(String fileName) {
		File newFile = new File(fileName);

		for(int index = 0; index < mFiles.size(); ++index){
			LocalCADFile savedFile = (LocalCADFile)mFiles.get(index);
			if(savedFile.getFullPath().equals(ViewerUtils.getFullPath(newFile))) {
				mFiles.remove(index);
				break;
			}
		}

		addFile(new LocalCADFile(getActivity(),newFile));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// With the last slash past index 0 the folder is nested: step up one level, e.g.
		// "/storage/emulated/0" becomes "/storage/emulated", or go to the landing page when the
		// depth reaches 0. A one-segment path such as "/sdcard" goes straight to the landing page,
		// while "/" itself does nothing.
		if(v == mDirectoryBackButton){
			int lastIndex = mCurrentDirectory.lastIndexOf('/');
			if (lastIndex != 0) {
				--mBackCountTillLandingPage;
				if(mBackCountTillLandingPage == 0)
					setDirectory(mRootDirectory,true);
				else {
					String newDir = mCurrentDirectory.substring(0, lastIndex);
					setDirectory(new LocalCADFile(getActivity(),new File(newDir),
						null, mDisplayNames.get(newDir)), true);
				}
			}
			else if (lastIndex != mCurrentDirectory.length()-1) {
				mBackCountTillLandingPage = 0;
				setDirectory(mRootDirectory,true);
			}
		}
	}

	/**
	 * Recursively walks every root, caching each folder's subfolders and openable files by path.
	 * Each match posts SearchMatchFoundRunnable, and once all roots are done
	 * SearchFinishedRunnable is posted; a task cancelled at the start returns before posting it.
	 */
	private class SearchAsyncTask extends AsyncTask<String, Void[], Boolean>{

		public LinkedHashMap<String, Vector<LocalCADFile>> mSearchFiles;
		private String mSearchString;
		private int mSearchIndex;
		private Context mContext;
		private SearchDelegate mDelegate;

		public SearchAsyncTask(Context context, String searchString, int searchIndex, LinkedHashMap<String, Vector<LocalCADFile>> cachedFiles, SearchDelegate delegate)
		{
			mContext = context;
			mSearchIndex = searchIndex;
			mSearchString = searchString;
			mDelegate = delegate;
			mSearchFiles = cachedFiles;
		}

		@Override
		protected Boolean doInBackground(String... paths) {

			if(isCancelled())
				return false;

			Iterator<LocalCADFile> dirIterator = mRootDeviceDirs.iterator();
			while(dirIterator.hasNext()){
				LocalCADFile dir = dirIterator.next();
				lookForFiles(dir.getFullPath());
			}

			getActivity().runOnUiThread(new SearchFinishedRunnable(mSearchIndex, mDelegate, LocalFilesFragment.this));
			return true;
		}

		private void lookForFiles(String dirName){
			if(isCancelled())
				return;

			// A cached folder is walked from memory; otherwise it is read from disk and its
			// listing stored under the same path key.
			Vector<LocalCADFile> dirFiles = mSearchFiles.get(dirName);
			if (dirFiles != null) {
				Iterator<LocalCADFile> iterator = dirFiles.iterator();
				while (iterator.hasNext()) {
					if(isCancelled())
						return;
					LocalCADFile file = iterator.next();
					String fileName = file.getName();
					// Built from dirName the same way as in the disk branch, so nested cache keys
					// line up across searches.
					String absPath = dirName + "/" + fileName;
					if (file.isDirectory())
						lookForFiles(absPath);
					else {
						if (ViewerUtils.canOpenFile(fileName, false) && fileName.toLowerCase().contains(mSearchString)) {
							getActivity().runOnUiThread(new SearchMatchFoundRunnable(file, mSearchIndex, mDelegate, LocalFilesFragment.this));
						}
					}
				}
			} else {
				File dir = new File(dirName);
				String[] fileNames = dir.list();
				// Unreadable paths and non-folders list as null, cache nothing and are read again
				// on the next search.
				if (fileNames != null) {
					dirFiles = new Vector<LocalCADFile>();
					for (String fileName : fileNames) {
						String absPath = dirName + "/" + fileName;
						File file = new File(absPath);
						LocalCADFile cadFile = new LocalCADFile(mContext, file);
						if (file.isDirectory()) {
							dirFiles.add(cadFile);
							lookForFiles(absPath);
						} else if (ViewerUtils.canOpenFile(fileName, false)) {
							dirFiles.add(cadFile);
							if (fileName.toLowerCase().contains(mSearchString)) {
								getActivity().runOnUiThread(new SearchMatchFoundRunnable(cadFile, mSearchIndex, mDelegate, LocalFilesFragment.this));
							}
						}
					}
					mSearchFiles.put(dirName, dirFiles);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result){
		}
	}

	/**
	 * The constructor runs on the UI thread and snapshots current entries by name. The background
	 * pass adds new folders and openable files, crosses off names still on disk, then removes
	 * leftover entries. onPostExecute hides the progress bar, stops the refresh spinner and sets
	 * the empty label.
	 */
	private class PopulateAsyncTask extends AsyncTask<String, Void[], Boolean>{

		private HashMap<String, LocalCADFile>	previouslyFoundFiles = new HashMap<String, LocalCADFile>();
		private Context mContext;
		private String	mDirectory;

		public PopulateAsyncTask(Context context, String dir,
								 Vector<CADFile> previouslyFound)
		{
			mContext = context;
			mDirectory = dir;

			Iterator<CADFile> it = previouslyFound.iterator();
			while(it.hasNext()){
				CADFile file = it.next();
				// Keyed by plain file name, so entries are matched within the one folder being
				// loaded.
				previouslyFoundFiles.put(file.getName(), (LocalCADFile)file);
			}
		}

		@Override
		protected Boolean doInBackground(String... paths) {
			File dir = new File(mDirectory);
			String fullDir = ViewerUtils.getFullPath(dir);
			String[] fileNames = dir.list();

			if(fileNames != null){
				for(int i=0;i<fileNames.length;++i){
					if(isCancelled())
						return false;
					String absFileName = fullDir + "/" + fileNames[i];
					File file = new File(absFileName);

					// Progress counts every listed name, including ones skipped as not openable.
					setPopulateProgress((float)(i+1) / (float)fileNames.length);

					if(file.isDirectory() || ViewerUtils.canOpenFile(absFileName,false)){
						LocalCADFile prevFile = previouslyFoundFiles.get(fileNames[i]);
						if(prevFile == null)
							addFile(new LocalCADFile(mContext,file));
						else
						{
							previouslyFoundFiles.remove(fileNames[i]);
						}
					}
				}

				for (Map.Entry<String, LocalCADFile> entry : previouslyFoundFiles.entrySet()) {
					removeFile(entry.getValue());
					previouslyFoundFiles.remove(mDirectory);
				}
			}
			else
				return false;
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result){

			setPopulateProgress(1.0f);
			mSwipeRefreshLayout.setRefreshing(false);
			// Shows "No valid files" when nothing was listed, including when the folder could not
			// be read.
			mLabel.setText(mFiles.size() == 0 ? "No valid files" : "");
		}
	}
}
