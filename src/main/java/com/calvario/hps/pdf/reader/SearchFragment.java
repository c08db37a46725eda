package com.calvario.hps.pdf.reader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Responds to queries from the user in the search view.
 */
public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, AdapterView.OnItemClickListener, CADFileBrowser.SearchDelegate {

    // Supporting views
    private ProgressBar mProgressBar;
    private SearchView mSearchView;
    private ListView mListView;

    private String mQueryText;

    private CADFileAdapter mSearchAdapter;
    private Vector<CADFile> mSearchFiles;
    private Vector<CADFileBrowser> mBrowsers;
    private Map<CADFile, CADFileBrowser> mBrowserForFile = new HashMap<>();

    /**
     * Browsers that have not yet reported the end of the active search; the progress bar hides
     * when this reaches zero.
     */
    private Integer mBrowsersStillSearching = 0;
    private boolean mRefreshQuery = true;

    private int mActiveSearchIndex;

    /**
     * Stores the browsers that are searched and that open the results.
     * @param browsers
     */
    public void setBrowsers(Vector<CADFileBrowser> browsers) {
        mBrowsers = browsers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBrowserForFile = new HashMap<>();

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Store that search has ended to ensure fragments don't stay in search
        // mode.
        for (CADFileBrowser browser : mBrowsers) {
            browser.searchEnded();
        }

        savedInstanceState.putString("query_text", mQueryText);
        savedInstanceState.putInt("mActiveSearchIndex", mActiveSearchIndex);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops the menu items other fragments added, so the search screen shows none.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mQueryText = savedInstanceState == null ? "" : savedInstanceState.getString("query_text", "");
        // The index is restored so it keeps counting up; onResume then raises it again when it
        // reruns the saved query.
        mActiveSearchIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt("mActiveSearchIndex", 0);

        // Load up the layout
        View searchView = inflater.inflate(R.layout.search_files, null);

        // Handle query changes
        mSearchView = (SearchView) searchView.findViewById(R.id.search_view);
        // Keeps the full-screen extract editor from covering the results while typing, e.g. in
        // landscape.
        mSearchView.setImeOptions(mSearchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mSearchView.setIconifiedByDefault(true); // Set iconified by default
        mSearchView.setFocusable(true);
        // Expands the view at once despite iconified-by-default, and focuses it for typing.
        mSearchView.setIconified(false);
        mSearchView.requestFocusFromTouch();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnSuggestionListener(this);

        // Show results
        mProgressBar = (ProgressBar) searchView.findViewById(R.id.search_progress);

        // Setup the search adapter
        mSearchFiles = new Vector<CADFile>();
        mSearchAdapter = new CADFileAdapter(getActivity(), mSearchFiles);

        // Setup listView
        mListView = (ListView) searchView.findViewById(R.id.search_files);
        mListView.setAdapter(mSearchAdapter);
        mListView.setOnItemClickListener(this);

        return searchView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the title
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("Search");

        // Enable the up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setLogo(null);

        // True at creation so the first resume runs the saved query. onItemClick sets it again
        // when leaving before all results have arrived.
        if (mRefreshQuery) {
            onQueryTextChange(mQueryText);
            mRefreshQuery = false;
        }
    }

    /**
     * Lets the search fragment know how many searches are still in progress.
     */
    @Override
    public void onSearchFinished(int searchIndex, CADFileBrowser browser) {

        if (searchIndex == mActiveSearchIndex) {
            mBrowsersStillSearching--;

            if (mBrowsersStillSearching == 0) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Adds the file to the sorted list of files if the search index matches the active search.
     * @param file The file that matched the search.
     * @param searchIndex The identifier for the search that triggered the match.
     * @param browser The browser that found a match for the given search.
     */
    @Override
    public void onFileMatchedSearch(CADFile file, int searchIndex, CADFileBrowser browser) {
        if (searchIndex == mActiveSearchIndex) {

            // Check alphabetical ordering
            String fullPath = file.getFullPath();
            String name = file.getName();
            int insertPos;
            // Insertion by name, ignoring case. Equal names go after existing ones because the
            // loop breaks only on < 0; "Beta" into [alpha, delta] lands at 1.
            for (insertPos = 0; insertPos < mSearchFiles.size(); insertPos++) {
                CADFile currentFile = mSearchFiles.get(insertPos);
                String curFullPath = currentFile.getFullPath();

                // Don't display if the file is already in the list.
                if (curFullPath.equals(fullPath)) {
                    // -1 marks a full path already listed, since two browsers can report the same
                    // file.
                    insertPos = -1;
                    break;
                }

                String curName = currentFile.getName();
                if (name.compareToIgnoreCase(curName) < 0) {
                    break;
                }
            }

            if (insertPos != -1) {
                mSearchFiles.insertElementAt(file, insertPos);
                // Remembers which browser reported the file, so a click opens it through that
                // browser.
                mBrowserForFile.put(file, browser);
                mSearchAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String searchQuery) {

        // If the search is submitted, kill the active search.
        for (CADFileBrowser browser : mBrowsers) {
            browser.searchEnded();
        }

        hideKeyboard();
        // true means the submit was handled, so SearchView does not run its default action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String searchQuery) {

        // Make sure we have all fragments searching.
        mBrowsersStillSearching = 2;
        mProgressBar.setVisibility(View.VISIBLE);

        // Each query gets a new index. onSearchFinished and onFileMatchedSearch drop callbacks
        // carrying an older one, and the browsers use it to abandon stale searches.
        mActiveSearchIndex++;

        mQueryText = searchQuery;
        mSearchFiles.clear();
        mBrowserForFile.clear();
        mSearchAdapter.clear();
        mSearchAdapter.setMatch(searchQuery, ContextCompat.getColor(getActivity(), R.color.primary_light));

        mBrowsers.get(MainActivity.DROPBOX_INDEX).searchStarted(searchQuery, mActiveSearchIndex, this);
        mBrowsers.get(MainActivity.LOCAL_INDEX).searchStarted(searchQuery, mActiveSearchIndex, this);

        // false lets SearchView carry out its default handling, such as showing suggestions.
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {

        hideKeyboard();

        // Launch the viewer for the clicked file from the main thread.
        Handler mainHandler = new Handler(getActivity().getMainLooper());
        Runnable delayedRunnable = new Runnable() {
            @Override
            public void run() {

                // If there are browsers still expecting to get more results, refresh the query when coming back to search.
                if (mBrowsersStillSearching > 0) {
                    mRefreshQuery = true;
                }

                // index is the clicked row's position in mSearchFiles, the list the adapter shows.
                CADFile file = mSearchFiles.get(index);
                mBrowserForFile.get(file).launchViewerForFile(file);
            }
        };
        mainHandler.post(delayedRunnable);
    }

    /**
     * Closes the softkeyboard display if needed.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Handle the up button from the action bar
            case android.R.id.home:
                hideKeyboard();

                // End the searches again to avoid issues.
                for (CADFileBrowser browser : mBrowsers) {
                    browser.searchEnded();
                }

                // Restore previous state of displays
                FragmentManager fm = getFragmentManager();
                // Returns to the previous fragment, then collapses the main activity's search
                // view.
                fm.popBackStack();

                // Collapse the search view of the main activity
                MainActivity parent = (MainActivity) getActivity();
                parent.collapseSearch();

                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
