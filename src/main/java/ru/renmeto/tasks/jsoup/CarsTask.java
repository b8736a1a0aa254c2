/*
 * Parses a cars listing page into a CarBucket that holds car cards and the brand list. Each
 * div.car_item yields a Car with its link, photo and title, and an item that fails to parse is
 * skipped on its own.
 */
package ru.renmeto.tasks.jsoup;

import android.content.Context;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.renmeto.data.Car;
import ru.renmeto.data.CarBrand;
import ru.renmeto.data.CarBucket;

public class CarsTask extends JsoupTask<CarBucket> {

    public CarsTask(Context context) {
        this.context = context;
    }

    @Override
    protected CarBucket parseDocument(Document document) {

        CarBucket carBucket = new CarBucket();

        try {

            Elements cars = document.select("div.car_item");
            for (Element carItem : cars) {
                try {
                    Car car = new Car();
                    car.setUrl(carItem.select("a").first().attr("abs:href"));
                    car.setPhoto(carItem.select("img").first().attr("abs:src"));
                    car.setName(carItem.select("div.car_title").first().select("a").first().text());
                    carBucket.addCar(car);
                } catch (Exception ex) {}
            }

            // Brands are parsed after cars. If no ul.brands_list exists, first() returns null, the
            // outer catch ends parsing, and the bucket keeps its cars with no brands.
            Elements brands = document.select("ul.brands_list").first().select("li.brand_item");
            for (Element brand : brands) {
                try {
                    // The brand name and URL both come from the item's first link.
                    Element element = brand.select("a").first();
                    CarBrand carBrand = new CarBrand();
                    carBrand.setName(element.text());
                    carBrand.setUrl(element.attr("abs:href"));
                    carBucket.addBrand(carBrand);
                } catch (Exception ex) {}
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return carBucket;
    }
}
