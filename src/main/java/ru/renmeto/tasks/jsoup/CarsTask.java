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
            for (Element car : cars) {
                try {
                    Car car1 = new Car();
                    car1.setUrl(car.select("a").first().attr("abs:href"));
                    car1.setPhoto(car.select("img").first().attr("abs:src"));
                    car1.setName(car.select("div.car_title").first().select("a").first().text());
                    carBucket.addCar(car1);
                } catch (Exception ex) {}
            }

            Elements brands = document.select("ul.brands_list").first().select("li.brand_item");
            for (Element brand : brands) {
                try {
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
