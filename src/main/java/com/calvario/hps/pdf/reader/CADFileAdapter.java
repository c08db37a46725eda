/*
 * Fills the rows of a list with CADFile entries, showing each entry's name, descriptive text,
 * preview image and selection marker. getView reuses a recycled row or inflates the row layout,
 * then setRow binds the item at that position. Once setMatch has been called, names are rendered
 * as HTML with every occurrence of the search term in the match color. The stored lower-cased term
 * and color apply to all later rows until they are replaced.
 */
package com.calvario.hps.pdf.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class CADFileAdapter extends ArrayAdapter<CADFile>
{
	private static int mLayoutResourceId = R.layout.cadfile_row;
	private Context mContext;
	private String matchString = null;
	private int matchColor;
	
	
	public CADFileAdapter(Context context, Vector<CADFile> data)
	{
		super(context, mLayoutResourceId, data);
		mContext = context;
	}

	public CADFileAdapter(Context context)
	{
		super(context, mLayoutResourceId, new Vector<CADFile>());
		mContext = context;
	}

	
	/**
	 * Lower-cases the term once so setRow can compare it against lower-cased names; mstring must
	 * be non-null, and after this call the adapter stays in match mode.
	 */
	@SuppressLint("DefaultLocale")
	public void setMatch(String mstring, int color)
	{
		matchString = mstring.toLowerCase();
		matchColor = color;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View listRow = convertView;

		if (listRow == null)
		{
			// Inflation uses the Activity's inflater, so the adapter must be built with an
			// Activity context; any other Context type fails this cast.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			listRow = inflater.inflate(mLayoutResourceId, parent, false);
		}

		setRow(listRow, position);
		return listRow;
	}

	@SuppressLint("DefaultLocale")
	private void setRow(View row, int pos)
	{

		// Positions past the end leave the row unbound rather than throwing.
		if (getCount() > pos)
		{
			CADFile cadfile = getItem(pos);
			TextView cadfilename = (TextView) row.findViewById(R.id.cadfile_name);
			TextView cadfilesize = (TextView) row.findViewById(R.id.cadfile_size);
			ImageView cadfileicon = (ImageView) row.findViewById(R.id.cadfile_icon);
			ImageView cadfilestatus = (ImageView) row.findViewById(R.id.cadfile_selected);

			
			String rawFileName = cadfile.getName();
			
			if (matchString != null)
			{
				String defaultColorStr = "#000000";
				// Keeps only the RGB bits and drops alpha, so 0xFFFF0000 becomes #FF0000.
				String color = String.format("#%06X", (0xFFFFFF & matchColor));
				
				// An empty term marks the whole name in the match color.
				if (matchString.isEmpty())
				{
					String rawFileNameCol = "</font><font color=" + color + '>' + TextUtils.htmlEncode(rawFileName) + "</font>";
					cadfilename.setText(Html.fromHtml(rawFileNameCol));
				}
				else
				{
					// Highlight every occurrence of the search term in the match color
					String fileNameCol = "";
				    // Starting at minus the term length makes the first search begin at index 0,
				    // and each later search resumes just after the previous match, so matches
				    // never overlap. For example, name abcab with term ab finds matches at 0 and
				    // 3, with c in the default color between them and an empty tail.
				    int last = matchString.length() * -1;
				    int prev;
					do
					{
						prev = last;
				        // Positions come from the lower-cased name but slicing uses rawFileName,
				        // so the displayed name keeps its original case.
				        last = rawFileName.toLowerCase().indexOf(matchString, last + matchString.length()); 
				        if (last != -1)
				        {
				        	String precol = rawFileName.substring(prev + matchString.length(), last);
					        String markedcol = rawFileName.substring(last, last + matchString.length());
					        fileNameCol = fileNameCol + "<font color=" + defaultColorStr + '>' + TextUtils.htmlEncode(precol) + "</font><font color=" + color + '>' + TextUtils.htmlEncode(markedcol) + "</font>";
				        }
				        else
				        {
				        		// After the last match, the rest of the name is appended in the
				        		// default color.
				        		String precol = rawFileName.substring(prev + matchString.length(), rawFileName.length());
				 	       fileNameCol = fileNameCol + "<font color=" + defaultColorStr + '>' + TextUtils.htmlEncode(precol) + "</font>";
				        }
				     }
				     while (last != -1);
		
					cadfilename.setText(Html.fromHtml(fileNameCol));
				}
			}
			else
			{
				cadfilename.setText(rawFileName);
			}
			
			cadfilesize.setText(cadfile.getDescriptiveText());
			// Stores the entry on the row so code holding the row view can read the bound entry.
			row.setTag(cadfile);
			
			Bitmap icon = cadfile.getPreviewImage();
			cadfileicon.setImageBitmap(icon);

			if (cadfile.getSelected())
				cadfilestatus.setVisibility(View.VISIBLE);
			else
				cadfilestatus.setVisibility(View.GONE);
		}
	}
}
