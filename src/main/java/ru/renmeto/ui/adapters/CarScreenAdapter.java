/*
 * Supplies the three pages of a car screen pager: the car's profile, its photo grid and a feed of
 * the car's shouts. Each page fragment gets a fresh bundle holding the Car under the "profile"
 * key, and the feed also gets a URL built from carUrl. Page titles are read once from a resource
 * array and picked by position.
 */
package ru.renmeto.ui.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import ru.renmeto.R;
import ru.renmeto.data.Car;
import ru.renmeto.ui.fragments.car.CarProfileFragment;
import ru.renmeto.ui.fragments.car.PhotoGridFragment;
import ru.renmeto.ui.fragments.main.FeedFragment;

public class CarScreenAdapter extends FragmentPagerAdapter {
	
	private String[] titles;
	private Car car;
	private String carUrl;
	
	public CarScreenAdapter(Context context, FragmentManager fm, String carUrl, Car car) {
		super(fm);
		titles = context.getResources().getStringArray(R.array.car_titles);
		this.carUrl = carUrl;
		this.car = car;
	}
	
	@Override
	public int getCount() {
		// Fixed at three to match cases 0–2 in getItem. getPageTitle indexes titles by the same
		// positions.
		return 3;
	}
	
	@Override
	public Fragment getItem(int position) {
		
		Fragment fragment = null;
		// A new bundle is built on each call, so pages never share argument objects.
		Bundle bundle = new Bundle();
		// Every page, including the photo grid and the feed, receives the car under this key.
		bundle.putSerializable("profile", car);
		
		switch(position) {
		case 0:
			fragment = new CarProfileFragment();
			break;
		case 1:
			fragment = new PhotoGridFragment();
			break;
		case 2:
			fragment = new FeedFragment();
			// For carUrl "/car/5" the feed receives "/car/5/shouts".
			bundle.putString("url", carUrl + "/shouts");
			break;
		}
		
		// Only a position outside 0–2 leaves the fragment null. Such a position is then returned
		// as null with no arguments.
		if (fragment != null) {
			fragment.setArguments(bundle);
		}
		
		return fragment;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Falls back to an empty title when no array was loaded.
		return titles != null ? titles[position] : "";
	}

}
