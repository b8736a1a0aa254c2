/*
 * Serializable record with id, title and text that owns its KoapPart list.
 */
package ru.renmeto.data.menu;

import java.io.Serializable;
import java.util.List;

public class Koap implements Serializable {

    public String id;
    public String title;
    public String text;
    public List<KoapPart> parts;

}
