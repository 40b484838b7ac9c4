/*
 * Lists the parts of a single Declaration as rows: three fixed rows for its float, sales and
 * declare transactions, followed by one row per out transaction in lOut. For each row, getItem
 * returns the stored transaction or, when a fixed row has none yet, an Integer holding that row's
 * TYPE_DECLARATION code. getView draws these two kinds of item differently. update swaps in a new
 * declaration and invalidates the list. With no declaration the count is zero, so getItem is not
 * reached while declaration is null.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Declaration;
import com.welnetia.sdk.data.InventoryTransaction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DeclarationTransactionAdapter extends BaseAdapter {

    static final String TAG = "DeclarationTransactionAdapter";

    Context context;

    DishManager manager;

    /**
     * Formats each transaction's usage time as day, abbreviated month, then hours, minutes and
     * seconds, using the device's default locale.
     */
    DateFormat dateFormat;

    Declaration declaration;

    public void update(Declaration declaration) {
        this.declaration = declaration;
        // Marks the old data as no longer valid, since the row count can change with the new
        // declaration.
        notifyDataSetInvalidated();
    }

    public DeclarationTransactionAdapter(Context context, DishManager manager) {

        this.manager = manager;
        this.context = context;

        declaration = null;

        dateFormat = new SimpleDateFormat("dd-MMM | HH:mm:ss", Locale.getDefault());
    }

    @Override
    public int getCount() {
        // The three fixed rows always exist once a declaration is set; for example, two out
        // transactions give a count of 5.
        if (declaration != null) {
            if (declaration.lOut != null) {
                return (3 + declaration.lOut.size());
            } else {
                return 3;
            }
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions 0 to 2 are fixed slots. An empty slot yields its Integer type code so getView
        // can still draw a placeholder for it.
        if (position == 0) { //Float
            if (declaration.floatTransaction != null) {
                return declaration.floatTransaction;
            } else {
                return new Integer(InventoryTransaction.TYPE_DECLARATION.FLOAT);
            }
        } else if (position == 1) { //Sales
            if (declaration.salesTransaction != null) {
                return declaration.salesTransaction;
            } else {
                return new Integer(InventoryTransaction.TYPE_DECLARATION.SALES);
            }
        } else if (position == 2) { //Declaration
            if (declaration.declareTransaction != null) {
                return declaration.declareTransaction;
            } else {
                return new Integer(InventoryTransaction.TYPE_DECLARATION.DECLARE);
            }
        } else {
            if (declaration.lOut != null) {
                // Position 3 maps to the first out transaction, so position - 3 stays within lOut
                // while position is below getCount().
                return declaration.lOut.get(position - 3);
            } else { //empty
                return new Integer(InventoryTransaction.TYPE_DECLARATION.INVOICE_OUT);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.item_declaration_transaction_detail, null);
        }

        // Reset before binding so that a row with no item does not keep the previous object as its
        // tag.
        view.setTag(null);

        Object o = getItem(position);
        if (o != null) {
            TextView textViewTitle = view.findViewById(R.id.textViewTitle);
            TextView textViewUser = view.findViewById(R.id.textViewUser);
            TextView textViewTime = view.findViewById(R.id.textViewTime);
            View layoutType = view.findViewById(R.id.layoutType);
            TextView textViewType = view.findViewById(R.id.textViewType);
            TextView textViewValue = view.findViewById(R.id.textViewValue);

            if (o instanceof InventoryTransaction) {
                InventoryTransaction t = (InventoryTransaction) o;
                // Defaults shown when the type matches none of the cases below.
                String title = "Not Defined";
                String user = t.getUser();
                String type = "Unknown";
                double value = 0;
                int color = R.color.green_v2;

                textViewTime.setText(dateFormat.format(t.getUsageTime()));

                switch (t.getType()) {
                    case InventoryTransaction.TYPE_DECLARATION.INVOICE_IN: //IN

                        // With a reference, the title carries it in parentheses; without one, an
                        // empty string fills the same format argument.
                        if (TextUtils.isEmpty(t.getReference())) {
                            title = context.getString(R.string.text_in_invoice_ref, "");
                        } else {
                            title = context.getString(R.string.text_in_invoice_ref, ("(" + t.getReference() + ")"));
                        }

                        user = t.getUser();
                        type = context.getString(R.string.text_in);
                        value = t.getTotalOrderPriceVal();

                        color = R.color.blue_v2;
                        break;

                    case InventoryTransaction.TYPE_DECLARATION.INVOICE_OUT: //OUT

                        if (TextUtils.isEmpty(t.getReference())) {
                            title = context.getString(R.string.text_out_invoice_ref, "");
                        } else {
                            title = context.getString(R.string.text_out_invoice_ref, ("(" + t.getReference() + ")"));
                        }

                        // Out invoices are negated so they show as a deduction: an out invoice
                        // totalling 20.00 displays as -20.00.
                        value = -t.getTotalOrderPriceVal();
                        user = t.getUser();
                        type = context.getString(R.string.text_out);

                        color = R.color.red_v2;
                        break;

                    case InventoryTransaction.TYPE_DECLARATION.DECLARE: //Declaration
                        title = context.getString(R.string.text_declare_long);
                        user = t.getUser();
                        type = context.getString(R.string.text_declare);
                        value = t.getTotalOrderPriceVal();

                        color = R.color.orange_light_v2;
                        break;

                    case InventoryTransaction.TYPE_DECLARATION.FLOAT: //Float
                        title = context.getString(R.string.text_float);
                        user = t.getUser();
                        type = context.getString(R.string.text_float);
                        value = t.getTotalOrderPriceVal();

                        color = R.color.purple_light_v2;
                        break;

                    case InventoryTransaction.TYPE_DECLARATION.SALES: //Sales
                        title = context.getString(R.string.text_total_sales);
                        // The user cell shows the automatic-user label rather than the
                        // transaction's own user.
                        user = context.getString(R.string.text_user_auto);
                        type = context.getString(R.string.text_sales);

                        // Only report users see the sales value; others get 0 and the no-access
                        // title. When the declaration's sales amount differs from this
                        // transaction's total, the title switches to an error text quoting the
                        // declaration's amount.
                        if (manager.isUserReport()) {
                            value = t.getTotalOrderPriceVal();

                            // Compared at currency precision, as DeclarationItemAdapter does.
                            if (manager.comparePriceFormatted(null, declaration.getSalesAmount(), value) != 0) {
                                title = context.getString(R.string.text_total_sales_error, manager.formatPrice(declaration.getSalesAmount(), true));
                            }
                        } else {
                            value = 0;
                            title = context.getString(R.string.text_no_access);
                        }

                        color = R.color.green_v2;
                        break;

                    // Any other type keeps the default title, type label and green colour, but
                    // still shows the transaction's total.
                    default:
                        value = t.getTotalOrderPriceVal();
                        break;
                }

                textViewTitle.setText(title);
                textViewUser.setText(user);
                layoutType.setBackgroundResource(color);
                textViewType.setText(type);
                textViewValue.setText(manager.formatPrice(value, true));
            } else if (o instanceof Integer) {
                textViewUser.setText("");
                textViewTime.setText("---");
                textViewValue.setText("---");

                String text = "Not Defined";
                String type = "Unknown";
                int color = R.color.green_v2;

                int position0 = ((Integer) o).intValue();
                switch (position0) {
                    case InventoryTransaction.TYPE_DECLARATION.INVOICE_IN: // IN
                        text = context.getString(R.string.text_in_invoice_ref, "");
                        type = context.getString(R.string.text_in);
                        color = R.color.blue_v2;
                        break;

                    case InventoryTransaction.TYPE_DECLARATION.INVOICE_OUT: //OUT
                        text = context.getString(R.string.text_out_invoice_ref, "");
                        type = context.getString(R.string.text_out);
                        color = R.color.red_v2;
                        break;

                    case InventoryTransaction.TYPE_DECLARATION.DECLARE: //Declaration
                        text = context.getString(R.string.msg_click_to_declare);
                        type = context.getString(R.string.text_declare);
                        color = R.color.orange_light_v2;
                        break;

                    case InventoryTransaction.TYPE_DECLARATION.FLOAT: //Float
                        type = context.getString(R.string.text_float);
                        text = context.getString(R.string.msg_click_to_float);
                        color = R.color.purple_light_v2;
                        break;

                    case InventoryTransaction.TYPE_DECLARATION.SALES: //Sales
                        text = context.getString(R.string.text_total_sales);
                        type = context.getString(R.string.text_sales);
                        // Even without a sales transaction, report users see the declaration's
                        // sales amount in place of the dashes.
                        textViewUser.setText(context.getString(R.string.text_user_auto));

                        if (manager.isUserReport()) {
                            textViewValue.setText(manager.formatPrice(declaration.getSalesAmount(), true));
                        } else {
                            textViewValue.setText(context.getString(R.string.text_no_access));
                        }

                        color = R.color.green_v2;
                        break;

                    default:
                        break;
                }

                layoutType.setBackgroundResource(color);
                textViewTitle.setText(text);
                textViewType.setText(type);

            } else {
                DishManager.eventError(TAG, "Unknown type:" + o.getClass().getSimpleName());
            }

            // The row tag is either the bound transaction or the Integer type code, so code that
            // reads it must handle both.
            view.setTag(o);

        } else {
            // Reached only when getItem returns null, for example when lOut holds a null entry.
            DishManager.eventError(TAG, "type not defined (null)");
        }

        return view;
    }

}
