/*
 * Holds a category name paired with an int position as plain mutable fields with getters and
 * setters, and checks neither value.
 */
package com.peldetia.android.cafe.selfOrder.model;

public class CateViewData {
    private String cateName;
    private int position;

    public CateViewData(String cateName, int position){
        this.cateName=cateName;
        this.position=position;
    }

    public String getCateName() {
        return cateName;
    }

    public void setCateName(String cateName) {
        this.cateName = cateName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
