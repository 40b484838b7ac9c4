/*
 * Holds one payment type's cash declaration: float, sales, payments in and out, and the declared
 * closing amount. updateOut folds the lOut transactions into a net out amount plus separate in and
 * out totals, and getExpectedAmount adds that net to the float and the sales amount.
 */
package com.welnetia.sdk.data;

import com.welnetia.sdk.cashDrawer.UserCashDrawerCount;
import com.welnetia.sdk.setting.PaymentSetting;

import java.util.ArrayList;
import java.util.List;

public class Declaration {
    PaymentSetting payment;
    Double salesAmount;
    public Double getSalesAmount(){
        return salesAmount;
    }

    public Double getRecordedSalesAmount(){
        if(salesTransaction != null){
            return salesTransaction.getTotalOrderPriceVal();
        }
        return null;
    }

    /**
     * The open drawer counts are stored together with the sales amount they belong to.
     */
    public void setSalesAmount(Double salesAmount, List<UserCashDrawerCount> lOpenDrawerCount){
        this.lOpenDrawerCount = lOpenDrawerCount;
        this.salesAmount = salesAmount;
    }

    Double outAmount, outAmountIn, outAmountOut;
    Double declarationAmount;
    Double floatAmount;
    public List<UserCashDrawerCount> lOpenDrawerCount;
    public List<InventoryTransaction> lOut;

    public Declaration(PaymentSetting p){
        lOut = new ArrayList<>();
        payment = p;
        // Amounts start at 0, while float and declaration start null to mark them as not yet set.
        salesAmount = outAmount = outAmountIn = outAmountOut = 0.0;
        floatAmount = null;
        declarationAmount = null;
    }

    public InventoryTransaction salesTransaction = null;
    public InventoryTransaction floatTransaction = null;
    public InventoryTransaction declareTransaction = null;

    /**
     * 1 selects the payment-out total, 2 the payment-in total, anything else the net.
     */
    public Double getOutAmount(int type){
        switch (type){
            case 1://OUT
                return outAmountOut;
            case 2://IN
                return outAmountIn;
            default:
                return outAmount;
        }
    }

    public void setOutAmount(Double d){
        outAmount = d;
    }

    public Double getFloatAmount(){
        return floatAmount;
    }
    public void setFloatAmount(Double d){
        floatAmount = d;
    }

    public Double getDeclarationAmount(){
        return declarationAmount;
    }

    /**
     * Payments out lower the net while raising the out total, and every other type raises both the
     * net and the in total; for example in 50 and out 20 give net 30, in 50 and out 20. It must
     * run again after lOut changes, since the getters read the stored results.
     */
    public void updateOut(){
        double o = 0.0;
        double p = 0.0;
        double n = 0.0;

        if(lOut != null){
            for(InventoryTransaction t : lOut){
                // type 200 is a payment out
                if(t.getType() == InventoryTransaction.TYPE_DECLARATION.INVOICE_OUT){
                    o-=t.getTotalOrderPriceVal();

                    p+=t.getTotalOrderPriceVal();
                }
                else{
                    o+=t.getTotalOrderPriceVal();

                    n+=t.getTotalOrderPriceVal();
                }
            }
        }
        outAmount = o;
        outAmountIn = n;
        outAmountOut = p;
    }

    public void setDeclarationAmount(Double d){
        declarationAmount = d;
    }

    /**
     * A null float counts as 0; for example float 100, sales 250 and net out 30 give an expected
     * 380.
     */
    public Double getExpectedAmount(){
        return (floatAmount!=null?floatAmount:0) + salesAmount + outAmount;
    }

    public PaymentSetting PaymentSetting(){
        return payment;
    }
}
