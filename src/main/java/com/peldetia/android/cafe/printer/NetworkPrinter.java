/*
 * Drives one receipt printer described by a PrinterSetting, and also turns print jobs into email
 * or share intents. The constructor picks a single route: a built-in controller (sunmiCtrl,
 * iMinCtrl or adyenCtrl), a VirtualPrinter for certain type ranges, the starCtrl controller, or a
 * raw byte transport over USB, Bluetooth or a TCP socket that it connects at once. Most output
 * methods test these routes in the same fixed order; on the raw route they take bytes from the
 * static command tables and push them through send. The static autoPrint turns a String, Bitmap or
 * List into lines, raster images, barcodes and cuts, or hands them to sendEmail, which saves a
 * JPEG or PDF in Downloads and opens a chooser. Callers construct, print, and call destroy last to
 * close the connection.
 */
package com.peldetia.android.cafe.printer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.peldetia.android.R;
import com.peldetia.android.cafe.printer.Adyen.AdyenException;
import com.peldetia.android.cafe.printer.Adyen.AdyenUtil;
import com.peldetia.android.cafe.printer.Bluetooth.BluetoothManager;
import com.peldetia.android.cafe.printer.IMin.IMinException;
import com.peldetia.android.cafe.printer.IMin.iMinUtil;
import com.peldetia.android.cafe.printer.Sunmi.AidlUtil;
import com.peldetia.android.cafe.printer.Sunmi.SunmiException;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnProgressObjectListener;
import com.welnetia.sdk.printer.BitmapWithID;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.starmicronics.stario.StarIOPortException;
import com.zj.usbsdk.UsbController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Exactly one route is set up per instance, but the dispatch methods still test the controller
 * fields in a fixed order (sunmiCtrl, iMinCtrl, adyenCtrl, then the raw transports), so if several
 * were set, the first non-null one would win.
 */
public class NetworkPrinter {

    private static String TAG = "NetworkPrinter";
    /**
     * Socket streams. They are non-null only after the constructor's last branch has connected,
     * and send and sendReceiveByte try them after every other transport.
     */
    OutputStream out = null;
    InputStream in = null;
    Socket sock = null;
    /**
     * Copied from the setting's own fields, so this instance and the PrinterSetting share the same
     * USB controller and device objects.
     */
    UsbController usbCtrl = null;
    UsbDevice dev = null;
    AidlUtil sunmiCtrl = null;
    iMinUtil iMinCtrl = null;
    AdyenUtil adyenCtrl = null;
    Star starCtrl = null;
    BluetoothManager bluetoothManager = null;
    /**
     * Read by nearly every method without a null check. A null setting passes the first four
     * constructor branches and fails with a NullPointerException in the last one.
     */
    PrinterSetting printerSetting;
    Activity activity;
    /**
     * Lazy cache for getEncoding: null means not yet read, and an empty string means the setting
     * had no encoding.
     */
    String encoding = null;
    /**
     * When isVirtual is true, every call that has a virtual path goes to mVirtualPrinter, and the
     * raw transports stay null.
     */
    private VirtualPrinter mVirtualPrinter = null;
    private boolean isVirtual = false;
    public static final boolean GRAY_SCALE = false;

    // For Default Function
    public static byte[] RESET_CMD = {0x1b, 0x40};
    public static byte[] EMPHASIZED_ON_CMD = {0x1b, 0x21, 0x08};
    public static byte[] EMPHASIZED_OFF_CMD = {0x1b, 0x21, 0x00};
    public static byte[] BIG_FONT_ON_CMD = {0x1b, 0x21, 0x1e};
    public static byte[] BIG_FONT_OFF_CMD = {0x1b, 0x21, 0x00};
    public static byte[] ALIGN_LEFT_CMD = {0x1b, 0x61, 0x00};
    public static byte[] ALIGN_CENTER_CMD = {0x1b, 0x61, 0x01};
    public static byte[] ALIGN_RIGHT_CMD = {0x1b, 0x61, 0x02};
    public static byte[] CUT_PAPER_CMD = {0x1d, 0x56, 0x42, 0x06};
    public static byte[] CUT_PAPER_STAR_MPOP_CMD = {0x1b, 0x61, 0x04, 0x1b, 0x64, 0x00};
    public static byte[] OPEN_DRAWER_STAR_MPOP_CMD = {0x07};
    public static byte[] LANGUAGE_LATIN_CMD = {0x1b, 0x52, 0x0c};
    public static byte[] GET_STATUS_CMD = {0x10, 0x04, 0x02};
    public static byte[] LINE_FEED_CMD = {0x0A};
    public static byte[] OPEN_DRAWER_CMD = {0x1b, 0x70, 0x00, 0x40, 0x50};
    public static byte[] OPEN_DRAWER_SUNMI_CMD = {0x10, 0x14, 0x00, 0x00, 0x00};
    public static byte[] BUZZER_CMD = {0x1b, 0x70, 0x00, 0x40, 0x50};
    public static byte[] BUZZER_SUNMI_CMD = {0x10, 0x14, 0x00, 0x00, 0x00};
    public static byte[] VERTICAL_SUNPHOR_CMD = {0x1B, (byte) 0x42, 0x04, 0x01};
    /**
     * printESCCompatible builds its own local array with this name and fills in the size bytes, so
     * editing this static table does not change raster output.
     */
    public static byte[] PRINT_RASTER_CMD = {0x1D, (byte) 0x76, 0x30, 0x00, 0x48, 0x00, 0x18, 0x00};
    /**
     * Used by print when the setting gives no encoding. UTF-16BE turns each BMP character into two
     * bytes, e.g. "A" becomes 0x00 0x41.
     */
    private static String DEFAULT_CHAR_ENCODING = "UTF-16BE";
    private static String DEFAULT_BARCODE_ENCODING = "UTF_8";
    /**
     * barCodeLong sends this ITF header; barCode uses BARCODE_PRINT_CMD. Both are followed by the
     * digit bytes and a single zero byte.
     */
    public static byte[] BARCODE_ITF_PRINT_CMD = {0x1d, (byte) 0x6b, 0x05};
    public static byte[] BARCODE_PRINT_CMD = {0x1d, (byte) 0x6b, 0x02};
    public static byte[] BARCODE_HEIGHT_CMD = {0x1d, (byte) 0x68, 0x50};

    /**
     * A socket connection is opened here synchronously, so construction can block up to the
     * connect timeout and throws if the printer is unreachable. The other routes only obtain or
     * create their controller.
     */
    public NetworkPrinter(PrinterSetting printerSetting) throws Exception {
        super();
        this.printerSetting = printerSetting;
        // The built-in controller checks come before the type ranges, so a setting that reports a
        // built-in printer never becomes virtual, whatever its type.
        if (printerSetting != null
                && printerSetting.isSunmiBuildIn()) {
            this.sunmiCtrl = AidlUtil.getInstance();
            isVirtual = false;
        } else if (printerSetting != null
                && printerSetting.isIMinBuildIn()) {
            this.iMinCtrl = iMinUtil.getInstance();
            this.iMinCtrl.initPrinter("usb");
            isVirtual = false;
        } else if (printerSetting != null && printerSetting.isAdyenBuildIn()) {
            this.adyenCtrl = AdyenUtil.getInstance();
            this.adyenCtrl.initPrinter(this.activity, printerSetting.getAddess());
            isVirtual = false;
        } else if ((printerSetting != null
                && (printerSetting.getType() >= 60 && printerSetting.getType() < 100)) ||
                (printerSetting != null
                        && (printerSetting.getType() >= 560 && printerSetting.getType() < 570)) ||
                (printerSetting != null
                        && (printerSetting.getType() >= 700 && printerSetting.getType() < 710))) {
            // mVirtualPrinter and isVirtual belong to this instance, so each printer keeps its own
            // virtual routing.
            mVirtualPrinter = new VirtualPrinter(printerSetting);
            this.isVirtual = true;
        } else {
            isVirtual = false;
            // Email and other non-printer settings open nothing. With every transport null, send
            // writes nothing yet still returns true.
            if (printerSetting.isEmail(true) || printerSetting.isPowa()) {
                this.out = null;
                this.in = null;
                this.sock = null;
            } else if (printerSetting.isUSB()) {
                this.usbCtrl = printerSetting.usbCtrl;
                this.dev = printerSetting.dev;
            } else if (printerSetting.isBluetooth()) {
                // The Bluetooth connection object is created from the setting's address. The later
                // calls go through bluetoothManager.send and read.
                bluetoothManager = new BluetoothManager(printerSetting.getAddess());
                if (iMinCtrl != null) {
                    iMinCtrl.setBtDevice(bluetoothManager.getDevice());
                    iMinCtrl.initPrinter("bt");
                }
            } else if (printerSetting.isStar()) {
                starCtrl = new Star(DishManager.getInstance().getContext(), this.printerSetting);
            } else {
                // The same value (milliseconds for the Socket API) is the connect timeout, and
                // five times it is the read timeout. For example, 3000 gives reads that wait up to
                // 15000 ms. A value of 0 makes both waits unlimited.
                int iTimeout = printerSetting.getInternalTimeout();
                sock = new Socket();
                sock.setSoTimeout(iTimeout * 5);
                // For stable printers, close lingers up to 5 seconds to deliver pending data,
                // small writes are not delayed (TCP_NODELAY), and TCP keepalive probes are
                // enabled.
                if (printerSetting.checkStablePrinter()) {
                    sock.setSoLinger(true, 5);
                    sock.setTcpNoDelay(true);
                    sock.setKeepAlive(true);
                }
                // A non-positive value leaves the platform's default send buffer;
                // printESCCompatible reads the same setting as its chunk size.
                int iBufferSize = printerSetting.getSendBufferSize();
                if (iBufferSize > 0) {
                    sock.setSendBufferSize(iBufferSize);
                }
                String addr = printerSetting.getAddess();
                // The split uses an escaped '|' because String.split takes a regex. For example,
                // "A|B" connects to A and first binds the local side to B, on the same port number
                // as the printer. Binding has to happen before connect.
                String[] addresses = addr.split("\\|");
                // A second address after '|' is the local address to bind to
                if (addresses.length > 1) {
                    sock.bind(new InetSocketAddress(addresses[1], printerSetting.getPort()));
                    addr = addresses[0];
                }
                try {
                    // The failure is logged with the target address, port and timeout, then
                    // rethrown unchanged so the caller sees the original exception.
                    sock.connect(new InetSocketAddress(addr, printerSetting.getPort()), iTimeout);
                } catch (Exception e) {
                    DishManager.eventError(TAG, "IP: " + addr + ", Port: " + printerSetting.getPort() + ", Timeout: " + iTimeout);
                    throw e;
                }
                // The streams are taken only after connect succeeds; before that the socket has no
                // usable streams.
                out = sock.getOutputStream();
                in = sock.getInputStream();
            }
        }
    }

    /**
     * True only for the USB route. The built-in controllers and the socket route all report false.
     */
    public boolean isUSB() {
        return (usbCtrl != null);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sends a command and reads one status byte back. Only Bluetooth and socket transports return
     * a real reply; the others report 0, which callers read as "no error". in.read() blocks up to
     * the socket timeout, and end of stream is thrown as an IOException.
     */
    private int sendReceiveByte(byte[] cmd) throws Exception {
        // The command goes out through send first, so the transport that carries it is the same
        // one that the branches below read the reply from.
        send(cmd);

        if (sunmiCtrl != null) {
            return 0;
        } else if (iMinCtrl != null) {
            return 0;
        } else if (adyenCtrl != null) {
            return 0;
        } else if (usbCtrl != null) {
            return 0;
        } else if (bluetoothManager != null) {
            return bluetoothManager.read();
        } else if (in != null) {
            // read() returns one unsigned byte from 0 to 255, or -1 at end of stream, which is
            // turned into an IOException here.
            int iRead = in.read();
            if (iRead < 0) {
                throw new IOException("Printer closed the connection");
            }
            return iRead;
        }
        return 0;
    }

    /**
     * Writes the whole array to the first transport that is set, and returns true even when no
     * transport is set, so the boolean results of callers such as reset and cutPaper do not
     * confirm delivery. Unlike the sized overload, the socket path here does not flush.
     */
    private boolean send(byte[] cmd) throws Exception {
        if (this.sunmiCtrl != null) {
            this.sunmiCtrl.sendRawData(cmd);
        } else if (this.iMinCtrl != null) {
            this.iMinCtrl.sendRawData(cmd);
        } else if (this.adyenCtrl != null) {
            this.adyenCtrl.sendRawData(cmd);
        } else if (this.usbCtrl != null) {
            this.usbCtrl.sendByte(cmd, this.dev);
        } else if (this.bluetoothManager != null) {
            this.bluetoothManager.send(cmd);
        } else if (this.out != null) {
            // No starCtrl branch exists, so on the Star route the raw style commands in this class
            // are dropped while still returning true.
            this.out.write(cmd);
        }
        return true;
    }

    /**
     * Sends only the first iSize bytes of cmd. The precondition is iSize <= cmd.length, or the
     * copy loop or the stream write throws an index exception. An iSize of 0 sends an empty array
     * to a controller and writes nothing to a stream.
     */
    private boolean send(byte[] cmd, int iSize) throws Exception {
        if (this.sunmiCtrl != null) {
            if (cmd.length != iSize) {
                // Controller and Bluetooth APIs take whole arrays, so a trimmed copy is made when
                // the buffer is only partly filled, as with the last chunk of a raster image.
                byte[] cmdTemp = new byte[iSize];
                for (int i = 0; i < iSize; i++) {
                    cmdTemp[i] = cmd[i];
                }
                this.sunmiCtrl.sendRawData(cmdTemp);
            } else {
                this.sunmiCtrl.sendRawData(cmd);
            }
        } else if (this.iMinCtrl != null) {
            if (cmd.length != iSize) {
                byte[] cmdTemp = new byte[iSize];
                for (int i = 0; i < iSize; i++) {
                    cmdTemp[i] = cmd[i];
                }
                this.iMinCtrl.sendRawData(cmdTemp);
            } else {
                this.iMinCtrl.sendRawData(cmd);
            }
        } else if (this.adyenCtrl != null) {
            if (cmd.length != iSize) {
                byte[] cmdTemp = new byte[iSize];
                for (int i = 0; i < iSize; i++) {
                    cmdTemp[i] = cmd[i];
                }
                this.adyenCtrl.sendRawData(cmdTemp);
            } else {
                this.adyenCtrl.sendRawData(cmd);
            }
        } else if (this.usbCtrl != null) {
            if (cmd.length != iSize) {
                byte[] cmdTemp = new byte[iSize];
                for (int i = 0; i < iSize; i++) {
                    cmdTemp[i] = cmd[i];
                }
                this.usbCtrl.sendByte(cmdTemp, this.dev);
            } else {
                this.usbCtrl.sendByte(cmd, this.dev);
            }
        } else if (this.bluetoothManager != null) {
            if (cmd.length != iSize) {
                byte[] cmdTemp = new byte[iSize];
                for (int i = 0; i < iSize; i++) {
                    cmdTemp[i] = cmd[i];
                }
                this.bluetoothManager.send(cmdTemp);
            } else {
                this.bluetoothManager.send(cmd);
            }
        } else if (this.out != null) {
            // A stream can write a slice directly, so no copy is made. The flush pushes each chunk
            // out before the next step.
            this.out.write(cmd, 0, iSize);
            this.out.flush();
        }
        return true;
    }


    /**
     * Builds a modulo-10 check digit: starting from the rightmost digit, digits in odd positions
     * count three times and the others once. For example, "01234567890" gives
     * 3*(0+8+6+4+2+0)+(9+7+5+3+1)=85, 85%10=5, check 10-5=5, result "012345678905". A non-digit
     * throws NumberFormatException, and an empty string yields "0".
     */
    public static String appendChecksum(String barcodeBase) {
        int checksum = 0;
        for (int i = 1; i <= barcodeBase.length(); i += 2) {
            checksum += Integer.parseInt(String.valueOf(barcodeBase.charAt(barcodeBase.length() - i)));
        }
        checksum *= 3;
        for (int i = 2; i <= barcodeBase.length(); i += 2) {
            checksum += Integer.parseInt(String.valueOf(barcodeBase.charAt(barcodeBase.length() - i)));
        }
        // A remainder of 0 keeps check digit 0 instead of producing 10.
        checksum %= 10;
        if (checksum != 0) {
            checksum = 10 - checksum;
        }
        return barcodeBase + Integer.toString(checksum);
    }

    /**
     * The built-in controllers and Star throw; the virtual route delegates; only the raw
     * transports build the barcode bytes.
     */
    public void barCode(long code) throws Exception, java.io.IOException, StarIOPortException {

        if (this.sunmiCtrl != null) {
            throw new SunmiException("Barcode Print is currently not supported!");
        } else if (this.iMinCtrl != null) {
            throw new IMinException("IMin Barcode Print is currently not supported!");
        } else if (this.adyenCtrl != null) {
            throw new AdyenException("Adyen Barcode Print is currently not supported!");
        } else if (isVirtual) {
            mVirtualPrinter.barCode(code);
        } else if (printerSetting.isStar()) {
            throw new StarIOPortException("Barcode Print is not supported for this model!");
        } else {
            // Zero-pads to 11 digits, e.g. 42 becomes "00000000042". Longer values are not cut,
            // and a negative value puts '-' in the string, which makes appendChecksum throw.
            String barcode = String.format("%011d", code);

            barcode = appendChecksum(barcode);
            cmd(ALIGN_CENTER_CMD);
            cmd(BARCODE_HEIGHT_CMD);
            cmd(BARCODE_PRINT_CMD);
            cmd(barcode.getBytes(DEFAULT_BARCODE_ENCODING));
            // The zero byte ends the barcode data. It goes through the single-byte cmd, which
            // reaches only USB, Bluetooth or a socket, the only transports left on this path.
            cmd((byte) 0);
        }
    }

    /**
     * Unlike barCode, the caller's digit string is used as given, with no padding, before the
     * check digit is appended and sent with the ITF header.
     */
    public void barCodeLong(String code) throws Exception, java.io.IOException, StarIOPortException {
        if (this.sunmiCtrl != null) {
            throw new SunmiException("Barcode Print is currently not supported!");
        } else if (this.iMinCtrl != null) {
            throw new IMinException("Barcode Print is currently not supported!");
        } else if (this.adyenCtrl != null) {
            throw new AdyenException("Barcode Print is currently not supported!");
        } else if (isVirtual) {
            mVirtualPrinter.barCodeLong(code);
        } else if (printerSetting.isStar()) {
            throw new StarIOPortException("Barcode Print is not supported for this model!");
        } else {
            String barcode = appendChecksum(code);
            cmd(ALIGN_CENTER_CMD);
            cmd(BARCODE_HEIGHT_CMD);
            cmd(BARCODE_ITF_PRINT_CMD);
            cmd(barcode.getBytes(DEFAULT_BARCODE_ENCODING));
            cmd((byte) 0);
        }
    }

    private void cmd(byte[] data) throws Exception {
        send(data);
    }

    private void cmd(byte[] data, int iSize) throws Exception {
        send(data, iSize);
    }

    /**
     * A single byte only reaches USB, Bluetooth or socket transports. On every other transport it
     * is dropped without notice.
     */
    private void cmd(byte data) throws Exception {
        // The built-in controllers are skipped here; only the array overloads of send reach them.
        if (this.usbCtrl != null) {
            byte[] buffer = {data};
            this.usbCtrl.sendByte(buffer, this.dev);
        } else if (this.bluetoothManager != null) {
            byte[] buffer = {data};
            this.bluetoothManager.send(buffer);
        } else if (this.out != null) {
            this.out.write(data);
        }
    }

    /**
     * sunmiCtrl gets the same raster byte stream as a raw printer through sendRawData, while
     * iMinCtrl and adyenCtrl receive the Bitmap through their own print call.
     */
    public void printGraphic(Context context, Bitmap graphic) throws Exception {

        if (this.sunmiCtrl != null) {
            printESCCompatible(context, graphic, this.printerSetting);
        } else if (this.iMinCtrl != null) {
            this.iMinCtrl.printBitmap(graphic);
        } else if (this.adyenCtrl != null) {
            this.adyenCtrl.printBitmap(graphic);
        } else if (isVirtual) {
            this.mVirtualPrinter.printGraphic(context, graphic);
        } else if (printerSetting.isStar()) {
            // With no starCtrl this prints nothing and returns without error.
            if (starCtrl != null) {
                this.printStarPrinter(graphic);
            }
        } else {
            printESCCompatible(context, graphic, this.printerSetting);
        }
    }

    /**
     * Neither the virtual nor the controller routes are checked here, so the command goes straight
     * to whatever send reaches.
     */
    public void printTSL(String tslCommand) throws Exception {
        String codePage = printerSetting.getCodePage();
        String encoding = this.getEncoding();

        // An optional CODEPAGE line, ended with CRLF, is sent before the command and encoded with
        // the platform default charset, as the command is when no encoding is set.
        if (!TextUtils.isEmpty(codePage)) {
            codePage = "CODEPAGE " + codePage + "\r\n";
            DishManager.eventInfo(TAG, "Send TSL - " + codePage);
            send(codePage.getBytes());
        }

        DishManager.eventInfo(TAG, "Send TSL - " + tslCommand);

        if (TextUtils.isEmpty(encoding)) {
            send(tslCommand.getBytes());
        } else {
            send(tslCommand.getBytes(encoding));
        }
    }

    /**
     * Returns the single reply byte, or 0 on transports that give no reply, which callers cannot
     * tell apart from a real zero status.
     */
    public int checkTSL() throws Exception {
        byte[] cmdGetStatus = {0x1b, 0x21, 0x3F};
        return sendReceiveByte(cmdGetStatus);
    }

    /**
     * Gives the value of one hex digit in either case, e.g. 'b' and 'B' both give 11. Any other
     * character throws.
     */
    private static int toByte(char c) {
        if (c >= '0' && c <= '9') return (c - '0');
        if (c >= 'A' && c <= 'F') return (c - 'A' + 10);
        if (c >= 'a' && c <= 'f') return (c - 'a' + 10);

        throw new RuntimeException("Invalid hex char '" + c + "'");
    }

    /**
     * Turns two hex characters into one byte, high nibble first, e.g. "1B40" gives {0x1B, 0x40}.
     * An odd length, a non-hex character or a null string all end in the catch and return null. An
     * empty string gives an empty array.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        try {
            int length = hexString.length();
            byte[] buffer = new byte[length / 2];

            for (int i = 0; i < length; i += 2) {
                buffer[i / 2] = (byte) ((toByte(hexString.charAt(i)) << 4) | toByte(hexString.charAt(i + 1)));
            }

            return buffer;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Sends, in order, the hex payload of each "initialize:" line in the setting's special text.
     * It returns true even when no line matched or a payload was rejected.
     */
    public boolean initial() throws Exception {
        String strSpecial = printerSetting.getSpecial();

        if (!TextUtils.isEmpty(strSpecial)) {
            String strTokens[] = strSpecial.split("\n");

            for (String strToken : strTokens) {
                // The prefix match ignores case, so "Initialize:" and "INITIALIZE:" also count.
                if (strToken.toLowerCase().startsWith("initialize:")) {
                    // Only the text between the first and second ':' is used. Spaces, a trailing
                    // '\r' from CRLF text, or any non-hex character make hexStringToByteArray
                    // return null, and that line is skipped without notice.
                    String strSubToken[] = strToken.split(":");
                    if (strSubToken.length > 1) {
                        if (PrefManager.isDebug()) {
                            DishManager.eventInfo(TAG, "initialize:" + strSubToken[1]);
                        }
                        byte[] byInitial = hexStringToByteArray(strSubToken[1]);
                        if (byInitial != null) {
                            send(byInitial);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The setting is read and logged once per instance. After that the cached value, possibly "",
     * is returned.
     */
    private String getEncoding() {
        if (this.encoding == null) {
            this.encoding = printerSetting.getEncoding();
            if (this.encoding == null) {
                this.encoding = "";
            } else {
                DishManager.eventInfo(TAG, "Encoding:" + this.encoding);
            }
        }
        return this.encoding;
    }

    /**
     * On the raw route each call is encoded on its own, so the configured encoding, or UTF-16BE
     * without one, applies to every string sent through here, including the feed lines from
     * cutPaper.
     */
    public void print(String text) throws Exception {
        if (this.sunmiCtrl != null) {
            this.sunmiCtrl.printText(text);
        } else if (this.iMinCtrl != null) {
            this.iMinCtrl.printText(text);
        } else if (this.adyenCtrl != null) {
            this.adyenCtrl.printText(text);
        } else if (isVirtual) {
            this.mVirtualPrinter.print(text);
        } else if (printerSetting.isStar()) {
            throw new StarIOPortException("Text Print is not supported for this model!");
        } else {
            String encoding = this.getEncoding();
            if (TextUtils.isEmpty(encoding)) {
                send(text.getBytes(DEFAULT_CHAR_ENCODING));
            } else {
                send(text.getBytes(encoding));
            }
        }
    }

    /**
     * The return value means different things per route: connection state for built-in
     * controllers, the delegate's answer for virtual, true after any Star check, and for raw
     * transports only whether RESET_CMD was sent. Every caller in this class ignores it.
     */
    public boolean reset() throws Exception {
        if (this.sunmiCtrl != null) {
            return this.sunmiCtrl.isConnect();
        } else if (iMinCtrl != null) {
            return this.iMinCtrl.isConnect();
        } else if (adyenCtrl != null) {
            return this.adyenCtrl.isConnect();
        } else if (isVirtual) {
            return this.mVirtualPrinter.reset();
        } else if (printerSetting.isStar()) {
            // starCtrl.check() returns a status string, which is discarded here, so the Star route
            // reports true whatever the printer state.
            if (starCtrl != null) {
                starCtrl.check();
                return true;
            }
            return false;
        } else if (printerSetting.getSupportReset() == 1) {
            return send(RESET_CMD);
        }
        return false;
    }

    /**
     * Returns null when printing may go on, or a readable error message. Controller codes are
     * mapped by the switch cases below, and raw transports are asked for one status byte.
     */
    public String check(Context context) throws Exception {
        if (this.sunmiCtrl != null) {
            if (this.sunmiCtrl.isConnect()) {
                int iStatus = this.sunmiCtrl.getstatus();
                // Codes 1 and 2 pass, 3 to 6 have their own messages, 7 to 9 are logged as cutter
                // warnings but still pass, and any other code gives the unknown-error message with
                // the code.
                switch (iStatus) {
                    case 1:
                    case 2:
                        return null;
                    case 3:
                        return context.getString(R.string.error_network_printer_fatal) + " code(" + String.format("%d", iStatus) + ")";
                    case 4:
                        return context.getString(R.string.error_network_printer_out_paper) + " code(" + String.format("%d", iStatus) + ")";
                    case 5:
                        return context.getString(R.string.error_network_printer_overheating) + " code(" + String.format("%d", iStatus) + ")";
                    case 6:
                        return context.getString(R.string.error_network_printer_cover_open) + " code(" + String.format("%d", iStatus) + ")";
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
                        return context.getString(R.string.error_network_printer_unknown) + " code(" + String.format("%d", iStatus) + ")";
                }
            } else {
                return context.getString(R.string.error_sunmi_printer_not_initialized);
            }
        } else if (iMinCtrl != null) {
            if (this.iMinCtrl.isConnect()) {
                int iStatus = this.iMinCtrl.getstatus();
                switch (iStatus) {
                    // For iMinCtrl, codes -1, 3, 7 and 8 block printing; 0 and 1 are only logged
                    // and pass.
                    case -1:
                        return "The printer is not connected or powered on!";

                    case 0:
                        DishManager.eventWarning(TAG, "The printer is normal!");
                        return null;

                    case 1:
                        DishManager.eventWarning(TAG, "The printer is not connected or powered on!");
                        return null;

                    case 3:
                        return "Print head open code(" + String.format("%d", iStatus) + ")";

                    case 7:
                        return "No Paper Feed code(" + String.format("%d", iStatus) + ")";

                    case 8:
                        return "Paper Running Out code(" + String.format("%d", iStatus) + ")";

                    default:
                        return context.getString(R.string.error_network_printer_unknown) + " code(" + String.format("%d", iStatus) + ")";
                }
            } else {
                return context.getString(R.string.error_imin_printer_not_initialized);
            }
        } else if (adyenCtrl != null) {
            if (this.adyenCtrl.isConnect()) {
                int iStatus = this.adyenCtrl.getstatus();
                switch (iStatus) {
                    case -1:
                        return "The printer is not connected or powered on!";

                    case 0:
                        DishManager.eventWarning(TAG, "The printer is normal!");
                        return null;

                    default:
                        return context.getString(R.string.error_network_printer_unknown) + " code(" + String.format("%d", iStatus) + ")";
                }
            } else {
                return context.getString(R.string.error_adyen_printer_not_initialized);
            }
        } else if (isVirtual) {
            return this.mVirtualPrinter.check(context);
        } else if (printerSetting.isStar()) {
            if (starCtrl != null) {
                return starCtrl.check();
            } else {
                return context.getString(R.string.error_start_printer_not_initialized);
            }
        }

        int iStatus;
        try {
            iStatus = sendReceiveByte(GET_STATUS_CMD);
            // Bit 0x20 marks an error, and bit 0x04 then picks the cover-open message over the
            // out-of-paper one. For example, 0x24 reports cover open code(0x24), 0x20 reports out
            // of paper, and 0x12 passes. Transports that return 0 always pass.
            if ((iStatus & 0x20) != 0) {
                return ((iStatus & 0x04) != 0) ?
                        context.getString(R.string.error_network_printer_cover_open) + " code(" + String.format("0x%02X", iStatus) + ")" :
                        context.getString(R.string.error_network_printer_out_paper) + " code(" + String.format("0x%02X", iStatus) + ")";
            }
        } catch (Exception e) {
            // A timeout, a closed connection or any other failure becomes the check-failed message
            // instead of an exception.
            return context.getString(R.string.error_network_printer_check_failed);
        }

        return null;
    }

    /**
     * The drawer opening is logged before any route is tried, so it is recorded even if the
     * command then fails.
     */
    public boolean openDrawer(int iIndex) throws Exception {
        DishManager.logOpenCashDrawer(iIndex);
        if (this.sunmiCtrl != null) {
            this.sunmiCtrl.openCashDrawer();
            return true;
        } else if (iMinCtrl != null) {
            this.iMinCtrl.openCashDrawer();
            return true;
        } else if (adyenCtrl != null) {
            this.adyenCtrl.openCashDrawer();
            return true;
        } else if (isVirtual) {
            return this.mVirtualPrinter.openDrawer();
        } else if (printerSetting.isStar()) {
            if (starCtrl != null) {
                starCtrl.OpenCashDrawer();
                return true;

            } else {
                return false;
            }
        } else if (printerSetting.isStarMPOP()) {
            return send(OPEN_DRAWER_STAR_MPOP_CMD);
        } else if (printerSetting.isSunmi()) {
            return send(OPEN_DRAWER_SUNMI_CMD);
        } else if (printerSetting.isIMin()) {
            return send(OPEN_DRAWER_SUNMI_CMD);
        } else {
            // When the setting's getiMin text contains "d4" in any case, the drawer is driven by
            // the shell write in iMinOpenCashDrawer rather than a printer command.
            String strIMinImin = printerSetting.getiMin();
            if (!TextUtils.isEmpty(strIMinImin) && strIMinImin.toLowerCase().contains("d4")) {
                return iMinOpenCashDrawer();
            } else {
                return send(OPEN_DRAWER_CMD);
            }
        }
    }

    /**
     * This only reports whether the write to the shell was issued. The shell's exit status is not
     * checked, so true does not prove the drawer opened.
     */
    public boolean iMinOpenCashDrawer() {
        boolean bStatus = false;
        try {
            // The command is written to a shell's standard input and not passed as exec arguments.
            Process process = Runtime.getRuntime().exec("sh");
            process.getOutputStream().write("echo 1 > /sys/class/neostra_gpioctl/dev/gpioctl \n".getBytes());
            process.getOutputStream().flush();
            // Closing stdin gives the shell end of input so it exits. Without it, waitFor below
            // would block forever.
            process.getOutputStream().close();
            process.waitFor();
            bStatus = true;
        } catch (Exception e) {
            DishManager.eventError(TAG, "iMinOpenCashDrawer has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        return bStatus;
    }

    /**
     * On the controller and Star routes this opens the cash drawer. On the raw route, BUZZER_CMD
     * and BUZZER_SUNMI_CMD hold the same bytes as OPEN_DRAWER_CMD and OPEN_DRAWER_SUNMI_CMD.
     */
    public boolean buzzer() throws Exception {
        if (this.sunmiCtrl != null) {
            this.sunmiCtrl.openCashDrawer();
            return true;
        } else if (iMinCtrl != null) {
            this.iMinCtrl.openCashDrawer();
            return true;
        } else if (adyenCtrl != null) {
            this.adyenCtrl.openCashDrawer();
            return true;
        } else if (isVirtual) {
            return this.mVirtualPrinter.buzzer();
        } else if (printerSetting.isStar()) {
            if (starCtrl != null) {
                starCtrl.OpenCashDrawer();
                return true;
            } else {
                return false;
            }
        }

        // The reset result is ignored; it only sends RESET_CMD first when the setting supports
        // reset.
        reset();

        if (printerSetting.isSunmi()) {
            return send(BUZZER_SUNMI_CMD);
        } else if (printerSetting.isIMin()) {
            return send(BUZZER_SUNMI_CMD);
        } else if (printerSetting.isStarMPOP()) {
            return send(OPEN_DRAWER_STAR_MPOP_CMD);
        } else {
            String strIMinImin = printerSetting.getiMin();
            if (!TextUtils.isEmpty(strIMinImin) && strIMinImin.toLowerCase().contains("d4")) {
                return iMinOpenCashDrawer();
            } else {
                return send(BUZZER_CMD);
            }
        }
    }

    /**
     * delay is in milliseconds and is waited before the cut on every route except virtual, where
     * it is passed on. An interrupted sleep is swallowed and the cut still happens.
     */
    public boolean cutPaper(long delay) throws Exception {
        if (this.sunmiCtrl != null) {
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {

                }
            }
            this.sunmiCtrl.cutPaper();
            return true;
        } else if (iMinCtrl != null) {
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {

                }
            }
            this.iMinCtrl.cutPaper();
            return true;
        } else if (adyenCtrl != null) {
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {

                }
            }
            this.adyenCtrl.cutPaper();
            return true;
        } else if (isVirtual) {
            return this.mVirtualPrinter.cutPaper(delay);
        } else if (this.printerSetting.isStar()) {
            if (starCtrl != null) {
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                starCtrl.cutPaper();
                return true;
            } else {
                return false;
            }
        }

        // Feed lines are sent before the delay and the reset, left-aligned, so the last printed
        // content moves out before the cut command.
        if (this.printerSetting != null && this.printerSetting.getLineFeedBeforeCut() > 0) {
            int iLineFeed = this.printerSetting.getLineFeedBeforeCut();
            cmd(ALIGN_LEFT_CMD);
            for (int i = 0; i < iLineFeed; i++) {
                // Each feed goes through print, so it is encoded like receipt text. For example, a
                // setting of 3 sends "\n  " three times.
                this.print("\n  ");
            }
        }

        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
                // Ignore
            }
        }
        // RESET_CMD is sent only when the setting supports it, which also clears earlier styles
        // before the cut bytes.
        reset();
        if (this.printerSetting.isStarMPOP()) {
            return send(CUT_PAPER_STAR_MPOP_CMD);
        } else {
            return send(CUT_PAPER_CMD);
        }

    }

    /**
     * Only the virtual route has its own handling; every other route gets the raw bytes through
     * send, which passes them to a built-in controller's sendRawData or drops them on the Star
     * route.
     */
    public boolean setEmphasized(boolean bOn) throws Exception {
        if (isVirtual) {
            return this.mVirtualPrinter.setEmphasized(bOn);
        } else if (bOn) {
            return send(EMPHASIZED_ON_CMD);
        } else {
            return send(EMPHASIZED_OFF_CMD);
        }
    }

    public boolean setBigFont(boolean bOn) throws Exception {
        if (isVirtual) {
            return this.mVirtualPrinter.setBigFont(bOn);
        } else if (bOn) {
            return send(BIG_FONT_ON_CMD);
        } else {
            // Big font is turned off with the explicit off command.
            return send(BIG_FONT_OFF_CMD);
        }
    }

    /**
     * The virtual route gets VirtualPrinter's own constants, matched by array content, not by
     * reference.
     */
    public boolean setTextAlign(byte[] cmd) throws Exception {
        if (isVirtual) {
            if (Arrays.equals(cmd, ALIGN_LEFT_CMD)) {
                return this.mVirtualPrinter.setTextAlign(VirtualPrinter.ALIGN_LEFT_CMD);
            } else if (Arrays.equals(cmd, ALIGN_CENTER_CMD)) {
                return this.mVirtualPrinter.setTextAlign(VirtualPrinter.ALIGN_CENTER_CMD);
            } else if (Arrays.equals(cmd, ALIGN_RIGHT_CMD)) {
                return this.mVirtualPrinter.setTextAlign(VirtualPrinter.ALIGN_RIGHT_CMD);
            }
        }

        // Also reached on the virtual route when cmd matches none of the three alignment tables.
        // With no raw transport set there, nothing is written, yet true is returned.
        return send(cmd);
    }

    private void printStarPrinter(Bitmap graphic) throws Exception {
        if (this.starCtrl != null) {
            starCtrl.PrintBitmap(graphic, true, Star.RasterCommand.Standard, true);
        }
    }

    /**
     * Rasterizes a Bitmap into bands of at most iPageSize rows. Each band gets an 8-byte header
     * with the bytes per row and the row count as low and high bytes, followed by 1 bit per pixel,
     * dark pixels set. Data is gathered in sendData and written in chunks of iSize bytes.
     */
    private void printESCCompatible(Context context, Bitmap graphic, PrinterSetting printerSetting) throws Exception {

        int iHeight = graphic.getHeight();
        int iWidth = graphic.getWidth();
        // With no page size, the whole image is one band and the chunks are 256 bytes. With a page
        // size but no positive buffer size, chunks are also 256 bytes.
        int iPageSize = printerSetting.getPageSize();
        int iSize = printerSetting.getSendBufferSize();
        boolean bCheckResponse = printerSetting.checkAfterPrint();
        long iDelayAfter = printerSetting.getDelayAfterCmd();
        if (iPageSize > 0) {
            if (iSize <= 0) {
                iSize = 256;
            }
        } else {
            iPageSize = iHeight;
            iSize = 256;
        }

        // A page size taller than the image gives a single band of the image's full height.
        if (iPageSize > iHeight) {
            iPageSize = iHeight;
        }

        // The band height is split into a low and a high byte. For example, 1000 rows loop three
        // times down to yL=232, yH=3, since 3*256+232=1000. xH is fixed at 0, so the row width
        // must stay below 256 bytes, that is, 2040 pixels at most.
        int xH = 0;
        int yL = iPageSize;
        int yH = 0;
        while (yL >= 256) {
            yH++;
            yL -= 256;
        }

        // Bytes per raster line: width rounded up to a multiple of 8 pixels
        int xSize = 0;
        // xSize rounds the width up to whole bytes: 576 pixels give 72, and 570 also give 72, with
        // the last 6 bits left blank.
        int ySize = iPageSize;
        int xRemain = iWidth;
        while (xRemain > 0) {
            xSize++;
            xRemain -= 8;
        }

        // Built per call, so the height bytes can be overwritten for a short last band without
        // touching any shared table.
        byte[] PRINT_RASTER_CMD = {0x1D, (byte) 0x76, 0x30, 0x00, (byte) xSize, (byte) xH, (byte) yL, (byte) yH};

        int y2L = 0;
        int y2H = 0;

        // When the setting's bitmap option is set, the buffer grows to a whole band, e.g. 1000
        // rows x 576 pixels / 8 = 72000 bytes, so each band is written in one piece.
        if (!TextUtils.isEmpty(printerSetting.getBitmap())) {
            int iWholeImageSize = (iPageSize * iWidth) / 8;
            if (iWholeImageSize > iSize) {
                iSize = iWholeImageSize;
            }
        }
        // iIndex counts the bytes waiting in sendData; it must return to 0 after every write, or
        // bytes would be sent twice.
        int iIndex = 0;
        byte[] sendData = new byte[iSize];

        // Example: 1000 rows with a 400-row page give bands at 0, 400 and 800. The last one has
        // only 200 rows.
        for (int y = 0; y < iHeight; y += iPageSize) {
            // Only the last band can be short. The header is patched in place to its row count,
            // e.g. 200 gives y2L=200, y2H=0.
            if (y + iPageSize > iHeight) {
                ySize = iHeight - y;
                y2L = ySize;
                y2H = 0;
                while (y2L >= 256) {
                    y2H++;
                    y2L -= 256;
                }
                PRINT_RASTER_CMD[6] = (byte) y2L;
                PRINT_RASTER_CMD[7] = (byte) y2H;
            }

            // The header is sent directly and not through the buffer, so the previous band's
            // leftover bytes must go out first or they would follow the new header.
            if (iIndex != 0) {
                cmd(sendData, iIndex);
                iIndex = 0;
            }

            Log.d(TAG, "Printing slice start....");

            // With status checks on, the printer is asked between bands, after all earlier data
            // was flushed. An error bit stops the print with an exception carrying the same
            // messages as check.
            if (printerSetting.checkAfterPrint()) {
                Log.d(TAG, "Get Status...");
                int iStatus = 0;
                try {
                    iStatus = sendReceiveByte(GET_STATUS_CMD);
                } catch (Exception e) {
                    Log.d(TAG, "Exception Status...");
                    throw e;
                }
                Log.d(TAG, "Return Status...");
                if ((iStatus & 0x20) != 0) {
                    throw new Exception(((iStatus & 0x04) != 0) ?
                            context.getString(R.string.error_network_printer_cover_open) + " code(" + String.format("0x%02X", iStatus) + ")" :
                            context.getString(R.string.error_network_printer_out_paper) + " code(" + String.format("0x%02X", iStatus) + ")");
                }
            }
            cmd(PRINT_RASTER_CMD);

            // Bytes for each row are packed left to right, 8 pixels per byte. Pixels past the
            // image width stay 0 and print blank.
            for (int yy = 0; yy < ySize; yy++) {
                for (int x = 0; x < iWidth; x += 8) {
                    byte px = 0;
                    for (int i = 0; i < 8; i++) {
                        if ((x + i) < iWidth && (y + yy) < iHeight) {
                            int iColors = graphic.getPixel(x + i, y + yy);
                            int red = Color.red(iColors);
                            int green = Color.green(iColors);
                            int blue = Color.blue(iColors);
                            // Gray uses the 0.299/0.587/0.114 luma weights on 0 to 255 channels;
                            // alpha is ignored, so a fully transparent pixel with black RGB prints
                            // dark.
                            int iGray = (int) (((double) red * 0.299) + ((double) green * 0.587) + ((double) blue * 0.114));
                            // Pixels with gray below 180 print dark. Pure white (255) and light
                            // gray stay blank, while mid gray around 128 prints.
                            if (iGray < 180) {
                                // The shift is 1 << (7 - i), so the leftmost pixel of the 8 lands
                                // in the high bit, e.g. i=0 sets 0x80 and i=7 sets 0x01.
                                px = (byte) (((byte) (1 << 7 - i)) | px);
                            }
                        }
                    }
                    // A full buffer is written at once. For example, 72000 bytes in 256-byte
                    // chunks make 281 full writes and leave 64 bytes for the final write below.
                    sendData[iIndex++] = px;
                    if (iIndex == iSize) {
                        cmd(sendData, iIndex);
                        iIndex = 0;
                    }
                }
            }
        }

        // Sends what is left of the last band. It can be 0 bytes when the data filled the buffer
        // exactly.
        cmd(sendData, iIndex);

        Log.d(TAG, "Printing slice end....");

        // One more status read after the whole image, using the value read at the start; an error
        // bit becomes an exception.
        if (bCheckResponse) {
            int iStatus = sendReceiveByte(GET_STATUS_CMD);
            if ((iStatus & 0x20) != 0) {
                throw new Exception(((iStatus & 0x04) != 0) ?
                        context.getString(R.string.error_network_printer_cover_open) + " code(" + String.format("0x%02X", iStatus) + ")" :
                        context.getString(R.string.error_network_printer_out_paper) + " code(" + String.format("0x%02X", iStatus) + ")");
            }
        }

        // The setting's delay after the command is waited here, after all data was sent, and
        // interruption is ignored.
        if (iDelayAfter > 0) {
            try {
                Thread.sleep(iDelayAfter);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Only a virtual printer has a display; on every other route this does nothing.
     */
    public void displayText(String text) throws Exception {
        if (isVirtual && this.mVirtualPrinter != null) {
            this.mVirtualPrinter.displayText(text);
        }
    }

    /**
     * Only one route is released: virtual, starCtrl, Bluetooth or socket, in that order. The
     * built-in controllers and USB are left open.
     */
    public void destroy() {
        if (isVirtual) {
            mVirtualPrinter.destroy();
        } else {
            if (starCtrl != null) {
                try {
                    starCtrl.destory();
                } catch (Exception e) {
                    Log.d(TAG, "Encountered " + e.getClass().toString() + " when closing the Star Printer!");
                }
            } else if (bluetoothManager != null) {
                bluetoothManager.disconnect();
            } else if (sock != null) {
                // The output is flushed before the streams and the socket are closed. Any error is
                // swallowed, and a failure in the middle leaves sock set.
                try {
                    if (this.out != null) {
                        this.out.flush();
                        this.out.close();
                    }
                    if (this.in != null) {
                        in.close();
                    }
                    sock.close();
                    // Clearing sock makes a second destroy skip the socket.
                    sock = null;
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Writes the job to a file and opens an email or share chooser. strEmail is split on ':' into
     * mode, subject and ';'-separated recipients. For example, "share:Kitchen:pdf" sets share
     * mode, subject "Kitchen" and asks for a PDF. Failures are logged and never thrown, except
     * from getUriForFile.
     */
    public static void sendEmail(Context context, PrinterSetting printerSetting, String strEmail, Object obj) {

        String recipient[] = null;
        String subject = "[WelneTia] Print ";
        String timestamp = Long.toString(System.currentTimeMillis());
        // A string with no ':' gives a one-element array, so the default subject stays and
        // recipient stays null.
        String addresses[] = strEmail.split(":");
        boolean bImage = false;

        if (addresses != null) {
            if (addresses.length >= 2) {
                subject = addresses[1];
            }

            if (addresses.length >= 3) {
                recipient = addresses[2].split(";");
            }

            // A mode starting with "share" replaces any recipients with the marker {"share"},
            // which later picks the share path.
            if (addresses[0].startsWith("share")) {
                recipient = new String[]{"share"};
            }
        }

        // This timestamp goes into the PDF header and the email subject; the millisecond value
        // above names the files.
        String DateToStr = new SimpleDateFormat("yy-MM-dd|HH:mm:ss").format(new Date());
        File fdown = null;
        // Files go to the public Downloads folder, and mkdirs creates it if missing.
        fdown = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        fdown.mkdirs();
        File fPDF = null;

        if (obj instanceof Bitmap) {
            try {
                // The email path always builds a PDF with the subject and date as a header, after
                // saving the Bitmap as a JPEG at quality 90 first.
                if (recipient == null || recipient.length < 1 || !recipient[0].startsWith("share")) {
                    File fJPG = new File(fdown, "order" + timestamp + ".jpg");
                    FileOutputStream op = new FileOutputStream(fJPG);
                    ((Bitmap) obj).compress(Bitmap.CompressFormat.JPEG, 90, op);
                    op.flush();
                    op.close();
                    fPDF = new File(fdown, "order" + timestamp + ".pdf");

                    PrintPdf.convertImage2Pdf(subject + "\n" + DateToStr + "\n\n", fJPG.getAbsolutePath(), fPDF.getAbsolutePath());
                } else {
                    // The share path sends the JPEG itself unless the third field starts with
                    // "pdf". bImage tells the later intents which MIME type to set.
                    if (addresses.length < 3 || !addresses[2].startsWith("pdf")) { // Share as image unless pdf is requested
                        fPDF = new File(fdown, "order" + timestamp + ".jpg");
                        bImage = true;
                        FileOutputStream op = new FileOutputStream(fPDF);
                        ((Bitmap) obj).compress(Bitmap.CompressFormat.JPEG, 90, op);
                        op.flush();
                        op.close();
                    } else {
                        File fJPG = new File(fdown, "order" + timestamp + ".jpg");
                        FileOutputStream op = new FileOutputStream(fJPG);
                        ((Bitmap) obj).compress(Bitmap.CompressFormat.JPEG, 90, op);
                        op.flush();
                        op.close();
                        fPDF = new File(fdown, "order" + timestamp + ".pdf");

                        PrintPdf.convertImage2Pdf(subject + "\n" + DateToStr + "\n\n", fJPG.getAbsolutePath(), fPDF.getAbsolutePath());
                    }
                }
            } catch (Exception ex) {
                DishManager.eventError(TAG, "Exception while saving for email:" + ex.getMessage());
                // After a failed save, fPDF may point to a file that was never written, so
                // nothing is sent.
                bImage = false;
                return;
            }
        } else if (obj instanceof String) {
            try {
                // Text jobs always become a PDF. Any object that is neither Bitmap nor String
                // leaves fPDF null and reaches the error log below.
                fPDF = new File(fdown, "order" + timestamp + ".pdf");
                PrintPdf.convertText2Pdf(subject + "\n" + DateToStr + "\n\n", (String) obj, fPDF.getAbsolutePath());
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

        if (fPDF != null) {

            // getUriForFile needs a FileProvider declared under this authority that covers the
            // Downloads path, or it throws an IllegalArgumentException, which is not caught here.
            Uri contentUri = androidx.core.content.FileProvider.getUriForFile(context, "com.peldetia.android.fileprovider", fPDF);
            // The current Activity is used when one is available, so the chooser is started from
            // an Activity and not from the plain context passed in.
            if (DishManager.getInstance() != null && DishManager.getInstance().getCurrentActivity() != null) {
                context = DishManager.getInstance().getCurrentActivity();
            }
            if (recipient != null && recipient.length >= 1 && recipient[0].startsWith("share")) {
                // Setting types 10, 20, 30 and 40 each launch a fixed app package and activity,
                // with separate image and document targets for some types. Any other type uses a
                // generic share chooser.
                if (printerSetting.getType() == 10) {
                    if (bImage) {
                        startPrinterApp(context, "epson.print", "epson.print.ActivityViewImageSelect", contentUri, bImage);
                    } else {

                        startPrinterApp(context, "epson.print", "epson.print.ActivityDocsPrintPreview", contentUri, bImage);
                    }
                } else if (printerSetting.getType() == 20) {
                    if (bImage) {
                        startPrinterApp(context, "com.hp.android.print", "com.hp.android.print.preview.share.ShareProxyActivity", contentUri, bImage);
                    } else {
                        startPrinterApp(context, "com.hp.android.print", "com.hp.android.print.preview.share.ShareProxyActivity", contentUri, bImage);
                    }
                } else if (printerSetting.getType() == 30) {
                    if (bImage) {
                        startPrinterApp(context, "com.sec.print.mobileprint", "com.sec.print.mobileprint.extrarequest.RequestReceiverImageForPrint", contentUri, bImage);
                    } else {

                        startPrinterApp(context, "com.sec.print.mobileprint", "com.sec.print.mobileprint.extrarequest.RequestReceiverDocumentForPrint", contentUri, bImage);
                    }
                } else if (printerSetting.getType() == 40) {
                    if (bImage) {
                        startPrinterApp(context, "com.brother.mfc.brprint", "com.brother.mfc.brprint.ImageIntentActivity", contentUri, bImage);
                    } else {

                        startPrinterApp(context, "com.brother.mfc.brprint", "com.brother.mfc.brprint.v2.ui.print.PdfIntentActivity", contentUri, bImage);
                    }
                } else {
                    // Creating Intent for sharing the file
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    if (bImage) {
                        intent.setType("image/jpeg");
                    } else {
                        intent.setType("application/pdf");
                    }

                    try {
                        // Start the Intent
                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        // Each app that can handle the intent gets read and write access to the
                        // FileProvider URI, since without a grant it could not open the file.
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // Any failure, including no app found, is swallowed, so the user may see
                        // nothing.
                        context.startActivity(Intent.createChooser(intent, "Choose an App :"));
                    } catch (Exception e) {
                    }
                }
            } else {
                // Recipients are added only when the third field was given; otherwise the email
                // client opens with only subject and attachment.
                Intent email = new Intent(Intent.ACTION_SEND);
                if (recipient != null) {
                    email.putExtra(Intent.EXTRA_EMAIL, recipient);
                }
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject + " " + DateToStr);
                email.putExtra(Intent.EXTRA_STREAM, contentUri);
                // "message/rfc822" narrows the chooser to apps that handle email messages.
                email.setType("message/rfc822");
                try {
                    // Start the Intent
                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(email, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    context.startActivity(Intent.createChooser(email, "Choose an Email client :"));
                } catch (Exception e) {
                }
            }
        } else {
            DishManager.eventError(TAG, "No file to attached for email");
        }
    }

    /**
     * Targets one activity by package and class name. If the app is not installed or the launch
     * fails, the catch falls back to a generic chooser for the same file and MIME type.
     */
    static void startPrinterApp(Context context, String strPackage, String strClass, Uri contentUri, boolean bImage) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // An explicit class name makes queryIntentActivities below return at most that one
            // activity, so only it gets the URI grant.
            sendIntent.setClassName(strPackage, strClass);
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            if (bImage) {
                sendIntent.setType("image/jpeg");
            } else {
                sendIntent.setType("application/pdf");
            }
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The explicit intent is started without FLAG_ACTIVITY_NEW_TASK, so it depends on
            // context being an Activity; a failure here moves to the fallback.
            context.startActivity(sendIntent);
        } catch (Exception ex) {
            // The fallback has no target class, so every matching app is granted access and
            // offered through a chooser. A failure there is swallowed.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            if (bImage) {
                intent.setType("image/jpeg");
            } else {
                intent.setType("application/pdf");
            }
            try {
                // Start the Intent
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                context.startActivity(Intent.createChooser(intent, "Choose an App :"));
            } catch (Exception ex1) {
            }
        }
    }

    /**
     * Prints a String, a Bitmap, or a List of String, Bitmap and BitmapWithID items, and routes to
     * email for email settings. It returns the first status error as a string, or null. The
     * printer argument's isVirtual flag decides the virtual path.
     */
    public static String autoPrint(Context context, NetworkPrinter printer, Object obj, PrinterSetting printerSetting, OnProgressObjectListener loListener) throws Exception {
        String strError = null;

        // A virtual printer takes the whole job, List or not, through VirtualPrinter.autoPrint,
        // and none of the code below runs.
        if (printer != null && printer.isVirtual) {
            return VirtualPrinter.autoPrint(context, printer.mVirtualPrinter, obj, printerSetting, loListener);
        } else if (obj instanceof List<?>) {
            // Items are handled in list order. Items that are not a String, Bitmap or BitmapWithID
            // are skipped without notice.
            for (Object o : (List<Object>) obj) {
                // When status checks are enabled, each item is checked before printing, and the
                // first error stops the list. A missing printer skips the check and is handled
                // below.
                if (printer != null && printerSetting.checkAfterPrint()) {
                    // reset runs before each check so that raw printers get RESET_CMD first when
                    // the setting supports it.
                    printer.reset();
                    strError = printer.check(context);
                    if (!TextUtils.isEmpty(strError)) {
                        return strError;
                    }
                }

                // With no printer, each item only waits 2 seconds and nothing is printed or
                // emailed.
                if (printer == null) {
                    Thread.sleep(2000);
                } else if (o instanceof String) {
                    String text = (String) o;
                    if (loListener != null) {
                        loListener.notifyProgress(context.getString(R.string.progress_text_printing), text);
                    }
                    if (printer == null) {
                        Thread.sleep(2000);
                    } else if (printerSetting.isEmail(true)) {
                        sendEmail(context, printerSetting, printerSetting.getAddess(), text);
                    } else {
                        // Text starts left-aligned, and the large font is turned on only for
                        // settings where both isEpson and getIsLargeFont are true, then turned off
                        // before the cut.
                        printer.setTextAlign(ALIGN_LEFT_CMD);
                        if (printerSetting.isEpson() && printerSetting.getIsLargeFont()) {
                            printer.setBigFont(true);
                        }
                        // split drops trailing empty strings, so "A\n\n" prints only "A\n". Each
                        // remaining line is sent with its newline added back.
                        String lines[] = text.split("\n");
                        for (String line : lines) {
                            printer.print(line + "\n");
                            // Printers not marked stable get a 100 ms pause after each line.
                            if (!printerSetting.checkStablePrinter()) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception ex) {
                                }
                            }
                        }
                        if (printerSetting.isEpson() && printerSetting.getIsLargeFont()) {
                            printer.setBigFont(false);
                        }
                        // List items are cut with a 500 ms delay, longer than the 100 ms used for
                        // single objects below.
                        printer.cutPaper(500);
                    }
                } else if (o instanceof Bitmap) {
                    if (loListener != null) {
                        loListener.notifyProgress(context.getString(R.string.progress_graphics_printing), (Bitmap) o);
                    }
                    if (printerSetting.isEmail(true)) {
                        sendEmail(context, printerSetting, printerSetting.getAddess(), o);
                    } else {
                        printer.printGraphic(context, (Bitmap) o);
                        printer.cutPaper(500);
                    }
                } else if (o instanceof BitmapWithID) {
                    BitmapWithID obgraphic = (BitmapWithID) o;
                    if (loListener != null) {
                        loListener.notifyProgress(context.getString(R.string.progress_graphics_printing), obgraphic.b);
                    }
                    if (printerSetting.isEmail(true)) {
                        sendEmail(context, printerSetting, printerSetting.getAddess(), obgraphic.b);
                    } else {
                        // The barcode is printed above the image: extendedBarCode is used first,
                        // otherwise a positive globalId. Either one raises the cut delay from 500
                        // to 800 ms.
                        long iDelay = 500;
                        if (obgraphic.extendedBarCode != null) {
                            printer.barCodeLong(obgraphic.extendedBarCode);
                            printer.reset();
                            iDelay = 800;
                        } else if (obgraphic.globalId > 0) {
                            printer.barCode(obgraphic.globalId);
                            printer.reset();
                            iDelay = 800;
                        }
                        // The image is printed after any barcode and reset, and the cut then waits
                        // iDelay milliseconds.
                        printer.printGraphic(context, obgraphic.b);
                        printer.cutPaper(iDelay);
                    }
                }
            }
        } else if (obj instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) obj;
            if (loListener != null) {
                loListener.notifyProgress(context.getString(R.string.progress_graphics_printing), bitmap);
            }
            if (printer == null) {
                Thread.sleep(2000);
            } else if (printerSetting.isEmail(true)) {
                sendEmail(context, printerSetting, printerSetting.getAddess(), obj);
            } else {
                printer.printGraphic(context, bitmap);
                // Single objects skip the check() call used in the list path; on the raw route
                // only printESCCompatible's own status reads can stop them, by throwing.
                printer.cutPaper(100);
            }
        } else if (obj instanceof String) {
            String text = (String) obj;
            if (loListener != null) {
                loListener.notifyProgress(context.getString(R.string.progress_text_printing), text);
            }

            if (printer == null) {
                Thread.sleep(2000);
            } else if (printerSetting.isEmail(true)) {
                sendEmail(context, printerSetting, printerSetting.getAddess(), obj);
            } else {
                // Same line-by-line text printing as in the list path, but the cut waits only 100
                // ms.
                printer.setTextAlign(ALIGN_LEFT_CMD);
                if (printerSetting.isEpson() && printerSetting.getIsLargeFont()) {
                    printer.setBigFont(true);
                }
                String lines[] = text.split("\n");
                for (String line : lines) {
                    printer.print(line + "\n");
                    if (!printerSetting.checkStablePrinter()) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }
                    }
                }

                if (printerSetting.isEpson() && printerSetting.getIsLargeFont()) {
                    printer.setBigFont(false);
                }
                printer.cutPaper(100);
            }
        }

        // Only the list path returns a status error string. Other failures reach the caller as
        // exceptions, and unknown object types return null after doing nothing.
        return null;
    }
}
