/*
 * Models one named group of menu buttons: a name, an ordered list of Items and an optional
 * GroupPageInfo layout block, converted to and from a JSON object. toJSON nests each item's own
 * toJSON output in an array and the layout block's output under "info". fromJSON rebuilds them
 * through Items.fromJSON and the GroupPageInfo JSON constructor. The item list is created lazily
 * by its getter, so callers reading it never get null.
 */
package com.peldetia.android.cafe.quickOrderCustomize.models;

import com.welnetia.sdk.data.AbstractJSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group extends AbstractJSON implements Serializable {


    /**
     * These key strings are the same as Page's KEY, so a group and a page share one JSON shape.
     */
    public interface KEY {
        String GROUP_NAME = "name";
        String GROUP_ITEM_LIST = "itemsList";
        String GROUP_INFO = "info";
    }

    private String group_name;
    private List<Items> groupItemsList;
    private GroupPageInfo group_info;


    public Group() {
    }

    public Group(String group_name, List<Items> groupItemsList) {
        this.group_name = group_name;
        this.groupItemsList = groupItemsList;
    }

    public Group(JSONObject object) throws JSONException {
        super(object);
    }

    /**
     * On a non-empty list this replaces the item at pos, e.g. [A, B, C] with pos 1 becomes [A, X,
     * C], and pos must be below the size or remove throws. On an empty list it only inserts, so
     * pos must then be 0.
     */
    public void addGroupItem(Items item, int pos) {
        if (this.groupItemsList == null) {
            this.setGroupItemsList(new ArrayList<Items>());
        }
        if (getGroupItemsList().size() != 0)
            getGroupItemsList().remove(pos);//To Replace the Existing Item with the new one
        getGroupItemsList().add(pos, item);
    }

    public GroupPageInfo getGroup_info() {

        return group_info;
    }

    public void setGroup_info(GroupPageInfo group_info) {
        if (group_info == null)
            this.group_info = new GroupPageInfo();
        this.group_info = group_info;
    }

    /**
     * Creates and stores an empty list on first access, so toJSON always writes an itemsList
     * array, empty if no items were added.
     */
    public List<Items> getGroupItemsList() {
        if (this.groupItemsList == null) {
            this.setGroupItemsList(new ArrayList<Items>());
        }
        return groupItemsList;
    }

    public void setGroupItemsList(List<Items> groupItemsList) {
        this.groupItemsList = groupItemsList;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject groupobj = new JSONObject();
        groupobj.put(KEY.GROUP_NAME, this.group_name);
        JSONArray jsonArray = new JSONArray();

        if (this.getGroupItemsList() != null) {
            for (Items item : this.getGroupItemsList()) {
                jsonArray.put(item.toJSON());
            }
        }
        groupobj.put(KEY.GROUP_ITEM_LIST, jsonArray);
        if (this.getGroup_info() != null)
            groupobj.put(KEY.GROUP_INFO, this.getGroup_info().toJSON());
        return groupobj;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        // The name key is required: getString throws JSONException when it is missing, before info
        // or items are read.
        this.group_name = jsonObject.getString(KEY.GROUP_NAME);
        if (jsonObject.has(KEY.GROUP_INFO)) {
            JSONObject tempObject = jsonObject.getJSONObject(KEY.GROUP_INFO);

            GroupPageInfo info = new GroupPageInfo(tempObject);
            this.setGroup_info(info);

        }
        // An absent key leaves the current list untouched, while a key whose value is not an array
        // sets it to null, which the getter later turns into an empty list. Every array element
        // must be a JSON object or getJSONObject throws.
        if (jsonObject.has(KEY.GROUP_ITEM_LIST)) {
            JSONArray jsonArray = jsonObject.optJSONArray(KEY.GROUP_ITEM_LIST);
            if (jsonArray != null) {
                List<Items> items = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Items itemObj = new Items();
                    itemObj.fromJSON(object);
                    items.add(itemObj);
                }
                this.setGroupItemsList(items);
            } else {
                this.setGroupItemsList(null);
            }
        }


    }


}
