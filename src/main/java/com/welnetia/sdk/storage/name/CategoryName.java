/*
 * Keeps one lazily created name store over the "category" store, seeded from the UI's category
 * string array, with a readable fallback for ids that match no entry.
 */
package com.welnetia.sdk.storage.name;

import android.content.Context;

import com.welnetia.sdk.AbstractUIManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.storage.source.NameDataSource;

public class CategoryName extends NameDataSource{
	private static final String STORE_NAME = "category";
	
	private static CategoryName instance;

	private CategoryName(Context context,String store) {
		super(context,store);
	}
	
	/**
	 * Synchronized so that two first calls cannot build two instances; the context given on later
	 * calls is ignored.
	 */
	public static synchronized CategoryName getInstance(Context context) {
        if (instance == null) {
            instance = new CategoryName(context,STORE_NAME);
        }
        return instance;
    }

	@Override
	public void initialise(Context context) {
		String[] list = DishManager.getInstance().getUI().getStringArr(AbstractUIManager.category_name);
        Name name;
        for(int i=0;i<list.length;i++){
        	name = new Name(list[i]);
            // Orders start at 1, so the third array entry gets order 3; refresh runs once after
            // every add.
            name.setOrder(i+1);
            add(name,false,false);
        }

        refresh();
	}
	
	@Override
	public String getPrintableName(long id){
		Name name = findName(id);
		// An unknown id gives the literal text "not found", never null.
		return(name!=null) ? name.getName() :"not found";
	}

}
