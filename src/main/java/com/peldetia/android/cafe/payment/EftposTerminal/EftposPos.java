/*
 * Builds the sale request as a TLV message serialized under "C200". It holds a fixed value in tag
 * 57, a trace number in tag 61 and the amount in tag 4.
 */
package com.peldetia.android.cafe.payment.EftposTerminal;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class EftposPos {
    static final String TAG = EftposPos.class.getSimpleName();
    String traceNo;
    /**
     * Shared by all instances, so requests built in the same second still get different trace
     * numbers; the modulo keeps the suffix at five digits, making the trace 17 characters long.
     */
    private static final AtomicInteger traceSeq = new AtomicInteger();

    public byte[] formatSales(double total) {
        TlvBox box = new TlvBox();

        box.putStringValue(57, "000075");

        // Trace number
        box.putStringValue(61, traceNo = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date())
                + String.format(Locale.US, "%05d", traceSeq.incrementAndGet() % 100000));

        // Total Amount
        {
            // Amount in cents, zero-padded to 12 digits: 12.5 becomes 1250, then "000000001250".
            long tmp = Math.round(total * 100);
            String str = String.format("%012d", tmp);
            box.putStringValue(4, str);
        }

        return box.serialize("C200");
    }

    public byte[] read(InputStream rxStream) throws IOException {
        return null;
    }
}
