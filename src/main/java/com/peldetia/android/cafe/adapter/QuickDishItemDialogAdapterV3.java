/*
 * Feeds a grid of small text-only cells for a dialog. The type given at construction picks one of
 * three lists: 0 action buttons, 1 promotion buttons, 2 sub-categories of the data source's
 * selected master category. The constructor fills private copies of all three lists once (vConfig)
 * and then trims a leading entry (update), so later changes in the data source are not seen here.
 * getCount and getItem read only the list matching type. getView builds a cell and colours it in
 * setHeaderView, which picks colour resources from the two static mappers by each container's
 * mode.
 */
package com.peldetia.android.cafe.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;

import java.util.ArrayList;
import java.util.List;

public class QuickDishItemDialogAdapterV3 extends BaseAdapter {
    private QuickDishItemDataSourceV3 quickOrderDataSource;
    /**
     * Private copies filled by vConfig; update and getCategory remove entries only from these,
     * never from the data source's own lists.
     */
    private List<QuickDishItemDataSourceV3.Container> containerActionList = new ArrayList<>();
    private List<QuickDishItemDataSourceV3.Container> containerPromotionList = new ArrayList<>();
    private List<QuickDishItemDataSourceV3.Container> containerCategoryList = new ArrayList<>();
    /**
     * Selects the list shown: 0 actions, 1 promotions, 2 categories; any other value gives an
     * empty grid because getCount returns 0 and getItem null.
     */
    private int type;

    public QuickDishItemDialogAdapterV3(QuickDishItemDataSourceV3 quickDishItemDataSourceV3, int type) {
        this.quickOrderDataSource = quickDishItemDataSourceV3;
        this.type = type;
        // vConfig must run before update, since update trims the copies vConfig has just filled.
        vConfig();
        update();
    }

    // Negative codes map to fixed category colours, others cycle through four colours
    public static int getColorResource(int mode) {
        if (mode < 0) {
            if (mode == QuickDishItemAdapterV3.Mode.LEVEL_2)
                return R.color.category_level_2_v2;
            if (mode == QuickDishItemAdapterV3.Mode.LEVEL_1_SHORTCUT)
                return R.color.category_level_1_shortcut_v2;
            if (mode == QuickDishItemAdapterV3.Mode.LEVEL_1_CATEGORY)
                return R.color.category_level_1_category_v2;
            if (mode == QuickDishItemAdapterV3.Mode.LEVEL_1_GROUP)
                return R.color.category_level_1_group_v2;
            if (mode == QuickDishItemAdapterV3.Mode.SELECTED)
                return R.color.black_v2;
            // Any negative code that matches none of the listed modes falls back to grey.
            return R.color.grey_v2;
        } else {
            // Example: mode 6 gives 6 % 4 = 2, so holo_orange_dark; a non-negative mode always
            // gives 0 to 3, so the default label only ever acts together with case 3.
            switch (mode % 4) {
                case 0:
                    return android.R.color.holo_green_dark;
                case 1:
                    return android.R.color.holo_blue_dark;
                case 2:
                    return android.R.color.holo_orange_dark;
                default:
                case 3:
                    return android.R.color.holo_red_dark;
            }
        }
    }

    /**
     * Maps an item colour code to a resource. Codes of -200 or below give black and other codes up
     * to zero give grey; positive codes cycle through seven colours by mode % 7. Example: 9 % 7 =
     * 2 gives holo_orange_dark, while 7 or 14 land on case 0 and give grey.
     */
    public static int getItemColorResource(int mode) {
        if (mode <= 0) {
            if (mode <= -200)
                return R.color.black_v2;
            return R.color.grey_v2;
        }
        int color;
        switch ((mode) % 7) {
            case 0:
                color = R.color.grey_v2;
                break;
            default:
            case 1:
                color = android.R.color.holo_red_dark;
                break;
            case 2:
                color = android.R.color.holo_orange_dark;
                break;
            case 3:
                color = android.R.color.holo_blue_dark;
                break;
            case 4:
                color = android.R.color.holo_green_dark;
                break;
            case 5:
                color = R.color.brown;
                break;
            case 6:
                color = android.R.color.holo_purple;
                break;
        }
        return color;
    }

    /**
     * Fills all three lists whatever the type, even though only one of them is ever shown.
     */
    void vConfig() {
        containerActionList.addAll(quickOrderDataSource.listActionButton);
        containerPromotionList.addAll(quickOrderDataSource.listPromotionButton);
        getCategory();
    }

    void getCategory() {
        // A selected master index outside listCategoryName, such as -1, leaves the category list
        // empty, so a type 2 grid shows no cells.
        if (quickOrderDataSource.selectedMasterCategory < 0 || quickOrderDataSource.selectedMasterCategory >= quickOrderDataSource.listCategoryName.size())
            return;
        // Asks the data source for the grouping of the selected master and second-level category
        // with the argument 2, and takes its lViewForCategory list.
        QuickDishItemDataSourceV3.CategoryListGrouping categoryListSubGrouping = quickOrderDataSource.getSelectedListActive(quickOrderDataSource.selectedMasterCategory, quickOrderDataSource.selectedCategorySecond, 2);
        if (categoryListSubGrouping.lViewForCategory != null && categoryListSubGrouping.lViewForCategory.size() > 0) {
            containerCategoryList.addAll(categoryListSubGrouping.lViewForCategory);
            // The first entry of that list is dropped, so a grouping with a single entry yields an
            // empty grid.
            containerCategoryList.remove(0);
        }
    }

    /**
     * Only the list matching type is trimmed, and only its first entry is checked; type 2 needs
     * nothing here because getCategory already removed its first entry.
     */
    void update() {
        switch (type) {
            case 0:
                if (containerActionList != null && containerActionList.size() > 0) {
                    if (containerActionList.get(0).mode == QuickDishItemAdapterV3.Mode.GRID_ICON_ACTION)
                        containerActionList.remove(0);
                }
                break;
            case 1:
                if (containerPromotionList != null && containerPromotionList.size() > 0) {
                    // The first promotion's second content must hold an Integer, or this cast
                    // throws.
                    int categoryGrouping = (Integer) containerPromotionList.get(0).getContent2();
                    if (categoryGrouping == 1001)
                        containerPromotionList.remove(0);
                }
                break;
        }
    }


    @Override
    public int getCount() {
        switch (type) {
            case 0: {
                return containerActionList.size();
            }
            case 1: {
                return containerPromotionList.size();
            }
            case 2: {
                return containerCategoryList.size();
            }
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions and other exceptions are logged through DishManager.eventError
        // and become null, which setHeaderView draws as a blank cell.
        try {
            switch (type) {
                case 0: {
                    return containerActionList.get(position);
                }
                case 1: {
                    return containerPromotionList.get(position);
                }
                case 2: {
                    return containerCategoryList.get(position);
                }
            }
        } catch (Exception e) {
            DishManager.eventError("QuickItemAdapterV5", "getDishes has encountered " + e.getClass().getName() + ":" + e.getMessage());
            return null;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new cell is inflated on every call and the recycled view passed in is ignored, so nothing
     * from an earlier row carries over.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater vi = LayoutInflater.from(parent.getContext());
        view = vi.inflate(R.layout.show_quick_dish_grid_small_no_graphic, null);
        setHeaderView(view, position);
        return view;
    }

    private void setHeaderView(View vHeader, int position) {
        // Cleared first, so a cell whose container is missing or whose first content is not a
        // String ends up with no tag; only fully drawn cells carry their container.
        vHeader.setTag(null);
        Object object = getItem(position);
        RelativeLayout layoutCategory = vHeader.findViewById(R.id.layoutCategory);
        RelativeLayout layoutDish = vHeader.findViewById(R.id.layoutDish);
        vHeader.setVisibility(View.VISIBLE);
        if (object == null || !(object instanceof QuickDishItemDataSourceV3.Container))
            return;
        QuickDishItemDataSourceV3.Container container = (QuickDishItemDataSourceV3.Container) object;
        Object obj = container.getContent1();
        int mode = container.getMode();
        // Two families are drawn: category entries, whose colours depend on whether they are the
        // current selection, and action buttons with fixed colours; any other mode leaves the
        // inflated layout as it is.
        switch (mode) {
            case QuickDishItemAdapterV3.Mode.CATEGORY_MASTER:
            case QuickDishItemAdapterV3.Mode.SECOND_ROW_CATEGORY:
                if (obj instanceof String) {
                    layoutDish.setVisibility(View.GONE);
                    layoutCategory.setVisibility(View.VISIBLE);
                    LayoutParams params = layoutCategory.getLayoutParams();
                    // Width is set to WRAP_CONTENT so the category block sizes to its text.
                    params.width = LayoutParams.WRAP_CONTENT;
                    layoutCategory.setLayoutParams(params);
                    TextView ui_ui_txt_category_title_2 = vHeader.findViewById(R.id.textViewCategory);
                    View layoutCatContent = vHeader.findViewById(R.id.layoutCatContent);
                    int grpColor;
                    View layoutGroupCode = vHeader.findViewById(R.id.layoutGroupCode);
                    // Starts as SELECTED. The selected entry keeps it for its body and puts its
                    // own colour on the group-code strip, while an unselected entry swaps the two.
                    grpColor = QuickDishItemAdapterV3.Mode.SELECTED;
                
                    /*OPTIONS CATEGORY*/
                    if (mode == QuickDishItemAdapterV3.Mode.SECOND_ROW_CATEGORY) {
                        // A second-row entry is selected when its Integer second content equals
                        // the data source's current second category; then the strip gets LEVEL_2
                        // and the body SELECTED, otherwise the strip gets SELECTED and the body
                        // LEVEL_2.
                        int category = (Integer) container.getContent2();
                        if (category == quickOrderDataSource.getCategorySecond()) {
                            layoutGroupCode.setBackgroundResource(getColorResource(QuickDishItemAdapterV3.Mode.LEVEL_2));
                        } else {
                            layoutGroupCode.setBackgroundResource(getColorResource(QuickDishItemAdapterV3.Mode.SELECTED));
                            grpColor = QuickDishItemAdapterV3.Mode.LEVEL_2;
                        }
                    } else {
                        // For a master category the second content is its index into
                        // listCategoryMaster. The colour is that entry's item colour, with 0
                        // replaced by LEVEL_1_GROUP; an index past the list end keeps
                        // LEVEL_1_CATEGORY.
                        int index = (Integer) container.getContent2();
                        int patternColor = QuickDishItemAdapterV3.Mode.LEVEL_1_CATEGORY;
                        if (index < quickOrderDataSource.listCategoryMaster.size()) {
                            patternColor = quickOrderDataSource.listCategoryMaster.get(index).getItemColor();
                            if (patternColor == 0)
                                patternColor = QuickDishItemAdapterV3.Mode.LEVEL_1_GROUP;
                        }
                        if (index == quickOrderDataSource.selectedMasterCategory) {
                            // Positive codes are item colours and go through getItemColorResource;
                            // other codes go through getColorResource. Example: item colour 3 on
                            // an unselected index gives a SELECTED strip and a holo_blue_dark
                            // body.
                            if (patternColor > 0) {
                                layoutGroupCode.setBackgroundResource(getItemColorResource(patternColor));
                            } else {
                                layoutGroupCode.setBackgroundResource(getColorResource(patternColor));
                            }
                        } else {
                            layoutGroupCode.setBackgroundResource(getColorResource(QuickDishItemAdapterV3.Mode.SELECTED));
                            grpColor = patternColor;
                        }
                    }
                    // The same positive-or-not split as above, applied to the code grpColor ended
                    // on.
                    if (grpColor > 0) {
                        layoutCatContent.setBackgroundResource(getItemColorResource(grpColor));
                    } else {
                        layoutCatContent.setBackgroundResource(getColorResource(grpColor));
                    }
                    ui_ui_txt_category_title_2.setText((String) obj);
                    vHeader.setTag(container);
                }
                break;

            case QuickDishItemAdapterV3.Mode.CHECKOUT_ORDER:
            case QuickDishItemAdapterV3.Mode.BACK:
            case QuickDishItemAdapterV3.Mode.SAVE_ORDER:
            case QuickDishItemAdapterV3.Mode.TAKEAWAY:
            case QuickDishItemAdapterV3.Mode.FILTER:
            case QuickDishItemAdapterV3.Mode.SEARCH:
            case QuickDishItemAdapterV3.Mode.BARCODE:
            case QuickDishItemAdapterV3.Mode.DISCOUNT1:
            case QuickDishItemAdapterV3.Mode.DISCOUNT2:
            case QuickDishItemAdapterV3.Mode.TABLE_VIEW:
            case QuickDishItemAdapterV3.Mode.PENDING_LIST:
            case QuickDishItemAdapterV3.Mode.PAID_LIST:
            case QuickDishItemAdapterV3.Mode.PAYMENT:
            case QuickDishItemAdapterV3.Mode.GRID_ICON_ACTION:
            case QuickDishItemAdapterV3.Mode.MEMBERSHIP:
                // Action buttons always get a SELECTED strip and a LEVEL_1_SHORTCUT body, with the
                // string as their label.
                if (obj instanceof String) {
                    layoutDish.setVisibility(View.GONE);
                    layoutCategory.setVisibility(View.VISIBLE);
                    LayoutParams params = layoutCategory.getLayoutParams();
                    params.width = LayoutParams.WRAP_CONTENT;
                    layoutCategory.setLayoutParams(params);
                    TextView ui_ui_txt_category_title_2 = vHeader.findViewById(R.id.textViewCategory);
                    View layoutCatContent = vHeader.findViewById(R.id.layoutCatContent);
                    View layoutGroupCode = vHeader.findViewById(R.id.layoutGroupCode);
                    layoutGroupCode.setBackgroundResource(getColorResource(QuickDishItemAdapterV3.Mode.SELECTED));
                    layoutCatContent.setBackgroundResource(getColorResource(QuickDishItemAdapterV3.Mode.LEVEL_1_SHORTCUT));
                    ui_ui_txt_category_title_2.setText((String) obj);
                    vHeader.setTag(container);
                }
                break;
            default:
        }
    }
}
