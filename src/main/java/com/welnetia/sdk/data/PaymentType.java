/*
 * Pairs a payment type name with the PaymentSetting looked up for it and answers behaviour
 * questions (cash drawer, keep change, rounding, indirect, sales type) from that setting. set
 * resolves the setting and replaces the name with the setting's own name, so get may return
 * something other than what was passed in.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import com.welnetia.sdk.setting.PaymentSetting;

import java.util.regex.Pattern;

public class PaymentType
{
    Object tag;

    String type = "";

    PaymentSetting setting;

    public PaymentType()
    {
        setting = PaymentSetting.getDefault();
        this.type = setting.getName(true);
    }

    public Object getTag()
    {
        return tag;
    }

    public void setTag(Object o)
    {
        tag = o;
    }

    /**
     * If the lookup yields null, the name stays as given and the getters fall back: isChange true,
     * isCash false, getSalesType 1.
     */
    public void set(String type)
    {
        this.type = type;

        if (!TextUtils.isEmpty(type))
        {
            setting = PaymentSetting.get(type);
        }
        else
        {
            setting = PaymentSetting.getDefault();
        }
        if (setting != null) this.type = setting.getName(true);
    }

    public String get()
    {
        return this.type;
    }

    public int getSalesType()
    {
        return (setting!=null) ? setting.getSalesType() : 1 ;
    }

    public boolean isRounding()
    {
        return ((setting != null) && (setting.getCurrencyRoundingStatus()!=0));
    }

    public boolean isIndirectPayment()
    {
        if (setting == null) return false;

        return (setting.getIndirectPayment()!=0);
    }

    public boolean isCash()
    {
        return  ((setting!=null) && (setting.getDrawer()!=PaymentSetting.DISABLE));
    }

    public boolean isChange()
    {
        return (setting==null) || (setting.getKeepChange() == PaymentSetting.DISABLE);
    }

    public PaymentSetting getPaymentSetting()
    {
        return (setting!=null) ? setting : PaymentSetting.getDefault();
    }

    @Override
    public String toString()
    {
        return this.type;
    }

    /**
     * Compares only the text before the first "(", trimmed, so "Cash (USD)" and "Cash" match; a
     * null on either side gives false.
     */
    public boolean compareType(String anotherType)
    {
        if (type != null && anotherType != null)
        {
            String split1[] = type.split(Pattern.quote("("));
            String split2[] = anotherType.split(Pattern.quote("("));
            if (split1[0].trim().compareTo(split2[0].trim()) == 0) return true;
        }

        return false;
    }
}
