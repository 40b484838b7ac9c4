/*
 * Lays out a declaration as report rows and renders them into an HTML template. Rows 0, 1 and 2
 * are the float, total sales and closing declaration, and later rows are the declaration's lOut
 * transactions. getItem returns the stored transaction for a row or, when none exists, an Integer
 * row code, and getHTML turns either kind into type, date, amount, person and note text that fills
 * a copy of the template's item block.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DeclarationTransaction {
    final static String TAG = "DeclarationTransaction";
    DishManager manager;
    DateFormat dateFormat;
    Declaration declaration;

    public DeclarationTransaction(Declaration d){
        manager = DishManager.getInstance();
        declaration = d;

        // Dates show day, abbreviated month and time in the device locale.
        dateFormat = new SimpleDateFormat("dd-MMM | HH:mm", Locale.getDefault());
    }

    /**
     * The three fixed rows are counted even when their transactions are missing, since getItem
     * substitutes placeholders; a null declaration gives no rows.
     */
    public int getCount(){
        if(declaration != null) {
            return 3 + (declaration.lOut != null ? declaration.lOut.size() : 0);
        }
        return 0;
    }

    /**
     * The Integer placeholders carry the same codes that the Integer branch of getHTML switches
     * on: 0 float, 1 sales, 2 closing declaration, 200 payment out.
     */
    public Object getItem(int position){
        Object o = null;

        if(position == 0){
            if(declaration.floatTransaction != null)
                o = declaration.floatTransaction;
            else
                o = new Integer(0);
        }
        else if(position == 1){
            if(declaration.salesTransaction!=null)
                o = declaration.salesTransaction;
            else
                o = new Integer(1);
        }
        else if(position == 2){
            if(declaration.declareTransaction != null)
                o = declaration.declareTransaction;
            else
                o = new Integer(2);
        }
        else if(declaration.lOut != null){
            // Row 3 maps to lOut index 0, so the position must stay below getCount.
            o = declaration.lOut.get(position-3);
        }
        else
            o = new Integer(200);

        return o;
    }

    /**
     * html must contain both the start and end item markers; the text between them, beginning with
     * the start marker, is the row template copied for each row.
     */
    public String getHTML(String html) {
        StringBuilder sb = new StringBuilder();
        String item = null;
        for (int i=0;i< getCount(); i++) {
            String amount = "";
            String type = "";
            String date = "";
            String person = "";
            String note = "";

            Object o = getItem(i);
            if(o != null) {
                double dAmount = 0.0;
                if (o instanceof InventoryTransaction) {
                    InventoryTransaction t = (InventoryTransaction) o;
                    date = dateFormat.format(new Long(t.getUsageTime()));

                    String sNo = "";
                    switch (t.getType()) {
                        case 0:
                            type = "Float";
                            person = t.getUser();
                            dAmount = t.getTotalOrderPriceVal();
                            break;
                        case 1:
                            type = "Total Sales";
                            person = "Auto";

                            // Without user report access the sales amount is hidden: the amount
                            // stays 0 and the note reads N/A.
                            if(manager.isUserReport()) {
                                dAmount = t.getTotalOrderPriceVal();
                                // Compared at currency precision; a null sales amount counts as 0.
                                if (manager.comparePriceFormatted(null, declaration.getSalesAmount(), dAmount) != 0) {
                                    note = String.format("Today Sales (%s) has been updated since the last declaration.", manager.formatPrice(declaration.getSalesAmount(), true));
                                }
                            }
                            else
                                note = "N/A";

                            break;
                        case 2:
                            type = "Closing Declare";
                            person = t.getUser();
                            dAmount = t.getTotalOrderPriceVal();
                            break;
                        case 100:
                            // The note combines the reference as "No: ..." with the description,
                            // joined by " / " when both exist, for example "No: A1 / fuel".
                            if(!TextUtils.isEmpty(t.getReference()))
                                note = "No: "+t.getReference();

                            sNo = t.getDescription();
                            if(!TextUtils.isEmpty(sNo)){
                                if(TextUtils.isEmpty(note))
                                    note = sNo;
                                else
                                    note+=" / "+sNo;
                            }

                            type = "Payment IN";
                            person = t.getUser();
                            dAmount = t.getTotalOrderPriceVal();
                            break;
                        case 200:
                            if(!TextUtils.isEmpty(t.getReference()))
                                note = "No: "+t.getReference();

                            sNo = t.getDescription();
                            if(!TextUtils.isEmpty(sNo)){
                                if(TextUtils.isEmpty(note))
                                    note = sNo;
                                else
                                    note+=" / "+sNo;
                            }

                            type = "Payment OUT";
                            person = t.getUser();
                            // Payments out are shown as negative amounts, matching how
                            // Declaration.updateOut subtracts them from the net.
                            dAmount = -t.getTotalOrderPriceVal();
                            break;

                        default:
                            type = "Unknown";
                            person = t.getUser();
                            dAmount = t.getTotalOrderPriceVal();
                            break;
                    }
                    amount = manager.formatPrice(dAmount, false);
                } else if (o instanceof Integer) {
                    int type1 = (int) o;

                    // A missing transaction shows dashes for amount and date, except the sales
                    // row, which shows the declaration's sales amount when the user has report
                    // access.
                    amount = "---";
                    date = "---";
                    switch (type1) {
                        case 0:
                            type = "Float";
                            person = "";
                            break;
                        case 1:
                            type = "Total Sales";
                            person = "Auto";
                            amount = manager.isUserReport() ? manager.formatPrice(declaration.getSalesAmount(), false) : "No Access";
                            break;
                        case 2:
                            type = "Closing Declaration";
                            person = "";
                            break;
                        case 100:
                            type = "Payment IN";
                            person = "";
                            break;
                        case 200:
                            type = "Payment OUT";
                            person = "";
                            break;
                        default:
                            type = "Unknown";
                            person = "";
                            break;
                    }
                } else {
                    DishManager.eventError(TAG, "Unknown type:" + o.getClass().getSimpleName());
                    // An object of any other type ends the whole loop, so later rows are dropped
                    // while earlier ones are kept.
                    break;
                }

                // The block is cut from the unchanged template on every row, so each row starts
                // from unfilled placeholders.
                item = html.substring(html.indexOf("<!--start-declaration-detail-item-->"), html.indexOf("<!--end-declaration-detail-item-->"));

                item = item.replace("<!--type-->", type);
                item = item.replace("<!--date-->", date);
                item = item.replace("<!--amount-->", amount);
                item = item.replace("<!--person-->", person);
                item = item.replace("<!--note-->", note);

                sb.append(item);
            }//if
            else{
                DishManager.eventError(TAG, "type not defined (null)");
            }
        }

        // With no rows the method returns an empty string instead of the template.
        if (TextUtils.isEmpty(sb))
            return "";

        // Every copy of the template block in html is swapped for the built rows; the end marker
        // stays after them.
        html = html.replace(html.substring(html.indexOf("<!--start-declaration-detail-item-->"), html.indexOf("<!--end-declaration-detail-item-->")), sb);
        return html;
    }
}
