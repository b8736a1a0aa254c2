/*
 * Parses a clubs page into groups. Each div.streams_list becomes a ClubType named by its first h1
 * and holding the Club entries found inside it. A club that fails to parse is logged and left out,
 * but its group is still added, possibly with an empty list. A group without an h1 throws before
 * its clubs are read and ends the whole parse through the outer catch, which returns the groups
 * collected so far.
 */
package ru.renmeto.tasks.jsoup;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.data.Club;
import ru.renmeto.data.ClubType;

public class ClubsTask extends JsoupTask<List<ClubType>> {

    private static final String CLUBS_URL = "http://motorsite.example/clubs";

    public ClubsTask(Context context) {
        super(context);
    }

    @Override
    protected List<ClubType> parseDocument(Document document) {

        List<ClubType> clubTypeList = new LinkedList<ClubType>();

        try {

            Elements clubListDivs = document.select("div.streams_list");
            for (Element clubListDiv : clubListDivs) {

                String clubTypeName = clubListDiv.select("h1").first().text();

                List<Club> clubList = new LinkedList<Club>();
                Elements clubs = clubListDiv.select("div.club");

                for (Element clubDiv : clubs) {
                    try {
                        Club club = new Club();

                        Element clubNameElem = clubDiv.select("a").first();
                        club.setName(clubNameElem.text());
                        club.setDescription(clubNameElem.attr("title"));
                        club.setUrl(clubNameElem.attr("abs:href"));
                        // Subscription state comes from the club div's own "already" class.
                        club.setSubscribed(clubDiv.hasClass("already"));

                        // Both counts must be plain integers: text such as "1 200" throws
                        // NumberFormatException and the club is dropped.
                        club.setPostsCount(Integer.parseInt(clubDiv.select("div.messages").first().text()));
                        club.setSubscribersCount(Integer.parseInt(clubDiv.select("div.subscribers").first().text()));
                        club.setUpdated(clubDiv.select("time").first().text());

                        // The subscribe link is optional; without it subscribeUrl is left unset.
                        Element subscrLink = clubDiv.select("div.subscribe_link").first();
                        if (subscrLink != null) {
                            club.setSubscribeUrl(subscrLink.select("a").first().attr("abs:href"));
                        }
                        clubList.add(club);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                clubTypeList.add(new ClubType(clubTypeName, clubList));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return clubTypeList;

    }

}
