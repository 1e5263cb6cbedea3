/*
 * Adapts an ArrayList of Sections to an ExpandableListView: each section is a group, and the
 * entries of its getStations() array are its children. Child rows show the station title and start
 * an image download each time they are bound. Group rows use a labelled layout or an empty one,
 * depending on whether the section name is blank. Each layout caches its looked-up views in a
 * holder stored as the view's tag.
 */
package com.ixbenix.rock95.android.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.Utilities;
import com.ixbenix.rock95.android.json.Sections;
import com.ixbenix.rock95.android.json.Stations;

import java.util.ArrayList;

public class SectionsExpandableListAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final ArrayList<Sections> sections;

	public SectionsExpandableListAdapter(Context context,
			ArrayList<Sections> sections) {

		this.context = context;
		this.sections = sections;
	}

	@Override
	public Stations getChild(int groupPosition, int childPosition) {
		// Positions index straight into the list and the array, with no range check.
		return sections.get(groupPosition).getStations()[childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Joins the two positions as decimal text and parses the result, so group 2, child 5 gives
		// "25" and the id 25.
		return Integer.parseInt(Integer.toString(groupPosition)
				+ Integer.toString(childPosition));
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ChildViewHolder holder = null;

		if (convertView == null) {
			// Inflated from the application context with no parent, so the layout is not attached
			// at creation.
			convertView = LayoutInflater.from(TAContext.getAppContext()).inflate(
					R.layout.list_layout_sections_child, null);

			holder = new ChildViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.menu_label);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		holder.textView.setText(sections.get(groupPosition).getStations()[childPosition].getTitle());
		// A new download task is started for every bind, including recycled rows, and targets the
		// holder's image view and progress bar.
		new Utilities.DownloadMediaImageTask(holder.imageView, holder.progressBar, sections.get(groupPosition).getStations()[childPosition].getImage()).execute();

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return sections.get(groupPosition).getStations().length;
	}

	@Override
	public Sections getGroup(int groupPosition) {
		return sections.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return sections.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// Stays null for the empty layout, which has no label; the null check at the end then
		// skips setting text.
		GroupViewHolder holder = null;
		// Groups with a blank name use a layout without a label
		boolean named = !getGroup(groupPosition).getName().equalsIgnoreCase("")
				&& !getGroup(groupPosition).getName().equalsIgnoreCase(" ");

		// A recycled view is reused only if it has this group's layout; only the labelled one has a
		// tag.
		if (convertView == null || (convertView.getTag() != null) != named) {
            if (named) {
                convertView = LayoutInflater.from(TAContext.getAppContext()).
						inflate(R.layout.list_layout_sections_group, null);

                holder = new GroupViewHolder();
                holder.textView = (TextView) convertView
                        .findViewById(R.id.menu_label);
                convertView.setTag(holder);
			} else {
                convertView = LayoutInflater.from(TAContext.getAppContext()).
						inflate(R.layout.list_layout_sections_group_empty, null);
			}
        } else {
            // For two unlabelled views the tag is null, so holder stays null.
            holder = (GroupViewHolder) convertView.getTag();
        }

		if (holder != null) {
			holder.textView.setText(getGroup(groupPosition).getName());
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come only from positions, which stay the same while the list is unchanged.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static class GroupViewHolder {
		TextView textView;
	}

	static class ChildViewHolder {
		TextView textView;
		ImageView imageView;
		ProgressBar progressBar;
	}
}
