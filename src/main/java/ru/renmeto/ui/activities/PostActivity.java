/*
 * Full-screen view of one post. onCreate takes a serializable Feed from the extras and runs
 * PostTask on its URL with this activity as the listener. On success the progress bar gives way to
 * the layout, and feed and post go to a PostScreenAdapter set on the ViewPager. On failure an
 * error dialog offers to close the screen or retry. Pressing back returns the feed as the activity
 * result.
 */
package ru.renmeto.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import ru.renmeto.R;
import ru.renmeto.data.Feed;
import ru.renmeto.data.Post;
import ru.renmeto.tasks.jsoup.PostTask;
import ru.renmeto.tasks.jsoup.TaskListener;
import ru.renmeto.ui.adapters.PostScreenAdapter;
import ru.renmeto.ui.dialog.ErrorDialog;

/**
 * Полноэкранный просмотр поста
 */
public class PostActivity extends MenuDrawerActivity implements TaskListener<Post> {

    private ProgressBar progress;
    private LinearLayout layout;
    private ViewPager viewPager;
    private PagerTabStrip pagerTabStrip;

    private PostScreenAdapter postScreenAdapter;

    /**
     * Comes from the "feed" extra. It may be updated in onTaskComplete and is sent back to the
     * caller in onBackPressed.
     */
    private Feed feed;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feed = (Feed) getIntent().getSerializableExtra("feed");

        progress = (ProgressBar) findViewById(R.id.progress);
        layout = (LinearLayout) findViewById(R.id.layout);
        viewPager = (ViewPager) findViewById(R.id.pager);

        pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
        pagerTabStrip.setTabIndicatorColorResource(R.color.blue);

        // Keeps two pages on each side of the current one alive, so they are not rebuilt when the
        // user swipes.
        viewPager.setOffscreenPageLimit(2);
        LinearLayout adsLayout = (LinearLayout)findViewById(R.id.add);
        AdView adView = new AdView(this, AdSize.SMART_BANNER, // Размер
                "YOUR_ADMOB_PUBLISHER_ID");
// Идентификатор издателя
        adsLayout.addView(adView);
        adView.loadAd(new AdRequest());

        // The task reports to onTaskComplete or onTaskFailed on this activity.
        PostTask task = new PostTask(this);
        task.setTaskListener(this);
        task.execute(feed.getUrl());

    }

    @Override
    public void onTaskComplete(Post post) {
        progress.setVisibility(View.GONE);
        progress.setIndeterminate(false);
        layout.setVisibility(View.VISIBLE);

        //Восстанавливаем данные после парсинга
            if (getIntent().getIntExtra("fromTracker", 0) == 1) {
            Log.d("Renmeto", "From tracker");
            Log.d("Renmeto", "Feed before = " + feed);
            // This block runs only when the "fromTracker" extra is 1. It overwrites the counters,
            // vote and favourite states and URLs with the values parsed from the post. Otherwise
            // feed keeps what the caller sent.
            feed.setCommentsCount(post.getCommentsCount());
            feed.setUnreadCommentsCount(post.getUnreadCommentsCount());
            feed.setVotesCount(post.getVotesCount());
            feed.setVoted(post.isVoted());
            feed.setFavouritesCount(post.getFavouritesCount());
            feed.setFavourite(post.isFavourite());
            feed.setVoteUrl(post.getVoteUrl());
            feed.setFavouriteUrl(post.getFavouriteUrl());
            Log.d("Renmeto", "Feed after= " + feed);
        }

        postScreenAdapter = new PostScreenAdapter(PostActivity.this, getFragmentManager(), feed, post);
        // Setting the adapter is posted to the pager's message queue, so it runs on the UI thread
        // after this callback returns and not inside it.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setAdapter(postScreenAdapter);
            }
        });
    }

    @Override
    public void onTaskFailed(Exception e) {
        // The dialog text is the exception's message.
        ErrorDialog errorDialog = new ErrorDialog(e.getMessage());
        errorDialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Negative closes the screen. Positive starts a fresh PostTask on the same URL and
                // listener, so the result again lands in onTaskComplete or onTaskFailed. Any other
                // button does nothing.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        PostTask task = new PostTask(PostActivity.this);
                        task.setTaskListener(PostActivity.this);
                        task.execute(feed.getUrl());
                        break;
                }
            }
        });
        errorDialog.show(getFragmentManager(), "post");
    }

    @Override
    protected int getContentViewId() {
        return R.layout.post_activity;
    }

    @Override
    public void onBackPressed() {
        // With no feed, no result is set, and the caller receives the default cancelled result.
        if (feed != null) {
            //Помещаем изменения в фид, чтобы восстановить его на предыдущем экране
            Intent intent = new Intent();
            intent.putExtra("feed", feed);
            setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
    }
}
