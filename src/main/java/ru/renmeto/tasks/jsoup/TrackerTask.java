/*
 * Scrapes the tracker table into TrackerItems, one per data row, each holding the page's
 * authenticity token, the thread title and URL without its fragment, the total and new comment
 * counts, and the id from the row's input. A page without table.tracker_index yields an empty
 * list. A row missing its link, comments cell or input throws, which the base task turns into a
 * failure with a null result.
 */
package ru.renmeto.tasks.jsoup;

import java.util.LinkedList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.data.TrackerItem;

/**
 * Task to populate tracker items
 */
public class TrackerTask extends JsoupTask<List<TrackerItem>> {

    @Override
    protected List<TrackerItem> parseDocument(Document document) throws Exception {
        List<TrackerItem> items = new LinkedList<>();

        Element table = document.select("table.tracker_index").first();

        if (table != null) {
            Element authenticityTokenElement = document.select("input[name=authenticity_token]").first();
            // The token is read once and shared by every item; it is null when the page has none.
            String authenticityToken = authenticityTokenElement != null ? authenticityTokenElement.val() : null;

            Elements trs = table.select("tr");
            // Starting at 1 skips the header row.
            for (int i = 1; i < trs.size(); i++) {
                Element tr = trs.get(i);
                Element link = tr.select("a").first();

                TrackerItem item = new TrackerItem();
                item.setAuthenticityToken(authenticityToken);
                item.setTitle(link.text());
                String url = link.attr("abs:href");
                if (url.contains("#")) {
                    // Drops the fragment so the item points at the page itself, e.g. a link ending
                    // in /x#c5 becomes one ending in /x.
                    url = url.split("#")[0];
                }
                item.setUrl(url);

                Element commentsTd = tr.select("td.comments_count").first();
                // Cell text 15 3 gives 15 total and 3 new; a single number leaves the new count
                // unset.
                String[] commentsArray = commentsTd.text().split("\\s");
                item.setComments(commentsArray[0]); // all comments
                if (commentsArray.length > 1) { // new comments
                    item.setCommentsNew(commentsArray[1]);
                }

                item.setId(tr.select("input").first().val());
                items.add(item);
            }
        }
        return items;
    }
}
