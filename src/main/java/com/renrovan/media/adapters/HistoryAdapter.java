/*
 * Groups history items into titled date sections and presents them as one flat list for a
 * SectionAdapter. The constructor buckets items by date and sorts each bucket newest first into
 * the all list once. getCount, getItem, getSectionForPosition and getPositionForSection all map
 * between flat positions and sections by summing section sizes in order. Tapping a row opens the
 * Search screen with that entry as the query.
 */
package com.renrovan.media.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrovan.media.R;
import com.renrovan.media.tools.HistoryItem;
import com.renrovan.media.tools.Pair;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.ui.Search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@SuppressLint("ViewConstructor")
public class HistoryAdapter extends SectionAdapter {

    private static class ViewHolder {
        TextView Title;
    }

	private final int mLayoutResource;
	/**
	 * Array copied from the constructor list; all holds one sorted list per section title, built
	 * once, so later changes to the passed list do not show.
	 */
	HistoryItem[] mHistoryList;
	List<Pair<String, List<HistoryItem>>> all;

	public HistoryAdapter(Context context, int resource, ArrayList<HistoryItem> list) {
		super(context, android.R.id.list);
		mLayoutResource = resource;
		mHistoryList = list.toArray(new HistoryItem[list.size()]);
		all = getAllData();
	}

	/**
	 * Each date test is a separate if, so an item that passes several tests is added to each of
	 * those buckets.
	 */
	private List<Pair<String, List<HistoryItem>>> getAllData() {
		List<Pair<String, List<HistoryItem>>> aResult = new ArrayList<Pair<String, List<HistoryItem>>>();
		String[] sections = getSections();

		ArrayList<HistoryItem> todayList = new ArrayList<HistoryItem>();
		ArrayList<HistoryItem> yesterdayList = new ArrayList<HistoryItem>();
		ArrayList<HistoryItem> lastWeekList = new ArrayList<HistoryItem>();
		ArrayList<HistoryItem> lastMonthList = new ArrayList<HistoryItem>();

		for (HistoryItem item : mHistoryList) {
			if (Tools.isDateToday(item.CreationDate)){
				todayList.add(item);
			}
			if (Tools.isDateYesterday(item.CreationDate)){ 
				yesterdayList.add(item);
			}
			if (Tools.isDateLastWeek(item.CreationDate)){
				lastWeekList.add(item);
			}
			if (Tools.isDateLastMonth(item.CreationDate)){
				lastMonthList.add(item);
			}
		}
	

		// One pair per section title; indexes 0 to 3 map to today, yesterday, last week and last
		// month, and any further index gets an empty list.
		for (int i = 0; i < sections.length; i++) {
			Pair<String, List<HistoryItem>> pair;

			HistoryItem[] sortedTrackListByDate = new HistoryItem[] {};
			switch (i) {
			case 0:
				sortedTrackListByDate = sortList(todayList);
				break;
			case 1:
				sortedTrackListByDate = sortList(yesterdayList);
				break;
			case 2:
				sortedTrackListByDate = sortList(lastWeekList);
				break;
			case 3:
				sortedTrackListByDate = sortList(lastMonthList);
				break;
			}
			pair = new Pair<String, List<HistoryItem>>(sections[i],
					Arrays.asList(sortedTrackListByDate));
			aResult.add(pair);
		}

		return aResult;
	}

	/**
	 * Returns the items newest first by reversing the CreationDate order; an empty input gives an
	 * empty array.
	 */
	private HistoryItem[] sortList(ArrayList<HistoryItem> dateList) {
		HistoryItem[] tempArray = new HistoryItem[dateList.size()];
		if (dateList.size() > 0) {
			Comparator<HistoryItem> comp = new Comparator<HistoryItem>() {

				@Override
				public int compare(HistoryItem t1, HistoryItem t2) {
					// Only -1, 0 and 1 are mapped, to their negation; any other result counts as
					// equal.
					int comparison = t1.CreationDate.compareTo(t2.CreationDate);
					switch (comparison) {
					case 0:
						return 0;
					case -1:
						return 1;
					case 1:
						return -1;
					}
					return 0;
				}
			};
			tempArray = dateList.toArray(new HistoryItem[dateList.size()]);
			Arrays.sort(tempArray, comp);
		}
		return tempArray;
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		// The item is found by flat position across all sections.
		final HistoryItem item = getItem(position);
		ViewHolder holder;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(mLayoutResource, parent, false);
			holder = new ViewHolder();
			if (row != null) {
				holder.Title = (TextView) row.findViewById(R.id.title);
				row.setTag(holder);
			}
		} else {
			holder = (ViewHolder) row.getTag();
		}

		holder.Title.setText(item.getArtist() + " - " + item.getName());
		holder.Title.setTag(item);

		if (row != null) {
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Row tag gives the holder, whose title tag gives the clicked item.
					ViewHolder holder = (ViewHolder) v.getTag();
					HistoryItem track = (HistoryItem) holder.Title.getTag();
					Intent intent = new Intent(getContext(), Search.class);
					// The query is name then artist, the reverse of the shown artist - name order.
					intent.putExtra("query", track.getName() + " - "
							+ track.getArtist());
					getContext().startActivity(intent);
				}

			});
		}
		return row;
	}

	@Override
	public int getCount() {
		// Total rows are the sum of all section sizes.
		int res = 0;
		for (int i = 0; i < all.size(); i++) {
			res += all.get(i).second.size();
		}
		return res;
	}

	@Override
	public HistoryItem getItem(int position) {
		int c = 0;
		// Walks sections with a running offset: sizes 2, 0, 3, 1 and position 3 skip the first two
		// (offset 2) and return index 1 of the third.
		for (int i = 0; i < all.size(); i++) {
			if (position >= c && position < c + all.get(i).second.size()) {
				return all.get(i).second.get(position - c);
			}
			c += all.get(i).second.size();
		}
		// Positions past the last section yield null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected void onNextPageRequested(int page) {
	}

	@Override
	protected void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {
		// Shows or hides the row's header view as told and titles it with the section for this
		// position.
		if (displaySectionHeader) {
			view.findViewById(R.id.header).setVisibility(View.VISIBLE);
			TextView lSectionTitle = (TextView) view
					.findViewById(R.id.header);
			lSectionTitle
					.setText(getSections()[getSectionForPosition(position)]);
		} else {
			view.findViewById(R.id.header).setVisibility(View.GONE);
		}
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView lSectionHeader = (TextView) header;
		lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
		// Alpha fills the top byte of an ARGB colour: alpha 0x80 gives background 0x80bbffbb and
		// text 0x80000000.
		lSectionHeader.setBackgroundColor(alpha << 24 | (0x00bbffbb));
		lSectionHeader.setTextColor(alpha << 24 | (0x000000));
	}

	@Override
	public int getPositionForSection(int section) {
		// The section is clamped into range, then its start is the sum of earlier sizes: sizes 2,
		// 0, 3, 1 and section 2 give 2.
		int c = 0;
		if (section < 0)
			section = 0;
		if (section >= all.size())
			section = all.size() - 1;
		for (int i = 0; i < all.size(); i++) {
			if (section == i) {
				return c;
			}
			c += all.get(i).second.size();
		}

		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the index of the section containing the position, or -1 when it lies past the
		// end.
		int c = 0;
		for (int i = 0; i < all.size(); i++) {
			if (position >= c && position < c + all.get(i).second.size()) {
				return i;
			}
			c += all.get(i).second.size();
		}
		return -1;
	}

	@Override
	public String[] getSections() {
		// Titles come from a string array resource; its length sets how many sections getAllData
		// builds.
		return getContext().getResources().getStringArray(R.array.history_array);

	}
}
