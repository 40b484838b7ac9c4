/*
 * Runs a Telegram bot for the device. It fetches a batch of bot updates and filters each chat
 * against a blacklist and a whitelist. It then works out which employee sent the message and
 * passes an admin's text commands to handlers kept in one static command registry; each handler's
 * returned string is sent back as the reply. Handlers call the item, order, promo, setting,
 * utility and report helpers, forward device actions to messaging.processData, or do local work
 * such as clock-outs and log upload. Shared state includes the static registry, in-memory logins
 * keyed by Telegram sender id, saved shortcuts, the cached bot identity, and curUser, which is
 * reset for every incoming message.
 */
package com.peldetia.android.cafe.manager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.elmezo.androidmads.telegrambotlibrary.Telegram;
import com.peldetia.android.cafe.manager.data.JSONMap;
import com.peldetia.android.cafe.manager.process.ItemManager;
import com.peldetia.android.cafe.manager.process.OrderManager;
import com.peldetia.android.cafe.manager.process.PromoManager;
import com.peldetia.android.cafe.manager.process.ReportManager;
import com.peldetia.android.cafe.manager.process.SettingManager;
import com.peldetia.android.cafe.manager.process.UtilityManager;
import com.peldetia.android.cafe.v1.telegramBot.asyncTask.AsyncTaskGetTelegramBotMessage;
import com.peldetia.android.cafe.v1.telegramBot.model.GetUpdates;
import com.peldetia.android.cafe.v1.telegramBot.utils.TelegramSend;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.Event;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.source.EventDataSource;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor builds the helpers and makes sure the command registry exists. After that, each
 * call to sendTelegramUpdate handles one fetched batch of updates, and processDataToTelegram runs
 * one command line and sends its reply in the format the registry entry asks for.
 */
public class TelegramManager  {
    /**
     * Line separator used when joining lines of reply text, so every handler's output uses the
     * same line break.
     */
    public static final String nextLine = "\n";
    static final String TAG = "TelegramManager";
    /**
     * processDataToTelegram turns this character into a space, but only within the first word of a
     * message. This lets a tapped link such as "/sExe_daily" or "/configEdit_tag_5" carry
     * arguments without a typed space.
     */
    public static final String SEPARATOR = "_";
    /**
     * Page size quoted in the /configList hint text; in this class it only appears in that hint.
     */
    public static final int UPDATE_LIMIT = 10;
    /**
     * Static, so every instance shares it, and it is built only once by initalizeTelegram. A
     * LinkedHashMap keeps the order in which commands were registered, which is the order /start
     * and the group menus list them in. Keys are the exact slash commands, including the leading
     * "/", and lookup is case-sensitive.
     */
    public static Map<String, TelegramCommand> telegramCommandsMap = null;
    /**
     * Telegram client used for replies. It stays null while no access token is stored, and the
     * update callback tries to create it again on each batch.
     */
    Telegram telegram;
    /**
     * Reference to this instance that the anonymous handlers can pass to helpers they create,
     * because inside those handlers "this" means the handler object rather than the manager.
     */
    TelegramManager telegramManager;
    DishManager manager;
    /**
     * Source of the stored event log that getLog reads, either through a keyword cursor or through
     * list calls.
     */
    private EventDataSource dbSource = null;
    Context context;

    ItemManager itemManager = null;
    UtilityManager utilityManager = null;
    /**
     * Stays null until /report runs; that handler builds a new ReportManager on every call and
     * stores it here.
     */
    ReportManager reportManager = null;

    OrderManager orderManager = null;
    PromoManager promoManager = null;
    SettingManager configManager = null;
    String myUsername = null;
    String myFirstname = null;
    String myId = null;
    /**
     * Reset to null before each incoming message and set to the admin user just before that user's
     * commands run; the /login handler and getCurUser read it.
     */
    User curUser = null;
    /**
     * Counts getMe attempts whether they succeed or fail. With the "<= 3" test, at most four
     * attempts are made while the username is still unknown.
     */
    int mySelfError = 0;

    /**
     * Employees who signed in by sending "/login user password", keyed by the sender's numeric
     * Telegram id as a string. It lives only in memory, and /logoutAll empties it.
     */
    HashMap<String, User> mapUser;
    /**
     * Maps a shortcut name to the command text it expands to. It is loaded from preferences in the
     * constructor and the whole map is written back after each /sAdd change.
     */
    HashMap<String, String> mapShortcut;

    /**
     * Only LOCATION and CONTACT change the JSON that KeyboardButton produces. Every other value
     * gives a plain text button, so at call sites those values only label which command a button
     * stands for.
     */
    public enum KeyboardButtonType
    {
        TEXT,
        LOCATION,
        CONTACT,

        /**
         * Dish Setting Link
         */
        DISH,

        /**
         * order configuration
         */
        ORDER_CONFIGURE,

        /**
         * Shortcut Command
         */
        SHORTCUT_COMMAND,

        /**
         * start
         */
        START,

        /**
         * information
         */
        INFO,

        /**
         * command list
         */
        HELP,

        /**
         * login
         */
        LOGIN,

        /**
         * logout all
         */
        LOGOUT_ALL,

        /**
         * ping
         */
        PING,

        /**
         * refresh plan
         */
        PLAN,

        /**
         * Communication
         */
        COMMUNICATION,

        /**
         * menu
         */
        MENU_SETTING,

        /**
         * promotion
         */
        PROMOTION,

        /**
         * App Utility
         */
        APP_UTILITY,

        /**
         * refresh device
         */
        REFRESH_DEVICE,

        /**
         * log
         */
        LOG,

        /**
         * Order Receipt Details
         */
        ORDER_RECEIPT_DETAILS,

        /**
         * Report
         */
        REPORT,

        /**
         * Employee
         */
        EMPLOYEE_LIST,

        /**
         * clock out all employees
         */
        EMPLOYEE_CLOCKOUT_ALL,

        /**
         * clock out one employee
         */
        EMPLOYEE_CLOCKOUT,

        /**
         * Get Log
         */
        GET_LOG

    }


    /**
     * CURRENT turns into switch_inline_query_current_chat and SHARE into switch_inline_query,
     * which are the two inline-query button kinds in the Telegram Bot API.
     */
    public enum InlineButtonType
    {
        CURRENT,
        SHARE,
    }

    /**
     * Builds the inline keyboard object {"inline_keyboard": [...]}. Each InlineButton.get returns
     * a one-element array, so every button ends up in a row of its own.
     */
    public class InlineKeyboard
    {
        List<InlineButton> lKeyboardButton = new ArrayList<>();
        public void addButton(InlineButtonType type, String sButton, String action)
        {
            InlineButton skb = new InlineButton(type, sButton, action);
            this.lKeyboardButton.add(skb);
        }

        /**
         * Returns null if any button fails to serialize, because the exception is swallowed here;
         * the sendMessage overload for inline keyboards calls get inside its own try block.
         */
        public JSONObject get()
        {
            try {
                JSONArray jaButton = new JSONArray();
                for (InlineButton skb : lKeyboardButton) {
                    jaButton.put(skb.get());
                }

                JSONObject joMain = new JSONObject();
                joMain.put("inline_keyboard", jaButton);

                return joMain;
            }
            catch (Exception ex)
            {

            }

            return null;
        }

    }

    /**
     * Builds a reply keyboard where each button sits in a row of its own. Its two flags are
     * written as the strings "true"/"false" rather than JSON booleans.
     */
    public class ReplyKeyboardMarkup
    {
        boolean oneTimeKeyboard = true;
        boolean resizeKeyboard = true;
        List<KeyboardButton> lKeyboardButton = new ArrayList<>();
        public ReplyKeyboardMarkup(boolean oneTimeKeyboard, boolean resizeKeyboard)
        {
            this.oneTimeKeyboard = oneTimeKeyboard;
            this.resizeKeyboard = resizeKeyboard;

        }
        public void addButton(KeyboardButtonType type, String sButton)
        {
            KeyboardButton skb = new KeyboardButton(type, sButton);
            this.lKeyboardButton.add(skb);
        }

        public JSONObject get()
        {
            try {
                JSONArray jaButton = new JSONArray();
                for (KeyboardButton skb : lKeyboardButton) {
                    jaButton.put(skb.get());
                }

                JSONObject joMain = new JSONObject();
                joMain.put("keyboard", jaButton);
                // The flags are stored as strings. The sendMessage overload for reply keyboards
                // matches exactly the text "\"one_time_keyboard\":\"true\"" (and the other three
                // forms) to turn them into real booleans, so changing how they are written here
                // means changing those replacements too.
                joMain.put("one_time_keyboard", Boolean.toString(oneTimeKeyboard));
                joMain.put("resize_keyboard", Boolean.toString(resizeKeyboard));

                return joMain;
            }
            catch (Exception ex)
            {

            }

            return null;
        }

    }

    /**
     * One reply-keyboard button. get returns it wrapped in a single-element JSONArray, which is
     * one keyboard row.
     */
    public class KeyboardButton
    {
        String text;
        KeyboardButtonType type;
        public KeyboardButton(KeyboardButtonType type, String textToDisplay)
        {
            this.text = textToDisplay;
            this.type = type;
        }

        JSONArray get()
        {
            try {
                JSONObject joButton = new JSONObject();
                joButton.put("text", text);
                // A LOCATION button asks the client to share its location, and a CONTACT button
                // asks it to share the phone contact. All other types fall through and keep only
                // the text field.
                switch (type)
                {
                    case LOCATION:
                        joButton.put("request_location",true);
                        break;
                    case CONTACT:
                        joButton.put("request_contact",true);
                        break;
                }

                JSONArray jaButton = new JSONArray();
                jaButton.put(joButton);

                return jaButton;
            }
            catch (Exception ex)
            {

            }

            return null;
        }

    }

    /**
     * One inline button; action is the query text that the Telegram client puts into the input
     * field when the button is tapped.
     */
    public class InlineButton
    {
        String text;
        InlineButtonType type;
        String action;
        public InlineButton(InlineButtonType type, String textToDisplay, String action)
        {
            this.text = textToDisplay;
            this.type = type;
            this.action = action;
        }

        JSONArray get() {
            try {
                JSONObject joButton = new JSONObject();
                joButton.put("text", text);
                // A type outside these two cases would give a button with only text, which has no
                // action attached.
                switch (type) {
                    case CURRENT:
                        joButton.put("switch_inline_query_current_chat", action);
                        break;
                    case SHARE:
                        joButton.put("switch_inline_query", action);
                        break;
                }

                JSONArray jaButton = new JSONArray();
                jaButton.put(joButton);

                return jaButton;
            } catch (Exception ex) {

            }

            return null;
        }
    }

    /**
     * Registry entry for one slash command. The map key is what the user types, while command is
     * the internal name given to the handler, and the two may differ: /help passes "start" and
     * /ping passes "info". Handlers that call processData forward that internal name to messaging
     * as the action.
     */
    class TelegramCommand
    {
        String command;     //command name passed to the handler (e.g. sync_lock)

        /**
         * 0: normal
         * 1: MarkDown
         * 2: HTML
         * 3: Keyboard
         * 4: inline Keyboard
         * 5: command keyboard, followed by the normal reply
         */
        int replyType = 0;

        /**
         * Show on menu UI
         */
        boolean show;

        /**
         * Telegram Prompt
         */
        String hints;

        /**
         * findByGroupName compares this value exactly. Ungrouped commands use "0", so the group
         * menus never list them.
         */
        String gName;  //to group the command with the same title
        TelegramProcess process;
        /**
         * Puts a space in front of the hint so that key plus hints reads as one line, for example
         * "/v" becomes "/v ReceiptNo - view the receipt". A null or empty hint gives "".
         */
        String getHints()
        {
            if (TextUtils.isEmpty(this.hints))
                return "";
            return " "+this.hints;
        }

        public TelegramCommand(boolean show, int replyType, String command, String prompt, String gName, TelegramProcess process)
        {
            this.command = command;
            this.hints = prompt;
            this.gName = gName;
            this.process = process;
            this.show = show;
            this.replyType = replyType;
        }
    }

    /**
     * args comes from splitting the normalised message at most once on a space: args[0] is the
     * command and args[1], when present, is the whole rest of the text. The returned string
     * becomes the reply, and an empty or null result sends nothing.
     */
    public interface TelegramProcess
    {
        String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args);
    }

    /**
     * Runs the steps in order: client, DishManager, helpers, then telegramManager, which
     * SettingManager receives. Because the registry is static and built once, the anonymous
     * handlers keep the enclosing instance that first built it, so later instances run commands
     * through that first instance's helpers, mapUser and mapShortcut.
     */
    public TelegramManager(Context context, Messaging messaging) {
        this.context = context;
        this.messaging = messaging;
        // Stays null when no access token is stored. onSuccessListener tries again before each
        // batch.
        this.telegram = getTelegram(context);
        this.manager = DishManager.getInstance();
        this.dbSource = this.manager.getEventDataSource();
        itemManager = new ItemManager(this, manager);
        utilityManager = new UtilityManager(this, manager);

        orderManager = new OrderManager(this, manager);
        promoManager = new PromoManager(this, manager);
        this.telegramManager = this;
        configManager = new SettingManager(telegramManager, manager);

        mapUser = new HashMap<>();
        // The saved shortcuts are read once here; after that, mapShortcut is the live copy, and
        // /sAdd writes it back in full.
        mapShortcut = PrefManager.getTelegramShortcur(context);

        initalizeTelegram();
    }

    /**
     * synchronized, so two managers created at the same moment cannot both fill the static map.
     * The body only runs while the map is still null.
     */
    public synchronized void initalizeTelegram()
    {
        if (telegramCommandsMap == null) {


            telegramCommandsMap = new LinkedHashMap<>();
            String gName;

            // gName is reused and reassigned before each group of registrations. Each put takes
            // the value gName has at that moment, and some entries pass a literal such as "0" or
            // "Plan" instead.
            gName = "0";
            telegramCommandsMap.put("/start", new TelegramCommand(true, 0, "start", "passcode(optional) - List of commands", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    boolean showAll = false;
                    // When the text after /start equals the fixed value below, hidden commands
                    // (show false) are listed too, each marked with "*".
                    if (args.length > 1){
                        if (args[1].compareTo("93630129") == 0){
                            showAll = true;
                        }
                    }
                    return getcommandName(showAll);
                }
            }) );

            telegramCommandsMap.put("/info", new TelegramCommand(true, 0, "info", "- Device Info", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return utilityManager.getDeviceInfo(telegramChatID);
                }
            }));

            // show is false, so /deviceRegister is left out of /start unless the fixed value is
            // given.
            telegramCommandsMap.put("/deviceRegister", new TelegramCommand(false, 0, "deviceRegister", "- How many times the device has been registered", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return utilityManager.getDeviceRegister();
                }
            }));

            // A hidden copy of /start: same internal name and same listing logic, but inside the
            // first group.
            telegramCommandsMap.put("/help", new TelegramCommand(false, 0, "start", "- List of commands", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    boolean showAll = false;
                    if (args.length > 1){
                        if (args[1].compareTo("93630129") == 0){
                            showAll = true;
                        }
                    }
                    return getcommandName(showAll);
                }
            }) );

            // A hidden duplicate of /info that returns the same device information.
            telegramCommandsMap.put("/ping", new TelegramCommand(false, 0, "info", "- Device Info", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return utilityManager.getDeviceInfo(telegramChatID);
                }
            }));

            // Sign-in itself happens in onSuccessListener before dispatch. A user who reaches this
            // handler is already an identified admin, and it only echoes the chat id, device
            // serial, device name and, when set, the current user's name.
            telegramCommandsMap.put("/login", new TelegramCommand(true, 0, "login", "username password - login as Employee", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Telegram Chat ID : " + telegramChatID);
                    sb.append("\nDevice Serial No : " + PrefManager.getDevice());
                    sb.append("\nDevice Name : " + PrefManager.getDeviceName(context));

                    if(curUser != null) {
                        sb.append("\nLogin as : " + curUser.getUserName());
                    }

                    return sb.toString();
                }
            }));


            // Lists each logged-in entry as "telegramId | userName" and then clears mapUser. This
            // ends only /login sessions; employees matched by the Telegram id stored in their
            // record are found again on their next message.
            telegramCommandsMap.put("/logoutAll", new TelegramCommand(true, 0, "logout_all", "- logout all user", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    StringBuilder sb = new StringBuilder();
                    if(!mapUser.isEmpty() && mapUser != null) {
                        sb.append("List of users will be logout:");
                        for (Map.Entry<String, User> entry : mapUser.entrySet()) {
                            sb.append(nextLine + entry.getKey() + " | " + entry.getValue().getUserName());
                        }
                        mapUser.clear();
                    }else {
                        sb.append("No User!");
                    }
                    return sb.toString();
                }
            }));


            gName = "Short Cut Setting";
            // Each line has the form "/sExe_name | action". The underscore form is a tappable
            // command in Telegram, and onSuccessListener splits it on "_" when there is no space.
            telegramCommandsMap.put("/sList", new TelegramCommand(true, 0, "shortcut_list", "- List Short Cut", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("List of shortcut:");
                    for (Map.Entry<String, String> entry : mapShortcut.entrySet()) {
                        sb.append(nextLine + "/sExe_" + entry.getKey() + " | " + entry.getValue());
                    }
                    return sb.toString();
                }
            }));

            // args[1] is split once more into name and action. "/sAdd daily /p 1" stores "daily"
            // mapped to "/p 1", while "/sAdd daily" with no action removes "daily". The whole map
            // is saved after either change.
            telegramCommandsMap.put("/sAdd", new TelegramCommand(true, 0, "shortcut_add", "name action - Add Short Cut", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    if (args.length > 1) {
                        String[] temp = args[1].split(" ", 2);
                        String name = temp[0];
                        if (temp.length > 1) {
                            String action = temp[1];
                            mapShortcut.put(name, action);
                            PrefManager.setTelegramSortcut(context, mapShortcut);
                            return "Shortcut added. To view all short /sList";
                        } else {
                            mapShortcut.remove(name);
                            PrefManager.setTelegramSortcut(context, mapShortcut);
                            return "Shortcut removed. To view all short /sList";
                        }
                    } else {
                        return "Invalid Input";
                    }
                }
            }));

            // Normal /sExe messages are expanded in onSuccessListener before dispatch, so this
            // handler only runs when a stored shortcut's action is itself a /sExe command. It
            // refuses that nesting.
            telegramCommandsMap.put("/sExe", new TelegramCommand(true, 0, "shortcut_exe", "name - Execute Short Cut", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return "Nested shortcut is not supported!";
                }
            }));

            gName = "Communication";

            // /whatsapp and /sms share one utility call; the internal command name passed along is
            // what tells them apart.
            telegramCommandsMap.put("/whatsapp", new TelegramCommand(false, 0, "whatsapp", "mobileNo message - send whatsapp message to mobileNo using Twilio (charges)", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return utilityManager.sendMessage(telegram, telegramChatID, command, args);
                }
            }));

            telegramCommandsMap.put("/sms", new TelegramCommand(false, 0, "sms", "mobileNo message - send sms message to mobileNo using Twilio (charges)", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return utilityManager.sendMessage(telegram, telegramChatID, command, args);
                }
            }));

            gName = "Menu Setting";

            // Every Menu Setting command hands its internal name, such as "sync_public_menu", to
            // processData. The reply is that method's Success, busy or failure text.
            telegramCommandsMap.put("/publish", new TelegramCommand(true, 0, "sync_public_menu", "- publish the menu for online ordering", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return processData(command, args);
                }
            }));

            telegramCommandsMap.put("/menuLock", new TelegramCommand(true, 0, "sync_lock", "- lock the menu on the device to allow online editing", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return processData(command, args);
                }
            }));

            telegramCommandsMap.put("/menuFullLock", new TelegramCommand(true, 0, "sync_fulllock", "- lock the menu on the device to allow full online editing (BETA)", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return processData(command, args);
                }
            }));

            telegramCommandsMap.put("/menuUnlock", new TelegramCommand(true, 0, "sync_unlock", "- unlock the menu on the device to allow editing", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return processData(command, args);
                }
            }));

            telegramCommandsMap.put("/menuSync", new TelegramCommand(true, 0, "sync", "- sync the menu on the device (mainly for master/client)", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return processData(command, args);
                }
            }));

            // gName goes back to "Short Cut Setting" here, so /logEmail is listed by
            // /shortcutCommand.
            gName = "Short Cut Setting";
            telegramCommandsMap.put("/logEmail", new TelegramCommand(false, 0, "log", "email - send log to given email", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return processData(command, args);
                }
            }));

            // Passes the literal group "Plan" without changing gName, so the following
            // /refreshDevice entry is not affected.
            telegramCommandsMap.put("/refreshPlan", new TelegramCommand(true, 0, "refresh_plan", "- refresh the plan on device", "Plan", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return processData(command, args);
                }
            }));

            telegramCommandsMap.put("/refreshDevice", new TelegramCommand(false, 0, "upload_device", "- upload the device information", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return processData(command, args);
                }
            }));

            gName = "Show Order Details";
            // /p uses reply type 0 (plain), while /v and /cancel below use 1, so their text is
            // sent with Markdown parsing.
            telegramCommandsMap.put("/p", new TelegramCommand(true, 0, "pending", "PageNo - list pending order by batch (one page is 10)", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return orderManager.processOrder(command, args);
                }
            }));

            telegramCommandsMap.put("/v", new TelegramCommand(true, 1, "view", "ReceiptNo - view the receipt", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return orderManager.processOrder(command, args);
                }
            }));

            telegramCommandsMap.put("/cancel", new TelegramCommand(true, 1, "cancel", "ReceiptNo Reason - cancel the receipt", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return orderManager.processOrder(command, args);
                }
            }));

            gName = "Dish Setting";
            telegramCommandsMap.put("/itemList", new TelegramCommand(true, 0, "item_list", "PageNo keyword - list item by batch (one page is 10)", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return itemManager.processItems(command, args);
                }
            }));

            telegramCommandsMap.put("/itemView", new TelegramCommand(true, 0, "item_view", "ItemId - show the detail of the item", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return itemManager.processItems(command, args);
                }
            }));


            telegramCommandsMap.put("/itemEdit", new TelegramCommand(false, 0, "item_edit", "ItemId Tag Value - edit the item", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return itemManager.processItems(command, args);
                }
            }));

            gName = "Promotion";
            telegramCommandsMap.put("/promoList", new TelegramCommand(true, 0, "promo_list", "pageNo - list promo by batch (one page is 10)", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return promoManager.process(command, args);
                }
            }));

            telegramCommandsMap.put("/promoView", new TelegramCommand(true, 0, "promo_view", "IndexNo - show detail of the promo", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return promoManager.process(command, args);
                }
            }));

            telegramCommandsMap.put("/promoEdit", new TelegramCommand(true, 0, "promo_edit", "IndexNo Tag Value - edit promo", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return promoManager.process(command, args);
                }
            }));

            gName = "Order Setting";
            // The hint is built by string concatenation with UPDATE_LIMIT, so it reads "(one page
            // is 10)".
            telegramCommandsMap.put("/configList", new TelegramCommand(false, 0, "config_list", "pageNo - list config by batch (one page is "+UPDATE_LIMIT+")", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return configManager.process(command, args);
                }
            }));

            telegramCommandsMap.put("/configEdit", new TelegramCommand(false, 0, "config_edit", "Tag Value - edit the configuration", gName, new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return configManager.process(command, args);
                }
            }));


            // Utility commands go to processUtility with their internal name. They belong to group
            // "0", so no group menu lists them, and they are hidden from /start without the fixed
            // value.
            telegramCommandsMap.put("/utilityScreen", new TelegramCommand(false, 0, "utility_screen", "- Capture the current screen", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return utilityManager.processUtility(command, args);
                }
            }));

            telegramCommandsMap.put("/utilityApk", new TelegramCommand(false, 0, "utility_apk", "url - update the apk with given url", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return utilityManager.processUtility(command, args);
                }
            }));

            // A new ReportManager is built on every /report and replaces the one in the field
            // before process runs.
            telegramCommandsMap.put("/report", new TelegramCommand(true, 0, "report", "show report", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    reportManager = new ReportManager(telegramManager, manager);
                    return reportManager.process(command, args);
                }
            }));


            telegramCommandsMap.put("/employeeList", new TelegramCommand(true, 0, "employee_list", "list of all the employees who has clocked in.", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return getEmployeeList();
                }
            }));

            // Clocks out every user whose last recorded action is clock-in. The internal name
            // "clock" is not read by the handler.
            telegramCommandsMap.put("/employeeClockOutAll", new TelegramCommand(true, 0, "clock", "clock out all the user", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return clockOutAllUser();
                }
            }));

            // Expects "/employeeClockout userName". The handler calls clockOutByUser directly and
            // never reads its internal name.
            telegramCommandsMap.put("/employeeClockout", new TelegramCommand(true, 0, "employee_list", "clock out a particular user", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return clockOutByUser(args);
                }
            }));

            telegramCommandsMap.put("/log", new TelegramCommand(true, 0, "get_log", "noOfLines Keyword - Device Log", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return getLog(args);
                }
            }));

            // These group-menu commands are the keys the reply-type-5 keyboard offers. Each lists
            // the members of one gName, and passing the fixed value as args[1] reveals hidden
            // members too.
            telegramCommandsMap.put("/dishSetting", new TelegramCommand(false, 0, "dish_setting", "edit dish", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return findByGroupName("Dish Setting", args);
                }
            }));


            telegramCommandsMap.put("/orderSetting", new TelegramCommand(false, 0, "order_setting", "order setting", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {
                    return findByGroupName("Order Setting", args);
                }
            }));
            telegramCommandsMap.put("/shortcutCommand", new TelegramCommand(false, 0, "shortcut_command", "shortcut List of command", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return findByGroupName("Short Cut Setting", args);
                }
            }));
            telegramCommandsMap.put("/communication", new TelegramCommand(false, 0, "communication", "comunication List of command", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return findByGroupName("Communication", args);
                }
            }));

            telegramCommandsMap.put("/menuSetting", new TelegramCommand(false, 0, "menu_setting", "menu", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return findByGroupName("Menu Setting", args);
                }
            }));

            telegramCommandsMap.put("/promotion", new TelegramCommand(false, 0, "promotion_setting", "promotion", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return findByGroupName("Promotion", args);
                }
            }));

            telegramCommandsMap.put("/appUtility", new TelegramCommand(false, 0, "app_utility ", "app utility", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return findByGroupName("App Utility", args);
                }
            }));

            telegramCommandsMap.put("/orderReceiptDetails", new TelegramCommand(false, 0, "order_receipt_details ", "show order and receipt details", "0", new TelegramProcess() {
                @Override
                public String process(Telegram telegram, String telegramChatID, String serialNo, String command, String[] args) {

                    return findByGroupName("Show Order Details", args);
                }
            }));

        }
    }

    /**
     * Goes through every stored user and asks for the last clock action. Only users whose last
     * action code is 1 are listed, one entry per user: a "Clock In" line and then "day month year
     * | hh:mm am/pm | userName". With nobody clocked in, only the header is returned.
     */
    private String getEmployeeList() {

        StringBuilder sb = new StringBuilder();
        sb.append("List of Employee:");

        Users users = new Users(getContext());
        List<User> lUser = users.listAll();
        for(User usr : lUser)
        {
            Employee em = new Employee(getContext(), usr.getUserName());
            Employee.Info curAction = em.getLastActionInfo();
            if (curAction != null) {
                // last action 1: clocked in
                if (curAction.getLastAction() == 1) {
                    // The formatters are created for each listed user and use the device's default
                    // locale and time zone.
                    SimpleDateFormat dateFormat2 = new SimpleDateFormat(
                            "hh:mm aaa");
                    SimpleDateFormat formatter1 = new SimpleDateFormat("dd MMM yyyy");

                    Date date = new Date(curAction.getTimeStamp());
                    sb.append(nextLine + "Clock In" + nextLine + formatter1.format(date) + " | " + dateFormat2.format(date) + " | " + usr.getUserName());
                }
            }
        }

        Log.d("====employeeList",sb.toString());
        return sb.toString();
    }

    /**
     * success is the AND of every clock-out result, so one false makes the reply a failure but the
     * loop still tries the remaining users. Users with no action info or not clocked in are
     * skipped, and with no users at all the reply is the success text.
     */
    private String clockOutAllUser() {
        try {
            Users users = new Users(getContext());
            List<User> lUser = users.listAll();
            boolean success = true;
            for (User usr : lUser) {
                Employee em = new Employee(getContext(), usr.getUserName());
                Employee.Info curAction = em.getLastActionInfo();
                if (curAction != null) {
                    // last action 1: clocked in
                    if (curAction.getLastAction() == 1) {
                        success &= manager.getControlDeviceClockOut(usr);
                    }
                }
            }
            if (success)
                return "ClockOut All Employees Success";
            else
                return "Something went wrong!";

        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * args[1] is the whole text after the command, so "/employeeClockout bob" looks up "bob".
     * Without args[1] the reply is "Invalid Command".
     */
    private String clockOutByUser(String[] args) {

        if(args.length > 1)
        {
            try {
                Users users = new Users(getContext());
                User usr = users.find(args[1]);
                if(usr != null) {
                    Employee em = new Employee(getContext(), usr.getUserName());
                    Employee.Info curAction = em.getLastActionInfo();
                    // The user found in this branch ends up as follows: no last-action info, or a
                    // clock-out call that returns false, gives "Something went wrong!"; a last
                    // action other than 1 gives the already-clocked-out text.
                    if (curAction != null) {
                        // last action 1: clocked in
                        if (curAction.getLastAction() != 1) {
                            return "Alreday Clock Out ";
                        }
                        if(manager.getControlDeviceClockOut(usr))
                            return "Clock Out Success";
                    }
                    return "Something went wrong!";
                } else {
                    return "Not Found User";
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return e.getMessage();
            }

        }
        return "Invalid Command";
    }

    /**
     * args[1] is "N" or "N keyword". Matching events are formatted as "yyyy-MM-dd
     * HH:mm:ss|level|tag|message", the last crash report (or a notice that there is none) is
     * appended, and the text is uploaded. Whatever Email.uploadLogFile returns becomes the reply.
     * A non-numeric N throws NumberFormatException, which processDataToTelegram reports to the
     * chat.
     */
    private String getLog(String[] args)
    {
        String recordDateFormat = "yyyy-MM-dd HH:mm:ss";
        DateFormat format = new SimpleDateFormat(recordDateFormat);
        StringBuilder sb = new StringBuilder();
        if(args.length > 1) {
            String[] temp = args[1].split(" ", 2);
            String num = temp[0];
            if (temp.length > 1) {
                String keyword = temp[1];
                // The keyword cursor is read by column position: 0 id, 1 level, 2 tag, 3 message,
                // 4 creation timestamp. The column order of the query has to stay in step with
                // these indexes.
                Cursor cur = dbSource.getCursor(keyword, true, true, true);
                List<Event> lEvent = new ArrayList<>();
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    long id = cur.getLong(0);
                    int level = cur.getInt(1);
                    String tag = cur.getString(2);
                    String msg = cur.getString(3);
                    long createTimeStamp = cur.getLong(4);

                    Event event = new Event();
                    event.setId(id);
                    event.setLevel(level);
                    event.setCreateTime(createTimeStamp);
                    event.setEvent(tag, msg);
                    lEvent.add(event);
                    cur.moveToNext();
                }
                cur.close();
                // N is capped at the number of matches. For "/log 5 printer" with three matching
                // events, num becomes "3" and all three are printed. An empty N also means "all
                // matches".
                if (TextUtils.isEmpty(num) || lEvent.size() < Integer.parseInt(num)) {
                    num = String.valueOf(lEvent.size());
                }
                if(!lEvent.isEmpty()) {
                    // Math.max keeps negative counts from reaching subList. For "/log -2 x", num
                    // stays "-2" because 3 < -2 is false, the list becomes subList(0, 0) and no
                    // event lines are printed.
                    List<Event> eventList = lEvent.subList(0, Math.max(0, Integer.parseInt(num)));
                    for (Event event : eventList) {
                        sb.append(format.format(new Date(event.getCreateTime())) + "|" + event.getLevel() + "|" + event.getTag() + "|" + event.getMsg()+ "\n");
                    }
                }
            } else {
                List<Event> lEvent;
                if (TextUtils.isEmpty(num)) {
                    // With no count, every stored event is listed and num is set to that size so
                    // the cap below does not change it.
                    lEvent = dbSource.list(null);
                    num = String.valueOf(lEvent.size());
                } else {
                    // The count string is passed straight to the data source as its limit, and the
                    // size check below still caps it.
                    lEvent = dbSource.list(null, num);
                }
                if(!lEvent.isEmpty()) {
                    if (lEvent.size() < Integer.parseInt(num)) {
                        num = String.valueOf(lEvent.size());
                    }
                    List<Event> eventList = lEvent.subList(0, Math.max(0, Integer.parseInt(num)));
                    for (Event event : eventList) {
                        sb.append(format.format(new Date(event.getCreateTime())) + "|" + event.getLevel() + "|" + event.getTag() + "|" + event.getMsg()+ "\n");
                    }
                }
            }

            // The crash report is appended in both branches, even when no events matched.
            String crashReport = PrefManager.getCrashReportDetails(manager.getContext());

            if(!TextUtils.isEmpty(crashReport)){
                sb.append("\n\n####### LAST CRUSH REPORT ########\n");
                sb.append(crashReport);
            } else {
                sb.append("\n\n####### No CRUSH REPORT ########");
            }

            return Email.uploadLogFile(sb, "log");
        }

        // A bare "/log" with nothing after it gets no log at all.
        return "Invalid Command";
    }

    /**
     * The Context given to the constructor; Users, Employee and the preference lookups all need
     * it.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Creates a client only while the field is still null and a token is stored. If the field is
     * already set, this returns null rather than the existing client, so callers only use it when
     * the field is null.
     */
    Telegram getTelegram(Context context)
    {
        if (this.telegram == null && !PrefManager.getTelegramAcessToken(context).isEmpty()) {
            return new Telegram(PrefManager.getTelegramAcessToken(context));
        }

        return null;
    }

    /**
     * Non-null only while an admin's commands from the current message are running, because
     * onSuccessListener resets it before every message.
     */
    public User getCurUser()
    {
        return curUser;
    }

    /**
     * Important: call this in non-main thread
     */
    boolean getMyself()
    {
        // Calls the bot API's getMe at apiUrl + token + "/getMe" and copies username, first_name
        // and id from "result" when "ok" is true. Any parse error is ignored. The counter grows on
        // every attempt, so once four attempts have failed the method stops trying and still
        // returns true.
        if (mySelfError <= 3 && myUsername == null) {

            String url = PrefManager.getTelegramApiUrl(context);
            url += PrefManager.getTelegramAcessToken(context) + "/getMe";

            String sResponse = Email.getData(url);
            if (!TextUtils.isEmpty(sResponse)) {
                try {
                    JSONObject joTel = new JSONObject(sResponse);
                    // optString with default "false" means a missing "ok" field counts as failure,
                    // in the same way as an explicit false.
                    boolean ok = Boolean.parseBoolean(joTel.optString("ok", "false"));
                    if (ok) {
                        JSONObject joResult = joTel.getJSONObject("result");
                        if (joResult != null) {
                            myUsername = joResult.getString("username");
                            myFirstname = joResult.getString("first_name");
                            myId = joResult.getString("id");
                        }
                    }
                } catch (Exception ex) {
                }
            }
            mySelfError++;
        }
        return true;
    }


    /**
     * Works like getcommandName but keeps only commands whose gName equals name exactly. For "Dish
     * Setting", /itemList and /itemView appear; /itemEdit appears only with the fixed value, as "*
     * /itemEdit ItemId Tag Value - edit the item". An unknown group returns an empty string, so
     * nothing is sent.
     */
    private String findByGroupName(String name, String[] args) {
        boolean showAll = false;
        if(args.length > 1) {
            if (args[1].compareTo("93630129") == 0) {
                showAll = true;
            }
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, TelegramManager.TelegramCommand> entry : telegramCommandsMap.entrySet()){
            TelegramManager.TelegramCommand tc = entry.getValue();
            if(tc.gName.compareTo(name) == 0) {
                if (showAll || tc.show) {
                    if (!tc.show) {
                        sb.append("* " + entry.getKey() + tc.getHints() + "\n");
                    } else {
                        sb.append(entry.getKey() + tc.getHints() + "\n");
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Sends text with an inline keyboard as one HTTP GET to the bot's sendmessage method, with
     * Markdown parsing. Text and keyboard JSON are URL-encoded as query values. The result is the
     * API's "ok" flag; an empty response, a parse failure or any exception gives false.
     */
    boolean sendMessage(String telegramChatID, String message, InlineKeyboard keyboard)
    {
        try {
            String encodedString = URLEncoder.encode(message, "utf-8");
            String encodedKeyboard = URLEncoder.encode(keyboard.get().toString(), "utf-8");

            String url = PrefManager.getTelegramApiUrl(context);
            url += PrefManager.getTelegramAcessToken(context) + "/sendmessage?chat_id=" + telegramChatID + "&text=" + encodedString + "&parse_mode=Markdown" + "&reply_markup="+encodedKeyboard;

            String sResponse = Email.getData(url);

            if (!TextUtils.isEmpty(sResponse)) {
                try {
                    JSONObject joTel = new JSONObject(sResponse);
                    boolean ok = Boolean.parseBoolean(joTel.optString("ok", "false"));
                    return ok;
                } catch (Exception ex) {
                }

            }
            return false;
        }
        catch (Exception ex)
        {
            Log.d(TAG, "getLocation has encountered " + ex.getClass().getSimpleName() + ": " +  ex.getMessage());
        }
        return false;
    }

    /**
     * Same request as the inline overload, but first rewrites the string flags written by
     * ReplyKeyboardMarkup.get into JSON booleans. For example "\"one_time_keyboard\":\"true\""
     * becomes "\"one_time_keyboard\":true".
     */
    boolean sendMessage(String telegramChatID, String message, ReplyKeyboardMarkup keyboard) {
        try {
            String encodedString = URLEncoder.encode(message, "utf-8");
            String encodedKeyboard = keyboard.get().toString();
            if(encodedKeyboard.contains("\"one_time_keyboard\":\"false\"")){
                encodedKeyboard = encodedKeyboard.replace("\"one_time_keyboard\":\"false\"", "\"one_time_keyboard\":false");
            }

            if(encodedKeyboard.contains("\"one_time_keyboard\":\"true\"")){
                encodedKeyboard = encodedKeyboard.replace("\"one_time_keyboard\":\"true\"", "\"one_time_keyboard\":true");
            }

            if(encodedKeyboard.contains("\"resize_keyboard\":\"false\"")){
                encodedKeyboard = encodedKeyboard.replace("\"resize_keyboard\":\"false\"", "\"resize_keyboard\":false");
            }

            if(encodedKeyboard.contains("\"resize_keyboard\":\"true\"")){
                encodedKeyboard = encodedKeyboard.replace("\"resize_keyboard\":\"true\"", "\"resize_keyboard\":true");
            }
            // Encoding must come after the replacements. Encoding first would percent-encode the
            // quotes and colons, and the search strings would no longer match.
            encodedKeyboard = URLEncoder.encode(encodedKeyboard, "utf-8");

            String url = PrefManager.getTelegramApiUrl(context);
            url += PrefManager.getTelegramAcessToken(context) + "/sendmessage?chat_id=" + telegramChatID + "&text=" + encodedString + "&parse_mode=Markdown" + "&reply_markup=" + encodedKeyboard;

            String sResponse = Email.getData(url);

            if (!TextUtils.isEmpty(sResponse)) {
                try {
                    JSONObject joTel = new JSONObject(sResponse);
                    boolean ok = Boolean.parseBoolean(joTel.optString("ok", "false"));
                    return ok;
                } catch (Exception ex) {
                }
            }
            return false;
        } catch (Exception ex) {
            Log.d(TAG, "getLocation has encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
        return false;
    }

    /**
     * Receives device actions from processData; it is set in the constructor.
     */
    Messaging messaging;
    /**
     * getMyself may run here, so its rule about not calling it on the main thread applies to this
     * method while the bot username is unknown. The fetched batch is handled in onSuccessListener.
     * smsManager is only used to set a temporary polling interval when a message arrives.
     */
    public void sendTelegramUpdate(SMSManager smsManager){
        if(myUsername == null) {
            if (!getMyself()) {
                return;
            }
        }

        new AsyncTaskGetTelegramBotMessage(context, new AsyncTaskGetTelegramBotMessage.ResponseListener() {

            // Fetch errors are dropped without any action, so the next call simply fetches again.
            @Override
            public void onErrorListener(String responseString) {

            }

            @Override
            public void onSuccessListener(GetUpdates getUpdates) {

                try {
                    if (telegram == null)
                    {
                        // Creates the client here when the token was stored after this manager was
                        // built.
                        telegram = getTelegram(context);
                    }

                    //chat IDs already answered in this batch
                    HashSet<String> hsSend = new HashSet<>();
                    // Goes from the last entry back to the first. Together with hsSend, only the
                    // last entry from each chat in the batch is handled; earlier ones from the
                    // same chat are logged as ignored.
                    for (int i = getUpdates.getResult().size() - 1; i >= 0; i--) {

                        GetUpdates.Result result = getUpdates.getResult().get(i);


                        if (result == null
                                || result.getMessage() == null
                                || result.getMessage().getChat() == null) {
                            // Entries without a message or chat are skipped, but if this is the
                            // last entry its update id is still saved.
                            if (i == getUpdates.getResult().size() - 1) {
                                PrefManager.setlastReadTelegramID(context, result.getUpdateId());
                            }
                            continue;
                        }
                        Long messageId = result.getMessage().getMessageId();
                        if (manager != null) {
                            // Any real message in the batch asks the SMS manager for a temporary
                            // polling interval.
                            smsManager.setPollingIntervalTemp(4);
                        }

                        //reset previous cur user data
                        curUser = null;
                        //Get the telegram Chat ID
                        String telChatID = String.valueOf(result.getMessage().getChat().getId());

                        //check blacklist permission
                        String[] blackList = PrefManager.getBlackListChatId(getContext());
                        // Access rule: a chat on the whitelist always gets through. Otherwise it
                        // is blocked if it is blacklisted, or if the whitelist holds any non-empty
                        // id. With whitelist ["111"], chat "222" is blocked, and chat "111" gets
                        // through even when it is also blacklisted.
                        String[] whiteList = PrefManager.getWhiteListChatId(getContext());
                        boolean allowAccess = true;
                        for (String blackId : blackList) {
                            if (telChatID.compareTo(blackId) == 0) {
                                allowAccess = false;
                                break;
                            }
                        }
                        boolean inWhiteList = false;
                        boolean whiteListConfigured = false;
                        // The loop breaks on a match and may then leave whiteListConfigured false,
                        // which does not matter because inWhiteList is already true.
                        for (String whiteId : whiteList) {
                            if (!TextUtils.isEmpty(whiteId)) {
                                whiteListConfigured = true;
                            }
                            if (telChatID.compareTo(whiteId) == 0) {
                                inWhiteList = true;
                                break;
                            }
                        }



                        if (!inWhiteList && (!allowAccess || whiteListConfigured)) {
                            DishManager.eventWarning(TAG, "Detect an blackListed user/chat id trying to access: " + telChatID);
                            String sMsg = "";
                            sMsg += nextLine + "Telegram Chat ID:" + telChatID;
                            TelegramSend.replyMessageTelegram(telegram, context, telChatID, "You are blocked, please contact your admin" + sMsg, messageId, null,true, null);
                        }
                        else {
                            // Only a chat type equal to "group" (ignoring case) is treated as a
                            // group. Any other type is handled like a private chat, where the user
                            // is looked up by chat id instead of sender id.
                            String chatType = result.getMessage().getChat().getType();
                            long from_id = result.getMessage().getFrom().getId();
                            boolean isRespondInGroup = false;



                            if (chatType.compareToIgnoreCase("group") == 0) {
                                isRespondInGroup = true;
                            }


                            //ensure only the latest message from the telegram Chat ID is received once only
                            if (!hsSend.contains(telChatID)) {

                                // Recording the chat before handling the message means the older
                                // entries from the same chat in this batch take the "ignored"
                                // branch.
                                hsSend.add(telChatID);

                                // telUserId holds the sender's Telegram username, not the numeric
                                // id, and stays null when the sender has none. A null telUserId
                                // means no /login attempt is made for that sender.
                                String telusername = "Unknown";
                                String telUserId = null;
                                if (result.getMessage().getFrom() != null) {
                                    if (!TextUtils.isEmpty(result.getMessage().getFrom().getUsername())) {
                                        telusername = result.getMessage().getFrom().getUsername();
                                        telUserId = result.getMessage().getFrom().getUsername();
                                    }
                                }


                                Users users = new Users(getContext());
                                // With no employee records at all, every chat that passes the list
                                // checks gets the registration instructions instead of being
                                // served.
                                if (!users.isEmpty()) {
                                    User user = null;
                                    if (isRespondInGroup) {
                                        user = users.findTelegramId(Long.toString(from_id));
                                    } else {
                                        user = users.findTelegramId(telChatID);
                                    }

                                    String msg = result.getMessage().getText();
                                    // In groups, text ending with "@botname" has the mention
                                    // removed ("/p@bot" becomes "/p"). Otherwise the text must
                                    // start with "@botname" and be followed by a command ("@bot /p
                                    // 2" becomes "/p 2"), or it is ignored. In private chats a
                                    // leading mention is stripped.
                                    if (!TextUtils.isEmpty(msg)) {
                                        if (isRespondInGroup) {
                                            if (msg.endsWith("@" + myUsername)) {
                                                msg = msg.replace("@" + myUsername, "");
                                            } else {
                                                String[] temp = msg.split(" ", 2);
                                                if (temp.length < 2) {
                                                    //ignore non command
                                                    msg = null;
                                                } else {
                                                    // A null myFirstname means getMe has not worked yet,
                                                    // so a group message addressed by mention gets a
                                                    // not-ready reply and is dropped.
                                                    if (myFirstname == null) {

                                                        TelegramSend.replyMessageTelegram(telegram, context, telChatID, "ZapsBot is not ready! Please try again later.", messageId, null, true, null);
                                                        msg = null;
                                                    } else {
                                                        if (temp[0].startsWith("@" + myUsername)) {
                                                            msg = temp[1].trim();
                                                        } else {
                                                            //ignore non command
                                                            msg = null;
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            if (msg.startsWith("@" + myUsername)) {
                                                msg = msg.replaceFirst("@" + myUsername, "").trim();
                                            }
                                        }
                                    }

                                    // Login runs only when no employee matched the Telegram id,
                                    // the sender has a username, and there is text. mapUser is
                                    // checked by sender id first. Then "/login name pass" with at
                                    // least three words looks up the name and compares the stored
                                    // password exactly; an empty stored password always fails.
                                    if (user == null) {
                                        if (!TextUtils.isEmpty(telUserId)) {
                                            if (!TextUtils.isEmpty(msg)) {
                                                user = mapUser.get(Long.toString(from_id));
                                                if (user == null) {
                                                    if (msg.startsWith("/login")) {
                                                        String[] temp = msg.split(" ");
                                                        if (temp.length > 2) {
                                                            String user1 = temp[1];
                                                            String password = temp[2];
                                                            // An unknown name leaves user null and msg
                                                            // unchanged, so the text goes on to the command
                                                            // check below and gets the registration
                                                            // instructions.
                                                            user = users.find(user1);
                                                            if (user != null) {
                                                                if (TextUtils.isEmpty(user.getPassword())
                                                                        || user.getPassword().compareTo(password) != 0) {
                                                                    user = null;
                                                                }
                                                                if (user != null) {
                                                                    mapUser.put(Long.toString(from_id), user);

                                                                    TelegramSend.replyMessageTelegram(telegram, context, telChatID, "You have login as " + user.getUserName(), messageId, null, true, null);

                                                                } else {
                                                                    TelegramSend.replyMessageTelegram(telegram, context, telChatID, "Incorrect password", messageId, null, true, null);
                                                                    user = null;
                                                                }
                                                                // Clearing msg stops the login text, with its
                                                                // password, from being run as a command, whether the
                                                                // login succeeded or failed.
                                                                msg = null;

                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (!TextUtils.isEmpty(msg)) {
                                        List<String> lsCommand = new ArrayList<>();

                                        //process Shortcut to retrieve the value
                                        if (msg.startsWith("/sExe")) {
                                            // "/sExe a b" is split on spaces into names a and b.
                                            // "/sExe_a_b" contains no space, so it is split on "_"
                                            // instead. The first piece is always skipped, so
                                            // "/sExe_a b" runs only "b". One unknown name cancels
                                            // the whole expansion after a reply.
                                            String[] temp = msg.split(" ");
                                            if (temp.length == 1) {
                                                temp = msg.split("_");
                                            }

                                            if (temp.length > 1) {
                                                for (int k = 1; k < temp.length; k++) {
                                                    String command = mapShortcut.get(temp[k]);
                                                    if (command == null) {
                                                        String sMsg = "Invalid shortcut (" + temp[k] + ")";
                                                        TelegramSend.replyMessageTelegram(telegram, context, telChatID, sMsg, messageId, null, true, null);
                                                        //disable the output for invalid command
                                                        lsCommand = null;
                                                        break;
                                                    } else {
                                                        lsCommand.add(command);
                                                    }
                                                }
                                            }

                                        } else {
                                            lsCommand.add(msg);
                                        }

                                        // Only admin users get their commands run. curUser is set
                                        // here so handlers can read who sent the command, and each
                                        // expanded shortcut runs in order as a separate command
                                        // with its own reply.
                                        if (lsCommand != null && !lsCommand.isEmpty() && user != null && user.isAdmin()) {
                                            curUser = user;
                                            for (String commandMsg2 : lsCommand)
                                            {
                                                int ret = processDataToTelegram(PrefManager.getDevice(), messageId, commandMsg2, telChatID, false);
                                                if (ret == 1) {
                                                    String sMsg = "Command Success";
                                                    TelegramSend.replyMessageTelegram(telegram, context, telChatID, sMsg, messageId, null, true, null);
                                                } else if (ret == 0) {
                                                    String sMsg = "Command Failed to execute";
                                                    TelegramSend.replyMessageTelegram(telegram, context, telChatID, sMsg, messageId, null, true, null);
                                                }
                                            }
                                        } else {
                                            // A known non-admin user is refused. An unidentified
                                            // sender gets instructions that include their Telegram
                                            // username and chat id, so an admin can link them in
                                            // the employee settings.
                                            if (user != null) {
                                                DishManager.eventWarning(TAG, "User (" + user + ") has no accessed to telegram chatID : " + telChatID);

                                                String sMsg = "User (" + user + ") has no access right to ZapsBot. Only available for Admin user.";

                                                TelegramSend.replyMessageTelegram(telegram, context, telChatID, sMsg, messageId, null, true, null);
                                            } else {
                                                DishManager.eventWarning(TAG, "Detect an unknown telegram chatID trying to access: " + telChatID);

                                                String sMsg = "To talk to ZapsBot, you are required to register as Admin user or /login username password.";
                                                sMsg += "\nFor non Admin user, you still able to receive information.";
                                                sMsg += "\nYour Telegram Username:" + telUserId;
                                                sMsg += nextLine + "Telegram Chat ID:" + telChatID;
                                                sMsg += nextLine + "WelneTia Setting -> Employee -> Enter the Telegram Chat ID";

                                                TelegramSend.replyMessageTelegram(telegram, context, telChatID, sMsg, messageId, null, true, null);
                                            }
                                        }


                                    } else {
                                        // When no command text is left, such as a shared location
                                        // or a dropped group message, a message that carries a
                                        // location has that location sent back to the chat.
                                        if (result.getMessage().getLocation() != null) {
                                            TelegramSend.sendLocationToTelegram(telegram, context, telChatID, result.getMessage().getLocation(), null);
                                        }
                                    }
                                } else {
                                    DishManager.eventWarning(TAG, "Detect an unknown user/chat id trying to access: " + telChatID);
                                    String sMsg = "To talk to ZapsBot, you are required to register as Admin user or /login username password.";
                                    sMsg += "\nFor non Admin user, you still able to receive information.";
                                    sMsg += "\nYour Telegram Username:" + telUserId;
                                    sMsg += nextLine + "Telegram Chat ID:" + telChatID;
                                    sMsg += nextLine + "WelneTia Setting -> Employee -> Enter the Telegram Chat ID";

                                    TelegramSend.replyMessageTelegram(telegram, context, telChatID, sMsg, messageId, null, true, null);

                                }


                                // The stored last-read message date only ever goes up.
                                if (result.getMessage().getDate().intValue() > PrefManager.getlastReadTelegramMessage(context)) {
                                    PrefManager.setlastReadTelegramMessage(context, result.getMessage().getDate().intValue());
                                }
                            } else {
                                // In debug mode the ignored older message is also reported to the
                                // chat, and it is always written as an info event.
                                if (PrefManager.isDebug()) {
                                    TelegramSend.replyMessageTelegram(telegram, context, telChatID, telChatID + ": " + result.getMessage().getText() + " ignored: " + result.getMessage().getDate() + ", updateId" + result.getUpdateId(), messageId, null, true, null);
                                }
                                DishManager.eventInfo(TAG, telChatID + ": " + result.getMessage().getText() + " ignored: " + result.getMessage().getDate() + ", updateId" + result.getUpdateId());
                            }

                        }

                        // Because the loop runs backwards, this saves the last entry's update id
                        // on the first pass, whatever branch that entry took and before older
                        // entries are handled.
                        if (i == getUpdates.getResult().size() - 1) {
                            PrefManager.setlastReadTelegramID(context, result.getUpdateId());
                        }
                    }
                } catch (Exception ex) {
                    // An exception stops the rest of the batch. Its class and message are recorded
                    // as an error event, and the update id saved on the first pass stays as it is.
                    DishManager.eventError(TAG, "Telegram has encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
                }
            }

        }).run();
    }

    /**
     * Normalises one command line, finds its registry entry and runs the handler with the internal
     * name and the split text. A non-empty result is sent in the entry's reply format. Every path
     * ends at the final return, and any exception is reported back to the chat. messageId chooses
     * between a reply and a plain send.
     */
    int processDataToTelegram(String serialNo, Long messageId, String msg, String senderTelegramChatID, boolean isMaster)
    {
        try
        {
            if(!TextUtils.isEmpty(msg)) {
                // Underscores stand for spaces in the first word only, as in the tapped link
                // "/configEdit_currentQueueNo_5"; what follows a typed space keeps its underscores.
                String head = msg.split(" ", 2)[0];
                // The rest of the text is joined back unchanged and then split once:
                // "/configEdit_currentQueueNo_5" becomes ["/configEdit", "currentQueueNo 5"], and
                // "/sAdd my_cut /p" becomes ["/sAdd", "my_cut /p"].
                String[] temp = (head.replace(SEPARATOR, " ") + msg.substring(head.length())).split(" ", 2);
                String command = temp[0].trim();

                TelegramCommand tc;
                String displayCommand;
                // Lookup is exact and case-sensitive, so "/P" is an invalid command while "/p"
                // works.
                tc = telegramCommandsMap.get(command);
                if(tc != null && tc.process != null) {
                    displayCommand = tc.process.process(telegram, senderTelegramChatID, serialNo, tc.command,  temp);
                    // An empty handler result sends nothing; the shortcut and group-menu handlers
                    // rely on this when they have nothing to list.
                    if (!TextUtils.isEmpty(displayCommand)) {
                        switch (tc.replyType)
                        {
                            //normal
                            case 0:
                                // A message id makes the answer a threaded reply to the user's
                                // message; without one, a plain message is sent to the chat.
                                if (messageId != null) {
                                    TelegramSend.replyMessageTelegram(telegram, getContext(), senderTelegramChatID, displayCommand, messageId, null, true, null);
                                } else {
                                    TelegramSend.sendMessageToTelegram(telegram, getContext(), senderTelegramChatID, displayCommand, null, true, null);
                                }
                                break;
                            //MarkDown
                            case 1:
                                if (messageId != null) {
                                    TelegramSend.replyMessageTelegram(telegram, getContext(), senderTelegramChatID, displayCommand, messageId,Telegram.ParseMode.Markdown, true, null);
                                } else {
                                    TelegramSend.sendMessageToTelegram(telegram, getContext(), senderTelegramChatID, displayCommand, Telegram.ParseMode.Markdown, true, null);
                                }
                                break;
                            //HTML
                            case 2:
                                if (messageId != null) {
                                    TelegramSend.replyMessageTelegram(telegram, getContext(), senderTelegramChatID, displayCommand, messageId,Telegram.ParseMode.HTML, true, null);
                                } else {
                                    TelegramSend.sendMessageToTelegram(telegram, getContext(), senderTelegramChatID, displayCommand, Telegram.ParseMode.HTML, true, null);
                                }
                                break;
                            //Keyboard
                            case 3:
                                // Reply type 3 offers location and contact request buttons plus a
                                // cancel button, each in its own row, as a one-time, resized
                                // keyboard.
                                TelegramManager.ReplyKeyboardMarkup skm = new TelegramManager.ReplyKeyboardMarkup(true, true);
                                skm.addButton(TelegramManager.KeyboardButtonType.LOCATION, "Location");
                                skm.addButton(TelegramManager.KeyboardButtonType.CONTACT, "Contact");
                                skm.addButton(TelegramManager.KeyboardButtonType.TEXT, "[ Cancel ]");
                                sendMessage(senderTelegramChatID, displayCommand, skm);
                                break;

                            //Inline Keyboard
                            case 4:
                                // Reply type 4: the CURRENT button puts "/start" into the current
                                // chat's input, and SHARE lets the user pick a chat with "/start
                                // 123" prefilled.
                                TelegramManager.InlineKeyboard ik = new TelegramManager.InlineKeyboard();
                                ik.addButton(TelegramManager.InlineButtonType.CURRENT, "OPEN CURRENT", "/start");
                                ik.addButton(TelegramManager.InlineButtonType.SHARE, "SHARE", "/start 123");
                                sendMessage(senderTelegramChatID, displayCommand, ik);
                                break;

                            //Keyboard
                            case 5:
                                // Reply type 5 puts every main command and group-menu command on
                                // its own keyboard row. The KeyboardButtonType values here only
                                // label the buttons, since all of them serialize as plain text.
                                TelegramManager.ReplyKeyboardMarkup commandKeyboardMarkup = new TelegramManager.ReplyKeyboardMarkup(true, true);

                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.START, "/start");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.INFO, "/info");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.HELP, "/help");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.PING, "/ping");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.LOGIN, "/login");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.LOGOUT_ALL, "/logoutAll");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.LOG, "/logEmail");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.PLAN, "/refreshPlan");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.REFRESH_DEVICE, "/refreshDevice");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.DISH, "/dishSetting");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.ORDER_CONFIGURE, "/orderSetting");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.SHORTCUT_COMMAND, "/shortcutCommand");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.MENU_SETTING, "/menuSetting");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.PROMOTION, "/promotion");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.ORDER_RECEIPT_DETAILS, "/orderReceiptDetails");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.COMMUNICATION, "/communication");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.APP_UTILITY, "/appUtility");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.REPORT, "/report");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.EMPLOYEE_LIST, "/employeeList");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.EMPLOYEE_CLOCKOUT, "/employeeClockout");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.EMPLOYEE_CLOCKOUT_ALL, "/employeeClockOutAll");
                                commandKeyboardMarkup.addButton(TelegramManager.KeyboardButtonType.GET_LOG, "/log");

                                sendMessage(senderTelegramChatID, displayCommand, commandKeyboardMarkup);
                                // the text is also sent as a plain message
                            default:
                                // Reached by reply type 5 falling through, and by any reply type
                                // outside 0 to 5, which is sent as plain text.
                                if (messageId != null) {
                                    TelegramSend.replyMessageTelegram(telegram, getContext(), senderTelegramChatID, displayCommand, messageId, null, true, null);
                                } else {
                                    TelegramSend.sendMessageToTelegram(telegram, getContext(), senderTelegramChatID, displayCommand, null, true, null);
                                }
                                break;
                        }
                    }
                }

                //unknown command or command without handler
                else {
                    // Keys that are not in the registry get this reply, including text with no
                    // leading slash.
                    if (messageId != null) {
                        TelegramSend.replyMessageTelegram(telegram, getContext(), senderTelegramChatID, "Invalid command " + command, messageId, null, true, null);
                    } else {
                        TelegramSend.sendMessageToTelegram(telegram, getContext(), senderTelegramChatID, "Invalid command " + command, null, true, null);
                    }
                }
            }

        }
        catch (Exception ex) {
            // Exceptions thrown by handlers, such as NumberFormatException from getLog, become a
            // reply that names the exception class and message, so the sender sees the error.
            if (messageId != null) {
                TelegramSend.replyMessageTelegram(telegram, getContext(), senderTelegramChatID, "Encountered unexpected " + ex.getClass().getSimpleName() + ":"+ ex.getMessage(), messageId, null, true, null);
            } else {
                TelegramSend.sendMessageToTelegram(telegram, getContext(), senderTelegramChatID, "Encountered unexpected " + ex.getClass().getSimpleName() + ":"+ ex.getMessage(), null, true, null);
            }
        }
        return -1;
    }

    /**
     * Sends the internal command name to messaging with the device serial and the source
     * "Telegram". args[1], when present, goes in as {"msg": args[1]}; "/refreshPlan now" sends
     * {"msg":"now"}, and a bare command sends {}. A result of 1 means success, 0 means busy, and
     * any other value means failure.
     */
    String processData(String message, String[] temp) {
        JSONObject jo = new JSONObject();
        if (temp.length >= 2) {
            try {
                jo.put("msg", temp[1]);
            } catch (Exception exx55) {
            }
        }
        int ret = messaging.processData(PrefManager.getDevice(), message, new JSONMap(jo), true, true, "Telegram");
        if (ret == 1) {
            return "Success";
        } else if (ret == 0) {
            return "System is busy! Try again later.";
        }
        return "Has failed to process command.";
    }

    /**
     * Lists every registered command as "key hints" in registration order. Hidden entries appear
     * only when showAll is true, each marked with a leading "* ". For example "/info - Device
     * Info" always appears, while "/deviceRegister" shows up only as "* /deviceRegister - How many
     * times the device has been registered".
     */
    private String getcommandName(boolean showAll)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, TelegramManager.TelegramCommand> entry : telegramCommandsMap.entrySet()){
            TelegramManager.TelegramCommand tc = entry.getValue();
            if(showAll || tc.show) {
                if (!tc.show) {
                    sb.append("* " + entry.getKey() + tc.getHints() + "\n");
                } else {
                    sb.append(entry.getKey() + tc.getHints() + "\n");

                }
            }
        }

        return sb.toString();
    }

}
