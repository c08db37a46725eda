/*
 * Shows three file-browser fragments as tabs in a pager, and can swap a settings, search or about
 * screen into a shared container. The browser list is built in onCreate, or, when the activity is
 * recreated, refilled slot by slot in onAttachFragment as super.onCreate re-attaches the restored
 * fragments. Boolean flags record selection mode and which of the three screens is open. The flags
 * are saved in the instance bundle, and setMenuIcons turns them into menu visibility. A selection
 * start, cancel or delete is sent to every browser in the list, and Back closes one open screen
 * before it leaves.
 */
package com.calvario.hps.pdf.reader;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MainActivity extends AppCompatActivity implements SettingsFragment.ParentActivity {
    /**
     * Positions in mBrowsers, and so the tab order. They must match the order of the adds in
     * onCreate and the slots filled in onAttachFragment.
     */
    public static int RECENT_INDEX = 0;
    public static int LOCAL_INDEX = 1;
    public static int DROPBOX_INDEX = 2;


    private MenuItem mSettingsViewMenuItem;
    private MenuItem mAboutViewMenuItem;
    private MenuItem mSearchViewMenuItem;
    private MenuItem mCancelMenuItem;
    private MenuItem mTrashMenuItem;
    private MenuItem mDownloadMenuItem;

    /**
     * Only one of search, settings and about is expected to be open at a time, because each
     * replaces the same container. onBackPressed checks them in a fixed order.
     */
    private boolean mSearchEnabled;
    private boolean mShowingSettings;
    private boolean mShowingAbout;
    private boolean mSelectionEnabled;

    private Vector<CADFileBrowser> mBrowsers = null;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    TabLayout mTabLayout;
    /**
     * Keyed by fragment instance, so the map is rebuilt after the list in every onCreate and also
     * covers restored fragments.
     */
    private Map<CADFileBrowser, String> mTitleForBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is inflated, so the browser fragments find the app directories
        // and the copied "samples" assets in place.
        ViewerUtils.createApplicationDirectoriesIfNecessary(this);
        ViewerUtils.copyAssetsToFolderIfNecessary(getAssets(), "samples", ViewerUtils.getSamplesDir(this));
        setContentView(R.layout.activity_main);



        // On recreation, super.onCreate has already re-attached the saved fragments through
        // onAttachFragment, which filled this list. This branch is then skipped and no duplicate
        // fragments are made.
        if (mBrowsers == null)
        {
            mBrowsers = new Vector<>();
            mBrowsers.add(new RecentFilesFragment());
            mBrowsers.add(new LocalFilesFragment());
            mBrowsers.add(new DropboxFilesFragment());
        }


        mTitleForBrowser = new HashMap<>();

        for (CADFileBrowser browser : mBrowsers)
        {
            // Gives each browser a reference back to this activity, including browsers restored by
            // the framework.
            browser.mainActivity = this; //set the parent
        }

        mTitleForBrowser.put(mBrowsers.get(RECENT_INDEX), "Recent");
        mTitleForBrowser.put(mBrowsers.get(LOCAL_INDEX), "Local");
        mTitleForBrowser.put(mBrowsers.get(DROPBOX_INDEX), "Dropbox");


        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // With three pages and a limit of three, every page stays within the offscreen range from
        // any position, so the pager never destroys a browser.
        mViewPager.setOffscreenPageLimit(mBrowsers.size()); //never destroy fragments

        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(new FilePagerAdapter(getSupportFragmentManager(), this));

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mTabLayout.setupWithViewPager(mViewPager);


        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setLogo(R.drawable.action_bar_icon);
        getSupportActionBar().setDisplayShowHomeEnabled(true);



        // A fresh start has no bundle, so all four flags start false. The menu picks up the
        // restored values when onCreateOptionsMenu calls setMenuIcons.
        mSelectionEnabled = savedInstanceState == null ? false : savedInstanceState.getBoolean("selection_active", false);
        mSearchEnabled = savedInstanceState == null ? false : savedInstanceState.getBoolean("search_active", false);
        mShowingAbout = savedInstanceState == null ? false : savedInstanceState.getBoolean("showing_about", false);
        mShowingSettings = savedInstanceState == null ? false : savedInstanceState.getBoolean("showing_settings", false);

    }

    /**
     * Expects one of the index constants. Vector.get throws ArrayIndexOutOfBoundsException outside
     * 0 to 2.
     */
    public CADFileBrowser getBrowser(int index)
    {
        return mBrowsers.get(index);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onCreate.
        outState.putBoolean("showing_settings", mShowingSettings);
        outState.putBoolean("search_active", mSearchEnabled);
        outState.putBoolean("selection_active", mSelectionEnabled);
        outState.putBoolean("showing_about", mShowingAbout);
    }

    @Override
    public void onBackPressed()
    {
        // Only one overlay is closed per press, checked in the order about, settings, search. With
        // none open the press goes to super, which leaves the activity.
        if (mShowingAbout)
        {
            getSupportFragmentManager().popBackStack();
            collapseAbout();
        }
        else if (mShowingSettings)
        {
            getSupportFragmentManager().popBackStack();
            collapseSettings();
        }
        else if (mSearchEnabled)
        {
            getSupportFragmentManager().popBackStack();
            collapseSearch();
        }
        else
        {
            super.onBackPressed();
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        // These cached items are used by setMenuIcons without null checks, so it must not run
        // before the menu has been created.
        mSettingsViewMenuItem = menu.findItem(R.id.action_settings);
        mAboutViewMenuItem = menu.findItem(R.id.action_about);
        mSearchViewMenuItem = menu.findItem(R.id.action_search);
        mCancelMenuItem = menu.findItem(R.id.action_cancel);
        mTrashMenuItem= menu.findItem(R.id.action_trash);
        mDownloadMenuItem= menu.findItem(R.id.action_download);

        setMenuIcons();

        return true;
    }

    /**
     * When selection is on, only cancel, trash and download show. Otherwise search and settings
     * show, and about also shows unless search is active.
     */
    public void setMenuIcons() {
        mCancelMenuItem.setVisible(mSelectionEnabled);
        mTrashMenuItem.setVisible(mSelectionEnabled);
        mDownloadMenuItem.setVisible(mSelectionEnabled);
        mAboutViewMenuItem.setVisible(!mSelectionEnabled && !mSearchEnabled);
        mSearchViewMenuItem.setVisible(!mSelectionEnabled);
        mSettingsViewMenuItem.setVisible(!mSelectionEnabled);
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);


        // setSize(3) fills the list with nulls so that set() works whatever order the fragments
        // attach in. Calling set on an empty Vector would throw.
        if (mBrowsers == null)
        {
            mBrowsers = new Vector<>();
            mBrowsers.setSize(3);
        }
        if (fragment.getClass().equals(RecentFilesFragment.class))
            mBrowsers.set(RECENT_INDEX, (CADFileBrowser)fragment);
        else if (fragment.getClass().equals(LocalFilesFragment.class))
            mBrowsers.set(LOCAL_INDEX, (CADFileBrowser)fragment);
        else if (fragment.getClass().equals(DropboxFilesFragment.class))
            mBrowsers.set(DROPBOX_INDEX,(CADFileBrowser) fragment);
        else if (fragment.getClass().equals(SearchFragment.class))
            ((SearchFragment)fragment).setBrowsers(mBrowsers);
    }

    /**
     * Menu visibility changes first, then every browser enters selection mode.
     */
    public void initiateSelectionMode()
    {
        mSelectionEnabled = true;
        setMenuIcons();

        for (CADFileBrowser browser : mBrowsers)
            browser.setSelectionModeEnabled(true);
    }

    public void onTrashSelected(MenuItem item)
    {
        boolean userHasToConfirmForDelete = false;

        // Because of the short-circuit, once one browser reports unmanaged items the rest are not
        // asked.
        for (CADFileBrowser browser : mBrowsers)
            userHasToConfirmForDelete = userHasToConfirmForDelete || browser.selectionContainsUnmanagedItems();

        if (userHasToConfirmForDelete)
        {
            AlertDialog.Builder adb=new AlertDialog.Builder(this);
            adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    trashSelectedItems();
                }
            });

            // A null listener only dismisses the dialog, so the selection and selection mode stay
            // as they were.
            adb.setNegativeButton("Cancel", null);

            // The dialog cannot be cancelled, so the user must choose Ok or Cancel.
            adb.setCancelable(false);
            adb.setTitle("WARNING:");
            adb.setMessage("You are attempting to delete files not managed by 3D PDF Reader. Deleting these files may affect other apps.");
            adb.show();
        }
        else trashSelectedItems();
    }


    /**
     * Ends selection mode and then, for each browser in list order, deletes its selected items and
     * turns its selection mode off.
     */
    private void trashSelectedItems()
    {
        mSelectionEnabled = false;
        setMenuIcons();

        for (CADFileBrowser browser : mBrowsers)
        {
            browser.deleteSelectedItems();
            browser.setSelectionModeEnabled(false);
        }

    }

    /**
     * Only the browser in the Dropbox slot downloads. Selection is then ended the same way as the
     * cancel action.
     */
    public void onDownloadSelected(MenuItem item)
    {
        ((DropboxFilesFragment)mBrowsers.get(DROPBOX_INDEX)).downloadSelectedItems();
        onCancelSelected(mCancelMenuItem);
    }

    public void onCancelSelected(MenuItem item)
    {
        mSelectionEnabled = false;
        setMenuIcons();

        for (CADFileBrowser browser : mBrowsers)
            browser.setSelectionModeEnabled(false);
    }

    public void onShowSettings(MenuItem item)
    {

        // The replace is added to the back stack so that onBackPressed can undo it with
        // popBackStack. The flag is set without waiting for the commit, which runs later.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        SettingsFragment<MainActivity> frag = new SettingsFragment<>();
        fragmentTransaction.replace(R.id.fragment_root, frag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        mShowingSettings = true;

    }

    public void onShowSearch(MenuItem item)
    {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        SearchFragment frag =  new SearchFragment();
        // The browsers are handed over before the commit, so the fragment has them whether it is
        // freshly created here or reattached later through onAttachFragment.
        frag.setBrowsers(mBrowsers);
        fragmentTransaction.replace(R.id.fragment_root, frag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        mSearchEnabled = true;
    }

    public void onShowAbout(MenuItem item)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment frag = new AboutFragment();
        fragmentTransaction.replace(R.id.fragment_root, frag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        mShowingAbout = true;

    }

    /**
     * Restores the default action bar title, logo and home button. The back stack is left as it
     * is.
     */
    private void restoreActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("3D PDF Reader");
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setLogo(R.drawable.action_bar_icon);
    }

    /**
     * Does nothing if about is not showing, so a repeat call is harmless. It does not pop the back
     * stack; onBackPressed does that before calling it.
     */
    public void collapseAbout()
    {
        if (mShowingAbout)
        {
            mShowingAbout = false;
            restoreActionBar();
            setMenuIcons();

        }
    }

    /**
     * Same guard as collapseAbout. It only resets state and the action bar, and leaves the
     * fragment in place.
     */
    public void collapseSearch()
    {
        if (mSearchEnabled)
        {
            mSearchEnabled = false;
            restoreActionBar();
            setMenuIcons();
        }
    }

    /**
     * Implements the SettingsFragment.ParentActivity callback, with the same guard as the other
     * collapse methods.
     */
    @Override
    public void collapseSettings()
    {
        if (mShowingSettings)
        {
            mShowingSettings = false;
            restoreActionBar();
            setMenuIcons();
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class FilePagerAdapter extends FragmentPagerAdapter {

        public FilePagerAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count and pages come straight from mBrowsers, so a tab's position is its
            // index constant.
            return mBrowsers.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mBrowsers.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Looks up the title by fragment instance. A browser missing from the map gives a null
            // title.
            return mTitleForBrowser.get(mBrowsers.get(position));
        }
    }
}
