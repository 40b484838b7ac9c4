/*
 * Drives one receipt printer or customer display through a single API, choosing the backend once
 * in the constructor. That backend is one of three built-in controller singletons (sunmiCtrl,
 * iMinCtrl, adyenCtrl) or, failing those, a TCP socket. Every operation dispatches on which field
 * is set, in the fixed order sunmiCtrl, iMinCtrl, adyenCtrl, then the Star setting, then the USB
 * or socket streams. On the socket path a request is a 7-byte command header plus payload,
 * followed by END_OF_MESSAGE; some requests then read one reply line and compare it with the
 * PrinterFunctionStatus or PrinterCheckStatus arrays. The static autoPrint walks a String, a
 * Bitmap or a List of them and calls align, font, print, barcode, graphic and cut in order, while
 * sendEmail writes the job to Downloads as JPEG or PDF and opens a chooser. Callers own the
 * connection and must call destroy when done.
 */
package com.peldetia.android.cafe.printer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.printer.Adyen.AdyenException;
import com.peldetia.android.cafe.printer.Adyen.AdyenUtil;
import com.peldetia.android.cafe.printer.IMin.IMinException;
import com.peldetia.android.cafe.printer.IMin.iMinUtil;
import com.peldetia.android.cafe.printer.Sunmi.AidlUtil;
import com.peldetia.android.cafe.printer.Sunmi.SunmiException;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnProgressObjectListener;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.printer.BitmapWithID;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.starmicronics.stario.StarIOPortException;
import com.zj.usbsdk.UsbController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class VirtualPrinter {

    /**
     * Log tag, also passed to DishManager warning and error events from check, sendEmail and the
     * other methods.
     */
    private static String TAG = "NetworkPrinter";

    /**
     * Sent by reset() on the socket path, directly followed by END_OF_MESSAGE; buzzer and cutPaper
     * also reach it through reset().
     */
    public static byte[] RESET_CMD = new byte[] { (byte) 0x1B, (byte) 0x52, (byte) 0x45,
            (byte) 0x53, (byte) 0x45, (byte) 0x54, (byte) 0x20 };
    public static byte[] CUT_PAPER_CMD = new byte[] { (byte) 0x1B, (byte) 0x43, (byte) 0x50,
            (byte) 0x41, (byte) 0x50, (byte) 0x45, (byte) 0x52 };
    public static byte[] GET_STATUS_CMD = new byte[] { (byte) 0x1B, (byte) 0x53, (byte) 0x54,
            (byte) 0x41, (byte) 0x54, (byte) 0x55, (byte) 0x53 };
    public static byte[] OPEN_DRAWER_CMD = new byte[] { (byte) 0x1B, (byte) 0x44, (byte) 0x52,
            (byte) 0x41, (byte) 0x57, (byte) 0x45, (byte) 0x52 };

    public static byte[] BUZZER_CMD = new byte[] { (byte) 0x1B, (byte) 0x42, (byte) 0x55,
            (byte) 0x5A, (byte) 0x5A, (byte) 0x45, (byte) 0x52 };


    /**
     * Header of a graphic frame in printGraphic, followed by a 4-byte length and then the bitmap
     * bytes.
     */
    public static byte[] BITMAP_CMD = new byte[] { (byte) 0x1B, (byte) 0x42, (byte) 0x49,
            (byte) 0x54, (byte) 0x4D, (byte) 0x41, (byte) 0x50 };
    /**
     * Header of a text frame in print; the text that follows is encoded with
     * DEFAULT_CHAR_ENCODING, so the printer gets two bytes per character.
     */
    public static byte[] TEXT_CMD = new byte[] { (byte) 0x1B, (byte) 0x54, (byte) 0x45,
            (byte) 0x58, (byte) 0x54, (byte) 0x20, (byte) 0x20 };

    public static byte[] BARCODE_ITF_PRINT_CMD = new byte[] { (byte) 0x1B, (byte) 0x42,
            (byte) 0x41, (byte) 0x52, (byte) 0x49, (byte) 0x54, (byte) 0x46 };

    public static byte[] BARCODE_HEIGHT_CMD = new byte[] { (byte) 0x1B, (byte) 0x42,
            (byte) 0x41, (byte) 0x52, (byte) 0x48, (byte) 0x45, (byte) 0x49 };

    /**
     * Header for barCode, followed by the padded id plus its check digit.
     */
    public static byte[] BARCODE_PRINT_CMD = new byte[] { (byte) 0x1B, (byte) 0x42, (byte) 0x41,
            (byte) 0x52, (byte) 0x43, (byte) 0x4F, (byte) 0x44 };

    /**
     * Header for barCodeLong, followed by the caller's digit string plus its check digit.
     */
    public static byte[] BARCODE_LONG_PRINT_CMD = new byte[] { (byte) 0x1B, (byte) 0x42,
            (byte) 0x41, (byte) 0x52, (byte) 0x4C, (byte) 0x4F, (byte) 0x4E };

    public static byte[] CUSTOMER_DISPLAY_HTML_CMD = new byte[] {
            (byte) 0x1B, (byte) 0x43, (byte) 0x44, (byte) 0x48,
            (byte) 0x54, (byte) 0x4D, (byte) 0x4C };

    /**
     * Header used by displayText; a reply equal to DISPLAY_TEXT_NOT_SUPPORTED_RESPONSE is
     * tolerated rather than thrown.
     */
    public static byte[] CUSTOMER_DISPLAY_TEXT_CMD = new byte[] {
            (byte) 0x1B, (byte) 0x43, (byte) 0x44, (byte) 0x54,
            (byte) 0x45, (byte) 0x58, (byte) 0x54 };

    /**
     * The three alignment headers are passed whole to setTextAlign, which adds the end marker.
     */
    public static byte[] ALIGN_LEFT_CMD = new byte[] {
            (byte) 0x1B, (byte) 0x41, (byte) 0x4C, (byte) 0x49,
            (byte) 0x4C, (byte) 0x45, (byte) 0x46};
    public static byte[] ALIGN_CENTER_CMD = new byte[] {
            (byte) 0x1B, (byte) 0x41, (byte) 0x4C, (byte) 0x49,
            (byte) 0x43, (byte) 0x45, (byte) 0x4E};
    public static byte[] ALIGN_RIGHT_CMD = new byte[] {
            (byte) 0x1B, (byte) 0x41, (byte) 0x4C, (byte) 0x49,
            (byte) 0x52, (byte) 0x49, (byte) 0x47};

    /**
     * Sent by setEmphasized with no end marker after it.
     */
    public static byte[] EMPHASIZED_ON_CMD = new byte[] {
            (byte) 0x1B, (byte) 0x45, (byte) 0x4D, (byte) 0x50,
            (byte) 0x4F, (byte) 0x4E, (byte) 0x20};
    public static byte[] EMPHASIZED_OFF_CMD = new byte[] {
            (byte) 0x1B, (byte) 0x45, (byte) 0x4D, (byte) 0x50,
            (byte) 0x4F, (byte) 0x46, (byte) 0x46};

    /**
     * Sent by setBigFont, which follows either form with END_OF_MESSAGE.
     */
    public static byte[] BIG_FONT_ON_CMD = new byte[] {
            (byte) 0x1B, (byte) 0x42, (byte) 0x46, (byte) 0x4F,
            (byte) 0x4E, (byte) 0x20, (byte) 0x20};
    public static byte[] BIG_FONT_OFF_CMD = new byte[] {
            (byte) 0x1B, (byte) 0x42, (byte) 0x46, (byte) 0x4F,
            (byte) 0x46, (byte) 0x46, (byte) 0x20};

    /**
     * Appended by sendEndMessage after a command or payload on the socket and USB paths; built-in
     * controllers never receive it.
     */
    public static byte[] END_OF_MESSAGE = new byte[] { (byte) 0x1D, (byte) 0x45, (byte) 0x4E, (byte) 0x44,
            (byte) 0x4D, (byte) 0x45, (byte) 0x1D };

    public static final boolean GRAY_SCALE = false;

    /**
     * Java's UTF-16BE encoder writes no byte-order mark, so "Hi" becomes exactly 4 bytes.
     */
    public static String DEFAULT_CHAR_ENCODING = "UTF-16BE";
    /**
     * Charset name used for barcode digit strings in barCode and barCodeLong.
     */
    public static String DEFAULT_BARCODE_ENCODING = "UTF_8";

    /**
     * Used instead of CUT_PAPER_CMD when the setting reports isStarMPOP.
     */
    public static byte[] CUT_PAPER_STAR_MPOP_CMD = new byte[] { (byte) 0x1B, (byte) 0x61, (byte) 0x04,
            (byte) 0x1B, (byte) 0x64, (byte) 0x00};


    /**
     * Used instead of OPEN_DRAWER_CMD when the setting reports isStarMPOP; buzzer sends it as well
     * on that setting.
     */
    public static byte[] OPEN_DRAWER_STAR_MPOP_CMD = new byte[] { (byte) 0x1B, (byte) 0x07, (byte) 0x20,
            (byte) 0x20};


    /**
     * Line reader over the socket input, built in connect; sendReceiveBytes reads each reply line
     * through it.
     */
    private BufferedReader input;
    /**
     * Autoflushing writer over the socket output, also built in connect.
     */
    private PrintWriter output;

    /**
     * Raw socket streams; they stay null unless connect ran, which happens only when no built-in
     * controller was picked.
     */
    OutputStream out = null;
    InputStream in = null;
    Socket sock = null;

    /**
     * The constructor sets at most one of sunmiCtrl, iMinCtrl and adyenCtrl, and opens no socket
     * when it sets one; every method tests them in that same order.
     */
    UsbController usbCtrl = null;
    UsbDevice dev = null;
    AidlUtil sunmiCtrl = null;
    iMinUtil iMinCtrl = null;
    AdyenUtil adyenCtrl = null;


    /**
     * When the setting reports isStar but this is null, the Star branches do nothing: printGraphic
     * skips the print, reset, openDrawer, buzzer and cutPaper return false, and check returns an
     * error string.
     */
    Star starCtrl = null;

    PrinterSetting printerSetting= null;

    /**
     * Chooses exactly one backend, checking the isSunmiBuildIn, isIMinBuildIn and isAdyenBuildIn
     * flags in order; if none is set it connects at once, so construction throws when the network
     * printer cannot be reached.
     */
    public VirtualPrinter(PrinterSetting printerSetting) throws Exception {
        this.printerSetting = printerSetting;



        if (printerSetting.isSunmiBuildIn())
            sunmiCtrl = AidlUtil.getInstance();
        else
            if (printerSetting.isIMinBuildIn())
                iMinCtrl = iMinUtil.getInstance();
        else
                if (printerSetting.isAdyenBuildIn())
                    adyenCtrl = AdyenUtil.getInstance();
            else {
                connect();
            }

    }

    public boolean isUSB() {
        return usbCtrl != null;
    }

    /**
     * Opens a fresh socket and its stream wrappers from the PrinterSetting address, port and
     * timeout; resetConnect calls it again after destroy.
     */
    public void connect() throws UnknownHostException, IOException {
        int timeout = printerSetting.getInternalTimeout();

        sock = new Socket();
        // Reads may wait five times the connect timeout: a timeout of 3000 lets connect wait 3 s
        // and each readLine up to 15 s before a SocketTimeoutException.
        sock.setSoTimeout(timeout * 5);
        // For settings marked stable: close waits up to 5 s for unsent data, small command writes
        // go out without Nagle delay, and keep-alive probes detect a dead peer.
        if (printerSetting.checkStablePrinter()) {

            sock.setSoLinger(true, 5);
            sock.setTcpNoDelay(true);
            sock.setKeepAlive(true);
        }
        int buffer= printerSetting.getSendBufferSize();
        // Only positive sizes are applied; zero or less keeps the system default, which also
        // avoids the IllegalArgumentException setSendBufferSize throws for non-positive values.
        if (buffer>0)
            sock.setSendBufferSize(buffer);

        sock.connect(new InetSocketAddress(printerSetting.getAddess(),
                printerSetting.getPort()), timeout);

        out = sock.getOutputStream();
        in = sock.getInputStream();

        // Both wrappers use the platform default charset, so reply lines and println text are
        // converted with it.
        input = new BufferedReader(new InputStreamReader(in));
        output = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)), true);
    }



    /**
     * Drops and reopens the socket; it does nothing when any built-in controller is in use.
     */
    public void resetConnect() throws UnknownHostException, IOException {
        if (sunmiCtrl == null)//Sunmi never need to relink.
            if (iMinCtrl == null)//iMin never need to relink.
                if (adyenCtrl == null)//Adyen never need to relink.
                {
                    destroy();
                    connect();
                }
    }

    /**
     * Writes END_OF_MESSAGE and, when reset is true, reconnects once for each of the setting flags
     * isSunmi, isIMin and isAdyen that is true. Those flags are separate from the isXBuildIn flags
     * checked in the constructor, so a socket printer with one of them gets a new connection after
     * each such message. Built-in controllers return true without sending anything.
     */
    boolean sendEndMessage(boolean reset) throws Exception {
        if (sunmiCtrl != null)
            return true;
        if (iMinCtrl != null)
            return true;
        if (adyenCtrl != null)
            return true;

        boolean res = send(END_OF_MESSAGE);
        if (reset) {
            if (printerSetting.isSunmi())
                resetConnect();
            if (printerSetting.isIMin())
                resetConnect();
            if (printerSetting.isAdyen())
                resetConnect();
        }
        return res;
    }

    private int sendReceiveByte(byte[] data) throws Exception {
        send(data);
        if (sunmiCtrl != null)
            return 0;
        if (iMinCtrl != null)
            return 0;
        if (adyenCtrl != null)
            return 0;
        if (usbCtrl != null)
            return 0;

        if (in != null)
            return in.read();
        else
            return 0;
    }

    /**
     * Writes the request and the end marker, then blocks on one reply line until the read timeout.
     * The line, with its terminator already stripped by readLine, is turned back into bytes with
     * the platform charset so callers can compare it with the response arrays. It returns null for
     * built-in and USB backends, which makes the callers' reply checks skip.
     */
    private byte[] sendReceiveBytes(byte[] data) throws Exception {
        send(data);
        sendEndMessage(false);
        if (sunmiCtrl != null)
            return null;
        if (iMinCtrl != null)
            return null;
        if (adyenCtrl != null)
            return null;

        if (usbCtrl != null)
            return null;

        if (input != null) {
            String str = input.readLine();
            byte[] res = str.getBytes();

            // After a reply, the socket is reopened under the same setting flags that
            // sendEndMessage(true) uses.
            if (printerSetting.isSunmi())
                resetConnect();
            if (printerSetting.isIMin())
                resetConnect();
            if (printerSetting.isAdyen())
                resetConnect();

            return res;
        } else
            return null;
    }

    /**
     * Sends raw bytes to whichever backend is set, flushing the socket after each write so the
     * command leaves immediately; with no backend at all it writes nothing and still returns true.
     */
    private boolean send(byte[] data) throws Exception {
        if (sunmiCtrl != null) {
            sunmiCtrl.sendRawData(data);
        } else if (iMinCtrl != null) {
            iMinCtrl.sendRawData(data);
        } else if (adyenCtrl != null) {
            adyenCtrl.sendRawData(data);
        } else if (usbCtrl != null) {
            usbCtrl.sendByte(data, dev);
        } else if (out != null) {

            out.write(data);
            out.flush();
        }
        return true;
    }

    private boolean send(byte[] data, int len) throws Exception {
        if (sunmiCtrl != null) {
            if (data.length != len) {
                byte[] newData = new byte[len];
                for (int i = 0; i < len; i++)
                    newData[i] = data[i];
                sunmiCtrl.sendRawData(newData);
            } else {
                sunmiCtrl.sendRawData(data);
            }
        } else if (iMinCtrl != null) {
            if (data.length != len) {
                byte[] newData = new byte[len];
                for (int i = 0; i < len; i++)
                    newData[i] = data[i];
                iMinCtrl.sendRawData(newData);
            } else {
                iMinCtrl.sendRawData(data);
            }
        } else if (adyenCtrl != null) {
            if (data.length != len) {
                byte[] newData = new byte[len];
                for (int i = 0; i < len; i++)
                    newData[i] = data[i];
                adyenCtrl.sendRawData(newData);
            } else {
                adyenCtrl.sendRawData(data);
            }
        } else if (usbCtrl != null) {
            if (data.length != len) {
                byte[] newData = new byte[len];
                for (int i = 0; i < len; i++)
                    newData[i] = data[i];
                usbCtrl.sendByte(newData, dev);
            } else {
                usbCtrl.sendByte(data, dev);
            }
        } else if (out != null) {
            out.write(data, 0, len);
            out.flush();
        }
        return true;
    }

    private boolean send(String data) throws Exception {
        if (sunmiCtrl != null) {
            sunmiCtrl.printText(data);
        } else if (iMinCtrl != null) {
            iMinCtrl.printText(data);
        } else if (adyenCtrl != null) {
            adyenCtrl.printText(data);
        } else if (output != null) {
            output.println(data);
        }

        return true;
    }

    /**
     * Appends a mod-10 check digit. Counting from the rightmost digit, odd positions are weighted
     * 3 and even positions 1, and the check digit is what brings the total up to a multiple of 10.
     * For "12345", xSum=5+3+1=9 and ySum=4+2=6, so 3*9+6=33 gives 3, and 10-3 yields "123457". A
     * non-digit character makes parseInt throw NumberFormatException, and an empty string returns
     * "0".
     */
    public static String appendChecksum(String barCode) {
        int xSum = 0;
        int ySum = 0;

        for (int i = 1; i <= barCode.length(); i += 2)
            xSum += Integer.parseInt(String.valueOf(barCode.charAt(barCode.length() - i)));

        for (int i = 2; i <= barCode.length(); i += 2)
            ySum += Integer.parseInt(String.valueOf(barCode.charAt(barCode.length() - i)));

        int checksumValue = 0;
        checksumValue = (3 * xSum + ySum) % 10;

        // A remainder of 0 already makes a multiple of 10, so 0 is appended rather than 10.
        if (checksumValue == 0) {
            barCode += Integer.toString(checksumValue);
        } else {
            checksumValue = 10 - checksumValue;
            barCode += Integer.toString(checksumValue);
        }
        return barCode;
    }

    /**
     * Prints the id as a barcode on the socket or USB path; every other backend throws before any
     * bytes are sent.
     */
    public void barCode(long globalId) throws Exception {
        if (sunmiCtrl != null) {
            throw new SunmiException("Barcode Print is currently not supported!");
        }
        if (iMinCtrl != null) {
            throw new IMinException("Imin Barcode Print is currently not supported!");
        }
        if (adyenCtrl != null) {
            throw new AdyenException("Adyen Barcode Print is currently not supported!");
        }
        if (printerSetting.isStar()) {
            throw new StarIOPortException("Barcode Print is not supported for this model!");
        }

        // Left-pads to 18 digits: 42 becomes "000000000000000042", whose sums give 3*2+4=10, so
        // the check digit 0 yields a 19-character code.
        String barcode = String.format("%018d", globalId);
        barcode = appendChecksum(barcode);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bout.write(BARCODE_PRINT_CMD);
        bout.write(barcode.getBytes(DEFAULT_BARCODE_ENCODING));

        byte[] resp = sendReceiveBytes(bout.toByteArray());
        // Any reply other than the not-supported array, including a null reply, counts as success.
        if (resp != null) {
            if (Arrays.equals(resp, PrinterFunctionStatus.BARCODE_NOT_SUPPORTED_RESPONSE))
                throw new Exception("Barcode Print is not supported for this model!");
        }
    }

    /**
     * Same as barCode, but the caller's string is used as given with no padding, so it must hold
     * only digits for the checksum to parse.
     */
    public void barCodeLong(String barCode) throws Exception {
        if (sunmiCtrl != null) {
            throw new SunmiException("Barcode Print is currently not supported!");
        }
        if (iMinCtrl != null) {
            throw new IMinException("Imin Barcode Print is currently not supported!");
        }
        if (adyenCtrl != null) {
            throw new AdyenException("Adyen Barcode Print is currently not supported!");
        }
        if (printerSetting.isStar()) {
            throw new StarIOPortException("Barcode Print is not supported for this model!");
        }

        barCode = appendChecksum(barCode);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        bout.write(BARCODE_LONG_PRINT_CMD);
        bout.write(barCode.getBytes(DEFAULT_BARCODE_ENCODING));


        byte[] resp = sendReceiveBytes(bout.toByteArray());
        if (resp != null) {
            if (Arrays.equals(resp, PrinterFunctionStatus.BARCODE_NOT_SUPPORTED_RESPONSE))
                throw new Exception("Barcode Print is not supported for this model!");
        }


    }

    /**
     * Sends a command without an end marker; cutPaper uses it for the alignment before its line
     * feeds.
     */
    private void cmd(byte[] data) throws Exception {
        send(data);
    }

    private void cmd(byte[] data, int len) throws Exception {
        send(data, len);
    }

    private void cmd(byte b) throws IOException {
        if (usbCtrl != null) {
            usbCtrl.sendByte(new byte[]{b}, dev);
        } else if (out != null) {
            out.write(b);
        }
    }

    /**
     * Built-in controllers and the Star path print the bitmap directly; any other backend gets a
     * framed upload whose reply is checked for the not-supported array.
     */
    public void printGraphic(Context context, Bitmap bitmap) throws Exception {
        if (sunmiCtrl != null) {
            sunmiCtrl.printBitmap(bitmap);
        } else if (iMinCtrl != null) {
            iMinCtrl.printBitmap(bitmap);
        } else if (adyenCtrl != null) {
            adyenCtrl.printBitmap(bitmap);
        } else if (printerSetting.isStar()) {
            if (starCtrl != null)
                printStarPrinter(bitmap);
        } else {

            ByteArrayOutputStream bout = new ByteArrayOutputStream();


            bout.write(BITMAP_CMD);

            byte[] bitmapData = ByteUtils.getByteArray(bitmap);

            // Length prefix produced by ByteUtils.intToByteArray from the encoded bitmap size, so
            // the receiver knows how many bytes follow.
            bout.write(ByteUtils.intToByteArray(bitmapData.length));
            Log.d(TAG, "bitmap length:" + bitmapData.length);
            bout.write(bitmapData);


            byte[] resp = sendReceiveBytes(bout.toByteArray());
            if (resp != null) {
                if (Arrays.equals(resp, PrinterFunctionStatus.GRAPHIC_NOT_SUPPORTED_RESPONSE))
                    throw new Exception("Graphic Print is not supported for this model!");
            }
        }
    }

    /**
     * Prints one block of text, which built-in controllers print directly; other backends get a
     * TEXT_CMD frame and a reply check.
     */
    public void print(String data) throws Exception {
        if (sunmiCtrl != null) {
            sunmiCtrl.printText(data);
            return;
        }
        if (iMinCtrl!= null) {
            iMinCtrl.printText(data);
            return;
        }
        if (adyenCtrl!= null) {
            adyenCtrl.printText(data);
            return;
        }




        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        String encoding = printerSetting.getEncoding();

        if (TextUtils.isEmpty(encoding)) {
            bout.write(TEXT_CMD);
            bout.write(data.getBytes(DEFAULT_CHAR_ENCODING));
        } else {
            bout.write(TEXT_CMD);

            // With an encoding configured, the text is encoded in that charset, decoded with the
            // platform default charset, then re-encoded as UTF-16BE. Characters the configured
            // charset cannot map become its replacement bytes first.
            data = new String(data.getBytes(encoding));
            bout.write(data.getBytes(DEFAULT_CHAR_ENCODING));
        }


        byte[] resp = sendReceiveBytes(bout.toByteArray());

        if (resp != null) {
            // Unlike the other reply checks, this one throws IOException.
            if (Arrays.equals(resp, PrinterFunctionStatus.TEXT_NOT_SUPPORTED_RESPONSE))
                throw new IOException("Text Print is not supported for this model!");
        }
    }

    /**
     * Sends text to a customer display; built-in controllers print it with printText instead. A
     * not-supported reply returns quietly rather than throwing.
     */
    public void displayText(String data) throws Exception {
        if (sunmiCtrl != null) {
            sunmiCtrl.printText(data);
            return;
        }
        if (iMinCtrl != null) {
            iMinCtrl.printText(data);
            return;
        }
        if (adyenCtrl != null) {
            adyenCtrl.printText(data);
            return;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();


        bout.write(CUSTOMER_DISPLAY_TEXT_CMD);


        bout.write(data.getBytes(DEFAULT_CHAR_ENCODING));

        byte[] resp = sendReceiveBytes(bout.toByteArray());
        if (resp != null) {
            if (Arrays.equals(resp, PrinterFunctionStatus.DISPLAY_TEXT_NOT_SUPPORTED_RESPONSE))
                return;
        }

    }

    /**
     * Built-in controllers report isConnect without sending anything. The Star path runs its
     * check, and the socket path sends RESET_CMD plus the end marker with no reconnect, returning
     * true unless a write throws.
     */
    public boolean reset() throws Exception {
        if (sunmiCtrl != null) {
            return sunmiCtrl.isConnect();
        } else
            if (iMinCtrl != null) {
                return iMinCtrl.isConnect();
            } else
                if (adyenCtrl != null) {
                    return adyenCtrl.isConnect();

                } else if (printerSetting.isStar()) {
                if (starCtrl != null)
                    starCtrl.check();
                else
                    return false;
            } else {
                send(RESET_CMD);
                return sendEndMessage(false);
            }
        return true;
    }

    /**
     * Returns null when the printer can print, otherwise a message ending in " code(n)" where the
     * backend gives a numeric status.
     */
    public String check(Context context) throws Exception {

        if (sunmiCtrl != null) {
            if (sunmiCtrl.isConnect()) {
                int status = sunmiCtrl.getstatus();
                switch (status) {
                    // Statuses 1 and 2 mean ready; 7 to 9 are logged as cutter warnings but still
                    // treated as ready. For example, status 4 returns the out-of-paper string
                    // followed by " code(4)".
                    case 1:
                    case 2:
                        return null;
                    case 3:

                        return context.getString(R.string.error_network_printer_fatal) + " code(" + String.format("%d", status) + ")";
                    case 4:

                        return context.getString(R.string.error_network_printer_out_paper) + " code(" + String.format("%d", status) + ")";

                    case 5:

                        return context.getString(R.string.error_network_printer_overheating) + " code(" + String.format("%d", status) + ")";
                    case 6:
                        return context.getString(R.string.error_network_printer_cover_open) + " code(" + String.format("%d", status) + ")";
                    case 7:
                        DishManager.eventWarning(TAG, "Printer Cutter Abnormal!");
                        return null;
                    case 8:
                        DishManager.eventWarning(TAG, "Printer Cutter Recovery!");
                        return null;
                    case 9:
                        DishManager.eventWarning(TAG, "Printer Cutter no black mark detected!");
                        return null;
                    default:
                        return context.getString(R.string.error_network_printer_unknown) + " code(" + String.format("%d", status) + ")";
                }
            } else {
                return context.getString(R.string.error_sunmi_printer_not_initialized);
            }
        } else if (iMinCtrl != null) {
            if (iMinCtrl.isConnect()) {
                int status = iMinCtrl.getstatus();

                switch (status) {
                    // Here -1 is an error, while 0 and 1 are only logged and printing goes on.
                    case -1:
                        return "The printer is not connected or powered on!";
                    case 0:
                        DishManager.eventWarning(TAG, "The printer is normal!");
                        return null;
                    case 1:
                        DishManager.eventWarning(TAG, "The printer is not connected or powered on!");
                        return null;
                    case 3:
                        return "Print head open code(" + String.format("%d", status) + ")";
                    case 7:
                        return "No Paper Feed code(" + String.format("%d", status) + ")";
                    case 8:
                        return "Paper Running Out code(" + String.format("%d", status) + ")";
                    default:
                        return context.getString(R.string.error_network_printer_unknown) + " code(" + String.format("%d", status) + ")";
                }
            } else {
                return context.getString(R.string.error_imin_printer_not_initialized);
            }
        } else if (adyenCtrl != null) {
            if (adyenCtrl.isConnect()) {
                int status = adyenCtrl.getstatus();
                switch (status) {
                    case -1:
                        return "The printer is not connected or powered on!";
                    case 0:
                        DishManager.eventWarning(TAG, "The printer is normal!");
                        return null;

                    default:
                        return context.getString(R.string.error_network_printer_unknown) + " code(" + String.format("%d", status) + ")";
                }
            } else {
                return context.getString(R.string.error_adyen_printer_not_initialized);
            }
        } else if (printerSetting.isStar()) {
            if (starCtrl != null)
                return starCtrl.check();
            else
                return context.getString(R.string.error_start_printer_not_initialized);
        } else {
            // The status request goes out with an end marker and waits for one reply line. A null
            // reply or the offline reply means not found, and any reply not among the three listed
            // counts as ready.
            byte[] resp = sendReceiveBytes(GET_STATUS_CMD);

            Log.d(TAG, new String(resp));
            if (resp == null || Arrays.equals(resp, PrinterCheckStatus.PRINTER_OFFLINE_RESPONSE)) {
                return context.getString(R.string.error_network_printer_not_found);
            } else if (Arrays.equals(resp, PrinterCheckStatus.COVER_OPEN_RESPONSE)) {
                return context.getString(R.string.error_network_printer_cover_open);
            } else if (Arrays.equals(resp, PrinterCheckStatus.PAPER_OUT_RESPONSE)) {
                return context.getString(R.string.error_network_printer_out_paper);
            }
            return null;
        }
    }

    /**
     * Opens the cash drawer. On the socket path the command comes from the setting flags,
     * NetworkPrinter's command for isSunmi or isIMin and the MPOP command for isStarMPOP, and the
     * end marker may reconnect through sendEndMessage(true).
     */
    public boolean openDrawer() throws Exception {


        if (sunmiCtrl != null) {
            sunmiCtrl.openCashDrawer();
            return true;
        } else if (iMinCtrl != null) {
            iMinCtrl.openCashDrawer();
            return true;
        } else if (adyenCtrl!= null) {
            adyenCtrl.openCashDrawer();
            return true;
        } else if (printerSetting.isStar()) {
            if (starCtrl != null)
                starCtrl.OpenCashDrawer();
            else
                return false;
            return true;
        } else {

            if (printerSetting.isSunmi()) {
                send(NetworkPrinter.OPEN_DRAWER_SUNMI_CMD);
            } else if (printerSetting.isIMin()) {
                send(NetworkPrinter.OPEN_DRAWER_SUNMI_CMD);
            } else if (printerSetting.isStarMPOP())
                send(OPEN_DRAWER_STAR_MPOP_CMD);
            else
                send(OPEN_DRAWER_CMD);

            return sendEndMessage(true);
        }
    }

    /**
     * On the socket path the default branch first runs reset(), so RESET_CMD and an end marker
     * precede BUZZER_CMD. The isStarMPOP branch returns right after its single send, without an
     * end marker.
     */
    public boolean buzzer() throws Exception {


        if (sunmiCtrl != null) {
            sunmiCtrl.openCashDrawer();
            return true;
        } else if (iMinCtrl != null) {
            iMinCtrl.openCashDrawer();
            return true;
        } else if (adyenCtrl!= null) {
            adyenCtrl.openCashDrawer();
            return true;
        } else if (printerSetting.isStar()) {
            if (starCtrl != null)
                starCtrl.OpenCashDrawer();
            else
                return false;
            return true;
        } else {

            if (printerSetting.isSunmi()) {
                send(NetworkPrinter.BUZZER_SUNMI_CMD);
            } else if (printerSetting.isIMin()) {
                send(NetworkPrinter.BUZZER_SUNMI_CMD);
            } else if (printerSetting.isStarMPOP())
                return send(OPEN_DRAWER_STAR_MPOP_CMD);
            else {
                reset();
                send(BUZZER_CMD);
            }

            return sendEndMessage(true);
        }
    }

    /**
     * Cuts after an optional pause of waitMillSeconds, which gives earlier frames time to drain;
     * an interrupted sleep is ignored and the cut goes ahead.
     */
    public boolean cutPaper(long waitMillSeconds) throws Exception {
        if (sunmiCtrl != null) {
            sunmiCtrl.cutPaper();
            return true;
        }
        if (iMinCtrl != null) {
            iMinCtrl.cutPaper();
            return true;
        }
        if (adyenCtrl != null) {
            adyenCtrl.cutPaper();
            return true;
        } else if (printerSetting.isStar()) {
            if (starCtrl != null) {
                if (waitMillSeconds > 0) {
                    try {
                        Thread.sleep(waitMillSeconds);
                    } catch (Exception ex) {
                    }
                }

                starCtrl.cutPaper();
                return true;
            }
            else
                return false;

        } else {
            // With getLineFeedBeforeCut() set to 3, left alignment is sent without an end marker,
            // then three separate text frames of "\n  " are printed, each waiting for its reply
            // before the cut.
            if (printerSetting != null)
                if (printerSetting.getLineFeedBeforeCut() > 0) {
                    int lineFeed = printerSetting.getLineFeedBeforeCut();

                    cmd(VirtualPrinter.ALIGN_LEFT_CMD);
                    for (int i = 0; i < lineFeed; i++) {
                        print("\n  ");
                    }
                }
            if (waitMillSeconds > 0) {
                try {
                    Thread.sleep(waitMillSeconds);
                } catch (Exception ex) {
                }
            }
            // A reset frame precedes the cut command, and the final end marker may reconnect
            // according to the setting flags.
            reset();

            if (printerSetting.isStarMPOP())
                send(CUT_PAPER_STAR_MPOP_CMD);
            else
                send(CUT_PAPER_CMD);
            return sendEndMessage(true);
        }
    }


    /**
     * Sends only the command with no end marker, so the flag travels with the next framed request.
     */
    public boolean setEmphasized(boolean b) throws Exception {
        if (b) {
            return send(EMPHASIZED_ON_CMD);
        } else {
            return send(EMPHASIZED_OFF_CMD);
        }
    }

    /**
     * Unlike setEmphasized, this follows the font command with an end marker, without
     * reconnecting.
     */
    public boolean setBigFont(boolean b) throws Exception {
        if (b) {
            send(BIG_FONT_ON_CMD);
        } else {
            send(BIG_FONT_OFF_CMD);
        }
        return sendEndMessage(false);
    }

    /**
     * Accepts any command array and adds an end marker; autoPrint passes ALIGN_LEFT_CMD.
     */
    public boolean setTextAlign(byte[] alignCMD) throws Exception {
        send(alignCMD);

        return sendEndMessage(false);
    }

    /**
     * Prints through the Star controller using the standard raster command, and does nothing while
     * starCtrl is null.
     */
    private void printStarPrinter(Bitmap bitmap) throws Exception {
        if (starCtrl != null)
            starCtrl.PrintBitmap(bitmap, true, Star.RasterCommand.Standard, true);
    }

    /**
     * Reply lines are compared whole with Arrays.equals against these arrays, so a reply matches
     * only with the same length and bytes and no line terminator. The NOT_SUPPORTED arrays are
     * checked after graphic, barcode, text and display-text requests.
     */
    public interface PrinterFunctionStatus {
        public static byte[] GRAPHIC_NOT_SUPPORTED_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x47, (byte) 0x52, (byte) 0x41, (byte) 0x4E, (byte) 0x4F,
                (byte) 0x54};
        public static byte[] GRAPHIC_SUPPORTED_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x47, (byte) 0x52, (byte) 0x41, (byte) 0x53, (byte) 0x55,
                (byte) 0x50};
        public static byte[] BARCODE_NOT_SUPPORTED_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x42, (byte) 0x41, (byte) 0x52, (byte) 0x4E, (byte) 0x4F,
                (byte) 0x54};
        public static byte[] BARCODE_SUPPORTED_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x42, (byte) 0x41, (byte) 0x52, (byte) 0x53, (byte) 0x55,
                (byte) 0x50};
        public static byte[] TEXT_NOT_SUPPORTED_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x54, (byte) 0x45, (byte) 0x58, (byte) 0x4E, (byte) 0x4F,
                (byte) 0x54};
        public static byte[] TEXT_SUPPORTED_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x54, (byte) 0x45, (byte) 0x58, (byte) 0x53, (byte) 0x55,
                (byte) 0x50};
        public static byte[] DISPLAY_TEXT_NOT_SUPPORTED_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x44, (byte) 0x54, (byte) 0x45, (byte) 0x4E, (byte) 0x4F,
                (byte) 0x54};
        public static byte[] DISPLAY_TEXT_SUPPORTED_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x44, (byte) 0x54, (byte) 0x45, (byte) 0x53, (byte) 0x55,
                (byte) 0x50};
        public static byte[] DISPLAY_HTML_NOT_SUPPORTED_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x44, (byte) 0x48, (byte) 0x54, (byte) 0x4E, (byte) 0x4F,
                (byte) 0x54};
        public static byte[] DISPLAY_HTML_SUPPORTED_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x44, (byte) 0x48, (byte) 0x54, (byte) 0x53, (byte) 0x55,
                (byte) 0x50};
    }

    /**
     * Replies that check() compares with the answer to GET_STATUS_CMD.
     */
    public interface PrinterCheckStatus {
        public static byte[] COVER_OPEN_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x43, (byte) 0x4F, (byte) 0x50, (byte) 0x45, (byte) 0x4E, (byte) 0x20};
        public static byte[] PAPER_OUT_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x50, (byte) 0x41, (byte) 0x50, (byte) 0x45, (byte) 0x52, (byte) 0x4F};
        public static byte[] PRINTER_OFFLINE_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x4F, (byte) 0x46, (byte) 0x46, (byte) 0x4C, (byte) 0x49, (byte) 0x4E};
        public static byte[] READY_RESPONSE = new byte[]{
                (byte) 0x1B, (byte) 0x52, (byte) 0x45, (byte) 0x41, (byte) 0x44, (byte) 0x59, (byte) 0x20};
    }

    /**
     * Closes the socket and its streams, ignoring any close failure, and does nothing when no
     * socket is open.
     */
    public void destroy() {
        if (sock != null) {
            try {
                // Flushing first pushes out bytes still buffered before the close.
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                sock.close();
                // Only sock is cleared; the stream fields keep pointing at closed streams, so
                // connect or resetConnect must run before anything is sent again.
                sock = null;
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Saves a print job to the public Downloads directory and opens a chooser to mail or share it.
     * dataStr is split on ':' into mode, subject and address list, with addresses split on ';'.
     * "mail:Kitchen:first;second" gives subject "Kitchen" and two recipients, while
     * "share:Bar:pdf" selects share mode with PDF conversion. Files are named "order" plus the
     * current millis.
     */
    public static void sendEmail(Context context, String dataStr, Object data) {
        String fn = Long.toString(System.currentTimeMillis());
        String emailAddess = null;

        String emailSubject = "[OrderDesk] Print ";
        boolean isImage = false;

        String[] toEmailAddess = null;

        String[] infos = dataStr.split(":");
        if (infos != null) {
            if (infos.length >= 2) {
                emailSubject = infos[1];
            }
            if (infos.length >= 3) {
                emailAddess = infos[2];
                toEmailAddess = emailAddess.split(";");
            }
            // A mode starting with "share" replaces any address list, which sends the job to the
            // generic share chooser instead of an email chooser.
            if (infos[0].startsWith("share")) {
                toEmailAddess = new String[] {"share"};
            }
        }

        File path = null;


        // Date and time stamp placed in the PDF header and appended to the email subject.
        String title = new SimpleDateFormat(
                "yy-MM-dd|HH:mm:ss").format(new Date());

        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        path.mkdirs();


        if (data instanceof Bitmap) {
            isImage = true;
        } else {
            isImage = false;
        }

        File file = null;
        if (data instanceof Bitmap) {
            try {
                // In share mode a Bitmap is shared as a JPEG at quality 90, unless the third field
                // starts with "pdf", in which case the JPEG is written first and then converted to
                // PDF.
                if (toEmailAddess != null && toEmailAddess.length >= 1 && toEmailAddess[0].startsWith("share")) {
                    boolean noJpegResource = false;

                    if (infos.length >= 3)
                        if (infos[2].startsWith("pdf")) {
                            noJpegResource = true;
                        }

                    if (noJpegResource) {
                        isImage = false;

                        File tmpBitmap = new File(path, "order" + fn + ".jpg");
                        File tmpPdf = null;
                        FileOutputStream outBitmap = new FileOutputStream(tmpBitmap);

                        ((Bitmap) data).compress(Bitmap.CompressFormat.JPEG, 90, outBitmap);
                        outBitmap.flush();
                        outBitmap.close();


                        tmpPdf = new File(path, "order" + fn + ".pdf");
                        PrintPdf.convertImage2Pdf(emailSubject + "\n" + title + "\n\n", tmpBitmap.getAbsolutePath(), tmpPdf.getAbsolutePath());
                        file = tmpPdf;

                    } else {
                        isImage = true;
                        file = new File(path, "order" + fn + ".jpg");
                        FileOutputStream out = new FileOutputStream(file);

                        ((Bitmap) data).compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();
                    }
                } else {
                    // In email mode a Bitmap is always sent as a PDF made from a temporary JPEG,
                    // and the JPEG stays in Downloads.
                    isImage = false;

                    File tmpBitmap = new File(path, "order" + fn + ".jpg");
                    File tmpPdf = null;
                    FileOutputStream outBitmap = new FileOutputStream(tmpBitmap);

                    ((Bitmap) data).compress(Bitmap.CompressFormat.JPEG, 90, outBitmap);
                    outBitmap.flush();
                    outBitmap.close();


                    tmpPdf = new File(path, "order" + fn + ".pdf");
                    PrintPdf.convertImage2Pdf(emailSubject + "\n" + title + "\n\n", tmpBitmap.getAbsolutePath(), tmpPdf.getAbsolutePath());
                    file = tmpPdf;
                }
            } catch (Exception ex) {
                DishManager.eventError(TAG, "Exception while saving for email:" + ex.getMessage());
                isImage = false;
            }
        } else if (data instanceof String) {
            try {
                File tmpPdf = new File(path, "order" + fn + ".pdf");
                PrintPdf.convertText2Pdf(emailSubject + "\n" + title + "\n\n", (String) data, tmpPdf.getAbsolutePath());
                file = tmpPdf;
            } catch (FileNotFoundException ex) {
                DishManager.eventError(TAG, "FileNotFoundException while saving the email:" + ex.getMessage());
                return;
            } catch (IOException ex) {
                DishManager.eventError(TAG, "IOException while saving the email:" + ex.getMessage());
                return;
            } catch (Exception ex) {
                DishManager.eventError(TAG, "Exception while saving the email:" + ex.getMessage());
                return;
            }
        }

        if (file == null) {
            DishManager.eventError(TAG, "No file to attached for email");
            return;
        }
        Intent emailIntent;
        // Email mode: recipients are added only when parsed, and the message/rfc822 type limits
        // the chooser to mail-capable apps.
        if (toEmailAddess == null || toEmailAddess.length < 1 || !toEmailAddess[0].startsWith("share")) {
            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            if (toEmailAddess != null)
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toEmailAddess);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject + " " + title);
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

            emailIntent.setType("message/rfc822");


            context.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
        } else {
            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

            // Share mode sets the MIME type from the file actually produced: image/jpeg or
            // application/pdf.
            if (isImage) {
                emailIntent.setType("image/jpeg");
            } else {
                emailIntent.setType("application/pdf");
            }
            context.startActivity(Intent.createChooser(emailIntent, "Choose an App :"));
        }

    }


    /**
     * Prints each item and returns the first check error, or null. With checkAfterPrint set, the
     * printer is checked before each list item, unless printerManager is null.
     */
    public static String autoPrint(Context context, VirtualPrinter printerManager, Object data, PrinterSetting receiptPrinter, OnProgressObjectListener progressListener) throws Exception {

        String errMsg = null;
        if (data instanceof List) {
            List<Object> printList = (List<Object>) data;
            for (Object toPrint : printList) {
                // With checkAfterPrint on, each item is preceded by a reset and a status check,
                // and the first non-empty message stops the whole list with the remaining items
                // unprinted.
                if (printerManager != null && receiptPrinter.checkAfterPrint()) {

                    printerManager.reset();
                    errMsg = printerManager.check(context);
                    if (!TextUtils.isEmpty(errMsg)) {
                        return errMsg;
                    }
                }

                // With no printer manager, each item only waits 2 s, before any email or print
                // step.
                if (printerManager == null) {
                    Thread.sleep(2000);//pretending printing
                    continue;
                }

                if (toPrint instanceof String) {
                    String printStr = (String) toPrint;
                    if (progressListener != null)
                        progressListener.notifyProgress(context.getString(R.string.progress_text_printing), printStr);

                    if (printerManager == null) {
                        Thread.sleep(2000);//pretending printing
                        continue;
                    }

                    // Email printers get each item as its own email or share, and nothing is sent
                    // to the printer.
                    if (receiptPrinter.isEmail(true)) {
                        sendEmail(context, receiptPrinter.getAddess(), printStr);
                        continue;
                    }

                    printerManager.setTextAlign(NetworkPrinter.ALIGN_LEFT_CMD);

                    if (receiptPrinter.getIsLargeFont())
                        printerManager.setBigFont(true);

                    // Each line goes out as its own text frame with its newline put back; split
                    // drops trailing empty strings, so "A\nB\n\n" sends just two frames.
                    String[] lines = printStr.split("\n");
                    for (String line : lines) {
                        printerManager.print(line + "\n");

                        // Non-stable printers get a 100 ms pause between line frames.
                        if (!receiptPrinter.checkStablePrinter()) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception ex) {
                            }
                        }
                    }


                    // Big font is turned off before the cut so the next job starts in normal size.
                    if (receiptPrinter.getIsLargeFont()) printerManager.setBigFont(false);

                    printerManager.cutPaper(500);
                }
                else if (toPrint instanceof Bitmap) {
                    if (progressListener != null)
                        progressListener.notifyProgress(context.getString(R.string.progress_graphics_printing), (Bitmap) toPrint);

                    if (receiptPrinter.isEmail(true)) {
                        sendEmail(context, receiptPrinter.getAddess(), toPrint);
                        continue;
                    }

                    printerManager.printGraphic(context, (Bitmap) toPrint);
                    // The cut is skipped when the setting reports isSunmi, isIMin or isAdyen.
                    if (!receiptPrinter.isSunmi() && !receiptPrinter.isIMin()&&!receiptPrinter.isAdyen()) {
                        printerManager.cutPaper(500);
                    }
                }
                else if (toPrint instanceof BitmapWithID) {
                    BitmapWithID bitmapWithID = (BitmapWithID) toPrint;

                    if (progressListener != null)
                        progressListener.notifyProgress(context.getString(R.string.progress_graphics_printing), bitmapWithID.b);

                    if (receiptPrinter.isEmail(true)) {
                        sendEmail(context, receiptPrinter.getAddess(), bitmapWithID.b);
                        continue;
                    }

                    long waitTime = 500;

                    // Prefix text, when configured, is printed before the barcode and the graphic.
                    if (!TextUtils.isEmpty(receiptPrinter.getOrderSlipPrefix()))
                        printerManager.print(receiptPrinter.getOrderSlipPrefix());

                    // An extended barcode string takes precedence over globalId, and ids of 0 or
                    // less print no barcode. Printing a barcode raises the pre-cut wait from 500
                    // to 800 ms.
                    if (bitmapWithID.extendedBarCode != null) {
                        printerManager.barCodeLong(bitmapWithID.extendedBarCode);
                        waitTime = 800;
                    }
                    else if (bitmapWithID.globalId > 0) {
                        printerManager.barCode(bitmapWithID.globalId);
                        waitTime = 800;
                    }

                    printerManager.printGraphic(context, bitmapWithID.b);
                    if (!receiptPrinter.isSunmi() && !receiptPrinter.isIMin()&&!receiptPrinter.isAdyen()) {
                        printerManager.cutPaper(waitTime);
                    }
                }
            }
        }
        else if (data instanceof Bitmap) {
            Bitmap dataBitmap = (Bitmap) data;


            if (progressListener != null)
                progressListener.notifyProgress(context.getString(R.string.progress_graphics_printing), dataBitmap);

            if (printerManager == null) {
                Thread.sleep(2000);//pretending printing
                return null;
            }

            if (receiptPrinter.isEmail(true)) {
                sendEmail(context, receiptPrinter.getAddess(), dataBitmap);
                return null;
            }
            printerManager.printGraphic(context, dataBitmap);
            if (!receiptPrinter.isSunmi() && !receiptPrinter.isIMin()&&!receiptPrinter.isAdyen())
                printerManager.cutPaper(100);
        }
        else if (data instanceof String) {
            String dataStr = (String) data;


            if (progressListener != null)
                progressListener.notifyProgress(context.getString(R.string.progress_text_printing), dataStr);


            if (printerManager == null) {
                Thread.sleep(2000);//pretending printing
                return null;
            }

            if (receiptPrinter.isEmail(true)) {
                sendEmail(context, receiptPrinter.getAddess(), dataStr);
                return null;
            }
            printerManager.setTextAlign(VirtualPrinter.ALIGN_LEFT_CMD);

            if (receiptPrinter.getIsLargeFont()) printerManager.setBigFont(true);
            printerManager.print(dataStr);

            if (!receiptPrinter.checkStablePrinter()) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            }
            if (receiptPrinter.getIsLargeFont()) printerManager.setBigFont(false);
            printerManager.cutPaper(100);
        }

        return null;
    }


    /**
     * Sends msg to the configured receipt printer's customer display on a new thread, so the
     * network work stays off the caller's thread.
     */
    public static void display(final Context context, final String msg) {

        new Thread(new Runnable(){
            @Override
            public void run() {
                try {

                    PrinterSetting receiptPrinter = PrefManager.getReceiptPrinter(context);

                    if (receiptPrinter == null)
                        return;
                    // Only printer types from 90 to 99 proceed: type 95 displays, while 89 or 100
                    // return without connecting.
                    if (receiptPrinter.getType() < 90
                            || receiptPrinter.getType() >= 100)
                        return;


                    final VirtualPrinter printerManager = new VirtualPrinter(receiptPrinter);
                    // The finally block closes the socket even when displayText throws.
                    try {
                        printerManager.displayText(msg);
                    } finally {
                        printerManager.destroy();
                    }



                } catch (final Exception ex) {
                    ex.printStackTrace();
                    // Any failure, including a failed connect in the constructor, is shown as a
                    // long Toast posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.error_network_printer_not_found)
                                    + "\n\n" + Utils.getNetworkDebugInfo(context) + "\n"
                                    + "MessageResponse Details:" + "\n" + ex.getClass().getSimpleName() + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }}).start();

    }
}
