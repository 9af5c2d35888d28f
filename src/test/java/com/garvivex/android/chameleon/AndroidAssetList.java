package com.garvivex.android.chameleon;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * The host's part: lists an asset folder as Android does, its own entries, where Robolectric lists every
 * file below it. Set for every test and for the start in robolectric.properties.
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class AndroidAssetList extends ShadowArscAssetManager14
{
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException
	{
		String[] files = ShadowArscAssetManager10.nativeList(ptr, path);
		LinkedHashSet<String> entries = new LinkedHashSet<String>();
		for (String file : files)
		{
			entries.add(file.split("/")[0]);
		}
		return entries.toArray(new String[0]);
	}
}
