/*
 * Keeps the dish-list filter selections as three shared lists of Name entries (category, price,
 * prepare station) and applies them to a list of dishes. A filter dialog calls resetFilterBy first
 * so that an empty list is filled with every name from the DishManager. It then calls isCheckBy to
 * draw each box and updateFilterBy to toggle it. parseDishList turns the selected Names into
 * display strings and keeps any dish whose category, price or department printable name is
 * selected.
 */
package com.peldetia.android.cafe.v3.menuViewByTable.utils;

import android.content.Context;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to filter the dish to display
 */
public class DishFilter {
    /**
     * Each list holds the selected Names for one filter type; isCheckBy treats an empty list as
     * nothing narrowed, so every box shows as checked.
     */
    private List<Name> categoryList = new ArrayList<>();
    private List<Name> priceList = new ArrayList<>();
    private List<Name> prepareStationList = new ArrayList<>();

    private static DishFilter dishFilter;

    /**
     * Lazily creates a single shared instance, so selections made in one place are seen by every
     * later caller.
     */
    public static DishFilter getInstance() {
        if (dishFilter == null){
            dishFilter = new DishFilter();
        }
        return dishFilter;
    }

    /**
     * Returns the live list rather than a copy, so changes the caller makes alter the filter
     * itself.
     */
    public  List<Name> getPriceFilter() {
        return priceList;
    }

    public  void clearPriceFilter() {
        priceList.clear();
    }

    public  List<Name> getCategoryFilter() {
        return categoryList;
    }

    public  void clearCategoryFilter() { categoryList.clear();};

    public void clearPrepareStationFilter(){
        prepareStationList.clear();
    }

    public  List<Name> getPrepareFilter() { return prepareStationList; }


    // Check if a PriceName, Category or Prepare Station is checked
    public boolean isCheckBy(String type, Name name){
        // Membership goes through List.contains and so through Name's equals. For a known type an
        // empty list gives true for any name; for example, with priceList empty every price shows
        // checked, but once it holds one Name only that Name does. Any other type string falls
        // through to false.
        switch (type){
            case "category":
                return categoryList.size() > 0 ? categoryList.contains(name) : true;
            case "price":
                return priceList.size() > 0 ? priceList.contains(name) : true;
            case "prepare":
                return prepareStationList.size() > 0 ? prepareStationList.contains(name) : true;
        }
       return false;
    }

    // Before open the filter dialog, need reset to all check
    public void resetFilterBy(String type, DishManager dm){
        // Only fills a list that is empty, copying every name the DishManager holds for that type,
        // so existing selections are kept; an unknown type changes nothing.
        switch (type){
            case "category":
                if (categoryList.size() == 0){
                    categoryList.addAll(dm.categoryName.get());
                }
                break;
            case "price":
                if (priceList.size() == 0){
                    priceList.addAll(dm.pricesName.get());
                }
                break;
            case "prepare":
                if (prepareStationList.size() == 0){
                    prepareStationList.addAll(dm.departmentName.get());
                }
                break;
        }
    }

    // Update categoryList or priceList or prepareStationList and return if is check or not
    public boolean updateFilterBy(String type, Name name){
        // Toggles the name: if present it is removed and false is returned, otherwise it is added
        // and true is returned. An unknown type returns false and changes nothing.
        switch (type){
            case "category":
                if (categoryList.contains(name)){
                    this.categoryList.remove(name);
                    return false;
                }else{
                    this.categoryList.add(name);
                    return true;
                }
            case "price":
                if (priceList.contains(name)){
                    this.priceList.remove(name);
                    return false;
                }else{
                    this.priceList.add(name);
                    return true;
                }
            case "prepare":
                if (prepareStationList.contains(name)){
                    this.prepareStationList.remove(name);
                    return false;
                }else{
                    this.prepareStationList.add(name);
                    return true;
                }
        }
        return false;
    }

    /**
     * Converts the selected Names to their getName strings, because parseDishList compares
     * printable names rather than Name objects.
     */
    private List<String> getCategories(){
        List<String > cat = new ArrayList<>();
        for (Name name: this.categoryList){
            cat.add(name.getName());
        }
        return cat;
    }

    private List<String> getPrices(){
        List<String > cat = new ArrayList<>();
        for (Name name: this.priceList){
            cat.add(name.getName());
        }
        return cat;
    }

    private List<String> getPrepareStation(){
        List<String > cat = new ArrayList<>();
        for (Name name: this.prepareStationList){
            cat.add(name.getName());
        }
        return cat;
    }

    // Filter dishList by category, price and prepare station names and return the new list
    public List<Dish> parseDishList(Context context, List<Dish> dishList, DishManager dishManager){
        List<Dish> newDish = new ArrayList<>();

        DepartmentName departmentName = dishManager.departmentName;
        CategoryName categoryName = CategoryName.getInstance(context);
        // These local string lists shadow the Name fields of the same name. If all three
        // selections are empty nothing can match, and the fallback below returns the whole input.
        List<String> categoryList = getCategories();
        List<String> priceList = getPrices();
        List<String> prepareList = getPrepareStation();

        for (Dish dish : dishList) {
            boolean isAdd = false;
            // First check if in category list
            for (Category category : dish.getListCategories()) {
                // Category names come from CategoryName.getInstance(context), whereas price and
                // department names come from the DishManager passed in.
                String name = categoryName.getPrintableName(category.getId());
                if (categoryList.contains(name)) {
                    isAdd = true;
                    newDish.add(dish);
                    // Stopping at the first match and setting isAdd skips the later checks, so a
                    // dish is added at most once and the three filters combine as OR.
                    break;
                }
            }
            // Second check if in price list
            if (!isAdd){
                for (Price price: dish.getListPrices()){
                    String name = dishManager.pricesName.getPrintableName(price.getNameId());
                    if (priceList.contains(name)){
                        isAdd = true;
                        newDish.add(dish);
                        break;
                    }
                }
            }
            // Third Check if in prepare station list
            if (!isAdd){
                for (Department department: dish.getListDepartments()){
                    String name = departmentName.getPrintableName(department.getId());
                    if (prepareList.contains(name)){
                        isAdd = true;
                        newDish.add(dish);
                        break;
                    }
                }
            }
        }
        // If nothing matched, return the original list
        if (newDish.size() == 0){
            // With no match, the caller gets back the same list object it passed in, so an empty
            // result comes back only when the input itself is empty.
            newDish = dishList;
        }
        return newDish;
    }
}
