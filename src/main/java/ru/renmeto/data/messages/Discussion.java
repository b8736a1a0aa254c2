/*
 * Holds one private-message thread: an id, a message count kept as text, the other participant and
 * the last-update text. The interlocutor is a User, which is Serializable, so a Discussion
 * serializes together with that user and the user's pagination list.
 */
package ru.renmeto.data.messages;

import java.io.Serializable;

import ru.renmeto.data.User;

/**
 * Serializable, since it is passed between activities as the "discussion" extra.
 */
public class Discussion implements Serializable {

    private String id;
    private String count;
    private User interlocutor;
    private String lastUpdate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public User getInterlocutor() {
        return interlocutor;
    }

    public void setInterlocutor(User interlocutor) {
        this.interlocutor = interlocutor;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
