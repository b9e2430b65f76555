/*
 * Shows a swipeable guide whose pages come from a bit mask passed in the arguments under
 * "show_tag". The page count is the number of set bits in that mask, and the page indicator
 * appears only when there is more than one page. Each page inflates one of two layouts. Only the
 * last page shows a "got it" button, which asks the hosting PagedLauncher activity to dismiss the
 * guide.
 */
package com.pelsavio.virdroid.launcher;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavio.vmi.android.R;
import com.viewpagerindicator.CirclePageIndicator;

public class LauncherGuideFragment extends Fragment {
	/**
	 * Bit mask read from "show_tag" in onCreate; it stays 0 (no pages) when no arguments were set.
	 * Only its set-bit count and whether it equals exactly 1 are used.
	 */
	private int pageMask;
	public static LauncherGuideFragment newInstance(int guideTypes) {
		LauncherGuideFragment f = new LauncherGuideFragment();
		
		Bundle args = new Bundle();
		args.putInt("show_tag", guideTypes);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			pageMask = getArguments().getInt("show_tag");
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_launcher_guide, container,
				false);
		ViewPager pager = (ViewPager)root.findViewById(R.id.pager);
		GuidePagerAdapter adapter = new GuidePagerAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
		CirclePageIndicator indicator = (CirclePageIndicator) root.findViewById(R.id.indicator);
		
		// The indicator is needed only for two or more pages, e.g. mask 3 has two set bits;
		// INVISIBLE rather than GONE keeps its space in the layout.
		int bitCount = Integer.bitCount(pageMask);
		if (bitCount > 1) {
			indicator.setVisibility(View.VISIBLE);
			indicator.setViewPager(pager);
		} else {
			indicator.setVisibility(View.INVISIBLE);
		}
		return root;
	}
	
	
	private class GuidePagerAdapter extends FragmentPagerAdapter {

		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return Integer.bitCount(pageMask);			
		}

		@Override
		public Fragment getItem(int position) {
			// With two pages, position 0 gets type 2 (app-drag layout) and position 1 gets type 1.
			// With one page, mask exactly 1 picks type 2, while e.g. mask 2 gives a single type 1
			// page. With three or more pages, every position gets type 1. isLast is true only for
			// position count-1, so only the final page shows the button.
			int count = getCount();
			boolean isLast = (count == position + 1); 
			if (count == 2) {
				if (position == 0) {
					return GuidePageFragment.newInstance(2, isLast);
				}
				return GuidePageFragment.newInstance(1, isLast);				
			} 
			if (pageMask == 1) {
				return GuidePageFragment.newInstance(2, isLast);
			}
			return GuidePageFragment.newInstance(1, isLast);				
		}
		
	}
	
	public static class GuidePageFragment extends Fragment {
		private int type;
		private boolean showButton;
		/**
		 * Type 2 selects the app-drag layout and any other value the loc-app layout; showButton
		 * controls the dismiss button.
		 */
		public static Fragment newInstance(int type, boolean showButton) {
			Fragment fragment = new GuidePageFragment();
			Bundle args = new Bundle();
			args.putInt("TYPE", type);
			args.putBoolean("SHOW_BUTTON", showButton);
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (getArguments() != null) {
				type = getArguments().getInt("TYPE");				
				showButton = getArguments().getBoolean("SHOW_BUTTON");
			}
		}
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View root;
			if (type == 2) {				
				root = inflater.inflate(R.layout.frag_launcher_guide_app_drag, container, false);
			} else {
				root = inflater.inflate(R.layout.frag_launcher_guide_loc_app, container, false);
			} 
			View btn = root.findViewById(R.id.btn_got_it);
			// The button is hidden rather than removed so every page keeps the same layout, and it
			// gets a click listener only when shown.
			btn.setVisibility(showButton ? View.VISIBLE : View.INVISIBLE);
			if (showButton) {
				btn.setOnClickListener(new View.OnClickListener() {							
					@Override
					public void onClick(View v) {
						((PagedLauncher)getActivity()).dismissGuide();
					}
				});
			}
			return root;
		}
	}
}
