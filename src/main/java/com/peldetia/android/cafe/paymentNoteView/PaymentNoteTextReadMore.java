/*
 * Shortens a note shown in an EditText or TextView to a set number of lines and places a label,
 * such as a "read more" text, where the cut falls. Each public method waits for the view's first
 * global layout so that line offsets are known, then drops its listener so the work runs once. It
 * rebuilds the text from the layout's line start and end offsets and colours the label with a
 * private ClickableSpan. Taps anywhere on the view are passed to the caller's listener. The two
 * public methods repeat the same steps for the two view types.
 */
package com.peldetia.android.cafe.paymentNoteView;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

public class PaymentNoteTextReadMore {

    /**
     * maxLine picks the case: 0 cuts the text to its first line, and a positive value keeps at
     * most maxLine - 1 laid-out lines with expandText on the last kept line. clickListener may be
     * null.
     */
    public static void makeTextViewResizable(final EditText tv, final int maxLine, final String expandText, final boolean viewMore, final View.OnClickListener clickListener) {
        // Line offsets exist only after layout, so the work waits for the first global layout
        // callback instead of running at once.
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {


                tv.setVisibility(View.VISIBLE);

                // The listener is removed before any setText because setText causes another layout
                // pass, and a listener still registered would cut the already shortened text
                // again.
                tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Log.d("===Line count", String.valueOf(tv.getLineCount()));
                // The whole view forwards taps to clickListener, passing null instead of the view.
                // With a null clickListener, taps do nothing.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null)
                            clickListener.onClick(null);
                    }
                });

                int lineEndIndex;
                String text;
                // Zero lines means the text is empty or not laid out, so the text is left as it
                // is.
                if (tv.getLineCount() == 0)
                    return;
                else if (maxLine == 0) {
                    lineEndIndex = tv.getLayout().getLineEnd(0);
                    text = tv.getText().subSequence(0, lineEndIndex).toString().substring(0, lineEndIndex - 1) +
                            expandText;
                    tv.setText(text);
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    StringBuilder newText = new StringBuilder();
                    for (int i = 0; i < maxLine; i++) {
                        int lineStartIndex = tv.getLayout().getLineStart(i);
                        lineEndIndex = tv.getLayout().getLineEnd(i);
                        // A line's end offset includes its own trailing newline, so copied lines
                        // keep their breaks.
                        CharSequence charSequence = tv.getText().subSequence(lineStartIndex, lineEndIndex);
                        if (i == maxLine - 1) {
                            newText.append(expandText);
                        } else {
                            newText.append(charSequence);
                        }
                    }
                    text = newText.toString();
                    tv.setText(text);
                    // LinkMovementMethod is what lets a ClickableSpan in the text receive taps.
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    // The text is kept as plain text, so line breaks and any markup characters in
                    // the note stay as written.
                    tv.setText(
                            addClickablePartTextViewResizable(new SpannableStringBuilder(tv.getText().toString()), expandText,
                                    clickListener));

                } else if (maxLine > 0 && tv.getLineCount() == maxLine - 1) {
                    // Example with maxLine 3 and 2 laid-out lines: both lines are copied, and
                    // expandText goes on a new third line after a newline. The label then sits
                    // below text that was not cut.
                    StringBuilder newText = new StringBuilder();
                    for (int i = 0; i <= maxLine - 1; i++) {
                        if (i == maxLine - 1) {
                            newText.append("\n").append(expandText);
                        } else {
                            int lineStartIndex = tv.getLayout().getLineStart(i);
                            lineEndIndex = tv.getLayout().getLineEnd(i);
                            CharSequence charSequence = tv.getText().subSequence(lineStartIndex, lineEndIndex);
                            newText.append(charSequence);
                        }
                    }
                    text = newText.toString();
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                            addClickablePartTextViewResizable(new SpannableStringBuilder(tv.getText().toString()), expandText,
                                    clickListener));

                } else {
                    // This branch covers every other case: fewer than maxLine - 1 lines, or a
                    // negative maxLine. The text is reset to everything up to the end of the last
                    // laid-out line, with no label.
                    lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    text = tv.getText().subSequence(0, lineEndIndex).toString();
                    tv.setText(text);
                }
            }
        });

    }

    /**
     * The same steps as the EditText version, applied to a plain TextView.
     */
    public static void makeTextViewResizable(final TextView tv, final int maxLine, final String expandText, final boolean viewMore, final View.OnClickListener clickListener) {
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {


                tv.setVisibility(View.VISIBLE);

                tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Log.d("===Line count", String.valueOf(tv.getLineCount()));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null)
                            clickListener.onClick(null);
                    }
                });

                int lineEndIndex;
                String text;
                if (tv.getLineCount() == 0)
                    return;
                else if (maxLine == 0) {
                    lineEndIndex = tv.getLayout().getLineEnd(0);
                    text = tv.getText().subSequence(0, lineEndIndex).toString().substring(0, lineEndIndex - 1) +
                            expandText;
                    tv.setText(text);
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    StringBuilder newText = new StringBuilder();
                    for (int i = 0; i < maxLine; i++) {
                        int lineStartIndex = tv.getLayout().getLineStart(i);
                        lineEndIndex = tv.getLayout().getLineEnd(i);
                        CharSequence charSequence = tv.getText().subSequence(lineStartIndex, lineEndIndex);
                        if (i == maxLine - 1) {
                            newText.append(expandText);
                        } else {
                            newText.append(charSequence);
                        }
                    }
                    text = newText.toString();
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                            addClickablePartTextViewResizable(new SpannableStringBuilder(tv.getText().toString()), expandText,
                                    clickListener));

                } else if (maxLine > 0 && tv.getLineCount() == maxLine - 1) {
                    StringBuilder newText = new StringBuilder();
                    for (int i = 0; i <= maxLine - 1; i++) {
                        if (i == maxLine - 1) {
                            newText.append("\n").append(expandText);
                        } else {
                            int lineStartIndex = tv.getLayout().getLineStart(i);
                            lineEndIndex = tv.getLayout().getLineEnd(i);
                            CharSequence charSequence = tv.getText().subSequence(lineStartIndex, lineEndIndex);
                            newText.append(charSequence);
                        }
                    }
                    text = newText.toString();
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                            addClickablePartTextViewResizable(new SpannableStringBuilder(tv.getText().toString()), expandText,
                                    clickListener));

                } else {
                    lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    text = tv.getText().subSequence(0, lineEndIndex).toString();
                    tv.setText(text);
                }
            }
        });

    }

    /**
     * Finds the first occurrence of spanableText in the text and covers exactly that range with a
     * MySpannable. If the note itself contains the label text earlier, that earlier occurrence
     * gets the span. If the text is missing, a new builder is returned without a span.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final Spanned strSpanned, final String spanableText,
                                                                            final View.OnClickListener clickListener) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (str.contains(spanableText)) {


            // The span's own onClick does nothing.
            ssb.setSpan(new MySpannable(false) {
                @Override
                public void onClick(View widget) {
                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }
        return ssb;
    }

    /**
     * ClickableSpan that draws its range in a fixed blue, with the underline set by the
     * constructor flag. Its only use here passes false.
     */
    private static class MySpannable extends ClickableSpan {

        private boolean isUnderline = false;

        public MySpannable(boolean isUnderline) {
            this.isUnderline = isUnderline;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // This replaces ClickableSpan's default look, which underlines the range and uses the
            // link colour.
            ds.setUnderlineText(isUnderline);
            ds.setColor(Color.parseColor("#1b76d3"));
        }

        @Override
        public void onClick(View widget) {

        }
    }
}
