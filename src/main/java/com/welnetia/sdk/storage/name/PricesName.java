/*
 * Keeps a name store over the "price" store, seeded from the UI's price string array and listed by
 * sort order.
 */
package com.welnetia.sdk.storage.name;

import android.content.Context;

import com.welnetia.sdk.AbstractUIManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.storage.source.NameDataSource;

public class PricesName extends NameDataSource {
	private static final String STORE_NAME = "price";
	
	private static PricesName instance;

	/**
	 * Each construction removes the entry that findId("Custom") returns, if any, and refreshes
	 * before the instance is used.
	 */
	public PricesName(Context context,String store) {
		super(context,store);
		
		Name name = findId("Custom");
		if (name!=null){
			remove(name.getId(),false);
			refresh();
		}
	}
	
	public static synchronized PricesName getInstance(Context context) {
        if (instance == null) {
            instance = new PricesName(context,STORE_NAME);
        }
        return instance;
    }

	@Override
	public void initialise(Context context) {
		String[] list = DishManager.getInstance().getUI().getStringArr(AbstractUIManager.prices_name);
        // Entries are added by plain string with no explicit order, unlike the category store.
        for(int i=0;i<list.length;i++)
            add(list[i],false,false);

        refresh();	
	}
	
	@Override
	public String getPrintableName(long id){
		Name i = findName(id);
		// An id with no entry is shown as "Standard".
		return(i!=null) ? i.getName()  : "Standard";
	}
	
	@Override
	public String listAllSortOrder(){
		// Sorts by ascending sort_order, with ties put higher _id first.
		return "sort_order ASC,_id DESC";
	}	

}
