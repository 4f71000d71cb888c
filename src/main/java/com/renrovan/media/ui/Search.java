package com.renrovan.media.ui;

/**
 * The search screen; it gets the query from the "query" extra through BaseSearchActivity. Its
 * results come with the search jobs.
 */
public class Search extends BaseSearchActivity {
}
