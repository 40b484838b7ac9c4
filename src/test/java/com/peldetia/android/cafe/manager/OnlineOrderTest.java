package com.peldetia.android.cafe.manager;

import static com.peldetia.android.cafe.CafeTestSupport.saveDish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.TextView;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParseObject;
import com.peldetia.android.R;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.SettingPrefs;
import com.peldetia.android.cafe.v1.setup.SetupPublicOrdering;
import com.peldetia.android.cafe.v1.telegramBot.TelegramBotActivity;
import com.peldetia.android.cafe.v1.telegramBot.asyncTask.AsyncTaskGetTelegramBotMessage;
import com.peldetia.android.cafe.v1.telegramBot.model.GetUpdates;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.setting.PrefManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import standin.GrabFoodHost;
import standin.OnlineOrderHost;
import standin.TelegramBotHost;

/** Orders and commands from outside: push, online-order server, local HTTP, SMS, GrabFood, Telegram bot. */
@RunWith(RobolectricTestRunner.class)
public class OnlineOrderTest {

    private final OnlineOrderHost host = new OnlineOrderHost();
    private final TelegramBotHost telegramHost = new TelegramBotHost();
    private boolean hostStarted;
    private boolean telegramStarted;
    private DishManager manager;

    @After
    public void stopHost() {
        if (hostStarted) {
            host.stop();
        }
        if (telegramStarted) {
            telegramHost.stop();
        }
    }

    /**
     * The program's start again (as after the settings are saved): DishManager and Cafe. The bot's
     * command table is process-wide, made once by the first start of a process.
     */
    private void restart() {
        TelegramManager.telegramCommandsMap = null;
        DishManager.getInstance().destroy(CafeTestSupport.app());
        DishManager.startMigrationCloud(CafeTestSupport.app());
        home();
    }

    private void home() {
        CafeTestSupport.startHome();
        manager = DishManager.getInstance();
    }

    /** Waits for an open order of the dish and returns its quantity. */
    private int orderedQuantity(String dish) throws InterruptedException {
        for (int wait = 0; wait < 100; wait++) {
            OrderDetail detail = openLine(dish);
            if (detail != null) {
                return detail.getQuantity();
            }
            Thread.sleep(100);
        }
        return 0;
    }

    /** The line of the dish in the open orders, or null. */
    private OrderDetail openLine(String dish) {
        for (Order order : manager.getListOrder(true)) {
            for (OrderDetail detail : order.getAll(false)) {
                if (dish.equals(detail.getDishName())) {
                    return detail;
                }
            }
        }
        return null;
    }

    /** A GSM SMS-DELIVER PDU from the number with the text (7-bit alphabet, ASCII letters only). */
    private static byte[] smsPdu(String number, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(number.length());
        pdu.write(0x91);
        String digits = number.length() % 2 == 0 ? number : number + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[]{0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0x00, 0x23}, 0, 7);
        pdu.write(text.length());
        int bits = 0;
        int buffer = 0;
        for (char c : text.toCharArray()) {
            buffer |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xff);
                buffer >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(buffer & 0xff);
        }
        return pdu.toByteArray();
    }

    /** The paid plan (test code only) with the online-order server of option1 on loopback. */
    private static void planWithServer(String base) throws Exception {
        planWithOption1(new JSONObject().put("server", base));
    }

    /** The paid plan (test code only) with the given option1 (servers and partner accounts). */
    private static void planWithOption1(JSONObject option1) throws Exception {
        CafeTestSupport.grantPlan("websiteMenu");
        JSONObject store = new JSONObject(PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).getString("pref_user_plan", null));
        store.getJSONObject("plan").put("option1", option1);
        PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).edit().putString("pref_user_plan", store.toString()).commit();
    }

    /** The Telegram stand-in, where the Bot API setting points. */
    private void startTelegramHost() throws Exception {
        PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).edit()
                .putString("pref_telegram_api_url", telegramHost.start()).commit();
        telegramStarted = true;
    }

    /** The bot set up on a plan with the online timer: the order server and Telegram stand-ins. */
    private void startBot() throws Exception {
        planWithServer(host.start());
        hostStarted = true;
        startTelegramHost();
        PrefManager.setTelegramAcessToken(CafeTestSupport.app(), "123:TOKEN");
    }

    /** Waits for a host to receive its first request and returns it. */
    private static String first(java.util.function.Supplier<java.util.List<String>> received) throws InterruptedException {
        for (int wait = 0; wait < 100 && received.get().isEmpty(); wait++) {
            Thread.sleep(100);
        }
        return received.get().isEmpty() ? "" : received.get().get(0);
    }

    /** The alarm the online timer set goes off. */
    private static void fireOnlineTimer() throws Exception {
        AlarmManager alarms = CafeTestSupport.app().getSystemService(AlarmManager.class);
        PendingIntent timer = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertNotNull(timer);
        timer.send();
        ShadowLooper.idleMainLooper();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sends one raw HTTP request to the POS on loopback, part by part, and returns the reply body. */
    private static String http(int port, String... request) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                OutputStream out = socket.getOutputStream();
                for (int part = 0; part < request.length; part++) {
                    if (part > 0) {
                        Thread.sleep(500);
                    }
                    out.write(request[part].getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; ) {
                    reply.write(b);
                }
                String text = reply.toString("UTF-8");
                return text.substring(text.indexOf("\r\n\r\n") + 4).trim();
            } catch (java.net.ConnectException notYetListening) {
                if (attempt > 50) {
                    throw notYetListening;
                }
                Thread.sleep(100);
            }
        }
    }

    /** With online ordering on, a partner POSTs an order to /json; it is saved for the table. */
    @Test
    public void localHttpApiTakesAnOrder() throws Exception {
        int port = freePort();
        PrefManager.setOnlineOrdering(CafeTestSupport.app(), true);
        PrefManager.setOnlineOrderingHttpEndPoint(CafeTestSupport.app(), "127.0.0.1:" + port);
        restart();
        long latte = saveDish("Latte", 4.5);

        String body = "{\"cmd\":\"add\",\"key\":\"partner\",\"table\":\"12\",\"items\":[{\"id\":" + (latte * 10) + ",\"qty\":2}]}";
        JSONObject reply = new JSONObject(http(port, "POST /json HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/json\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body));

        assertEquals(reply.toString(), 1, reply.getInt("code"));
        assertEquals(2, orderedQuantity("Latte"));
    }

    /** An endpoint saved with a scheme, such as "http://host:port", still listens at its port. */
    @Test
    public void localHttpApiListensAtThePortOfAnEndpointWithAScheme() throws Exception {
        int port = freePort();
        PrefManager.setOnlineOrdering(CafeTestSupport.app(), true);
        PrefManager.setOnlineOrderingHttpEndPoint(CafeTestSupport.app(), "http://127.0.0.1:" + port);
        restart();
        long latte = saveDish("Latte", 4.5);

        String body = "{\"cmd\":\"add\",\"key\":\"partner\",\"table\":\"12\",\"items\":[{\"id\":" + (latte * 10) + ",\"qty\":2}]}";
        JSONObject reply = new JSONObject(http(port, "POST /json HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/json\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body));

        assertEquals(reply.toString(), 1, reply.getInt("code"));
        assertEquals(2, orderedQuantity("Latte"));
    }

    /** A partner's POST whose body arrives in two packets is read whole and its order taken. */
    @Test
    public void localHttpApiReadsABodyInParts() throws Exception {
        int port = freePort();
        PrefManager.setOnlineOrdering(CafeTestSupport.app(), true);
        PrefManager.setOnlineOrderingHttpEndPoint(CafeTestSupport.app(), "127.0.0.1:" + port);
        restart();
        long latte = saveDish("Latte", 4.5);

        String body = "{\"cmd\":\"add\",\"key\":\"partner\",\"table\":\"12\",\"items\":[{\"id\":" + (latte * 10) + ",\"qty\":2}]}";
        JSONObject reply = new JSONObject(http(port, "POST /json HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n"
                + body.substring(0, 20), body.substring(20)));

        assertEquals(reply.toString(), 1, reply.getInt("code"));
        assertEquals(2, orderedQuantity("Latte"));
    }

    /** Rule: a partner resending an add with the same tran_id is told so; no second order is taken. */
    @Test
    public void localHttpApiTakesAResentOrderOnce() throws Exception {
        int port = freePort();
        PrefManager.setOnlineOrdering(CafeTestSupport.app(), true);
        PrefManager.setOnlineOrderingHttpEndPoint(CafeTestSupport.app(), "127.0.0.1:" + port);
        restart();
        long latte = saveDish("Latte", 4.5);

        String body = "{\"cmd\":\"add\",\"key\":\"partner\",\"tran_id\":\"T1\",\"table\":\"12\",\"items\":[{\"id\":" + (latte * 10) + ",\"qty\":2}]}";
        String request = "POST /json HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
        assertEquals(1, new JSONObject(http(port, request)).getInt("code"));
        JSONObject resent = new JSONObject(http(port, request));

        assertEquals(resent.toString(), 11, resent.getInt("code"));
        int lattes = 0;
        for (Order order : manager.getListOrder(true)) {
            for (OrderDetail detail : order.getAll(false)) {
                if ("Latte".equals(detail.getDishName())) {
                    lattes += detail.getQuantity();
                }
            }
        }
        assertEquals(2, lattes);
    }

    /** A pushed "add" command (FCM data message) takes the order it carries. */
    @Test
    public void pushedCommandTakesAnOrder() throws Exception {
        home();
        long latte = saveDish("Latte", 4.5);

        RemoteMessage push = new RemoteMessage.Builder("cafe@fcm.googleapis.com").addData("cmd", "add")
                .addData("user", "10.0.0.5").addData("key", "add " + (latte * 10) + " 4").addData("debug", "0").build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push);

        assertEquals(4, orderedQuantity("Latte"));
    }

    /** An SMS order arrives as the system's broadcast; it is taken and answered by SMS. */
    @Test
    public void smsOrderIsTakenAndAnswered() throws Exception {
        shadowOf(CafeTestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        Binder smsService = new Binder();
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return smsService;
            }
        });
        PrefManager.setSMSVerifyEnable(CafeTestSupport.app(), true);
        home();
        long latte = saveDish("Latte", 4.5);

        CafeTestSupport.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu("6591234567", "add " + (latte * 10) + " 2")}).putExtra("format", "3gpp"));
        ShadowLooper.idleMainLooper();

        assertEquals(2, orderedQuantity("Latte"));
        ShadowSmsManager.TextMultipartParams reply = null;
        for (int wait = 0; wait < 100 && reply == null; wait++) {
            Thread.sleep(100);
            reply = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        }
        assertEquals("+6591234567", reply.getDestinationAddress());
        assertTrue(String.join("", reply.getParts()), String.join("", reply.getParts()).contains("Latte"));
    }

    /** Rules: a POST without the partner key, or naming an unknown item, is refused. */
    @Test
    public void localHttpApiRefusesBadOrders() throws Exception {
        int port = freePort();
        PrefManager.setOnlineOrdering(CafeTestSupport.app(), true);
        PrefManager.setOnlineOrderingHttpEndPoint(CafeTestSupport.app(), "127.0.0.1:" + port);
        restart();

        for (String[] refused : new String[][]{{"{\"cmd\":\"add\",\"table\":\"3\",\"items\":[]}", "-300"},
                {"{\"cmd\":\"add\",\"key\":\"partner\",\"table\":\"3\",\"items\":[{\"id\":990,\"qty\":1}]}", "-200"}}) {
            JSONObject reply = new JSONObject(http(port, "POST /json HTTP/1.1\r\nContent-Length: " + refused[0].length() + "\r\n\r\n" + refused[0]));
            assertEquals(reply.toString(), Integer.parseInt(refused[1]), reply.getInt("code"));
        }
        assertTrue(manager.getListOrder(true).isEmpty());
    }

    /** Rule: an SMS from a blocked number takes no order and gets no reply. */
    @Test
    public void smsFromABlockedNumberIsIgnored() throws Exception {
        PrefManager.setSMSVerifyEnable(CafeTestSupport.app(), true);
        PrefManager.setSMSBlock(CafeTestSupport.app(), "+6590000000");
        home();
        long latte = saveDish("Latte", 4.5);

        CafeTestSupport.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu("6590000000", "add " + (latte * 10) + " 2")}).putExtra("format", "3gpp"));
        ShadowLooper.idleMainLooper();

        boolean refused = false;
        for (int wait = 0; wait < 100 && !refused; wait++) {
            Thread.sleep(100);
            refused = manager.getEventDataSource().list(null).stream().anyMatch(e -> e.getMsg().contains("not allowed"));
        }
        assertTrue(refused);
        assertTrue(manager.getListOrder(true).isEmpty());
    }

    /**
     * The online timer polls the order server; a web order is priced, accepted and answered.
     * Such a "createorder" is processed as a cloud order (its lines CLOUD_READ_ONLY, as the first
     * commit has it), so it is not kept in the POS's own lists.
     */
    @Test
    public void timerTakesInWebOrders() throws Exception {
        String base = host.start();
        hostStarted = true;
        planWithServer(base);
        restart();
        long latte = saveDish("Latte", 4.5);
        host.queue("K1", new JSONObject().put("cmd", "createorder").put("order", (latte * 10) + " 3").put("tag", "7")
                .put("siteUrl", base).put("_createTime", System.currentTimeMillis() / 1000).toString());

        fireOnlineTimer();

        JSONObject answer = new JSONObject(first(host::updates));
        assertEquals("Auto Accept", answer.getString("merchant_remark"));
        assertEquals(13.5, new JSONObject(answer.getString("receipt")).getDouble("sub"), 0.001);
    }

    /** A web order waiting in the cloud for this device. */
    private static ParseObject cloudWebOrder(String key, String order) throws Exception {
        ParseObject row = new ParseObject("smsOrder");
        row.put("controller", PrefManager.getDevice());
        row.put("key", key);
        row.put("type", "web");
        row.put("tag", "7");
        row.put("order", order);
        row.save();
        return row;
    }

    private static ParseObject fetched(ParseObject row) {
        try {
            return row.fetch();
        } catch (com.parse.ParseException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * On the online timer the order server tells the POS to take the web orders waiting in
     * the cloud: W1 is accepted into the open orders; after "Wait for confirmation" is saved on the
     * Online store screen, W3 lands in them waiting (status 0) and the cloud is told it is pending.
     */
    @Test
    public void webOrdersFromTheCloudAreAcceptedOrWait() throws Exception {
        CafeTestSupport.startParseServer();
        String base = host.start();
        hostStarted = true;
        planWithServer(base);
        restart();
        long latte = saveDish("Latte", 4.5);
        long mocha = saveDish("Mocha", 5.0);
        String takeCloudOrders = new JSONObject().put("cmd", "online").put("device", PrefManager.getDevice())
                .put("msg", "welnetia").put("debug", "0").toString();
        ParseObject w3 = null;
        try {
            cloudWebOrder("W1", (latte * 10) + " 1");
            host.queue("K1", takeCloudOrders);
            fireOnlineTimer();
            CafeTestSupport.waitForClock(() -> openLine("Latte") != null);
            assertTrue(openLine("Latte").getStatus() > 0);

            SetupPublicOrdering screen = openOnlineStore();
            android.widget.Spinner accept = screen.findViewById(R.id.spinnerAutoAcceptOrder);
            for (int i = 0; i < accept.getCount(); i++) {
                if ("Wait for confirmation".equals(accept.getItemAtPosition(i).toString())) {
                    accept.setSelection(i);
                }
            }
            shadowOf(screen).clickMenuItem(R.id.action_save);
            w3 = cloudWebOrder("W3", (mocha * 10) + " 2");
            host.queue("K2", takeCloudOrders);
            fireOnlineTimer();
            CafeTestSupport.waitForClock(() -> openLine("Mocha") != null);

            assertEquals(0, openLine("Mocha").getStatus());
            ParseObject pending = w3;
            CafeTestSupport.waitForClock(() -> fetched(pending).has("merchant_status"));
            assertEquals(1, w3.getInt("merchant_status"));
        } finally {
            if (w3 != null) {
                w3.put("success", true);
                w3.save();
            }
        }
    }

    /** Rule: a web order naming an unknown item is rejected, and the server is told so. */
    @Test
    public void webOrderForAnUnknownItemIsRejected() throws Exception {
        String base = host.start();
        hostStarted = true;
        planWithServer(base);
        restart();
        host.queue("K2", new JSONObject().put("cmd", "createorder").put("order", "990 1").put("tag", "7")
                .put("siteUrl", base).put("_createTime", System.currentTimeMillis() / 1000).toString());

        fireOnlineTimer();

        JSONObject answer = new JSONObject(first(host::updates));
        assertEquals("Auto Reject", answer.getString("merchant_remark"));
        assertEquals(false, answer.getBoolean("success"));
    }

    /** Rule: a chat that belongs to no admin user is told to register and runs no command. */
    @Test
    public void telegramStrangerIsNotServed() throws Exception {
        startBot();
        restart();
        telegramHost.queue(777, "stranger", "/itemList");

        fireOnlineTimer();

        assertTrue(telegramHost.sent().toString(), first(telegramHost::sent).contains("register as Admin"));
    }

    /** On the online timer the bot reads the owner's chat command and answers it. */
    @Test
    public void telegramOwnerListsItems() throws Exception {
        startBot();
        User owner = new User();
        owner.setUserName("owner");
        owner.setPassword("1234");
        owner.setAdmin(true);
        owner.setUserTelegramChatID("555");
        Users users = new Users(CafeTestSupport.app());
        users.add(owner);
        users.save(CafeTestSupport.app());
        restart();
        saveDish("Latte", 4.5);
        telegramHost.queue(555, "owner", "/itemList");

        fireOnlineTimer();

        assertTrue(telegramHost.sent().toString(), first(telegramHost::sent).contains("Latte"));
    }

    /** The bot's admin user "owner" sends this message, and the bot reads it. */
    private void ownerSends(String message) throws Exception {
        startBot();
        User owner = new User();
        owner.setUserName("owner");
        owner.setPassword("1234");
        owner.setAdmin(true);
        owner.setUserTelegramChatID("555");
        Users users = new Users(CafeTestSupport.app());
        users.add(owner);
        users.save(CafeTestSupport.app());
        restart();
        telegramHost.queue(555, "owner", message);

        fireOnlineTimer();
    }

    /** The owner sets the next queue number through the bot; the number read back is the one entered. */
    @Test
    public void telegramOwnerSetsTheQueueNo() throws Exception {
        ownerSends("/configEdit_currentQueueNo_5");

        String five = String.format("%0" + PrefManager.getQueueDigitNo(CafeTestSupport.app()) + "d", 5);
        String reply = first(telegramHost::sent);
        assertTrue(reply, reply.contains("currentQueueNo | " + five));
    }

    /** A value typed after a space keeps its underscores, as in a footer naming the shop's account. */
    @Test
    public void telegramOwnerSetsAFooterWithAnUnderscore() throws Exception {
        ownerSends("/configEdit receiptFooter Follow @corner_cafe");

        String reply = first(telegramHost::sent);
        assertTrue(reply, reply.contains("receiptFooter | Follow @corner_cafe"));
    }

    /** A poll with no address set, or answered by a web page and no bot reply, ends without a fault; the page goes to the error listener. */
    @Test
    public void telegramPollWithoutABotReplyEndsQuietly() throws Exception {
        String bot = telegramHost.start();
        telegramStarted = true;
        List<String> errors = new ArrayList<>();
        AsyncTaskGetTelegramBotMessage.ResponseListener listener = new AsyncTaskGetTelegramBotMessage.ResponseListener() {
            public void onSuccessListener(GetUpdates getUpdates) {
                errors.add("ok");
            }

            public void onErrorListener(String message) {
                errors.add(message);
            }
        };
        for (String api : new String[]{"", bot.replace("/bot", "/none/")}) {
            PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).edit().putString("pref_telegram_api_url", api).commit();
            new AsyncTaskGetTelegramBotMessage(CafeTestSupport.app(), listener).run();
        }
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("404"));
    }

    /** Settings, Telegram bot: the token and white list are saved; opened again, the screen shows the bot. */
    @Test
    public void telegramBotSetup() throws Exception {
        startTelegramHost();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Setup setup = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.SETTING));
        SettingPrefs prefs = (SettingPrefs) setup.getFragmentManager().findFragmentById(android.R.id.content);
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("telegram_bot"));
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(setup).getNextStartedActivity();

        TelegramBotActivity bot = CafeTestSupport.start(open);
        ((EditText) bot.findViewById(R.id.et_acesstoken)).setText("123:TOKEN");
        ((EditText) bot.findViewById(R.id.et_whitelist_chat_id)).setText("555");
        bot.findViewById(R.id.button_telegram_save).performClick();
        assertEquals("123:TOKEN", PrefManager.getTelegramAcessToken(CafeTestSupport.app()));
        assertEquals("555", PrefManager.getWhiteListChatId(CafeTestSupport.app())[0]);

        TelegramBotActivity again = CafeTestSupport.start(open);
        ShadowLooper.idleMainLooper();
        assertEquals("Username : cafe_bot", ((TextView) again.findViewById(R.id.tv_zapsbot_username)).getText().toString());
    }

    /** Cafe, Online store: taps the button and returns the message of the dialog the menu task shows. */
    private static String partnerMenuTask(SetupPublicOrdering screen, int button) {
        screen.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static SetupPublicOrdering openOnlineStore() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SetupPublicOrdering screen = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.ONLINE_ORDER));
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Online store's GrabFood and foodpanda buttons check each partner's menu state and ask it to update the menu. */
    @Test
    public void partnerMenusCheckedAndUpdated() throws Exception {
        GrabFoodHost partner = new GrabFoodHost();
        String base = partner.start();
        try {
            planWithOption1(new JSONObject().put("grabfoodMerchant", base + "/grab").put("grabfoodStoreID", "S1").put("grabfoodToken", "T1")
                    .put("foodPandaMerchant", base + "/foodpanda").put("foodPandaChainVendorId", "V1").put("foodPandaToken", "T2"));
            SetupPublicOrdering screen = openOnlineStore();

            assertTrue(partnerMenuTask(screen, R.id.btn_grabfod_check_menu_status).startsWith("STATUS: SYNCED"));
            assertTrue(partnerMenuTask(screen, R.id.btn_grabfood_notify).startsWith("Has notified Grab"));
            assertEquals("{\"code\":\"SYNCED\"}", partnerMenuTask(screen, R.id.btn_foodpanda_check_menu_status));
            assertEquals("Had notified FoodPanda.", partnerMenuTask(screen, R.id.btn_foodpanda_notify));
            assertEquals(java.util.Arrays.asList("/grab/menu-state?token=T1&merchantID=S1", "/grab/menu-sync?token=T1&merchantID=S1",
                    "/foodpanda/menu-state?token=T2&chainVendorId=V1", "/foodpanda/menu?token=T2&chainVendorId=V1"), partner.calls());
        } finally {
            partner.stop();
        }
    }

    /** Rule: with no GrabFood account in the plan, GrabFood notify says so and calls nobody. */
    @Test
    public void grabFoodNotifyWithoutAccountIsRefused() throws Exception {
        CafeTestSupport.grantPlan("websiteMenu");
        SetupPublicOrdering screen = openOnlineStore();

        assertTrue(partnerMenuTask(screen, R.id.btn_grabfood_notify).startsWith("Not link to GrabFood account"));
    }

    /**
     * A GrabFood order on the cloud is taken in when the push says so; the POS accepts it
     * at Grab's callback (auto accept).
     */
    @Test
    public void grabFoodOrderIsTakenAndAccepted() throws Exception {
        CafeTestSupport.startParseServer();
        GrabFoodHost grab = new GrabFoodHost();
        String partner = grab.start();
        try {
            CafeTestSupport.grantPlan("websiteMenu");
            home();
            long latte = saveDish("Latte", 4.5);
            JSONObject payment = new JSONObject().put("method", "grabfood").put("shortOrderNumber", "GF-12").put("orderID", "G1")
                    .put("price", new JSONObject().put("subtotal", 450)).put("orderTime", "2026-12-18T10:00:00Z")
                    .put("callback", partner + "/order?id=G1");
            // an order another device took earlier: the class has its "success" column
            ParseObject taken = new ParseObject("smsOrder");
            taken.put("controller", "other-device");
            taken.put("success", true);
            taken.save();
            ParseObject row = new ParseObject("smsOrder");
            row.put("controller", PrefManager.getDevice());
            row.put("key", "V1");
            row.put("order", (latte * 10) + " 1");
            row.put("payment", payment.toString());
            row.save();

                RemoteMessage push = new RemoteMessage.Builder("cafe@fcm.googleapis.com").addData("cmd", "online")
                    .addData("device", PrefManager.getDevice()).addData("msg", "welnetia").addData("debug", "0").build();
            Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push);

            assertEquals(1, orderedQuantity("Latte"));
            assertTrue(grab.calls().toString(), grab.calls().get(0).startsWith("/order?id=G1") && grab.calls().get(0).endsWith("action=Accepted"));
        } finally {
            grab.stop();
        }
    }
}
