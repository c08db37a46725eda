/*
 * Represents an entry of a Dropbox listing as a CADFile, with an optional local copy. It can be
 * built from raw values or from the SDK's Metadata; file entries supply a size and modified date,
 * while folder entries get size zero. When a local copy is set, it supplies the full path and the
 * preview image; otherwise the remote path and a fallback icon are used. Equality and hashing
 * combine the parent directory, name and revision.
 */
package com.calvario.hps.pdf.reader;

import android.content.Context;
import android.graphics.Bitmap;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.text.SimpleDateFormat;

public class DropboxCADFile implements CADFile
{
	public String fileName;
	public long size;
	public String lastModified;
	public boolean isDir;
	public String rev;
	public String parentDirectory;
	public File localFile;
	public Bitmap fallbackImage;
	public boolean selected;
	
	public DropboxCADFile(Context context, String parentDir, String filename, String lastModified, String rev, long size, File localFile, boolean isDir, Integer fallbackResource)
	{
		this.lastModified = lastModified;
		this.parentDirectory = parentDir;
		this.isDir = isDir;
		this.fileName = filename;
		this.rev = rev;
		this.size = size;
		this.localFile = localFile;
		
		// The fallback icon comes from the explicit resource when one is given, otherwise from a
		// folder or document icon chosen by isDir.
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
	}

	public DropboxCADFile(Context context, String parentDir, Metadata cadFile, File localFile, Integer fallbackResource)
	{
	    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

		// The revision is set to an empty string for both files and folders; any other Metadata
		// subtype leaves isDir, rev, size and lastModified at their Java defaults.
		if (cadFile instanceof FileMetadata)
		{
			FileMetadata fileMD = (FileMetadata) cadFile;
			this.isDir = false;
			this.rev = "";
			this.size = fileMD.getSize();
		    // Client-modified time is formatted as month/day/year with 24-hour time, in the
		    // default locale and time zone.
		    this.lastModified = formatter.format(fileMD.getClientModified());
		}
		else if (cadFile instanceof FolderMetadata)
		{
			this.isDir = true;
			this.rev = "";
			this.lastModified = "";
			this.size = 0;
		}
		
		
		this.parentDirectory = parentDir;
		this.fileName = cadFile.getName();
		this.localFile = localFile;
		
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
	}
	
	
	@Override
	public String getDescriptiveText()
	{
		return this.isDir ? "Modified " + lastModified : ViewerUtils.readableFileSize(size);
	}

	@Override
	public Bitmap getPreviewImage()
	{
		Bitmap img;
		
		
		// Folders and entries with no local copy always use the fallback icon; a local file
		// without a readable preview falls back as well.
		if (isDir || localFile == null)
		{
			img = fallbackImage;
		}
		else
		{
			img = ViewerUtils.getPreviewImage(ViewerUtils.getFullPath(localFile));
			if (img == null)
			{
				img = fallbackImage;
			}
		}
		
		return img;
	}

	@Override
	public String getFullPath()
	{
		return localFile != null ? localFile.getAbsolutePath(): getFullRemotePath();
	}
	
	public String getFullRemotePath()
	{
		// Avoids a doubled slash at the root: parent / with name a.pdf gives /a.pdf, while parent
		// /docs gives /docs/a.pdf.
		return parentDirectory.equals("/") ? parentDirectory + fileName : parentDirectory + "/" + fileName;		
	}

	@Override
	public boolean isDirectory()
	{
		return this.isDir;
	}

	
	@Override
	public String getName()
	{
		return this.fileName;
	}
	
	@Override
	public long getSize()
	{
		return size;
	}
	
	@Override
	public boolean equals(Object right)
	{
		
		if (!(right instanceof DropboxCADFile))
		{
			return false;
		}
		
		DropboxCADFile rightFile = (DropboxCADFile) right;

		// Two entries are equal only when directory, name and revision all match; the local file
		// is not compared.
		if (parentDirectory.equals(rightFile.parentDirectory) && fileName.equals(rightFile.fileName) && rev.equals(rightFile.rev))
		{
			return true;			
		}
		
		return false;

	}

	@Override
	public int hashCode()
	{
		// The same fields as equals.
		return (parentDirectory + "/" + fileName + "/" + rev).hashCode();
	}

	@Override
	public boolean getSelected()
	{
		return this.selected;
	}
}
