package com.braneno.goodfonandroid.activities;

/**
 * The share target of the free variant: it only tells that uploading needs the full version's
 * account.
 */
public class ImageUploadActivity extends ImageUploadAction {
}
