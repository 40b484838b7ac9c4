/*
 * Shows a mixed list in which String entries render as section headers and PriceDish entries
 * render as dish rows with image, name, description, price, chef badge, a checked mark and a
 * quantity stepper. setData supplies the list, and getView binds each position into a recycled row
 * through a ViewHolder. The last row gets an extra blank spacer sized by getBlankSpace. Each
 * dish's pending quantity lives in the PriceDish tag, so it survives row recycling. Add presses
 * and row taps go to the one registered SOMenuListAdapterListener.
 */
package com.peldetia.android.cafe.selfOrder.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.selfOrder.SelfOrderHelper;
import com.peldetia.android.cafe.selfOrder.util.DisplayTools;
import com.peldetia.android.cafe.updateApp.tracking.Logging;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.PriceDish;

import java.util.ArrayList;
import java.util.List;

public class SOMenuListAdapter extends BaseAdapter
{
    public static final String TAG = "SOMenuListAdapter";
    /**
     * Raw list whose entries may be header Strings, PriceDish items or null; while it is null
     * getCount returns 0, so getView is never asked for a row.
     */
    private ArrayList mDataList;
    private Context mContext;
    private DishManager mDishManager;

    /**
     * Only one listener is held; click handlers check it for null before calling it.
     */
    private SOMenuListAdapterListener mListener;

    /**
     * Replaces any earlier listener rather than adding to a list; passing null stops callbacks.
     */
    public void addSOMenuListAdapterListener(SOMenuListAdapterListener listener){
        mListener = listener;
    }

    /**
     * The context must be an Activity, because getView and getBlankSpace cast it to inflate rows
     * and reach the window.
     */
    public SOMenuListAdapter(Context context)
    {
        mContext = context;
        mDishManager = DishManager.getInstance();
    }

    /**
     * Keeps the given list reference itself, then asks the list view to rebind all visible rows.
     */
    public void setData(ArrayList data)
    {
        mDataList = data;
        notifyDataSetChanged();
    }

    /**
     * Subtracts the margins and the height of the final grid row from the content height, where
     * the row count is the size of the last entry of SelfOrderHelper.mDatasViewGrid. For example,
     * a 1200px content height at density 1 with 2 rows gives 1200 - 70 - 68 - 2*166 = 730px. A
     * negative result becomes 0, and any exception also yields 0, such as an empty grid list or a
     * non-Activity context.
     */
    private int getBlankSpace()
    {
        int blackSpace = 0;

        // row height = 166dp, margin at bottom = 70dp, margin at top = 68dp
        try
        {
            View contentView = ((Activity) mContext).getWindow().findViewById(android.R.id.content);
            int screenHeight = contentView.getHeight();

            int imageHeight = (int) DisplayTools.pxFromDp(mContext, 166);
            int marginBottom = (int) DisplayTools.pxFromDp(mContext, 70);
            int marginTop = (int) DisplayTools.pxFromDp(mContext, 68);

            // get number of rows
            Object gridRow = SelfOrderHelper.mDatasViewGrid.get(SelfOrderHelper.mDatasViewGrid.size() - 1);
            if(gridRow != null && gridRow instanceof List)
            {
                // If the last grid entry is not a List, the blank space stays 0.
                blackSpace = screenHeight - marginBottom - marginTop - ((((List) gridRow).size() * imageHeight));
            }

            if (blackSpace < 0)
            {
                blackSpace = 0;
            }
        }
        catch (Exception e)
        {
            // just use default value
            e.printStackTrace();
        }

        return blackSpace;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The view is null on first inflation; afterwards the list view passes back a recycled row
        // whose tag already holds its ViewHolder.
        ViewHolder holder;
        if (convertView == null)
        {
            Logging.writeLog(TAG, "convertview == null");
            holder = new ViewHolder();
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.self_order_new_dish_list_item, parent, false);
            holder.textViewHeader = (TextView) convertView.findViewById(R.id.text_view);
            holder.viewBlank = convertView.findViewById(R.id.view_blank);
            holder.content = convertView.findViewById(R.id.content_layout);
            holder.imageViewChecked = (ImageView) convertView.findViewById(R.id.image_view_checked);
            holder.imageViewDish = (ImageView) convertView.findViewById(R.id.image_view_dish);
            holder.imageViewChef = (ImageView) convertView.findViewById(R.id.image_view_chef);
            holder.textViewPrice = (TextView) convertView.findViewById(R.id.text_view_price);
            holder.textViewName = (TextView) convertView.findViewById(R.id.text_view_name);
            holder.textViewDes = (TextView) convertView.findViewById(R.id.text_view_des);
            holder.textViewPriceName = (TextView) convertView.findViewById(R.id.text_view_price_name);
            holder.imageButtonCartMinus = (ImageButton) convertView.findViewById(R.id.image_button_cart_minus);
            holder.imageButtonCartPlus = (ImageButton) convertView.findViewById(R.id.image_button_cart_add);
            holder.buttonAddToOrder = (Button) convertView.findViewById(R.id.button_add_to_order);
            holder.textViewCount = (TextView) convertView.findViewById(R.id.text_view_order_count);
            holder.buttonAddToOrder = (Button) convertView.findViewById(R.id.button_add_to_order);
            convertView.setTag(holder);
        }
        else
        {
            Logging.writeLog(TAG, "convertview != null");
            holder = (ViewHolder) convertView.getTag();
        }

        // add offset
        if (getCount() - 1 == position)
        {
            // last item
            holder.viewBlank.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    getBlankSpace()
            ));
            // The same computed value is used both as the spacer height and as its bottom padding.
            holder.viewBlank.setPadding(0, 0, 0, getBlankSpace());
        }
        else
        {
            // normal
            holder.viewBlank.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0
            ));
            // Recycled rows may have been the last row before, so every other position must reset
            // the spacer to zero height and padding.
            holder.viewBlank.setPadding(0, 0, 0, 0);
        }

        Object o = mDataList.get(position);

        // A null entry binds nothing, so the recycled row keeps whatever it showed last.
        if (o == null)
        {
            // do nothing
        }
        else if (o instanceof String)
        {
            // header
            holder.textViewHeader.setText((String) o);
            // show header
            ((View) holder.textViewHeader.getParent()).setVisibility(View.VISIBLE);
            // hide content
            holder.content.setVisibility(View.GONE);
        }
        else if (o instanceof PriceDish)
        {
            PriceDish priceDish = (PriceDish) o;
            if (priceDish != null)
            {
                // show thumb image
                Picture pic = priceDish.getDish().getPicture(0);
                // Falls back to the white logo drawable when no thumbnail bitmap is available for
                // the dish's first picture.
                Bitmap thumb = mDishManager.getImageThumb(pic, true);
                if (thumb == null)
                {
                    holder.imageViewDish.setImageResource(R.drawable.logo_white);
                }
                else
                {
                    holder.imageViewDish.setImageBitmap(thumb);
                }
				
				// The TextView tag marks that the dish typeface was already applied, so each
				// recycled view gets it only once, and only once the typeface is loaded.
				if(holder.textViewName.getTag() == null && SelfOrderHelper.mTypeFaceDish != null){
					holder.textViewName.setTypeface(SelfOrderHelper.mTypeFaceDish);
					holder.textViewName.setTag(SelfOrderHelper.mTypeFaceDish);
				}
                // show dish name
                holder.textViewName.setText(SelfOrderHelper.getDishName(priceDish.getDish().getName(), mDishManager));

                // show dish description
                holder.textViewDes.setText(priceDish.getDish().getDescriptionOnly());

                // show dish price name
                holder.textViewPriceName.setText(mDishManager.pricesName.getPrintableName(priceDish.getIndicatedPrice().getNameId()));

                // show dish price value
                holder.textViewPrice.setText(SelfOrderHelper.getPrice(mContext, priceDish.getIndicatedPrice().getValue()));

                // show is chef recommended
                if (priceDish.getDish().isChefRecommeded())
                {
                    holder.imageViewChef.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.imageViewChef.setVisibility(View.GONE);
                }

                // set is selected or not
                Name priceName = mDishManager.pricesName.findName(priceDish.getIndicatedPrice().getNameId());
                // "Standard" is the price name used for the pending-order lookup when the
                // indicated price's name id has no match.
                String priceNameStr = "Standard";
                if (priceName != null)
                {
                    priceNameStr = priceName.getName();
                }

                // The checked mark shows when the current order has at least one pending detail
                // matching this dish id, price name and price value.
                List<OrderDetail> findDetails = SelfOrderHelper.mOrder.findPendingOrderDetail(priceDish.getDish().getId(), priceNameStr, priceDish.getIndicatedPrice().getValue(), null);
                if(findDetails != null && findDetails.size() > 0)
                {
                    holder.imageViewChecked.setVisibility(View.VISIBLE);
                }
                else
                {

                    holder.imageViewChecked.setVisibility(View.GONE);
                }

                // set quantity before
                int orderedCount = 1;
                // A PriceDish with no tag has never been changed with the stepper, so its row
                // starts at quantity 1.
                if (priceDish.getTag() == null)
                {
                    orderedCount = 1;
                }
                else
                {
                    orderedCount = ((Integer) priceDish.getTag()).intValue();
                }
                holder.textViewCount.setText(String.valueOf(orderedCount));
                // Set meals lock both stepper buttons; other dishes keep plus enabled and disable
                // minus once the count reaches 0 or below.
                if (SelfOrderHelper.isSetMeal(priceDish))
                {
                    // set meals cannot change quantity
                    holder.imageButtonCartPlus.setEnabled(false);
                    holder.imageButtonCartMinus.setEnabled(false);
                }
                else
                {
                    holder.imageButtonCartPlus.setEnabled(true);
                    if(orderedCount <= 0) {
                        holder.imageButtonCartMinus.setEnabled(false);
                    } else {
                        holder.imageButtonCartMinus.setEnabled(true);
                    }
                }

                // add event for button plus quantity event
                holder.imageButtonCartPlus.setTag(R.id.view_holder_tag, holder);
                // The holder and dish are stored on the button itself, so the click handler reads
                // whichever row the button is bound to at click time.
                holder.imageButtonCartPlus.setTag(R.id.price_dish_tag, priceDish);
                holder.imageButtonCartPlus.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ViewHolder viewHolder = (ViewHolder) v.getTag(R.id.view_holder_tag);
                        PriceDish priceDish = (PriceDish) v.getTag(R.id.price_dish_tag);

                        // The count is read back from the label text, so the label and the dish
                        // tag must stay in step; a label of "3" becomes 4 in both.
                        int orderedCount = Integer.parseInt(viewHolder.textViewCount.getText().toString());
                        viewHolder.textViewCount.setText(Integer.toString(++orderedCount));
                        priceDish.setTag(orderedCount);
                        viewHolder.imageButtonCartMinus.setEnabled(true);
                    }
                });

                // add event for button subtract quantity
                holder.imageButtonCartMinus.setTag(R.id.view_holder_tag, holder);
                holder.imageButtonCartMinus.setTag(R.id.price_dish_tag, priceDish);
                holder.imageButtonCartMinus.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ViewHolder viewHolder = (ViewHolder) v.getTag(R.id.view_holder_tag);
                        PriceDish priceDish = (PriceDish) v.getTag(R.id.price_dish_tag);

                        int orderedCount = Integer.parseInt(viewHolder.textViewCount.getText().toString());
                        // Going from 1 to 0 disables minus, so the stepper cannot go below zero
                        // through the buttons.
                        viewHolder.textViewCount.setText(Integer.toString(--orderedCount));
                        priceDish.setTag(orderedCount);

                        if (orderedCount == 0)
                        {
                            viewHolder.imageButtonCartMinus.setEnabled(false);
                        }
                    }
                });

                // add event for content layout
                holder.content.setTag(priceDish);
                // The row body carries its PriceDish in the plain tag for the item-pressed
                // callback.
                holder.content.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mListener != null){
                            mListener.onItemPressed((PriceDish) v.getTag());
                        }
                    }
                });

                // add event for add button
                holder.buttonAddToOrder.setTag(R.id.view_holder_tag, holder);
                holder.buttonAddToOrder.setTag(R.id.price_dish_tag, priceDish);
                holder.buttonAddToOrder.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ViewHolder viewHolder = (ViewHolder) v.getTag(R.id.view_holder_tag);
                        PriceDish priceDish = (PriceDish) v.getTag(R.id.price_dish_tag);
                        // Nothing is added at quantity 0; otherwise the listener gets the current
                        // count. The label then returns to 1 and the tag is cleared, so the next
                        // bind also shows 1.
                        int numBefore = Integer.parseInt(viewHolder.textViewCount.getText().toString());
                        if (numBefore > 0)
                        {
                            // add to order
                            if (mListener != null){
                                mListener.onListAddPressed(priceDish, Integer.parseInt(viewHolder.textViewCount.getText().toString()));
                            }

                            // reset quantity
                            viewHolder.textViewCount.setText(Integer.toString(1));
                            // remove tag
                            priceDish.setTag(null);
                        }
                    }
                });
            }

            // hide header
            ((View) holder.textViewHeader.getParent()).setVisibility(View.GONE);
            // show content
            holder.content.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null when no data has been set; otherwise it indexes the list directly.
        return mDataList == null ? null : mDataList.get(position);
    }

    @Override
    public int getCount()
    {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so ids are not stable across setData calls.
        return position;
    }

    /**
     * Caches the child views of one inflated row; it is stored as the row's tag so recycled rows
     * skip findViewById.
     */
    static class ViewHolder
    {
        TextView textViewHeader;
        View viewBlank;
        View content;
        ImageView imageViewChecked;
        ImageView imageViewDish;
        ImageView imageViewChef;
        TextView textViewPrice;
        TextView textViewName;
        TextView textViewDes;
        TextView textViewPriceName;
        ImageButton imageButtonCartMinus;
        TextView textViewCount;
        ImageButton imageButtonCartPlus;
        Button buttonAddToOrder;
    }

    /**
     * Receives the add press with its quantity, always above zero, and taps on a dish row's
     * content area.
     */
    public interface SOMenuListAdapterListener{
        public void onListAddPressed(PriceDish item, int number);

        public void onItemPressed(PriceDish item);
    }
}
