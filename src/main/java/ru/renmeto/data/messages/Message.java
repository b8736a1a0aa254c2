/*
 * Holds one message of a discussion: id, author, date and body text, all set through setters.
 * Unlike Discussion it is not Serializable, so it cannot go into an intent extra as is.
 */
package ru.renmeto.data.messages;

public class Message {

    private String id;
    private String author;
    private String date;
    private String body;

    public void setId(String id) {
        this.id = id;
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

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
