/*
 * Backs the declaration screen's list of inventory rows: each row shows an inventory's name and
 * the amounts of its declaration, and taps on three of its cells are handed back to the
 * BrowseDeclaration activity. The rows live in lInventory and are kept ordered by name through
 * NameComparator, whose direction comes from the sort field that both update and setSortType read.
 * getView inflates a row and wires its listeners once, then on every call refills the cells and
 * tags them with the row's Inventory. The listeners read that tag when tapped, so a recycled row
 * acts on whatever item it now shows.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v3.BrowseDeclaration;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Declaration;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeclarationItemAdapter extends BaseAdapter {

    /**
     * Currency format taken from the DishManager singleton rather than from the manager passed in;
     * it is handed to comparePriceFormatted and getPriceFormatted when the summary compares
     * amounts.
     */
    public DecimalFormat formatter = null;

    Context context;
    BrowseDeclaration browseInventoryActivity;
    DishManager manager;
    List<Inventory> lInventory;

    public DeclarationItemAdapter(BrowseDeclaration browseInventory, DishManager manager) {

        browseInventoryActivity = browseInventory;
        this.manager = manager;
        context = browseInventory;

        lInventory = new ArrayList<Inventory>();
        formatter = DishManager.getInstance().getCurrencyFormat(false);
    }

    /**
     * Sorts the given list in place in the current direction and then keeps that same list, so the
     * caller's list is reordered too; a null list throws from Collections.sort. No change
     * notification is sent here.
     */
    public void update(List<Inventory> lInv) {
        Collections.sort(lInv, new NameComparator(sort));
        lInventory = lInv;
    }

    public List<Inventory> getList() {
        return lInventory;
    }

    @Override
    public int getCount() {
        if (lInventory == null) {
            return 0;
        }
        return lInventory.size();
    }

    @Override
    public Object getItem(int position) {
        if (lInventory != null && position < lInventory.size()) {
            return lInventory.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Inflating and wiring listeners happen only for a new row. A recycled convertView keeps
        // its listeners, and they look up the Inventory from the tapped view's tag instead of
        // capturing one, so they stay right when the row is reused for another position.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent
                    .getContext());
            view = inflater.inflate(R.layout.item_declaration_summary, null);

            TextView textViewOut = view.findViewById(R.id.textViewOut);

            textViewOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A cell that has never been bound carries no Inventory tag, so a tap on it is
                    // ignored.
                    if (browseInventoryActivity != null && v != null && v.getTag() instanceof Inventory) {
                        Inventory inventory = (Inventory) v.getTag();
                        browseInventoryActivity.onClickAddTransaction(inventory);
                    }
                }
            });

            TextView textViewFloat = view.findViewById(R.id.textViewFloat);
            textViewFloat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (browseInventoryActivity != null && v != null && v.getTag() instanceof Inventory) {
                        Inventory inventory = (Inventory) v.getTag();
                        browseInventoryActivity.onClickFloat(inventory);
                    }
                }
            });

            TextView textViewDeclare = view.findViewById(R.id.textViewDeclare);
            textViewDeclare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (browseInventoryActivity != null && v != null && v.getTag() instanceof Inventory) {
                        Inventory inventory = (Inventory) v.getTag();
                        browseInventoryActivity.onClickDeclare(inventory);
                    }
                }
            });
        }

        // Cleared first so that a row whose item cannot be read does not keep an earlier
        // position's Inventory on its root view.
        view.setTag(null);

        Object o = getItem(position);
        if (o != null) {
            if (o instanceof Inventory) {
                Inventory i = (Inventory) o;

                TextView textViewName = view.findViewById(R.id.textViewName);
                TextView textViewLastIn = view.findViewById(R.id.textViewIn);
                TextView textViewLastOut = view.findViewById(R.id.textViewOut);
                TextView textViewExpected = view.findViewById(R.id.textViewTotal);
                TextView textViewFloat = view.findViewById(R.id.textViewFloat);
                TextView textViewDeclare = view.findViewById(R.id.textViewDeclare);
                TextView textViewSummary = view.findViewById(R.id.textViewSummary);
                View layoutPayment = view.findViewById(R.id.layoutPaymentManaual);

                textViewName.setText(i.getName());

                // The amount cells are written only inside this branch; when getDeclaration
                // returns null they keep whatever they already show.
                Declaration declaration = i.getDeclaration();
                if (declaration != null) {
                    // Report users always see the sales amount, and cashiers see it only once a
                    // declaration amount has been recorded; anyone else gets the no-access text.
                    // The same rule guards the expected amount below.
                    if (manager.isUserReport() || (manager.isUserCashier() && declaration.getDeclarationAmount() != null)) {
                        textViewLastIn.setText(manager.formatPrice(declaration.getSalesAmount(), true));
                    } else {
                        textViewLastIn.setText(context.getString(R.string.text_no_access));
                    }

                    // Zero counts as non-negative, so an out amount of 0 gets the blue background
                    // and only a negative amount turns it red.
                    if (declaration.getOutAmount(0) >= 0) {
                        layoutPayment.setBackgroundResource(R.color.blue_v2);
                    } else {
                        layoutPayment.setBackgroundResource(R.color.red_v2);
                    }

                    textViewLastOut.setText(manager.formatPrice(declaration.getOutAmount(0),true));

                    if (manager.isUserReport() || (manager.isUserCashier() && declaration.getDeclarationAmount() != null)) {
                        textViewExpected.setText(manager.formatPrice(declaration.getExpectedAmount(), true));
                    } else {
                        textViewExpected.setText(context.getString(R.string.text_no_access));
                    }

                    // A missing float amount shows a tap prompt, and the tap reaches onClickFloat
                    // through the listener wired above.
                    if (declaration.getFloatAmount() == null) {
                        textViewFloat.setText(context.getString(R.string.msg_click_to_float));
                    } else {
                        textViewFloat.setText(manager.formatPrice(declaration.getFloatAmount(), true));
                    }

                    if (declaration.getDeclarationAmount() == null) {
                        textViewDeclare.setText(context.getString(R.string.msg_click_to_declare));
                        textViewSummary.setText("---");
                        textViewSummary.setTextColor(context.getResources().getColor(R.color.gray));
                    } else {
                        // The sales total recorded with the declaration, compared below with the
                        // current sales amount.
                        Double previousAmount = declaration.getRecordedSalesAmount();
                        String time = "";
                        // When the declare transaction is known, its time is appended in
                        // parentheses as an abbreviated relative span at minute resolution, so the
                        // amount and its age share one cell.
                        if (declaration.declareTransaction != null) {
                            time = " (" + DateUtils.getRelativeTimeSpanString(declaration.declareTransaction.getUsageTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString() + ")";
                        }

                        textViewDeclare.setText(manager.formatPrice(declaration.getDeclarationAmount(), true) + time );

                        // Inside this branch the declaration amount is non-null, so the test
                        // reduces to being a report user or a cashier.
                        if (manager.isUserReport() || (manager.isUserCashier() && declaration.getDeclarationAmount() != null)) {
                            // A changed sales total takes precedence over the excess or short
                            // result, and the summary instead shows the recorded amount in red.
                            if (previousAmount != null && manager.comparePriceFormatted(formatter, previousAmount, declaration.getSalesAmount()) != 0) {
                                textViewSummary.setText(context.getString(R.string.today_sales_modification, manager.formatPrice(previousAmount, true)));
                                textViewSummary.setTextColor(context.getResources().getColor(R.color.red_v2));
                            } else {
                                // Both amounts pass through the formatter before the greater-than
                                // test, which runs only after the formatted equality check fails.
                                // For example, declared 105.00 against expected 100.00 is not
                                // equal and 105 > 100, so the summary shows an excess of 5.00 in
                                // orange; 95.00 would give a red shortfall of 5.00.
                                double declare = manager.getPriceFormatted(formatter, declaration.getDeclarationAmount());
                                double expected = manager.getPriceFormatted(formatter, declaration.getExpectedAmount());
                                if (manager.comparePriceFormatted(formatter, declaration.getDeclarationAmount(), declaration.getExpectedAmount()) == 0) {
                                    textViewSummary.setText(context.getString(R.string.msg_declaration_perfect));
                                    textViewSummary.setTextColor(context.getResources().getColor(R.color.green_v2));
                                } else if (declare > expected) {
                                    textViewSummary.setText(context.getString(R.string.msg_declaration_excess, manager.formatPrice(declaration.getDeclarationAmount() - declaration.getExpectedAmount(),true)));
                                    textViewSummary.setTextColor(context.getResources().getColor(R.color.orange_v2));
                                } else {
                                    textViewSummary.setText(context.getString(R.string.msg_declaration_short, manager.formatPrice(declaration.getExpectedAmount() - declaration.getDeclarationAmount(),true)));
                                    textViewSummary.setTextColor(context.getResources().getColor(R.color.red_v2));
                                }
                            }
                        } else {
                            textViewSummary.setText(context.getString(R.string.text_no_access));
                            textViewSummary.setTextColor(context.getResources().getColor(R.color.red_v2));
                        }
                    }
                }

                // The click listeners read these tags, so the tags are set on every bind,
                // including when the declaration is null.
                textViewLastIn.setTag(i);
                textViewLastOut.setTag(i);
                textViewExpected.setTag(i);
                textViewFloat.setTag(i);

                textViewDeclare.setTag(i);
                view.setTag(i);

                // Dark mode forces only the five amount cells to white; the name and summary keep
                // their own colours.
                if (PrefManager.getEnableDarkMode(context)) {
                    textViewLastIn.setTextColor(context.getResources().getColor(R.color.white));
                    textViewLastOut.setTextColor(context.getResources().getColor(R.color.white));
                    textViewExpected.setTextColor(context.getResources().getColor(R.color.white));
                    textViewFloat.setTextColor(context.getResources().getColor(R.color.white));
                    textViewDeclare.setTextColor(context.getResources().getColor(R.color.white));
                }

            } else {
                Log.d("InventoryManager", "Error");
            }
        } else {
            Log.d("InventoryManager", "Error");
        }

        return view;
    }

    /**
     * The sign selects the order: positive means descending, anything else ascending. Starting at
     * -1 gives ascending by name.
     */
    int sort = -1;

    public int getSortType() {
        return sort;
    }

    /**
     * Passing the current value again flips its sign. Starting from -1, setSortType(1) sets 1
     * (descending) and a second setSortType(1) sets -1 (ascending). Passing 0 keeps the direction
     * and only re-sorts. The list is sorted in place and then the view is refreshed.
     */
    public void setSortType(int sort) {
        if (sort != 0) {
            if (this.sort == sort) {
                this.sort = -sort;
            } else {
                this.sort = sort;
            }
        }

        Collections.sort(lInventory, new NameComparator(this.sort));

        notifyDataSetChanged();
    }

    /**
     * Orders inventories by name using case-sensitive String.compareTo, so both names must be
     * non-null; a positive type reverses the order.
     */
    public class NameComparator implements Comparator<Inventory> {
        int type;

        NameComparator(int type) {
            this.type = type;
        }

        @Override
        public int compare(Inventory s1, Inventory s2) {

            String name1 = s1.getName();
            String name2 = s2.getName();

            if (type > 0) { //DESC
                return name2.compareTo(name1);
            } else {
                return name1.compareTo(name2);
            }

        }
    }
}
