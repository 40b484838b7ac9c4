/*
 * Builds the cells of a page-preview grid from a list of Items, where the item's tag decides
 * whether a cell is an "add" button or a styled data cell. Data cells take their size from the
 * preview UI object. They then get colours, HTML or plain text, a text size, a decoded image and
 * an optional border, and the image and text block are placed by image-size and alignment codes.
 * The list passed in is kept and changed in place. Only resetitems and deletAllItems call
 * notifyDataSetChanged, so after addItems, editItemsByPosition or deleteItemsByPos the caller must
 * refresh the grid. A tap on an add cell is forwarded to the hosting activity when it is one of
 * two known activity types.
 */
package com.peldetia.android.cafe.quickOrderCustomize.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.quickOrderCustomize.QuickOrderCustomizationActivity;
import com.peldetia.android.cafe.quickOrderCustomize.QuickOrderCustomizePreviewUI;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.utils.EncodeDecodeImage;

import java.util.ArrayList;
import java.util.List;

public class PagePreviewGridAdapter extends BaseAdapter {
    /**
     * View type codes returned by getItemViewType: 0 for items whose tag is exactly "add", 1 for
     * all others.
     */
    private static final int VIEW_TYPE_ADD = 0;
    private static final int VIEW_TYPE_DATA = 1;
    private List<Items> pageItemsList;
    Activity activity;
    /**
     * Function name compared, ignoring case, against each data item to decide which cell shows the
     * star icon.
     */
    String defaultPage;
    /**
     * Source of the cell width and height, and of the optional group border settings.
     */
    QuickOrderCustomizePreviewUI customizeUI;

    public PagePreviewGridAdapter(Activity activity, List<Items> pageItemsList, QuickOrderCustomizePreviewUI customizeUI) {
        this.pageItemsList = new ArrayList<Items>();
        this.activity = activity;
        // The caller's own list reference is stored, so changes made here also appear in that
        // list, and the caller's changes appear here.
        this.pageItemsList = pageItemsList;
        this.customizeUI = customizeUI;
    }

    public void setDefaultPage(String defaultPage) {
        this.defaultPage = defaultPage;
    }

    public String getDefaultPage() {
        return defaultPage;
    }

    /**
     * A null argument clears the list currently held, which is also the caller's last list. Any
     * other value replaces the reference. Both paths redraw the grid.
     */
    public void resetitems(List<Items> pageItemsList) {

        if (pageItemsList == null) {
            this.pageItemsList.clear();
        } else {
            this.pageItemsList = pageItemsList;
        }
        notifyDataSetChanged();
    }

    /**
     * Inserts at position and shifts later items; position must be between 0 and size inclusive.
     * The grid is not refreshed here.
     */
    public void addItems(Items items, int position) {
        pageItemsList.add(position, items);
    }

    /**
     * Replaces the entry at pos by removing and then inserting, so pos must be an existing index.
     * The grid is not refreshed here.
     */
    public void editItemsByPosition(Items items, int pos) {
        Log.d("===ite", String.valueOf(items.getTextSize()));
        pageItemsList.remove(pos);
        pageItemsList.add(pos, items);
    }

    /**
     * Removes the entry at pos and shifts later items down; pos must be an existing index. The
     * grid is not refreshed here.
     */
    public void deleteItemsByPos(int pos) {
        pageItemsList.remove(pos);
    }

    public void deletAllItems() {
        pageItemsList.clear();
        notifyDataSetChanged();

    }

    public int getCount() {
        return pageItemsList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids move whenever items are inserted or removed before them.
        return position;
    }

    @Override
    public Object getItem(int position) {

        return pageItemsList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The comparison is exact and case-sensitive, so "Add" counts as a data item. The tag must
        // be non-null, or compareTo throws.
        if (pageItemsList.get(position).getTag().compareTo("add") == 0) {
            return VIEW_TYPE_ADD;
        } else {
            return VIEW_TYPE_DATA;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Items item = (Items) getItem(position);
        int viewType = getItemViewType(position);
        // A new view is inflated on every call and convertView is never reused, so state set on
        // one cell, such as the star, never carries over to another position.
        switch (viewType) {
            case VIEW_TYPE_ADD:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_quick_order_customize_page, parent, false);
                initViewForAddItem(item, convertView, position);
                break;
            case VIEW_TYPE_DATA:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_quick_order_preview, parent, false);
                initViewForItems(item, convertView);
                break;
        }
        return convertView;
    }

    private void initViewForAddItem(final Items items, final View convertView, final int position) {
        RelativeLayout rl_parent = (RelativeLayout) convertView.findViewById(R.id.parent);
        RelativeLayout rl_main = (RelativeLayout) convertView.findViewById(R.id.ll_main);
        TextView btn_page = (TextView) convertView.findViewById(R.id.btn_page);
        // Gives the add cell the same fixed width and height as data cells, taken from
        // customizeUI.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(customizeUI.getWidthOfView(), customizeUI.getHeightOfView());
        rl_main.setLayoutParams(params);
        convertView.setTag(items);
        // The tap is forwarded as onItemClick(null, cell, position, 0). When the activity is
        // neither of the two types, no listener is set and the button does nothing.
        if (activity instanceof QuickOrderCustomizationActivity) {
            btn_page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((QuickOrderCustomizationActivity) activity).onItemClick(null, convertView, position, 0);
                }
            });
        } else if (activity instanceof BrowseQuick) {
            btn_page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BrowseQuick) activity).onItemClick(null, convertView, position, 0);
                }
            });

        }

    }

    private void applyHtmlToText(TextView txt, String content) {
        txt.setText(Html.fromHtml(content));
    }

    private void initViewForItems(final Items items, final View convertView) {
        RelativeLayout rl_parent = (RelativeLayout) convertView.findViewById(R.id.parent);
        RelativeLayout rl_main = (RelativeLayout) convertView.findViewById(R.id.ll_main);
        RelativeLayout rl_main2 = (RelativeLayout) convertView.findViewById(R.id.ll_main2);
        RelativeLayout rl_text = (RelativeLayout) convertView.findViewById(R.id.ll_text1);
        ImageView iv_img = (ImageView) convertView.findViewById(R.id.img);
        TextView tv_function_name = (TextView) convertView.findViewById(R.id.tv_function_name);
        // The star shows when defaultPage is non-empty and equals the function name ignoring case.
        // For example, "Menu" matches "menu". The function name must be non-null.
        if (!TextUtils.isEmpty(defaultPage) && (defaultPage.toLowerCase().toString().compareTo(items.getFunction_name().toLowerCase().toString()) == 0)) {
            System.out.println(defaultPage);
            System.out.println("==" + items.getFunction_name());
            convertView.findViewById(R.id.iv_star).setVisibility(View.VISIBLE);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(customizeUI.getWidthOfView(), customizeUI.getHeightOfView());
        rl_main.setLayoutParams(params);
        // Color.parseColor throws on a string it cannot parse, so bg_color and text_color must be
        // in a form it accepts, such as "#RRGGBB".
        rl_main2.setBackgroundColor(Color.parseColor(items.getBg_color()));
        tv_function_name.setTextColor(Color.parseColor(items.getText_color()));

        // Stored HTML text takes precedence over the function name; the function name is only a
        // fallback when the text is empty.
        if (!TextUtils.isEmpty(items.getText()))
            applyHtmlToText(tv_function_name, items.getText());
        else
            tv_function_name.setText(items.getFunction_name());

        // The size is read as scale-independent pixels (sp).
        tv_function_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, items.getTextSize());
        // The bitmap is decoded and set before the empty-image check, and the check below hides
        // the view when there is no image data.
        iv_img.setImageBitmap(EncodeDecodeImage.decodeImage(items.getImg_base_64()));
        applyBorderConfig(convertView, rl_main);

        if (TextUtils.isEmpty(items.getImg_base_64())) {
            // no image: hide it and center the text
            iv_img.setVisibility(View.GONE);
            // The text block wraps its content, is centred in the cell, and has spacing_text as
            // its margin on all four sides.
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.CENTER_IN_PARENT);
            params1.setMargins(
                    items.getSpacing_text(), items.getSpacing_text(), items.getSpacing_text(), items.getSpacing_text());
            rl_text.setLayoutParams(params1);

        } else {
            setImage(items, iv_img, rl_text);
        }

        convertView.setTag(items);
    }

    /**
     * Image-size code 3 makes the image fill the cell minus its margins, with the text centred on
     * top of it. Otherwise the alignment code 0 to 3 places a square image on one side and the
     * text beside it. Any other alignment code leaves the layout params inflated from XML.
     */
    private void setImage(final Items items, ImageView iv_img, RelativeLayout rl_text) {

        int textSpace = items.getSpacing_text();

        if (items.getImageSize() == 3) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(items.getSpacing_image(), items.getSpacing_image(), items.getSpacing_image(), items.getSpacing_image());

            iv_img.setLayoutParams(params);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.CENTER_IN_PARENT);
            params1.setMargins(textSpace, textSpace, textSpace, textSpace);
            rl_text.setLayoutParams(params1);
        } else {
            //if Image Align Layout - left
            if (items.getAlign_layout() == 0) {
                RelativeLayout.LayoutParams parms2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The text fills the space to the right of the image. RIGHT_OF uses the image
                // view's id, so that view needs an id in the layout.
                parms2.addRule(RelativeLayout.RIGHT_OF, iv_img.getId());
                parms2.setMargins(textSpace, textSpace, textSpace, textSpace);
                rl_text.setLayoutParams(parms2);

                // The square side is derived from the cell height, not its width, and the image is
                // centred vertically.
                RelativeLayout.LayoutParams param = getImagelayputParams(items.getImageSize(), customizeUI.getHeightOfView());
                param.addRule(RelativeLayout.CENTER_VERTICAL);
                param.setMargins(items.getSpacing_image(), items.getSpacing_image(), items.getSpacing_image(), items.getSpacing_image());
                iv_img.setLayoutParams(param);

            }

            //if Image Align Layout - top

            if (items.getAlign_layout() == 2) {

                RelativeLayout.LayoutParams parms2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The text sits below the image, and the image is centred horizontally at the top.
                parms2.addRule(RelativeLayout.BELOW, iv_img.getId());
                parms2.addRule(RelativeLayout.CENTER_IN_PARENT);
                parms2.setMargins(textSpace, textSpace, textSpace, textSpace);
                rl_text.setLayoutParams(parms2);


                RelativeLayout.LayoutParams param = getImagelayputParams(items.getImageSize(), customizeUI.getHeightOfView());
                param.addRule(RelativeLayout.ALIGN_TOP);
                param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                param.setMargins(items.getSpacing_image(), items.getSpacing_image(), items.getSpacing_image(), items.getSpacing_image());
                iv_img.setLayoutParams(param);

            }


            //if Image Align Layout - right

            if (items.getAlign_layout() == 1) {
                // Only in this case does the text block wrap its content; it sits left of an image
                // pinned to the right edge.
                RelativeLayout.LayoutParams parms2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parms2.addRule(RelativeLayout.LEFT_OF, iv_img.getId());
                parms2.setMargins(textSpace, textSpace, textSpace, textSpace);
                rl_text.setLayoutParams(parms2);


                RelativeLayout.LayoutParams param = getImagelayputParams(items.getImageSize(), customizeUI.getHeightOfView());
                param.addRule(RelativeLayout.CENTER_VERTICAL);
                param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                param.setMargins(items.getSpacing_image(), items.getSpacing_image(), items.getSpacing_image(), items.getSpacing_image());
                iv_img.setLayoutParams(param);
            }

            //if Image Align Layout - Bottom
            if (items.getAlign_layout() == 3) {
                RelativeLayout.LayoutParams parms2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The text fills the space above an image pinned to the bottom edge and centred
                // horizontally.
                parms2.addRule(RelativeLayout.ABOVE, iv_img.getId());
                parms2.setMargins(textSpace, textSpace, textSpace, textSpace);
                rl_text.setLayoutParams(parms2);


                RelativeLayout.LayoutParams param = getImagelayputParams(items.getImageSize(), customizeUI.getHeightOfView());
                param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                param.setMargins(items.getSpacing_image(), items.getSpacing_image(), items.getSpacing_image(), items.getSpacing_image());

                iv_img.setLayoutParams(param);
            }
        }
    }

    /**
     * Returns a square of side parentSize / 3 for code 0, parentSize / 2 for code 1, and
     * parentSize for codes 2 and 3. For a parentSize of 300 these are 100, 150 and 300. Integer
     * division truncates, so 301 / 3 gives 100. Any other code gives a 0 by 0 square.
     */
    public static RelativeLayout.LayoutParams getImagelayputParams(int imageSize, int parentSize) {
        int sizeOfImage = 0;
        switch (imageSize) {
            case 0:
                sizeOfImage = parentSize / 3;
                break;
            case 1:
                sizeOfImage = parentSize / 2;
                break;
            case 2:
            case 3:
                sizeOfImage = parentSize;
                break;
        }
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(sizeOfImage, sizeOfImage);
        return param;
    }

    /**
     * Does nothing when no group page info exists, so the cell keeps the background from its
     * layout.
     */
    private void applyBorderConfig(View view, RelativeLayout rl_main) {
        if (customizeUI.getGroupPageInfo() != null) {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);

            // The configured thickness is converted to pixels. The same width is used as padding
            // on rl_main, so the content stays inside the stroke drawn on the cell background.
            int borderwidth = QuickOrderCustomizePreviewUI.getValueInPixel(activity, customizeUI.getGroupPageInfo().getThickness_of_border());
            rl_main.setPadding(borderwidth, borderwidth, borderwidth, borderwidth);
            gd.setStroke(borderwidth, Color.parseColor(customizeUI.getGroupPageInfo().getBorder_color()));
            view.setBackground(gd);
        }

    }
}
