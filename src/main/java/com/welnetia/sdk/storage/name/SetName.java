/*
 * Keeps one lazily created name store over the "set" store, which starts with no entries because
 * initialise adds nothing.
 */
package com.welnetia.sdk.storage.name;

import android.content.Context;

import com.welnetia.sdk.storage.source.NameDataSource;

public class SetName extends NameDataSource {
	private static final String STORE_NAME = "set";

	private static SetName instance;

	private SetName(Context context,String store) {
		super(context,store);
	}
	
	/**
	 * Synchronized lazy creation; only the first call's context is used.
	 */
	public static synchronized SetName getInstance(Context context) {
        if (instance == null) {
            instance = new SetName(context,STORE_NAME);
        }
        return instance;
    }

	@Override
	public void initialise(Context context) {
		//no starting adds.
	}	
}
