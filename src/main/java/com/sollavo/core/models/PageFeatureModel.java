/*
 * Holds one push flag; with no setter here, it keeps Java's default of false.
 */
package com.sollavo.core.models;

/**
 * The client's features, as the app's server hands them.
 */
public class PageFeatureModel {

    private boolean pushEnabled;

    public boolean isPushEnabled() {
        return pushEnabled;
    }
}
