package com.calvario.hps.pdf.reader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;

/**
 * Flattens several adapters into one list, each section preceded by a header row. With sections A
 * (2 items) and B (3 items), positions are 0 header A, 1-2 A items, 3 header B, 4-6 B items, and
 * getCount is 7.
 */
public class SectionListAdapter<T extends Adapter> extends BaseAdapter {

	public final LinkedHashMap<String, T> sections = new LinkedHashMap<String, T>();
	public final ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;

	private Context context;
	
	public SectionListAdapter(Context inContext) {
		this.context = inContext;
		
		// ArrayAdapter to contain section headers
		this.headers = new ArrayAdapter<String>(context, R.layout.cadfile_header);
	}

	/**
	 * Section names must be unique. Headers and sections are matched by index in insertion order,
	 * and put on an existing key keeps its old slot while headers gains a second entry.
	 */
	public void addSection(String section, T adapter) {
		this.headers.add(section);
		this.headers.notifyDataSetChanged();
		this.sections.put(section, adapter);
		this.notifyDataSetChanged();
	}
	
	public T getSection(String section) {
		return sections.get(section);
	}
	
	public void removeSection (String section) {
		this.headers.remove(section);
		this.headers.notifyDataSetChanged();
		this.sections.remove(section);
		this.notifyDataSetChanged();
	}
	
	public void clear() {
		this.sections.clear();
		this.headers.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Both collections are emptied before notifying, so observers see zero rows.
	 */
	@Override
	public void notifyDataSetInvalidated() {
		this.sections.clear();
		this.headers.clear();
		super.notifyDataSetInvalidated();
	}
	
	public Object getItem(int position) {
		int sectionnum = 0;
		// Loop over all data sets and return item if applicable
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if (position == 0) return this.headers.getItem(sectionnum);
			if (position < size) return adapter.getItem(position - 1);

			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;	
	} // END getItem
	
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for(T adapter : this.sections.values())
			total += adapter.getCount() + 1;
		return total;
	} // END getCount
	
	/**
	 * ListView reads this when the adapter is set, so all sections should be added before
	 * setAdapter. Example: sections with 1 and 2 view types give 1 + 1 + 2 = 4.
	 */
	@Override
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for (T adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	} // END getViewTypeCount
	
	/**
	 * Type 0 is reserved for headers. Each section's own types are shifted past those of earlier
	 * sections, so the first section's type 0 becomes 1.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			// check if position inside this section
			if(position == 0) return TYPE_SECTION_HEADER;
			if (position < size) return type + adapter.getItemViewType(position - 1);
			
			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		} // end for
		// Positions past the end get -1.
		return -1;	
	} // END getItemViewType

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Header rows are not clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	} // END isEnabled
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			// check if position inside this section
			if (position == 0) {
				View ret = null;
				try {
					ret = headers.getView(sectionnum, convertView, parent);
				}
				catch(Exception e) {
					ret = headers.getView(sectionnum, null, parent);
				}
				return ret;
			}
			
			if (position < size) {
				int sectionposition = position - 1;
				View ret = null;
				try {
					ret = adapter.getView(sectionposition, convertView, parent);
				}
				catch (Exception e) {
					ret = adapter.getView(position - 1, null, parent);
				}
				return ret;
			}
			
			// otherwise jump into next section
			position -= size;
			sectionnum++;
		} // end for
		return null;
	} // END getView
	
	@Override
	public long getItemId(int position) {
		return position;
	}	
} // END Class SectionListAdapter
