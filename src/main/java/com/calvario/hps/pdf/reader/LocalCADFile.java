/*
 * Wraps a java.io.File on the device as a CADFile entry, with an optional display name and
 * fallback icon. The directory flag and the formatted modification date are captured once at
 * construction. Size, isDirectory and full path read the file again on each call. Two entries are
 * equal when their canonical paths match.
 */
package com.calvario.hps.pdf.reader;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class LocalCADFile implements CADFile
{
	public boolean selected;
	public String lastModified;
	public File handle;
	public boolean isDir;
	public String displayName;
	public Bitmap fallbackImage;
	
	/**
	 * file must be non-null; a null displayName means the file's own name is shown.
	 */
	public LocalCADFile(Context context, File file, Integer fallbackResource, String displayName)
	{
		this.handle = file;
		this.selected = false;
		this.isDir = file.isDirectory();

		if (fallbackResource != null)
		{
			this.fallbackImage = ViewerUtils.getImage(context, fallbackResource);
		}
		else if (isDir)
		{
			this.fallbackImage = ViewerUtils.getImage(context, R.drawable.ic_directory);
		}
		else
		{
			this.fallbackImage = ViewerUtils.getImage(context, R.drawable.ic_document);
		}

		this.displayName = displayName;
		
	    // Formats the millisecond timestamp as month/day/year with 24-hour time; a missing file
	    // yields 0, which shows as the epoch in the local time zone.
	    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    this.lastModified = formatter.format(file.lastModified());
	}

	public LocalCADFile(Context context, File file)
	{
		
		this(context, file, null, null);
	}

	
	@Override
	public Bitmap getPreviewImage()
	{
		Bitmap img;
		// Uses the isDir value captured at construction, not a fresh check of the file.
		if (isDir)
		{
			img = fallbackImage;
		}
		else
		{
			img = ViewerUtils.getPreviewImage(ViewerUtils.getFullPath(handle));
			if (img == null)
			{
				img = fallbackImage;
			}
		}
		return img;
	}

	@Override
	public boolean getSelected()
	{
		return selected;
	}

	@Override
	public String getDescriptiveText()
	{
		// Directories show their modification date, and files show their current length in
		// readable form.
		return this.isDir ? "Modified " + lastModified : ViewerUtils.readableFileSize(getSize());
	}

	@Override
	public String getName()
	{
		return this.displayName != null ? this.displayName : this.handle.getName();
	}

	@Override
	public boolean isDirectory()
	{
		// Unlike isDir, this asks the file system on every call, so it can differ if the path
		// changed after construction.
		return this.handle.isDirectory();
	}

	@Override
	public String getFullPath()
	{
		return ViewerUtils.getFullPath(this.handle);
	}
	
	@Override
	public long getSize()
	{
		return this.handle.length();
	}
	
	@Override
	public boolean equals(Object right)
	{
		
		if (!(right instanceof LocalCADFile))
		{
			return false;
		}
		
		LocalCADFile rightFile = (LocalCADFile) right;

		// Canonical paths resolve relative parts and links, so two handles to the same file
		// compare equal.
		try
		{
			return this.handle.getCanonicalPath().equals(rightFile.handle.getCanonicalPath());
		}		
		catch (IOException e)
		{
			// paths that cannot be resolved are treated as different
		}
		return false;
	}

	/**
	 * Follows equals: the canonical path, or the handle's own hash when that cannot be resolved.
	 */
	@Override
	public int hashCode()
	{
		try
		{
			return this.handle.getCanonicalPath().hashCode();
		}
		catch (IOException e)
		{
			return this.handle.hashCode();
		}
	}
}
