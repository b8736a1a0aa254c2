/*
 * Holds one user profile: login, avatar, name, bio, rating text, an optional dialog url, online
 * and hidden flags, an optional garage and the posts shown on the profile. It implements IProfile
 * through getPosts, so a Profile and a Car can be handed to the same consumers; posts only grow
 * through addPost.
 */
package ru.renmeto.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Serializable, since it is passed to fragments as the "profile" argument.
 */
public class Profile implements IProfile, Serializable {

    private String login;
    private String avatarUrl;
    private String name;
    private String bio;
    /**
     * Rating is kept as text, not a number.
     */
    private String rating;
    /**
     * Null until set; without it the profile offers no dialog.
     */
    private String dialogUrl;
    /**
     * Both flags start false until their setters are called.
     */
    private boolean isOnline;
    private boolean isHiddenProfile;
    /**
     * Null until set: a hidden profile or one without a garage has none.
     */
    private Garage garage;
    /**
     * Starts empty and is never reassigned, so getPosts is never null; posts keep addPost order.
     */
    private List<Feed> posts = new LinkedList<Feed>();

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getDialogUrl() {
        return dialogUrl;
    }

    public void setDialogUrl(String dialogUrl) {
        this.dialogUrl = dialogUrl;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public void setHiddenProfile(boolean isHiddenProfile) {
        this.isHiddenProfile = isHiddenProfile;
    }

    public Garage getGarage() {
        return garage;
    }

    /**
     * Accepts null, which puts the profile back into the no-garage state that GarageFragment shows
     * as an empty list.
     */
    public void setGarage(Garage garage) {
        this.garage = garage;
    }

    public void addPost(Feed post) {
        posts.add(post);
    }

    @Override
    public List<Feed> getPosts() {
        return posts;
    }
}
