/*
 * Opens a model named by the launching intent's URI in a 3D reader surface view, and drives that
 * view from overlay buttons: camera presets, animations, cutting planes, part actions and a list
 * of saved views. A file URI is used as is, a content URI is first copied into the documents
 * folder, and any other URI whose path is not a local file is fetched with DownloadManager and
 * loaded once the download completes. LoadFileAsyncTask loads the file on a single worker thread
 * behind a progress dialog, and feeds back the list of views or an error. The surface view calls
 * back through ReaderEventHandler methods, and those that change widgets post their work to the UI
 * thread. Instance state, including the surface pointer, is saved to the Bundle; after a restore
 * the file is not loaded again.
 */
package com.calvario.hps.pdf.reader;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own settings parent, surface bind callback, reader event handler, view spinner
 * listener, and touch listener for the part canvas and spinner, so every event source reports back
 * to this one activity.
 */
public class MobileSurfaceActivity extends AppCompatActivity implements SettingsFragment.ParentActivity,
        AndroidMobileSurfaceView.Callback, AndroidReaderMobileSurfaceView.ReaderEventHandler,
        AdapterView.OnItemSelectedListener, View.OnTouchListener {

    /**
     * Passed as the GUI id argument when the AndroidReaderMobileSurfaceView is built.
     */
    static final int MOBILE_SURFACE_GUI_ID = 0;
    /**
     * Bundle key for the surface pointer saved in onSaveInstanceState and read back in onCreate.
     */
    static final String MOBILE_SURFACE_POINTER_KEY = "MOBILE_SURFACE";
    /**
     * Id given to the FrameLayout that holds the surface and overlays, so onShowSettings can
     * replace that container's contents with the settings fragment.
     */
    static final int CONTENT_VIEW_ID = 10101010;
    private AndroidReaderMobileSurfaceView m_actSurfaceView;
    private ProgressDialog m_actProgress;
    /**
     * True between onShowSettings and collapseSettings; while it is set, Back and the toolbar home
     * button close settings instead of leaving the activity.
     */
    private boolean m_actShowingSettings;
    private String m_actModelName;

    /**
     * The camera animation the surface view last accepted; it decides which animate button looks
     * active and which one stays enabled during smooth transitions.
     */
    private AndroidReaderMobileSurfaceView.AnimationMode m_actAnimateCamera = AndroidReaderMobileSurfaceView.AnimationMode.None;
    private LinearLayout m_actPartPropertiesLayout;
    private TextView m_actAreaValueLabel;
    private TextView m_actVolumeValueLabel;
    private TextView m_actCogValueLabel;
    private GridLayout m_actCameraOptionsLayout;
    private ImageButton m_actCameraMenuButton;
    private FrameLayout m_actPartCanvas;
    private LinearLayout m_actPartPanel;
    private TextView m_actPartLabel;
    private LinearLayout m_actCuttingPlaneOptionsLayout;
    private ImageButton m_actCuttingPlaneMenuButton;
    private boolean m_actCuttingPlanesVisible = true;
    private boolean m_actCuttingSectionEnabled = false;
    /**
     * Once set, progress and stream selection callbacks stop touching the UI, onPause skips
     * signalling the surface, and onPostExecute shows nothing.
     */
    private boolean m_actIsExiting = false;
    private ImageButton m_actCuttingPlaneToggleButton;
    private ImageButton m_actCuttingPlaneSectionButton;
    /**
     * Each axis cycles Inactive, PositiveFacing, NegativeFacing, then back to Inactive; the count
     * of non-Inactive axes decides which cutting plane buttons are enabled.
     */
    private AndroidReaderMobileSurfaceView.CuttingPlaneState m_actCuttingPlaneStateX = AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive;
    private AndroidReaderMobileSurfaceView.CuttingPlaneState m_actCuttingPlaneStateY = AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive;
    private AndroidReaderMobileSurfaceView.CuttingPlaneState m_actCuttingPlaneStateZ = AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive;

    /**
     * Set by a touch on the spinner and cleared after one selection, so only a selection the user
     * made is passed to the surface; setSelection calls made in code leave it false.
     */
    private boolean m_actUserSelectedSpinner = false;
    private LinearLayout m_actCaptureContainer;
    private TextView m_actAccuracyLabel;
    private Button m_actPartVisibilityToggleButton;

    private LoadFileAsyncTask m_fileLoadTask;
    /**
     * Last touch point on the part canvas, in that view's coordinates; updatePartOverlay places
     * the part panel relative to it.
     */
    private int last_x;
    private int last_y;
    private ImageButton m_cameraBackButton;
    private ImageButton m_cameraFrontButton;
    private ImageButton m_cameraLeftButton;
    private ImageButton m_cameraRightButton;
    private ImageButton m_cameraTopButton;
    private ImageButton m_cameraBottomButton;
    private ImageButton m_cameraIsoButton;
    private ImageButton m_profileViewsAnimateButton;
    private ImageButton m_capturesAnimateButton;
    private ExpandedSpinner m_viewSpinner;

    /**
     * True only for a fresh start with a file ready to load; onSurfaceBind starts the load only
     * while it is set, and a restore, a pending download or a finished load clears it.
     */
    private boolean m_mustLoadFile = false;
    /**
     * Local path of the model. It can change several times in onCreate, and again in
     * processCompletedDownload once a download finishes.
     */
    private String m_path = "";

    private boolean fileNeedsToDownload =false;

    /**
     * Non-null only while a download's completion broadcast is awaited; onDestroy and the receiver
     * itself unregister it.
     */
    BroadcastReceiver downloadCompleteReceiver = null;
    /**
     * Id returned by DownloadManager.enqueue, used when the completion broadcast carries no
     * download id.
     */
    private long downloadedFileId;
    private ImageButton m_homeViewButton;

    /**
     * Index of the default view in the list of views, or -1 for none; it is passed to loadFile and
     * used by the home button, where the spinner position is this value plus 1.
     */
    @SuppressLint("UseValueOf")
    private Integer m_defaultViewIndex = new Integer(0);
    /**
     * The alert dialog now on screen, if any, so goToLastActivity can dismiss it before finishing.
     */
    private AlertDialog m_actActiveAlertDialog = null;

    /**
     * Uses a single worker thread, so file loads run one at a time in order. Up to 10 further
     * tasks can queue, and beyond that the executor rejects new tasks with
     * RejectedExecutionException. The thread ends after a second without work.
     */
    private ThreadPoolExecutor m_actThreadPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(10));

    /**
     * Order matters here: native libraries, font directory and app folders are set up first, then
     * the URI is turned into a local path, then the surface view and layout are built, and saved
     * state is applied last, after every widget has been looked up.
     */
    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the single worker thread stop after a second of idle time, so no thread lingers
        // once the load is done.
        m_actThreadPool.allowCoreThreadTimeOut(true);

        ViewerUtils.LoadNativeLibs();
        MobileApp.setFontDirectory(ViewerUtils.getFontsDir(getApplicationContext()));
        // Opened straight from a VIEW intent, the app's folders may not exist yet.
        ViewerUtils.createApplicationDirectoriesIfNecessary(this);

        Context context = getApplication();
        // Assumed true here; the download and restore branches below clear it.
        m_mustLoadFile = true;
        Intent intent = getIntent();
        // m_path starts as the URI's path. The file branch normalises it, the content branch swaps
        // in the copy, and the other branch keeps it when the path already exists locally.
        m_path = intent.getData().getPath();
        Uri uri = intent.getData();
        if(uri.getScheme().equalsIgnoreCase("file"))
        {
            //import the file
            String filename = uri.getPath();
            File file = new File(filename);
            m_path = ViewerUtils.getFullPath(file);
        }
        else
        if(uri.getScheme().equalsIgnoreCase("content"))
        {
            //import the file
            String filename = getFilenameForContentUri();
            // Content URIs are copied into the documents folder under their display name, and
            // loading uses the copy. On IOException the copy is skipped and m_path keeps the
            // target name; a copy that fails part way is deleted, so the load reports the error.
            m_path = ViewerUtils.getDocumentsPath(this) + "/" + filename;
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                if (!ViewerUtils.CopyFile(in, m_path))
                    new File(m_path).delete();
            }catch (IOException exc){

            }
        }
        else
        {
            // Any other scheme is downloaded only on a fresh start and only when the URI's path is
            // not an existing local file; the load then waits for the download to finish.
            fileNeedsToDownload = mustDownloadFile(savedInstanceState, uri);
            if(fileNeedsToDownload){
                downloadFileFromUri(uri);
                m_mustLoadFile = false;
            }
        }

        // The model name is the last path segment, for example "/sdcard/models/part.pdf" gives
        // "part.pdf", and a path without any '/' is kept whole; it becomes the toolbar title and
        // the settings file type.
        m_actModelName = m_path.substring(m_path.lastIndexOf('/') + 1, m_path.length());
        File file = new File(m_path);
        // A file the app cannot write to is copied into the documents folder under the same name,
        // and the copy is what gets loaded and recorded.
        if(!file.canWrite()){
            String src = m_path;
            m_path = ViewerUtils.getDocumentsPath(this) + "/" + m_actModelName;
            ViewerUtils.CopyFile(src, m_path);
        }

        RecentFilesFragment.setMostRecentFile(context, m_path);

        // 0 on a fresh start; on a restore it holds the surface pointer from the Bundle, which is
        // handed to the new surface view, and the file is not loaded again.
        long surfaceStartPtr = 0;
        if (savedInstanceState != null) {
            m_mustLoadFile = false;
            surfaceStartPtr = savedInstanceState.getLong(MOBILE_SURFACE_POINTER_KEY);
        } else {
            // Keeps the screen in its current orientation while loading; onPostExecute releases it
            // to FULL_SENSOR.
            setRequestedOrientation(ViewerUtils.getCurrentOrientation(this));

            // The progress dialog is made only on a fresh start, so after a restore m_actProgress
            // stays null and ImportProgressRunnable and onPostExecute skip it.
            m_actProgress = new ProgressDialog(this);
            m_actProgress.setMax(100);
            m_actProgress.setCancelable(false);
            m_actProgress.setTitle("Loading...");
            m_actProgress.setMessage("Initializing");
            m_actProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_actProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set first, so progress and stream selection callbacks still in flight from
                    // the load stop touching the UI while the session is aborted.
                    m_actIsExiting = true;
                    //abort the page load thread
                    m_actSurfaceView.abortSession();

                    if (m_fileLoadTask != null) {
                        m_fileLoadTask.cancel(true);
                    }
                    dialog.dismiss();
                    goToLastActivity();
                }
            });
            m_actProgress.show();
            m_actProgress.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        }

        // The activity is passed in as the bind callback, so onSurfaceBind runs once the surface
        // is set up, and that call is what starts the file load.
        m_actSurfaceView = new AndroidReaderMobileSurfaceView(context, this, MOBILE_SURFACE_GUI_ID, surfaceStartPtr);

        // Inflated with a null parent because the layout is put together by hand just below.
        RelativeLayout toolbarBase = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_viewer_toolbar, null);
        Toolbar toolbar = (Toolbar)toolbarBase.findViewById(R.id.viewer_toolbar);
        toolbar.setTitle(m_actModelName);

        // Build Overriding GUI programatically
        LinearLayout linearLayout = new LinearLayout(context);
        // Toolbar on top, then a FrameLayout in which the surface view, the action overlay and the
        // part overlay are stacked in that order, each later child drawn over the earlier ones.
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(toolbarBase);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setId(CONTENT_VIEW_ID);

        frameLayout.addView(m_actSurfaceView);
        // RadioGroup.LayoutParams extends LinearLayout.LayoutParams, which suits the LinearLayout
        // parent; MATCH_PARENT on both axes fills the space under the toolbar.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.MATCH_PARENT);

        frameLayout.setLayoutParams(params);
        View guiView = getLayoutInflater().inflate(R.layout.activity_viewer_actions, null);
        frameLayout.addView(guiView);
        View partGuiView = getLayoutInflater().inflate(R.layout.activity_viewier_part_overlay, null);
        frameLayout.addView(partGuiView);

        linearLayout.addView(frameLayout);
        setContentView(linearLayout);

        // setContentView must run before these lookups; findViewById looks in the content view,
        // and the overlay ids resolve only after it is attached.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayUseLogoEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        m_actCameraOptionsLayout = (GridLayout)this.findViewById(R.id.cameraOptionsLayout);
        m_actCameraMenuButton = (ImageButton)this.findViewById(R.id.cameraMenuButton);
        m_profileViewsAnimateButton = (ImageButton)this.findViewById(R.id.profileViewsAnimateButton);
        m_capturesAnimateButton = (ImageButton)this.findViewById(R.id.capturesAnimateButton);
        m_cameraBackButton = (ImageButton)this.findViewById(R.id.cameraBackButton);
        m_cameraFrontButton = (ImageButton)this.findViewById(R.id.cameraFrontButton);
        m_cameraLeftButton = (ImageButton)this.findViewById(R.id.cameraLeftButton);
        m_cameraRightButton = (ImageButton)this.findViewById(R.id.cameraRightButton);
        m_cameraTopButton = (ImageButton)this.findViewById(R.id.cameraTopButton);
        m_cameraBottomButton = (ImageButton)this.findViewById(R.id.cameraBottomButton);
        m_cameraIsoButton = (ImageButton)this.findViewById(R.id.cameraIsoButton);
        m_actCuttingPlaneOptionsLayout = (LinearLayout)this.findViewById(R.id.cuttingPlaneOptionsLayout);
        m_actCuttingPlaneMenuButton = (ImageButton)this.findViewById(R.id.cuttingPlaneMenuButton);
        m_actCuttingPlaneToggleButton = (ImageButton)this.findViewById(R.id.cuttingPlaneToggleButton);
        m_actCuttingPlaneSectionButton = (ImageButton)this.findViewById(R.id.cuttingPlaneSectionButton);
        m_actCuttingPlaneXButton = (ImageButton)this.findViewById(R.id.cuttingPlaneXButton);
        m_actCuttingPlaneYButton = (ImageButton)this.findViewById(R.id.cuttingPlaneYButton);
        m_actCuttingPlaneZButton = (ImageButton)this.findViewById(R.id.cuttingPlaneZButton);
        m_actPartCanvas = (FrameLayout)this.findViewById(R.id.partCanvas);
        // Touches on the part canvas update last_x and last_y and hide the part panel; see
        // onTouch.
        m_actPartCanvas.setOnTouchListener(this);
        m_actPartLabel = (TextView)this.findViewById(R.id.partLabel);
        m_actPartVisibilityToggleButton = (Button)this.findViewById(R.id.partVisibilityButton);
        m_actPartPanel = (LinearLayout)this.findViewById(R.id.partPanel);
        m_actAreaValueLabel = (TextView)this.findViewById(R.id.areaValue);
        m_actVolumeValueLabel = (TextView)this.findViewById(R.id.volumeValue);
        m_actCogValueLabel = (TextView)this.findViewById(R.id.cogValue);
        m_actPartPropertiesLayout = (LinearLayout)this.findViewById(R.id.partProperties);
        m_actAccuracyLabel = (TextView)this.findViewById(R.id.accuracyLabel);
        m_actCaptureContainer = (LinearLayout)this.findViewById(R.id.captureSelectionContainer);
        m_viewSpinner = (ExpandedSpinner)this.findViewById(R.id.viewSpinner);
        m_homeViewButton = (ImageButton)this.findViewById(R.id.homeViewButton);
        m_viewSpinner.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.menu_back));
        m_viewSpinner.setOnItemSelectedListener(this);
        // The spinner's touch listener only marks the next selection as the user's own, so it can
        // be told apart from setSelection calls made in code.
        m_viewSpinner.setOnTouchListener(this);
        if (savedInstanceState != null)
            loadSavedState(savedInstanceState);
        // Runs after loadSavedState, so the cutting plane toggle and section buttons match the
        // restored plane states, or start disabled when every plane is inactive.
        configureMultiPlaneButtons();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_viewer, menu);
        return true;
    }

    /**
     * Replaces the viewer container with the settings fragment and adds the change to the back
     * stack, so popBackStack in onBackPressed brings the viewer back. The fragment is told the
     * model's file extension.
     */
    public void onShowSettings(MenuItem item) {
        Bundle args = new Bundle();
        args.putString("fileType", ViewerUtils.getFileExt(m_actModelName));

        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragMan.beginTransaction();
        SettingsFragment<MobileSurfaceActivity> frag = new SettingsFragment<MobileSurfaceActivity>();
        frag.setArguments(args);
        fragTransaction.replace(CONTENT_VIEW_ID, frag);
        fragTransaction.addToBackStack(null);
        fragTransaction.commit();

        m_actShowingSettings = true;
    }

    /**
     * Guarded by m_actShowingSettings, so calling it a second time does nothing; the surface picks
     * up the current settings only when the panel actually closes.
     */
    @Override
    public void collapseSettings() {
        if (m_actShowingSettings) {
            getSupportActionBar().setTitle(m_actModelName);
            m_actSurfaceView.updateSettings(SettingsFragment.getSettings(this));
            m_actShowingSettings = false;
        }
    }

    /**
     * Rebuilds the UI from keys written by onSaveInstanceState. Widgets and fields are set here,
     * and the surface state itself comes from the restored surface pointer.
     */
    private void loadSavedState(Bundle savedInstanceState) {
		// A count of 0 or less, as saved when the spinner held at most one row, leaves the capture
		// list hidden.
		int capture_count = savedInstanceState.getInt("capture_count", 0);
		m_defaultViewIndex = savedInstanceState.getInt("mDefaultViewIndex", -1);
        if (capture_count > 0) {
            List<String> viewNames = new Vector<String>();
            for (int i = 0; i < capture_count; i++) {
                String val = savedInstanceState.getString("capture_name" + Integer.toString(i), null);
                viewNames.add(val);
            }

            // The names are wrapped in the same adapter type onPostExecute uses, so spinner
            // positions keep their offset of one from view indexes.
            m_actCaptureContainer.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, viewNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_viewSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.contact_spinner_row_nothing_selected,this));

            m_viewSpinner.setSelection(0);
        }

        if (savedInstanceState.getBoolean("camera_menu_enabled", false)) {
            m_actCameraOptionsLayout.setVisibility(View.VISIBLE);
            m_actCameraMenuButton.setBackgroundResource(R.drawable.menu_icon_back_active);
        }

        // Enums are stored by ordinal and read back with values()[ordinal], so this relies on
        // AnimationMode keeping the same constant order between save and restore.
        int anim_mode = savedInstanceState.getInt("mAnimateCamera", AndroidReaderMobileSurfaceView.AnimationMode.None.ordinal());
        if (anim_mode != AndroidReaderMobileSurfaceView.AnimationMode.None.ordinal()) {
            m_actAnimateCamera = AndroidReaderMobileSurfaceView.AnimationMode.values()[anim_mode];
            if (m_actAnimateCamera == AndroidReaderMobileSurfaceView.AnimationMode.Captures) {
                m_capturesAnimateButton.setBackgroundResource(R.drawable.large_icon_back_active);
            } else
                m_profileViewsAnimateButton.setBackgroundResource(R.drawable.icon_back_active);
        }

        if (savedInstanceState.getBoolean("cutting_planes_enabled", false)) {
            m_actCuttingPlaneMenuButton.setBackgroundResource(R.drawable.menu_icon_back_active);
            m_actCuttingPlaneOptionsLayout.setVisibility(View.VISIBLE);
        }

        if (!savedInstanceState.getBoolean("mCuttingPlanesVisible", true)) {
            m_actCuttingPlanesVisible = false;
            m_actCuttingPlaneToggleButton.setBackgroundResource(R.drawable.icon_back_active);
        }

        if (savedInstanceState.getBoolean("mCuttingSectionEnabled", false)) {
            m_actCuttingSectionEnabled = true;
            m_actCuttingPlaneSectionButton.setBackgroundResource(R.drawable.icon_back_active);
        }

        // -1 means the key is missing and the axis stays Inactive; any other value is an ordinal
        // of CuttingPlaneState, for example the ordinal of PositiveFacing marks the X button
        // active.
        int x_state = savedInstanceState.getInt("cutting_plane_x", -1);
        if (x_state != -1) {
            m_actCuttingPlaneStateX = AndroidReaderMobileSurfaceView.CuttingPlaneState.values()[x_state];
            if (m_actCuttingPlaneStateX != AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive) {
                m_actCuttingPlaneXButton.setBackgroundResource(R.drawable.icon_back_active);
            }
        }

        int y_state = savedInstanceState.getInt("cutting_plane_y", -1);
        if (y_state != -1) {
            m_actCuttingPlaneStateY = AndroidReaderMobileSurfaceView.CuttingPlaneState.values()[y_state];
            if (m_actCuttingPlaneStateY != AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive) {
                m_actCuttingPlaneYButton.setBackgroundResource(R.drawable.icon_back_active);
            }
        }

        int z_state = savedInstanceState.getInt("cutting_plane_z", -1);
        if (z_state != -1) {
            m_actCuttingPlaneStateZ = AndroidReaderMobileSurfaceView.CuttingPlaneState.values()[z_state];
            if (m_actCuttingPlaneStateZ != AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive) {
                m_actCuttingPlaneZButton.setBackgroundResource(R.drawable.icon_back_active);
            }
        }

        m_actShowingSettings = savedInstanceState == null ? false :
                savedInstanceState.getBoolean("showing_settings", false);
    }

    /**
     * Every value loadSavedState reads is written here, and the key names and enum ordinals must
     * match it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("showing_settings", m_actShowingSettings);
		savedInstanceState.putInt("mDefaultViewIndex", m_defaultViewIndex);

        // The surface pointer goes with the Bundle, so the recreated activity's surface view can
        // take over the same surface instead of loading the file again.
        savedInstanceState.putLong(MOBILE_SURFACE_POINTER_KEY, m_actSurfaceView.getSurfacePointer());
        savedInstanceState.putInt("mAnimateCamera", m_actAnimateCamera.ordinal());
        savedInstanceState.putInt("cutting_plane_x", m_actCuttingPlaneStateX.ordinal());
        savedInstanceState.putInt("cutting_plane_y", m_actCuttingPlaneStateY.ordinal());
        savedInstanceState.putInt("cutting_plane_z", m_actCuttingPlaneStateZ.ordinal());
        savedInstanceState.putBoolean("mCuttingSectionEnabled", m_actCuttingSectionEnabled);
        savedInstanceState.putBoolean("mCuttingPlanesVisible", m_actCuttingPlanesVisible);
        // The menu counts as open whenever its layout is not GONE, the same test the menu button
        // handlers use.
        savedInstanceState.putBoolean("cutting_planes_enabled", m_actCuttingPlaneOptionsLayout.getVisibility() != View.GONE);
        savedInstanceState.putBoolean("camera_menu_enabled", m_actCameraOptionsLayout.getVisibility() != View.GONE);
        // Spinner position 0 is not a view, so positions 1 to count-1 are stored as capture_name0
        // onward; for example a count of 4 saves capture_count 3 and names 0 to 2.
        savedInstanceState.putInt("capture_count", m_viewSpinner.getCount() - 1);
        for (int i = 1; i < m_viewSpinner.getCount(); i++) {
            savedInstanceState.putString("capture_name" + Integer.toString(i-1), (String)m_viewSpinner.getItemAtPosition(i));
        }
    }

    /**
     * Called when the surface has bound. On failure this only logs; on success the activity is
     * registered as reader event handler before the load starts, so the load's callbacks reach it.
     */
    @Override
    public void onSurfaceBind(boolean bindRet) {
        if (!bindRet) {
            Log.e("3DPDFReader","C++ bind() failed to initialize");
        } else {
            m_actSurfaceView.setReaderEventHandler(this);
            if (m_mustLoadFile) {
                m_fileLoadTask = new LoadFileAsyncTask();
                m_fileLoadTask.executeOnExecutor(m_actThreadPool, m_path);
            }
        }
    }

    /**
     * Every exit path comes here: it sets the result code for the caller, stops any camera
     * animation, dismisses an open alert and marks the activity as exiting before finish().
     */
    private void goToLastActivity(int result_code) {
        this.setResult(result_code);

        // stop any running camera animation before exiting
        if (m_actAnimateCamera != AndroidReaderMobileSurfaceView.AnimationMode.None) {
            m_actSurfaceView.setAnimationMode(AndroidReaderMobileSurfaceView.AnimationMode.None);
        }

        if (m_actActiveAlertDialog != null) {
            m_actActiveAlertDialog.dismiss();
        }

        m_actIsExiting = true;

        finish();
    }

    /**
     * Leaving without an error reports RESULT_CANCELED.
     */
    private void goToLastActivity() {
        goToLastActivity(RESULT_CANCELED);
    }

    /**
     * With settings open, Back pops the settings fragment and then pushes the chosen settings to
     * the surface; otherwise it leaves the viewer.
     */
    @Override
    public void onBackPressed() {
        if (m_actShowingSettings) {
            getSupportFragmentManager().popBackStack();
            collapseSettings();
        } else {
            goToLastActivity();
        }
    }

    /**
     * Only the two most severe trim levels end the session; the caller gets OUT_OF_MEMORY as the
     * result code.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_COMPLETE) {
            m_actSurfaceView.abortSession();
            goToLastActivity(ViewerUtils.OUT_OF_MEMORY);
        }
    }

    /**
     * The surface is told about a pause only while the activity is not exiting.
     */
    @Override
    protected void onPause() {
        if (!m_actIsExiting) {
            m_actSurfaceView.signalActivityIsPaused();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A download still under way no longer reports to this activity.
        if (downloadCompleteReceiver != null)
            unregisterReceiver(downloadCompleteReceiver);
        super.onDestroy();
    }

    /**
     * While settings are showing, the home button is left to the default handling instead of
     * closing the viewer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!m_actShowingSettings) {
            int id = item.getItemId();
            switch (id) {
                case android.R.id.home:
                    goToLastActivity();
                    return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from outside the UI thread is allowed, since all widget changes are posted with
     * runOnUiThread. It locks the current orientation and disables the camera preset, home and
     * animate buttons and the view spinner while a transition runs.
     */
    public void onSmoothTransitionStarted(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ViewerUtils.getCurrentOrientation(MobileSurfaceActivity.this));
                List<ImageButtonID> imgButtonIds = new Vector<ImageButtonID>();
                imgButtonIds.add(new ImageButtonID(m_cameraBackButton, R.drawable.ic_camera_back));
                imgButtonIds.add(new ImageButtonID(m_cameraFrontButton, R.drawable.ic_camera_front));
                imgButtonIds.add(new ImageButtonID(m_cameraLeftButton, R.drawable.ic_camera_left));
                imgButtonIds.add(new ImageButtonID(m_cameraRightButton, R.drawable.ic_camera_right));
                imgButtonIds.add(new ImageButtonID(m_cameraTopButton, R.drawable.ic_camera_top));
                imgButtonIds.add(new ImageButtonID(m_cameraBottomButton, R.drawable.ic_camera_bottom));
                imgButtonIds.add(new ImageButtonID(m_cameraIsoButton, R.drawable.ic_camera_isometric));
                imgButtonIds.add(new ImageButtonID(m_homeViewButton, R.drawable.ic_home));
                // The button of the running animation mode is left out, so it stays enabled and
                // can still switch the animation off.
                if(m_actAnimateCamera != AndroidReaderMobileSurfaceView.AnimationMode.Captures) {
                    imgButtonIds.add(new ImageButtonID(m_capturesAnimateButton, R.drawable.ic_animate_captures));
            }

                if(m_actAnimateCamera != AndroidReaderMobileSurfaceView.AnimationMode.ProfileViews) {
                    imgButtonIds.add(new ImageButtonID(m_profileViewsAnimateButton, R.drawable.ic_camera_cycle));
                }

                m_viewSpinner.setEnabled(false);
                for(int c = 0; c < imgButtonIds.size(); c++) {
                    ViewerUtils.setImageButtonEnabled(getApplicationContext(), false, imgButtonIds.get(c).button, imgButtonIds.get(c).drawableID);
                }
            }
        });
    }

    /**
     * Undoes onSmoothTransitionStarted: the orientation is freed and every camera, animate and
     * home button and the spinner are enabled again.
     */
    public void onSmoothTransitionFinished(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                List<ImageButtonID> imgButtonIds = new Vector<ImageButtonID>();
                imgButtonIds.add(new ImageButtonID(m_cameraBackButton, R.drawable.ic_camera_back));
                imgButtonIds.add(new ImageButtonID(m_cameraFrontButton, R.drawable.ic_camera_front));
                imgButtonIds.add(new ImageButtonID(m_cameraLeftButton, R.drawable.ic_camera_left));
                imgButtonIds.add(new ImageButtonID(m_cameraRightButton, R.drawable.ic_camera_right));
                imgButtonIds.add(new ImageButtonID(m_cameraTopButton, R.drawable.ic_camera_top));
                imgButtonIds.add(new ImageButtonID(m_cameraBottomButton, R.drawable.ic_camera_bottom));
                imgButtonIds.add(new ImageButtonID(m_cameraIsoButton, R.drawable.ic_camera_isometric));
                imgButtonIds.add(new ImageButtonID(m_profileViewsAnimateButton, R.drawable.ic_camera_cycle));
                imgButtonIds.add(new ImageButtonID(m_capturesAnimateButton, R.drawable.ic_animate_captures));
                imgButtonIds.add(new ImageButtonID(m_homeViewButton, R.drawable.ic_home));

                m_viewSpinner.setEnabled(true);
                for(int c = 0; c < imgButtonIds.size(); c++) {
                    ViewerUtils.setImageButtonEnabled(getApplicationContext(), true, imgButtonIds.get(c).button, imgButtonIds.get(c).drawableID);
                }
            }
        });
    }

    /**
     * Moves the spinner to the surface's active view. The setSelection call does not reach the
     * surface again, because m_actUserSelectedSpinner is false for it.
     */
    public void onActiveCaptureChanged(int index, boolean perspectiveEnabled){
        // View index i sits at spinner position i + 1; for example view 0 selects position 1.
        final int selectedIndex = index + 1;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_viewSpinner.setSelection(selectedIndex);
            }
        });
    }

    /**
     * Blocks the calling thread until the user presses Ok in a dialog shown on the UI thread, or the
     * activity exits, then returns the chosen stream index. It must never be called on the UI
     * thread, because the wait would then stop the dialog from ever showing. It returns 0 without
     * asking when the activity is exiting or the thread was interrupted. Thread.interrupted() also
     * clears the interrupt flag.
     */
    public int onSelectPDFStream(int streamsAvailable){
        int ret = 0;
        if (!m_actIsExiting && !Thread.interrupted()) {
            SelectPDFStreamRunnable runnable = new SelectPDFStreamRunnable(streamsAvailable);
            try {
                // The monitor is taken before the runnable is posted, and the runnable can only
                // notify while holding it, so its notify cannot come before this thread has
                // started waiting.
                synchronized (runnable) {
                    this.runOnUiThread(runnable);
                    runnable.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Stays 0 unless the user tapped another row before Ok; an interrupted wait also ends
            // here with whatever selection holds.
            ret = runnable.selection;
        }
        return ret;
    }

    /**
     * Shows the stream choice on the UI thread and wakes the thread waiting in onSelectPDFStream
     * when the dialog closes; selection holds the answer and starts at 0.
     */
    public class SelectPDFStreamRunnable implements Runnable {
        private int streamsAvailable;
        public int selection;

        public SelectPDFStreamRunnable(int streamsAvailable) {
            this.streamsAvailable = streamsAvailable;
            selection = 0;
        }

        @Override
        public void run() {
            if (!m_actIsExiting) {
                AlertDialog.Builder adb = new AlertDialog.Builder(MobileSurfaceActivity.this);
                ArrayList<CharSequence> items = new ArrayList<CharSequence>();
                // The rows read "Stream 0" up to "Stream n-1", for example three streams give
                // indexes 0, 1 and 2, and the row index is the value returned.
                for (Integer i = 0; i < streamsAvailable; i++) {
                    items.add("Stream " + i.toString());
                }

                CharSequence[] arrItems = new CharSequence[streamsAvailable];
                items.toArray(arrItems);

                // Row 0 starts checked, which matches the default selection; each tap overwrites
                // selection with the tapped row.
                adb.setSingleChoiceItems(arrItems, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int n){
                        selection = n;
                    }
                });

                adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int n) {
                        synchronized (SelectPDFStreamRunnable.this) {
                            SelectPDFStreamRunnable.this.notify();
                        }
                        // Cleared so goToLastActivity does not dismiss a dialog that is already
                        // closing.
                        m_actActiveAlertDialog = null;
                    }
                });
                // Dismissed without Ok, as when the activity exits, it wakes the waiting thread too.
                adb.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        synchronized (SelectPDFStreamRunnable.this) {
                            SelectPDFStreamRunnable.this.notify();
                        }
                    }
                });
                adb.setCancelable(false);
                adb.setTitle("Select a pdf stream index:");
                m_actActiveAlertDialog = adb.show();
            } else {
                // Exiting: nothing is asked, so the waiting thread goes on at once with stream 0.
                synchronized (this) {
                    notify();
                }
            }
        }
    }

    /**
     * Can be called from the load's worker thread, since the widget update is posted to the UI
     * thread.
     */
    public void onImportProgress(float percentComplete, String description){
        this.runOnUiThread(new ImportProgressRunnable(percentComplete, description));
    }

    /**
     * Carries one progress update to the UI thread; updates are ignored while exiting or when
     * there is no showing progress dialog, as after a restore or once the load has finished.
     */
    public class ImportProgressRunnable implements Runnable {
        float percentComplete;
        String description;

        public ImportProgressRunnable(float percentComplete, String description) {
            this.percentComplete = percentComplete;
            this.description = description;
        }

        @Override
        public void run() {
            if(!m_actIsExiting){
                if (m_actProgress != null && m_actProgress.isShowing()) {
                    // The fraction is scaled to the dialog's 0 to 100 range; for example 0.42
                    // gives 42, and 1.0 gives 100.
                    m_actProgress.setProgress((int) (100.0f * percentComplete));

                    // A null or empty description keeps the previous message.
                    if (description != null && !description.isEmpty())
                        m_actProgress.setMessage(description);
                }
            }
        }
    }

    /**
     * Posted to the UI thread, because the part label and panel are widgets.
     */
    public void onExchangePartSelected(String partName){
        this.runOnUiThread(new PartSelectedRunnable(partName));
    }

    public class PartSelectedRunnable implements Runnable {
        private String partName;

        public PartSelectedRunnable(String partName) {
            this.partName = partName;
        }

        @Override
        public void run() {

            // A newly selected part starts out visible, so the toggle is reset to "Hide", which
            // partVisibilityButtonPressed relies on.
            m_actPartVisibilityToggleButton.setText("Hide");
            m_actPartLabel.setText(partName);

            m_actPartLabel.invalidate();
            m_actPartPanel.setVisibility(View.VISIBLE);

            //offset the panel to be near the last touch
            updatePartOverlay();
        }
    }

    /**
     * Rounds to n decimal places by scaling, rounding and scaling back; for example 3.14159 with n
     * = 2 gives 314.159, then 314, then 3.14.
     */
    public static double roundToDigits(double num, int n)
    {
        double d = Math.pow(10.0, n);
        return (double)Math.round(num * d) / d;
    }

    /**
     * Fills the part properties labels. A negative volume means no properties and shows "Not
     * Available"; otherwise area and volume are converted to cm² and cm³ and every value is
     * rounded to two decimals.
     */
    public void onExchangePropertiesFound(double volume, double area, double center_of_gravity_x, double center_of_gravity_y, double center_of_gravity_z, String units, boolean isExact){
        if (volume >= 0) {
            String area_units = " cm<sup>2</sup>";
            String volume_units = " cm<sup>3</sup>";

            // Millimeter, and Unknown treated the same way, divide volume by 1000 and area by 100;
            // for example 2500 mm³ becomes 2.5 cm³. Decimeter, Meter and Inch scale up by their
            // cube and square factors. Centimeter is kept as is, and any other unit keeps its
            // value and shows the unit's own name.
            if(units.equals("Millimeter") || units.equals("Unknown")) {
                volume /= 1000.0;
                area /= 100.0;
            }
            else
            if(units.equals("Decimeter")){
                volume *= 1000.0;
                area *= 100.0;
            }
            else
            if(units.equals("Meter")){
                volume *= 1e+6;
                area *= 1e+4;
            }
            else
            if(units.equals("Inch")){
                volume *= 16.3871;
                area *= 6.4516;
            }
            else
            if(!units.equals("Centimeter")){
                area_units = " " + units;
                volume_units = " " + units;
            }

            // The unit strings hold sup tags, so the text goes through Html.fromHtml to draw the
            // exponents as superscripts.
            m_actAreaValueLabel.setText(Html.fromHtml(Double.toString(roundToDigits(area, 2)) + area_units));
            m_actVolumeValueLabel.setText(Html.fromHtml(Double.toString(roundToDigits(volume, 2)) + volume_units));
            m_actCogValueLabel.setText("(" + Double.toString(roundToDigits(center_of_gravity_x, 2)) + " , " +
                    Double.toString(roundToDigits(center_of_gravity_y, 2)) + " , " +
                    Double.toString(roundToDigits(center_of_gravity_z, 2)) + ")");

            m_actPartPropertiesLayout.invalidate();

            // The accuracy label is shown only with real values and says whether they are exact or
            // approximate.
            m_actAccuracyLabel.setVisibility(View.VISIBLE);
            if (isExact)
                m_actAccuracyLabel.setText("PRECISE");
            else
                m_actAccuracyLabel.setText("APPROXIMATION");
        } else {
            m_actAreaValueLabel.setText("Not Available");
            m_actVolumeValueLabel.setText("Not Available");
            m_actCogValueLabel.setText("Not Available");
            m_actPartPropertiesLayout.invalidate();

            m_actAccuracyLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Places the part panel near the last touch: centred across last_x but clamped inside the
     * canvas, and yOffset pixels below last_y unless that would run past the bottom edge.
     */
    private void updatePartOverlay() {

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_actPartPanel.getLayoutParams();

        // Half the panel's width; the panel is centred on last_x when it fits.
        int halfParentWidth = m_actPartPanel.getWidth() / 2;
        int yOffset = 40;

        //update the x

        if ((last_x - halfParentWidth) < 0) {
            // Touch too close to the left edge: the panel sits flush left. For example, with a
            // canvas 1000 wide, a panel 300 wide and last_x 100, 100 - 150 < 0 gives left 0 and
            // right 700.
            params.leftMargin = 0;
            params.rightMargin = m_actPartCanvas.getWidth() - m_actPartPanel.getWidth();
        } else if ((last_x + halfParentWidth) > m_actPartCanvas.getWidth()) {
            params.leftMargin = m_actPartCanvas.getWidth() - m_actPartPanel.getWidth();
            params.rightMargin = 0;
        } else {
            // Centred case: last_x 500 with the same sizes gives left 350 and right 1000 - (300 +
            // 350) = 350.
            params.leftMargin = last_x - halfParentWidth;
            params.rightMargin = m_actPartCanvas.getWidth() - (m_actPartPanel.getWidth() + params.leftMargin);
        }

        //update the y
        if ((last_y + m_actPartPanel.getHeight()+yOffset) > m_actPartCanvas.getHeight()) {
            // Would run past the bottom: with canvas height 800, panel height 200 and last_y 600,
            // 600 + 200 + 40 > 800, so the top margin is 800 - 240 = 560.
            params.topMargin = m_actPartCanvas.getHeight() - (m_actPartPanel.getHeight()+yOffset);
        } else {
            params.topMargin = last_y + yOffset;
        }

        // The bottom margin fills the rest of the height; with the example above it is 800 - (200
        // + 560) = 40.
        params.bottomMargin = m_actPartCanvas.getHeight() - (m_actPartPanel.getHeight() + params.topMargin);

        m_actPartPanel.setLayoutParams(params);
        m_actPartPanel.invalidate();
    }

    /**
     * Always returns false, so the spinner and canvas still handle the touch normally; this
     * listener only records it.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent ev) {

        if (view == m_viewSpinner) {
            m_actUserSelectedSpinner = true;
        } else {
            // The position is recorded on every touch of the canvas, so the next part selection
            // can place its panel there.
            last_x = (int) ev.getX();
            last_y = (int) ev.getY();

            LinearLayout partPanel = (LinearLayout)findViewById(R.id.partPanel);
            if(partPanel.getVisibility() == View.VISIBLE){
                LinearLayout partPropertiesLayout = (LinearLayout)findViewById(R.id.partProperties);
                // ACTION_MASK strips the pointer index bits, so only a first finger down hides the
                // part panel and its properties.
                switch ((ev.getAction() & MotionEvent.ACTION_MASK)) {
                    case MotionEvent.ACTION_DOWN:
                        partPanel.setVisibility(View.INVISIBLE);
                        partPropertiesLayout.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Ignores selections made in code; a user's pick sends position - 1 to the surface, so
     * position 0 sends -1.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.viewSpinner:
                if (m_actUserSelectedSpinner) {
                    m_actSurfaceView.setExchangeView(position - 1);
                    m_actUserSelectedSpinner = false;
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Loads one file on whichever executor runs it. The view names and error messages are filled
     * in the background and read in onPostExecute on the UI thread.
     */
    private class LoadFileAsyncTask extends AsyncTask<String, Void[], Boolean> {

        List<String> views;
        List<String> errors;

        @Override
        protected Boolean doInBackground(String... file) {
            // The lists are made before the cancel check, so onPostExecute never finds them null.
            views = new ArrayList<String>();
            errors = new ArrayList<String>();
            if (isCancelled())
            {
                return false;
            }

            // Settings are read when the load starts; a later change reaches the surface through
            // collapseSettings.
            AndroidReaderMobileSurfaceView.SettingsFlags flags = SettingsFragment.getSettings(MobileSurfaceActivity.this);
            boolean ret = m_actSurfaceView.loadFile(file[0], flags, views, m_defaultViewIndex, errors);

            if (ret && !isCancelled()) {
                // A thumbnail is taken only when the file has no preview image yet, at the icon
                // size for the screen density.
                if (ViewerUtils.getPreviewImage(file[0]) == null) {
                    onImportProgress(1.0f, "Capturing Thumbnail");
                    Pair<Integer, Integer> size = ViewerUtils.getIconSizeForPixelDensity(getApplicationContext());
                    m_actSurfaceView.captureScreenshot(size.first, size.second, ViewerUtils.getPreviewImageFileName(file[0]));
                }
            }
            // The initial update runs only after a successful load and only if the task has not
            // been cancelled.
            if(ret && !isCancelled()) {
                onImportProgress(1.0f, "Performing Initial Update");
                m_actSurfaceView.performInitialUpdate();
            }

            return ret;
        }

        /**
         * Skipped entirely once the activity is exiting or the task was cancelled, so nothing is
         * shown on a closing activity.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!m_actIsExiting && !isCancelled()) {
                if (!result) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(MobileSurfaceActivity.this);
                    adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            goToLastActivity(ViewerUtils.FILE_LOAD_ERROR);
                            m_actActiveAlertDialog = null;
                        }
                    });
                    adb.setCancelable(false);
                    adb.setTitle("An error occurred:");
                    // Shows the first error message; pressing Ok leaves the viewer with
                    // FILE_LOAD_ERROR as the result.
                    adb.setMessage(errors.get(0));
                    m_actActiveAlertDialog = adb.show();
                } else if (views.size() > 1) {
                    //show the capture list
                    m_actCaptureContainer.setVisibility(View.VISIBLE);

                    //populate the dropdown
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(MobileSurfaceActivity.this, android.R.layout.simple_spinner_dropdown_item, views);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    m_viewSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.contact_spinner_row_nothing_selected, MobileSurfaceActivity.this));
	                // -1 means no default view; otherwise the spinner moves to the default's row,
	                // one past its index, and as a code selection it is not sent back to the
	                // surface.
	                if (m_defaultViewIndex != -1)
						m_viewSpinner.setSelection(m_defaultViewIndex + 1);
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                if (m_actProgress != null) {
                    m_actProgress.dismiss();
                    m_actProgress = null;
                }

                // Cleared so a later bind does not start the same load again, and the progress
                // dialog's cancel button no longer has a task to cancel.
                m_mustLoadFile = false;
                m_fileLoadTask = null;
            }
        }
    }

    /**
     * Looks up the display name of the intent's content URI. "unknown" is kept when the intent has
     * no data or the name column is missing.
     */
    private String getFilenameForContentUri() {
        Intent intent = getIntent();
        String id = "unknown";
        Cursor returnCursor = null;
        if(intent != null && intent.getData() != null) {
            returnCursor = getContentResolver().query(intent.getData(), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            returnCursor.moveToFirst();
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if(nameIndex >= 0)
                id = returnCursor.getString(nameIndex);
            returnCursor.close();
        }
        // keep only the last path segment so the name cannot leave the documents folder
        if (id != null)
            id = new File(id).getName();
        return id;
    }

    /**
     * True only on a fresh start where the URI's path is not an existing local file; on a restore
     * no download is started again.
     */
    private boolean mustDownloadFile(Bundle savedInstance, Uri uriData){
        boolean downloadFile = false;
        if(savedInstance == null){
            File file = new File(uriData.getPath());
            if(!file.exists()){
                downloadFile = true;
            }
        }
        return downloadFile;
    }

    /**
     * The receiver is registered before enqueueing so a fast completion is not missed. It reacts
     * to the first download completion broadcast, then is unregistered. A missing
     * EXTRA_DOWNLOAD_ID reads as 0, which falls back to the id returned by enqueue.
     */
    private void downloadFileFromUri(Uri uriData){
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent)
            {
                String action=intent.getAction();
                DownloadManager dlManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                {
                    long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                    if(downloadId == 0){
                        processCompletedDownload(getDownloadedFileUri(dlManager, downloadedFileId));
                    }else{
                        processCompletedDownload(getDownloadedFileUri(dlManager, downloadId));
                    }
                    // The download is handled, so later downloads no longer reach this activity.
                    unregisterReceiver(this);
                    downloadCompleteReceiver = null;
                }
            }
        };

        // The URI's last path segment names the downloaded file; it is saved at the root of
        // external storage.
        File file = new File(uriData.getPath());
        String fileName = file.getName();

        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        DownloadManager.Request request = new DownloadManager.Request(uriData);
        request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/" + fileName)));

        DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadedFileId = downloadManager.enqueue(request);
    }

    /**
     * The file:// Uri of a successful download's file, or null. DownloadManager's
     * getUriForDownloadedFile gives a content:// Uri, whose path is not the file's.
     */
    private Uri getDownloadedFileUri(DownloadManager dlManager, long id) {
        Uri uri = null;
        Cursor cursor = dlManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
            uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
        cursor.close();
        return uri;
    }

    /**
     * A null URI, for a download that cannot be found, does nothing. Otherwise the file is moved
     * into the documents folder, recorded as the most recent file and loaded.
     */
    private void processCompletedDownload(Uri downloadedFileUri){
        if(downloadedFileUri != null) {
            File downloadedFile = new File(downloadedFileUri.getPath());
            String fileName = downloadedFile.getName();
            m_path = ViewerUtils.getDocumentsPath(this) + "/" + fileName;
            ViewerUtils.CopyFile(downloadedFile.getPath(), m_path);
            downloadedFile.delete();
            RecentFilesFragment.setMostRecentFile(getApplication(), m_path);
            fileNeedsToDownload = false;
            Toast.makeText(getApplicationContext(), fileName + " Added to My Documents", Toast.LENGTH_SHORT).show();
            new LoadFileAsyncTask().execute(m_path);
        }
    }

    /**
     * Pairs a button with its icon drawable, so ViewerUtils.setImageButtonEnabled can redraw the
     * icon in its enabled or disabled state.
     */
    private static class ImageButtonID{
        public ImageButton button;
        public int drawableID;

        ImageButtonID(ImageButton b, int d){
            button = b;
            drawableID = d;
        }
    }

    //button function
    public void homeViewButtonPressed(View v){
        // Returns to the default view: the spinner moves to default + 1, or to position 0 when
        // there is none, and the surface gets the default index directly, so -1 when there is
        // none.
        if (m_defaultViewIndex == -1) {
            m_viewSpinner.setSelection(0);
        } else {
            m_viewSpinner.setSelection(m_defaultViewIndex + 1);
        }
        m_actSurfaceView.setExchangeView(m_defaultViewIndex);
    }

    /**
     * After moving focus to the parent part, the properties shown no longer apply to it, so they
     * are hidden.
     */
    public void partParentButtonPressed(View v){
        m_actSurfaceView.focusCurrentPartParent();
        m_actPartPropertiesLayout.setVisibility(View.INVISIBLE);
    }

    public void partIsolateButtonPressed(View v){
        m_actSurfaceView.isolateCurrentPart();
    }

    public void partVisibilityButtonPressed(View v){
        // The label is flipped by comparing its text, so it relies on the text being exactly
        // "Hide" or "Show" as set here and in PartSelectedRunnable.
        if (m_actPartVisibilityToggleButton.getText().equals("Hide"))
            m_actPartVisibilityToggleButton.setText("Show");
        else
            m_actPartVisibilityToggleButton.setText("Hide");
        m_actSurfaceView.togglePartVisibility();
    }

    /**
     * Shows or hides the properties panel and asks the surface to compute properties each time;
     * the labels are filled only by onExchangePropertiesFound.
     */
    public void partPropertiesButtonPressed(View v){
        m_actPartPropertiesLayout.setVisibility(m_actPartPropertiesLayout.getVisibility() == View.VISIBLE ?
                View.INVISIBLE :
                View.VISIBLE);
        m_actSurfaceView.computeCurrentPartProperties();
    }

    /**
     * Opens or closes the cutting plane options and turns cutting planes on or off in the surface
     * to match; GONE stands for closed.
     */
    public void cuttingPlaneMenuButtonPressed(View v){
        if (m_actCuttingPlaneOptionsLayout.getVisibility() == View.GONE) {
            m_actCuttingPlaneOptionsLayout.setVisibility(View.VISIBLE);
            m_actCuttingPlaneMenuButton.setBackgroundResource(R.drawable.menu_icon_back_active);
            m_actSurfaceView.setCuttingPlanesEnabled(true);
        } else {
            m_actCuttingPlaneOptionsLayout.setVisibility(View.GONE);
            m_actCuttingPlaneMenuButton.setBackgroundResource(R.drawable.menu_icon_back_inactive);
            m_actSurfaceView.setCuttingPlanesEnabled(false);
        }
    }

    /**
     * Only opens or closes the camera options; the surface is not called.
     */
    public void cameraMenuButtonPressed(View v){
        if (m_actCameraOptionsLayout.getVisibility() == View.GONE) {
            m_actCameraOptionsLayout.setVisibility(View.VISIBLE);
            m_actCameraMenuButton.setBackgroundResource(R.drawable.menu_icon_back_active);
        } else {
            m_actCameraOptionsLayout.setVisibility(View.GONE);
            m_actCameraMenuButton.setBackgroundResource(R.drawable.menu_icon_back_inactive);
        }
    }

    /**
     * Each camera button sends one preset CameraState to the surface.
     */
    public void cameraLeftButtonPressed(View v){
        m_actSurfaceView.setCameraState(AndroidReaderMobileSurfaceView.CameraState.Left);
    }

    public void cameraRightButtonPressed(View v){
        m_actSurfaceView.setCameraState(AndroidReaderMobileSurfaceView.CameraState.Right);
    }

    public void cameraTopButtonPressed(View v){
        m_actSurfaceView.setCameraState(AndroidReaderMobileSurfaceView.CameraState.Top);
    }

    public void cameraBottomButtonPressed(View v){
        m_actSurfaceView.setCameraState(AndroidReaderMobileSurfaceView.CameraState.Bottom);
    }

    public void cameraBackButtonPressed(View v){
        m_actSurfaceView.setCameraState(AndroidReaderMobileSurfaceView.CameraState.Back);
    }

    public void cameraFrontButtonPressed(View v){
        m_actSurfaceView.setCameraState(AndroidReaderMobileSurfaceView.CameraState.Front);
    }

    public void cameraIsoButtonPressed(View v){
        m_actSurfaceView.setCameraState(AndroidReaderMobileSurfaceView.CameraState.Iso);
    }

    /**
     * Toggles capture animation. The mode is set first and rolled back if the surface refuses it,
     * then the button's background shows the mode that is in force.
     */
    public void capturesAnimateButtonPressed(View v){
        AndroidReaderMobileSurfaceView.AnimationMode prev = m_actAnimateCamera;
        if (m_actAnimateCamera == AndroidReaderMobileSurfaceView.AnimationMode.Captures)
            m_actAnimateCamera = AndroidReaderMobileSurfaceView.AnimationMode.None;
        else
            m_actAnimateCamera = AndroidReaderMobileSurfaceView.AnimationMode.Captures;

        if (!m_actSurfaceView.setAnimationMode(m_actAnimateCamera))
            m_actAnimateCamera = prev;

        if (m_actAnimateCamera != AndroidReaderMobileSurfaceView.AnimationMode.None)
            m_capturesAnimateButton.setBackgroundResource(R.drawable.large_icon_back_active);
        else
            m_capturesAnimateButton.setBackgroundResource(R.drawable.large_icon_back_inactive);
    }

    /**
     * Same as capturesAnimateButtonPressed, but for the ProfileViews mode and its own button.
     */
    public void profileViewsAnimateButtonPressed(View v){
        AndroidReaderMobileSurfaceView.AnimationMode prev = m_actAnimateCamera;
        if (m_actAnimateCamera == AndroidReaderMobileSurfaceView.AnimationMode.ProfileViews)
            m_actAnimateCamera = AndroidReaderMobileSurfaceView.AnimationMode.None;
        else
            m_actAnimateCamera = AndroidReaderMobileSurfaceView.AnimationMode.ProfileViews;

        if (!m_actSurfaceView.setAnimationMode(m_actAnimateCamera))
            m_actAnimateCamera = prev;

        if (m_actAnimateCamera != AndroidReaderMobileSurfaceView.AnimationMode.None)
            m_profileViewsAnimateButton.setBackgroundResource(R.drawable.icon_back_active);
        else
            m_profileViewsAnimateButton.setBackgroundResource(R.drawable.icon_back_inactive);
    }

    private ImageButton m_actCuttingPlaneXButton;
    private ImageButton m_actCuttingPlaneYButton;
    private ImageButton m_actCuttingPlaneZButton;

    /**
     * One press moves X along its cycle and always sends the new state to the surface. The button
     * background and the enabled multi-plane buttons change only when entering or leaving
     * Inactive, since only then does the number of active planes change.
     */
    public void cuttingPlaneXButtonPressed(View v){
        if (m_actCuttingPlaneStateX == AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive) {
            m_actCuttingPlaneXButton.setBackgroundResource(R.drawable.icon_back_active);
            m_actCuttingPlaneStateX = AndroidReaderMobileSurfaceView.CuttingPlaneState.PositiveFacing;
            configureMultiPlaneButtons();
        } else if (m_actCuttingPlaneStateX == AndroidReaderMobileSurfaceView.CuttingPlaneState.PositiveFacing)
            m_actCuttingPlaneStateX = AndroidReaderMobileSurfaceView.CuttingPlaneState.NegativeFacing;
        else if (m_actCuttingPlaneStateX == AndroidReaderMobileSurfaceView.CuttingPlaneState.NegativeFacing) {
            m_actCuttingPlaneXButton.setBackgroundResource(R.drawable.icon_back_inactive);
            m_actCuttingPlaneStateX = AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive;
            configureMultiPlaneButtons();
        }

        m_actSurfaceView.setCuttingPlaneState(AndroidReaderMobileSurfaceView.CuttingPlaneAxis.X, m_actCuttingPlaneStateX);
    }

    public void cuttingPlaneYButtonPressed(View v){
        if (m_actCuttingPlaneStateY == AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive) {
            m_actCuttingPlaneYButton.setBackgroundResource(R.drawable.icon_back_active);
            m_actCuttingPlaneStateY = AndroidReaderMobileSurfaceView.CuttingPlaneState.PositiveFacing;
            configureMultiPlaneButtons();
        } else if (m_actCuttingPlaneStateY == AndroidReaderMobileSurfaceView.CuttingPlaneState.PositiveFacing)
            m_actCuttingPlaneStateY = AndroidReaderMobileSurfaceView.CuttingPlaneState.NegativeFacing;
        else if (m_actCuttingPlaneStateY == AndroidReaderMobileSurfaceView.CuttingPlaneState.NegativeFacing) {
            m_actCuttingPlaneYButton.setBackgroundResource(R.drawable.icon_back_inactive);
            m_actCuttingPlaneStateY = AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive;
            configureMultiPlaneButtons();
        }

        m_actSurfaceView.setCuttingPlaneState(AndroidReaderMobileSurfaceView.CuttingPlaneAxis.Y, m_actCuttingPlaneStateY);
    }

    public void cuttingPlaneZButtonPressed(View v){
        if (m_actCuttingPlaneStateZ == AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive) {
            m_actCuttingPlaneZButton.setBackgroundResource(R.drawable.icon_back_active);
            m_actCuttingPlaneStateZ = AndroidReaderMobileSurfaceView.CuttingPlaneState.PositiveFacing;
            configureMultiPlaneButtons();
        } else if (m_actCuttingPlaneStateZ == AndroidReaderMobileSurfaceView.CuttingPlaneState.PositiveFacing)
            m_actCuttingPlaneStateZ = AndroidReaderMobileSurfaceView.CuttingPlaneState.NegativeFacing;
        else if (m_actCuttingPlaneStateZ == AndroidReaderMobileSurfaceView.CuttingPlaneState.NegativeFacing) {
            m_actCuttingPlaneZButton.setBackgroundResource(R.drawable.icon_back_inactive);
            m_actCuttingPlaneStateZ = AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive;
            configureMultiPlaneButtons();
        }

        m_actSurfaceView.setCuttingPlaneState(AndroidReaderMobileSurfaceView.CuttingPlaneAxis.Z, m_actCuttingPlaneStateZ);
    }

    /**
     * The background is set from the old value, so the active background means the planes are now
     * hidden; the surface receives the new visibility.
     */
    public void cuttingPlaneToggleButtonPressed(View v){
        if (m_actCuttingPlanesVisible)
            m_actCuttingPlaneToggleButton.setBackgroundResource(R.drawable.icon_back_active);
        else
            m_actCuttingPlaneToggleButton.setBackgroundResource(R.drawable.icon_back_inactive);
        m_actCuttingPlanesVisible = !m_actCuttingPlanesVisible;
        m_actSurfaceView.setCuttingPlaneVisibility(m_actCuttingPlanesVisible);
    }

    /**
     * Unlike the visibility toggle, the active background here means section mode is on.
     */
    public void cuttingPlaneSectionButtonPressed(View v){
        if (m_actCuttingSectionEnabled)
            m_actCuttingPlaneSectionButton.setBackgroundResource(R.drawable.icon_back_inactive);
        else
            m_actCuttingPlaneSectionButton.setBackgroundResource(R.drawable.icon_back_active);
        m_actCuttingSectionEnabled = !m_actCuttingSectionEnabled;
        m_actSurfaceView.setCuttingSectionEnabled(m_actCuttingSectionEnabled);
    }

    /**
     * Counts the axes that are not Inactive: at least one enables the visibility toggle, at least
     * two enable the section button. For example X and Z active give 2, so both are enabled.
     */
    private void configureMultiPlaneButtons() {
        int npa = 0;
        if(m_actCuttingPlaneStateX != AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive){
            npa++;
        }
        if(m_actCuttingPlaneStateY != AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive){
            npa++;
        }
        if(m_actCuttingPlaneStateZ != AndroidReaderMobileSurfaceView.CuttingPlaneState.Inactive){
            npa++;
        }

        if(npa > 0){
            ViewerUtils.setImageButtonEnabled(getApplicationContext(), true, m_actCuttingPlaneToggleButton, R.drawable.ic_cutting_plane_toggle);
        }else{
            ViewerUtils.setImageButtonEnabled(getApplicationContext(), false, m_actCuttingPlaneToggleButton, R.drawable.ic_cutting_plane_toggle);
        }

        if(npa > 1){
            ViewerUtils.setImageButtonEnabled(getApplicationContext(), true, m_actCuttingPlaneSectionButton, R.drawable.ic_cutting_plane_section);
        }else{
            ViewerUtils.setImageButtonEnabled(getApplicationContext(), false, m_actCuttingPlaneSectionButton, R.drawable.ic_cutting_plane_section);
        }
    }
}
