/*
 * Shows a dish's comma-separated tags in one of two ways. DrawTagUI rebuilds a text view's text as
 * the dish name followed by one rounded grey chip with white text per tag, using the span builder
 * from the rcbs package. DrawTagUIFlowLayout instead fills a flow layout with one padded text view
 * per tag on a grey rounded background and hides the layout when there are no tags. Both split the
 * tag string on commas, and DrawTagUI leaves the text view unchanged when there are no tags.
 */
package com.peldetia.android.cafe.specialTag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.specialTag.rcbs.RoundedCornersBackgroundSpan;
import com.welnetia.sdk.data.Dish;
import com.nex3z.flowlayout.FlowLayout;

public class SpecialTagUI {
    public static void DrawTagUI(Context mContext, TextView tv_dishName, Dish dish){
        RoundedCornersBackgroundSpan.Builder spanBuilder;
        String dishName = dish.getName();
        String specialTag = dish.getSpecialTag();
        // With no tags the name text already shown stays as it is.
        if(specialTag ==null || TextUtils.isEmpty(specialTag)){
            return;
        }
        // These bounds and font metrics only feed the debug log below; they do not affect the
        // spans.
        Rect bounds = new Rect();
        Paint textPaint = tv_dishName.getPaint();
        textPaint.getTextBounds(tv_dishName.getText().toString(),0,tv_dishName.getText().length(),bounds);
        Paint.FontMetrics fm = tv_dishName.getPaint().getFontMetrics();
        Log.d("===height",String.valueOf(fm.bottom - fm.top));
        float padding = mContext.getResources().getDimension(R.dimen.default_padding_small);

        spanBuilder = new RoundedCornersBackgroundSpan.Builder(mContext);
        spanBuilder.setCornersRadius(4);
        spanBuilder.setPartsSpacing(7);
        spanBuilder.setTextPadding(padding);
        spanBuilder.addTextPart(dishName);
        // Empty pieces between commas still become chips, so "a,,b" gives three.
        String[] tags = specialTag.split("\\,");
        for(int i = 0;i<tags.length;i++){
            String tag = tags[i];
            SpannableString stagName = new SpannableString(tag);
            // White foreground on the chip text itself, alongside the colors passed to
            // addTextPart.
            stagName.setSpan(new ForegroundColorSpan(Color.WHITE),0,tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.addTextPart(stagName,mContext.getResources().getColor(R.color.light_grey_v2),mContext.getResources().getColor(R.color.white));
        }

        tv_dishName.setText(spanBuilder.build());
    }

    public static void DrawTagUIFlowLayout(Context mContext, FlowLayout flowLayout,Dish dish){
        // Cleared first, so calling this again for a reused row does not stack old tags.
        flowLayout.removeAllViews();
        String specialTag = dish.getSpecialTag();
        if(TextUtils.isEmpty(specialTag)){
            // Nothing in this method makes the layout visible again, so a reused layout hidden
            // here stays hidden unless the caller shows it.
            flowLayout.setVisibility(View.GONE);
            return;
        }

        String[] tags = specialTag.split("\\,");
        for(int i = 0;i<tags.length;i++){
            TextView tv = new TextView(mContext);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Padding values are in pixels, not density-independent units.
            tv.setPaddingRelative(17,17,17,17);
            tv.setLayoutParams(params);
            // Resources.getColor(int, Theme) exists from API 23; older versions use the
            // one-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                tv.setTextColor(mContext.getResources().getColor(R.color.white, null));
            }else{
                tv.setTextColor(mContext.getResources().getColor(R.color.white));
            }
            tv.setBackgroundResource(R.drawable.rounded_bg_grey);
            tv.setText(tags[i]);
            flowLayout.addView(tv);
        }
    }
}
