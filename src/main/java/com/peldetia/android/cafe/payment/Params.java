/*
 * Builds nested tag-length-value text. Each node prints its tag, then its content length as at
 * least two digits, then its content. The content is the node's own value, or its children's
 * formatted text in order. For example, a "26" node holding child ("00","X") gives child "0001X"
 * and parent "26050001X".
 */
package com.peldetia.android.cafe.payment;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

class Params {
    public Params() {
        lValue = new LinkedList<>();
    }

    public Params(String tag) {
        this.tag = tag;
        lValue = new LinkedList<>();
    }

    /**
     * Leaf constructor: the child list stays null, so getFormatted uses value, and add must not be
     * called on this node.
     */
    public Params(String t, String v) {
        tag = t;
        value = v;
    }

    public void add(Params p) {
        lValue.add(p);
    }

    public String getFormatted() {
        StringBuilder sb = new StringBuilder();
        if (lValue != null) {
            for (Params p : lValue) {
                sb.append(p.getFormatted());
            }
        } else if (!TextUtils.isEmpty(value)) {
            sb.append(value);
        }

        if (TextUtils.isEmpty(tag)) {
            return sb.toString();
        }
        return String.format("%s%02d%s", tag, sb.length(), sb.toString());
    }

    String tag = null;
    String value = null;
    List<Params> lValue = null;
}
