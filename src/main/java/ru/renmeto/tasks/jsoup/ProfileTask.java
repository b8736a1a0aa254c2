/*
 * Scrapes a user's profile page into a Profile: login, avatar and online state from the header,
 * then either full details (real name, bio, rating, dialog link, garage and recent posts) or only
 * a hidden flag when the profile section shows a notice. A missing required element ends the parse
 * at that point and stores the exception, so the listener gets onTaskFailed while the partly
 * filled profile is still returned. Each post is parsed in its own try block, so a malformed post
 * is dropped without affecting the rest.
 */
package ru.renmeto.tasks.jsoup;

import android.content.Context;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.data.Car;
import ru.renmeto.data.Feed;
import ru.renmeto.data.Garage;
import ru.renmeto.data.Profile;

/**
 * Profile task.
 */
public class ProfileTask extends JsoupTask<Profile> {

    public ProfileTask(Context context) {
        super(context);
    }

    @Override
    protected Profile parseDocument(Document document) {
        Profile profile = new Profile();
        try {
            // div.user_page and div.user_header are required; if either is missing, a null select
            // throws into the outer catch.
            Element userPage = document.select("div.user_page").first();

            // <div class="user_header">
            Element userHeader = userPage.select("div.user_header").first();

            Element avatar = userHeader.select("a.avatar").first();
            // Login and avatar are set only when the header has an avatar link.
            if (avatar != null) {
                profile.setLogin(avatar.attr("title"));
                profile.setAvatarUrl(avatar.select("img").first().attr("abs:src"));
            }

            Element userProfile = userPage.select("div.user_profile").first();

            // if profile is hidden
            Element notice = userProfile.select("div.notice").first();
            // Online state is read before the hidden check, so hidden profiles report it too.
            Element userLink = userHeader.select("a.user").first();
            if (userLink != null) {
                profile.setOnline(userLink.hasClass("online"));
            }

            // The presence of div.notice alone decides between the full and the hidden branch.
            if (notice == null) { // normal profile

                profile.setName(userProfile.select("div.realname").first().text());
                profile.setBio(userProfile.select("div.bio").first().text());

                // Strips a fixed word from the rating text; surrounding whitespace is kept.
                profile.setRating(userHeader.select("div.rating").text().replaceAll("пробег", ""));

                Element messageDiv = userHeader.select("div.create_dialog").first();
                if (messageDiv != null) {
                    // The dialog URL needs an a.active inside div.create_dialog; when that is
                    // missing, the parse ends here.
                    profile.setDialogUrl(messageDiv.select("a.active").first().attr("abs:href"));
                }

                // if there is garage
                Element garageDiv = userProfile.select("div.garage").first();
                if (garageDiv != null) {
                    Garage garage = new Garage();
                    // Cars are selected from the whole profile section, not just the garage div,
                    // which only decides whether a garage is built.
                    Elements carsDivs = userProfile.select("div.car");

                    for (Element carDiv : carsDivs) {
                        Element carIcon = carDiv.select("div.car_icon").first();

                        Car car = new Car();
                        // A car block without div.car_icon, its image or a link throws and ends
                        // the parse.
                        car.setName(carIcon.attr("title"));
                        car.setLogo(carIcon.select("img").first().attr("abs:src"));
                        car.setUrl(carDiv.select("a").first().attr("abs:href"));

                        garage.addCar(car);

                        System.out.println("Car name = " + car.getName());
                    }
                    profile.setGarage(garage);
                }

                // <div class="posts">
                Element postsDiv = userProfile.select("div.posts").first();

                if (postsDiv != null) {
                    // Posts are selected from the whole document; div.posts only gates whether
                    // they are read.
                    Elements posts = document.select("div.shout");
                    for (Element post : posts) {
                        // Any failure inside this block silently drops just this post.
                        try {
                            Feed feed = new Feed();
                            Element titleDiv = post.select("div.shout_title").first();
                            feed.setTitle(titleDiv.select("a").first().text());
                            feed.setUrl(titleDiv.select("a").first().attr("abs:href"));
                            feed.setDate(post.select("time").first().text());

                            Elements images = post.select("div.text").select("img");
                            if (!images.isEmpty()) {
                                feed.setImageUrl(images.first().attr("abs:src"));
                            }

                            Element commentLink = post.select("a.comments_all").first();
                            if (commentLink == null) {
                                commentLink = post.select("a.comments_page").first();
                            }

                            if (commentLink != null) {
                                // The first whitespace-separated token of the comments link is the
                                // count, so 7 comments gives 7.
                                String s = commentLink.text().split("\\s")[0];
                                try {
                                    feed.setCommentsCount(Integer.parseInt(s));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            Element unreadLink = post.select("a.unread_comment").first();
                            if (unreadLink != null) {
                                String unread = unreadLink.select("span.unreaded_comments_count").first().text().split("\\s")[0];
                                try {
                                    feed.setUnreadCommentsCount(Integer.parseInt(unread));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            Element voteSpan = post.select("span.vote").first();
                            if (voteSpan != null) {

                                Element voteLink = voteSpan.select("a").first();
                                if (voteLink != null) {
                                    feed.setVoteUrl(voteLink.attr("abs:href"));
                                }

                                String s = voteSpan.select("span.count").first().text();
                                try {
                                    feed.setVotesCount(Integer.parseInt(s));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                // Voted state is found by searching the whole post for span.voted,
                                // not from the vote span's class.
                                feed.setVoted(post.select("span.voted").first() != null);
                            }

                            // scrape favourite
                            Element favSpan = post.select("span.favorite").first();
                            if (favSpan != null) {

                                Element favLink = favSpan.select("a").first();
                                if (favLink != null) {
                                    feed.setFavouriteUrl(favLink.attr("abs:href"));
                                }

                                String s = favSpan.select("span.count").first().text();
                                try {
                                    feed.setFavouritesCount(Integer.parseInt(s));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                // Favourite state is found by searching the whole post for
                                // span.favorited.
                                feed.setFavourite(post.select("span.favorited").first() != null);
                            }

                            profile.addPost(feed);

                        } catch (Exception e) {
                        }
                    }
                }
            } else { // hidden profile

                // Hidden profiles get no name, bio, rating, garage or posts.
                profile.setHiddenProfile(true);

            }

        } catch (Exception e) {
            exception = e;
            e.printStackTrace();
        }

        // Returned even after a failure, so the profile may be only partly filled.
        return profile;
    }

}
