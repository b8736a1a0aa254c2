/*
 * Holds one user as shown in listings and as a discussion's interlocutor: url, avatar, name, city,
 * mileage and rating text, an online flag and optional pagination. Everything is plain state set
 * through setters; mileage and rating stay strings, so no number is parsed here.
 */
package ru.renmeto.data;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, since a Discussion holds its interlocutor; the pagination list must hold
 * serializable objects.
 */
public class User implements Serializable {

    private String url;
    private String avatar;
    private String name;
    private String city;
    private String mileage;
    private String rating;
    /**
     * Starts false until setOnline(true).
     */
    private boolean isOnline;
    /**
     * Null until set; kept by reference, not copied.
     */
    private List<Integer> pagination;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public List<Integer> getPagination() {
        return pagination;
    }

    /**
     * Stores the caller's list itself; passing null returns getPagination to its initial null.
     */
    public void setPagination(List<Integer> pagination) {
        this.pagination = pagination;
    }
}
