/*
 * Keeps one lazily created name store over the "modifier" store, which starts empty because
 * initialise adds nothing.
 */
package com.welnetia.sdk.storage.name;

import android.content.Context;

import com.welnetia.sdk.storage.source.NameDataSource;

public class ModifierName extends NameDataSource {
	private static final String STORE_NAME = "modifier";

	private static ModifierName instance;

	private ModifierName(Context context,String store) {
		super(context,store);
	}
	
	/**
	 * Synchronized lazy creation; only the first call's context is used.
	 */
	public static synchronized ModifierName getInstance(Context context) {
		if (instance == null) {
			instance = new ModifierName(context,STORE_NAME);
		}

		return instance;
	}
	
	@Override
	public void initialise(Context context) {
		//no starting adds.
	}
}
