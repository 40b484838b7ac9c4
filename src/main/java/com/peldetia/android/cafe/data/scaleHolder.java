/*
 * Turns a weight into a price for one weighing dialog: the total shown is the weight in grams
 * times a per-gram unit price. The weight comes from one of three places: six single-digit fields
 * (typed, stepped by a slider, or written by updateWeightScale), a free-entry field, or, when a
 * scale address is stored in preferences, an AsyncWeighingScale task that start launches after
 * starting an external socket service. The constructor picks manual or scale mode once, from that
 * address, and wires the input listeners only in manual mode. Digit fields keep their value in the
 * hint as well as the text. A tag set by setDigit tells the text watchers that a change came from
 * code. complete and reset stop the task and hand this holder to the completion listener.
 */
package com.peldetia.android.cafe.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncWeighingScale;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Every method reads or writes the views bound in the constructor, so calls must run on the thread
 * that owns those views.
 */
public class scaleHolder
{
    static final String TAG = "scaleHolder";
    /**
     * Price per gram. The constructor divides the incoming price by conversion; later edits of the
     * unit-price field replace it with the typed value.
     */
    double unitPrice;
    /**
     * Divisor applied once to the incoming price; afterwards it is only returned by getConversion.
     */
    double conversion;
    EditText eUnitPrice = null;
    TextView tUnitPrice = null;
    /**
     * tvTotal shows the computed price; tvMsg shows the status text set through updateMsg.
     */
    TextView tvTotal = null;
    TextView tvMsg = null;

    /**
     * Digit fields, most significant first. getWeight weighs them 100000 down to 1, so in kg mode
     * eWeight0 to eWeight2 hold kilogram digits and eWeight3 to eWeight5 hold gram digits.
     */
    EditText eWeight0 = null;
    EditText eWeight1 = null;
    EditText eWeight2 = null;
    EditText eWeight3 = null;
    EditText eWeight4 = null;
    EditText eWeight5 = null;

    /**
     * Free-entry field used instead of the digits when sInput is on; its text is read in kilograms
     * or grams depending on sMeasuring.
     */
    EditText eEnterWeight = null;
    View lDigits = null;

    /**
     * On means kg mode (digits read as grams, entry in kg); off means gram mode (digits read as
     * milligrams, entry in g).
     */
    Switch sMeasuring = null;
    Switch sSlider = null;

    SeekBar seekbarDigits;
    Switch sInput = null;
    TextView tMeasuringSection0 = null;
    TextView tMeasuringSection1 = null;

    Activity activity = null;
    DishManager manager = DishManager.getInstance();
    OnCompleteListenerWithValue listener;

    /**
     * Connection settings parsed from the stored scale preference; an empty address selects manual
     * mode. The preference can override port and pingMsg, while delay keeps 0 and is passed to the
     * task as its argument.
     */
    String address;
    int port;
    int delay;
    String pingMsg;
    /**
     * Set when the reset button stops a running task; needRestart reports it and start clears it.
     */
    boolean restart;

    /**
     * Binds all views before anything else, because updateWeight, which runs near the end of
     * setup, reads the switches and digit fields. It then derives the per-gram price and scale
     * settings and sets up either manual entry or scale mode.
     */
    public scaleHolder(Activity activity, View view, double unitPrice, double conversion, boolean enable_quantityEdit, OnCompleteListenerWithValue onCompleteWrapper)
    {
        this.activity = activity;
        this.conversion = conversion;
        tUnitPrice = view.findViewById(R.id.text_unitprice);
        eUnitPrice = view.findViewById(R.id.editUnitPrice);
        tvTotal = view.findViewById(R.id.textViewTotalPrice);
        tvMsg = view.findViewById(R.id.textViewMsg);
        eWeight0 = view.findViewById(R.id.edittext_0);
        eWeight1 = view.findViewById(R.id.edittext_1);
        eWeight2 = view.findViewById(R.id.edittext_2);
        eWeight3 = view.findViewById(R.id.edittext_3);
        eWeight4 = view.findViewById(R.id.edittext_4);
        eWeight5 = view.findViewById(R.id.edittext_5);
        eEnterWeight = view.findViewById(R.id.edittext_weight);
        sMeasuring = view.findViewById(R.id.switch_weight);
        sSlider = view.findViewById(R.id.switch_linear);
        sInput = view.findViewById(R.id.switch_input_type);
        lDigits = view.findViewById(R.id.layout_digits);
        tMeasuringSection0 = view.findViewById(R.id.text_unit0);
        tMeasuringSection1 = view.findViewById(R.id.text_unit1);
        listener = onCompleteWrapper;
        // Example: a price of 12.0 with conversion 1000 gives 0.012 per gram, which
        // updateUnitPrice then shows as 12 per kg in kg mode.
        this.unitPrice = unitPrice / this.conversion;
        this.restart = false;
        address = "";
        port = 50000;
        delay = 0;
        pingMsg = "W\r";

        // Stored as address, optionally followed by :port and :ping; it is read here but parsed
        // after the slider is wired.
        String tmpAddress = PrefManager.getWeighingScale(manager.getContext());
        seekbarDigits = view.findViewById(R.id.seekBar);
        seekbarDigits.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Indexed by slider progress: positions 0 to 2 step eWeight0 to eWeight2 and 4 to 6
            // step eWeight3 to eWeight5. Position 3 is the rest position and maps to null, so
            // holding the thumb there changes nothing.
            EditText digits[] = new EditText[] {eWeight0, eWeight1, eWeight2, null, eWeight3, eWeight4, eWeight5};
            boolean start = false;
            // Interval in milliseconds between steps. It is reset to 500 on each touch and not
            // changed anywhere else.
            int delay = 500;
            Handler handler = new Handler();
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Drops any step still pending from an earlier touch, so a new touch never adds a
                // second loop beside an old one.
                handler.removeCallbacksAndMessages(null);
                start = true;
                delay = 500;
                startCounter();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snaps the thumb back to the rest position. Clearing start makes the next posted
                // step exit without posting again.
                seekBar.setProgress(3);
                start = false;
            }

            // Adds one to the chosen digit, wrapping 9 to 0. The current value is the text, else
            // the hint, else 0. Text and hint are both set so the value survives a later clear of
            // the text. Setting the text fires that field's watcher, which also updates the total
            // and clears and focuses the next digit. An index outside the array, or a value that
            // is not a number, is swallowed by the catch.
            void updateDigits(int digit_i)
            {
                try
                {
                    EditText e = digits[digit_i];
                    if(e != null) {
                        String ctxt = e.getText().toString();

                        if (TextUtils.isEmpty(ctxt)) {
                            ctxt = digits[digit_i].getHint().toString();
                            if (TextUtils.isEmpty(ctxt)) {
                                ctxt = "0";
                            }
                        }
                        // Example: empty text with hint "7" gives 8; text "9" gives 0.
                        int n = (Integer.parseInt(ctxt) + 1) % 10;
                        digits[digit_i].setText(Integer.toString(n));
                        digits[digit_i].setHint(Integer.toString(n));
                    }
                }
                catch (Exception ex)
                { /*not used*/
                }
            }
            void startCounter()
            {
                // The Handler posts to the looper of the thread that built this listener. The loop keeps
                // re-posting itself until start turns false.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (start)
                        {
                            // The slider position is read again on every step, so sliding the
                            // thumb while holding it switches which digit is stepped.
                            int digit_i = seekbarDigits.getProgress();
                            updateDigits(digit_i);
                            startCounter();
                        }
                    }
                }, delay);
            }
        });
        if(!TextUtils.isEmpty(tmpAddress))
        {
            // Example: "host:4001:P\r" gives address host, port 4001 and a ping of P plus a
            // carriage return. Only the first three parts are used, so a colon inside the ping
            // cuts it short.
            String addressStr[] = tmpAddress.split(":");
            if(addressStr.length >= 1) address = addressStr[0];
            if(addressStr.length >= 1)
            {
                // A missing or non-numeric second part throws here and the exception is swallowed,
                // leaving port at 50000.
                try { port = Integer.parseInt(addressStr[1]); }
                catch (Exception ex) {}
            }
            if(addressStr.length > 2)
            {
                pingMsg = addressStr[2];
                // Turns the two-character escapes \n and \r typed into the preference into real
                // line-feed and carriage-return characters.
                pingMsg = pingMsg.replace("\\n", "\n");
                pingMsg = pingMsg.replace("\\r", "\r");

            }
            else pingMsg = "W\r";
        }

        Button btnReset = view.findViewById(R.id.buttonReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // In scale mode this button toggles the task. A running task is stopped and
                // restart is flagged; otherwise a new connection is started. In manual mode the
                // button is disabled further down.
                if(AsyncWeighingScale.isActive())
                {
                    cancel();
                    restart = true;
                }
                else
                {
                    start();
                }
            }
        });

        // The formatted starting price is also stored as the hint. The watcher below falls back to
        // the hint when the field is emptied or not a number.
        eUnitPrice.setText(DishManager.formatQty(this.unitPrice, PrefManager.getInventoryDecimalPlaces()));
        eUnitPrice.setHint(DishManager.formatQty(this.unitPrice, PrefManager.getInventoryDecimalPlaces()));
        tvTotal.setText(manager.formatPrice(0.0, true));

        updateMsg(null);

        updateWeight();

        eUnitPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Starts from the hint price, so clearing the field or typing something
                // unparseable restores the starting price instead of zero.
                double v = manager.parseDouble(eUnitPrice.getHint().toString());
                try
                {
                    if (!TextUtils.isEmpty(eUnitPrice.getText().toString()))
                    {

                        v = manager.parseDoubleException(eUnitPrice.getText().toString());
                    }
                }
                catch (Exception e)
                { /*not used*/
                }
                // The field already shows the per-gram price, so the parsed value is stored
                // without the conversion division.
                scaleHolder.this.unitPrice = v;
                updateWeight();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        if (enable_quantityEdit)
        {
            eUnitPrice.setEnabled(true);
        }
        else
        {
            eUnitPrice.setEnabled(false);
        }

        // Manual mode has no scale address, so the reset button is off and the user enters the
        // weight. Each switch restores its saved state and saves changes through its listener.
        if(TextUtils.isEmpty(address))
        {
            btnReset.setEnabled(false);
            seekbarDigits.setEnabled(true);
            sMeasuring.setEnabled(true);
            sSlider.setEnabled(true);
            sInput.setEnabled(true);
            sSlider.setChecked(PrefManager.getWeightSlider(getActivity()));

            if(PrefManager.getWeightSlider(getActivity()))
            {
                seekbarDigits.setVisibility(View.VISIBLE);
            }
            else
            {
                seekbarDigits.setVisibility(View.GONE);
            }

            sSlider.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    PrefManager.setWeightSlider(getActivity(), isChecked);
                    if(isChecked)
                    {
                        seekbarDigits.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        seekbarDigits.setVisibility(View.GONE);
                    }
                }
            });
            // Free-entry mode hides the digits and the slider and disables the slider switch.
            // Digit mode shows the digits, and shows the slider only if its switch is on. The
            // listener below repeats this same layout logic for later toggles.
            sInput.setChecked(PrefManager.getWeightInput(getActivity()));
            if(PrefManager.getWeightInput(getActivity()))
            {
                seekbarDigits.setVisibility(View.GONE);
                sSlider.setEnabled(false);
                eEnterWeight.setVisibility(View.VISIBLE);

                lDigits.setVisibility(View.GONE);
                eEnterWeight.requestFocus();
            }
            else
            {
                sSlider.setEnabled(true);
                if(sSlider.isChecked())
                {
                    seekbarDigits.setVisibility(View.VISIBLE);
                }
                else
                {
                    seekbarDigits.setVisibility(View.GONE);
                }
                eEnterWeight.setVisibility(View.GONE);

                lDigits.setVisibility(View.VISIBLE);
                eWeight0.requestFocus();
            }
            // Registered after setChecked, so restoring the saved state neither writes the
            // preference back nor recomputes the total; later toggles do both.
            sInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    PrefManager.setWeightInput(getActivity(), isChecked);
                    if(isChecked)
                    {
                        seekbarDigits.setVisibility(View.GONE);
                        sSlider.setEnabled(false);
                        eEnterWeight.setVisibility(View.VISIBLE);

                        lDigits.setVisibility(View.GONE);
                        eEnterWeight.requestFocus();
                    }
                    else
                    {
                        sSlider.setEnabled(true);
                        if(sSlider.isChecked())
                        {
                            seekbarDigits.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            seekbarDigits.setVisibility(View.GONE);
                        }
                        eEnterWeight.setVisibility(View.GONE);

                        lDigits.setVisibility(View.VISIBLE);
                        eWeight0.requestFocus();
                    }
                    updateWeight();
                }
            });
            // kg mode labels the two digit halves kg and g; gram mode labels them g and mg,
            // matching the factor of 1000 that getWeight divides by in gram mode.
            sMeasuring.setChecked(PrefManager.getWeightMeasure(getActivity()));
            if(PrefManager.getWeightMeasure(getActivity()))
            {
                final String kg = getActivity().getString(R.string.unit_weight_kg);
                tMeasuringSection0.setText(kg);
                tMeasuringSection1.setText(R.string.unit_weight_g);
                eEnterWeight.setHint(getActivity().getString(R.string.hint_enter_weight, kg));
            }
            else
            {
                final String g = getActivity().getString(R.string.unit_weight_g);
                tMeasuringSection0.setText(R.string.unit_weight_g);
                tMeasuringSection1.setText(R.string.unit_weight_mg);
                eEnterWeight.setHint(getActivity().getString(R.string.hint_enter_weight, g));
            }

            sMeasuring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    PrefManager.setWeightMeasure(getActivity(), isChecked);

                    if(isChecked)
                    {
                        final String kg = getActivity().getString(R.string.unit_weight_kg);
                        tMeasuringSection0.setText(kg);
                        tMeasuringSection1.setText(R.string.unit_weight_g);
                        eEnterWeight.setHint(getActivity().getString(R.string.hint_enter_weight, kg));
                    }
                    else
                    {
                        final String g = getActivity().getString(R.string.unit_weight_g);
                        tMeasuringSection0.setText(R.string.unit_weight_g);
                        tMeasuringSection1.setText(R.string.unit_weight_mg);
                        eEnterWeight.setHint(getActivity().getString(R.string.hint_enter_weight, g));
                    }
                    updateWeight();
                }
            });

            eEnterWeight.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    updateWeight();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Each digit field gets the same three listeners, with its neighbours passed in.
            // Typing moves focus right, and a digit key on a filled field writes into the next
            // field. Backspace on an empty field moves left, and a touch clears the text while the
            // hint keeps the value.
            eWeight0.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateScaleNumber(s, null, eWeight0, eWeight1);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            eWeight0.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    return onkeyScale(keyCode, event, null, eWeight0, eWeight1);
                }
            });
            eWeight0.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return onkeyClick(null, eWeight0, eWeight1);
                }
            });
            eWeight1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateScaleNumber(s, eWeight0, eWeight1, eWeight2);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            eWeight1.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    return onkeyScale(keyCode, event, eWeight0, eWeight1, eWeight2);
                }
            });
            eWeight1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return onkeyClick(eWeight0, eWeight1, eWeight2);
                }
            });

            eWeight2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateScaleNumber(s, eWeight1, eWeight2, eWeight3);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            eWeight2.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    return onkeyScale(keyCode, event, eWeight1, eWeight2, eWeight3);
                }
            });
            eWeight2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return onkeyClick(eWeight1, eWeight2, eWeight3);
                }
            });

            eWeight3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateScaleNumber(s, eWeight2, eWeight3, eWeight4);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            eWeight3.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    return onkeyScale(keyCode, event, eWeight2, eWeight3, eWeight4);
                }
            });
            eWeight3.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return onkeyClick(eWeight2, eWeight3, eWeight4);
                }
            });

            eWeight4.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateScaleNumber(s, eWeight3, eWeight4, eWeight5);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            eWeight4.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    return onkeyScale(keyCode, event, eWeight3, eWeight4, eWeight5);
                }
            });
            eWeight4.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return onkeyClick(eWeight3, eWeight4, eWeight5);
                }
            });

            eWeight5.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The last field has no next field, so typing there does not move focus on.
                    updateScaleNumber(s, eWeight4, eWeight5, null);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            eWeight5.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    return onkeyScale(keyCode, event, eWeight4, eWeight5, null);
                }
            });
            eWeight5.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return onkeyClick(eWeight4, eWeight5, eWeight0);
                }
            });
        }
        else
        {
            // Scale mode disables or hides every manual control and forces kg mode, so the digits
            // read as grams and getWeight returns them unchanged. No listeners are attached in
            // this branch, so the forced switch states are not saved to preferences.
            seekbarDigits.setEnabled(false);
            eWeight0.setEnabled(false);
            eWeight1.setEnabled(false);
            eWeight2.setEnabled(false);
            eWeight3.setEnabled(false);
            eWeight4.setEnabled(false);
            eWeight5.setEnabled(false);

            btnReset.setEnabled(true);
            sMeasuring.setEnabled(false);
            sMeasuring.setChecked(true);
            sSlider.setEnabled(false);
            sSlider.setChecked(false);
            sSlider.setVisibility(View.GONE);
            seekbarDigits.setVisibility(View.GONE);
            sInput.setEnabled(false);
            sInput.setChecked(false);
            sInput.setVisibility(View.GONE);
            eEnterWeight.setVisibility(View.GONE);
            eEnterWeight.setEnabled(false);
        }
    }

    /**
     * Returns the field's digit times the place value k, reading the text first, then the hint,
     * then 0; text that is not a number also falls through to the hint. Example: empty text, hint
     * "4" and k 100 give 400. A null field gives 0.
     */
    int getNumber(EditText e, int k)
    {
        if(e != null && !TextUtils.isEmpty(e.getText().toString()))
        {
            try
            {
                return Integer.parseInt(e.getText().toString()) * k;
            }
            catch (Exception ex)
            { // fall back to the hint
            }
        }
        if (e == null || TextUtils.isEmpty(e.getHint().toString()))
        {
            return 0;
        }
        int kth = 0;
        try
        {
            kth = Integer.parseInt(e.getHint().toString());
        }
        catch (Exception ex)
        { /*not used*/
        }
        return kth * k;
    }
    public double getUnitPrice()
    {
        return unitPrice;
    }

    public double getConversion()
    {
        return conversion;
    }

    /**
     * Formats the current weight with three decimals. In kg mode the grams are divided by 1000, so
     * 1250 g is formatted as 1.25 followed by the kg unit; gram mode prints grams with the g unit.
     */
    public String weightToString()
    {
        String qtyStr = "";
        if((sMeasuring.isChecked()))
        {
            double convert = getWeight() / 1000;
            qtyStr = DishManager.formatQty(convert, 3) + manager.getContext().getString(R.string.unit_weight_kg);
        }
        else
        {
            qtyStr = DishManager.formatQty(getWeight(), 3) + manager.getContext().getString(R.string.unit_weight_g);
        }

        return qtyStr;
    }

    /**
     * Reads a weight back from an order comment written as a number followed by the kg or g unit.
     * It takes the weight line, drops everything from the first "[" on, lets the unit suffix
     * choose the mode and writes the number into the fields. Returns false when there is no unit
     * suffix, and also when parsing throws, which is logged.
     */
    public boolean setWeightFromComment(String weightcmt)
    {
        boolean updated = false;
        if(!TextUtils.isEmpty(weightcmt))
        {
            try
            {
                final String kg = manager.getContext().getString(R.string.unit_weight_kg);
                final String g = manager.getContext().getString(R.string.unit_weight_g);

                String weightStr = "";
                weightcmt = OrderDetail.getCommentWeightLine(weightcmt);
                if(!TextUtils.isEmpty(weightcmt))
                {
                    weightStr = weightcmt.split(Pattern.quote("["), 2)[0].trim();
                }

                String numStr = weightStr;
                // kg is tested before g, so a kg suffix is read as kilograms even if it also ends
                // with the gram unit text.
                if(numStr.endsWith(kg))
                {
                    numStr = numStr.replaceAll(kg, "");
                    numStr = numStr.trim();
                    // In manual mode, changing the switch fires its listener, which saves the unit
                    // and relabels the fields before the digits are written.
                    sMeasuring.setChecked(true);
                }
                else if(numStr.endsWith(g))
                {
                    numStr = numStr.replaceAll(g, "");
                    numStr = numStr.trim();
                    sMeasuring.setChecked(false);
                }
                else return false;

                double numDouble = Double.parseDouble(numStr);
                // Digit fields hold the smaller unit, so 1.25 kg becomes 1250 grams and 1.25 g
                // becomes 1250 milligrams; the free-entry field takes the number as written.
                if(!sInput.isChecked())
                {
                    numDouble *= 1000;
                }
                // In digit mode the tag set by setDigit makes the watchers skip, so the total is
                // not recomputed here; in free-entry mode the field's watcher does recompute it.
                updateWeightScale(numDouble);
                updated = true;
            }
            catch(Exception e)
            {
                Log.d(TAG, "setWeightFromComment has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        return updated;
    }

    public double getWeight()
    {
        double k = 0;
        // Example: digits 0 0 1 2 5 0 give 1250, which is 1250 g in kg mode; in gram mode the
        // digits are milligrams, and dividing by 1000 below gives 1.25 g. A free entry of 1.25
        // becomes 1250 before the same division, so it reads as 1.25 kg or 1.25 g depending on the
        // switch.
        if(!sInput.isChecked()) //Digit driven
        {
            k = getNumber(eWeight0, 100000) + getNumber(eWeight1, 10000) + getNumber(eWeight2, 1000)
                    + getNumber(eWeight3, 100) + getNumber(eWeight4, 10) + getNumber(eWeight5, 1);
        }
        else //input driven
        {
            try
            {
                if(!TextUtils.isEmpty(eEnterWeight.getText().toString()))
                {
                    k = manager.parseDouble(eEnterWeight.getText().toString()) * 1000;
                }
            }
            catch(Exception e)
            {
                // If parsing throws, k stays 0 and the field is flagged instead of the error
                // propagating.
                eEnterWeight.setError("Invalid Format!");
            }
        }
        // the result is always in grams
        if(sMeasuring.isChecked())
        {
            return k;
        }
        return k/1000;
    }

    /**
     * The tag is set before the text, so the field's watcher sees a non-null tag and only clears
     * it, skipping the focus jump and next-field clearing meant for typing. The hint is set too,
     * so the digit survives a later clear of the text.
     */
    void setDigit(EditText e, int n)
    {
        e.setHint(Integer.toString(n));
        e.setTag(new Integer(n));
        e.setText(Integer.toString(n));
    }
    /**
     * Digit mode truncates w and writes it right to left, one decimal digit per field, so digits
     * above the sixth are dropped. Example: 1250.7 gives 0 0 1 2 5 0. Free-entry mode writes w as
     * text, or an empty field for 0.
     */
    public boolean updateWeightScale(double w)
    {
        if(!sInput.isChecked())
        {
            int n = (int)w;
            int m = 0;
            m = n % 10;
            setDigit(eWeight5, m);
            n /= 10;
            m = n % 10;
            setDigit(eWeight4, m);
            n /= 10;
            m = n % 10;
            setDigit(eWeight3, m);
            n /= 10;
            m = n % 10;
            setDigit(eWeight2, m);
            n /= 10;
            m = n % 10;
            setDigit(eWeight1, m);
            n /= 10;
            m = n % 10;
            setDigit(eWeight0, m);
        }
        else
        {
            if(w == 0)
            {
                eEnterWeight.setText("");
            }
            else
            {
                eEnterWeight.setText(Double.toString(w));

            }
        }
        return true;
    }
    /**
     * Runs on every text change of a digit field. A user edit (tag null) copies the new text into
     * the hint, recomputes the total, then clears and focuses the next field, so typing walks left
     * to right. A change made by setDigit only clears the tag. Empty text, as when a field is
     * cleared, does nothing, which leaves the hint value in place.
     */
    public void updateScaleNumber(CharSequence s,  EditText sourceEdit, EditText targetEdit, EditText nextEdit)
    {
        if(s != null && s.length() > 0)
        {
            if(targetEdit.getTag() == null)
            {
                if(s.length() == 0)
                {
                    targetEdit.setHint("0");
                }
                else
                {
                    targetEdit.setHint(s);
                }
                updateWeight(); // to update weight
                if(nextEdit != null)
                {
                    nextEdit.setText("");
                    nextEdit.requestFocus();
                }
            }
            else
                {
                    targetEdit.setTag(null);
            }
        }

    }
    /**
     * Handles key-down events on a digit field; returning true consumes the key. A digit pressed
     * in a field that already has text is written into the next field, whose watcher then advances
     * focus again; in the last field it replaces that field's own text. In an empty field it
     * returns false, so the digit is typed normally. Backspace on an empty field zeroes its hint,
     * clears the previous field and moves focus there. Backspace on a filled field only clears the
     * text, so its value falls back to the hint, which still holds that digit.
     */
    public boolean onkeyScale(int keyCode, KeyEvent event, EditText previousEdit, EditText sourceEdit, EditText nextEdit)
    {
        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            {
                if (!TextUtils.isEmpty(sourceEdit.getText().toString()))
                {
                    if (nextEdit != null)
                    {
                        nextEdit.setText(Integer.toString(keyCode - KeyEvent.KEYCODE_0));
                    }
                    else
                    {
                        sourceEdit.setText(Integer.toString(keyCode - KeyEvent.KEYCODE_0));
                    }
                    return true;
                }
            }
            else if (keyCode == KeyEvent.KEYCODE_DEL)
            {
                if (TextUtils.isEmpty(sourceEdit.getText().toString()))
                {
                    sourceEdit.setText("");
                    sourceEdit.setHint("0");
                    if (previousEdit != null)
                    {
                        previousEdit.setText("");
                        previousEdit.requestFocus();
                    }
                    updateWeight();
                    return true;
                }
                else
                {
                    sourceEdit.setText("");
                    updateWeight();
                    return true;
                }
            }
        }
        return false;
    }
    public boolean onkeyClick(EditText previousEdit, EditText sourceEdit, EditText nextEdit)
    {
        // Clears the touched field's text so the next key replaces it; the value stays readable
        // through the hint. This runs for every touch event, not only the first press.
        if(!TextUtils.isEmpty(sourceEdit.getText()))
        {
            sourceEdit.setText("");
        }
        // Returning false lets the touch go on to normal focus and cursor handling.
        return false;
    }
    /**
     * Shows the per-gram price scaled to the active unit: 0.012 per g is shown as 12 per kg in kg
     * mode.
     */
    private void updateUnitPrice()
    {
        if((sMeasuring.isChecked()))
        {
            tUnitPrice.setText("x " + DishManager.formatQty(unitPrice * 1000, PrefManager.getInventoryDecimalPlaces()) + " per kg");
        }
        else
        {
            tUnitPrice.setText("x " + DishManager.formatQty(unitPrice, PrefManager.getInventoryDecimalPlaces()) + " per g");
        }
    }

    /**
     * A null message clears the status text.
     */
    public void updateMsg(String str)
    {
        if(tvMsg != null)
        {
            if(str != null)
            {
                tvMsg.setText(str);
            }
            else
            {
                tvMsg.setText("");
            }
        }
    }
    /**
     * Refreshes the unit-price label first, then prices the weight from getWeight, in grams, at
     * the per-gram price.
     */
    public void updateWeight()
    {
        updateUnitPrice();

        double dw = getWeight();
        tvTotal.setText(manager.formatPrice(dw * unitPrice, true));
    }

    /**
     * Writes w into the fields and prices w itself at the per-gram price, without reading the
     * fields back. Example: 1250 at 0.012 gives 15.0, formatted as a price.
     */
    public void updateWeight(double w)
    {
        updateWeightScale(w);

        tvTotal.setText(manager.formatPrice(w * unitPrice, true));
    }

    /**
     * Stops the scale task and clears its connection before passing this holder to the listener,
     * which can read the final weight and price from it.
     */
    public void complete()
    {
        cancel();

        AsyncWeighingScale.clearConnection();
        if(listener != null)
        {
            listener.notifySuccess(this);
        }

    }
    /**
     * Stops the task, and zeroes the weight only when a listener is set, just before passing this
     * holder to that listener.
     */
    public void reset()
    {
        cancel();

        if(listener != null)
        {
            updateWeightScale(0);
            listener.notifySuccess(this);
        }
    }
    public void cancel()
    {
        AsyncWeighingScale.stop();
    }
    public boolean needRestart()
    {
        return restart;
    }
    public Activity getActivity()
    {
        return activity;
    }

    /**
     * Clears the restart flag and restarts an external app's socket connection service, stopping
     * it first if it is listed as running. One second after the start request it launches
     * AsyncWeighingScale with the parsed address, port and ping, passing delay as the task
     * argument. The Handler is created on the calling thread, which must have a looper, as the
     * main thread has for the button click.
     */
    public void start()
    {
        restart = false;
        Intent serviceIntent = new Intent("com.connection.iminandroid");
        ComponentName cn = new ComponentName("com.connection.iminandroid", "com.connection.iminandroid.SocketConnectionService");
        serviceIntent.putExtra("input", "Foreground Service");
        serviceIntent.setComponent(cn);
        if(isServiceRunning(cn.getClassName()))
        {
            getActivity().stopService(serviceIntent);
        }
        startConnectionService(serviceIntent);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                TaskHelper.execute(getActivity(), new AsyncWeighingScale(scaleHolder.this, address, port, pingMsg), new Integer[]{delay});
            }
        }, 1000);
    }

    private void startConnectionService(Intent serviceIntent)
    {
        // From Android 8 (API 26), startForegroundService is used to start the service; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            getActivity().startForegroundService(serviceIntent);
        }
        else
        {
            getActivity().startService(serviceIntent);
        }
    }

    /**
     * Looks for the class name among at most 50 running services reported by ActivityManager and
     * returns true if any entry matches.
     */
    private boolean isServiceRunning(String serviceClassName)
    {
        final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(50);

        boolean isRunning = false;
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services)
        {
            if (runningServiceInfo.service.getClassName().equals(serviceClassName))
            {
                isRunning = true;

                if(runningServiceInfo.foreground)
                {
                    //service run in foreground
                }
            }
        }

        return isRunning;
    }
}
