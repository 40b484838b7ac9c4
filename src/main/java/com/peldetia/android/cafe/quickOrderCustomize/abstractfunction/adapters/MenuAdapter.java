/*
 * Shows the dish list of DishItemAdapter as a plain menu: it passes the superclass its own
 * anonymous MenuFunctionListener instead of the caller's. When the superclass calls
 * hideViewForMenuFunction on a row view, the listener hides the ordering controls and moves the
 * price labels to the right edge. Only item selections reach the caller's listener. getItem,
 * getView and getCount hand their work straight to DishItemAdapter.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.adapter.DishItemAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.MenuFunctionListener;
import com.welnetia.sdk.data.PriceDish;

import java.util.List;

public class MenuAdapter extends DishItemAdapter {

    public MenuAdapter(
            Context context,
            List<CategoryPriceDish> categoryPriceDishes,
            int mode,
            boolean isShowImage,
            int numOfItems,
            boolean showPrice,
            int sort,
            String divider,
            final MenuFunctionListener menuFunctionListener) {
        // The superclass gets this wrapper, not the caller's listener, so the caller's
        // hideViewForMenuFunction and getAlertDialog are never reached through this adapter. Only
        // onSelectItem is passed on.
        super(context, categoryPriceDishes, mode, isShowImage, numOfItems, showPrice, sort, divider, new MenuFunctionListener() {
            @Override
            public void onSelectItem(PriceDish priceDish) {
                //forward the selection to the given listener
                menuFunctionListener.onSelectItem(priceDish);
            }

            // Each view is looked up by id and hidden only if the row layout has it, so a layout
            // without some of these ids still works. A null row view is skipped entirely.
            @Override
            public void hideViewForMenuFunction(View v) {
                //get all view here and hide
                if (v != null) {
                    ImageView imageViewVIP = (ImageView) v.findViewById(R.id.imageViewVIP);
                    ImageView buttonComment = (ImageView) v.findViewById(R.id.buttonComment);
                    ImageView buttonSeat = (ImageView) v.findViewById(R.id.buttonSeat);
                    ImageView picOpenTime = (ImageView) v.findViewById(R.id.buttonOpen);
                    ImageView picMinus = (ImageView) v.findViewById(R.id.buttonMinus);
                    ImageView picPlus = (ImageView) v.findViewById(R.id.buttonPlus);

                    TextView textViewQty = (TextView) v.findViewById(R.id.buttonOrderQty);

                    TextView textViewPriceTag = (TextView) v.findViewById(R.id.textShowPiceName);
                    TextView textViewPriceValue = (TextView) v.findViewById(R.id.textShowPiceValue);

                    RelativeLayout relativeLayoutQty = (RelativeLayout) v.findViewById(R.id.layoutQty);


                    // The price labels are moved only when the quantity layout exists. The new
                    // LayoutParams replace every rule the row layout gave them: the tag is pinned
                    // to the parent's right edge, and the value to the right and bottom, so both
                    // sit in the corner the quantity controls used to take.
                    if (relativeLayoutQty != null) {
                        relativeLayoutQty.setVisibility(View.GONE);

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        textViewPriceTag.setLayoutParams(layoutParams);

                        RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        valueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        valueParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        textViewPriceValue.setLayoutParams(valueParams);
                    }
                    if (imageViewVIP != null) {
                        imageViewVIP.setVisibility(View.GONE);
                    }
                    if (buttonComment != null) {
                        buttonComment.setVisibility(View.GONE);
                    }
                    if (buttonSeat != null) {
                        buttonSeat.setVisibility(View.GONE);
                    }
                    if (picOpenTime != null) {
                        picOpenTime.setVisibility(View.GONE);
                    }
                    if (picMinus != null) {
                        picMinus.setVisibility(View.GONE);
                    }
                    if (textViewQty != null) {
                        textViewQty.setVisibility(View.GONE);
                    }
                    if (picPlus != null) {
                        picPlus.setVisibility(View.GONE);
                    }
                }
            }

            // The dialog passed in is ignored, so the superclass's dialog hook has no effect for
            // this adapter.
            @Override
            public void getAlertDialog(AlertDialog ad) {
            }

        });
    }

    /**
     * These overrides add no behaviour: positions, rows and count are exactly those of
     * DishItemAdapter.
     */
    public Object getItem(int position) {
        return super.getItem(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        return super.getView(position, convertView, parent);
    }

    public int getCount() {
        return super.getCount();
    }
}
