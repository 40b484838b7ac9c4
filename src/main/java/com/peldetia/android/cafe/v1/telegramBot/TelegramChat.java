/*
 * Keeps a list of Telegram chats, each a chat ID with a user name, as one Gson JSON array in the
 * private "TelegramChat" preferences under the key "saveTelegramUser". Saving an entry reads the
 * whole list, drops entries with the same chat ID, appends the entry and writes the list back. The
 * static lookups each reread and parse the stored list on every call.
 */
package com.peldetia.android.cafe.v1.telegramBot;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TelegramChat {

    private String chatID;
    private String userName;

    public TelegramChat(String chatID, String userName) {
        this.chatID = chatID;
        this.userName = userName;
    }


    /**
     * Works as insert-or-replace keyed on chatID, and a replaced entry moves to the end. If chatID
     * is empty, filter matches nothing, so repeated saves add duplicates.
     */
    public void saveTelegramUser(Context context) {
        SharedPreferences.Editor save = context.getSharedPreferences("TelegramChat", Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        ArrayList<TelegramChat> allTelegramsChats = getAllTelegramUser(context);
        List<TelegramChat> telegramChatListFilter = filter(allTelegramsChats, chatID);
        for (TelegramChat f : telegramChatListFilter)
            allTelegramsChats.remove(f);
        allTelegramsChats.add(this);
        save.putString("saveTelegramUser", gson.toJson(allTelegramsChats));
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // list for the next read.
        save.apply();

    }

    public static ArrayList<TelegramChat> getAllTelegramUser(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("TelegramChat", Context.MODE_PRIVATE);

        if (preferences.contains("saveTelegramUser")) {
            Gson gson = new Gson();
            Type typeOfObjectsList = new TypeToken<ArrayList<TelegramChat>>() {
            }.getType();
            // A missing key and an empty string both lead to a new empty list, so this path never
            // hands back null.
            if (!TextUtils.isEmpty(preferences.getString("saveTelegramUser", "")))
                return gson.fromJson(preferences.getString("saveTelegramUser", ""), typeOfObjectsList);
        }
        return new ArrayList<>();
    }

    public static List<String> getTelegramUserByName(Context context) {
        List<String> list = new ArrayList<>();
        ArrayList<TelegramChat> telegramChats = getAllTelegramUser(context);
        for (TelegramChat t : telegramChats)
            list.add(t.userName);
        return list;
    }

    public static String getChatIdByName(Context context, String name) {
        ArrayList<TelegramChat> telegramChats = getAllTelegramUser(context);
        // The first entry whose userName equals name exactly wins; null is returned when none
        // matches.
        for (TelegramChat t : telegramChats)
            if ((t.userName.compareTo(name) == 0))
                return t.chatID;
        return null;
    }

    public static List<TelegramChat> filter(List<TelegramChat> list, String id) {
        List<TelegramChat> items = new ArrayList<>();
        // A null list or an empty id gives an empty result instead of matching anything.
        if (list != null && !TextUtils.isEmpty(id))
            for (TelegramChat item : list)
                if (item.chatID.compareTo(id) == 0)
                    items.add(item);
        return items;
    }
}
