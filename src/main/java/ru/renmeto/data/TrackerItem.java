/*
 * Holds one entry of the tracker: an id, title and url, the comment and new-comment counts as
 * text, a token and a checked flag. All state is set through setters; the counts stay strings, so
 * nothing here parses or adds them.
 */
package ru.renmeto.data;

public class TrackerItem {

    private String id;
    private String title;
    private String url;
    /**
     * Kept as text rather than ints, unlike Club's counters.
     */
    private String comments;
    private String commentsNew;
    private String authenticityToken;
    /**
     * Starts false until setChecked(true) marks the item.
     */
    private boolean isChecked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCommentsNew() {
        return commentsNew;
    }

    public void setCommentsNew(String commentsNew) {
        this.commentsNew = commentsNew;
    }

    public String getAuthenticityToken() {
        return authenticityToken;
    }

    public void setAuthenticityToken(String authenticityToken) {
        this.authenticityToken = authenticityToken;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
