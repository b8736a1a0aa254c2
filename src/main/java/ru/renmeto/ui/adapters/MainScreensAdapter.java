/*
 * Builds the main screen tabs from the static flag Renmeto.isLoggedIn. Logged-in users get feed,
 * clubs, users and cars. Anonymous users get the same list without the feed, so every tab moves
 * one position left. The titles are read from the flag once, at construction. getCount and getItem
 * read it again on every call, so the three agree only while the flag keeps the value it had when
 * the adapter was built.
 */
package ru.renmeto.ui.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import ru.renmeto.R;
import ru.renmeto.ui.activities.Renmeto;
import ru.renmeto.ui.fragments.main.CarsFragment;
import ru.renmeto.ui.fragments.main.ClubsFragment;
import ru.renmeto.ui.fragments.main.FeedFragment;
import ru.renmeto.ui.fragments.main.UsersFragment;

/**
 * Вкладки главного экрана
 */
public class MainScreensAdapter extends FragmentPagerAdapter {
	
	private String[] titles;
	
	public MainScreensAdapter(Context context, FragmentManager fm) {
		super(fm);
		// The title array is chosen by the same flag, so its entries line up with the tabs that
		// getItem creates.
		int titlesRes = Renmeto.isLoggedIn ? R.array.main_titles : R.array.main_titles_anonymous;
		titles = context.getResources().getStringArray(titlesRes);
	}
	
	@Override
	public int getCount() {
		// Four tabs when logged in, three when anonymous.
		return Renmeto.isLoggedIn ? 4 : 3;
	}
	
	@Override
	public Fragment getItem(int position) {
		
		// These fragments get no arguments bundle, unlike the feed pages of the car and profile
		// screens.
		Fragment fragment = null;
		
		
		// Trace: position 1 gives ClubsFragment when logged in and UsersFragment when anonymous.
		// Case 3 is reached only when the count is 4.
		switch(position) {
			case 0:
				if (Renmeto.isLoggedIn)
					fragment = new FeedFragment();
				else fragment = new ClubsFragment();
				break;
			case 1:
				if (Renmeto.isLoggedIn)
					fragment = new ClubsFragment();
				else fragment = new UsersFragment();
				break;
			case 2:
				if (Renmeto.isLoggedIn)
					fragment = new UsersFragment();
				else fragment = new CarsFragment();
				break;
			case 3:
				if (Renmeto.isLoggedIn)
					fragment = new CarsFragment();
				// For an anonymous user position 3 falls through and the method returns null.
				break;

		}
		
		return fragment;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles != null ? titles[position] : "";
	}

}
