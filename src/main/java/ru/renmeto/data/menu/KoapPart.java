/*
 * Serializable number-and-text pair; the empty constructor leaves both fields null until they are
 * assigned.
 */
package ru.renmeto.data.menu;

import java.io.Serializable;

public class KoapPart implements Serializable {

    public String number;
    public String text;

    public KoapPart() {

    }

    public KoapPart(String number, String text) {
        this.number = number;
        this.text = text;
    }

}
