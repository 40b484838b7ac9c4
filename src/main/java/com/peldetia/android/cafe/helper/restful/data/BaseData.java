/*
 * Abstract base for data classes: its constructor stores the Context and builds one JsonHelper and
 * one ConnectionHelper from it, which subclasses share through the protected fields.
 */
package com.peldetia.android.cafe.helper.restful.data;

import android.content.Context;

import com.peldetia.android.cafe.helper.restful.ConnectionHelper;
import com.peldetia.android.cafe.helper.restful.JsonHelper;

public abstract class BaseData {
	
	protected Context mContext;
	protected JsonHelper mJsonHelper;
	protected ConnectionHelper mConnectionHelper;
	
	public BaseData(Context context){
		this.mContext = context;
		mJsonHelper = new JsonHelper(mContext);
		mConnectionHelper = new ConnectionHelper(mContext);
	}
	
}
