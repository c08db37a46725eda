/*
 * Describes one entry of a file list, a file or a folder, as the list adapter reads it.
 */
package com.calvario.hps.pdf.reader;

import android.graphics.Bitmap;

public interface CADFile
{
	public String getDescriptiveText();
	public Bitmap getPreviewImage();
	public boolean getSelected();
	public String getName();
	public boolean isDirectory();
	public String getFullPath();
	public long getSize();
}
