package ru.renmeto.ui.activities;

/**
 * Search results: the posts of the "url" extra under the "title" extra, shown as PostsActivity
 * shows them.
 */
public class SearchActivity extends PostsActivity {
}
