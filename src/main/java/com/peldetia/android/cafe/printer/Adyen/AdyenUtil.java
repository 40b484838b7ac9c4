/*
 * Builds Adyen Terminal API print requests and sends them to a payment terminal over its local
 * HTTPS endpoint. Callers get one shared instance from getInstance, and initPrinter then loads the
 * merchant and key settings, builds the Config and SecurityKey, and starts an empty PrintRequest.
 * The print methods only append to or replace the output held in that shared request. Nothing
 * reaches the terminal until cutPaper passes the request to requestToTerminal, which wraps it in a
 * SaleToPOIRequest, sends it and then starts a fresh request. Bitmaps are first converted to
 * greyscale, dithered to black and white, and embedded as a base64 PNG inside XHTML output.
 */
package com.peldetia.android.cafe.printer.Adyen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.adyen.Client;
import com.adyen.Config;
import com.adyen.enums.Environment;
import com.adyen.model.nexo.AlignmentType;
import com.adyen.model.nexo.BarcodeType;
import com.adyen.model.nexo.CharacterStyleType;
import com.adyen.model.nexo.DocumentQualifierType;
import com.adyen.model.nexo.MessageCategoryType;
import com.adyen.model.nexo.MessageClassType;
import com.adyen.model.nexo.MessageHeader;
import com.adyen.model.nexo.MessageType;
import com.adyen.model.nexo.OutputBarcode;
import com.adyen.model.nexo.OutputContent;
import com.adyen.model.nexo.OutputFormatType;
import com.adyen.model.nexo.OutputText;
import com.adyen.model.nexo.PrintOutput;
import com.adyen.model.nexo.PrintRequest;
import com.adyen.model.nexo.PrintResponse;
import com.adyen.model.nexo.Response;
import com.adyen.model.nexo.ResponseModeType;
import com.adyen.model.nexo.SaleToPOIRequest;
import com.adyen.model.nexo.SaleToPOIResponse;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;
import com.adyen.model.terminal.security.SecurityKey;
import com.adyen.service.TerminalLocalAPI;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;

public class AdyenUtil {

    private static final String TAG = "AdyenPrinter";

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static AdyenUtil mAdyenUtil = null;


    /**
     * Local endpoint of the terminal. It starts at the loopback address, and initPrinter may
     * replace it with the ip it is given.
     */
    String URL = "https://127.0.0.1";
    Activity activity;

    /**
     * Both are built in initPrinter and reused for every send in requestToTerminal.
     */
    Config config;
    SecurityKey securityKey;

    /**
     * Loaded from the stored settings by initPrinter. Five of these must be non-empty there or it
     * throws.
     */
    String MERCHANT_ACCOUNT = "";
    String ENVIRONMENT = "";
    String POIID = "";
    String CURRENCY = "";
    String SECURITY_KEY_IDENTIFIER = "";
    String SECURITY_KEY_PASSPHRASE = "";
    int SECURITY_KEY_VERSION = 1;
    int port = 8888;
    boolean isLive = false;



    /**
     * The first call creates the instance and then sleeps the calling thread for two seconds
     * before returning it. Later calls return the same object at once.
     */
    public static AdyenUtil getInstance() throws Exception {
        if (mAdyenUtil == null) {
            AdyenUtil adyenObj = new AdyenUtil();

            try {

                mAdyenUtil = adyenObj;
                DishManager.eventInfo(TAG, "Init Adyen Printer success");
            } catch (Exception e) {
                DishManager.eventError(TAG, "Init Adyen Printer has failed!");
                DishManager.eventError(TAG, e.getMessage());
            }

            try {
                Thread.sleep(2000);
            } catch (Exception ex) {

            }

            return mAdyenUtil;
        }

        return mAdyenUtil;
    }

    /**
     * This must run before any print method, because printRequest stays null until the end of this
     * method. Calling it again discards any output still queued.
     */
    public void initPrinter(Activity activity, String ip) throws Exception {
        this.activity = activity;
        // An empty ip keeps the URL already set: the loopback default on first use, or the address
        // from an earlier call.
        if (!ip.isEmpty()) {
            URL = "https://" + ip;
        }

        boolean isBuildInClient = PrefManager.getBuildInClient(DishManager.getInstance().getContext());

        // When the built-in client setting is on, it overrides any ip passed in and forces the
        // loopback address.
        if (isBuildInClient) {
            URL = "https://127.0.0.1";
        }

        DishManager.eventInfo(TAG, "Printer Adyen Printer Bitmap");

        boolean isClient = PrefManager.isClient();


        // Client devices read the Adyen values from one set of settings and other devices from the
        // plan-level set. Both branches fill the same seven fields.
        if (isClient) {
            MERCHANT_ACCOUNT = MyPlan.getAdyenPaymentMerchantAccount(DishManager.getInstance().getContext());
            ENVIRONMENT = MyPlan.getAdyenPaymentEnvironment(DishManager.getInstance().getContext());
            POIID = MyPlan.getAdyenPaymentPoiid(DishManager.getInstance().getContext());
            CURRENCY = MyPlan.getAdyenPaymentCurrency(DishManager.getInstance().getContext());
            SECURITY_KEY_IDENTIFIER = MyPlan.getAdyenPaymentSecurityKeyIdentifier(DishManager.getInstance().getContext());
            SECURITY_KEY_PASSPHRASE = MyPlan.getAdyenPaymentSecurityKeyPassphrase(DishManager.getInstance().getContext());
            SECURITY_KEY_VERSION = MyPlan.getAdyenPaymentSecurityVersion(DishManager.getInstance().getContext());
        } else {
            MERCHANT_ACCOUNT = MyPlan.getPlanAdyenPaymentMerchantAccount(DishManager.getInstance().getContext());
            ENVIRONMENT = MyPlan.getPlanAdyenPaymentEnvironment(DishManager.getInstance().getContext());
            POIID = MyPlan.getPlanAdyenPaymentPoiid(DishManager.getInstance().getContext());
            CURRENCY = MyPlan.getPlanAdyenPaymentCurrency(DishManager.getInstance().getContext());
            SECURITY_KEY_IDENTIFIER = MyPlan.getPlanAdyenPaymentSecurityKeyIdentifier(DishManager.getInstance().getContext());
            SECURITY_KEY_PASSPHRASE = MyPlan.getPlanAdyenPaymentSecurityKeyPassphrase(DishManager.getInstance().getContext());
            SECURITY_KEY_VERSION = MyPlan.getPlanAdyenPaymentSecurityKeyVersion(DishManager.getInstance().getContext());
        }

        // The required values are checked in this order, so the message names the first one that
        // is missing. CURRENCY and the key version are not checked.
        if (MERCHANT_ACCOUNT.equals("")) {
            throw new AdyenException("initPrinter: No Merchant Account");
        }

        if (ENVIRONMENT.equals("")) {
            throw new AdyenException("initPrinter: No Environment");
        }

        if (POIID.equals("")) {
            throw new AdyenException("initPrinter: No POIID");
        }

        if (SECURITY_KEY_IDENTIFIER.equals("")) {
            throw new AdyenException("initPrinter: No Security Key Identifier");
        }

        if (SECURITY_KEY_PASSPHRASE.equals("")) {
            throw new AdyenException("initPrinter: No Key Passphrase");
        }

        // Only the exact string "LIVE" selects live mode, so "live" or "TEST" both run against
        // test. The flag picks the bundled certificate here and the Environment set in
        // requestToTerminal.
        isLive = ENVIRONMENT.equals("LIVE");
        config = new Config();
        config.setMerchantAccount(MERCHANT_ACCOUNT);
        // try-with-resources closes the asset stream as soon as setTerminalCertificate returns.
        try (InputStream certStream = DishManager.getInstance().getContext().getAssets().open(isLive ? "adyen-terminalfleet-live.pem" : "adyen-terminalfleet-test.pem")) {
            config.setTerminalCertificate(certStream);
        }
        config.setTerminalApiLocalEndpoint(URL);

        // The key goes with every request that requestToTerminal sends. Its crypto version is
        // fixed at 1, and the key version comes from settings.
        securityKey = new SecurityKey();
        securityKey.setAdyenCryptoVersion(1);
        securityKey.setKeyIdentifier(SECURITY_KEY_IDENTIFIER);
        securityKey.setPassphrase(SECURITY_KEY_PASSPHRASE);
        securityKey.setKeyVersion(SECURITY_KEY_VERSION);

        printRequest = new PrintRequest();
        DishManager.eventInfo(TAG, "Init Adyen Printer success");
    }

    /**
     * Replaces the pending print output with a single QR barcode holding qrContent, marked as a
     * customer receipt. Any text or image queued earlier in the same request is dropped.
     */
    public void printQr(String qrContent, int errLevel, int size) throws Exception {
        DishManager.eventInfo(TAG, "Printer Adyen Printer QR Code");

        PrintOutput printOutput;
        OutputContent content;
        OutputBarcode barcode;

        printOutput = new PrintOutput();
        printOutput.setDocumentQualifier(DocumentQualifierType.CUSTOMER_RECEIPT);
        printOutput.setResponseMode(ResponseModeType.PRINT_END);

        content = new OutputContent();
        content.setOutputFormat(OutputFormatType.BAR_CODE);

        barcode = new OutputBarcode();
        barcode.setBarcodeType(BarcodeType.QRCODE);
        barcode.setBarcodeValue(qrContent);

        content.setOutputBarcode(barcode);

        printOutput.setOutputContent(content);

        printRequest.setPrintOutput(printOutput);

    }


    /**
     * Like printQr, this replaces the pending output with one barcode entry carrying barCode, so
     * earlier queued output is dropped.
     */
    public void printBarCode(String barCode, int format, int width, int height, int align) throws Exception {
        DishManager.eventInfo(TAG, "Printer Adyen Printer Bar Code");

        PrintOutput printOutput;
        OutputContent content;
        OutputBarcode barcode;

        printOutput = new PrintOutput();
        printOutput.setDocumentQualifier(DocumentQualifierType.CUSTOMER_RECEIPT);
        printOutput.setResponseMode(ResponseModeType.PRINT_END);

        content = new OutputContent();
        content.setOutputFormat(OutputFormatType.BAR_CODE);

        barcode = new OutputBarcode();
        barcode.setBarcodeType(BarcodeType.QRCODE);
        barcode.setBarcodeValue(barCode);

        content.setOutputBarcode(barcode);

        printOutput.setOutputContent(content);

        printRequest.setPrintOutput(printOutput);

    }

    /**
     * Pending request shared by every print method and sent by cutPaper. It is null until
     * initPrinter runs.
     */
    PrintRequest printRequest;

    /**
     * Appends one left-aligned text entry to the pending output. It builds a new DOCUMENT
     * PrintOutput around the content each time.
     */
    public void printText(String text, float size, boolean isB, boolean isUnderline) throws Exception {
        PrintOutput printOutput;
        OutputContent content;
        OutputText outputText;

        printOutput = new PrintOutput();
        printOutput.setDocumentQualifier(DocumentQualifierType.DOCUMENT);
        printOutput.setResponseMode(ResponseModeType.PRINT_END);

        // The existing content is reused only when it already holds at least one text entry.
        // Otherwise a new TEXT content replaces whatever was pending, such as a QR code or bitmap.
        if (printRequest.getPrintOutput() != null
                && printRequest.getPrintOutput().getOutputContent() != null
                && printRequest.getPrintOutput().getOutputContent().getOutputText().size() > 0) {
            content = printRequest.getPrintOutput().getOutputContent();
        } else {
            content = new OutputContent();
            content.setOutputFormat(OutputFormatType.TEXT);
        }

        outputText = new OutputText();
        if (isB)
            outputText.setCharacterStyle(CharacterStyleType.BOLD);

        if (isUnderline)
            outputText.setCharacterStyle(CharacterStyleType.UNDERLINED);

        // Any newline marks the entry as ending its line, and all newlines are removed. For
        // example "Total\n" is stored as "Total" with the flag set, and "a\nb" becomes "ab" with
        // the flag set.
        if (text.contains("\n")) {
            outputText.setEndOfLineFlag(true);
            text = text.replace("\n", "");
        }
        outputText.setText(text);
        outputText.setAlignment(AlignmentType.LEFT);

        content.getOutputText().add(outputText);
        printOutput.setOutputContent(content);

        printRequest.setPrintOutput(printOutput);
    }

    /**
     * Same append-or-restart rule and newline handling as the styled overload, with no character
     * style.
     */
    public void printText(String text) throws Exception {
        PrintOutput printOutput;
        OutputContent content;
        OutputText outputText;

        printOutput = new PrintOutput();
        printOutput.setDocumentQualifier(DocumentQualifierType.DOCUMENT);
        printOutput.setResponseMode(ResponseModeType.PRINT_END);

        if (printRequest.getPrintOutput() != null
                && printRequest.getPrintOutput().getOutputContent() != null
                && printRequest.getPrintOutput().getOutputContent().getOutputText().size() > 0) {
            content = printRequest.getPrintOutput().getOutputContent();
        } else {
            content = new OutputContent();
            content.setOutputFormat(OutputFormatType.TEXT);
        }

        outputText = new OutputText();
        if (text.contains("\n")) {
            outputText.setEndOfLineFlag(true);
            text = text.replace("\n", "");
        }
        outputText.setText(text);
        outputText.setAlignment(AlignmentType.LEFT);

        content.getOutputText().add(outputText);
        printOutput.setOutputContent(content);

        printRequest.setPrintOutput(printOutput);
    }

    /**
     * No test page is sent; the method only logs.
     */
    public void printTextTest() throws Exception {
        DishManager.eventInfo(TAG, "Printer Adyen Printer Text Test Not Support");

    }


    /**
     * Dithers the image to black and white, PNG-encodes it and embeds it as a base64 data URI in
     * an XHTML img element. Like printQr, this replaces any pending output.
     */
    public void printBitmap(Bitmap data) {
        PrintOutput printOutput;
        OutputContent content;

        printOutput = new PrintOutput();
        printOutput.setDocumentQualifier(DocumentQualifierType.DOCUMENT);
        printOutput.setResponseMode(ResponseModeType.PRINT_END);

        content = new OutputContent();
        content.setOutputFormat(OutputFormatType.XHTML);


        String content1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        content1 += "<img src=\"data:image/png;base64, "
                + convertBitmapToBase64(getBlackWhiteBitmap(data))  + "\"/>\n";
        // The document is all ASCII (XML header, tag and base64), so the default-charset bytes
        // match the declared UTF-8.
        content.setOutputXHTML(content1.getBytes());
        printOutput.setOutputContent(content);

        printRequest.setPrintOutput(printOutput);
    }

    /**
     * No drawer command is sent; the method only logs.
     */
    public void openCashDrawer() throws Exception {
        DishManager.eventInfo(TAG, "Printer Adyen Printer Open Cash Drawer Not Support");


    }

    /**
     * Cutting paper is when the accumulated request is actually sent, so nothing prints until this
     * is called. The next receipt then starts from an empty request, whether or not this one went
     * through.
     */
    public void cutPaper() throws Exception {
        DishManager.eventInfo(TAG, "Cut Paper");
        try {
            requestToTerminal(printRequest);
        } finally {
            printRequest = new PrintRequest();
        }
    }


    /**
     * These status methods return fixed values without contacting the terminal: always connected,
     * print mode 1 and status 0.
     */
    public boolean isConnect() {
        return true;
    }

    public int getPrintMode() throws Exception {
        return 1;
    }

    public int getstatus() throws Exception {
        return 0;
    }

    /**
     * Raw bytes are ignored apart from the log entry.
     */
    public void sendRawData(byte[] data) throws Exception {
        DishManager.eventInfo(TAG, "Printer Send Raw Data Not Support");


    }

    /**
     * Sends one print request synchronously and returns normally only when the terminal reports
     * success. A missing response or any other result becomes an AdyenException, which cutPaper
     * lets propagate after resetting its queue.
     */
    private void requestToTerminal(PrintRequest printRequest) throws Exception {

        // A new Client and TerminalLocalAPI are built on each send from the config made in
        // initPrinter.
        Client client = new Client(config);
        client.setEnvironment(isLive ? Environment.LIVE : Environment.TEST, null);

        TerminalLocalAPI terminalLocalAPI = new TerminalLocalAPI(client);

        // SaleID comes from this device's stored identifier, while POIID is the terminal id loaded
        // by initPrinter.
        String poiid = PrefManager.getDevice();
        // ServiceID is a fresh 10-character random string for each message, drawn from 62 symbols,
        // which gives 62^10 possible values.
        String randStrings = randomString(10);
        // build request
        SaleToPOIRequest saleToPOIRequest = new SaleToPOIRequest();

        // SaleToPOIRequest
        MessageHeader messageHeader = new MessageHeader();
        messageHeader.setProtocolVersion("3.0");
        messageHeader.setMessageClass(MessageClassType.DEVICE);
        messageHeader.setMessageCategory(MessageCategoryType.PRINT);
        messageHeader.setMessageType(MessageType.REQUEST);
        messageHeader.setSaleID(poiid);
        messageHeader.setServiceID(randStrings);
        messageHeader.setPOIID(POIID);
        saleToPOIRequest.setMessageHeader(messageHeader);

        saleToPOIRequest.setPrintRequest(printRequest);

        // TerminalAPIRequest
        TerminalAPIRequest terminalAPIRequest = new TerminalAPIRequest();
        terminalAPIRequest.setSaleToPOIRequest(saleToPOIRequest);

        // Sent the request
        TerminalAPIResponse response = terminalLocalAPI.request(terminalAPIRequest, securityKey);

        SaleToPOIResponse saleToPOIResponse = response.getSaleToPOIResponse();
        // A null SaleToPOIResponse is reported as a timeout.
        if(saleToPOIResponse == null){
            throw new AdyenException("requestToTerminal: Timeout - No response from Terminal");
        }

        PrintResponse printResponse = saleToPOIResponse.getPrintResponse();
        Response result = printResponse.getResponse();
        DocumentQualifierType documentQualifierType = printResponse.getDocumentQualifier();

        // The result is compared through its lowercased string form, so an enum value SUCCESS
        // becomes "success". A null result becomes "null" and is reported as a failure along with
        // its error condition.
        String status = String.valueOf(result.getResult()).toLowerCase();
        if(!status.equals("success")){
            throw new AdyenException("requestToTerminal: Failed - " + result.getErrorCondition());
        }

        DishManager.eventInfo(TAG, "requestToTerminal: documentQualifierType - " + documentQualifierType + " - " + status + " - " + result.getAdditionalResponse());
    }

    /**
     * 62 symbols: digits, then upper-case and lower-case letters.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static SecureRandom rnd = new SecureRandom();

    /**
     * Each character is an index drawn uniformly with SecureRandom.nextInt(62). A len of 0 returns
     * an empty string.
     */
    static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }


    /**
     * PNG is lossless, so the quality argument of 100 does not change the output. Base64.DEFAULT
     * wraps the encoded text into lines of 76 characters.
     */
    public static String convertBitmapToBase64(final Bitmap bitmap) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Converts each pixel to a weighted grey level, stores the result in an RGB_565 bitmap, and
     * passes that bitmap to getGreyBitmap for dithering.
     */
    public static Bitmap getBlackWhiteBitmap(Bitmap sourceBitmap) {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        // RGB_565 has no alpha channel, so the alpha passed to Color.argb below is not kept. A
        // fully transparent pixel stored as 0 has grey 0 and ends up black.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        int[] pixels = new int[width * height];
        int[] resultPixels = new int[width * height];
        sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {

            int color = pixels[i];
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            int aChannel = Color.alpha(color);
            // The weights add up to 1.03. White (255, 255, 255) gives 262.65, which truncates to
            // 262 and is clamped to 255, and mid-grey (128, 128, 128) gives 131.
            int grey = (int) (red * 0.33 + green * 0.59 + blue * 0.11);
            if (grey > 255) {
                grey = 255;
            }

            resultPixels[i] = Color.argb(aChannel, grey, grey, grey);
        }
        bitmap.setPixels(resultPixels, 0, width, 0, 0, width, height);
        return getGreyBitmap(bitmap);
    }


    // Dithers the image to pure black and white by diffusing the threshold error to neighbouring pixels
    public static Bitmap getGreyBitmap(Bitmap bitmap) {
        // Returns null for a null bitmap. Otherwise it returns a new RGB_565 bitmap of the same
        // size containing only black and white pixels.
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        int[] data = new int[w * h];

        // Take the red channel as the grey level
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int index = i * w + j;

                // The mask and shift take bits 16 to 23 of the ARGB int, so each value is 0 to
                // 255. The three channels are already equal grey here, so red alone is enough.
                int r = (pixels[index] & 0x00FF0000) >> 16;

                data[index] = r;
            }
        }

        // Pixels are visited row by row, left to right, so error only flows to pixels that have
        // not been thresholded yet. The values in data are never clamped and can drift outside 0
        // to 255; they are only compared with 128.
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int newP;
                int index = i * w + j;
                int gray = data[index];
                // The error is the grey value minus the chosen output. For example 200 becomes
                // white with error -55, and 100 becomes black with error +100.
                if (gray >= 128) {
                    newP = 255;
                    gray -= 255;
                } else {
                    newP = 0;
                    gray += 0;
                }
                pixels[index] = newP == 0 ? Color.BLACK : Color.WHITE;

                // Interior pixels pass 3/8 of the error right, 3/8 down and 1/4 diagonally, and
                // integer division truncates toward zero. An error of -55 adds -20, -20 and -13;
                // an error of +100 adds 37, 37 and 25. The bottom-right pixel matches no branch,
                // so its error is dropped.
                if (j < w - 1 && i < h - 1) {
                    data[index + 1] += (gray * 3 / 8);
                    data[index + w] += (gray * 3 / 8);
                    data[index + w + 1] += gray / 4;

                } else if (j == w - 1 && i < h - 1) {
                    // Last column: only diffuse to the pixel below
                    data[index + w] += (gray * 3 / 8);

                } else if (j < w - 1 && i == h - 1) {
                    // Last row: only diffuse to the pixel on the right
                    data[index + 1] += gray / 4;
                }
            }
        }
        // The output uses RGB_565 and holds only Color.BLACK and Color.WHITE values.
        Bitmap mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return mBitmap;
}

}
