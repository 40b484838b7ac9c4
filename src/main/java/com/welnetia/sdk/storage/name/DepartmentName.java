/*
 * Keeps one lazily created name store over the "department" store, seeded with ordered entries
 * from the UI's department string array.
 */
package com.welnetia.sdk.storage.name;

import android.content.Context;

import com.welnetia.sdk.AbstractUIManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.storage.source.NameDataSource;

public class DepartmentName extends NameDataSource {
	private static final String STORE_NAME = "department";
	
	private static DepartmentName instance;

	private DepartmentName(Context context,String store) {
		super(context,store);
	}
	
	/**
	 * Only the first call's context is used to build the store; later calls return the same
	 * instance.
	 */
	public static synchronized DepartmentName getInstance(Context context) {
        if (instance == null) {
            instance = new DepartmentName(context,STORE_NAME);
        }
        return instance;
    }

	@Override
	public void initialise(Context context) {
		String[] list = DishManager.getInstance().getUI().getStringArr(AbstractUIManager.department_name);
        Name name;
        for(int i=0;i<list.length;i++){
        	name = new Name(list[i]);
            // Order is the 1-based array position, so the first entry gets order 1.
            name.setOrder(i+1);
            add(name,false,false);
        }

        // Refreshes once after all entries are added.
        refresh();	
	}	
}
