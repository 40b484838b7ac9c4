package com.peldetia.android.cafe.v3.advance_promotion.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v3.DiscountBundleActivity;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.PriceFormula;
import com.welnetia.sdk.data.Promotion;
import com.welnetia.sdk.data.PromotionFormula;

/**
 * Rows of the discount formulas of one bundle, in the order they are applied. The adapter works
 * on one Promotion built from the category master; saveSequence writes the current order and
 * content back into the category master. A row opens the formula editor of the activity, and
 * its delete button removes the formula after a confirmation.
 */
public class DiscountFormulaAdapter extends BaseAdapter {

    private DiscountBundleActivity context;
    private Promotion promotion;
    private DiscountFormulaAdapterListener listener;
    private String[] discountNames;

    public interface DiscountFormulaAdapterListener {
        /**
         * Called after a formula has been removed with its delete button.
         */
        void onClickDelete();
    }

    public DiscountFormulaAdapter(DiscountBundleActivity context, CategoryMaster categoryMaster, DiscountFormulaAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        // The formulas are parsed once here. The same Promotion is later given to the formula
        // editor, so a new formula saved there lands in this list.
        this.promotion = new Promotion(categoryMaster);
        this.discountNames = context.getResources().getStringArray(R.array.selection_advance_promotion_price_discount);
    }

    public Promotion getPromotion() {
        return promotion;
    }

    @Override
    public int getCount() {
        return promotion.size();
    }

    @Override
    public PromotionFormula getItem(int position) {
        return promotion.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void remove(int position) {
        promotion.delete(position);
    }

    public void insert(PromotionFormula formula, int position) {
        promotion.insert(position, formula);
    }

    /**
     * Redraws the rows after a formula has been added or edited.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Writes the formulas, in the order shown, into the category master's promotion text.
     * Formulas without a name or without any price line are left out by Promotion.
     */
    public void saveSequence() {
        promotion.save();
    }

    /**
     * One line per price group, e.g. "Dinner: Discount % 10".
     */
    String getDetails(PromotionFormula formula) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < formula.size(); i++) {
            PriceFormula f = formula.get(i);
            if (f == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n");
            }
            String price = f.getPrice(false);
            sb.append(TextUtils.isEmpty(price) ? "-" : price);
            sb.append(": ");
            int type = f.getDiscountTypeSpinner();
            if (type < discountNames.length) {
                sb.append(discountNames[type]);
            } else {
                sb.append(f.getDiscountType());
            }
            if (f.getDiscountValue() != null) {
                sb.append(" ");
                // A price-name value is stored as "name#id"; only the name is shown.
                String value = f.getDiscountValue();
                if (type == 3 && value.contains("#")) {
                    value = value.substring(0, value.indexOf("#"));
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_discount_formula, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final PromotionFormula formula = getItem(position);
        holder.tvSequence.setText(String.valueOf(position + 1));
        holder.tvName.setText(formula == null || formula.getName() == null ? "" : formula.getName());
        holder.tvDetails.setText(formula == null ? "" : getDetails(formula));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formula != null) {
                    context.openAdvancePromoDialog(promotion, formula, position);
                }
            }
        });
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(position, formula);
            }
        });
        return view;
    }

    private void confirmDelete(final int position, PromotionFormula formula) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.button_delete);
        builder.setMessage(formula == null || formula.getName() == null ? "" : formula.getName());
        builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                remove(position);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onClickDelete();
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    class ViewHolder {
        TextView tvSequence;
        TextView tvName;
        TextView tvDetails;
        ImageView btnDelete;

        ViewHolder(View view) {
            tvSequence = (TextView) view.findViewById(R.id.tv_formula_sequence);
            tvName = (TextView) view.findViewById(R.id.tv_formula_name);
            tvDetails = (TextView) view.findViewById(R.id.tv_formula_details);
            btnDelete = (ImageView) view.findViewById(R.id.iv_formula_delete);
        }
    }
}
