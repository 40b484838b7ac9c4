/*
 * Renders the order list, where each row is either a section header or a dish line taken from the
 * OrderListItemData list. A dish line shows the dish picture from DishManager, its name and
 * comment, a set-meal summary, the quantity and a status icon, and it wires up the cancel, minus
 * and plus buttons. These buttons change the row's OrderDetail objects in place or remove them
 * through SelfOrderHelper.mOrder, and then refresh the order count. When minus would reach zero,
 * it clicks the row's cancel button, so removing a dish always goes through the same handler.
 */
package com.peldetia.android.cafe.selfOrder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.selfOrder.SelfOrderHelper;
import com.peldetia.android.cafe.selfOrder.model.OrderListItemData;
import com.peldetia.android.cafe.selfOrder.model.OrderSubDishData;
import com.peldetia.android.cafe.selfOrder.util.DisplayTools;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Picture;

import java.util.ArrayList;
import java.util.List;

public class SOOrderListAdapter extends BaseAdapter {
    /**
     * Called at the end of a cancel click. It is not called when the status is above zero, because
     * that branch returns after showing its toast.
     */
    public interface SOOrderListAdapterListener{
        public void onCancelOrderClick(OrderListItemData item);
    }
    private SOOrderListAdapterListener mListener;
    /**
     * Replaces any earlier listener rather than adding a second one. Passing null stops the
     * callbacks.
     */
    public void addSOOrderListAdapterListener(SOOrderListAdapterListener listener){
        mListener = listener;
    }

    private ArrayList<List<OrderDetail>> mOrderList;
    /**
     * The only list that getCount and getItem read, so it alone decides which rows appear.
     */
    private ArrayList<OrderListItemData> mOrderListItemDataList;
    private Context mContext;
    private DishManager mDishManager;
    public SOOrderListAdapter(Context context){
        mContext = context;
        mDishManager = DishManager.getInstance();
    }
    /**
     * Both lists are kept by reference. notifyDataSetChanged makes the attached list view rebind
     * every visible row.
     */
    public void setData(ArrayList<List<OrderDetail>> data, ArrayList<OrderListItemData> dataList){
        mOrderList = data;
        mOrderListItemDataList = dataList;
        notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // Inflates the layout and looks up its views once per new view; recycled views get the
        // cached holder back from the tag.
        if(convertView==null){
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.self_order_new_order_list_item, parent, false);
            holder.header = view.findViewById(R.id.header_layout);
            holder.content = view.findViewById(R.id.content_layout);
            holder.comment = view.findViewById(R.id.comment_layout);


            holder.textViewSectionTitle = (TextView)view.findViewById(R.id.text_view_section_title);

            holder.imageButtonCancel = (ImageButton)view.findViewById(R.id.image_button_cancel);
            holder.imageViewDish = (ImageView)view.findViewById(R.id.image_view_dish);
            holder.textViewDishName = (TextView)view.findViewById(R.id.text_view_dish_name);
            holder.imageViewStatus = (ImageView)view.findViewById(R.id.image_view_status);
            holder.imageViewChef = (ImageView)view.findViewById(R.id.image_view_chef);
            holder.textViewComment = (TextView)view.findViewById(R.id.text_view_comment);
            holder.textViewSetMeal = (TextView)view.findViewById(R.id.text_view_set_meal);

            holder.imageButtonCartMinus = (ImageButton)view.findViewById(R.id.image_button_cart_minus);
            holder.imageButtonCartPlus = (ImageButton)view.findViewById(R.id.image_button_cart_add);

            holder.textViewQuantity = (TextView)view.findViewById(R.id.text_view_order_count);

            view.setTag(holder);
        }
        else{
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        // When no list has been set, getItem returns null and the view is returned without being
        // bound.
        final OrderListItemData item = getItem(position);
        if(item!=null) {

            // A row with a title shows only the header area. If the item also carries an
            // OrderDetail, the dish branch below runs afterwards and switches the content area
            // back on.
            if (!TextUtils.isEmpty(item.getSectionTitle())) {
                holder.textViewSectionTitle.setText(item.getSectionTitle());

                holder.header.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);

                // Every header after the first gets a 55dp top gap to set it apart from the rows
                // above it. The padding is reset to zero on the first row because a recycled view
                // may still carry the gap.
                if (position > 0) {
                    int ph = (int) DisplayTools.pxFromDp(mContext, 55);
                    holder.header.setPadding(0, ph, 0, 0);
                } else {
                    holder.header.setPadding(0, 0, 0, 0);
                }
            }

            // A dish row whose dish is not found in DishManager hides the header and content
            // areas, so it never shows the previous row's content.
            if (item.getOrderDetail() != null) {
                Dish dish = mDishManager.getDish(item.getOrderDetail().getDishId());
                if (dish != null) {

                    holder.header.setVisibility(View.GONE);
                    holder.content.setVisibility(View.VISIBLE);

                    Bitmap b = null;
                    if (dish != null) {
                        // Uses the thumbnail of the dish's first picture, and falls back to the
                        // logo drawable when no bitmap comes back.
                        Picture picture = dish.getPicture(0);
                        b = mDishManager.getImageThumb(picture, true);
                    }
                    if(b==null){
                        holder.imageViewDish.setImageResource(R.drawable.logo_white);
                    }else{
                        holder.imageViewDish.setImageBitmap(b);
                    }


                    // Empty names are set explicitly to "" so that a recycled row never keeps the
                    // previous dish's name.
                    if (TextUtils.isEmpty(item.getOrderDetail().getDishName()))
                        holder.textViewDishName.setText("");
                    else
                        holder.textViewDishName.setText(item.getOrderDetail().getDishName());

                    // The comment line is hidden when empty, and its text is also cleared for
                    // recycled rows.
                    if (TextUtils.isEmpty(item.getOrderDetail().getComment(true, false))) {
                        holder.textViewComment.setText("");
                        holder.textViewComment.setVisibility(View.GONE);
                    } else {
                        holder.textViewComment.setText(item.getOrderDetail().getComment(true, false));
                        holder.textViewComment.setVisibility(View.VISIBLE);
                    }

                    // Builds text such as "2x Soup($3.00), 1x Tea($1.50)"; the separator goes only
                    // between entries that are shown.
                    ArrayList<OrderSubDishData> setMealList = item.getSetMealList(true);
                    if (setMealList != null && !setMealList.isEmpty()) {
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < setMealList.size(); i++) {
                            OrderSubDishData subDish = setMealList.get(i);
                            if (subDish != null && subDish.getOrderDetail() != null) {
                                if (builder.length() > 0) {
                                    builder.append(", ");
                                }
                                builder.append(subDish.getOrderDetail().getQuantity());
                                builder.append("x ");
                                builder.append(subDish.getOrderDetail().getDishName());
                                builder.append("(");
                                builder.append(SelfOrderHelper.getPrice(mContext, subDish.getOrderDetail().getPriceValue()));
                                builder.append(")");
                            }
                        }
                        if (!TextUtils.isEmpty(builder.toString())) {
                            holder.textViewSetMeal.setText(builder.toString());
                            holder.textViewSetMeal.setVisibility(View.VISIBLE);
                        } else {
                            holder.textViewSetMeal.setVisibility(View.GONE);
                        }
                    } else {
                        holder.textViewSetMeal.setVisibility(View.GONE);
                    }

                    // The comment container collapses only when both the comment line and the
                    // set-meal line are hidden.
                    if(holder.textViewComment.getVisibility()==View.GONE && holder.textViewSetMeal.getVisibility()==View.GONE){
                        holder.comment.setVisibility(View.GONE);
                    }else{
                        holder.comment.setVisibility(View.VISIBLE);
                    }

                    holder.textViewQuantity.setText(""+item.getOrderDetail().getQuantity());

                    // Cases: when the status is 0 or higher, only the status icon shows. With a
                    // negative status and quantity 0, only plus shows. With a negative status and
                    // quantity above 0, minus, cancel and plus show. INVISIBLE keeps each button's
                    // space, so the layout does not shift.
                    if (item.getOrderDetail().getQuantity() == 0 || item.getOrderDetail().getStatus() >= 0) {
                        holder.imageButtonCartMinus.setVisibility(View.INVISIBLE);
                        holder.imageButtonCancel.setVisibility(View.INVISIBLE);
                        if (item.getOrderDetail().getStatus() < 0) {
                            holder.imageButtonCartPlus.setVisibility(View.VISIBLE);
                            holder.imageViewStatus.setVisibility(View.GONE);
                        } else {
                            holder.imageButtonCartPlus.setVisibility(View.INVISIBLE);
                            holder.imageViewStatus.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.imageButtonCartMinus.setVisibility(View.VISIBLE);
                        holder.imageButtonCancel.setVisibility(View.VISIBLE);
                        holder.imageButtonCartPlus.setVisibility(View.VISIBLE);
                        holder.imageViewStatus.setVisibility(View.GONE);
                    }

                    // Picks the icon for a dish with a status and a quantity above 0. A status at
                    // or above DELIVERED gets the delivered icon, a status from 1 up to just below
                    // DELIVERED gets the cooking icon, and a status of exactly 0 gets the
                    // waiting-confirmation icon.
                    if (item.getOrderDetail().getStatus() >= 0) {
                        int status = item.getOrderDetail().getStatus();
                        if (item.getOrderDetail().getQuantity() > 0) {
                            if (status >= OrderDetail.STATUS.DELIVERED) {
                                holder.imageViewStatus.setImageResource(R.drawable.self_demo_ic_status_delivered);
                                holder.imageViewStatus.setVisibility(View.VISIBLE);
                            } else if (status > 0) {
                                holder.imageViewStatus.setImageResource(R.drawable.self_demo_ic_status_cooking);
                                holder.imageViewStatus.setVisibility(View.VISIBLE);
                            } else {
                                holder.imageViewStatus.setImageResource(R.drawable.icon_food_waiting_confirmation);
                                holder.imageViewStatus.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // The listener is set again on every bind so that it captures this row's item;
                    // otherwise a recycled view would act on the dish it showed before.
                    holder.imageButtonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(item!=null && item.getOrderDetail()!=null) {

                                // A status above 0 shows a toast and stops here. A status of 0 or
                                // below zeroes the quantity, stamps the time and removes the
                                // sub-dishes first, then does the same for the parent, and
                                // refreshes the count once.
                                if (item.getOrderDetail().getStatus() > 0) {

                                    SelfOrderHelper.showToast(mContext, mContext.getString(R.string.msg_this_order_has_been_processed, OrderDetail.convertStatusToShortString_v2(item.getOrderDetail().getStatus())));
                                    return;
                                } else {
                                    ArrayList<OrderSubDishData> setMealList = item.getSetMealList(false);
                                    if (setMealList != null && !setMealList.isEmpty()) {
                                        for (OrderSubDishData subDish : setMealList) {
                                            if (subDish == null)
                                                continue;

                                            subDish.getOrderDetail().setQuantity(0);
                                            subDish.getOrderDetail().setModifiedTime(System.currentTimeMillis());
                                            SelfOrderHelper.mOrder.removeOrder(subDish.getOrderDetail());
                                        }
                                    }

                                    item.getOrderDetail().setQuantity(0);
                                    item.getOrderDetail().setModifiedTime(System.currentTimeMillis());
                                    SelfOrderHelper.mOrder.removeOrder(item.getOrderDetail());
                                    SelfOrderHelper.refreshOrderCount(mContext);
                                }
                            }
                            if(mListener!=null) mListener.onCancelOrderClick(item);
                        }
                    });

                    // Copied into a final local so that the anonymous click listeners can capture
                    // it.
                    final ViewHolder viewHolder = holder;
                    holder.imageButtonCartMinus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // From a quantity of 1 this passes 0, which updatePlusMinusQuantity
                            // turns into a cancel click.
                            updatePlusMinusQuantity(item, viewHolder, item.getOrderDetail().getQuantity() - 1);
                        }
                    });
                    holder.imageButtonCartPlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updatePlusMinusQuantity(item, viewHolder, item.getOrderDetail().getQuantity() + 1);
                        }
                    });
                } else {
                    holder.header.setVisibility(View.GONE);
                    holder.content.setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    /**
     * Toasts and changes nothing when the status is above 0. A target quantity of 0 or below goes
     * through the cancel button, which removes the dish and notifies the listener. Any other value
     * scales each sub-dish to its original count times the new quantity; for example, original
     * count 2 and quantity 3 give 6. All changed details share one timestamp.
     */
    private void updatePlusMinusQuantity(final OrderListItemData item, final ViewHolder holder, int quantity){
        if (item.getOrderDetail().getStatus() > 0) {
            SelfOrderHelper.showToast(mContext,mContext.getString(R.string.msg_this_order_has_been_processed,OrderDetail.convertStatusToShortString_v2(item.getOrderDetail().getStatus())));
        }
        else {
            if (quantity <= 0) {
                holder.imageButtonCancel.performClick();
                return;
            }
            long modifiedTime = System.currentTimeMillis();
            ArrayList<OrderSubDishData> setMealList = item.getSetMealList(false);

            for (OrderSubDishData orderSubDishData : setMealList) {
                if (orderSubDishData == null || orderSubDishData.getOrderDetail() == null)
                    continue;
                orderSubDishData.getOrderDetail().setQuantity(orderSubDishData.getOriginalCount()* quantity);
                orderSubDishData.getOrderDetail().setModifiedTime(modifiedTime);
            }
            item.getOrderDetail().setQuantity(quantity);
            item.getOrderDetail().setModifiedTime(modifiedTime);

            // Updates this row's views directly rather than rebinding the list. Minus is shown
            // again, since the quantity is now at least 1.
            holder.textViewQuantity.setText(Integer.toString(quantity));
            holder.imageButtonCartMinus.setVisibility(View.VISIBLE);
            holder.imageButtonCartPlus.setVisibility(View.VISIBLE);

            SelfOrderHelper.refreshOrderCount(mContext);
        }
    }

    @Override
    public OrderListItemData getItem(int position) {
        // Returns null when no list is set. An out-of-range position throws from ArrayList.
        return mOrderListItemDataList==null?null:mOrderListItemDataList.get(position);
    }

    @Override
    public int getCount() {
        return mOrderListItemDataList==null?0:mOrderListItemDataList.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setData calls.
        return position;
    }

    static class ViewHolder{
        View header;
        View content;
        View comment;

        TextView textViewSectionTitle;

        ImageButton imageButtonCancel;
        ImageView imageViewDish;
        TextView textViewDishName;
        ImageView imageViewStatus;
        ImageView imageViewChef;
        TextView textViewComment;
        TextView textViewSetMeal;

        ImageButton imageButtonCartMinus;
        TextView textViewQuantity;
        ImageButton imageButtonCartPlus;
    }
}
