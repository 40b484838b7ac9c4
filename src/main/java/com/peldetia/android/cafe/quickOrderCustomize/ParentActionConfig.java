package com.peldetia.android.cafe.quickOrderCustomize;

import android.app.AlertDialog;

import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.peldetia.android.cafe.quickOrderCustomize.adapter.PagePreviewGridAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.models.Group;
import com.peldetia.android.cafe.quickOrderCustomize.models.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder for two stacks: the pages opened through goto-page actions, and the nested
 * group dialogs currently on screen. The last element of each list is the most recent entry.
 */
public class ParentActionConfig {

    private static ParentActionConfig parentActionConfig;

    List<Page> parentPageList = new ArrayList<>();//direct child of root parent page list

    public int getGroupContainerCount() {
        return groupContainers.size();
    }


    public static class GroupParentActionContainer {
        public AlertDialog alertDialog;
        public TwoWayGridView twoWayGridView;
        public PagePreviewGridAdapter adapter;
        public Group group;

        public GroupParentActionContainer(AlertDialog alertDialog, TwoWayGridView twoWayGridView, PagePreviewGridAdapter adapter, Group group) {
            this.alertDialog = alertDialog;
            this.twoWayGridView = twoWayGridView;
            this.adapter = adapter;
            this.group = group;
        }
    }
    List<GroupParentActionContainer> groupContainers = new ArrayList<>();

    /**
     * Lazy singleton with no synchronization. Call it from the UI thread only, or two threads
     * could each create an instance.
     */
    public static ParentActionConfig getInstance() {
        if (parentActionConfig == null) {
            parentActionConfig = new ParentActionConfig();
        }
        return parentActionConfig;
    }

    //adding on child page goto page action
    public void addPageToList(Page page) {
       parentPageList.add(page);
    }

    //on new activity clear list
    public void clearPageList(){
        parentPageList.clear();
    }

    //this will return the back page of the root activity or recent number of page goto pagge
    public Page getLastPageFromList(){
        // Returns null on an empty list, so callers must treat null as "no back page".
        if(parentPageList.size()>0){
            return parentPageList.get(parentPageList.size() - 1);
        }else {
            return null;
        }
    }
    public int pageListCount(){
        return parentPageList.size();
    }

    public void removeLastPageFromList(){
        if(parentPageList.size()>0){
            parentPageList.remove(parentPageList.size() - 1);
        }
    }

    //adding group dialog container for multiadding for nested dialog called
    public void addGroupDialog(GroupParentActionContainer groupParentActionContainer){
        groupContainers.add(groupParentActionContainer);
    }

    //this will dismiss all nested group dialogs and clear the list
    public void groupReturnHome() {
        // Every dialog is dismissed before the list is cleared, so no open dialog is left without
        // a reference to dismiss it.
        if (groupContainers.size() > 0) {
            for (GroupParentActionContainer groupParentActionContainer: groupContainers) {
                groupParentActionContainer.alertDialog.dismiss();
            }
            groupContainers.clear();
        }
    }

//this will return direct parent which is currently active and also remove the reference dialog with hirechacy.
    public GroupParentActionContainer groupReturnParent() {
        GroupParentActionContainer directParentContainer = null;
        GroupParentActionContainer liveDialogContainer = null;

        // With one dialog open, that dialog is dismissed and null is returned. With three open,
        // index 2 is dismissed and the container at index 1 is returned. An empty list returns
        // null and dismisses nothing.
        if (groupContainers.size() > 0) {
            if (groupContainers.size() >= 2) {
                // Getting the second to last element
                directParentContainer = groupContainers.get(groupContainers.size() - 2);
            }

            // Dismissing the last element
            liveDialogContainer = groupContainers.get(groupContainers.size() - 1);
            liveDialogContainer.alertDialog.dismiss();

            groupContainers.remove(groupContainers.size() - 1); // Removing the last element
        }

        return directParentContainer;
    }


    //this will close all group nested dialog
    public void  groupCloseParent(){
        if (groupContainers.size() > 0) {
            for (GroupParentActionContainer groupParentActionContainer: groupContainers) {
                groupParentActionContainer.alertDialog.dismiss();
            }
           groupContainers.clear();
        }
    }

/**
 * Drops both lists without dismissing any dialog. Any dialog still showing stays on screen but is
 * no longer tracked.
 */
public void   resetAll(){
        parentPageList.clear();
        groupContainers.clear();
}
}
