/*
 * Names six load stages, from small thumbnail to saving the original.
 */
package com.braneno.goodfonandroid.utils;

public enum ItemLoadState {
	small_thumb,
	big_thumb,
	wall_size,
	original_size,
	save_wall,
	save_original;
}
