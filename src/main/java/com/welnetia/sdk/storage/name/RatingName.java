/*
 * Keeps a name store over the "rating" store, seeded from the UI's rating string array and listed
 * by sort order.
 */
package com.welnetia.sdk.storage.name;

import android.content.Context;

import com.welnetia.sdk.AbstractUIManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.storage.source.NameDataSource;

public class RatingName extends NameDataSource{
	private static final String STORE_NAME = "rating";
	
	private static RatingName instance;

	/**
	 * Any entry that findId("Custom") returns is removed on construction, followed by a refresh.
	 */
	public RatingName(Context context,String store) {
		super(context,store);
		
		Name name = findId("Custom");
		if (name!=null){
			remove(name.getId(),false);
			refresh();
		}
	}
	
	public static synchronized RatingName getInstance(Context context) {
        if (instance == null) {
            instance = new RatingName(context,STORE_NAME);
        }
        return instance;
    }

	@Override
	public void initialise(Context context) {
		String[] list = DishManager.getInstance().getUI().getStringArr(AbstractUIManager.rating_name);
        // Strings are added as given, with no explicit order set.
        for(int i=0;i<list.length;i++)
            add(list[i],false,false);

        refresh();	
	}
	
	@Override
	public String listAllSortOrder(){
		// Sorts by ascending sort_order, with ties put higher _id first.
		return "sort_order ASC,_id DESC";
	}	
}
