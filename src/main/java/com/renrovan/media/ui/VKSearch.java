package com.renrovan.media.ui;

/**
 * VK's audio search for the "query" extra; its screen comes with the VK jobs.
 */
public class VKSearch extends BaseSearchActivity {
}
