/*
 * Holds the layout settings that a Group or Page stores under its "info" key: a name, an image,
 * row and column counts, grid spacing, background and border colours and border thickness.
 * fromJSON and toJSON use the same nine keys, so an object written by toJSON reads back through
 * fromJSON when all its string fields are set.
 */
package com.peldetia.android.cafe.quickOrderCustomize.models;

import com.welnetia.sdk.data.AbstractJSON;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupPageInfo extends AbstractJSON implements Serializable {

    public interface KEY {
        String GROUP_NAME = "group_name";
        String GROUP_IMAGE = "group_image";
        String NO_OF_LINES = "no_of_lines";
        String NO_OF_ROW = "no_of_row";
        String NO_OF_COLUMN = "no_of_column";
        String SPACE_BETTWEN_GRID = "space_between_grid";
        String BG_COLOR = "bg_color";
        String THICKNESS_OF_BORDER = "thickness_of_border";
        String BORDER_COLOR = "border_color";
    }

    /**
     * This name is separate from the owning Group or Page name; fromJSON reads it from the
     * group_name key, not from the owner's name key.
     */
    private String group_name;

    public GroupPageInfo(JSONObject object) throws JSONException {
        super(object);
    }

    public GroupPageInfo() {
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    private String group_image;
    private int no_of_row;
    /**
     * Read and written under the no_of_lines key in both fromJSON and toJSON, since KEY has no
     * entry named for button height.
     */
    private int height_of_button;
    private int no_of_column;
    private int space_between_grid;
    private String bg_color;
    private int thickness_of_border;
    private String border_color;

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        // Every key is required: getString and getInt throw JSONException on the first key that is
        // missing or cannot be read as the expected type. Fields read before that key are already
        // overwritten when it throws.
        this.group_name = jsonObject.getString(KEY.GROUP_NAME);
        this.group_image = jsonObject.getString(KEY.GROUP_IMAGE);
        this.height_of_button = jsonObject.getInt(KEY.NO_OF_LINES);
        this.no_of_row = jsonObject.getInt(KEY.NO_OF_ROW);
        this.no_of_column = jsonObject.getInt(KEY.NO_OF_COLUMN);
        this.space_between_grid = jsonObject.getInt(KEY.SPACE_BETTWEN_GRID);
        this.bg_color = jsonObject.getString(KEY.BG_COLOR);
        this.thickness_of_border = jsonObject.getInt(KEY.THICKNESS_OF_BORDER);
        this.border_color = jsonObject.getString(KEY.BORDER_COLOR);
    }

    @Override
    public JSONObject toJSON() throws JSONException {

        // JSONObject.put drops a key whose value is null, so a null group_name, group_image,
        // bg_color or border_color is left out here, and fromJSON then rejects the result. Int
        // fields always appear, as 0 when never set.
        JSONObject object = new JSONObject();
        object.put(KEY.GROUP_NAME, this.group_name);
        object.put(KEY.GROUP_IMAGE, this.group_image);
        object.put(KEY.NO_OF_LINES, this.height_of_button);
        object.put(KEY.NO_OF_ROW, this.no_of_row);
        object.put(KEY.NO_OF_COLUMN, this.no_of_column);
        object.put(KEY.SPACE_BETTWEN_GRID, this.space_between_grid);
        object.put(KEY.BG_COLOR, this.bg_color);
        object.put(KEY.THICKNESS_OF_BORDER, this.thickness_of_border);
        object.put(KEY.BORDER_COLOR, this.border_color);
        return object;
    }

    public int getNo_of_row() {
        return no_of_row;
    }

    public void setNo_of_row(int no_of_row) {
        this.no_of_row = no_of_row;
    }

    public String getGroup_image() {
        return group_image;
    }

    public void setGroup_image(String group_image) {
        this.group_image = group_image;
    }

    public int getHeight_of_button() {
        return height_of_button;
    }

    public void setHeight_of_button(int height_of_button) {
        this.height_of_button = height_of_button;
    }

    public int getNo_of_column() {
        return no_of_column;
    }

    public void setNo_of_column(int no_of_column) {
        this.no_of_column = no_of_column;
    }

    public int getSpace_between_grid() {
        return space_between_grid;
    }

    public void setSpace_between_grid(int space_between_grid) {
        this.space_between_grid = space_between_grid;
    }

    public String getBg_color() {
        return bg_color;
    }

    public void setBg_color(String bg_color) {
        this.bg_color = bg_color;
    }

    public int getThickness_of_border() {
        return thickness_of_border;
    }

    public void setThickness_of_border(int thickness_of_border) {
        this.thickness_of_border = thickness_of_border;
    }

    public String getBorder_color() {
        return border_color;
    }

    public void setBorder_color(String border_color) {
        this.border_color = border_color;
    }
}
