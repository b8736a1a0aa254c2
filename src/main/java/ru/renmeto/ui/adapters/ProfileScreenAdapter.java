/*
 * Supplies the four pages of a user profile pager: profile details, garage, a shouts feed and
 * comments. Each fragment gets a fresh bundle with the Profile under the "profile" key. The feed
 * and comments pages also get a "url" argument made by appending a suffix to profileUrl. The feed
 * page is the same FeedFragment the car screen uses, told apart only by that URL.
 */
package ru.renmeto.ui.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import ru.renmeto.R;
import ru.renmeto.data.Profile;
import ru.renmeto.ui.fragments.main.FeedFragment;
import ru.renmeto.ui.fragments.profile.GarageFragment;
import ru.renmeto.ui.fragments.profile.ProfileCommentsFragment;
import ru.renmeto.ui.fragments.profile.ProfileFragment;

public class ProfileScreenAdapter extends FragmentPagerAdapter {
	
	private String[] titles;
	private Profile profile;
	private String profileUrl;
	
	public ProfileScreenAdapter(Context context, FragmentManager fm, String profileUrl, Profile profile) {
		super(fm);
		titles = context.getResources().getStringArray(R.array.profile_titles);
		this.profileUrl = profileUrl;
		this.profile = profile;
	}
	
	@Override
	public int getCount() {
		// Fixed at four, matching cases 0–3 in getItem and the positions used to index titles.
		return 4;
	}
	
	@Override
	public Fragment getItem(int position) {
		
		Fragment fragment = null;
		Bundle bundle = new Bundle();
		// Every page receives the profile, even the two that are also given a URL.
		bundle.putSerializable("profile", profile);
		
		switch(position) {
		case 0:
			fragment = new ProfileFragment();
			break;
		case 1:
			fragment = new GarageFragment();
			break;
		case 2:
			fragment = new FeedFragment();
			// For profileUrl "/user/7" the feed receives "/user/7/shouts".
			bundle.putString("url", profileUrl + "/shouts");
			break;
		case 3:
			fragment = new ProfileCommentsFragment();
			// The same base URL with "/comments" appended, so "/user/7" gives "/user/7/comments".
			bundle.putString("url", profileUrl + "/comments");
			break;
		}
		
		// Null only for positions outside 0–3.
		if (fragment != null) {
			fragment.setArguments(bundle);
		}
		
		return fragment;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Returns an empty title when the array was not loaded.
		return titles != null ? titles[position] : "";
	}

}
