/*
 * Holds one car page as parsed fields plus two growing lists, its full-size images and its posts.
 * Scalar fields are set one by one through setters, while images and posts only grow through
 * addImage and addPost and are read back as the same lists. The posts list is what the IProfile
 * interface exposes through getPosts, so a Car can stand wherever a profile with posts is
 * expected.
 */
package ru.renmeto.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Serializable, since it is passed to fragments as the "profile" argument; images and posts are
 * kept in LinkedLists of serializable items.
 */
public class Car implements IProfile, Serializable {

    private String url;
    private String photo;
    private String name;
    private String logo;
    /**
     * Years, engine and power are kept as the text the setters receive; nothing here parses them
     * into numbers.
     */
    private String year;
    private String purchaseYear;
    private String engine;
    private String power;
    /**
     * Null until set; a null description hides the description block.
     */
    private String description;
    private String owner;
    private String ownerUrl;
    /**
     * Starts false, Java's default for a boolean field, until setPrivate is called.
     */
    private boolean isPrivate;

    /**
     * Full-size image urls in the order they were added.
     */
    private List<String> images = new LinkedList<String>();
    /**
     * Starts empty and is never reassigned, so getPosts never returns null; posts keep the order
     * in which addPost was called.
     */
    private List<Feed> posts = new LinkedList<Feed>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPurchaseYear() {
        return purchaseYear;
    }

    public void setPurchaseYear(String purchaseYear) {
        this.purchaseYear = purchaseYear;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setOwnerUrl(String ownerUrl) {
        this.ownerUrl = ownerUrl;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    /**
     * Appends at the end; duplicates and null are kept as given, since a LinkedList accepts both.
     */
    public void addImage(String image) {
        images.add(image);
    }

    /**
     * Returns the stored list itself, never null.
     */
    public List<String> getImages() {
        return images;
    }

    public void addPost(Feed post) {
        posts.add(post);
    }

    @Override
    public List<Feed> getPosts() {
        return posts;
    }
}
