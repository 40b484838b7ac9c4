/*
 * Computes cell sizes for a TwoWayGridView preview from a GroupPageInfo's rows, columns, spacing,
 * button height and background color, then applies them to that grid. One shared instance is
 * handed out by getCustomizeUI. setGridViewPreview and setGridHeightWidth must run before
 * setGroupPageInfo, because that call copies the row, column and spacing values at once and runs
 * calculateV2, which uses the stored grid size and writes to the grid view.
 */
package com.peldetia.android.cafe.quickOrderCustomize;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.peldetia.android.cafe.quickOrderCustomize.models.GroupPageInfo;

public class QuickOrderCustomizePreviewUI {

    public int column;
    public int row;

    private int gridHeight = 0;
    private int gridwidth = 0;
    private int widthOfView;
    private int heightOfView;
    private int spacing;
    private GroupPageInfo groupPageInfo = null;
    private TwoWayGridView gridViewPreview = null;
    private static QuickOrderCustomizePreviewUI customizeUI;
    private static Activity activity;

    private static void setContext(Activity act) {
        activity = act;
    }

    /**
     * Each call replaces the stored activity even when the instance already exists, so calculateV2
     * uses whichever caller came last.
     */
    public static QuickOrderCustomizePreviewUI getCustomizeUI(Activity act) {
        setContext(act);
        if (customizeUI == null) {
            customizeUI = new QuickOrderCustomizePreviewUI();

        }
        return customizeUI;
    }


    /**
     * With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the result equals the
     * input.
     */
    public static int getValueInPixel(Context context, int value) {
        Resources r = context.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value, r.getDisplayMetrics());
        return px;
    }

    public int getWidthOfView() {
        return widthOfView;
    }

    public int getHeightOfView() {
        return heightOfView;
    }

    public void setGridViewPreview(TwoWayGridView gridViewPreview) {
        this.gridViewPreview = gridViewPreview;
    }

    public GroupPageInfo getGroupPageInfo() {
        return groupPageInfo;
    }

    public void setGroupPageInfo(GroupPageInfo groupPageInfo) {
        this.groupPageInfo = groupPageInfo;
        setNoOfRowColumn();
        calculateV2();
    }


    public void setGridHeightWidth(int gridHeight, int gridwidth) {
        this.gridwidth = gridwidth;
        this.gridHeight = gridHeight;


    }

    /**
     * Cell width is (gridwidth - (column - 1) * spacing) / column using integer division. For
     * example, 1000 wide with 4 columns and spacing 15 gives 955 / 4 = 238. Row and column must be
     * nonzero, or the division throws ArithmeticException.
     */
    public void calculateV2() {

        int column = this.column;
        int spacing = this.spacing;
        int row = this.row;

        int widthz = gridwidth - ((column - 1) * spacing);
        int heightz = gridHeight - ((row - 1) * spacing);

        this.widthOfView = widthz / column;
        this.heightOfView = heightz / row;
        // The grid-derived height is overwritten here, and the row height comes straight from the
        // configured button height.
        this.heightOfView = getValueInPixel(activity, groupPageInfo.getHeight_of_button());

        gridViewPreview.setRowHeight(groupPageInfo.getHeight_of_button());
        gridViewPreview.setColumnWidth(widthOfView);
        gridViewPreview.setNumRows(this.row);
        gridViewPreview.setNumColumns(this.column);
        gridViewPreview.setVerticalSpacing(this.spacing);
        gridViewPreview.setHorizontalSpacing(this.spacing);
        gridViewPreview.setPadding(this.spacing, this.spacing, this.spacing, this.spacing);

        // Color.parseColor throws IllegalArgumentException if the stored color string cannot be
        // parsed.
        gridViewPreview.setBackgroundColor(Color.parseColor(groupPageInfo.getBg_color()));
    }

    /**
     * Uses the same width math as calculateV2, but takes the row height from the grid height and
     * sets no padding.
     */
    public void calculate() {
        int column = this.column;
        int spacing = this.spacing;
        int row = this.row;

        int widthz = gridwidth - ((column - 1) * spacing);
        int heightz = gridHeight - ((row - 1) * spacing);
        this.widthOfView = widthz / column;
        this.heightOfView = heightz / row;
        gridViewPreview.setRowHeight(heightOfView);
        gridViewPreview.setColumnWidth(widthOfView);
        gridViewPreview.setNumRows(this.row);
        gridViewPreview.setNumColumns(this.column);
        gridViewPreview.setVerticalSpacing(this.spacing);
        gridViewPreview.setHorizontalSpacing(this.spacing);

        gridViewPreview.setBackgroundColor(Color.parseColor(groupPageInfo.getBg_color()));
    }

    /**
     * Needs groupPageInfo set first, since the values are read from it.
     */
    public void setNoOfRowColumn() {
        this.row = groupPageInfo.getNo_of_row();
        this.column = groupPageInfo.getNo_of_column();
        this.spacing = groupPageInfo.getSpace_between_grid();
    }

/**
 * Default colors in the string form Color.parseColor accepts.
 */
public interface DefualtButtonValue {
    String btnBgColor = "#3a65ff95";
    String btnTextColor = "#000000";

}

    /**
     * Default layout values for a page or group: spacing, background color, border thickness,
     * border color and button height.
     */
    public interface DefaultPageGroupValue{
        int spacingBetweenGrid = 15;
        String pageGroupBgColor = "#ffffff";
        int thickessOfBorder = 0;
        int buttonHeight = 200;
        String pageGroupBorderColor = "#ffffff";
    }


}
