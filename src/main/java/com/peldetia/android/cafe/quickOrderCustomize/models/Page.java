/*
 * Models one named page of menu buttons with the same JSON shape as Group: a name, an optional
 * GroupPageInfo under "info" and an array of Items under "itemsList". toJSON writes the info block
 * before the item array, and fromJSON builds each entry through Items.fromJSON. The item list is
 * created lazily in its getter, so readers never get null, even after the list is set to null.
 */
package com.peldetia.android.cafe.quickOrderCustomize.models;

import com.welnetia.sdk.data.AbstractJSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page extends AbstractJSON implements Serializable {


    public interface KEY {
        String PAGE_NAME = "name";
        String PAGE_ITEM_LIST = "itemsList";
        String PAGE_INFO = "info";
    }

    private String page_name;
    private List<Items> pageItemsList;
    private GroupPageInfo page_info;

    public Page() {

    }

    public Page(String page_name, List<Items> pageItemsList) {
        this.page_name = page_name;
        this.pageItemsList = pageItemsList;
    }

    public Page(JSONObject object) throws JSONException {
        super(object);
    }

    public GroupPageInfo getPage_info() {
        return page_info;
    }

    public void setPage_info(GroupPageInfo page_info) {
        if (this.page_info == null)
            this.page_info = new GroupPageInfo();
        this.page_info = page_info;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject pageObj = new JSONObject();
        pageObj.put(KEY.PAGE_NAME, this.page_name);
        if (this.getPage_info() != null)
            pageObj.put(KEY.PAGE_INFO, this.getPage_info().toJSON());
        JSONArray jsonArray = new JSONArray();
        // getPageItemsList creates an empty list when none is set, so itemsList is always written,
        // possibly as an empty array.
        if (this.getPageItemsList() != null) {
            for (Items item : this.getPageItemsList()) {
                jsonArray.put(item.toJSON());
            }
        }
        pageObj.put(KEY.PAGE_ITEM_LIST, jsonArray);
        return pageObj;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        // The name key is required; a missing key throws JSONException before info or items are
        // read.
        this.page_name = jsonObject.getString(KEY.PAGE_NAME);
        if (jsonObject.has(KEY.PAGE_INFO)) {
            JSONObject tempObject = jsonObject.getJSONObject(KEY.PAGE_INFO);

            GroupPageInfo info = new GroupPageInfo(tempObject);
            this.setPage_info(info);

        }

        // An absent key keeps the current list, while a non-array value sets it to null, which is
        // replaced by an empty list on the next read. Each element must be a JSON object.
        if (jsonObject.has(KEY.PAGE_ITEM_LIST)) {
            JSONArray jsonArray = jsonObject.optJSONArray(KEY.PAGE_ITEM_LIST);
            if (jsonArray != null) {
                List<Items> items = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Items itemObj = new Items();
                    itemObj.fromJSON(object);
                    items.add(itemObj);
                }
                this.setPageItemsList(items);
            } else {
                this.setPageItemsList(null);
            }
        }
    }

    public List<Items> getPageItemsList() {
        if (this.pageItemsList == null) {
            this.pageItemsList = new ArrayList<>();
        }
        return pageItemsList;
    }

    /**
     * The argument replaces the stored list, null included; getPageItemsList recreates an empty
     * list on its next access.
     */
    public void setPageItemsList(List<Items> pageItemsList) {
        if (this.pageItemsList == null) {
            this.pageItemsList = new ArrayList<>();
        }
        this.pageItemsList = pageItemsList;
    }

    /**
     * Follows the same replace-at-position rule as Group.addGroupItem: on a non-empty list the
     * item at pos is swapped out, e.g. [A, B] with pos 0 gives [X, B]. On an empty list pos must
     * be 0.
     */
    public void addPageItem(Items item, int pos) {

        if (this.pageItemsList == null) {
            this.setPageItemsList(new ArrayList<Items>());
        }
        if (getPageItemsList().size() != 0)
            getPageItemsList().remove(pos);//To Replace the Existing Item with the new one
        getPageItemsList().add(pos, item);
    }

    public String getPage_name() {
        return page_name;
    }

    public void setPage_name(String page_name) {
        this.page_name = page_name;
    }
}
