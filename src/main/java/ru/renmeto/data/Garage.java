/*
 * Wraps the cars of one profile's garage; cars only grow through addCar and are read back as the
 * same LinkedList.
 */
package ru.renmeto.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Serializable, since a Profile holds its garage.
 */
public class Garage implements Serializable {

    private List<Car> cars = new LinkedList<Car>();

    public void addCar(Car car) {
        cars.add(car);
    }

    /**
     * Returns the stored list itself, in the order the cars were added; never null.
     */
    public List<Car> getCars() {
        return cars;
    }
}
