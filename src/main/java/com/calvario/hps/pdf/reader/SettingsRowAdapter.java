/*
 * Binds Setting objects to settings_row views for one section of the settings list. getView reuses
 * convertView or inflates a new row, then setRow fills the title, description, icon and check mark
 * from the Setting's selected and enabled state. It also stores the Setting as the row's tag,
 * which SettingsFragment.onItemClick reads back. The adapter wraps the caller's vector, so changes
 * to Setting fields show on the next redraw.
 */
package com.calvario.hps.pdf.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class SettingsRowAdapter extends ArrayAdapter<Setting> {

	private static int mLayoutResourceId = R.layout.settings_row;
	private Context mContext;
	
	// Constructors
	public SettingsRowAdapter(Context context) {
		super(context, mLayoutResourceId, new Vector<Setting>());
		this.mContext = context;
	}
	
	public SettingsRowAdapter(Context context, Vector<Setting> files) {
		super(context, mLayoutResourceId, files);
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// The context must be an Activity for this cast to work.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);
		}
		setRow(row, position);
		return row;
	}
	@SuppressLint("DefaultLocale")
	private void setRow(View row, int position) {
		// A resource id, turned into a color through ContextCompat.getColor below.
		int defaultTextColor = R.color.primary_dark;
		// A position past the end leaves the row untouched.
		if (this.getCount() > position) {
			Setting setting = this.getItem(position);
			TextView  title = (TextView) row.findViewById(R.id.title);
			TextView  description = (TextView) row.findViewById(R.id.description);
			ImageView fileicon = (ImageView) row.findViewById(R.id.icon);
			ImageView selectedIcon = (ImageView) row.findViewById(R.id.selected_image);
			row.setTag(setting);
			// The alternate text and icon show only when the row is selected and has an alternate
			// icon. The selected storage row reads "Import Documents Externally", while a selected
			// render mode keeps its own title and gets the check mark instead.
			boolean useAlt = setting.selected && setting.altImageID != null;
			if (useAlt) {
				title.setText(setting.altTitle);
			}
			else {
				title.setText(setting.title);
			}
			// Hidden on every bind so a reused row does not keep an old description; INVISIBLE
			// still keeps its space in the layout.
			description.setVisibility(View.INVISIBLE);
			if (useAlt) {
				if (setting.altDescription != null) {
					description.setText(setting.altDescription);
					description.setVisibility(View.VISIBLE);
					description.setTextColor(ContextCompat.getColor(mContext, setting.enabled ? defaultTextColor : R.color.muted_text));
				}
			}
			else {
				if (setting.description != null) {
					description.setText(setting.description);
					description.setVisibility(View.VISIBLE);
					description.setTextColor(ContextCompat.getColor(this.mContext, setting.enabled ? defaultTextColor : R.color.muted_text));
				}
			}
			boolean selectedVisible = setting.selected && setting.altImageID == null;
			selectedIcon.setVisibility(selectedVisible ? View.VISIBLE : View.GONE);
			if (selectedVisible) {
				ViewerUtils.setImageViewEnabled(mContext, setting.enabled, selectedIcon, R.drawable.ic_check);
			}
			ViewerUtils.setImageViewEnabled(mContext, setting.enabled, fileicon, useAlt ? setting.altImageID : setting.imageID);
			// Disabled rows get a muted title and a darker background; their description and icons
			// are muted above.
			if (setting.enabled) {
				title.setTextColor(Color.BLACK);
				row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.muted_light));
			}
			else {
				title.setTextColor(ContextCompat.getColor(this.mContext, R.color.heavy_muted_text));
				row.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.muted_dark));
			}
		}
	}
}
