/*
 * Mutable serializable holder for one feed entry: its text fields, link addresses, pagination
 * numbers, comment, vote and favourite counters, and the current vote and favourite flags. Fields
 * are set and read only through plain accessors with no validation or copying, so whatever a
 * caller stores, including null or negative counts, is returned unchanged. Because the class is
 * Serializable, every stored value, the pagination list included, must itself be serializable for
 * the object to be written.
 */
package ru.renmeto.data;

import java.io.Serializable;
import java.util.List;

public class Feed implements Serializable{

    private String title;
    private String date;
    private String summary;
    private String imageUrl;
    private String author;
    private String url;


    /**
     * Stored by reference: getPagination hands back the very list passed to setPagination, so
     * later changes to that list show through this object.
     */
    private List<Integer> pagination;

    /**
     * Counters start at 0 and the flags below start false until a setter runs.
     */
    private int commentsCount = 0;
    private int unreadCommentsCount = 0;
    private int votesCount = 0;
    private int favouritesCount = 0;
    /**
     * Set independently of votesCount and favouritesCount; no method here keeps a flag and its
     * counter in step.
     */
    private boolean isVoted;
    private boolean isFavourite;

    /**
     * Both addresses are kept exactly as given; nothing here checks or builds them.
     */
    private String voteUrl, favouriteUrl;

    public int getUnreadCommentsCount() {
        return unreadCommentsCount;
    }

    public void setUnreadCommentsCount(int unreadCommentsCount) {
        this.unreadCommentsCount = unreadCommentsCount;
    }

    public String getVoteUrl() {
        return voteUrl;
    }

    public void setVoteUrl(String voteUrl) {
        this.voteUrl = voteUrl;
    }

    public String getFavouriteUrl() {
        return favouriteUrl;
    }

    public void setFavouriteUrl(String favouriteUrl) {
        this.favouriteUrl = favouriteUrl;
    }

    public int getVotesCount() {

        return votesCount;
    }

    public void setVotesCount(int votesCount) {
        this.votesCount = votesCount;
    }

    public int getFavouritesCount() {
        return favouritesCount;
    }

    public void setFavouritesCount(int favouritesCount) {
        this.favouritesCount = favouritesCount;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public boolean isVoted() {
        return isVoted;
    }

    public void setVoted(boolean isVoted) {
        this.isVoted = isVoted;
    }

    public List<Integer> getPagination() {
        return pagination;
    }

    public void setPagination(List<Integer> pagination) {
        this.pagination = pagination;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Builds a debug string of every field; string fields are wrapped in single quotes, so a null
     * title prints as title='null', while the list and numbers use their default text.
     */
    @Override public String toString() {
        return "Feed{" +

                "title='" + title + '\'' +
                ", date='" + date + '\'' +
                ", summary='" + summary + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", author='" + author + '\'' +
                ", url='" + url + '\'' +
                ", pagination=" + pagination +
                ", commentsCount=" + commentsCount +
                ", unreadCommentsCount=" + unreadCommentsCount +
                ", votesCount=" + votesCount +
                ", favouritesCount=" + favouritesCount +
                ", isVoted=" + isVoted +
                ", isFavourite=" + isFavourite +
                ", voteUrl='" + voteUrl + '\'' +
                ", favouriteUrl='" + favouriteUrl + '\'' +
                '}';
    }
}
