/*
 * Contract for club items: each reports an int view type.
 */
package ru.renmeto.data;

public interface ClubItem {
    int getViewType();
}
