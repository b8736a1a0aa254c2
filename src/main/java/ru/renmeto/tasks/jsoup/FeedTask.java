/*
 * Parses a page of shout posts into Feed items. Each item gets a title, link, date and preview
 * image, comment, unread, vote and favourite counts, and the user's vote and favourite state. Each
 * post is parsed in its own try, so a post missing its title or date is logged and dropped while
 * the others remain. Page numbers from the pagination block are stored only on the first item.
 */
package ru.renmeto.tasks.jsoup;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.data.Feed;

/**
 * Load feed posts
 */
public class FeedTask extends JsoupTask<List<Feed>> {

    private static final String FEED_URL = "http://motorsite.example/feed";

    public FeedTask(Context context) {
        this.context = context;
    }

    @Override
    protected List<Feed> parseDocument(Document document) {

        List<Feed> feed = new ArrayList<Feed>();

        try {
            Elements posts = document.select("div.shout");

            for (Element post : posts) {
                try {

                    Feed feedItem = new Feed();

                    Element shoutTitle = post.select("div.shout_title").first();
                    feedItem.setTitle(shoutTitle.select("a").first().text());
                    feedItem.setUrl(shoutTitle.select("a").first().attr("abs:href"));
                    feedItem.setDate(post.select("time").first().text());

                    Elements img = post.select("div.text").select("img");
                    if (!img.isEmpty()) {
                        // Prefers the image's data-big attribute when it is non-empty and falls
                        // back to src; both are resolved to absolute URLs.
                        Element imgElement = img.first();
                        if (imgElement.attr("data-big") != null && !imgElement.attr("data-big").equals("")) {
                            feedItem.setImageUrl(img.first().attr("abs:data-big"));
                        } else {
                            feedItem.setImageUrl(img.first().attr("abs:src"));
                        }
                    }

                    // The count link is looked for as a.comments_all first and then as
                    // a.comments_page; if neither exists, the count stays unset.
                    Element comCount = post.select("a.comments_all").first();

                    if (comCount == null) {
                        comCount = post.select("a.comments_page").first();
                    }

                    if (comCount != null) {
                        String commentsCount = comCount.text();
                        // Only the first whitespace-separated token is parsed, so "15 comments"
                        // gives 15. Non-numeric text is logged and leaves the count unset without
                        // dropping the post.
                        commentsCount = commentsCount.split("\\s")[0];

                        try {
                            feedItem.setCommentsCount(Integer.parseInt(commentsCount));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }

                    }

                    Element newCommentsElement = post.select("a.unread_comment").first();

                    if (newCommentsElement != null) {

                        // The unread count is read the same way from the span inside the unread
                        // link; if that span is missing, the code throws and the whole post is
                        // dropped.
                        String newCommentsCount = newCommentsElement.select("span.unreaded_comments_count").first().text();

                        newCommentsCount = newCommentsCount.split("\\s")[0];

                        try {
                            feedItem.setUnreadCommentsCount(Integer.parseInt(newCommentsCount));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }

                    }

                    Element voteDiv = post.select("span.vote").first();
                    if (voteDiv != null) {
                        Element voteLink = voteDiv.select("a").first();
                        if (voteLink != null) {
                            feedItem.setVoteUrl(voteLink.attr("abs:href"));
                        }

                        // A span.vote without its count span throws and drops the post, whereas a
                        // bad number only leaves votesCount unset.
                        String votesCount = voteDiv.select("span.count").first().text();

                        try {
                            feedItem.setVotesCount(Integer.parseInt(votesCount));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }

                        // Voted is true when any span.voted exists anywhere in the post, not only
                        // inside the vote span.
                        feedItem.setVoted(post.select("span.voted").first() == null ? false : true);

                    }

                    Element favouritesCountSpan = post.select("span.favorite").first();
                    if (favouritesCountSpan != null) {
                        Element favouriteLink = favouritesCountSpan.select("a").first();
                        if (favouriteLink != null) {
                            feedItem.setFavouriteUrl(favouriteLink.attr("abs:href"));
                        }

                        String favCount = favouritesCountSpan.select("span.count").first().text();

                        try {
                            feedItem.setFavouritesCount(Integer.parseInt(favCount));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }

                        // The favourite state follows the same rule, using span.favorited.
                        feedItem.setFavourite(post.select("span.favorited").first() == null ? false : true);

                    }

                    feed.add(feedItem);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            // Only list items whose text is an integer are kept, so "1", "2", "3", "Next" gives
            // [1, 2, 3].
            List<Integer> paginator = new LinkedList<Integer>();

            Element paginationDiv = document.select("div.pagination").first();
            if (paginationDiv != null) {
                Elements lis = paginationDiv.select("li");

                for (Element li : lis) {
                    String pageNumber = li.text();
                    try {
                        paginator.add(Integer.parseInt(pageNumber));
                    } catch (NumberFormatException ignore) {
                    }
                }

                // The pagination is carried by the first feed item; when no posts were parsed, it
                // is discarded.
                if (!feed.isEmpty()) {
                    feed.get(0).setPagination(paginator);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return feed;
    }
}
