package com.peldetia.android.cafe.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.welnetia.sdk.setting.PrinterSetting;

import java.io.ByteArrayOutputStream;

/**
 * Star printer reached through the StarIO port of the printer's address. Images go out as
 * Star raster data, either in raster mode (Standard) or with the line-mode image command
 * (Graphics). The port opens on first use and stays open until destory.
 */
public class Star {

    public enum RasterCommand {
        Standard, Graphics
    }

    // Star line mode
    static final byte[] OPEN_DRAWER_CMD = {0x07};
    static final byte[] FEED_PARTIAL_CUT_CMD = {0x1b, 0x64, 0x03};

    // Star raster mode
    static final byte[] RASTER_INIT_CMD = {0x1b, 0x2a, 0x72, 0x52};
    static final byte[] RASTER_ENTER_CMD = {0x1b, 0x2a, 0x72, 0x41};
    static final byte[] RASTER_CONTINUOUS_PAGE_CMD = {0x1b, 0x2a, 0x72, 0x50, 0x30, 0x00};
    static final byte[] RASTER_QUIT_CMD = {0x1b, 0x2a, 0x72, 0x42};
    static final byte RASTER_LINE_CMD = 0x62;

    private final Context context;
    private final String portName;
    private final String portSettings;
    private final int timeout;
    private StarIOPort port = null;

    public Star(Context context, PrinterSetting printerSetting) {
        this.context = context;
        this.portName = toPortName(printerSetting.getAddess());
        this.portSettings = "";
        this.timeout = printerSetting.getInternalTimeout();
    }

    /**
     * An address that already names its interface ("TCP:", "BT:", "USB:") is used as it is; a
     * Bluetooth MAC address gets "BT:" and anything else is taken as a network address.
     */
    static String toPortName(String address) {
        if (TextUtils.isEmpty(address)) {
            return "TCP:";
        }
        String upper = address.toUpperCase();
        if (upper.startsWith("TCP:") || upper.startsWith("BT:") || upper.startsWith("USB:")) {
            return address;
        }
        if (address.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            return "BT:" + address;
        }
        return "TCP:" + address;
    }

    private synchronized StarIOPort getPort() throws StarIOPortException {
        if (port == null) {
            port = StarIOPort.getPort(portName, portSettings, timeout, context);
        }
        return port;
    }

    private void write(byte[] data) throws StarIOPortException {
        getPort().writePort(data, 0, data.length);
    }

    /**
     * Returns null when the printer is ready, otherwise the reason it cannot print.
     */
    public String check() {
        try {
            StarPrinterStatus status = getPort().retreiveStatus();
            if (status.coverOpen) {
                return context.getString(R.string.error_network_printer_cover_open);
            }
            if (status.receiptPaperEmpty) {
                return context.getString(R.string.error_network_printer_out_paper);
            }
            if (status.offline) {
                return context.getString(R.string.error_network_printer_unknown);
            }
            return null;
        } catch (StarIOPortException e) {
            return context.getString(R.string.error_network_printer_not_found) + " " + e.getMessage();
        }
    }

    public void OpenCashDrawer() throws StarIOPortException {
        write(OPEN_DRAWER_CMD);
    }

    /**
     * Feeds to the cutter and makes a partial cut.
     */
    public void cutPaper() throws StarIOPortException {
        write(FEED_PARTIAL_CUT_CMD);
    }

    /**
     * Prints the bitmap in black and white (dark pixels print), then cuts when asked. With
     * compression, the blank end of each raster line is not sent.
     */
    public void PrintBitmap(Bitmap bitmap, boolean compressionEnable, RasterCommand rasterType, boolean cut)
            throws StarIOPortException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerLine = (width + 7) / 8;
        byte[][] lines = toRasterLines(bitmap, width, height, bytesPerLine);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (rasterType == RasterCommand.Graphics) {
            // ESC GS S m xL xH yL yH n d...: one block of height lines, m = 1, n = 0 (normal)
            out.write(0x1b);
            out.write(0x1d);
            out.write(0x53);
            out.write(1);
            out.write(bytesPerLine & 0xff);
            out.write((bytesPerLine >> 8) & 0xff);
            out.write(height & 0xff);
            out.write((height >> 8) & 0xff);
            out.write(0);
            for (byte[] line : lines) {
                out.write(line, 0, line.length);
            }
        } else {
            out.write(RASTER_INIT_CMD, 0, RASTER_INIT_CMD.length);
            out.write(RASTER_ENTER_CMD, 0, RASTER_ENTER_CMD.length);
            out.write(RASTER_CONTINUOUS_PAGE_CMD, 0, RASTER_CONTINUOUS_PAGE_CMD.length);
            for (byte[] line : lines) {
                int length = line.length;
                if (compressionEnable) {
                    while (length > 1 && line[length - 1] == 0) {
                        length--;
                    }
                }
                // b n1 n2 d...: one raster line of n1 + n2 * 256 bytes
                out.write(RASTER_LINE_CMD);
                out.write(length & 0xff);
                out.write((length >> 8) & 0xff);
                out.write(line, 0, length);
            }
            out.write(RASTER_QUIT_CMD, 0, RASTER_QUIT_CMD.length);
        }
        if (cut) {
            out.write(FEED_PARTIAL_CUT_CMD, 0, FEED_PARTIAL_CUT_CMD.length);
        }
        write(out.toByteArray());
    }

    private static byte[][] toRasterLines(Bitmap bitmap, int width, int height, int bytesPerLine) {
        byte[][] lines = new byte[height][bytesPerLine];
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = pixels[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // transparent pixels stay white
                if (Color.alpha(pixel) > 127 && luminance < 128) {
                    lines[y][x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return lines;
    }

    /**
     * Releases the port; the next call opens it again.
     */
    public synchronized void destory() throws StarIOPortException {
        if (port != null) {
            StarIOPort released = port;
            port = null;
            StarIOPort.releasePort(released);
        }
    }
}
