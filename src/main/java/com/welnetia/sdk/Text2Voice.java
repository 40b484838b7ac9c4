/*
 * Turns order changes into on-screen notifications and spoken announcements through Android's
 * TextToSpeech. The constructor reads the voice configuration and starts the engine, which reports
 * back asynchronously. On its first call, onNotiOrder loads the notification type, templates and
 * filters from PrefManager; it then decides whether a change qualifies, fills the templates
 * through encodeMsg and hands the text to the manager's notifier and to text2Speech. speakQueue is
 * a separate path that announces only strings it has not seen recently, keeping per-string
 * timestamps in mQueue until resetQueue clears them. A speech failure shuts the engine down, and
 * nothing restarts it, since initSpeech runs only from the constructor.
 */
package com.welnetia.sdk;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Text2Voice {
    static final String TAG = "Text2Voice";
    /**
     * In edit mode, orders last modified more than five minutes (300000 ms) earlier are ignored.
     */
    static final long NOTI_ALLOWANCE = 5*60*1000;
    /**
     * An identical notification or voice text is not repeated within ten seconds (10000 ms).
     */
    static final long NOTI_ALLOWANCE_SAME = 10*1000;
    DishManager manager;
    /**
     * -1 means the preferences are not loaded yet; onNotiOrder loads them on its first call, and
     * only values 1 to 4 let a notification through.
     */
    int type = -1;

    String tableFilter = null;
    String shortMsgTemplate1 = null;
    String longMsgTemplate1 = null;
    String shortMsgTemplate2 = null;
    String longMsgTemplate2 = null;

    /**
     * Only the keys are read: station ids, plus the special values -1 (match every order), -2 and
     * -3 checked in onNotiOrder.
     */
    Map<Long, Long> prepareStartionFilter = null;

    String voiceTemplate1 = null;
    String voiceTemplate2 = null;
    String voiceTemplate3 = null;
    String voiceConfiguration = null;
    float voiceSpeed = 1.0f;
    float voicePitch = 1.0f;
    /**
     * 0 makes each utterance interrupt the one playing; any other value queues it after.
     */
    int voiceMode = 1;
    String voiceLanguage = null;
    TextToSpeech textToSpeech = null;

    /**
     * Maps each announced string to the last time speakQueue saw it.
     */
    HashMap<String, Long> mQueue = new HashMap<>();

    /**
     * Last text and time sent, kept separately for notifications and voice so each is throttled on
     * its own.
     */
    String lastVoiceMessage = null;
    String lastlongMessage = null;

    long lastVoiceTimeStamp = 0;
    long lastlongTimeStamp = 0;


    public Text2Voice(DishManager manager, Context context) {
        this.manager = manager;
        initSpeech(context);
    }

    // configuration format: pitch;speed;mode;language
    private void initSpeech(final Context context) {
        // Runs only while no engine exists. An empty configuration leaves textToSpeech null, so
        // every later text2Speech call does nothing.
        if (textToSpeech == null ) {
            this.voiceConfiguration = PrefManager.getNotiOrderVoiceConfiguration(context);
            if (!TextUtils.isEmpty(this.voiceConfiguration)) {
                try {
                    // The limit of 4 keeps any further semicolons inside the language part.
                    // Example: "1.2;0.9;0;en" gives pitch 1.2, speed 0.9, mode 0 and language
                    // "en", while "1.2" changes only the pitch. A parse error reaches the catch
                    // before the engine is created, so speech stays off, though values already
                    // assigned remain.
                    String[] settings = this.voiceConfiguration.split(";", 4);
                    if (settings.length > 1)
                        this.voiceSpeed = Float.parseFloat(settings[1]);
                    if (settings.length > 0)
                        this.voicePitch = Float.parseFloat(settings[0]);
                    if (settings.length > 2)
                        this.voiceMode = Integer.parseInt(settings[2]);
                    if (settings.length > 3)
                        this.voiceLanguage = settings[3];

                    // The constructor returns at once; onInit delivers the outcome later.
                    textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                        public void onInit(int status) {
                            if (status == TextToSpeech.SUCCESS) {
                                // UK English unless a language is configured
                                int result;
                                if (TextUtils.isEmpty(voiceLanguage))
                                    result = textToSpeech.setLanguage(Locale.UK);
                                else
                                    result = textToSpeech.setLanguage(new Locale(voiceLanguage));

                                // An unsupported language shuts the engine down, so the greeting
                                // below is spoken only when the language was accepted.
                                if (result == TextToSpeech.LANG_MISSING_DATA ||
                                        result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    DishManager.eventError(TAG, "Text to Speech not able to support - " + voiceConfiguration);
                                    destroySpeech();
                                } else {
                                    DishManager.eventInfo(TAG, "Text to Speech has been initialised - " + voiceConfiguration);
                                }

                                text2Speech("WelneTia - Voice enabled");
                            } else {
                                DishManager.eventError(TAG, "Text to Speech Initialization Failed (" + status + ")! " + voiceConfiguration);
                                destroySpeech();
                            }
                        }
                    });

                } catch (Exception e) {
                    DishManager.eventError(TAG, "Text to Speech Initialization (" + voiceConfiguration + ") has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
                }
            }

        }
    }

    public void destroySpeech() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    public void text2Speech(String message) {
        try {
            // A null engine means speech is off or has failed, and the message is dropped
            // silently.
            if (textToSpeech != null) {
                textToSpeech.setPitch(voicePitch);
                textToSpeech.setSpeechRate(voiceSpeed);
                if (voiceMode == 0)
                    textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
                else
                    textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null);
            }
        } catch (Exception e) {
            DishManager.eventError(TAG, "text2Speech has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            // A failure while speaking turns speech off for the rest of this object's life.
            destroySpeech();
        }
    }

    /**
     * After this, every string passed to speakQueue counts as new again.
     */
    public void resetQueue() {
        mQueue.clear();
    }

    public void speakQueue(List<String> newQueue) {
        List<String> queue1 = new ArrayList<>();

        Long now = System.currentTimeMillis();
        Long lastNoti;

        // Every incoming string gets its timestamp refreshed, so one that keeps arriving is spoken
        // only once and never evicted. Only strings absent from mQueue are queued to speak. If a
        // list holds a duplicate, the second copy already finds the entry and is skipped.
        for (String q1: newQueue) {
            lastNoti = mQueue.get(q1);
            if (lastNoti == null)
                queue1.add(q1);
            mQueue.put(q1, now);
        }

        if (queue1.size() > 0) {
            // voiceTemplate3 is spoken once, as a header before the new strings, and only when at
            // least one string is new.
            if (!TextUtils.isEmpty(voiceTemplate3))
                text2Speech(voiceTemplate3);
            for (String q1: queue1) {
                text2Speech(q1+ ",");
            }
        }

        // Eviction runs only once more than 20 strings are tracked. It removes those not seen for
        // 15 minutes (900000 ms), which are then announced again when they reappear.
        if (mQueue.size() > 20) { // housekeeping
            for (Iterator<Map.Entry<String, Long>> it = mQueue.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Long> entry = it.next();
                if (now - entry.getValue() > 15*60*1000) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Placeholders missing from a template are left as they are. A null template also throws.
     * Example: "Order #ORDER# at #TABLE#" with table "7 >>> 9" yields the formatted receipt number
     * followed by that move text.
     */
    private String encodeMsg(OrderDetail order, String template, String tableName) {
        // Each placeholder is replaced with the field value as literal text. A null field value
        // throws, and onNotiOrder's catch swallows it.
        return template.replace("#ORDER#", DishManager.formatOrderNo(order.getReceiptNo()))
                .replace("#PAX#", Integer.toString(order.getPax()))
                .replace("#TABLE#", tableName)
                .replace("#PRIMARY#", OrderDetail.convertStatusToShortString_v2(order.getStatus()))
                .replace("#SECONDARY#", OrderDetail.convertStatusToShortString_v2(order.getStatusProgress()))
                .replace("#PARTNER#", OrderDetail.convertStatusPartnerToString(order.getStatusPartner(), order.getStatusPartnerMsg()))
                .replace("#AGENT#", order.getAgentCode())
                .replace("#QTY#", Integer.toString(order.getQuantity()))
                .replace("#ITEM#", order.getDishName())
                .replace("#SKU#", order.getItemCode())
                .replace("#QUEUE#", manager.getQueue(order));
    }


    public void onNotiOrder(OrderDetail order, OrderDetail orderOld, boolean editmode) {
        try {
            Long now = System.currentTimeMillis();
            // Outside edit mode the order's age is not checked.
            if (editmode && order.getModifiedTime() + NOTI_ALLOWANCE < now)
                return;

            // Preferences are cached after the first load, so later changes to them do not reach
            // this instance. A stored type of -1 makes the load repeat on each call.
            if (type == -1) {
                Context context = DishManager.getInstance().getContext();
                type = PrefManager.getNotiOrderType(context);
                shortMsgTemplate1 = PrefManager.getNotiOrderShortTemplate1(context);
                longMsgTemplate1 = PrefManager.getNotiOrderLongTemplate1(context);
                shortMsgTemplate2 = PrefManager.getNotiOrderShortTemplate2(context);
                longMsgTemplate2 = PrefManager.getNotiOrderLongTemplate2(context);
                tableFilter = PrefManager.getNotiOrderTable(context);
                prepareStartionFilter = PrefManager.getNotiOrderPrepareStation(context);
                voiceTemplate1 = PrefManager.getNotiOrderVoiceTemplate1(context);
                voiceTemplate2 = PrefManager.getNotiOrderVoiceTemplate2(context);
                voiceTemplate3 = PrefManager.getNotiOrderVoiceTemplate3(context);
            }

            // Both table names pass through TableInfo, so the old and new names are compared in
            // the same form.
            String tableNo = order.getTableNo();
            if (tableNo == null) tableNo = "";
            else {
                TableInfo tb = new TableInfo();
                tb.set(tableNo);
                tableNo = tb.getTableNo();
            }

            // Stays null when there is no previous order, which marks a new order below; an old
            // order without a table gives an empty string instead.
            String tableNo2 = null;
            if (orderOld != null) {
                tableNo2 = orderOld.getTableNo();
                if (tableNo2 == null) tableNo2 = "";
                else {
                    TableInfo tb = new TableInfo();
                    tb.set(tableNo2);
                    tableNo2 = tb.getTableNo();
                }
            }

            // Type 1 passes only new orders. Type 2 passes only progress or table changes of
            // existing orders, and type 3 only status or table changes. Type 4 passes new orders
            // and any of those changes; other types send nothing.
            switch (type) {
                case 1: // new order
                    if (orderOld != null) return;
                    break;
                case 2: // progress changed
                    if (orderOld == null) return;
                    if (tableNo.compareTo(tableNo2) == 0 && order.getStatusProgress() == orderOld.getStatusProgress())
                        return;
                    break;
                case 3: // status changed
                    if (orderOld == null) return;
                    if (tableNo.compareTo(tableNo2) == 0 && order.getStatus() == orderOld.getStatus())
                        return;
                    break;
                case 4: // any changes
                    if (orderOld != null && tableNo.compareTo(tableNo2) == 0 && order.getStatusProgress() == orderOld.getStatusProgress() && order.getStatus() == orderOld.getStatus())
                        return; // no change
                    break;
                default:
                    return;
            }

            // The filter is a comma-separated list compared after trimming. Matching either the
            // new or the old table lets moves into and out of a watched table through. Example:
            // filter "5, 7" and a move from 7 to 9 matches on the old table.
            if (!TextUtils.isEmpty(tableFilter)) {
                String[] tables = tableFilter.split(",");
                boolean found = false;
                for (String table: tables) {
                    if (table.trim().compareTo(tableNo) == 0 || (tableNo2 != null && table.trim().compareTo(tableNo2) == 0)) {
                        found = true;
                        break;
                    }
                }
                if (!found) return;
            }

            // Passes when the set holds -1, the order's department id, -2 for tables without
            // "[NPT]" in the name, or -3 for tables with it; otherwise nothing is sent.
            if (prepareStartionFilter.containsKey(-1L) ||
                    prepareStartionFilter.containsKey(order.getDepartmentId()) ||
                    (prepareStartionFilter.containsKey(-2L) && !tableNo.contains("[NPT]")) ||
                    (prepareStartionFilter.containsKey(-3L) && tableNo.contains("[NPT]"))
                ) {

                } else {
                    return;
                }

            String shortMsgTemplate;
            String longMsgTemplate;
            String voiceTemplate;
            int shortMsgTemplate_id;
            // New orders use template set 1 and id 0, updates use set 2 and id 1; the id goes to
            // the notifier along with the receipt number.
            if (orderOld == null) {
                shortMsgTemplate = shortMsgTemplate1;
                longMsgTemplate = longMsgTemplate1;
                voiceTemplate = voiceTemplate1;
                shortMsgTemplate_id = 0;
            } else {
                shortMsgTemplate = shortMsgTemplate2;
                longMsgTemplate = longMsgTemplate2;
                voiceTemplate = voiceTemplate2;
                shortMsgTemplate_id = 1;
            }

            // A changed table is shown as old >>> new, for example "7 >>> 9". This runs after the
            // filters, so they compared the plain names.
            if (tableNo != null && tableNo2 != null && tableNo.compareTo(tableNo2) != 0) {
                tableNo = tableNo2 + " >>> " + tableNo;
            }
            String shp = encodeMsg(order, shortMsgTemplate, tableNo);
            String lp = encodeMsg(order, longMsgTemplate, tableNo);
            String vp = encodeMsg(order, voiceTemplate, tableNo);

            if (lp != null) {
                // Sent when the text differs from the last one, or when ten seconds have passed
                // since it was last sent.
                if (lastlongMessage == null || lastlongMessage.compareTo(lp) != 0 || lastlongTimeStamp + NOTI_ALLOWANCE_SAME <= now) {
                    manager.getNoti().showNotificationOrder(order.getReceiptNo(), shortMsgTemplate_id, shp, lp);
                    Log.d(TAG, "short message: " + shp);
                    Log.d(TAG, "long message: " + lp);
                    lastlongTimeStamp = now;
                    lastlongMessage = lp;
                }
            }

            if (vp != null) {
                // Voice keeps its own last text and time, so a notification and its announcement
                // are throttled independently.
                if (lastVoiceMessage == null || lastVoiceMessage.compareTo(vp) != 0 || lastVoiceTimeStamp + NOTI_ALLOWANCE_SAME <= now) {
                    text2Speech(vp);
                    lastVoiceMessage = vp;
                    lastVoiceTimeStamp = now;

                    Log.d(TAG, "voice message: " + vp);
                }
            }

        } catch (Exception e) {
            // Any exception, including a null template or field inside encodeMsg, ends this
            // notification without affecting later calls.
            DishManager.eventError(TAG, "onNotiOrder has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

}
