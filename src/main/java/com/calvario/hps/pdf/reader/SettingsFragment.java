/*
 * Builds a four-section settings list of Setting rows, shows it through SectionListAdapter, and
 * keeps a SettingsFlags in step with which rows are selected. onCreate builds the rows, then
 * loadFromPrefs restores selections from SharedPreferences and setUsability enables or disables
 * rows by file type and render mode. onCreateView wraps each section in a SettingsRowAdapter. Each
 * click on an enabled row updates the flags and selection, reruns setUsability, redraws the list
 * and saves. The static getSettings and shouldUseExternalStorage read the same preferences without
 * needing a fragment instance.
 */
package com.calvario.hps.pdf.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvario.hps.pdf.reader.AndroidReaderMobileSurfaceView.GeneralSettings;
import com.calvario.hps.pdf.reader.AndroidReaderMobileSurfaceView.RenderMode;
import com.calvario.hps.pdf.reader.AndroidReaderMobileSurfaceView.SettingsFlags;
import com.calvario.hps.pdf.reader.AndroidReaderMobileSurfaceView.VisualEffects;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class SettingsFragment<ParentActivity> extends Fragment 
	implements AdapterView.OnItemClickListener {
	
	public interface ParentActivity {
		public void collapseSettings();
	}
	
	private SectionListAdapter<SettingsRowAdapter> mAdapter;
	private LinkedHashMap<String, Vector<Setting>> mSettings;
	private ListView mListView;
	private SettingsFlags mSettingsFlags;
	private String mFileType;
	
	private static String GENERAL_SETTINGS_NAME = "General";
	private static String STORAGE_SETTINGS_NAME = "Storage";
	private static String PREFS_NAME = "SettingsFragmentPrefs";
	private static String VISUAL_EFFECTS_NAME = "Visual Effects";
	private static String RENDERING_MODE_NAME = "Rendering Modes";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// LinkedHashMap keeps insertion order, so sections appear in the order they are put here;
		// the section names also serve as SharedPreferences keys.
		mSettings = new LinkedHashMap<String, Vector<Setting>>();
		mFileType = null;
		mSettingsFlags = new SettingsFlags();
		// Storage Settings
		Vector<Setting> storageSettings = new Vector<Setting>();
		// The only storage row; selected means external storage and shows the alternate title,
		// icon and description.
		storageSettings.add(
			new Setting(
				"Import Documents Internally",
				R.drawable.ic_internal_storage,
				"Files only visible in app.",
				"Import Documents Externally",
				R.drawable.ic_external_storage,
				"Files visible to other apps."
	    ));
		mSettings.put(STORAGE_SETTINGS_NAME, storageSettings);
		
		// General Settings
		Vector<Setting> generalSettings = new Vector<Setting>();
		// A row's index is its bit in generalFlags: anti-aliasing is bit 0 (value 1) and the
		// camera is bit 1 (value 2).
		generalSettings.add(
			new Setting(
				"Anti-aliasing Disabled",
				R.drawable.ic_aliasing,
				"Anti-aliasing Enabled",
				R.drawable.ic_anti_aliasing
		));
		generalSettings.add(
			new Setting(
				"Orthographic Camera",
				R.drawable.ic_orthographic,
				"Perspective Camera",
				R.drawable.ic_perspective
		));
		mSettings.put(GENERAL_SETTINGS_NAME, generalSettings);
		
		// Render Modes Settings
		Vector<Setting> renderModes = new Vector<Setting>();
		// A row's index here must equal its RenderMode ordinal, because onItemClick, loadFromPrefs
		// and setUsability use the same number both for this vector and for RenderMode.
		renderModes.add(
			new Setting(
				"No Shading",
				R.drawable.ic_not_shaded
		));
		renderModes.add(
			new Setting(
				"No Shading With Lines",
				R.drawable.ic_not_shaded_with_lines
		));
		renderModes.add(
			new Setting(
				"Shaded",
				R.drawable.ic_shaded
		));
		renderModes.add(
			new Setting(
				"Shaded With Lines",
				R.drawable.ic_shaded_with_lines
		));
		renderModes.add(
			new Setting(
				"Tesselated",
				R.drawable.ic_tessellated
		));
		renderModes.add(
			new Setting(
				"Hiddden Line",
				R.drawable.ic_hidden_line
		));
		renderModes.add(
			new Setting(
				"Wireframe",
				R.drawable.ic_wireframe
		));
		mSettings.put(RENDERING_MODE_NAME, renderModes);
		
		// Visual Effects Settings
		Vector<Setting> visualEffects = new Vector<Setting>();
		// A row's index is both its VisualEffects ordinal and its bit in visualEffectsFlags; for
		// example Shadow Maps at index 2 toggles value 4.
		visualEffects.add(
			new Setting(
				"Simple Shadow",
				R.drawable.ic_simple_shadow
		));
		visualEffects.add(
			new Setting(
				"Reflection",
				R.drawable.ic_reflection
		));
		visualEffects.add(
			new Setting(
				"Shadow Maps",
				R.drawable.ic_shadow_map
		));
		visualEffects.add(
			new Setting(
				"Silhouette Edges",
				R.drawable.ic_silhouette
		));
		visualEffects.add(
			new Setting(
				"Bloom",
				R.drawable.ic_bloom
		));
		mSettings.put(VISUAL_EFFECTS_NAME, visualEffects);
		
		// The file type must be read before setUsability, which uses it to restrict point-cloud
		// files.
		if (getArguments() != null) {
			mFileType = getArguments().getString("fileType", null);
		}
		
		// Order matters: loadFromPrefs sets mSettingsFlags.renderMode, which setUsability then
		// reads.
		loadFromPrefs();
		setUsability();
		
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Requires the host to be an AppCompatActivity; any other host makes this cast throw.
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle("Settings");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setLogo(null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Home leaves the screen by popping this fragment; the host must implement
			// ParentActivity or the cast below throws.
			getFragmentManager().popBackStack();
			ParentActivity parent = (ParentActivity) getActivity();
			parent.collapseSettings();
			break;
		}
		default:
			// do nothing
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears the host's menu items while settings are shown.
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings, null);
		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		this.mAdapter = new SectionListAdapter<SettingsRowAdapter>(getActivity());
		
		// Populate the listview with the sections and rows of the sections
		for (Map.Entry<String, Vector<Setting>> entry : this.mSettings.entrySet()) {
			// The row adapters wrap the same Setting vectors held in mSettings, so changing a
			// Setting and calling mAdapter.notifyDataSetChanged redraws it.
			this.mAdapter.addSection(entry.getKey(), new SettingsRowAdapter(getActivity(), entry.getValue()));
		}
		
		// Assign the listview and return with the view
		mListView.setAdapter(mAdapter);
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The Setting comes from the row tag set in SettingsRowAdapter.setRow; header rows are not
		// enabled in SectionListAdapter, so clicks reach only setting rows.
		Setting settingClicked = (Setting) view.getTag();
		if (settingClicked.enabled) {
			Vector<Setting> general = mSettings.get(GENERAL_SETTINGS_NAME);
			Vector<Setting> renderModes = mSettings.get(RENDERING_MODE_NAME);
			Vector<Setting> visualEffects = mSettings.get(VISUAL_EFFECTS_NAME);
			// contains matches by identity, as Setting does not override equals. The storage row
			// matches no branch, so only its selected flag flips and saveToPrefs stores it.
			if (general.contains(settingClicked)) {
				// XOR flips the row's bit; clicking the camera row (index 1) turns generalFlags 0
				// into 2, and a second click turns it back to 0.
				this.mSettingsFlags.generalFlags ^= 1 << general.indexOf(settingClicked);
			}
			else if (renderModes.contains(settingClicked)) {
				if (settingClicked.selected) { return; } else {
					for (Setting setting : renderModes) {
						if (setting != settingClicked) {
							setting.selected = false;
						}
					}
				}
				this.mSettingsFlags.renderMode = RenderMode.values()[renderModes.indexOf(settingClicked)];
			}
			else if (visualEffects.contains(settingClicked)) {
				// For example Bloom at index 4 toggles value 16.
				this.mSettingsFlags.visualEffectsFlags ^= 1 << visualEffects.indexOf(settingClicked);
			}
			settingClicked.selected = !settingClicked.selected;
			// Rerun because a new render mode can change which visual effects are enabled.
			this.setUsability();
			this.mAdapter.notifyDataSetChanged();
			this.saveToPrefs();
		}
	}
	
	public SettingsFlags getSettings() {
		return this.mSettingsFlags;
	}
	
	/* Static version of the getSettings that does not rely on the SettingsFragment instance being active */
	public static SettingsFlags getSettings(Context context) {
		// Same defaults as loadFromPrefs: ShadedWithLines and zero flags when nothing is saved.
		SettingsFlags ret = new SettingsFlags();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int renderModeOrdinal = prefs.getInt(RENDERING_MODE_NAME, RenderMode.ShadedWithLines.ordinal());
		ret.generalFlags = prefs.getInt(GENERAL_SETTINGS_NAME, 0);
		ret.renderMode = RenderMode.values()[renderModeOrdinal];
		ret.visualEffectsFlags = prefs.getInt(VISUAL_EFFECTS_NAME, 0);
		return ret;
	}
	
	private void loadFromPrefs() {
		Vector<Setting> storage = this.mSettings.get(STORAGE_SETTINGS_NAME);
		// shouldUseExternalStorage may also write the storage key while answering.
		storage.get(0).selected = shouldUseExternalStorage(getActivity());
		
		SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Vector<Setting> general = mSettings.get(GENERAL_SETTINGS_NAME);
		mSettingsFlags.generalFlags = prefs.getInt(GENERAL_SETTINGS_NAME, 0);
		// Rows start unselected, so only set bits need marking; generalFlags 3 selects both
		// general rows.
		for(int i = 0; i <= GeneralSettings.IsPerspective.ordinal(); i++) {
			if((this.mSettingsFlags.generalFlags & (1 << i)) != 0) {
				general.get(i).selected = true;
			}
		}
		
		// The stored ordinal indexes both the render-mode vector and RenderMode, so the two must
		// stay in the same order.
		int renderModeOrdinal = prefs.getInt(RENDERING_MODE_NAME, RenderMode.ShadedWithLines.ordinal());
		this.mSettings.get(RENDERING_MODE_NAME).get(renderModeOrdinal).selected = true;
		mSettingsFlags.renderMode = RenderMode.values()[renderModeOrdinal];
		Vector<Setting> visualEffects = mSettings.get(VISUAL_EFFECTS_NAME);
		mSettingsFlags.visualEffectsFlags = prefs.getInt(VISUAL_EFFECTS_NAME, 0);
		for(int i = 0; i <= VisualEffects.Bloom.ordinal(); i++) {
			if((this.mSettingsFlags.visualEffectsFlags & (1 << i)) != 0) {
				visualEffects.get(i).selected = true;
			}
		}
	}
	
	private void saveToPrefs() {
		SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor edit = prefs.edit();
		// Clearing first leaves only the four current keys; storage is written as 1 or 0, the
		// values shouldUseExternalStorage reads.
		edit.clear();
		edit.putInt(STORAGE_SETTINGS_NAME, mSettings.get(STORAGE_SETTINGS_NAME).get(0).selected ? 1 : 0);
		edit.putInt(GENERAL_SETTINGS_NAME, mSettingsFlags.generalFlags);
		edit.putInt(RENDERING_MODE_NAME, mSettingsFlags.renderMode.ordinal());
		edit.putInt(VISUAL_EFFECTS_NAME, mSettingsFlags.visualEffectsFlags);
		edit.commit();
	}
	
	private void setUsability() {
		// The storage row can only be clicked when external storage is usable.
		mSettings.get(STORAGE_SETTINGS_NAME).get(0).enabled = ViewerUtils.canUseExternalStorage(getActivity());
		Vector<Setting> general = mSettings.get(GENERAL_SETTINGS_NAME);
		Vector<Setting> renderModes = mSettings.get(RENDERING_MODE_NAME);
		Vector<Setting> visualEffects = mSettings.get(VISUAL_EFFECTS_NAME);
		// Point clouds are files typed ptx, pts or xyz, compared case-sensitively; a null type
		// counts as not a point cloud.
		boolean fileIsPointCloud = (mFileType != null && (mFileType.equals("ptx") || mFileType.equals("pts") || mFileType.equals("xyz")));
		// For point clouds only NotShaded and Shaded stay enabled; the loop disables every mode
		// from ShadedWithLines through Wireframe by ordinal.
		if (fileIsPointCloud) {
			renderModes.get(RenderMode.NotShaded.ordinal()).enabled = true;
			renderModes.get(RenderMode.NotShadedWithLines.ordinal()).enabled = false;
			renderModes.get(RenderMode.Shaded.ordinal()).enabled = true;
			for(int i = RenderMode.ShadedWithLines.ordinal(); i <= RenderMode.Wireframe.ordinal(); i++) {
				renderModes.get(i).enabled = false;
			}
		}
		else {
			for(int i = 0; i <= RenderMode.Wireframe.ordinal(); i++) {
				renderModes.get(i).enabled = true;
			}
		}
		// Every effect is re-enabled first, then the checks below disable some, so an earlier
		// restriction does not linger.
		for(int i = 0; i <= VisualEffects.Bloom.ordinal(); i++) {
			visualEffects.get(i).enabled = true;
		}
		// Point clouds and unshaded modes lose shadow maps and bloom; hidden line and wireframe
		// also lose simple shadow and reflection. The other effects stay enabled.
		if (fileIsPointCloud || mSettingsFlags.renderMode == RenderMode.NotShaded || mSettingsFlags.renderMode == RenderMode.NotShadedWithLines) {
			visualEffects.get(VisualEffects.ShadowMaps.ordinal()).enabled = false;
			visualEffects.get(VisualEffects.Bloom.ordinal()).enabled = false;
		}
		else if (mSettingsFlags.renderMode == RenderMode.HiddenLine || mSettingsFlags.renderMode == RenderMode.Wireframe) {
			visualEffects.get(VisualEffects.SimpleShadow.ordinal()).enabled = false;
			visualEffects.get(VisualEffects.Reflection.ordinal()).enabled = false;
			visualEffects.get(VisualEffects.ShadowMaps.ordinal()).enabled = false;
			visualEffects.get(VisualEffects.Bloom.ordinal()).enabled = false;
		}
		for(int i = 0; i <= GeneralSettings.IsPerspective.ordinal(); i++) {
			general.get(i).enabled = true;
		}
	}
	
	public static boolean shouldUseExternalStorage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// -1 means never saved. For -1 or a stored 1 the value is worked out again from
		// canUseExternalStorage and saved, so a stored 0 is kept, while a stored 1 turns into 0
		// when external storage is not usable, and the method returns false.
		int flag = prefs.getInt(STORAGE_SETTINGS_NAME, -1);
		if (flag == -1 || flag == 1) {
			SharedPreferences.Editor edit = prefs.edit();
			flag = ViewerUtils.canUseExternalStorage(context) ? 1 : 0;
			edit.putInt(STORAGE_SETTINGS_NAME, flag);
			edit.commit();
		}
		return flag == 1;
	}
}
