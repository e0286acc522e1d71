/*
 * Shows the table of contents of the EPUB file named by the activity's epubPath extra as an
 * indented list. The navigation tree is flattened depth first into tocItems, which keeps each
 * entry's nesting depth. The adapter reads the same list to set each row's label and left margin.
 * Tapping a row returns that entry's src to the calling activity and finishes it.
 */
package com.fennevio.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.fennevio.reader.epub.EpubBook;
import com.fennevio.reader.epub.NcxParser.NavPoint;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BookTocFragment extends Fragment {
	
	ListView tocListView;
	List<TocItem> tocItems;

	class TocItem {

		public TocItem(int depth, NavPoint entry) {
			this.depth = depth;
			this.entry = entry;
		}

		private int depth;
		private NavPoint entry;

		public int getDepth() {
			return depth;
		}
		public NavPoint getEntry() {
			return entry;
		}
	}	

	/**
	 * Pre-order walk: each point is added before its children, so children follow their parent in
	 * list order. A null child list ends that branch.
	 */
	private void addTocItems(List<NavPoint> entries, int depth) {
		if (entries == null) {
			return;
		}

		for (NavPoint tocEntry : entries) {
			tocItems.add(new TocItem(depth, tocEntry));
			addTocItems(tocEntry.getChildren(), depth+1);
		}
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.booktoc, container, false);
		
		try {
			// Retained across configuration changes, although this method still rebuilds tocItems
			// each time it runs.
			setRetainInstance(true);
			
			// The activity's pbMain progress bar stays visible while the book is parsed and is
			// hidden once the adapter is set.
			getActivity().findViewById(R.id.pbMain).setVisibility(View.VISIBLE);
			
			tocItems = new ArrayList<TocItem>();		
			
			String filename = getActivity().getIntent().getExtras().getString("epubPath");
	
		    EpubBook epubBook = new EpubBook(filename);
			
			addTocItems(epubBook.getNavMap().getNavPoints(), 0);
	
			tocListView = (ListView) view.findViewById(R.id.lvToc);
			
			tocListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			    @Override
				public void onItemClick(AdapterView<?> adapter, View view, 
				            int position, long id) {
					
					Intent intent = new Intent();
					// The selectedTocItem extra carries the src of the tapped entry. position
					// indexes tocItems directly because the adapter is backed by the same list.
					intent.putExtra("selectedTocItem", tocItems.get(position).getEntry()
							.getSrc());
				
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			});
			
			tocListView.setAdapter(new TocAdapter());
	
			
			getActivity().findViewById(R.id.pbMain).setVisibility(View.GONE);
			
		} catch (Exception e) {
			// Any failure, such as a missing extra or an unreadable book, is reported to Firebase
			// Crash and closes the activity.
			FirebaseCrash.report(e);
			
			getActivity().finish();
		}
	
		return view;
	}	
	
	class TocAdapter extends ArrayAdapter<TocItem> {
		TocAdapter() {
			super(getActivity(), R.layout.book_toc_row, tocItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());

				row = inflater.inflate(R.layout.book_toc_row, null);
			}
			
			TextView titleText = (TextView) row.findViewById(R.id.tvTocItemTitle);
			titleText.setText(tocItems.get(position).getEntry().getLabel());
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
			// Indent is 30 pixels per level, so a depth 2 entry gets a 60 pixel left margin. The
			// margin is set on every bind because recycled rows keep their earlier margins.
			layoutParams.setMargins(tocItems.get(position).getDepth() * 30, 0, 0, 0);
			titleText.setLayoutParams(layoutParams);

			return(row);
		}
	}	
	
		
}
