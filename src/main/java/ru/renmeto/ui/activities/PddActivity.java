/*
 * Shows one section of the bundled rules texts: road signs, traffic rules or administrative-code
 * articles. onCreate reads the extras sent by TextListActivity and fills the action-bar drop-down
 * with the section names, but builds no list itself. Each drop-down selection reaches
 * onNavigationItemSelected, which uses the type field to choose one of three compose methods. Each
 * compose method parses an HTML file from the app assets with Jsoup, turns it into model objects,
 * and puts a new adapter on the single ListView.
 */
package ru.renmeto.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.R;
import ru.renmeto.data.menu.Chapter;
import ru.renmeto.data.menu.Koap;
import ru.renmeto.data.menu.KoapPart;
import ru.renmeto.data.menu.PddLaw;
import ru.renmeto.data.menu.Sign;

/**
 * Экран с текстом ПДД, знаков, КоАПа
 */
public class  PddActivity extends MenuDrawerActivity implements ActionBar.OnNavigationListener {

    /**
     * The only list on screen; each drop-down selection replaces its adapter.
     */
    private ListView list;
    /**
     * Shared by the anonymous row adapters, which inflate pdd_item rows with it.
     */
    private LayoutInflater inflater;
    /**
     * Holds the last adapter built for code articles or traffic rules; the signs path sets its own
     * adapter on the list and leaves this field as it was.
     */
    private ArrayAdapter adapter;

    /**
     * Set once in onCreate from the "type" extra, defaulting to CATEGORY_SIGNS; chooses the parser
     * on every drop-down selection.
     */
    private int type;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        list = (ListView) findViewById(R.id.list);
        inflater = LayoutInflater.from(this);

        // TextListActivity sends these extras: "menu" is the full category array and "current" is
        // the index that was tapped. The entries are numbered on a copy below, so the extra stays as
        // it came and a recreated screen numbers them only once.
        String[] menu = getIntent().getStringArrayExtra("menu").clone();
        String title = getIntent().getStringExtra("title");
        int current = getIntent().getIntExtra("current", 0);
        type = getIntent().getIntExtra("type", TextListActivity.CATEGORY_SIGNS);

        // Only traffic-rule sections get a 1-based prefix with two spaces, so the entry "X" at
        // index 0 becomes "1  X".
        if (type == TextListActivity.CATEGORY_PDD) {
            for (int i = 0; i < menu.length; i++) {
                menu[i] = i + 1 + "  " + menu[i];
            }
        }

        getActionBar().setTitle(title);

        ArrayAdapter<String> navAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, menu);

        navAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getActionBar().setListNavigationCallbacks(navAdapter, this);
        getActionBar().setDisplayShowTitleEnabled(false);
        // The index comes from the "current" extra, or 0 if absent, so the drop-down opens on the
        // entry that was tapped in the list.
        getActionBar().setSelectedNavigationItem(current);

        // A smart-banner ad view is added to the R.id.add container and asked to load.
        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.add);
        AdView adView = new AdView(this, AdSize.SMART_BANNER,
                // Размер
                "YOUR_ADMOB_PUBLISHER_ID");
        // Идентификатор издателя
        adsLayout.addView(adView);
        adView.loadAd(new AdRequest());
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // A type other than the three constants builds nothing, so the list keeps whatever adapter
        // it had before.
        switch (type) {
            case TextListActivity.CATEGORY_SIGNS:
                composeSignsAdapter(position);
                break;
            case TextListActivity.CATEGORY_PDD:
                composePddAdapter(position);
                break;
            case TextListActivity.CATEGORY_KOAP:
                composeKoapsAdapter(position);
                break;
        }

        // Returning false reports the navigation event as not handled.
        return false;
    }

    private void composeKoapsAdapter(int position) {
        // Without the special cases, position p maps straight to article 12.(p+1); for example,
        // position 0 gives koap12.1.html and position 19 gives koap12.20.html.
        String filename = "html/koap/koap" + "12." + (position + 1) + ".html";

        /**
         * Нестандартное поведение. Статьи с подпунктами (12.21.1, 12.21.2, 12.36.1) ломают
         * прямую нумерацию файлов: пунктам 20-22 соответствуют 12.21.1, 12.21.2 и 12.21,
         * далее смещение на 1; пунктам 37 и 38 - 12.36.1 и 12.36, далее смещение на 2.
         */
        if (type == TextListActivity.CATEGORY_KOAP) {

            if (position == 20) {
                filename = "html/koap/koap" + "12." + 21 + ".1" + ".html";
            }
            if (position == 21) {
                filename = "html/koap/koap" + "12." + 21 + ".2" + ".html";
            }
            if (position == 22) {
                filename = "html/koap/koap" + "12." + 21 + ".html";
            }

            // Positions between 23 and 36 shift down by one: position 30 gives koap12.29.html.
            if (position > 22 && position < 37) {
                filename = "html/koap/koap" + "12." + (position - 1) + ".html";
            }

            if (position == 37) {
                filename = "html/koap/koap" + "12." + 36 + ".1" + ".html";
            }
            if (position == 38) {
                filename = "html/koap/koap" + "12." + 36 + ".html";
            }

            // From position 39 on, the shift is two: position 40 gives koap12.38.html.
            if (position > 38) {
                filename = "html/koap/koap" + "12." + (position - 2) + ".html";
            }

            Log.d("Renmeto", "position = " + position);
            Log.d("Renmeto", "Koap file name = " + filename);
        }

        try {
            // Only the first div.law_koap in the file is used. If the asset cannot be opened, the
            // IOException is caught and printed, and the list keeps its previous adapter.
            Element koapHtml = Jsoup.parse(getAssets().open(filename), "UTF-8", "").select("div.law_koap").first();
            Koap koap = new Koap();

            // The article id becomes the row number in the fallback below, and the text becomes
            // the row text.
            koap.id = koapHtml.select("div.article").first().attr("id");
            koap.title = koapHtml.select("div.title").first().text();
            koap.text = koapHtml.select("div.text").first().text();

            List<KoapPart> parts = new LinkedList<KoapPart>();

            // Each div.part becomes one row, with plain text (text() drops markup) for both the
            // number and the body.
            Elements partsHtml = koapHtml.select("div.part");

            if (partsHtml != null) {
                for (Element element : partsHtml) {
                    KoapPart part = new KoapPart();

                    part.number = element.select("div.number").first().text();
                    part.text = element.select("div.text").first().text();

                    parts.add(part);
                }

                //Если не указаны пукнты то это просто параграф, добавляем его самого в список
                if (parts.isEmpty()) {
                    // For example, an article file with no div.part gives a single row that shows
                    // the article id as its number and the article text as its body.
                    parts.add(new KoapPart(koap.id, koap.text));
                }

                koap.parts = parts;

                if (koap.parts != null) {
                    Log.d("Renmeto", "parts size = " + koap.parts.size());
                }

                // Rows show the part number as plain text; the body goes through Html.fromHtml
                // before it is set.
                adapter = new ArrayAdapter<KoapPart>(this, R.layout.pdd_item, parts) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View view;
                        ViewHolder holder;

                        // View-holder pattern: a new row is inflated and its lookups are cached in
                        // the tag, while a recycled row reuses the holder stored on it.
                        if (convertView == null) {
                            view = inflater.inflate(R.layout.pdd_item, null);
                            holder = new ViewHolder();
                            holder.number = (TextView) view.findViewById(R.id.number);
                            holder.text = (TextView) view.findViewById(R.id.text);
                            view.setTag(holder);
                        } else {
                            view = convertView;
                            holder = (ViewHolder) view.getTag();
                        }

                        holder.number.setText(getItem(position).number);
                        holder.text.setText(Html.fromHtml(getItem(position).text));

                        return view;
                    }
                };
                list.setAdapter(adapter);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the signs list from html/signs/signs(position+1).html. Each div.law_sign yields one
     * Sign: the src of its first img and the inner HTML of its first div.title. The list goes to a
     * SignsAdapter and not to the adapter field.
     */
    private void composeSignsAdapter(int position) {

        /**
         * Мы полагаем, что в файле находится то, что нужно нам без лишних элементов - шапок, разделов и прочего
         */
        String filename = "html/signs/signs" + (position + 1) + ".html";
        try {
            Elements signsHtml = Jsoup.parse(getAssets().open(filename), "UTF-8", "").select("div.law_sign");
            List<Sign> signs = new LinkedList<Sign>();

            for (Element element : signsHtml) {
                Sign sign = new Sign();
                sign.image = element.select("img").first().attr("src");
                sign.text = element.select("div.title").first().html();
                signs.add(sign);
            }
            list.setAdapter(new SignsAdapter(this, signs));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the rules list from html/pdd/pdd(position+1).html. The chapter variable is reassigned
     * for every div.law_pdd, so only the last such block in the file supplies the articles the
     * adapter shows.
     */
    private void composePddAdapter(int position) {
        InputStream is;
        Document doc;
        Chapter chapter = null;
        try {
            is = getAssets().open("html/pdd/pdd" + (position + 1) + ".html");
            doc = Jsoup.parse(is, "UTF-8", "");

            Elements chaptersHtml = doc.select("div.law_pdd");

            for (Element element : chaptersHtml) {
                chapter = new Chapter();
                Element chapterHtml = element.select("div.chapter").first();
                chapter.id = chapterHtml.attr("id");
                chapter.text = chapterHtml.select("div.text").first().text();

                List<PddLaw> laws = new LinkedList<PddLaw>();

                /**
                 * Статьи ПДД
                 */
                Elements lawsHtml = element.select("div.article");
                for (Element lawHtml : lawsHtml) {

                    // The number is taken as text, but the body as inner HTML, so its markup
                    // survives and Html.fromHtml renders it in the row.
                    laws.add(new PddLaw(lawHtml.select("div.number").text(), lawHtml.select("div.text").html()));
                }
                chapter.laws = laws;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Same row layout and view-holder reuse as the code-article adapter, backed by the
        // chapter's list of laws.
        adapter = new ArrayAdapter<PddLaw>(this, R.layout.pdd_item, chapter.laws) {


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view;
                ViewHolder holder;

                if (convertView == null) {
                    view = inflater.inflate(R.layout.pdd_item, null);
                    holder = new ViewHolder();
                    holder.number = (TextView) view.findViewById(R.id.number);
                    holder.text = (TextView) view.findViewById(R.id.text);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }

                holder.number.setText(getItem(position).number);
                holder.text.setText(Html.fromHtml(getItem(position).text));

                return view;
            }
        };
        list.setAdapter(adapter);

    }

    @Override
    protected int getContentViewId() {
        return R.layout.pdd_activity;
    }

    /**
     * Caches the number and text views of a pdd_item row; it is stored as the row's tag so a
     * recycled row skips findViewById.
     */
    protected class ViewHolder {
        TextView number;
        TextView text;
    }

    /**
     * List adapter for signs: each row is a sign_item with an image and HTML-rendered caption.
     */
    private class SignsAdapter extends BaseAdapter {

        List<Sign> signs;
        Context context;
        LayoutInflater inflater;

        private SignsAdapter(Context context, List<Sign> signs) {
            this.signs = signs;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the adapter then shows no rows.
            return signs != null ? signs.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return signs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row ids cannot tell items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view;
            ViewHolder holder;

            if (convertView == null) {
                view = inflater.inflate(R.layout.sign_item, null);
                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.text = (TextView) view.findViewById(R.id.text);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            Sign sign = (Sign) getItem(position);
            holder.text.setText(Html.fromHtml(sign.text));

            ImageLoader.getInstance().displayImage("assets://" + sign.image, holder.image);

            return view;
        }

        /**
         * This inner holder hides the activity's ViewHolder inside this adapter; it holds an
         * ImageView in place of the number view.
         */
        protected class ViewHolder {
            ImageView image;
            TextView text;
        }
    }
}
