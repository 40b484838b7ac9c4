/*
 * Supplies a list widget with a fixed set of payment methods held in three parallel arrays, where
 * index i gives a method's display name, id and icon. Each row is inflated fresh, filled from
 * those arrays and tagged on its container with an "id:name" string, so the selected method can be
 * read back from the clicked view.
 */
package com.peldetia.android.cafe.payment.IPay88;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaymentMethodAdapter extends BaseAdapter {


  /**
   * The three arrays must stay the same length and order, because getCount uses only the name list
   * while initializeView indexes the id and image lists with the same position.
   */
  private String[] paymentName = {"AliPay QR", "Boost Wallet", "Touch' N Go", "Maybank QR", "CMIB Pay", "MCash","UnionPay","WechatPay MALAYSIA","WechatPay CHINA","GrabPay QR","NETS QR"};
  private String[] paymentId = {"233", "327", "337", "345", "346", "328", "339", "344", "317", "347","348"};
    private Integer[] paymentImage = {
            R.drawable.ipay_alipay, R.drawable.ipay_boost, R.drawable.ipay_touch, R.drawable.ipay_may, R.drawable.ipay_cimb,
            R.drawable.ipay_mcash, R.drawable.ipay_union, R.drawable.ipay_wechat, R.drawable.ipay_wechat,R.drawable.ipay_grab,R.drawable.ipay_nets
    };

  private List<String> paymentNameList = new ArrayList<>();
  private List<String> paymentIdList = new ArrayList<>();
  private List<Integer> paymentImageList = new ArrayList<>();

  /**
   * Arrays.asList wraps each array as a fixed-size list, replacing the empty ArrayLists the fields
   * start with.
   */
  public PaymentMethodAdapter() {
    paymentNameList = Arrays.asList(paymentName);
    paymentIdList = Arrays.asList(paymentId);
    paymentImageList = Arrays.asList(paymentImage);
  }

  @Override
  public int getCount() {
    return paymentNameList.size();
  }

  /**
   * Returns only the display name; the id is reachable through the row container's tag.
   */
  @Override
  public Object getItem(int position) {
    return paymentNameList.get(position);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    //getting the view
    @SuppressLint("ViewHolder") View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_ipay_payment_item, parent, false);
      initializeView(view, position);
    return view;
  }

  /**
   * Initialize Fields
   *
   * @param convertView: ConvertView
   */
  private void initializeView(View convertView, int position) {
    LinearLayout llmain = convertView.findViewById(R.id.llmain);
    TextView tvpaymentname = convertView.findViewById(R.id.tvpaymentname);
    ImageView tvpaymentimg = convertView.findViewById(R.id.tvpaymentimg);
      tvpaymentimg.setImageResource(paymentImageList.get(position));
    tvpaymentname.setText(paymentNameList.get(position));
    // For position 0 this builds "233:AliPay QR", with the id first and the name after the colon.
    String Data = paymentIdList.get(position)+":"+paymentNameList.get(position);
    llmain.setTag(Data);
  }
}
