/*
 * Contract for a profile supplying its posts as Feed entries.
 */
package ru.renmeto.data;

import java.util.List;

public interface IProfile {
    List<Feed> getPosts();
}
