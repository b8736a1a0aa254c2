/*
 * Pages through full-size images in a ViewPager, loading each one into an inflated ImageView
 * through the shared ImageLoader as its page is created. The image list, start position and title
 * all come from the starting intent; the adapter reads the list captured at creation and never
 * changes it.
 */
package ru.renmeto.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.renmeto.R;

/**
 * Shows the "images" extra one per page, starting at the "position" extra, under the "title"
 * extra.
 */
public class GalleryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);

        final List<String> images = getIntent().getStringArrayListExtra("images");
        getActionBar().setTitle(getIntent().getCharSequenceExtra("title"));

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so identity
                // comparison is enough here and destroyItem can cast the key back to a View.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = (ImageView) getLayoutInflater().inflate(R.layout.gallery_item, container, false);
                ImageLoader.getInstance().displayImage(images.get(position), image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Runs after setAdapter, since the pager has no pages to move to before that; without the
        // extra it opens the first image.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
