/*
 * Holds one row of the settings list: a main title, icon and optional description, plus optional
 * alternate ones shown while the row is selected, and the selected and enabled state that
 * SettingsFragment changes and SettingsRowAdapter reads.
 */
package com.calvario.hps.pdf.reader;

public class Setting {
	public String title;
	public int    imageID;
	public String altTitle = null;
	/**
	 * Boxed so that null means the row has no alternate look; SettingsRowAdapter then shows a
	 * check mark for a selected row instead of swapping text and icon.
	 */
	public Integer altImageID = null;
	public boolean selected = false;
	public boolean enabled = true;
	public String description = null;
	public String altDescription = null;
	
	public Setting() {
		this.title = "";
		// -1 stands for no icon.
		this.imageID = -1;
	}
	
	public Setting(String _title, int _imageID) {
		this.title = _title;
		this.imageID = _imageID;
	}
	
	public Setting(String _title, int _imageID, String description) {
		this.title = _title;
		this.imageID = _imageID;
		this.description = description;
	}
	
	public Setting(String _title, int _imageID, String _altTitle, int _altImageID) {
		this.title = _title;
		this.imageID = _imageID;
		this.altTitle = _altTitle;
		this.altImageID = _altImageID;
	}
	
	public Setting(String _title, int _imageID, String description, String _altTitle, int _altImageID, String _altDescription) {
		this.title = _title;
		this.imageID = _imageID;
		this.altTitle = _altTitle;
		this.altImageID = _altImageID;
		this.description = description;
		this.altDescription = _altDescription;
	}
}
