/*
 * Holds one comment: identity, author, date, text, nesting depth, vote state and the title and url
 * of the post it belongs to. Tree shape is carried only by parentId and level, not by references
 * between Comment objects, so a flat list of comments can be stored and serialized as is. Every
 * field is set through setters; nothing is derived.
 */
package ru.renmeto.data;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, since a Post holds its comments; the pagination list must hold serializable
 * objects.
 */
public class Comment implements Serializable {

    private int id;
    /**
     * 0 means a top-level comment.
     */
    private int parentId = 0;
    private String author;
    private String date;
    private String text;
    /**
     * Nesting depth as an int; starts at 0, like the other int fields, until setLevel is called.
     */
    private int level;
    /**
     * isNew, isVoted and isReplyable all start false until their setters are called.
     */
    private boolean isNew;
    private int votesCount;
    private boolean isVoted;
    /**
     * Null until set.
     */
    private String voteUrl;
    private String postTitle;
    private String postUrl;
    /**
     * Null until set; kept by reference, not copied.
     */
    private List<Integer> pagination;
    private boolean isReplyable;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    /**
     * Passing 0 makes the comment top-level again.
     */
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public int getVotesCount() {
        return votesCount;
    }

    public void setVotesCount(int votesCount) {
        this.votesCount = votesCount;
    }

    public boolean isVoted() {
        return isVoted;
    }

    public void setVoted(boolean isVoted) {
        this.isVoted = isVoted;
    }

    public String getVoteUrl() {
        return voteUrl;
    }

    public void setVoteUrl(String voteUrl) {
        this.voteUrl = voteUrl;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public List<Integer> getPagination() {
        return pagination;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up through
     * getPagination.
     */
    public void setPagination(List<Integer> pagination) {
        this.pagination = pagination;
    }

    public void setReplyable(boolean isReplyable) {
        this.isReplyable = isReplyable;
    }
}
