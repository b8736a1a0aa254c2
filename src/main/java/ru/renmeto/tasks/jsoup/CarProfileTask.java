/*
 * Turns a car profile page into one Car object. Name, logo and owner come from the page header,
 * specs from paragraph positions, and gallery image links and the car's shout posts, as Feed
 * items, from the info block. A page without the header block is treated as private and yields a
 * Car with only that flag set. Lookups chain first() without null checks, so a missing element
 * stops the rest of the parse, and the partly filled Car is still returned.
 */
package ru.renmeto.tasks.jsoup;

import android.content.Context;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.data.Car;
import ru.renmeto.data.Feed;

public class CarProfileTask extends JsoupTask<Car> {

    public CarProfileTask(Context context) {
        super(context);
    }

    @Override
    protected Car parseDocument(Document document) {

        Car car = new Car();

        try {

            Element carHeader = document.select("div.car_page").first();

            if (carHeader != null) {

                Element carIcon = carHeader.select("div.car_icon").first();
                car.setName(carIcon.attr("title"));
                car.setLogo(carIcon.select("img").first().attr("abs:src"));

                Element carOwner = carHeader.select("a.user").first();
                car.setOwner(carOwner.text());
                car.setOwnerUrl(carOwner.attr("abs:href"));

                // div.car_info is looked up in the whole document, not only inside the header
                // block.
                Element carInfo = document.select("div.car_info").first();
                // Specs are read by position among the direct p children of div.car_info.
                // Positions 0 to 3 give year, purchase year, engine and power, each from the
                // paragraph's first b element, and position 4 gives the description. Extra
                // paragraphs are ignored, and missing ones leave their fields unset.
                Elements ps = carInfo.select(" > p");

                int propCounter = 0;
                for (Element p : ps) {
                    switch (propCounter++) {
                        case 0:
                            car.setYear(p.select("b").first().text());
                            break;
                        case 1:
                            car.setPurchaseYear(p.select("b").first().text());
                            break;
                        case 2:
                            car.setEngine(p.select("b").first().text());
                            break;
                        case 3:
                            car.setPower(p.select("b").first().text());
                            break;
                        case 4:
                            // The description keeps the paragraph's whole text with the
                            // description label removed.
                            car.setDescription(p.text().replaceAll("Описание:", ""));
                            break;
                    }
                }

                Element galleria = carInfo.select("div.galleria").first();

                if (galleria != null) {
                    Elements images = galleria.select("a");
                    for (Element a : images) {
                        // The abs: prefix resolves each link against the document's base URI, so
                        // the stored image URLs are absolute.
                        car.addImage(a.attr("abs:href"));
                    }
                }

                Element posts = carInfo.select("div.posts").first();

                if (posts != null) {

                    Elements shoutPosts = posts.select("div.shout");
                    for (Element post : shoutPosts) {
                        // Each post is parsed in its own try, so one malformed post is dropped
                        // silently without losing the others.
                        try {
                            Feed carPost = new Feed();

                            Element shoutTitle = post.select("div.shout_title").first();
                            carPost.setTitle(shoutTitle.select("a").first().text());
                            carPost.setUrl(shoutTitle.select("a").first().attr("abs:href"));

                            carPost.setDate(post.select("time").first().text());

                            Elements img = post.select("div.text").select("img");
                            if (!img.isEmpty()) {
                                carPost.setImageUrl(img.first().attr("abs:src"));
                            }

                            car.addPost(carPost);
                        } catch (Exception ex) {
                        }

                    }

                }

            } else {
                car.setPrivate(true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return car;
    }

}
