/*
 * Serves a fixed pair of pages for one post, position 0 the post and any other position the
 * comments, with tab titles from the post_titles string array.
 */
package ru.renmeto.ui.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import ru.renmeto.R;
import ru.renmeto.data.Feed;
import ru.renmeto.data.Post;
import ru.renmeto.ui.fragments.post.CommentsFragment;
import ru.renmeto.ui.fragments.post.PostFragment;

/**
 * Two tabs for one post: the post itself and its comments. Both get the same Feed instance under
 * "feed", so the changes either makes reach PostActivity, and the parsed post under "post".
 */
public class PostScreenAdapter extends FragmentPagerAdapter {

	private String[] titles;
	private Feed feed;
	private Post post;

	public PostScreenAdapter(Context context, FragmentManager fm, Feed feed, Post post) {
		super(fm);
		titles = context.getResources().getStringArray(R.array.post_titles);
		this.feed = feed;
		this.post = post;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is built on each call; the pager base class asks for one only when that
		// page's fragment is not already held by the FragmentManager.
		Fragment fragment = position == 0 ? new PostFragment() : new CommentsFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("feed", feed);
		bundle.putSerializable("post", post);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// titles must have at least two entries, since positions 0 and 1 index it directly.
		return titles != null ? titles[position] : "";
	}

}
