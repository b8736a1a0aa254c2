/*
 * Extends the feed entry with everything a full post page shows: author links, timestamp and
 * token, body html, tags, polls, gallery and comments. Tags and polls only grow through addTag and
 * addPoll, while galleryImages and comments are replaced wholesale by their setters. Post reaches
 * fragments through Bundle.putSerializable, which accepts it only because Feed is Serializable.
 */
package ru.renmeto.data;

import java.util.LinkedList;
import java.util.List;

/**
 * A full post page. Feed supplies title, date, author, url and the vote/favourite counters, flags
 * and urls; every list given to a setter must hold serializable objects.
 */
public class Post extends Feed {

    private String profileUrl;
    /**
     * Null until set.
     */
    private String avatarUrl;
    private String dataTimestamp;
    /**
     * Kept with the post as given, alongside dataTimestamp; this class neither creates nor checks
     * it.
     */
    private String authenticityToken;
    /**
     * HTML of the post body.
     */
    private String text;
    private List<Tag> tags = new LinkedList<Tag>();

    /**
     * isPoll is a separate flag from the polls list; setting one does not change the other.
     */
    private boolean isPoll;
    private List<Poll> polls = new LinkedList<Poll>();

    /**
     * hasGallery, galleryThumbnail and galleryImages are set independently; nothing here ties the
     * flag to a list being present.
     */
    private boolean hasGallery;
    private String galleryThumbnail;
    private List<String> galleryImages;

    /**
     * Kept by reference, so changes to the returned list show up here.
     */
    private List<Comment> comments = new LinkedList<Comment>();

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getDataTimestamp() {
        return dataTimestamp;
    }

    public void setDataTimestamp(String dataTimestamp) {
        this.dataTimestamp = dataTimestamp;
    }

    public String getAuthenticityToken() {
        return authenticityToken;
    }

    public void setAuthenticityToken(String authenticityToken) {
        this.authenticityToken = authenticityToken;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void addTag(Tag tag) {
        tags.add(tag);
    }

    public boolean isPoll() {
        return isPoll;
    }

    public void setPoll(boolean isPoll) {
        this.isPoll = isPoll;
    }

    public void addPoll(Poll poll) {
        polls.add(poll);
    }

    public List<Poll> getPolls() {
        return polls;
    }

    public boolean isHasGallery() {
        return hasGallery;
    }

    public void setHasGallery(boolean hasGallery) {
        this.hasGallery = hasGallery;
    }

    public String getGalleryThumbnail() {
        return galleryThumbnail;
    }

    public void setGalleryThumbnail(String galleryThumbnail) {
        this.galleryThumbnail = galleryThumbnail;
    }

    /**
     * Null until set.
     */
    public List<String> getGalleryImages() {
        return galleryImages;
    }

    public void setGalleryImages(List<String> galleryImages) {
        this.galleryImages = galleryImages;
    }

    public List<Comment> getComments() {
        return comments;
    }

    /**
     * Replaces the list, dropping the default empty one; passing null makes getComments return
     * null.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }
}
