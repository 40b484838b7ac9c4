/*
 * Plain holder for one navigation entry: a title, an icon int, a counter, and header, visibility
 * and checked flags. The shorter constructors default to a non-header entry with counter 0 that is
 * visible.
 */
package com.peldetia.android.cafe.v1.adapter;

public class NavigationItemAdapter {
    public String title;
    public int icon;
    public int counter;
    public boolean isHeader = false;
    public boolean isVisible = true;
    public boolean checked = false;

    public NavigationItemAdapter(String title, int icon) {
        this(title, icon, false);
    }

    public NavigationItemAdapter(String title, int icon, boolean isHeader) {
        this(title, icon, isHeader, 0, true);
    }

    /**
     * The visible argument is stored in isVisible.
     */
    public NavigationItemAdapter(String title, int icon, boolean isHeader, int counter, boolean visible) {
        this.title = title;
        this.icon = icon;
        this.isHeader = isHeader;
        this.counter = counter;
        this.isVisible = visible;
    }
}
