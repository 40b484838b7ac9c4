/*
 * Binds a list of orders to rows showing table or receipt number, item count, creation time, and
 * type and status icons. Orders at PAID or a later status also show closing time, cashier, payment
 * modes and total. When offset is above zero, getCount reports one extra row; getItem returns null
 * for it and getView draws it as a "more" row tagged 888. A header view is inflated once in the
 * constructor and set up through setHeader, which also turns off row highlighting, while
 * setSelectedReciptPos picks one row to highlight and redraws. update swaps in a new list and
 * reports whether its size changed, leaving any redraw to the caller.
 */
package com.peldetia.android.cafe.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.BookmarkManager;
import com.peldetia.android.cafe.manager.UIManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class QuickOrderAdapter extends BaseAdapter {
    Activity context;
    List<Order> listOrder;
    /**
     * Only checked for being above zero, which adds the trailing "more" row.
     */
    int offset=0;
    View vHeader;
    DishManager manager=null;
    /**
     * -1 means no highlighted row yet, and -2 (set by setHeader) also turns highlighting off. A
     * value of 0 or more highlights that position and repaints the background of every other row.
     */
    int offsetSelectedPosView =-1;
    public QuickOrderAdapter(Activity context, List<Order> list) {
        this.context = context;
        this.listOrder = list;
        manager = DishManager.getInstance();
        vHeader = LayoutInflater.from(context).inflate(R.layout.show_quick_order_header,null);
        // A null list becomes empty, so getCount and getItem work before update is first called.
        if(listOrder == null) listOrder = new ArrayList<>();
    }
    public View getHeader() {
        return vHeader;
    }
    /**
     * Redraws at once through notifyDataSetChanged; the value is compared with the position passed
     * to getView.
     */
    public void setSelectedReciptPos(int offset) {
        this.offsetSelectedPosView = offset;
        notifyDataSetChanged();
    }
    /**
     * Sets -2 as the selection, so rows stay unhighlighted until setSelectedReciptPos is called
     * again; noMore hides the header's more button.
     */
    public void setHeader(int iconId, String title, boolean noMore) {
        offsetSelectedPosView =-2;
        ImageView imageViewIcon = (ImageView)vHeader.findViewById(R.id.imageViewIcon);
        TextView textViewTitle = (TextView)vHeader.findViewById(R.id.textViewTitle);
        Button buttonMore = (Button)vHeader.findViewById(R.id.buttonMore);
        imageViewIcon.setImageResource(iconId);
        textViewTitle.setText(title);
        if(noMore) {
            buttonMore.setVisibility(View.GONE);
        }else {
            buttonMore.setVisibility(View.VISIBLE);
        }
    }
    public List<Order> listCurOrder(){
        return listOrder;
    }
    /**
     * Returns 1 when either list was null or the sizes differ, 0 otherwise. Example: 10 orders
     * replaced by 12 gives 1; 10 replaced by another 10 gives 0 even if the contents differ; a
     * null new list leaves size1 at -1 and gives 1.
     */
    public int update(List<Order> list, int offset) {
        int size1=-1,size2=-1;
        this.offset = offset;
        if (listOrder != null && list != null) {
            size1 = listOrder.size();
            size2 = list.size();
        }
        listOrder = list;
        if(size1<0 || size1!=size2  ) {
            return 1;
        }
        return 0;
    }
    @Override
    public int getCount() {
        int size = 0;
        if(listOrder == null) return size;
        size = listOrder.size();
        // Example: 20 orders with offset 5 give 21 rows, the last one being the "more" row.
        if(offset >0 && vHeader != null) size++;
        return size;
    }
    @Override
    public Object getItem(int position) {
        // Positions at or past the list end, such as that extra row, give null.
        if(position >= listOrder.size()) return null;
        return listOrder.get(position);
    }
    public int getOffsetSelectedPosView() {
        return offsetSelectedPosView;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled views are reused, so a row keeps whatever an earlier binding set unless this
        // call overwrites it.
        if(view == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            view = vi.inflate(R.layout.show_quick_order,null);
        }
        Object object = getItem(position);
        LinearLayout view_main = (LinearLayout)view.findViewById(R.id.view_main);
        TextView textViewTitle1, textViewTitle3, textViewTitle2, textViewSubTitle1, textViewTitle1_1;
        TextView textViewTitle4, textViewTitle5;
        textViewTitle1_1 = (TextView)view.findViewById(R.id.textViewTitle1_1);
        textViewTitle1 = (TextView)view.findViewById(R.id.textViewTitle1);
        textViewTitle2 = (TextView)view.findViewById(R.id.textViewTitle2);
        textViewTitle3 = (TextView)view.findViewById(R.id.textViewTitle3);
        textViewSubTitle1 = (TextView)view.findViewById(R.id.textViewSubTitle1);
        TextView textViewSubTitle2 = (TextView)view.findViewById(R.id.textViewSubTitle2);
        TextView textViewType=(TextView)view.findViewById(R.id.textViewType);
        textViewTitle4=(TextView)view.findViewById(R.id.textViewTitle4);
        textViewTitle5=(TextView)view.findViewById(R.id.textViewTitle5);
        View layoutMain = view.findViewById(R.id.layoutMain);
        View textViewMore = view.findViewById(R.id.textViewMore);
        // Colours are applied only while a selection is active. The selected row gets the light
        // blue background, plus black text in dark mode; other rows get black with white text in
        // dark mode, or a white background otherwise.
        if(offsetSelectedPosView >=0 ) {
            if(position == offsetSelectedPosView) {
                view_main.setBackgroundColor(context.getResources().getColor(R.color.light_blue_select_v2));
                if(PrefManager.getEnableDarkMode(context)) {
                    textViewSubTitle1.setTextColor(context.getResources().getColor(R.color.black));
                    textViewSubTitle2.setTextColor(context.getResources().getColor(R.color.black));
                    textViewTitle1 .setTextColor(context.getResources().getColor(R.color.black));
                    textViewTitle1_1 .setTextColor(context.getResources().getColor(R.color.black));
                    textViewTitle2 .setTextColor(context.getResources().getColor(R.color.black));
                    textViewTitle3 .setTextColor(context.getResources().getColor(R.color.black));
                    textViewTitle4 .setTextColor(context.getResources().getColor(R.color.black));
                    textViewTitle5 .setTextColor(context.getResources().getColor(R.color.black));
                    textViewType .setTextColor(context.getResources().getColor(R.color.black));
                }

            } else {
                if(PrefManager.getEnableDarkMode(context)) {
                    view_main.setBackgroundColor(context.getResources().getColor(R.color.black));
                    textViewSubTitle1.setTextColor(context.getResources().getColor(R.color.white));
                    textViewSubTitle2.setTextColor(context.getResources().getColor(R.color.white));
                    textViewTitle1 .setTextColor(context.getResources().getColor(R.color.white));
                    textViewTitle1_1 .setTextColor(context.getResources().getColor(R.color.white));
                    textViewTitle2 .setTextColor(context.getResources().getColor(R.color.white));
                    textViewTitle3 .setTextColor(context.getResources().getColor(R.color.white));
                    textViewTitle4 .setTextColor(context.getResources().getColor(R.color.white));
                    textViewTitle5 .setTextColor(context.getResources().getColor(R.color.white));
                    textViewType .setTextColor(context.getResources().getColor(R.color.black));

                }else {
                    view_main.setBackgroundColor(Color.WHITE);
                }
            }
        }
        // Null items, such as the extra row past the list, show only the "more" text and carry the
        // tag 888 instead of an order; the highlighting above has already been applied to them.
        if(object == null || !(object instanceof Order)) {
            layoutMain.setVisibility(View.GONE);
            textViewMore.setVisibility(View.VISIBLE);
            view.setTag(new Integer(888));
            return view;
        }
        layoutMain.setVisibility(View.VISIBLE);
        textViewMore.setVisibility(View.GONE);
        Order receipt = (Order)object;
        ImageView ivType=(ImageView)view.findViewById(R.id.imageViewType);
        ImageView ivBookmark=(ImageView)view.findViewById(R.id.iv_bookmark);
        ImageView ivStatus=(ImageView)view.findViewById(R.id.iv_status);
        // With a table tag, the table goes in the main title and the formatted receipt number
        // beside it; without one, the receipt number takes the main title and the second title is
        // blanked.
        String tableTag = receipt.getTablePrint(manager);
        StringBuilder desc = new StringBuilder(DishManager.formatOrderNo(receipt.getReceiptNo()));
        if(TextUtils.isEmpty(tableTag)) {
            textViewTitle1.setText(desc.toString());
            textViewTitle1_1.setText("");
        } else {
            textViewTitle1.setText(tableTag);
            textViewTitle1_1.setText(desc.toString());
        }
        // Statuses at or above PAID in OrderDetail.STATUS order show the paid section; lower ones
        // hide both paid views.
        if(receipt.getStatus() >= OrderDetail.STATUS.PAID) {
            view.findViewById(R.id.viewPaid1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.viewPaid2).setVisibility(View.VISIBLE);
            showClosedTime(context, textViewTitle5, receipt.getLastClosedTime());
            // The cashier name is read under the key CANCEL for cancelled orders and PAID for the
            // rest; an empty name hides the line.
            String cashier = receipt.getUser(receipt.getStatus() == OrderDetail.STATUS.CANCEL ? "CANCEL" : "PAID");
            if(TextUtils.isEmpty(cashier)) {
                textViewTitle4.setVisibility(View.GONE);
            } else {
                textViewTitle4.setVisibility(View.VISIBLE);
                textViewTitle4.setText(context.getString(R.string.cashier_text, cashier));
            }
            TextView viewTitle7 = (TextView)view.findViewById(R.id.textViewTitle7);
            TextView viewTitle8 = (TextView)view.findViewById(R.id.textViewTitle8);
            String status = "N/A" ;
            String totalPrice = "N/A" ;
            // Payment text and total stay N/A only for a cancelled order that is not void.
            if(receipt.getStatus() != OrderDetail.STATUS.CANCEL ||
                    receipt.isVoid()) {
                // A printed total of zero falls back to the order's total amount.
                if(receipt.getPrintedTotal() != 0) {
                    // When a nonzero printed actual total differs from the printed total, the
                    // actual total is compared with what the user paid, and the message shows the
                    // printed total next to the paid amount.
                    if( receipt.getPrintedActualTotal() != 0 &&
                            receipt.getPrintedActualTotal() != receipt.getPrintedTotal()) {
                        double amntActual = receipt.getPrintedActualTotal();
                        double amntUserPaid = receipt.getPrintedActualTotal();
                        double amntPaid = receipt.getPrintedTotal();
                        PaymentMode paymentMode = receipt.getPaidMode();
                        // The user-paid figure comes from getPaidAmount(true) when the payment
                        // mode has a detail list and getPaidAmount(false) is positive; otherwise
                        // it stays equal to the actual total and the plain amount is shown.
                        if(paymentMode != null && paymentMode.getList() != null && paymentMode.getPaidAmount(false)>0) {
                            amntUserPaid = paymentMode.getPaidAmount(true);
                        }
                        // Example: actual 50 with 45 paid gives the short-pay text with the
                        // printed total and 45; 55 paid gives the over-pay text; 50 paid shows
                        // just 50.
                        if(amntActual > amntUserPaid) {
                            totalPrice = context.getString(R.string.text_short_pay, manager.formatPrice(amntPaid, true), manager.formatPrice(amntUserPaid, true) );
                        } else if (amntUserPaid>amntActual) {
                            totalPrice = context.getString(R.string.text_over_pay_2, manager.formatPrice(Double.valueOf(amntPaid), true), manager.formatPrice(Double.valueOf(amntUserPaid), true) );
                        } else {
                            totalPrice = manager.formatPrice(Double.valueOf(amntUserPaid), true);
                        }
                    } else {
                        totalPrice = manager.formatPrice(receipt.getPrintedTotal(), true);
                    }
                }else {
                    totalPrice = manager.formatPrice(receipt.getTotalAmount(), true);
                }
                String pmodeStr = null;
                PaymentMode paymentMode = receipt.getPaidMode();
                List<PaymentDetail> paidDetailList = paymentMode != null ? paymentMode.getList() : null;
                // Without payment details, a void or PAID order shows its default payment setting
                // name if there is one, else N/A; with details, each detail's type is listed one
                // per line.
                if( paidDetailList == null || paidDetailList.isEmpty()) {
                    if((receipt.isVoid() || receipt.getStatus() == OrderDetail.STATUS.PAID) &&
                            paymentMode != null && paymentMode.getDefaultPaymentSetting()!=null) {
                        pmodeStr = paymentMode.getDefaultPaymentSetting().getName(false);
                    } else {
                        pmodeStr = "N/A";
                    }
                }else {
                    for(PaymentDetail paymentDetail: paidDetailList) {
                        String pmode_x = paymentDetail.getType().get();
                        if(pmodeStr == null) {
                            pmodeStr = pmode_x;
                        } else {
                            pmodeStr += "\n"+pmode_x;
                        }
                    }
                }
                status = pmodeStr;
            }
            String strPartner = null;
            // A partner status above -1 is converted with an empty message. When that yields empty
            // text, void orders show the whole-order-cancel short string and others the short form
            // of their status; this text becomes the first line, above the payment modes.
            if(receipt.getStatusPartner()>-1) {
                strPartner = OrderDetail.convertStatusPartnerToString(receipt.getStatusPartner(), "");
            }
            if(TextUtils.isEmpty(strPartner)) {
                if(receipt.isVoid()) {
                    strPartner = context.getString(R.string.whole_order_cancel_short_string);
                } else {
                    strPartner = OrderDetail.convertStatusToShortString(receipt.getStatus());
                }
            }
            status = strPartner+"\n"+status;
            // The paid strip colour is chosen in this order: REFUND orange, CANCEL red, COLLECTED
            // dark green, any other nonzero partner status outside WAITING_CONFIRMATION green,
            // otherwise brown.
            if(receipt.getStatus() == OrderDetail.STATUS.REFUND) {
                view.findViewById(R.id.viewPaid2).setBackgroundResource(R.color.orange_v2);
            }else if(receipt.getStatus() == OrderDetail.STATUS.CANCEL) {
                view.findViewById(R.id.viewPaid2).setBackgroundResource(R.color.red_v2);
            } else if(receipt.getStatusPartner() == OrderDetail.STATUS_PARTNER.COLLECTED) {
                view.findViewById(R.id.viewPaid2).setBackgroundResource(R.color.green_dark);
            } else if(receipt.getStatusPartner() != 0 &&
                    receipt.getStatus() != OrderDetail.STATUS.WAITING_CONFIRMATION) {
                view.findViewById(R.id.viewPaid2).setBackgroundResource(R.color.green_v2);
            } else {
                view.findViewById(R.id.viewPaid2).setBackgroundResource(R.color.brown);
            }
            viewTitle7.setText(status);
            viewTitle8.setText(totalPrice);
            // On the dark green of partner status 24 both texts are forced to black; other rows
            // get back the colours the layout first gave them.
            if(viewTitle7.getTag(R.id.textViewTitle7) == null) {
                viewTitle7.setTag(R.id.textViewTitle7, viewTitle7.getTextColors());
                viewTitle8.setTag(R.id.textViewTitle8, viewTitle8.getTextColors());
            }
            if(receipt.getStatusPartner() == OrderDetail.STATUS_PARTNER.COLLECTED) {
                viewTitle7.setTextColor(context.getResources().getColor(R.color.black));
                viewTitle8.setTextColor(context.getResources().getColor(R.color.black));
            } else {
                viewTitle7.setTextColor((ColorStateList) viewTitle7.getTag(R.id.textViewTitle7));
                viewTitle8.setTextColor((ColorStateList) viewTitle8.getTag(R.id.textViewTitle8));
            }

        } else {
            view.findViewById(R.id.viewPaid1).setVisibility(View.GONE);
            view.findViewById(R.id.viewPaid2).setVisibility(View.GONE);
        }
        // Only a positive partner status shows the partner line, this time converted with the
        // order's partner message; zero and negatives hide it.
        if(receipt.getStatusPartner()>0) {
            view.findViewById(R.id.viewPartner).setVisibility(View.VISIBLE);
            TextView viewPartnerStatus = (TextView)view.findViewById(R.id.textViewTitle6);
            String partnerStatus = OrderDetail.convertStatusPartnerToString(receipt.getStatusPartner(), receipt.getStatusPartnerMsg());
            viewPartnerStatus.setText(context.getString(R.string.partner_text, partnerStatus));
        } else {
            view.findViewById(R.id.viewPartner).setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(receipt.getMembership())){
            textViewTitle3.setText(context.getString(R.string.text_member, receipt.getMembership()));
            textViewTitle3.setVisibility(View.VISIBLE);
        } else {
            textViewTitle3.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(receipt.getAgentCode())){
            textViewTitle2.setVisibility(View.VISIBLE);
            textViewTitle2.setText(context.getString(R.string.text_agent, receipt.getAgentCode()));
        } else {
            textViewTitle2.setVisibility(View.GONE);
        }
        // Cancelled orders show their cancelled-item count, others their total dish count.
        if(receipt.getStatus() == OrderDetail.STATUS.CANCEL) {
            textViewSubTitle1.setText(context.getString(R.string.item_text, Integer.toString(receipt.getCancelCount()) ));
        } else {
            textViewSubTitle1.setText(context.getString(R.string.item_text, Integer.toString(receipt.getTotalDishCount()) ));
        }
        // Uses the static form, which through formatSameDayTime shows only the time for today's
        // orders and the date for older ones.
        showCreatedTime(context, textViewSubTitle2, receipt.getFirstCreateTime());
        UIManager.setTypeIcon(receipt, ivType, textViewType);
        UIManager.setStatusIcon(receipt, receipt.getStatus(), ivStatus);
        BookmarkManager.setIcon(context, manager, ivBookmark, receipt,null,null);
        // The order is the plain tag and the position is stored under view_main; the "more" row
        // returned earlier carries only 888.
        view.setTag(receipt);
        view.setTag(R.id.view_main,position);
        return view;
    }
    void showCreatedTime(TextView view,  long time) {
        String c = (String) DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        view.setText(context.getString(R.string.created_text, c));
    }
    static void showCreatedTime(Context ctx, TextView view,  long time) {
        String c = (String) DateUtils.formatSameDayTime(time, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT);
        view.setText(ctx.getString(R.string.created_text, c));
    }

    /**
     * Same time-or-date rule as the created time, with the closed-time label.
     */
    static void showClosedTime(Context ctx, TextView view,  long time) {
        String c = (String) DateUtils.formatSameDayTime(time, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT);
        view.setText(ctx.getString(R.string.closed_text, c));
    }


}
