/*
 * Pairs a tag's text with its url, both fixed at construction since there are no setters.
 */
package ru.renmeto.data;

import java.io.Serializable;

/**
 * Serializable, since a Post holds its tags.
 */
public class Tag implements Serializable {

    private String text;
    private String url;

    public Tag(String text, String url) {
        this.text = text;
        this.url = url;
    }
}
