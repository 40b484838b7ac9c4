/*
 * Handles text commands that list, view and edit category master entries, each addressed by its
 * position in the list returned by DishManager.getCategoryMaster. initalize builds a table of
 * editable tags once. Each tag maps to a Command holding a Process that reads or writes that
 * field, and "name" and "mode" share one anonymous processor that switches on the tag. process
 * dispatches on the action: promo_list pages ten entries at a time, promo_view shows the value of
 * every shown tag, and promo_edit changes one tag and then saves the whole list. Replies are plain
 * strings, and errors are returned as text.
 */
package com.peldetia.android.cafe.manager.process;

import com.peldetia.android.cafe.manager.TelegramManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.CategoryMaster;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PromoManager {

    TelegramManager telegramManager;
    DishManager manager;

    /**
     * Insertion-ordered once built, so showPromo lists name before mode. Stays null until
     * initalize runs.
     */
    HashMap<String, Command> itemCommandMap = null;

    public PromoManager(TelegramManager telegramManager, DishManager manager) {
        this.telegramManager = telegramManager;
        this.manager = manager;
        initalize();
    }


    /**
     * Synchronized and null-checked, so repeated calls build the table only once.
     */
    public synchronized void initalize() {

        if (itemCommandMap == null) {
            itemCommandMap = new LinkedHashMap<String, Command>();

            Process processor = new Process() {
                @Override
                public String read(CategoryMaster master, String action) {
                    // Unknown tags read as null, which showPromo prints as the text "null".
                    switch (action) {
                        case "name":
                            return master.getName(true);
                        case "mode":
                            // Maps the mode constant to the same words that update accepts; any
                            // other mode value reads as null.
                            switch (master.getMode()) {
                                case CategoryMaster.MODE.DISABLE:
                                    return "disable";
                                case CategoryMaster.MODE.ENABLE:
                                    return "enable";
                                case CategoryMaster.MODE.TIMED_MENU:
                                    return "timed";
                            }
                            return null;
                    }

                    return null;
                }

                @Override
                public boolean update(CategoryMaster master, String action, String value) {

                    // Returns true only when a field was set. An unknown tag, an unknown mode word
                    // or any exception from a setter gives false, so nothing is saved.
                    try {
                        switch (action) {
                            case "name":
                                master.setName(value);
                                return true;
                            case "mode":
                                // Mode words must match exactly, in lower case; "Enable" is
                                // rejected.
                                switch (value) {
                                    case "enable":
                                        master.setMode(CategoryMaster.MODE.ENABLE);
                                        return true;
                                    case "disable":
                                        master.setMode(CategoryMaster.MODE.DISABLE);
                                        return true;
                                    case "timed":
                                        master.setMode(CategoryMaster.MODE.TIMED_MENU);
                                        return true;
                                }
                                return false;
                        }
                    } catch (Exception ex) {
                        return false;
                    }
                    return false;
                }
            };

            // Both tags are shown in views, and each map key equals its Command tag.
            itemCommandMap.put("name", new Command("name", true, processor));
            itemCommandMap.put("mode", new Command("mode", true, processor));
        }
    }

    /**
     * Produces one "tag | value" line per shown tag, such as "mode | enable".
     */
    String showPromo(CategoryMaster master) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Command> entry : itemCommandMap.entrySet()) {
            Command listCmd = entry.getValue();
            String listTag = entry.getKey();
            if (listCmd.show) {
                text.append(listTag + " | " + listCmd.process.read(master, listTag) + "\n");
            }
        }
        return text.toString();
    }

    /**
     * The arguments arrive in command[1]; an unknown act yields an empty string.
     */
    public String process(final String act, String[] command) {
        StringBuilder text = new StringBuilder();

        switch (act) {
            case "promo_edit":
                try {
                    if (command.length > 1) {
                        // The limit of 3 keeps spaces in the value: "2 name Happy Hour Deal" gives
                        // index 2, tag "name" and value "Happy Hour Deal".
                        String[] cmd = command[1].split(" ", 3);
                        if (cmd.length < 3)
                            return "Invalid Input!";

                        int indexNo = Integer.parseInt(cmd[0]);
                        String tag = cmd[1];
                        String value = cmd[2];

                        List<CategoryMaster> categoryMaster = manager.getCategoryMaster();

                        // Indexes are zero-based, as printed by promo_list. A negative index fails
                        // in get and is reported by the catch below.
                        if (indexNo >= categoryMaster.size()) {
                            return "Invalid Index No";
                        }

                        Command cmdx = itemCommandMap.get(tag);
                        if (cmdx == null) {
                            return "Tag(" + tag + ") not found!";
                        }
                        // The edit is made on an element of the fetched list, and that whole list
                        // is then saved.
                        boolean update = cmdx.process.update(categoryMaster.get(indexNo), tag, value);
                        if (update) {
                            // Saving happens only after a successful update. If the save fails,
                            // the reply is just the error, with no view.
                            update = manager.saveCategoryMaster(categoryMaster);
                            if (!update) {
                                return "Error: failed to save promo!";
                            } else {
                                text.append("Promo has been updated:\n");
                                text.append(showPromo(categoryMaster.get(indexNo)));
                            }
                        } else {
                            text.append("Promo has failed to update");
                        }
                    } else
                        return "Missing Index No";


                } catch (Exception e) {
                    // Number-format and list-index errors end up here as reply text.
                    return "Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage();
                }

                break;
            case "promo_list":
                // The page argument is one-based: "2" gives page index 1, covering entries 10 to
                // 19.
                int pageNo = 0;
                if (command.length > 1) {
                    int page;
                    try {
                        page = Integer.parseInt(command[1]);
                    } catch (Exception ex) {
                        return "Invalid page no : " + command[1];
                    }
                    page--;
                    if (page < 0)
                        page = 0;
                    pageNo = page;
                }
                int offset = pageNo * 10;
                int limit = 10;

                int index = offset;
                List<CategoryMaster> promo = manager.getCategoryMaster();
                text.append("List Promo:");
                // Loops from the page offset and stops after ten entries. index keeps counting, so
                // after the loop index - offset is the number of entries listed.
                for (; index < promo.size(); index++) {
                    if (index >= offset + limit)
                        break;
                    CategoryMaster master = promo.get(index);
                    // Each row links to promo_view using the absolute zero-based index.
                    text.append("\n/promoView_" + index + " -");
                    // A mode value other than 0, 1 or 2 prints no label.
                    switch (master.getMode()) {
                        case 1:
                            text.append(" [enable] ");
                            break;
                        case 0:
                            text.append(" [disable] ");
                            break;
                        case 2:
                            text.append(" [timed] ");
                            break;
                    }
                    String name = master.getName(true);
                    // Names longer than 100 characters are cut to 100 characters plus "...".
                    if (name.length() > 100)
                        name = name.substring(0, 100) + "...";
                    text.append(name);
                }
                if (pageNo != 0)
                    text.append("\n/promoList_" + pageNo + " - << prev Page");
                // The next link appears whenever a full page of ten was listed, even if no more
                // entries follow.
                if (index - offset >= 10)
                    text.append("\n/promoList_" + (pageNo + 2) + " - next Page >>");
                break;
            case "promo_view":

                try {
                    if (command.length > 1) {
                        int indexNo = Integer.parseInt(command[1]);

                        List<CategoryMaster> categoryMasterList = manager.getCategoryMaster();
                        if (indexNo >= categoryMasterList.size()) {
                            return "Invalid Index No";
                        }

                        // Echoes the index text as typed, so the edit hint matches the user's
                        // input.
                        text.append("To Edit Promo : /promoEdit_" + command[1] + " Tag Value\n");
                        text.append("Tag | Value\n");
                        text.append(showPromo(categoryMasterList.get(indexNo)));

                    } else
                        return "Missing IndexNo";


                } catch (Exception e) {
                    return "Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage();
                }
                break;
        }
        return text.toString();
    }


    /**
     * Field accessor for a tag: read returns display text, and update reports whether the field
     * was set.
     */
    interface Process {
        String read(CategoryMaster item, String action);

        boolean update(CategoryMaster item, String action, String value);
    }

    /**
     * Entry in the tag table, holding the tag name, its Process and whether showPromo displays it.
     */
    class Command {
        String tag;
        Process process;
        boolean show;


        public Command(String tag, boolean show, Process process) {
            this.tag = tag;
            this.process = process;
            this.show = show;
        }
    }
}
