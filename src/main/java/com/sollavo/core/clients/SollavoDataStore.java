/*
 * A single eagerly created instance hands out the client feature model; getClientFeatures returns
 * the field as held, so callers must handle null.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.PageFeatureModel;

/**
 * Holds what the app's server hands the client. Nothing loads the feature model yet, so it stays null.
 */
public class SollavoDataStore {

    private static final SollavoDataStore instance = new SollavoDataStore();

    private PageFeatureModel clientFeatures;

    public static SollavoDataStore getInstance() {
        return instance;
    }

    public PageFeatureModel getClientFeatures() {
        return clientFeatures;
    }
}
