package com.peldetia.android.cafe.printer;

import static com.peldetia.android.cafe.CafeTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.printer.FormatText;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.twillio.twillio.Twillio;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import standin.EscPosPrinter;
import standin.TwilioHost;
import standin.VendorHost;

/** Tickets and receipts printed from the quick-order screen onto a network printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    private final EscPosPrinter printer = new EscPosPrinter();
    private DishManager manager;
    private BrowseQuick quick;
    private int port;

    @Before
    public void openQuickOrderWithADish() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        port = printer.start(0);
        Cafe cafe = CafeTestSupport.startHome();
        manager = DishManager.getInstance();
        CafeTestSupport.saveDish("Latte", 4.5);

        Intent intent = CafeTestSupport.tapHomeIcon(cafe, FEATURE.QUICK_ORDER);
        quick = CafeTestSupport.start(intent);
        idle();
    }

    @After
    public void stopPrinter() throws Exception {
        printer.stop();
    }

    /** As the printer settings screen stores it: a text printer at the stand-in's address. */
    private void setUp(PrinterSetting setting) {
        setting.setAddess("127.0.0.1");
        setting.setPort(port);
        setting.setType(140);
    }

    private void tap(Predicate<Object> match) {
        CafeTestSupport.tapCell(quick.findViewById(R.id.gridViewOrder), match);
        idle();
    }

    private void tapLatte() {
        tap(t -> t instanceof PriceDish && ((PriceDish) t).getDish().getName().equals("Latte"));
    }

    private void tapSave() {
        tap(t -> t instanceof QuickDishItemAdapterV2.Container && ((QuickDishItemAdapterV2.Container) t).getMode() == -110);
    }

    /** The text the printer received; the app sends it as UTF-16BE, so its zero bytes go. */
    private String printed() {
        return new String(printer.bytes(), StandardCharsets.ISO_8859_1).replace("\0", "");
    }

    @Test
    public void savingAnOrderPrintsTheKitchenTicket() {
        setUp(PrefManager.getOrderPrinter(quick, 1));
        tapLatte();
        tapLatte();
        tapSave();

        String ticket = printed();
        assertTrue(ticket, ticket.matches("(?s).*\n2 +Latte.*"));
    }

    /** A kitchen printer printing a slip per item, for the orders without [NPT]: the quick order's item prints. */
    @Test
    public void aSlipPerItemPrinterForOrdersWithoutNptPrintsTheTicket() {
        PrinterSetting kitchen = PrefManager.getOrderPrinter(quick, 1);
        setUp(kitchen);
        kitchen.setOrderMode(1);
        kitchen.setLocation(java.util.Collections.singletonList(-2L));
        tapLatte();
        tapSave();

        String ticket = printed();
        assertTrue(ticket, ticket.contains("Latte"));
    }

    @Test
    public void aKitchenPrinterThatIsDownRetriesOnItsBackupPrinter() throws Exception {
        PrinterSetting kitchen = PrefManager.getOrderPrinter(quick, 1);
        setUp(kitchen);
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        kitchen.setPort(closed.getLocalPort());
        closed.close();
        kitchen.setSpecial("retry:r1");
        setUp(PrefManager.getReceiptPrinter(quick));
        tapLatte();
        tapSave();

        assertTrue(printed(), printed().matches("(?s).*\n1 +Latte.*"));
    }

    @Test
    public void aKitchenTicketPrintsOnTheBuiltInIMinPrinter() {
        PrinterSetting kitchen = PrefManager.getOrderPrinter(quick, 1);
        setUp(kitchen);
        kitchen.setType(1010);
        tapLatte();
        tapSave();

        String journal = com.imin.printerlib.IminPrintUtils.getInstance(quick).getJournal();
        assertTrue(journal, journal.contains("Latte"));
    }

    /** A text printer without an encoding prints a non-ASCII character as one '.', so the line keeps its width. */
    @Test
    public void aNonAsciiNameKeepsTheTextLineWidth() {
        FormatText text = new FormatText();
        text.setup(quick, PrefManager.getReceiptPrinter(quick), 32, 0, null);
        text.printPrice("Caf\u00e9", 4.5, false);
        assertEquals(32, text.getOutput().indexOf('\n'));
    }

    /** Types the amount into the tender field of the payment row (BrowseQuick.PaymentHolder). */
    private static void tender(Object paymentRow, String amount) {
        try {
            java.lang.reflect.Field field = paymentRow.getClass().getDeclaredField("eP");
            field.setAccessible(true);
            ((EditText) field.get(paymentRow)).setText(amount);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void payingAnOrderPrintsTheReceipt() {
        // billing printer settings: the paid printer, printing on quick paid
        setUp(PrefManager.getPaidPrinter(quick));
        PrefManager.setPaidPrinterQuickPaid(quick, true);
        tapLatte();
        LinearLayout payment = quick.findViewById(R.id.layout_payment);
        tender(payment.getChildAt(0).getTag(), "10");
        quick.findViewById(R.id.layoutPaidOrder).performClick();
        idle();

        String receipt = printed();
        // 4.50 plus the 10% service charge
        assertTrue(receipt, receipt.contains("Latte") && receipt.contains("4.95"));
    }

    /** A kitchen printer whose address names SMS and WhatsApp targets sends the ticket's link through Twilio. */
    @Test
    public void anSmsAndWhatsAppPrinterSendsTheTicketLinkThroughTwilio() throws Exception {
        VendorHost files = new VendorHost();
        TwilioHost twilio = new TwilioHost(Twillio.ACCOUNT_SID, Twillio.AUTH_TOKEN);
        PrefManager.getDefaultSharedPreferences(quick).edit().putString("pref_file_host_url", files.start())
                .putString("pref_twilio_api_url", twilio.start()).commit();
        try {
            PrinterSetting kitchen = PrefManager.getOrderPrinter(quick, 1);
            setUp(kitchen);
            kitchen.setAddess("sms|6591234567#whatsapp|6598765432#Kitchen");
            tapLatte();
            tapSave();

            CafeTestSupport.waitFor(() -> twilio.messages().size() == 2);
            // the ticket went up to the file host once; both messages carry its link
            String name = files.requests().get(0).replaceFirst("(?s).*name=([^&]*)&.*", "$1");
            // the two messages are sent at once, so they may arrive in either order
            java.util.List<java.util.Map<String, String>> sent = twilio.messages();
            sent.sort(java.util.Comparator.comparing(m -> m.get("To")));
            assertEquals("6591234567", sent.get(0).get("To"));
            assertTrue(sent.get(0).get("Body"), sent.get(0).get("Body").endsWith("/" + name));
            assertEquals("whatsapp:6598765432", sent.get(1).get("To"));
            assertTrue(sent.get(1).get("Body"), sent.get(1).get("Body").endsWith("/" + name));
        } finally {
            files.stop();
            twilio.stop();
        }
    }

    @Test
    public void aSharePrinterHandsTheTicketAsPdfToTheShareSheet() throws Exception {
        PrinterSetting kitchen = PrefManager.getOrderPrinter(quick, 1);
        setUp(kitchen);
        kitchen.setAddess("share");
        // a device keeps Download inside external storage, the FileProvider's root; so does this test
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        tapLatte();
        tapSave();

        Intent chooser = shadowOf(quick).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                pdf.getLastPathSegment());
        PdfReader reader = new PdfReader(file.getAbsolutePath());
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("Latte"));
    }
}
