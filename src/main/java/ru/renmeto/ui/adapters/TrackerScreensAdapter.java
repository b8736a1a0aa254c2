/*
 * Serves a fixed pair of tracker pages with tab titles from the tracker_titles string array.
 */
package ru.renmeto.ui.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import ru.renmeto.R;
import ru.renmeto.ui.fragments.profile.ProfileCommentsFragment;
import ru.renmeto.ui.fragments.tracker.TrackerPostsFragment;

/**
 * Two tracker tabs: the tracked posts, then the replies to the user's comments.
 */
public class TrackerScreensAdapter extends FragmentPagerAdapter {

	private String[] titles;

	public TrackerScreensAdapter(Context context, FragmentManager fm) {
		super(fm);
		titles = context.getResources().getStringArray(R.array.tracker_titles);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		// Position 0 gets the posts fragment with no arguments; every other position falls through
		// to the comments fragment.
		if (position == 0) {
			return new TrackerPostsFragment();
		}
		Fragment fragment = new ProfileCommentsFragment();
		Bundle bundle = new Bundle();
		// Points the profile-comments fragment at the tracker's replies page instead of a
		// profile's comments.
		bundle.putString("url", "http://renmeto.ru/tracker/replays");
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles != null ? titles[position] : "";
	}

}
