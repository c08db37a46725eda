/*
 * Base fragment for file browsers: subclasses implement selection, deletion, search and opening
 * files, and report search results through a SearchDelegate. Each of the two Runnable classes
 * captures one delegate callback with its arguments so it can be run later, for instance after
 * being handed to another thread. The search index passed to searchStarted travels with every
 * result, so the delegate can tell which search a result belongs to.
 */
package com.calvario.hps.pdf.reader;

import android.support.v4.app.Fragment;

public abstract class CADFileBrowser extends Fragment
{
	public interface SearchDelegate
	{
		public void onFileMatchedSearch(CADFile file, int searchIndex, CADFileBrowser browser);
		public void onSearchFinished(int searchIndex, CADFileBrowser browser);
	}
	
	public class SearchFinishedRunnable implements Runnable
	{
	    private SearchDelegate mDelegate;
	    private CADFileBrowser mBrowser;	    
	    private int mSearchIndex;
	    
	    public SearchFinishedRunnable(int searchIndex, SearchDelegate delegate, CADFileBrowser browser)
	    {
	    		this.mSearchIndex = searchIndex;
	    		this.mDelegate = delegate;
	    		this.mBrowser = browser;
	    }
	    
	    
	    @Override public void run()
	    {
	    		mDelegate.onSearchFinished(mSearchIndex, mBrowser);
	    }
	}
	
	public class SearchMatchFoundRunnable implements Runnable
	{
	    private SearchDelegate mDelegate;
	    private CADFileBrowser mBrowser;	    
	    private int mSearchIndex;
	    private CADFile mFile;
	    
	    public SearchMatchFoundRunnable(CADFile file, int searchIndex, SearchDelegate delegate, CADFileBrowser browser)
	    {
	    		this.mFile = file;
    			this.mSearchIndex = searchIndex;
    			this.mDelegate = delegate;
    			this.mBrowser = browser;
    			
	    }
	    
	    
	    @Override public void run()
	    {
	    		mDelegate.onFileMatchedSearch(mFile, mSearchIndex, mBrowser);
	    }
	}
	
	public MainActivity mainActivity;
	
	public abstract void setSelectionModeEnabled(boolean enable);
	public abstract void deleteSelectedItems();
	public abstract boolean selectionContainsUnmanagedItems();
	/**
	 * searchIndex identifies this search run and is passed back with each match and with the
	 * finished callback.
	 */
	public abstract void searchStarted(String searchTerm, int searchIndex, SearchDelegate delegate);
	public abstract void searchEnded();
	public abstract void launchViewerForFile(CADFile file);
}
