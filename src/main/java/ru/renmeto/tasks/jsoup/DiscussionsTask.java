/*
 * Parses a discussions page into a list of Discussion items, one per li.discussion. Each item
 * holds the other participant as a User, an optional count and a last-update value. A page with no
 * discussions yields an empty list.
 */
package ru.renmeto.tasks.jsoup;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.data.User;
import ru.renmeto.data.messages.Discussion;

/**
 * Load user discussions
 */
public class DiscussionsTask extends JsoupTask<List<Discussion>> {

    public DiscussionsTask(Context context) {
        super(context);
    }

    /**
     * Unlike the other parsers, this one has no try: a discussion without a link or image throws,
     * and the exception leaves parseDocument without returning a partial list.
     */
    @Override
    protected List<Discussion> parseDocument(Document document) throws Exception {

        List<Discussion> discussions = new LinkedList<Discussion>();

        Elements lis = document.select("li.discussion");

        if (lis != null && !lis.isEmpty()) {

            for (Element li : lis) {

                Discussion discussion = new Discussion();
                discussion.setId(li.attr("data-id"));

                User user = new User();
                Element a = li.select("a").first();
                user.setName(a.attr("title"));
                user.setUrl(a.attr("abs:href"));
                user.setAvatar(li.select("img").first().attr("abs:src"));

                Element count = li.select("span.count").first();
                if (count != null) {
                    discussion.setCount(count.text());
                }

                discussion.setInterlocutor(user);
                // The update time is kept as the raw text of the data-updated_at attribute.
                discussion.setLastUpdate(li.attr("data-updated_at"));

                discussions.add(discussion);
            }

        }

        return discussions;
    }
}
