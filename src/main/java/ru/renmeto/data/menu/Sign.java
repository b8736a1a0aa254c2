/*
 * Plain text-and-image pair; unlike its neighbours it is not Serializable.
 */
package ru.renmeto.data.menu;

public class Sign {

    public String text;
    public String image;

}
