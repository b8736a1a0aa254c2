/*
 * Holds one club as shown in a listing: its name, page url, the url used to subscribe, a
 * description, update text, a subscription flag and two counters. All fields are plain state set
 * through setters; nothing here checks or derives a value.
 */
package ru.renmeto.data;

public class Club {

    private String name;
    private String url;
    private String subscribeUrl;
    private String description;
    private String updated;
    /**
     * False until setSubscribed(true); the int counters below likewise start at 0 until set.
     */
    private boolean isSubscribed;
    private int postsCount;
    private int subscribersCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSubscribeUrl() {
        return subscribeUrl;
    }

    public void setSubscribeUrl(String subscribeUrl) {
        this.subscribeUrl = subscribeUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public int getPostsCount() {
        return postsCount;
    }

    public void setPostsCount(int postsCount) {
        this.postsCount = postsCount;
    }

    public int getSubscribersCount() {
        return subscribersCount;
    }

    public void setSubscribersCount(int subscribersCount) {
        this.subscribersCount = subscribersCount;
    }
}
