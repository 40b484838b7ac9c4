/*
 * Keeps one app-wide stack of open menu AlertDialogs, filled through addAlertDialog. Nested menus
 * can be closed all at once, or one level back.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ParentActionConfigMenuDialog {
    List<AlertDialog> alertDialogList = new ArrayList<>();
    private static ParentActionConfigMenuDialog parentActionConfigMenuDialog;

    public static ParentActionConfigMenuDialog getInstance() {
        if (parentActionConfigMenuDialog == null) {
            parentActionConfigMenuDialog = new ParentActionConfigMenuDialog();
        }
        return parentActionConfigMenuDialog;
    }

    public void addAlertDialog(AlertDialog alertDialog) {
        alertDialogList.add(alertDialog);
    }

    public void clear() {
        alertDialogList.clear();
    }

    public void menuReturnHome() {
        for (AlertDialog alertDialog : alertDialogList) {
            // Each registered dialog is dismissed first, and only then is the list emptied.
            alertDialog.dismiss();
        }
        clear();
    }

    public void menuReturnParent() {
        // An empty stack does nothing. Otherwise the most recently added dialog is dismissed and
        // removed from the list.
        if (alertDialogList.size() > 0) {
            AlertDialog alertDialog = alertDialogList.get(alertDialogList.size() - 1);
            alertDialog.dismiss();
            alertDialogList.remove(alertDialog);
        }


    }
}
