package com.android.calendar;

import android.content.res.AssetManager;

/**
 * Keeps the application's assets for the screens that read files shipped with the app.
 */
class AssetLoader {

    /**
     * Null until init is called; getAssets returns whatever the last init stored.
     */
    private static AssetManager assetManager;

    static void init(AssetManager assets) {
        assetManager = assets;
    }

    static AssetManager getAssets() {
        return assetManager;
    }
}
