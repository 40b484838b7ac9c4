/*
 * Binds a list of order lines to the rows of a kitchen progress list, with one row per
 * OrderDetail. getView inflates or reuses a row and passes it to setGroupHeader. That calls
 * updateOrderView to fill the image, comment, name or table label, quantity and strike-through,
 * and then applies dark-mode colours and the user label. updateOrderView ends in showProgress,
 * which sets the status label, the status icon and whether the next-step button is enabled. The
 * constructor turns statusDeliver into two button rules. It also reloads the static hold-fire flag
 * and two cut-off times, which every instance and the static showProgress share; when the flag is
 * on, labels come from setProgressStatus instead of the status text array.
 */
package com.ALBENEX.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.data.HoldFireDialog;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

public class KDSProgressItemNewPendingListdataAdapter extends BaseAdapter {

    /**
     * The rows in display order; position i binds detail.get(i), and the last index decides which
     * row shows the user name.
     */
    List<OrderDetail> detail;
    Context context;
    DishManager manager;
    /**
     * TABLE and ORDER show the dish name and price on each row; any other mode, such as DISH,
     * shows the table label and the creation time instead.
     */
    OrderProgressStation.Mode mode;

    /**
     * Chooses the branch in showProgress: PRIMARY_PROGRESS labels from getStatus,
     * SECONDARY_PROGRESS from getStatusProgress. Any other value sets neither text nor icon, only
     * the colour reset.
     */
    int statusProgress;
    GroupOrderDetail groupOrderDetail;
    /**
     * True only for a negative statusDeliver; then the button is disabled once the status reaches
     * DELIVERED (primary) or the progress reaches 5 (secondary).
     */
    boolean disableDelivered;
    /**
     * Cleared only when statusDeliver is above 5, e.g. 6 hides the next button on every row, while
     * values from 0 to 5 or any negative value keep it.
     */
    boolean enableNext = true;
    /**
     * These are static, so every instance and the static showProgress share them. Each new adapter
     * sets them from the current hold-fire setting, and resets them to false and zero when it is
     * off.
     */
    static boolean isHoldFire = false;
    /**
     * setProgressStatus compares these against the whole seconds elapsed since an item's fire
     * time; zero in the first one turns off the Fire 1/2/3 age labels.
     */
    static long SHOW_FIRE_CUT_OFF_TIME_1 = 0;
    static long SHOW_FIRE_CUT_OFF_TIME_2 = 0;


    public KDSProgressItemNewPendingListdataAdapter(List<OrderDetail> detail, Context context, OrderProgressStation.Mode mode, int statusProgress, int statusDeliver, GroupOrderDetail groupOrderDetail) {
        this.detail = detail;
        this.context = context;
        manager = DishManager.getInstance();

        this.mode = mode;
        this.statusProgress = statusProgress;
        this.groupOrderDetail = groupOrderDetail;

        // For example, -1 gives disableDelivered true with enableNext left true, 3 gives both
        // false and true, and 7 gives false and false.
        if (statusDeliver < 0) { // pending mode
            disableDelivered = true;
        } else {
            disableDelivered = false;
            if (statusDeliver > 5) {
                enableNext = false;
            }
        }
        //KDS fire
        if(PrefManager.getHoldFire(manager.getContext()) > 0){
            isHoldFire = true;
            // The dialog is built here only to read the two fire times from it; the last
            // constructed adapter wins, since the fields are static.
            HoldFireDialog dialog = new HoldFireDialog(manager.getCurrentActivity(), manager.getContext(), false);
            SHOW_FIRE_CUT_OFF_TIME_1 = dialog.getFire1Time();
            SHOW_FIRE_CUT_OFF_TIME_2 = dialog.getFire2Time(true);
        } else {
            isHoldFire = false;
            SHOW_FIRE_CUT_OFF_TIME_1 = 0;
            SHOW_FIRE_CUT_OFF_TIME_2 = 0;
        }
    }

    @Override
    public int getCount() {
        return detail.size();
    }

    @Override
    public Object getItem(int i) {
        return detail.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // List rows are recycled, so every bind below must set each property it changes on both
        // branches, or a reused row keeps the previous item's look.
        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            // Inflating with a null parent means the layout's root layout_ attributes are not
            // applied from a parent here.
            view = inflater.inflate(R.layout.show_progress_pending_listdata_v2, null);

        }

        OrderDetail order = (OrderDetail) getItem(i);
        setGroupHeader(view, order, i);

        return view;
    }




    public static RelativeLayout rel;

    /**
     * The content is filled first, so the dark-mode white text set afterwards overrides the
     * comment colour that showProgress gives the progress label.
     */
    private void setGroupHeader(View convertView, OrderDetail detail, int postition) {
        updateOrderView(convertView, detail);
        // The static field is overwritten on every bind, so it holds the layoutOrder view of the
        // most recently bound row across all instances.
        rel = (RelativeLayout) convertView.findViewById(R.id.layoutOrder);

        if (PrefManager.getEnableDarkMode(context)) {
            rel.setBackground(context.getResources().getDrawable(R.drawable.rounded_bg_black));
            TextView textSub = (TextView) convertView.findViewById(R.id.textViewSub);
            TextView textComment = (TextView) convertView.findViewById(R.id.textViewComment);
            TextView textQty = (TextView) convertView.findViewById(R.id.textShowQty);
            TextView textProgress =  (TextView) convertView.findViewById(R.id.textViewProgress);
            TextView textPieceName = (TextView) convertView.findViewById(R.id.textPiceName);

            textSub.setTextColor(context.getResources().getColor(R.color.white));
            textComment.setTextColor(context.getResources().getColor(R.color.white));
            textQty.setTextColor(context.getResources().getColor(R.color.white));
            textProgress.setTextColor(context.getResources().getColor(R.color.white));
            textPieceName.setTextColor(context.getResources().getColor(R.color.white));

        }

        // only the last row shows the user
        TextView textView = (TextView) convertView.findViewById(R.id.textview_pending_username);
        if (textView != null) {
            // Hidden first so a recycled row loses the label; with 3 rows only position 2 shows "
            // ( by <user> ) ".
            textView.setVisibility(View.GONE);
            if (postition == this.detail.size() - 1) {
                textView.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder();
                sb.append(" ( ").append("by ").append(detail.getUser()).append(" ) ");
                textView.setText(sb.toString());
            }
        }
    }


    public void updateOrderView(View convertView, OrderDetail orderDetail) {
        Dish dish = manager.getDish(orderDetail.getDishId());
        TextView textviewDishName = (TextView) convertView.findViewById(R.id.textViewSub);
        ImageView imageViewDish = (ImageView) convertView.findViewById(R.id.imageViewDish);

        // The image is visible only when the setting is on, the dish is found, it has at least one
        // picture and the first thumbnail is non-null; every other path hides it.
        if (PrefManager.getProgressShowDishImage(context)) {
            if (dish != null && !dish.getListPictures().isEmpty()) {
                Picture p = dish.getListPictures().get(0);
                Bitmap img = manager.getImageThumbIgnoreDefault(p, true);
                if (img != null) {
                    imageViewDish.setImageBitmap(img);
                    imageViewDish.setVisibility(View.VISIBLE);
                } else {
                    imageViewDish.setVisibility(View.GONE);
                }
            } else {
                imageViewDish.setVisibility(View.GONE);
            }
        } else {
            imageViewDish.setVisibility(View.GONE);
        }

        // In DISH mode the row shows the table, not the dish, so when the order line's name
        // differs from the menu name after formatDishName, it is prefixed to the remark, e.g. "Tea
        // Large " plus the remark.
        String remark = orderDetail.getComment(true, false);
        if (mode == OrderProgressStation.Mode.DISH && dish != null && orderDetail.getDishName() != null) {
            String menuItemName = formatDishName(dish.getName());
            String orderDetailName = formatDishName(orderDetail.getDishName());
            if (menuItemName.compareTo(orderDetailName) != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(orderDetailName).append(" ").append(remark);
                remark = sb.toString();
            }
        }
        showComment(convertView, remark);


        // Table label by source: "s", "f" and "i" prefix the content directly, other non-empty
        // content gets "T:" with keywords removed, and no content falls back to "Q:" with the
        // formatted receipt number.
        TableInfo tableInfo = new TableInfo();
        tableInfo.set(orderDetail.getTableNo());
        String table;
        if (tableInfo.getSource().compareTo("s") == 0) {
            table = "S:" + tableInfo.getContent();
        } else if (tableInfo.getSource().compareTo("f") == 0) {
            table = "F:" + tableInfo.getContent();
        } else if (tableInfo.getSource().compareTo("i") == 0) {
            table = "I:" + tableInfo.getContent();
        } else if (!TextUtils.isEmpty(tableInfo.getContent())) {
            table = "T:" + tableInfo.removeKeywords(tableInfo.getContent());
        } else {
            table = "Q:" + manager.formatOrderNo(orderDetail.getReceiptNo());
        }
        // The dish name prefers the order line's own name, then the menu dish's name, then an
        // error string when the dish is missing.
        if (mode == OrderProgressStation.Mode.TABLE || mode == OrderProgressStation.Mode.ORDER) {
            String dishName = orderDetail.getDishName();
            if (!TextUtils.isEmpty(dishName)) {
                textviewDishName.setText(formatDishName(dishName));
            } else if (dish != null) {
                textviewDishName.setText(formatDishName(dish.getName()));
            } else {
                textviewDishName.setText(context.getString(R.string.error_dish_not_found));
            }
            showPrice(convertView, orderDetail);
        } else {
            textviewDishName.setText(table);
            // The same textPiceName view shows the price in TABLE/ORDER mode and the relative
            // creation time in the other modes.
            showCreatedTime((TextView) convertView.findViewById(R.id.textPiceName), orderDetail.getInitialCreateTime());
        }
        TextView textViewQty = (TextView) convertView.findViewById(R.id.textShowQty);
        String qty = Integer.toString(orderDetail.getQuantity());
        // Child lines (parent id above zero) get a plus sign outside DISH mode, e.g. quantity 2
        // becomes "[+2]"; in DISH mode it stays "[2]".
        if (mode != OrderProgressStation.Mode.DISH && orderDetail.getParentGlobalId() > 0) {
            qty = "+" + qty;
        }
        textViewQty.setText("[" + qty + "]");
        // The OrderDetail is stored on the quantity, name and button views, so each of them can
        // hand back the row's item.
        textViewQty.setTag(orderDetail);

        ImageView imageViewStatus = (ImageView) convertView.findViewById(R.id.buttonNext);
        if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
            textviewDishName.setPaintFlags(textviewDishName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textViewQty.setPaintFlags(textViewQty.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // Setting 0 clears every paint flag, not just strike-through, so a recycled row that
            // was cancelled is drawn plain.
            textviewDishName.setPaintFlags(0);
            textViewQty.setPaintFlags(0);
        }

        textviewDishName.setTag(orderDetail);

        // This runs before the button visibility below, so the button's enabled state and icon are
        // set even when enableNext then hides it.
        showProgress(context, convertView, orderDetail, disableDelivered, statusProgress);

        if (enableNext) {
            imageViewStatus.setVisibility(View.VISIBLE);
            imageViewStatus.setTag(orderDetail);
            imageViewStatus.setTag(ITEM_ID, convertView);// keep the row view on the button
        } else {
            imageViewStatus.setVisibility(View.GONE);
        }

    }

    /**
     * Used as the key for the button's second tag; setTag(int, Object) needs an application
     * resource id, which a view id is.
     */
    public static int ITEM_ID = R.id.textViewProgress;

    /**
     * Static, so it can refresh a single row without an adapter; it still reads the static
     * hold-fire state loaded by the most recent constructor.
     */
    public static void showProgress(Context context, View convertView, OrderDetail orderDetail, boolean disableDelivered, int statusProgress) {
        TextView textViewProgress = (TextView) convertView.findViewById(R.id.textViewProgress);
        ImageView imageViewProgress = (ImageView) convertView.findViewById(R.id.buttonNext);
        RelativeLayout layout_info = (RelativeLayout) convertView.findViewById(R.id.layout_info);

        // The colour, text colour and paint flags are reset before the branches because the cancel
        // and hold-fire paths change them on recycled rows.
        textViewProgress.setBackgroundColor(context.getResources().getColor(R.color.transparent));//transparent
        textViewProgress.setTextColor(context.getResources().getColor(R.color.comment_text));

        textViewProgress.setPaintFlags(0);
        // The length of this array is the bound for valid status and progress values in both
        // branches below.
        String[] progressText = context.getResources().getStringArray(R.array.order_progress_set_with_refund);

            switch (statusProgress) {
                case KDSProgressItemAdapter.PRIMARY_PROGRESS:
                    int status = orderDetail.getStatus();
                    imageViewProgress.setImageResource(convertStatusToImage(status));//Set Icon

                    // A status at or beyond the text array length gets a generated "unknown
                    // status(n)" label and a disabled button. A negative status is treated the
                    // same way.
                    if (status >= 0 && status < progressText.length) {
                        // With hold-fire on, the label comes from setProgressStatus for in-range
                        // and out-of-range statuses alike; only the button state still follows the
                        // bounds check.
                        if(isHoldFire){
                            setProgressStatus(orderDetail,status,textViewProgress);

                        }else{
                            textViewProgress.setText(progressText[status]);

                        }
                        if (disableDelivered) {
                            // For example, with disableDelivered a status of DELIVERED or any
                            // higher value disables the button, while a lower status enables it.
                            if (status >= OrderDetail.STATUS.DELIVERED) {
                                imageViewProgress.setEnabled(false);
                            } else {
                                imageViewProgress.setEnabled(true);
                            }
                        } else {
                            imageViewProgress.setEnabled(true);
                        }
                    } else {
                        if(isHoldFire){
                            setProgressStatus(orderDetail,status,textViewProgress);

                        }else{
                            String string = "unknown status(" + status + ")";
                            textViewProgress.setText(string);

                        }
                        imageViewProgress.setEnabled(false);
                    }

                    break;
                case KDSProgressItemAdapter.SECONDARY_PROGRESS:

                    // The icon follows the progress value, not the order status, until the cancel
                    // case below replaces it.
                    int progress = orderDetail.getStatusProgress();
                    imageViewProgress.setImageResource(convertStatusToImage(progress));//set Icon
                    if (progress < progressText.length) {

                        if(isHoldFire){
                            setProgressStatus(orderDetail,progress,textViewProgress);

                        }else{
                            String string = progressText[progress];

                            // When progress and status differ, both are shown as
                            // "progress/status", e.g. progress 1 and status 2 give "<text 1>/<text
                            // 2>"; a negative status gets the waiting-for-confirmation suffix.
                            if (progress != orderDetail.getStatus()) {
                                if (orderDetail.getStatus() < 0) {
                                    string += "/unknown status(Waiting for Confirmation)";
                                } else if (orderDetail.getStatus() >= progressText.length) {
                                    string += "/unknown status(" + orderDetail.getStatus() + ")";
                                } else {
                                    string += "/" + progressText[orderDetail.getStatus()];
                                }
                            }
                            textViewProgress.setText(string);

                        }

                        if (disableDelivered) {
                            // Progress 5 or more disables the button, and that path skips the
                            // cancel styling.
                            if (progress >= 5) {
                                imageViewProgress.setEnabled(false);
                            } else {
                                // A cancelled line gets white text on black, strike-through and
                                // the CANCEL icon in place of the progress icon, and its button is
                                // disabled.
                                if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
                                    textViewProgress.setTextColor(Color.WHITE);
                                    textViewProgress.setBackgroundColor(Color.BLACK);
                                    textViewProgress.setPaintFlags(textViewProgress.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    imageViewProgress.setImageResource(convertStatusToImage(OrderDetail.STATUS.CANCEL));//set Icon
                                    imageViewProgress.setEnabled(false);
                                } else {
                                    imageViewProgress.setEnabled(true);
                                }
                            }
                        } else {
                            // Without disableDelivered the cancel styling applies at any progress
                            // value.
                            if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
                                textViewProgress.setTextColor(Color.WHITE);
                                textViewProgress.setBackgroundColor(Color.BLACK);
                                textViewProgress.setPaintFlags(textViewProgress.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                imageViewProgress.setImageResource(convertStatusToImage(OrderDetail.STATUS.CANCEL));//set Icon
                                imageViewProgress.setEnabled(false);
                            } else {
                                imageViewProgress.setEnabled(true);
                            }
                        }
                    } else {
                        if(isHoldFire){
                            setProgressStatus(orderDetail,progress,textViewProgress);

                        }else{
                            String string = "unknown status(" + progress + ")";

                            // Both parts are always shown here, since an out-of-range progress can
                            // never equal a valid status.
                            if (orderDetail.getStatus() < 0 || orderDetail.getStatus() >= progressText.length) {
                                string += "/unknown status(" + orderDetail.getStatus() + ")";
                            } else {
                                string += "/" + progressText[orderDetail.getStatus()];
                            }
                            textViewProgress.setText(string);

                        }
                        imageViewProgress.setEnabled(false);
                    }

                    break;

            }
    }
    /**
     * Picks the label by the item's hold-fire value. Values 1 and 3, or a cancelled status, take
     * the first branch (status or fire-age label). Any other value shows "== HOLD ==" when it is 0
     * and "** FIRE **" otherwise, on a fixed background.
     */
    private static void setProgressStatus(OrderDetail orderDetail,int status,TextView textview){
        String fire = "";

        if(!isHoldFire || orderDetail.getHoldFire() == 3 || orderDetail.getHoldFire() == 1 || orderDetail.getStatus() == OrderDetail.STATUS.CANCEL){
            if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
                textview.setText("-- CANCEL --");
                textview.setTextColor(Color.WHITE);
                textview.setBackgroundColor(Color.BLACK);

            } else {
                // Age labels apply only to COOKING items and need a positive first cut-off. For
                // example, with cut-offs 300 and 600 an item fired 450 seconds ago shows "= Fire 2
                // ="; if the second cut-off is not above the first, Fire 2 never appears.
                if (isHoldFire && SHOW_FIRE_CUT_OFF_TIME_1 > 0){

                    if(status == OrderDetail.STATUS.COOKING){
                        // Integer division drops milliseconds, so 299999 ms counts as 299 seconds.
                        long time_recently = (System.currentTimeMillis() - orderDetail.getFireTime()) / 1000;

                        if(time_recently < SHOW_FIRE_CUT_OFF_TIME_1){
                            fire = "= Fire 1 =";

                            textview.setText(fire);
                            textview.setTextColor(Color.WHITE);
                            textview.setBackgroundColor(Color.parseColor("#008000"));
                        }else if(time_recently < SHOW_FIRE_CUT_OFF_TIME_2){
                            fire = "= Fire 2 =";

                            textview.setText(fire);
                            textview.setTextColor(Color.WHITE);
                            textview.setBackgroundColor(Color.parseColor("#FF8C00"));
                        }else{
                            fire = "= Fire 3 =";

                            textview.setText(fire);
                            textview.setTextColor(Color.WHITE);
                            textview.setBackgroundColor(Color.parseColor("#B22222"));
                        }
                    }else{
                        fire = OrderDetail.convertStatusToShortString_v2(status);
                        textview.setText(fire);
                    }

                }else{
                    if(isHoldFire){
                        fire = OrderDetail.convertStatusToShortString_v2(status);
                    }else{
                        fire = OrderDetail.convertStatusToShortString(status);
                    }

                    textview.setText(fire);
                }
            }
        }else{
            if(orderDetail.getHoldFire() == 0){
                fire = "== HOLD ==";
            }else{
                fire = "** FIRE **";
            }
            if(!TextUtils.isEmpty(fire)){
                textview.setText(fire);
                textview.setBackgroundColor(Color.parseColor("#3333FF"));
            }
        }
    }

    /**
     * Every status not listed, including negative and out-of-range values, falls to the default
     * drawable.
     */
    public static int convertStatusToImage(int status) {
        int resId;
        switch (status) {
            case OrderDetail.STATUS.WAITING_COOKING:
                resId = R.drawable.circle_orange_light;
                break;
            case OrderDetail.STATUS.COOKING:
                resId = R.drawable.circle_orange;
                break;
            case OrderDetail.STATUS.WAITING_DELIVERY:
                resId = R.drawable.circle_blue_light;
                break;
            case OrderDetail.STATUS.DELIVERING:
                resId = R.drawable.circle_blue;
                break;
            case OrderDetail.STATUS.DELIVERED:
                resId = R.drawable.circle_green_light;
                break;
            case OrderDetail.STATUS.BILLED:
                resId = R.drawable.circle_green;
                break;
            case OrderDetail.STATUS.PAID:
                resId = R.drawable.circle_brown;
                break;
            case OrderDetail.STATUS.CANCEL:
                resId = R.drawable.circle_gray_dark;
                break;
            case OrderDetail.STATUS.REFUND:
                resId = R.drawable.circle_purple;
                break;
            default:
                resId = R.drawable.circle_gray_light;
                break;
        }
        return resId;
    }

    /**
     * The elapsed time is rounded to minutes and abbreviated, then placed into the created_text
     * format string.
     */
    void showCreatedTime(TextView textView, long initialCreateTime) {
        CharSequence rsult = DateUtils.getRelativeTimeSpanString(initialCreateTime, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        textView.setText(context.getString(R.string.created_text, rsult));
    }

    void showComment(View convertView, String comment) {
        TextView textView = (TextView) convertView.findViewById(R.id.textViewComment);
        // An empty or null comment hides the view, so recycled rows never show stale text.
        if (TextUtils.isEmpty(comment)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(comment);
        }
    }

    /**
     * Keeps the second line of a multi-line name, e.g. "A\nB\nC" gives "B"; a single-line name is
     * returned unchanged.
     */
    private String formatDishName(String dishName) {
        String[] vv = dishName.split("\n");
        if (vv.length >= 2) {
            return vv[1];
        } else {
            return dishName;
        }
    }

    void showPrice(View convertView, OrderDetail orderDetail) {
        TextView textView = (TextView) convertView.findViewById(R.id.textPiceName);
        // Without a price name only the formatted price is shown, otherwise "<name>(<price>)".
        if (TextUtils.isEmpty(orderDetail.getPriceName())) {
            textView.setText(manager.formatPrice(orderDetail.getPriceValue(), false));
        } else {
            textView.setText(orderDetail.getPriceName() + "(" + manager.formatPrice(orderDetail.getPriceValue(), false) + ")");
        }
    }


}
