/*
 * Holds the ordered payment lines for one order and derives flags, totals, printable labels and
 * JSON from them. Lines enter through add or addTop. reAdjust fits their amounts to the order's
 * printed total, and spilt spreads a given total evenly over them. Totals are rounded by the
 * DishManager singleton's price formatter in the order's currency. The order field is read by
 * isShortPay, spilt and the rounded getters, so it has to be set before they run. The first line
 * drives the default setting and the single-line cases, while reAdjust and spilt walk from the
 * last line back.
 */
package com.welnetia.sdk.data;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PaymentSetting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMode
{
    final boolean SPLIT_ALL = true;

    Order order;
    List<PaymentDetail> payment;

    public PaymentMode(Order order)
    {
        this.payment = new ArrayList<PaymentDetail>();
        this.order = order;
    }

    public void setOrder(Order order)
    {
        this.order = order;
    }

    public List<PaymentDetail> getList()
    {
        return payment;
    }

    public PaymentSetting getDefaultPaymentSetting()
    {
        if ((payment == null) || payment.isEmpty()) return PaymentSetting.getDefault();

        return payment.get(0).getType().getPaymentSetting();
    }

    /**
     * Returns true as soon as any typed line has a nonzero note flag in its setting; null or
     * untyped lines are passed over, and a null or empty list gives false.
     */
    public boolean mustPaymentNote()
    {
        if (payment!=null)
        {
            for (PaymentDetail pd : payment)
            {
                if (pd!=null && pd.getType()!=null)
                {
                    if (pd.getType().getPaymentSetting().getGetPaymentNote()!=0 ) return true;
                }
            }
        }
        return false;
    }

    /**
     * No lines counts as cash. Only a single cash-typed line returns true; two or more lines give
     * false even when each is cash, and an untyped single line gives false.
     */
    public boolean isCashPayment()
    {
        if (payment.isEmpty()) return true;
        if (payment.size() == 1)
        {
            for (int i = 0; i <payment.size() ; i++)
            {
                if (payment.get(i).getType()!=null) if (payment.get(i).getType().isCash()) return true;
            }
        }
        return false;
    }

    public boolean hasTender()
    {
        for (PaymentDetail pd: payment)
        {
            if (pd!=null) if (pd.getAmountTender(false) > 0d) return true;
        }
        return false;
    }

    /**
     * Entertainment is detected by a substring match on the setting's template text, so any
     * template containing that phrase qualifies.
     */
    public boolean hasEnt()
    {
        for (PaymentDetail pd: payment)
        {
            if (pd!=null && pd.getType()!=null)
            {
                PaymentType pt = pd.getType();
                if (pt.getPaymentSetting()!=null)
                {
                    if (pt.getPaymentSetting().getTemplate().contains("100% Bill Discount(Entertainment)"))return true;
                }
            }
        }
        return false;
    }

    public boolean isShortPay()
    {
        // Line amounts, not tenders, are summed; a null or empty list is never reported as short.
        if ((payment != null) && (payment.size()>0))
        {
            DishManager dm = DishManager.getInstance();
            double orderPrintedTotal = order.getPrintedActualTotal();

            double paidTotal = 0;
            for (int i = 0; i < payment.size(); i++)
            {
                PaymentDetail pd = payment.get(i);
                paidTotal += pd.getAmount();
            }

            // The difference is rounded to the order currency first, so sub-cent float error does
            // not count as short. The result is true when the lines sum to less than the printed
            // total.
            if (dm.getPriceFormatted(order.getFormatterCurrency(),orderPrintedTotal - paidTotal)>0d) return true;
        }
        return false;
    }

    /**
     * The result always starts with a newline. Several lines make getPaidType(false) return
     * "Spilt", so nothing else is added; no lines appends the empty type name; a single line
     * appends its setting's print note and another newline.
     */
    public StringBuilder getPaidTypePrint()
    {

        StringBuilder sb = new StringBuilder();
        sb.append("\n");

        String fullpayment = getPaidType(false);
        if (fullpayment.compareTo("Spilt") != 0)
        {
            if (payment.isEmpty() || (payment.size()>1))
            {
                sb.append(fullpayment);

            }
            else // single payment
            {
                sb.append(payment.get(0).getType().getPaymentSetting().getPrintNote());
                sb.append("\n");
            }
        }

        return sb;
    }

    /**
     * Without lines the answer is empty. In backoffice mode it is "Spilt" (only for several
     * lines), then " {", one "type: amount/tender" entry per line joined by "; ", then "}";
     * otherwise "Spilt" or the first line's type name.
     */
    public String getPaidType(boolean backoffice)
    {
        if (payment.isEmpty()) return "";

         if (backoffice && (payment.size()>0))
         {
             StringBuilder sb = new StringBuilder();

             if (payment.size()>1) sb.append("Spilt");

             if (backoffice)
             {
                 sb.append(" {");

                 DishManager dm=DishManager.getInstance();

                 for (int i =0; i < payment.size(); i++)
                 {
                     PaymentDetail pd = payment.get(i);

                     if (i > 0) sb.append("; ");

                     sb.append(pd.getType().type + ": "+dm.formatPrice(pd.getAmount(),false) +"/"+ dm.formatPrice(pd.getAmountTender(true), false));
                 }

                 sb.append("}");
             }
             return sb.toString();
         }

        if (payment.size()>1) return "Spilt";

        return payment.get(0).getType().get();
    }

    /**
     * One line simply takes the whole printed total. With several, lines whose isChange is false
     * are fixed: a negative tender keeps the stored amount, otherwise the amount becomes the
     * tender, and both add to total. Lines whose isChange is true only sum their positive tenders
     * and are counted, then share what the fixed lines leave.
     */
    public void reAdjust(Order order)
    {
        if ((payment!=null) && (payment.size()>0))
        {
            DishManager dm = DishManager.getInstance();

            double orderActualTotal = order.getPrintedActualTotal();

            if (payment.size() == 1)
            {
                payment.get(0).setSinglePayment(orderActualTotal);
            }
            else
            {
                double total = 0d;
                double totalTender = 0d;
                int changeCount = 0;

                for (int i = 0; i < payment.size(); i++)
                {
                    PaymentDetail pd = payment.get(i);

                    if (!pd.getType().isChange())
                    {
                        if (pd.getAmountTender(false) < 0d) // fixed payment
                        {
                            if (pd.getAmount()!=0d) total += pd.getAmount();
                        }
                        else
                        {
                            total += pd.getAmountTender(false);
                            pd.setAmount(pd.getAmountTender(false));
                        }
                    }
                    else
                    {
                        if (pd.getAmountTender(false)>0d) totalTender += pd.getAmountTender(false);
                        changeCount ++;
                    }
                }

                // remainder after fixed and non change payments
                double totalForAdjust = orderActualTotal - total;

                // When the remainder exceeds the change lines' tenders combined, each change line
                // is set to its own tender (or zero if it has none) and the shortfall is left
                // unassigned.
                if (totalForAdjust > totalTender)
                {
                    for (int i = payment.size()-1; i >=0; i--)
                    {
                        PaymentDetail pd = payment.get(i);
                        if (!pd.getType().isChange()) continue;

                        if (pd.getAmountTender(false)>0d)
                        {
                            pd.setAmount(pd.getAmountTender(false));
                        }
                        else  pd.setAmount(0d);
                    }
                }
                else // change payment only
                {
                    // Otherwise the remainder is shared in proportion to tender from the last line
                    // back. Example: remainder 9.00, change tenders 10.00 then 5.00: the last gets
                    // 5×9/15 = 3.00, and the first, reached with changeCount at 1, takes the
                    // remaining 6.00, absorbing rounding residue.
                    double remaining = totalForAdjust;
                    if (remaining < 0) remaining = 0d;

                    for (int i = payment.size()-1; i >=0; i--)
                    {
                        PaymentDetail pd = payment.get(i);
                        if (!pd.getType().isChange()) continue;

                        // Rounded shares can overshoot the remainder, so it is clamped at zero
                        // before each line.
                        if (remaining < 0) remaining = 0;
                        double amountTender = pd.getAmountTender(false);
                        if (amountTender < 0d) amountTender = 0d;

                        double amount =0d;
                        if (changeCount == 1)
                        {
                            amount = remaining;
                        }
                        else
                        {
                            amount = (totalTender > 0d) ? dm.getPriceFormatted(order.getFormatterCurrency(), amountTender*totalForAdjust/totalTender) : 0d;
                            changeCount --;
                            remaining -= amount;
                        }

                        // A share above the line's tender goes through the two-argument setAmount
                        // with -1d as second argument; otherwise only the amount is set.
                        if (amount > amountTender)
                        {
                            pd.setAmount(amount,-1d);
                        }
                        else pd.setAmount(amount);
                    }
                }
            }
        }
    }

    /**
     * Divides total evenly over every line, whatever its type, setting amount and tender alike,
     * and the first line takes what is left after rounding. Example with a two-decimal currency:
     * 10.00 over three lines gives 3.33 to the last two and 3.34 to the first. A negative total
     * sets every line to zero.
     */
    public void spilt(double total)
    {
        if ((payment!=null) && (payment.size()>0))
        {
            int changeCount = 0;
            for (int i = 0; i < payment.size(); i++)
            {
                PaymentDetail pd = payment.get(i);
                pd.getAmountTender(true);

                changeCount ++;
            }
            if (changeCount  == 0) return;

            double tenderTotal = total;

            double amount = getFormatted(tenderTotal/((double) changeCount));

            if (amount < 0d) amount= 0d;

            if (tenderTotal < 0) tenderTotal = 0d;

            for (int i = payment.size()-1; i >=0; i--)
            {
                PaymentDetail pd = payment.get(i);
                if (changeCount==1)
                {
                    pd.setAmount(tenderTotal, tenderTotal);
                    break;
                }
                else
                {
                    pd.setAmount(amount, amount);
                    tenderTotal -= amount;
                    changeCount--;
                }
            }
        }
    }

    DishManager manager=null;
    /**
     * Rounds v to the order's currency through the lazily fetched DishManager; without one the
     * value comes back unrounded. The order field must be non-null here.
     */
    double getFormatted(double v)
    {
        if (manager==null) manager=DishManager.getInstance();
        if (manager!=null)
        {
            return manager.getPriceFormatted(order.getFormatterCurrency(), (Double) v);
        }
        return v;
    }

    public double getTenderAmount()
    {
        double v=0d;
        // Tenders (read with true) are summed first and rounded once.
        for (PaymentDetail pd : payment) v += pd.getAmountTender(true);
        return getFormatted(v);
    }

    public double getPaidAmount(boolean addTips)
    {
        double v = 0d;
        // With addTips, an order present and either no lines or one zero-amount line, the order's
        // collected amount is returned unrounded instead of the line sum.
        if (addTips && (order!=null) && ((payment==null) || (payment.size()<1) || ((payment.size()==1) && (payment.get(0).getAmount()==0d))) )
        {
            return order.getCollectedAmount(true);
        }
        else
        for (PaymentDetail pd : payment) v += pd.getAmount();

        return getFormatted(v);
    }

    public void addTop(String paymentType,double amount,double amountTender)
    {
        PaymentDetail pd=new PaymentDetail();
        pd.set(amount,amountTender,paymentType);
        // Inserting at index 0 makes this the line that getDefaultPaymentSetting and the
        // single-line paths read.
        payment.add(0, pd);
    }

    public void add(String paymentType,double amount,double amountTender)
    {
        PaymentDetail pd=new PaymentDetail();
        pd.set(amount,amountTender,paymentType);
        payment.add(pd);
    }

    // compare paid type, amount, and tender only
    public boolean compare(PaymentMode paymentmode)
    {
        try
        {
            List<PaymentDetail> anotherPaidList=paymentmode.getList();
            // Lines are matched by position with exact double equality on amount and tender; two
            // modes without lines compare unequal, and any exception, such as a null argument, is
            // logged and gives false.
            if ((payment.size()>0) && (payment.size() == anotherPaidList.size()))
            {
                //loop each payment line
                for (int i = 0; i < payment.size(); i++)
                {
                    PaymentDetail pd=this.payment.get(i), anpd=anotherPaidList.get(i);

                    if (pd.type.get().compareTo(anpd.type.get()) != 0)
                    {
                        return (false);
                    }
                    else if (pd.getAmount() != anpd.getAmount())
                    {
                        return (false);
                    }
                    else if (pd.getAmountTender(false) != anpd.getAmountTender(false))
                    {
                        return (false);
                    }
                }
                return true;
            }
            return false;
        }
        catch (Exception ex)
        {
            DishManager.eventError("Payment", "Compare has Encountered " + ex.getClass().toString()+ ": "+ ex.getMessage());
            return false;

        }
    }

    public JSONArray getJSON()
    {
        JSONArray jsarray = new JSONArray();
        for(PaymentDetail pd : payment)
        {
            JSONObject pay=new JSONObject();

            // Tender is written with the true flag; a line whose put throws JSONException is left
            // out of the array.
            try
            {
                pay.put("paid_type",pd.getType().get());
                pay.put("paid_amount",pd.getAmount());
                pay.put("paid_tender_amount",pd.getAmountTender(true));
                pay.put("paid_category", pd.getType().isIndirectPayment() ? PaymentMode.PAID_CATEGORY.INDIRECT : PaymentMode.PAID_CATEGORY.DIRECT);
                jsarray.put(pay);
            }
            catch (JSONException e)
            {

            }
        }
        return jsarray;
    }

    /**
     * DEFAULT aliases DIRECT; getJSON writes only DIRECT or INDIRECT.
     */
    public interface PAID_CATEGORY
    {
        static final int DIRECT = 0;
        static final int INDIRECT = 1;
        static final int DEFAULT = DIRECT;
        static final int NOT_DEFINED = -1;
    }
}
