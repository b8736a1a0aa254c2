/*
 * Groups clubs under a heading name; both are fixed at construction, since there are no setters.
 */
package ru.renmeto.data;

import java.util.List;

/**
 * A named group of clubs; the list is kept by reference, not copied.
 */
public class ClubType {

    private String name;
    private List<Club> clubs;

    public ClubType(String name, List<Club> clubs) {
        this.name = name;
        this.clubs = clubs;
    }

    public String getName() {
        return name;
    }

    public List<Club> getClubs() {
        return clubs;
    }
}
