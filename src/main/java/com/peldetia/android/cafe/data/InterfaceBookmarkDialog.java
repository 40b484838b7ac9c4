package com.peldetia.android.cafe.data;

import android.app.Activity;

import com.peldetia.android.cafe.manager.BookmarkManager;

/**
 * A screen or adapter that shows the bookmark (online order) icon and can host the bookmark
 * dialog. BookmarkManager hands itself over while its dialog is open and clears it on close.
 */
public interface InterfaceBookmarkDialog {

    void setBookmarkManager(BookmarkManager bookmarkManager);

    /**
     * Returns the manager whose dialog is open, or null when there is none.
     */
    BookmarkManager getBookmarkManager();

    void setBookmark(Activity activity);

    void refreshBookmark();
}
