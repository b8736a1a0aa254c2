/*
 * Lists the sections of one of three texts (signs, traffic rules or administrative code), chosen
 * by the "type" extra and read from string-array resources. Tapping a row opens PddActivity with
 * that section's title, the whole section array, the tapped index and the type, so the next screen
 * can switch sections from its drop-down.
 */
package ru.renmeto.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import ru.renmeto.R;

/**
 * Экран общий для ПДД, знаков и КОАП
 */
public class TextListActivity extends MenuDrawerActivity {
    /**
     * Sent as the "type" extra here and read back by PddActivity to choose its parser.
     */
    public final static int CATEGORY_SIGNS = 0x01;
    public final static int CATEGORY_PDD = 0x02;
    public final static int CATEGORY_KOAP = 0x03;

    private ListView list;
    private ProgressBar progress;
    private LayoutInflater inflater;
    private ArrayAdapter<String> adapter;
    /**
     * Set from the string-array resource that matches the type in onCreate; the click listener
     * passes it on as the "menu" extra.
     */
    String[] categories = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progress = (ProgressBar) findViewById(R.id.progress);
        list = (ListView) findViewById(R.id.list);
        inflater = LayoutInflater.from(this);

        int type = getIntent().getIntExtra("type", CATEGORY_SIGNS);
        final String title = getIntent().getStringExtra("title");

        // An unknown type leaves categories null and builds no adapter, so the progress bar stays
        // visible and the list stays hidden.
        switch (type) {
            case CATEGORY_SIGNS:
                categories = getResources().getStringArray(R.array.signs_categories);
                setupAdapter(CATEGORY_SIGNS);
                break;
            case CATEGORY_PDD:
                categories = getResources().getStringArray(R.array.pdd_categories);
                setupAdapter(CATEGORY_PDD);
                break;
            case CATEGORY_KOAP:
                categories = getResources().getStringArray(R.array.koap_categories);
                setupAdapter(CATEGORY_KOAP);
                break;
        }
        getActionBar().setTitle(title);

        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.add);
        AdView adView = new AdView(this, AdSize.SMART_BANNER,
                "YOUR_ADMOB_PUBLISHER_ID");
        adsLayout.addView(adView);
        adView.loadAd(new AdRequest());
    }

    /**
     * The type is captured as final so the row renderer and the click handler below use the same
     * category.
     */
    private void setupAdapter(final int type) {
        adapter = new ArrayAdapter<String>(this, R.layout.text_item, categories) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                ViewHolder holder;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.text_item, null);
                    holder = new ViewHolder();
                    holder.number = (TextView) view.findViewById(R.id.number);
                    holder.text = (TextView) view.findViewById(R.id.text);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }

                // Code-article rows never set the number view, and only one type per adapter
                // occurs, so their number stays as inflated. Other types show a 1-based index:
                // position 0 shows "1".
                if (type != CATEGORY_KOAP) {
                    holder.number.setText("" + (position + 1));
                }

                // Code articles get the R.string.punkt label plus a space before the text; other
                // types show the bare array entry.
                holder.text.setText((type == CATEGORY_KOAP ? (getResources().getString(R.string.punkt) + " ") : "") + getItem(position));
                return view;
            }
        };
        list.setAdapter(adapter);
        progress.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(TextListActivity.this, PddActivity.class);
                // The title is the bare array entry, without the number or label shown in the row.
                intent.putExtra("title", adapter.getItem(position));
                intent.putExtra("menu", categories);
                intent.putExtra("current", position);
                intent.putExtra("type", type);
                startActivity(intent);
            }
        });
    }

    @Override
    protected int getContentViewId() {
        return R.layout.text_list_activity;
    }

    protected class ViewHolder {
        TextView number;
        TextView text;
    }
}
