/*
 * Applies to AssetManager from SDK 34 and replaces nativeList. It takes the flat listing from the
 * older arsc shadow, keeps each name's first path segment, and drops repeats in first-seen order.
 */
package com.telmetor.TelmetorBook;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Corrects the host: Robolectric lists the files of a packaged asset folder's subfolders
 * ("page1/p1.txt") where Android lists the folder's own entries ("page1").
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetListing extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		LinkedHashSet<String> names = new LinkedHashSet<>();
		// "page1/p1.txt" and "page1/p2.txt" both collapse to "page1".
		for (String name : ShadowArscAssetManager10.nativeList(ptr, path))
			names.add(name.split("/")[0]);
		return names.toArray(new String[0]);
	}
}
