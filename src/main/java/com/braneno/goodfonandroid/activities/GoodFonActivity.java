package com.braneno.goodfonandroid.activities;

/**
 * The launcher activity of this, the free, variant.
 */
public class GoodFonActivity extends GoodFonActivityMain {

    @Override
    public boolean isFull() {
        return false;
    }
}
