/*
 * Serializable number-and-text pair, filled through its only constructor.
 */
package ru.renmeto.data.menu;

import java.io.Serializable;

public class PddLaw implements Serializable {

    public String number;
    public String text;

    public PddLaw(String number, String text) {
        this.number = number;
        this.text = text;
    }

}
