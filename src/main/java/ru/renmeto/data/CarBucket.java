/*
 * Collects the cars and brands gathered for one listing, in the order they are added; callers
 * append through addCar and addBrand and read the same ArrayLists back.
 */
package ru.renmeto.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Both lists start empty and are never null; the getters return the stored lists themselves.
 */
public class CarBucket {

    private List<Car> cars = new ArrayList<Car>();
    private List<CarBrand> brands = new ArrayList<CarBrand>();

    public void addCar(Car car) {
        cars.add(car);
    }

    public void addBrand(CarBrand brand) {
        brands.add(brand);
    }

    public List<Car> getCars() {
        return cars;
    }

    public List<CarBrand> getBrands() {
        return brands;
    }
}
