/*
 * Shows orders as a table: position 0 is a header of seven column cells, and each later position
 * is one order row, offset by one against the orders list. Column widths are shared through
 * fields: binding the header measures the screen, the header root and its heading, then computes
 * one width that order rows reuse. Tapping a header cell passes the orders list to a
 * SortComparator method and redraws. Each order row can expand to show billing, shipping and a
 * product table built from OrderProductAdapter. It reports order status and delivery type taps
 * through ItemClickListner with the row's adapter position.
 */
package com.selverex.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.selverex.ItemClickListner;
import com.selverex.model.Orders;
import com.selverex.model.SortComparator;
import com.selverex.utils.StaticUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrdersAdapter extends BaseAdapter {

    private Activity activity;
    ItemClickListner itemClickListner;
    private List<Orders> orders;
    private OrderProductAdapter orderProductAdapter = null;

    /**
     * Width for each of the seven columns, set while binding the header and reused by every order
     * row bound afterwards.
     */
    int finalwidth;
    /**
     * Measured width of the heading view, subtracted from the screen width before splitting it
     * into columns; 0 until the header has been laid out.
     */
    int defualtPaddingWidth;
    /**
     * Measured width of the header root; column sizing is applied only while this stays below the
     * screen width, and it stays 0 until first measured.
     */
    int mainLayoutWidth;
    int screenWidth;

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_DATA = 1;
    private static final int VIEW_TYPE_LOADING = 2;
    /**
     * Holds the orders from the last addAll; addItems and clearAllData do not change it.
     */
    private List<Orders> tempOrdersList;
    private String isSortedBy="";
    private boolean isLoaderVisible = false;

    /**
     * Starts with empty lists, so only the header row shows until addAll or addItems is called.
     */
    public OrdersAdapter(Activity activity,ItemClickListner itemClickListner) {
        this.activity = activity;
        this.itemClickListner=itemClickListner;
        orders = new ArrayList<>();
        tempOrdersList = new ArrayList<>();
        // The screen width is read once here and never updated by this adapter.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
         screenWidth = displayMetrics.widthPixels;

    }

    @Override
    public int getCount() {
        return orders.size()+1; // header view at position 0
    }

    @Override
    public Object getItem(int i) {
        // Position 0 is the header; position n maps to orders index n - 1.
        if(i==0){
            return null;
        }
        return orders.get(i-1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is a header; every other position is an order row.
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_DATA;
    }

    /**
     * Replaces both lists with the given array, starting a fresh result set; an empty array leaves
     * only the header row.
     */
    public void addAll(Orders[] ordersArray) {
        orders.clear();
        tempOrdersList.clear();
        orders.addAll(Arrays.asList(ordersArray));
        tempOrdersList.addAll(Arrays.asList(ordersArray));
        notifyDataSetChanged();
    }

    /**
     * Appends after the rows already shown, without touching tempOrdersList.
     */
    public void addItems(Orders[] ordersArray){
        orders.addAll(Arrays.asList(ordersArray));
        notifyDataSetChanged();
    }
    /**
     * pos is an adapter position, as passed to ItemClickListner, so pos 3 replaces orders index 2;
     * pos 0 would point at index -1 and throw IndexOutOfBoundsException.
     */
    public void updateItem(int pos,Orders orders1){
        orders.remove(pos-1);
        orders.add(pos-1,orders1);
        notifyDataSetChanged();
    }

    /**
     * Leaves only the header row; tempOrdersList keeps its contents.
     */
    public void clearAllData(){
        orders.clear();
        notifyDataSetChanged();
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Views are inflated fresh on every call and the recycled view is not reused, so a row's
        // expanded state is lost whenever it is rebound.
        int viewType = getItemViewType(i);
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = LayoutInflater.from(activity).inflate(R.layout.custom_order_header_view2, viewGroup, false);
                initializeHeaderData(view,i);
                return view;
            case VIEW_TYPE_DATA:
                    view = LayoutInflater.from(activity).inflate(R.layout.custom_order_item_view, viewGroup, false);
                    initializeItemData(view, (Orders) getItem(i),i);
                return view;
        }
        return null;
    }

    private void initializeHeaderData(View view,int i) {

        // The heading's measured width feeds defualtPaddingWidth and the root header's feeds
        // mainLayoutWidth, both through the layout listeners below.
        TextView heading = view.findViewById(R.id.tvexco);
        LinearLayout layout_root_header= view.findViewById(R.id.layout_root_header);
        LinearLayout layout_order_no = view.findViewById(R.id.layout_order_no);
        LinearLayout layout_order_date = view.findViewById(R.id.layout_order_date);
        LinearLayout layout_delivery_details = view.findViewById(R.id.layout_delivery_details);
        LinearLayout layout_delivery_status = view.findViewById(R.id.layout_delivery_status);
        LinearLayout layout_order_status = view.findViewById(R.id.layout_order_status);
        LinearLayout layout_total = view.findViewById(R.id.layout_total);
        LinearLayout layout_action = view.findViewById(R.id.layout_action);


        heading.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // These listeners are added on each header bind and run once. Both widths are
                // read only after layout, so the first pass sees 0 and a changed heading width redraws.
                heading.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width=heading.getMeasuredWidth();
                if (width!=defualtPaddingWidth) {
                    defualtPaddingWidth=width;
                    notifyDataSetChanged();
                }
            }
        });

        // Records the header root's width after layout without redrawing, so the new value only
        // takes effect at the next bind.
        layout_root_header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout_root_header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mainLayoutWidth=layout_root_header.getMeasuredWidth();
            }
        });

        /*set layout width and height*/
        if (mainLayoutWidth<screenWidth) {
            // With defualtPaddingWidth still 0 on a 1080 pixel screen this gives 1080 / 7 = 154;
            // once the heading measures 80, the redraw gives (1080 - 80) / 7 = 142, with integer
            // division dropping the remainder.
            finalwidth=((screenWidth-defualtPaddingWidth)/7);
            StaticUtils.setTvHeigthWidth(layout_order_no,finalwidth);
            StaticUtils.setTvHeigthWidth(layout_order_date,finalwidth );
            StaticUtils.setTvHeigthWidth(layout_delivery_details, finalwidth);
            StaticUtils.setTvHeigthWidth(layout_delivery_status,finalwidth);
            StaticUtils.setTvHeigthWidth(layout_order_status, finalwidth);
            StaticUtils.setTvHeigthWidth(layout_total,finalwidth);
            StaticUtils.setTvHeigthWidth(layout_action,finalwidth);
        }

        /*set listener  for sort */

        layout_order_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each header cell hands the live orders list to its SortComparator method, keeps
                // the returned string in isSortedBy, and redraws so rows show whatever order the
                // list now has.
                isSortedBy=SortComparator.sortByOrderNo(orders);
                notifyDataSetChanged();
            }
        });

        layout_delivery_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSortedBy=SortComparator.sortByDeliveryStatus(orders);
                notifyDataSetChanged();
            }
        });

        layout_order_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSortedBy=SortComparator.sortByOrderStatus(orders);
                notifyDataSetChanged();
            }
        });

        layout_total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSortedBy=SortComparator.sortByTotal(orders);
                notifyDataSetChanged();
            }
        });

        layout_order_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSortedBy=SortComparator.sortByOrderDate(orders);
                notifyDataSetChanged();
            }
        });

        layout_delivery_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSortedBy=SortComparator.sortByDeliveryDetails(orders);
                notifyDataSetChanged();
            }
        });
    }


    private void initializeItemData(View view, Orders ordersItem,int pos) {

        TextView tvOrderNo, tvOrderDate, tvDeliveryDate, tvDeliveryTimeSlot, tvDeliveryStatus, tvOrderStatus, tvOrderTotal;
        tvOrderNo = view.findViewById(R.id.tv_orderNo);
        tvOrderDate = view.findViewById(R.id.tv_order_date);
        tvDeliveryDate = view.findViewById(R.id.tv_d_date);
        tvDeliveryTimeSlot = view.findViewById(R.id.tv_d_time_slot);
        tvDeliveryStatus = view.findViewById(R.id.tv_delivery_status);
        tvOrderStatus = view.findViewById(R.id.tv_order_status);
        tvOrderTotal = view.findViewById(R.id.tv_order_total);

        TextView tv_b_name, tv_b_address, tv_b_mobile_no, tv_b_email, tv_b_payment_method, tv_s_name, tv_s_address;

        tv_b_name = view.findViewById(R.id.tv_b_name);
        tv_b_address = view.findViewById(R.id.tv_b_address);
        tv_b_mobile_no = view.findViewById(R.id.tv_b_mobile_no);
        tv_b_email = view.findViewById(R.id.tv_b_email);
        tv_b_payment_method = view.findViewById(R.id.tv_b_payment_method);
        tv_s_name = view.findViewById(R.id.tv_s_name);
        tv_s_address = view.findViewById(R.id.tv_s_address);


        LinearLayout layout_expand;
        layout_expand = view.findViewById(R.id.layout_expand);

        LinearLayout
                layout_root,
                layout_order_no_item,
                layput_order_date_item,
                layout_order_product,

        layout_delivery_details,
                layout_action,
                layout_order_status,
                layout_total,
                layout_delivery_status;

        layout_root = view.findViewById(R.id.layout_root);
        layout_order_no_item = view.findViewById(R.id.layout_order_no_item);
        layput_order_date_item = view.findViewById(R.id.layput_order_date_item);
        layout_order_product = view.findViewById(R.id.layout_order_product);
        layout_delivery_details = view.findViewById(R.id.layout_delivery_details);
        layout_action=view.findViewById(R.id.layout_action);
        layout_order_status=view.findViewById(R.id.layout_order_status);
        layout_total = view.findViewById(R.id.layout_total);
        layout_delivery_status=view.findViewById(R.id.layout_delivery_status);

        ImageView iv_expand = view.findViewById(R.id.iv_expand);
        ImageView iv_action1 = view.findViewById(R.id.iv_action1);
        ImageView iv_action2 = view.findViewById(R.id.iv_action2);

        // pos is the adapter position, so the receiver can pass it back to updateItem, which
        // subtracts one.
        layout_order_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListner.onClickOrderStatus(ordersItem,pos);
            }
        });

        /* set lauout width and height*/
        if (mainLayoutWidth<screenWidth) {
            // Rows use the finalwidth left by the most recent header bind, so they line up with
            // the header columns; before any header bind the field is still 0.
            StaticUtils.setTvHeigthWidth(layout_order_no_item, finalwidth);
            StaticUtils.setTvHeigthWidth(layput_order_date_item, finalwidth);
            StaticUtils.setTvHeigthWidth(layout_delivery_details, finalwidth);
            StaticUtils.setTvHeigthWidth(layout_delivery_status, finalwidth);
            StaticUtils.setTvHeigthWidth(layout_order_status, finalwidth);
            StaticUtils.setTvHeigthWidth(layout_action, finalwidth);
            StaticUtils.setTvHeigthWidth(layout_total,finalwidth);
        }

        /*set zebra color table*/
        if(pos%2==0){
            // Because pos counts the header, the first order (pos 1) gets a white row with a gray
            // product table, and the second (pos 2) the reverse.
            layout_root.setBackgroundResource(R.color.row_gray);
            layout_order_product.setBackgroundResource(R.color.white);
        }
        else {
            layout_root.setBackgroundResource(R.color.white);
            layout_order_product.setBackgroundResource(R.color.row_gray);
        }

        // Every row starts collapsed; the expand icon toggles the details and swaps the plus and
        // minus images.
        layout_expand.setVisibility(View.GONE);

        iv_expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layout_expand.getVisibility() == View.VISIBLE) {
                    iv_expand.setImageResource(R.drawable.ic_plus);
                    layout_expand.setVisibility(View.GONE);
                } else {
                    iv_expand.setImageResource(R.drawable.ic_minus);
                    layout_expand.setVisibility(View.VISIBLE);
                }
            }
        });

        tvOrderNo.setText(String.valueOf(ordersItem.getId()));
        tvOrderDate.setText(StaticUtils.getOrderDateTime(ordersItem.getDate_created()));
        setStatusByType(ordersItem.getStatus(),tvOrderStatus);
        // The currency symbol is placed directly before the total with no space.
        tvOrderTotal.setText(ordersItem.getCurrency_symbol() + ordersItem.getTotal());
        List<Orders.MetaDataBean> metaDatalist = ordersItem.getMeta_data();

        // Keys must match exactly. delivery_time and pickup_time both write the time slot, so
        // whichever comes later in the meta data wins. A row without a delivery_type entry keeps
        // its default delivery status cell with no click listener.
        for (Orders.MetaDataBean item : metaDatalist) {
            if (item.getKey().compareTo("delivery_date")==0) {
                tvDeliveryDate.setText(item.getValue());
            }
            else if (item.getKey().compareTo("delivery_time")==0) {
                tvDeliveryTimeSlot.setText(item.getValue());
            }
            else  if(item.getKey().compareTo("delivery_type")==0){
                    setStatusByType(item.getValue(),tvDeliveryStatus);
                    tvDeliveryStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With no listener set, the tap does nothing.
                            if(itemClickListner!=null){
                                itemClickListner.onClickDeliveryStatus(ordersItem,pos);
                            }
                        }
                    });
            }
            else if(item.getKey().compareTo("pickup_time")==0){
                tvDeliveryTimeSlot.setText(item.getValue());
            }
        }

        Orders.BillingBean billingBean = ordersItem.getBilling();
        // String concatenation turns a null name or address part into the text null; a missing
        // billing or shipping object throws NullPointerException.
        tv_b_name.setText(billingBean.getFirst_name() + " " + billingBean.getLast_name());
        tv_b_address.setText(billingBean.getAddress_1() + "\n" + billingBean.getCity() + "\n" + billingBean.getPostcode() + "\n" + billingBean.getCountry());
        tv_b_mobile_no.setText(billingBean.getPhone());
        tv_b_email.setText(billingBean.getEmail());
        tv_b_payment_method.setText(ordersItem.getPayment_method_title());

        Orders.ShippingBean shippingBean = ordersItem.getShipping();
        tv_s_name.setText(shippingBean.getFirst_name() + " " + shippingBean.getLast_name());
        tv_s_address.setText(shippingBean.getAddress_1() + "\n" + shippingBean.getCity() + "\n" + shippingBean.getPostcode() + "\n" + shippingBean.getCountry());

        List<Orders.LineItemsBean> lineItemsbeanList = ordersItem.getLine_items();
        // The nested table is rebuilt from scratch into a plain LinearLayout, one view per adapter
        // position: three line items give four views, the header first.
        layout_order_product.removeAllViews();
        // The field is replaced on every row bind and holds only the adapter of the last bound
        // row.
        orderProductAdapter = new OrderProductAdapter(activity, lineItemsbeanList);
        for (int i = 0; i < orderProductAdapter.getCount(); i++) {
            layout_order_product.addView(orderProductAdapter.getView(i, null, layout_order_product));
        }

        // Both action icons only show a short toast.
        iv_action1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(activity,"action 1 clicked",Toast.LENGTH_SHORT).show();
            }
        });

        iv_action2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(activity,"action 2 clicked",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Always shows the raw status and white text. The background is chosen from the lower-cased
     * status, so Completed and completed both turn green, and an unknown status keeps the layout's
     * background.
     */
    private void setStatusByType(String status, TextView textView) {
        textView.setText(String.valueOf(status));
        textView.setTextColor(activity.getResources().getColor(R.color.white));

        // A null status is shown as the text null above and then throws NullPointerException here.
        switch (status.toLowerCase()) {

            case "on-hold":
                textView.setBackgroundResource(R.drawable.bg_cell_blue);
                break;

            case "delivery":
                textView.setBackgroundResource(R.drawable.bg_cell_green);
                break;

            case "not delivery":
                textView.setBackgroundResource(R.drawable.bg_cell_gray);
                break;

            case "out-for-delivery":
                textView.setBackgroundResource(R.drawable.bg_cell_yellow);
                break;

            case "processing":
                textView.setBackgroundResource(R.drawable.bg_cell_yellow);
                break;

            case "pickup completed":
                textView.setBackgroundResource(R.drawable.bg_cell_green);
                break;

            case "driver-assigned":
                textView.setBackgroundResource(R.drawable.bg_cell_yellow);
                break;
            case "completed":
                textView.setBackgroundResource(R.drawable.bg_cell_green);
                break;
            case "pickup":
                textView.setBackgroundResource(R.drawable.bg_cell_yellow);
                break;
            case "cancelled":
                textView.setBackgroundResource(R.drawable.bg_cell_red);
                break;
            case "pending":
                textView.setBackgroundResource(R.drawable.bg_cell_blue);
                break;
            case "refunded":
                textView.setBackgroundResource(R.drawable.bg_cell_red);
                break;
            case "order returned":
                textView.setBackgroundResource(R.drawable.bg_cell_red);
                break;
        }
    }
}
