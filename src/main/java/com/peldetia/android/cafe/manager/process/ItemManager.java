/*
 * Answers the chat commands item_view, item_list and item_edit about dishes and returns reply text
 * that embeds links such as /itemView_ and /itemEdit_. A tag-keyed table of ItemCommand entries,
 * built once by initalizeItem, routes each tag to one shared ItemProcess that either reads a dish
 * field as text or parses text back into it. Category, prepare station and several option fields
 * are shown and edited as zero-based indexes into lists that checkCommad prints, so reads, option
 * lists and updates must keep the same list order. An edit is saved through DishManager only after
 * update reports success.
 */
package com.peldetia.android.cafe.manager.process;

import android.text.TextUtils;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.TelegramManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ItemManager {
    /**
     * read returns a field as text or null; update returns false to refuse a value, and the caller
     * then skips saving.
     */
    public interface ItemProcess{
        public String read(Dish dish, String tag);
        public boolean update(Dish dish, String tag, String value);
    }

    /**
     * Binds a process to a tag; show decides whether showItem lists the field, and lookups use the
     * map key rather than this tag field.
     */
    class ItemCommand{
        String tag;
        ItemProcess process;
        boolean show;

        public ItemCommand(String tag, boolean showInList, ItemProcess process){
            this.tag = tag;
            this.process = process;
            this.show = showInList;
        }
    }

    /**
     * Stays null until initalizeItem runs; a LinkedHashMap keeps insertion order, which is the row
     * order in showItem.
     */
    HashMap<String, ItemCommand> itemCommandMap = null;
    TelegramManager telegramManager;
    DishManager manager;

    public ItemManager(TelegramManager telegramManager, DishManager manager){
        this.telegramManager = telegramManager;
        this.manager = manager;
        initalizeItem();
    }

    /**
     * Synchronized with a null check so the table is built once, even though processItems calls
     * this on every command.
     */
    public synchronized void initalizeItem(){
        if (itemCommandMap == null) {
            itemCommandMap = new LinkedHashMap<>();
            // One anonymous process serves every tag by switching on the tag string; tags with no
            // case leave the result null.
            ItemProcess process = new ItemProcess() {
                @Override
                public String read(Dish item, String tag) {
                    String retValue = null;

                    switch (tag) {
                        case "name":
                            retValue = item.getName();
                            break;

                        case "category":
                            retValue = readCategory(item);
                            break;

                        case "sku":
                            retValue = item.getMasterItemCode();
                            break;

                        case "barcode":
                            retValue = item.getBarcode();
                            break;

                        case "desc":
                            retValue = item.getDescription();
                            break;

                        case "status":
                            retValue = Boolean.toString(item.isEnable());
                            break;

                        case "itemBgColor":
                            retValue = String.valueOf(item.getItemColor());
                            break;

                        case "displySequenceNo":
                            retValue = Long.toString(item.getOrder());
                            break;

                        case "modifier":
                            retValue = readModifier(item);
                            break;

                        case "prepareStation":
                            retValue = readPrepareStation(item);
                            break;

                        case "prepareInitialStatus":
                            // Stored status is shifted up by one so it lines up with the
                            // checkCommad option list, where index 0 means follow the master
                            // setting; a stored 2 reads as "3", "Cooking".
                            retValue = String.valueOf(item.getProgressStatus() + 1);
                            break;

                        case "sendOrderingPrinter":
                            retValue = String.valueOf(item.getPrintPrepare());
                            break;

                        case "weightConversion":
                            double vc = item.getWeightConversion();
                            // Formatting goes through the manager's doubleToString instead of
                            // Double.toString.
                            retValue = manager.doubleToString(vc);
                            break;

                        case "printReceipt":
                            retValue = String.valueOf(item.getPrintReceipt());
                            break;

                        case "memberRedemptValue":
                        {
                            double mprv = item.getMemberRedeempValue();
                            // A zero value leaves the result null.
                            if (mprv != 0) {
                                retValue = Double.toString(mprv);
                            }
                        }
                        break;

                        case "memberCategoryCode":
                            retValue = item.getMemberCategoryCode();
                            break;

                        case "memberRewardPercentagePoint":
                        {
                            double mrpp = item.getMemberRewardPointPercentage();
                            // A zero value leaves the result null.
                            if (mrpp != 0) {
                                retValue = Double.toString(mrpp);
                            }
                        }
                        break;

                        case "chefRecomanded":
                            retValue = String.valueOf(item.isChefRecommeded());
                            break;

                        case "stockNotification":
                            // Maps stored alerts -1, 0 and 100 to options 0, 1 and 2, the same
                            // indexes update accepts. Any other value reads as null.
                            if (item.getStockAlert() == Dish.STOCK_ALERT.OFF) {
                                retValue = "0";
                                break;

                            } else if (item.getStockAlert() == Dish.STOCK_ALERT.ON) {
                                retValue = "1";
                                break;

                            } else if (item.getStockAlert() == Dish.STOCK_ALERT.AUTO_OFF) {
                                retValue = "2";
                                break;
                            }
                            // any other value leaves the result null
                            break;

                        case "addOnItem":

                            // A non-zero preference reads "true" only when it equals
                            // SMS_ID_ADD_ON; a zero preference falls into openItem, whose own zero
                            // check leaves the result null.
                            if (item.getSmsDishIdPref() != 0){
                                if (item.getSmsDishIdPref() == Dish.SMS_ID_ADD_ON){
                                    retValue = "true";
                                }else{
                                    retValue = "false";
                                }
                                break;
                            }
                            // falls through

                        case "openItem":

                            // Here "true" means the preference equals SMS_ID_OPEN; a zero
                            // preference leaves the result null.
                            if (item.getSmsDishIdPref() != 0){
                                if (item.getSmsDishIdPref() == Dish.SMS_ID_OPEN){
                                    retValue = "true";
                                }else{
                                    retValue = "false";
                                }
                            }
                            break;
                    }
                    return retValue;
                }

                @Override
                public boolean update(Dish item, String tag, String value) {
                    // Any exception thrown while parsing or setting a value turns into a false
                    // result, so processItems does not save the dish.
                    try {
                        switch (tag) {
                            case "name":
                                item.setName(value);
                                break;

                            case "category":
                                return updateCategory(value, item);

                            case "sku":
                                item.setMasterItemCode(value);
                                break;

                            case "barcode":
                                item.setBarcode(value);
                                break;

                            case "desc":
                                item.setDescription(value);
                                break;

                            case "status":
                                // Boolean.parseBoolean is true only for "true" in any letter case;
                                // any other text sets the dish to disabled.
                                item.setEnable(Boolean.parseBoolean(value));
                                break;

                            case "itemBgColor":
                                item.setItemColor(Integer.parseInt(value));
                                break;

                            case "displySequenceNo":
                                // The display sequence cannot be edited; processItems reports this
                                // false result as "Read Only".
                                return false;

                            case "modifier":
                                return updateModifier(value, item);

                            case "memberCategoryCode":
                                item.setMemberCategoryCode(value);
                                break;

                            case "prepareStation":
                                return updatePrepareStation(value, item);

                            case "prepareInitialStatus":
                                // A comma list is refused, and the single value is shifted down by
                                // one to undo the offset applied in read; "3" stores 2, and ""
                                // fails in parseInt.
                                if (value.split(",").length < 2) {
                                    item.setProgressStatus(Integer.parseInt(value) - 1);
                                }else{
                                    return false;
                                }
                                break;

                            case "sendOrderingPrinter":
                                if (value.split(",").length < 2) {
                                    // Takes the index from the Off/On option list, 0 or 1.
                                    item.setPrintPrepare(Integer.parseInt(value));
                                }else{
                                    return false;
                                }
                                break;

                            case "weightConversion":
                                if (value.split(",").length < 2) {
                                    // Any exception from the manager's parser is caught by the
                                    // outer handler and refuses the update.
                                    item.setWeightConversion(manager.parseDoubleException(value));
                                }else{
                                    return false;
                                }
                                break;

                            case "printReceipt":
                                if (value.split(",").length < 2) {
                                    item.setPrintReceipt(Integer.parseInt(value));
                                } else{
                                    return false;
                                }
                                break;

                            case "memberRedemptValue":
                                try{
                                    // An unparsable redemption value resets it to 0 and still
                                    // counts as success; read then shows null.
                                    item.setMemberRedeempValue(Double.parseDouble(value));
                                }catch (Exception e){
                                    item.setMemberRedeempValue(0);
                                }
                                break;

                            case "memberRewardPercentagePoint":
                                try{
                                    // An unparsable reward percentage falls back to 100, not 0,
                                    // and still counts as success.
                                    item.setMemberRewardPointPercentage(Double.parseDouble(value));
                                }catch (Exception e){
                                    item.setMemberRewardPointPercentage(100);
                                }
                                break;

                            case "chefRecomanded":
                                item.setChefRecommeded(Boolean.parseBoolean(value));
                                break;

                            case "stockNotification":
                                // Only "0", "1" and "2" change the alert; any other text leaves it
                                // as it was, and update still returns true.
                                if (value.compareTo("0") == 0) {
                                    item.setStockAlert(Dish.STOCK_ALERT.OFF);

                                } else if (value.compareTo("1") == 0) {
                                    item.setStockAlert(Dish.STOCK_ALERT.ON);

                                } else if (value.compareTo("2") == 0) {
                                    item.setStockAlert(Dish.STOCK_ALERT.AUTO_OFF);
                                }
                                break;
                        }

                    }catch (Exception e){
                        return false;
                    }
                    return true;
                }
            };

            // Insertion order here sets the row order in showItem; every tag is registered with
            // show set to true.
            itemCommandMap.put("name", new ItemCommand("name", true, process));
            itemCommandMap.put("status", new ItemCommand("status", true, process));
            itemCommandMap.put("desc", new ItemCommand("desc", true, process));
            itemCommandMap.put("sku", new ItemCommand("sku", true, process));
            itemCommandMap.put("barcode", new ItemCommand("barcode", true, process));
            itemCommandMap.put("category", new ItemCommand("category", true, process));
            itemCommandMap.put("itemBgColor", new ItemCommand("itemBgColor", true, process));
            itemCommandMap.put("displySequenceNo", new ItemCommand("displySequenceNo", true, process));
            itemCommandMap.put("modifier", new ItemCommand("modifier", true, process));
            itemCommandMap.put("prepareStation", new ItemCommand("prepareStation", true, process));
            itemCommandMap.put("prepareInitialStatus", new ItemCommand("prepareInitialStatus", true, process));
            itemCommandMap.put("sendOrderingPrinter", new ItemCommand("sendOrderingPrinter", true, process));
            itemCommandMap.put("weightConversion", new ItemCommand("weightConversion", true, process));
            // The map key is "printReceipt" while the command's own tag is "PrintReceipt"; both
            // reading and lookups use the key.
            itemCommandMap.put("printReceipt", new ItemCommand("PrintReceipt", true, process));
            itemCommandMap.put("memberRedemptValue", new ItemCommand("memberRedemptValue", true, process));
            itemCommandMap.put("memberCategoryCode", new ItemCommand("memberCategoryCode", true, process));
            itemCommandMap.put("memberRewardPercentagePoint", new ItemCommand("memberRewardPercentagePoint", true, process));
            itemCommandMap.put("chefRecomanded", new ItemCommand("chefRecomanded", true, process));
            itemCommandMap.put("stockNotification", new ItemCommand("stockNotification", true, process));
            itemCommandMap.put("addOnItem", new ItemCommand("addOnItem", true, process));
            itemCommandMap.put("openItem", new ItemCommand("openItem", true, process));
        }
    }


    // Construct the screen message for item content
    String showItem(Dish item){
        StringBuilder sb = new StringBuilder();
        // Each row is "tag | value", and a null read appears as the text "null", e.g. "status |
        // true".
        for (Map.Entry<String, ItemCommand> entry : itemCommandMap.entrySet()){
            ItemCommand cmd = entry.getValue();
            String tag = entry.getKey();
            if (cmd.show){
                String val = cmd.process.read(item, tag);
                sb.append(tag + " | " + val + "\n");
            }
        }
        return sb.toString();
    }

    /**
     * The header is written only before the first option, so an empty list gives an empty string;
     * options Off and On for tag printReceipt give "/configEdit_printReceipt_0 : Off" and
     * "/configEdit_printReceipt_1 : On".
     */
    private String showOptionList(List<String> options, String tag){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < options.size(); i++){
            String val = String.valueOf(options.get(i));
            if (i == 0)
                sb.append("Select the " + tag + " index:");
            sb.append("\n/configEdit_" + tag + "_" + i + " : " + val);
        }
        return sb.toString();
    }

    /**
     * Builds the reply for an edit with no value: the option list whose positions are the indexes
     * update accepts for that tag, a hint for memberCategoryCode, or "Invalid Input!" for other
     * tags.
     */
    private String checkCommad(String tag) {

        switch (tag){
            case "prepareStation":
                List<Name> listDepartment = manager.departmentName.get();
                List<String> optionDepartment = new ArrayList<>();
                for (com.welnetia.sdk.data.Name name : listDepartment){
                    optionDepartment.add(name.getName());
                }
                return showOptionList(optionDepartment, tag);

            case "prepareInitialStatus":
                // Positions match the stored status plus one, so option 0 corresponds to a stored
                // -1.
                List<String> optionStatus = Arrays.asList("Follow the master setting (Setting -> Order Configure )",
                        "Waiting for confirmation",
                        "Waiting to be cooked",
                        "Cooking",
                        "Cooked and waiting for delivey. [Auto Deduct Inventory]",
                        "Delivering",
                        "Delivered");

                return showOptionList(optionStatus, tag);

            case "sendOrderingPrinter":
                List<String> optionSendOrdering = Arrays.asList("Off", "On");
                return showOptionList(optionSendOrdering, tag);

            case "stockNotification":
                List<String> optionStockNotification = Arrays.asList("Off Alert", "StockLow", "Inventory");

                return showOptionList(optionStockNotification, tag);

            case "modifier":
                List<com.welnetia.sdk.data.Name> listModifier = manager.modifierName.get();
                List<String> optionModifier = new ArrayList<>();

                for (com.welnetia.sdk.data.Name name : listModifier){
                    optionModifier.add(name.getName());
                }

                return showOptionList(optionModifier, tag);

            case "price":
                List<com.welnetia.sdk.data.Name> listPrice = manager.pricesName.get();
                List<String> optionName = new ArrayList<>();

                for (com.welnetia.sdk.data.Name name : listPrice){
                    optionName.add(name.getName());
                }

                return showOptionList(optionName, tag);

            case "category":
                List<com.welnetia.sdk.data.Name> listCategory = manager.categoryName.get();
                List<String> optionCategory = new ArrayList<>();

                for (com.welnetia.sdk.data.Name name : listCategory){
                    optionCategory.add(name.getName());
                }
                return showOptionList(optionCategory, tag);

            case "itemBgColor":

                // The colour choices come from the app's item_color string array resource.
                String[] items = manager.getContext().getResources().getStringArray(R.array.item_color);
                List<String> options = Arrays.asList(items);

                return showOptionList(options, tag);

            case "printReceipt":
                List<String> optionPrintReceipt = Arrays.asList("Off", "On");
                return showOptionList(optionPrintReceipt, tag);

            case "memberCategoryCode":
                StringBuilder sb_memberCode = new StringBuilder();
                sb_memberCode.append("Hint :\n");
                sb_memberCode.append("ITEM_REGISTER,ITEM_RENEW");

                return sb_memberCode.toString();


            default:
                return "Invalid Input!";
        }
    }

    /**
     * Dispatches on command with the argument text in cparam[1]; a non-null out replaces the
     * builder's text, and an unknown command returns an empty string.
     */
    public String processItems(String command, String[] cparam){
        StringBuilder sb = new StringBuilder();
        String out = null;

        // SAFE : make sure initialize is done earlier
        initalizeItem();

        switch(command){
            case "item_view":
            {
                try {
                    if (cparam.length > 1) {
                        // A non-numeric id, or any exception while building the view, is returned
                        // as the text of the reply.
                        long iid = Long.parseLong(cparam[1]);
                        Dish item = manager.getDish(iid);

                        // Tells the user the edit syntax, item id followed by tag and value.
                        out = "To Edit item : /itemEdit_" + cparam[1] + " Tag Value\n";

                        String value = showItem(item);
                        out += "Tag | Value\n" + value;

                    } else
                        out = "Missing Item No";

                } catch (Exception ee) {
                    out = "Encountered " + ee.getClass().getSimpleName() + ": " + ee.getMessage();
                }

                break;
            }
            case "item_list":
            {
                // zero-based page index
                int page = 0;
                int pageSize = 10;
                int startId = 0;
                int index = 0;
                String keyword = null;
                if (cparam.length > 1) {
                    try {
                        // Underscores become spaces, then the first token is a one-based page
                        // number and the rest is a search keyword; "2_green_tea" gives page 1,
                        // keyword "green tea" and startId 10.
                        String[] input = cparam[1].replace("_", " ").split(" ", 2);
                        page = Integer.parseInt(input[0]) - 1;
                        // Page "0" or a negative page is clamped to the first page.
                        if(page < 0){
                            page = 0;
                        }

                        // Check for the search keyword
                        if (input.length > 1)
                            keyword = input[1];

                    } catch (Exception e) {
                        out = "Invalid page no : " + cparam[1];
                        // Leaves the case with out already set, so the parse message is the whole
                        // reply.
                        break;
                    }
                    startId = page * pageSize;
                }

                if (TextUtils.isEmpty(keyword))
                    sb.append("List Items:");
                else
                    sb.append("Search for item with keyword: " + keyword);

                List<Dish> items = find(keyword);
                if (items.isEmpty())
                    sb.append("\nnot found!");

                int end = startId + pageSize;
                // Shows at most pageSize items from startId; index ends one past the last item
                // shown and is used below to decide on the next link.
                for (index = startId; (index < items.size() && index < end); index++) {
                    Dish item = items.get(index);
                    sb.append("\n/itemView_" + item.getId() + " -");
                    if (item.isEnable())
                        sb.append(" [E] ");
                    else
                        sb.append(" [D] ");


                    String name = item.getName();
                    // Names longer than 50 characters are cut to 50 and followed by "...".
                    if (name.length() > 50)
                        name = name.substring(0 , 50) + "...";
                    sb.append(name);
                }

                // Construct PREV and NEXT
                String keyword_command = "";
                if (!TextUtils.isEmpty(keyword))
                    keyword_command = "_" + keyword.replace(" ", "_");
                // The zero-based page equals the previous page's one-based number, and page+2 is
                // the next one; for page 1, the links are /itemList_1 and /itemList_3.
                if (page != 0)
                    sb.append("\n/itemList_" + (page)  + keyword_command + " - << prev Page");
                // The next link appears only when this page was filled to pageSize.
                if ((index - startId) >= pageSize)
                    sb.append("\n/itemList_" + (page+2) + keyword_command + " - next Page >>");

                break;
            }
            case "item_edit":
                // Editing is allowed when cloud sync mode is above zero or the menu is not locked;
                // otherwise the locked message is returned immediately.
                if (PrefManager.getMasterColudSyncMode(telegramManager.getContext()) > 0 ||
                        !PrefManager.isMenuLock(telegramManager.getContext()))
                {
                    try {
                        if (cparam.length > 1) {
                            // A limit of 3 keeps spaces inside the value; "12 category 0,2" gives
                            // id 12, tag "category" and value "0,2".
                            String[] tparam = cparam[1].split(" ", 3);
                            if (tparam.length < 3) {
                                // With only a tag given, the reply is that tag's option list; with
                                // no tag at all, tparam[1] throws and the catch below reports it.
                                return checkCommad(tparam[1]);
                            }

                            long iid = Long.parseLong(tparam[0]);
                            String tag = tparam[1];
                            String value = tparam[2];

                            Dish item = manager.getDish(iid);

                            // Process the command
                            ItemCommand cmd = itemCommandMap.get(tag);
                            if (cmd != null) {
                                if (cmd.process.update(item, tag, value)) {
                                    // The dish is saved only after update succeeds, and the reply
                                    // then shows the updated fields.
                                    manager.saveDish(item, false, false, true);
                                    sb.append("Item has been updated:\n");
                                    String values = showItem(item);
                                    sb.append(values);
                                }else{
                                    // The display sequence tag always refuses updates, so it gets
                                    // its own message.
                                    if (tag.compareTo("displySequenceNo") == 0){
                                        sb.append("Read Only");
                                    }else{
                                        sb.append("Item has failed to update");
                                    }

                                }

                            } else {
                                out = "Tag(" + tag + ") not found!";
                            }

                        }else{
                            out = "Missing Item No";
                        }

                    } catch (Exception ee) {
                        out = "Encountered " + ee.getClass().getSimpleName() + ": " + ee.getMessage();
                    }

                }else{
                    return "Menu Edit from the device is locked.";
                }
                break;
        }

        if (out == null) {
            out = sb.toString();
        }

        return out;
    }

    List<Dish> find(String keyword){
        // An empty keyword returns the manager's full list; otherwise the keyword is lowercased
        // once and Dish.match decides each item.
        List<Dish> items = manager.listDish();
        if (TextUtils.isEmpty(keyword))
            return items;

        List<Dish> matchedItems = new ArrayList<Dish>();
        String lc_keyword = keyword.toLowerCase();
        for (Dish item : items) {
            if (item.match(manager, lc_keyword))
                matchedItems.add(item);
        }

        return matchedItems;
    }

    private String readCategory(Dish item) {
        // Each category's printable name is compared with every option name, and matching
        // positions are joined with commas; a category matching option 2 reads "2".
        List<com.welnetia.sdk.data.Name> optionCategory = manager.categoryName.get();

        List<Category> itemCategory = item.getListCategories();
        StringBuilder category = new StringBuilder();

        CategoryName categoryName = CategoryName.getInstance(manager.getContext());

        // No categories gives null, while categories that match no option name give an empty
        // string.
        if (itemCategory == null || itemCategory.size() <= 0){
            return null;

        }else{
            for (int i = 0; i < itemCategory.size(); i++){
                String matchCategory = categoryName.getPrintableName(itemCategory.get(i).getId());
                for (int j = 0; j < optionCategory.size(); j++){
                    if (matchCategory.compareTo(optionCategory.get(j).getName()) == 0) {
                        // A comma goes before every index after the first one written.
                        if (category.length() > 0) {
                            category.append(",");
                        }
                        category.append(j);
                    }
                }
            }
        }
        return category.toString();
    }

    private String readPrepareStation(Dish item) {
        // Works like readCategory, but with department names, so a station at option 0 reads "0".
        List<Department> itemDepartment = item.getListDepartments();

        List<com.welnetia.sdk.data.Name> optionDepartment = manager.departmentName.get();
        DepartmentName departmentName = manager.departmentName;

        StringBuilder station = new StringBuilder();

        // No departments gives null, while departments that match no option name give an empty
        // string.
        if (itemDepartment == null || itemDepartment.size() <= 0){
            // Do not have department
            return null;

        }else{
            for (int i = 0; i < itemDepartment.size(); i++){
                String matchPrepareStation = departmentName.getPrintableName(itemDepartment.get(i).getId());
                for (int j = 0; j < optionDepartment.size(); j++){
                    if (matchPrepareStation.compareTo(optionDepartment.get(j).getName()) == 0) {
                        if (station.length() > 0) {
                            station.append(",");
                        }
                        station.append(j);
                    }
                }
            }
        }
        return station.toString();
    }

    private String readModifier(Dish item){
        // Only a positive modifier index is looked up; the result is the modifier's name, not its
        // list position.
        int id = item.getModifierIndex();
        if (id > 0 && manager != null && manager.modifierName != null){
            com.welnetia.sdk.data.Name modifier = manager.modifierName.findName(item.getModifierIndex());
            if (modifier != null){
                return modifier.getName();
            }
        }
        return null;
    }

    private boolean updateCategory(String value, Dish item) {
        // Each entry is trimmed and matched against the list indexes as text; an entry that
        // matches nothing refuses the whole value.
        String[] temp = value.split(",");
        List<com.welnetia.sdk.data.Name> category = manager.categoryName.get();
        // A value of only commas splits into no entries, so the categories stay unchanged and the
        // method still returns true.
        if (temp.length > 0) {
            List<Category> newCategories = new ArrayList<>();

            for (int i = 0; i < temp.length; i++) {
                for (int j = 0; j < category.size(); j++) {
                    String matchCategory = String.valueOf(temp[i]).trim();
                    if (matchCategory.compareTo(String.valueOf(j)) == 0) {
                        newCategories.add(new Category(category.get(j).getId()));
                        break;
                    }
                }
            }
            if (newCategories.size() != temp.length) {
                return false;
            }
            // Existing categories are replaced only once every entry has matched.
            item.getListCategories().clear();
            for (Category newCategory : newCategories) {
                item.addCategory(newCategory);
            }
        }
        return true;
    }

    private boolean updatePrepareStation(String value, Dish item) {
        String[] temp = value.split(",");
        List<com.welnetia.sdk.data.Name> department = manager.departmentName.get();

        // Only a single index is accepted; any comma list is refused.
        if (temp.length >= 2){
            return false;

        }else{
            // Unlike in updateCategory, the old stations are cleared before matching, and entries
            // are not trimmed, so an unmatched index leaves no station and still returns true.
            item.getListDepartments().clear();

            for (int i = 0; i < temp.length; i++) {
                for (int j = 0; j < department.size(); j++) {
                    String matchDepartment = String.valueOf(temp[i]);
                    if (matchDepartment.compareTo(String.valueOf(j)) == 0) {
                        Department newDepartment = new Department(department.get(j).getId());
                        item.addDepartment(newDepartment);
                        break;
                    }
                }
            }
        }
        return true;
    }

    private boolean updateModifier(String value, Dish item){

        // A comma list is refused before any lookup.
        String[] temp = value.split(",");
        if (temp.length < 2){
            // The value is taken as an index into the option list, or else looked up as a
            // modifier name. A value that matches neither is refused.
            com.welnetia.sdk.data.Name modifier = null;
            List<com.welnetia.sdk.data.Name> listModifier = manager.modifierName.get();
            // "1" with three modifiers picks list position 1, while "12" is looked up as a
            // modifier name; a digit string too long for int throws, and update turns that into
            // false.
            if (value.matches("\\d+") && Integer.parseInt(value) < listModifier.size()) {
                modifier = listModifier.get(Integer.parseInt(value));
            } else {
                modifier = manager.modifierName.findId(value);
            }
            // Only a modifier with a positive id is stored, matching readModifier's positive-index
            // check.
            if (modifier != null && modifier.getId() > 0){
                item.setModifierIndex((int)modifier.getId());
                return true;
            }
            return false;
        }else{
            return false;
        }
    }

    private boolean updatePriceName(String value, Dish item){
        if (manager != null && manager.pricesName != null){
            com.welnetia.sdk.data.Name price = manager.pricesName.findId(value);
            if (price != null){
                item.addPrice(new Price(price.getId(), manager.parseDouble(value)));
            }
        }
        return false;
    }
}
