/*
 * Serializable holder pairing a chapter's id and text with its PddLaw entries.
 */
package ru.renmeto.data.menu;

import java.io.Serializable;
import java.util.List;

public class Chapter implements Serializable {

    public String id;
    public String text;
    public List<PddLaw> laws;

}
