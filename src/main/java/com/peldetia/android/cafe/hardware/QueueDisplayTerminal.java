/*
 * Turns kitchen order groups into HTML or JSON queue pages and pushes them to a remote queue
 * display through a background worker thread. The queue and getQueueFormat methods split order
 * groups into preparing and collection lists, or into department columns. Table builders render
 * those lists and spill any numbers that do not fit into a shared pending buffer, which the footer
 * then shows. send() starts the worker on first use through start(), which parses the display
 * setting, and afterwards hands over only the latest text through the message field and the isBusy
 * monitor. The worker writes each message through a socket client or an HTTP post client and sends
 * an end marker once stop() sets the exit flag.
 */
package com.peldetia.android.cafe.hardware;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.peldetia.android.cafe.adapter.ProgressItemAdapter;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.Text2Voice;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.network.CustomerDisplay.IntefaceDisplayTerminal;
import com.welnetia.sdk.network.CustomerDisplay.MessageClient;
import com.welnetia.sdk.setting.PrefManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caller threads and the worker share mMessageClient, thread, message and mMessageClientExit as
 * plain fields; only the message handover itself happens under the isBusy lock.
 */
public  class QueueDisplayTerminal implements IntefaceDisplayTerminal {
    /**
     * Suffix that switches both transport and format: when tableStyle ends with it, start() uses
     * MessagePost with tableStyle as the path, and format() emits JSON instead of HTML.
     */
    static final String POST_UPDATE = "api";
    /**
     * Marker the worker sends before leaving its loop; send() also substitutes it for an empty
     * message while a client exists.
     */
    static final String MSG_END = ".end";
    MessageClient mMessageClient = null;
    /**
     * Serves as the monitor the worker waits on and as the "message pending" flag. Because the
     * worker waits only while the flag is false, a notify that arrives before the worker reaches
     * wait() is not lost.
     */
    AtomicBoolean isBusy = new AtomicBoolean(false);
    /**
     * Latest text for the worker. A newer send() overwrites it before the worker reads it, so only
     * the most recent page is delivered.
     */
    String message = null;
    Thread thread = null;
    String address = null;
    Context context;
    /**
     * Set by stop(); the worker checks it after each wake-up, then sends MSG_END and ends.
     */
    boolean mMessageClientExit = false;

    /**
     * Cells per row in each queue table, taken from the third setting field when it parses.
     */
    int numCol = 2;
    /**
     * Rows per table. Zero or below means no limit, so every item gets a cell and nothing spills
     * into pending.
     */
    int numRow = -1;

    /**
     * Stylesheet written into the head only by formatCSS; the first style field of the setting
     * replaces it.
     */
    String css = "#main { border-collapse: collapse; width: 100%; }\n" +
            "\n" +
            "#main td { border: 1px solid #ddd; vertical-align: top; width: 50%; }\n" +
            "\n" +
            "#sub1, #sub2 { border-collapse: collapse; width: 100%; }\n" +
            "\n" +
            "#sub1 td, #sub1 th, #sub2 td, #sub2 th { padding: 8px; border: none; }\n" +
            "\n" +
            "#sub1 tr, #sub2 tr { vertical-align: top; text-align: center; }\n" +
            "\n" +
            "#sub1 tr:nth-child(even){background-color: #f2f2f2;} #sub2 tr:nth-child(even){background-color: #f2f2f2;}\n" +
            "\n" +
            "#sub1 th, #sub2 th { padding-top: 12px; padding-bottom: 12px; text-align: center; background-color: #4CAF50; color: white; }";

    /**
     * HTML prefix written before the tables. When it ends with POST_UPDATE it is instead the HTTP
     * path for MessagePost and the switch to JSON output.
     */
    String tableStyle = "<body BGCOLOR=\"BLACK\" TEXT=\"WHITE\" ><font>";
    /**
     * Attribute text inserted verbatim into each table header cell.
     */
    String headerStyle = "";
    /**
     * Optional HTML appended after the tables, with #PENDING# replaced by the overflow list.
     */
    String footerTemplate = null;
    /**
     * Collects the queue numbers that did not fit into a table. Each page builder replaces it
     * before building, so the footer lists only that page's overflow.
     */
    StringBuilder pending = new StringBuilder();
    DishManager manager = null;
    Text2Voice voiceManager = null;

    /**
     * Takes the voice manager from the dish manager, clears its queue, then puts the connection
     * fields into their idle state. No thread starts until the first send().
     */
    public QueueDisplayTerminal(Context context,DishManager dishManager) {
        super();

        this.context = context;
        this.manager = dishManager;
        this.voiceManager = dishManager.voiceManager;
        voiceManager.resetQueue();
        reset();
    }

    /**
     * Reads the display setting, fills the layout and style fields from it, and starts the worker
     * thread. Returns false only when no worker could be started, and send() then drops its
     * message.
     */
    @Override
    public boolean start() {
        // A live client means a worker is already running.
        if (null != mMessageClient)
            return true;
        // With no setting, true is returned without starting a thread; send() checks the setting
        // itself before calling here.
        if (TextUtils.isEmpty(PrefManager.getQueueDisplay(context))) {
           return true;
        }
        mMessageClientExit = false;

        // Setting format: address:port:cols,rows:style,header,footer
        String[] ad_port = PrefManager.getQueueDisplay(context).split(":", 4);
        // The split above stops at four parts, so the style field may itself contain colons, as
        // CSS does. A missing or unparsable port leaves 2054.
        int port = 2054;
        if (ad_port.length > 1) {
            try {
                port = Integer.parseInt(ad_port[1]);
            }catch (Exception e){}
        }

        //Check the third item from settings textbox
        if (ad_port.length > 2) {
            // A third field "3,4" sets numCol to 3 and numRow to 4, while "3" alone sets only
            // numCol. A bad column number leaves both unchanged, and a bad row number keeps the
            // numCol already set.
            try {
                //First and sencod number use to define the Cols and Rows number.
                String [] colInfo = ad_port[2].trim().split(",");
                numCol = Integer.parseInt(colInfo[0].trim());
                if (colInfo.length > 1)
                    numRow = Integer.parseInt(colInfo[1].trim());
            }catch (Exception e){
                //Ignore parameters if wrong.
            }

        }
        if (ad_port.length > 3) {
          //Check the fourth item from settings textbox
            String[] styleDefn = ad_port[3].trim().split(",", 3);
            // The style field splits into at most three parts, so the footer may contain commas:
            // "x,y,z,w" gives the footer "z,w".
            if (null != styleDefn) {
                if (styleDefn.length >= 1) {
                    // The first part replaces both css and tableStyle.
                    css = styleDefn[0].trim();
                    tableStyle = styleDefn[0].trim();
                }
                if (styleDefn.length >= 2) {
                    headerStyle = styleDefn[1].trim();
                }
                if (styleDefn.length >= 3) {
                        footerTemplate = styleDefn[2].trim();
                }

            }
        }

        address = ad_port[0];

        // In HTTP mode any non-empty address starts a worker with tableStyle as the post path.
        // Otherwise a socket worker starts unless the address is empty or begins with the loopback
        // prefix.
        if (!TextUtils.isEmpty(tableStyle) && tableStyle.endsWith(POST_UPDATE) && !TextUtils.isEmpty(address)) {
            thread = new Thread(new Task(ad_port[0], port, tableStyle));
            thread.start();
            return true;
        } else {
            if (!TextUtils.isEmpty(address) && !address.startsWith("127.0.0.1")) {
                thread = new Thread(new Task(ad_port[0], port, null));
                thread.start();
                return true;
            }
        }

        return  false;
    }

    /**
     * Restores the state before start(): no client, no thread, no pending message and the exit
     * flag cleared, with a new isBusy object.
     */
    @Override
    public void reset() {
        mMessageClient = null;
        isBusy = new AtomicBoolean(false);
        message = null;
        thread = null;
        mMessageClientExit = false;
    }

    /**
     * Acts only while a client exists. Setting isBusy and notifying wakes the worker even without
     * a new message, so it sees the exit flag, sends MSG_END and ends. The worker keeps its own
     * client reference, so clearing the field here does not cut the final send.
     */
    @Override
    public void stop() {
        if (null != mMessageClient) {
            mMessageClient = null;
            mMessageClientExit = true;
            thread = null;
            message = null;
            synchronized (isBusy) {
                isBusy.set(true);
                isBusy.notify();
            }
        }
    }

    @Override
    public void send(Order order) {

    }

    /**
     * Orders details by modified time; with asc false the newest come first.
     */
    class OrderSortByLastModified implements Comparator<OrderDetail> {
        boolean asc = false;

        public OrderSortByLastModified(boolean asc) {
            this.asc = asc;
        }

        @Override
        public int compare(OrderDetail o1, OrderDetail o2) {
            Long l1 = new Long(o1.getModifiedTime());
            Long l2 = new Long(o2.getModifiedTime());
            if (asc)
                return l1.compareTo(l2);
            else
                return l2.compareTo(l1);
        }
    }

    /**
     * Applies the same ordering to groups; holdFire switches the key from lastModified to
     * lastFireTime.
     */
    class GroupOrderSortByLastModified implements Comparator<GroupOrderDetail> {
        boolean asc = false;
        boolean holdFire = false;

        public GroupOrderSortByLastModified(boolean asc, boolean holdFire) {
            this.asc = asc;
            this.holdFire = holdFire;
        }

        @Override
        public int compare(GroupOrderDetail o1, GroupOrderDetail o2) {
            Long l1, l2;
            if( holdFire){
                l1 = new Long(o1.lastFireTime);
                l2 = new Long(o2.lastFireTime);
            }
            else{
                l1 = new Long(o1.lastModified);
                l2 = new Long(o2.lastModified);
            }
            if (asc)
                return l1.compareTo(l2);
            else
                return l2.compareTo(l1);
        }
    }

    /**
     * Builds one HTML table of queue numbers with colCount cells per row. With rowCount above zero
     * it holds rowCount*colCount cells: 2 columns, 3 rows and 8 numbers show 6 and send 2 to
     * pending. Otherwise every number is shown and the last row is padded, so 5 numbers in 2
     * columns give 3 rows with one empty cell.
     */
    String addTable(String id, String text, ArrayList<Long> listReceipNo,int colCount,int rowCount) {
        StringBuilder sb = new StringBuilder();


        // Integer percentage per column: 3 columns give 33. A colCount of zero makes this division
        // throw ArithmeticException.
        int colSize = 100/colCount;
        sb.append("<table class='table2' valign=\"top\" id=\"" + id + "\" style=\"width:100%\">");
        sb.append("<tr><th class='tableheader' " + headerStyle + " align=\"center\" colspan=\"" + Integer.toString(colCount) + "\">" + text + "</th></tr>");
        int j = 0;
        int maxItem = listReceipNo.size();
        if( rowCount > 0 )
         maxItem = rowCount*colCount;
        for (;j< maxItem;) {
            sb.append("<tr>");
            for(int k =0;k<colCount;k++) {
                sb.append("<td  class='tablecontent' align=\"center\""+ " style=\"width:" + colSize + "%\">" + ((j < listReceipNo.size()) ? manager.formatQueueNo(listReceipNo.get(j)) : "&nbsp") + "</td>");
                j++;
            }
            sb.append("</tr>");
        }
        sb.append("</table>");

        // Items that do not fit into the table are listed in the footer
        if (j < listReceipNo.size()) {
            for (int i = j; i < listReceipNo.size(); i++) {
                // Only the first overflow entry gets a table label. If another table already wrote
                // to pending, these numbers follow after a comma without their own label.
                if (0 != pending.length()) {
                    pending.append(", ");
                } else {
                    pending.append(text + ": ");
                }
                pending.append(manager.formatQueueNo(listReceipNo.get(i)));
            }
        }

        return sb.toString();
    }

    /**
     * Builds a full page with the css field as stylesheet. For state zero or below it places two
     * tables side by side; otherwise it builds one table labelled with the state's short name and
     * twice the columns.
     */
    private String formatCSS(ArrayList<Long> cookingList, ArrayList<Long> deliveringList, int state) {
        pending = new StringBuilder();

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><style>");
        if (!TextUtils.isEmpty(css)) {
            sb.append(css);
        }
        sb.append("</style></head><body>");
        if (state <= 0) {
            sb.append("<table class='table1' width=\"0\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\" id=\"main\" style=\"width:100%\"><tr><td style=\"width:50%\" valign=\"top\">");
            sb.append(addTable("sub1", "Preparing", cookingList, numCol, numRow));
            sb.append("</td><td style=\"width:50%\" valign=\"top\">");
            sb.append(addTable("sub2", "Collection", deliveringList, numCol, numRow));
            sb.append("</td></tr></table>");
        } else {
            sb.append(addTable("sub1", OrderDetail.convertStatusToShortString(state), cookingList, numCol*2, numRow));
        }
        if (!TextUtils.isEmpty(footerTemplate)) {
            sb.append(footerTemplate.replace("#PENDING#", pending.toString()));
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    String getQueueNo(GroupOrderDetail od) {
        return od.getQueue(manager);
    }

    /**
     * Works out the number shown for one order. It uses the table note when the note is not empty
     * and either the table number contains one of the two order-table markers or the agent code is
     * one of three fixed codes. Otherwise it uses the receipt number formatted by the manager.
     */
    public static String getQueue( DishManager manager,OrderDetail od){
        String queueNo = od.getTableNo();
        TableInfo tableInfo = new TableInfo();
        tableInfo.setContent(queueNo);
        String agentCode = od.getAgentCode();

        // A null agent code becomes empty, so the comparisons below cannot throw.
        if( agentCode == null)
            agentCode = "";

        if ((tableInfo.getTableNo().contains(Order.TABLE_FOR_BOTTY)
                || tableInfo.getTableNo().contains(Order.TABLE_FOR_QR)
                || (agentCode.compareTo("grabfood") == 0)
                || (agentCode.compareTo("web") ==0)
                || (agentCode.compareTo("gpay") ==0))
                && !TextUtils.isEmpty(tableInfo.getTableNote()))
            return tableInfo.getTableNote();
        else
            return manager.formatQueueNo(od.getReceiptNo());
    }

    /**
     * Works like addTable but for OrderDetail items, with HTML-encoded numbers from getQueue. Cell
     * classes carry row_ with the running item index and col_ counted from zero, so CSS can style
     * single cells.
     */
    String addTableByOrder(String text, List<OrderDetail> listReceipNo,int colCount,int rowCount, String classStype) {
        StringBuilder sb = new StringBuilder();

        int colSize = 100/colCount;
        sb.append("<table class=\""+classStype+"\" style=\"width:100%\"><tr>");
        sb.append("<th class=\""+classStype+" th\" align=\"center\" " + headerStyle + " colspan=\"" + Integer.toString(colCount) + "\">" + text + "</th></tr>");
        // A null list gives a table with only its header.
        if( listReceipNo != null) {
            int i = 0;
            int maxItem = listReceipNo.size();
            if (rowCount > 0)
                maxItem = rowCount * colCount;
            // Sorts the caller's list in place, newest modified first, so the latest orders take
            // the visible cells and older ones spill into pending.
            Collections.sort(listReceipNo, new OrderSortByLastModified(false));
            for (i = 0; i < maxItem; ) {
                sb.append("<tr>");
                for (int k = 0; k < colCount; k++) {
                    String queueNo = "&nbsp;";
                    if (i < listReceipNo.size()) {
                        queueNo = TextUtils.htmlEncode(getQueue(manager,listReceipNo.get(i)));
                    }
                    sb.append("<td class=\""+classStype+ " row_"+i+" col_"+k+" \" align=\"center\"" + " style=\"width:" + Integer.toString(colSize) + "%\">" + queueNo + "</td>");
                    i++;
                }
                sb.append("</tr>");
            }
            if (i < listReceipNo.size()) {
                for (i = i; i < listReceipNo.size(); i++) {
                    if (0 != pending.length()) {
                        pending.append(", ");
                    } else {
                        pending.append(text + ": ");
                    }
                    pending.append(TextUtils.htmlEncode(getQueue(manager,listReceipNo.get(i))));
                }
            }
        }
        sb.append("</table>");

        return sb.toString();
    }
    /**
     * Renders order groups newest first by lastModified, with numbers from
     * GroupOrderDetail.getQueue. Here row_ is the row counter and col_ counts from 1, unlike
     * addTableByOrder. Padding and overflow follow the same rules as the other table builders.
     */
    String addTable(String text, List<GroupOrderDetail> listAllOrderQueue,int colCount,int rowCount, String classStype) {
        StringBuilder sb = new StringBuilder();

        int colSize = 100/colCount;
        sb.append("<table class=\""+classStype+"\" style=\"width:100%\"><tr>");
        sb.append("<th class=\"tableheader " + classStype + "\" align=\"center\" " + headerStyle + " colspan=\"" + Integer.toString(colCount) + "\">" + text + "</th></tr>");
        if( listAllOrderQueue != null) {
            int i = 0;
            int row = 0;
            int maxItem = listAllOrderQueue.size();
            if( rowCount > 0 )
                maxItem = rowCount*colCount;
            // Reorders the caller's list in place.
            Collections.sort(listAllOrderQueue,new GroupOrderSortByLastModified(false, false));
            while (i < maxItem) {
                sb.append("<tr>");
                for(int k =0;k<colCount;k++) {
                    String queueNo = "&nbsp;";
                    if (i < listAllOrderQueue.size()) {
                        queueNo = TextUtils.htmlEncode(getQueueNo(listAllOrderQueue.get(i)));
                    }
                    sb.append("<td class=\"tablecontent "+classStype+ " row_"+row+" col_"+(k+1)+"\" style=\"text-align:center;width:" + Integer.toString(colSize) + "%\">" + queueNo + "</td>");
                    i++;
                }
                row++;
                sb.append("</tr>");
            }
            if (i < listAllOrderQueue.size()) {
                for (i = i; i < listAllOrderQueue.size(); i++) {
                    if (0 != pending.length()) {
                        pending.append(", ");
                    } else {
                        pending.append(text + ": ");
                    }
                    pending.append(TextUtils.htmlEncode(getQueueNo(listAllOrderQueue.get(i))));
                }
            }
        }
        sb.append("</table>");

        return sb.toString();
    }

    /**
     * Passes empty=true, so a page is built even when no order qualifies, which lets the display
     * clear. Null comes back only when the display setting is missing.
     */
    @Override
    public void queue(List<GroupOrderDetail> results, int state) {
        String message = getQueueFormat(results, state, true,false);
        if (null != message) {
            send(message);
        }
    }

    /**
     * Forwards text that was already formatted, without any layout step.
     */
    @Override
    public void queue(String message) {
        if (null != message) {
            send(message);
        }
    }
    /**
     * Builds one group per non-null department, keyed by id, and fills it with the non-cancelled
     * details whose department id matches. Details of unknown departments are dropped. When the
     * list holds no usable department, a single unnamed group takes every non-cancelled detail.
     */
    public List<GroupByDepartment> groupByDepartment(List<GroupOrderDetail> mAllOrderQueue, List<Name> listDept){
        GroupByDepartment gbdEmpty = null;
        HashMap<Long, GroupByDepartment> groupList = new HashMap<Long, GroupByDepartment>();
        int anyDepartmentCount = 0;
        for (Name department : listDept) {
            if( department == null) continue;
            GroupByDepartment gbd = new GroupByDepartment(department);
            groupList.put(department.getId(), gbd);
            anyDepartmentCount++;
        }
        if (anyDepartmentCount == 0) {
            Name department = new Name("");
            gbdEmpty = new GroupByDepartment(department);
            groupList.put(department.getId(), gbdEmpty);
        }
        if( mAllOrderQueue != null)
            for(GroupOrderDetail od : mAllOrderQueue){
                for(OrderDetail orderDetail : od.lOrderDetail){
                    if( orderDetail.getStatus() == OrderDetail.STATUS.CANCEL)
                        continue;
                    if( gbdEmpty!= null)
                        gbdEmpty.add(orderDetail);
                    else {
                        GroupByDepartment gbd = groupList.get(orderDetail.getDepartmentId());
                        if (gbd != null)
                            gbd.add(orderDetail);
                    }
                }
            }

        // Sorts groups by department name with String.compareTo, so the order is case-sensitive.
        List<GroupByDepartment> sorted = new ArrayList<GroupByDepartment>(groupList.values());
        Collections.sort(sorted, new Comparator<GroupByDepartment>() {
            @Override
            public int compare(GroupByDepartment lhs, GroupByDepartment rhs) {
                if (lhs == null || rhs == null)
                    return 0;
                return lhs.department.getName().compareTo(rhs.department.getName());

            }
        });
        return sorted;
    }
    /**
     * With groupMode 0, renders every department as a column through format(). Any other mode
     * renders the given orders under the department named department_name, laid out like the
     * state-based page.
     */
    public String getQueueFormatBySingleDEPARTMENT(List<GroupOrderDetail> mAllOrderQueue, String department_name, int state,int groupMode,List<com.welnetia.sdk.data.Name> listDept) {

        if( groupMode == 0) {
            GroupByDepartment gbdEmpty = null;
            HashMap<Long, GroupByDepartment> groupList = new HashMap<Long, GroupByDepartment>();
            for (Name department : listDept) {
                // A null entry adds an unnamed group. From then on gbdEmpty is set, and every
                // later non-cancelled detail goes into it.
                if (department != null) {
                    GroupByDepartment gbd = new GroupByDepartment(department);
                    groupList.put(department.getId(), gbd);
                } else {
                    Name emptyDepartment = new Name("");
                    gbdEmpty = new GroupByDepartment(emptyDepartment);
                    groupList.put(emptyDepartment.getId(), gbdEmpty);
                }
                // The order scan runs once for each department entry. GroupByDepartment.add
                // ignores receipt numbers it already holds, so repeat scans add no duplicates.
                if (mAllOrderQueue != null)
                    for (GroupOrderDetail od : mAllOrderQueue) {
                        for (OrderDetail orderDetail : od.lOrderDetail) {
                            if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL)
                                continue;
                            if (gbdEmpty != null)
                                gbdEmpty.add(orderDetail);
                            else {
                                // Department names with a "[T:...]" suffix filter by table number
                                if(OrderDetail.checkFilterByTable(department.getName())){
                                     GroupByDepartment gbd = groupList.get(department.getId());
                                     // For a name such as "Bar[T:5-9]", the text after "[T:" is
                                     // "5-9]"; removing the last character leaves "5-9" for the
                                     // isValid check against the group's table info.
                                     String tableno = department.getName().split("\\[T:")[1];
                                     tableno = tableno.substring(0,tableno.length()-1);
                                     //check valid
                                    if( ProgressItemAdapter.isValid( tableno ,od.tableInfo.toString()))
                                        gbd.add(orderDetail);
                                }
                                else {
                                    // Without a table filter, the detail goes to the group of its
                                    // own department id, if one exists.
                                    GroupByDepartment gbd = groupList.get(orderDetail.getDepartmentId());
                                    if (gbd != null)
                                        gbd.add(orderDetail);
                                }
                            }
                        }
                    }
            }

            List<GroupByDepartment> sorted = new ArrayList<GroupByDepartment>(groupList.values());
            Collections.sort(sorted, new Comparator<GroupByDepartment>() {
                @Override
                public int compare(GroupByDepartment lhs, GroupByDepartment rhs) {
                    if (lhs == null || rhs == null)
                        return 0;
                    return lhs.department.getName().compareTo(rhs.department.getName());

                }
            });
            // format() divides by the group count, so this path needs at least one department
            // entry.
            return format(sorted);
        }

        // Keeps the last department whose name equals department_name exactly; name stays null
        // when none matches.
        String name = null;
        for(Name d : manager.departmentName.get()){
            if( d.getName().compareTo(department_name) == 0){
                name = d.getName();
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html>");
        // In HTTP mode the style is a path, so it is not written into the page.
        if(!tableStyle.endsWith(POST_UPDATE))
            sb.append(tableStyle);
        pending = new StringBuilder();
        // For state zero or below, the Collection column is built from null and shows only its
        // header, while all given orders appear under Preparing.
        if (state <= 0) {
            sb.append("<table class=\"table1\" width=\"0\" border=\"1\" cellspacing=\"0\" cellpadding=\"5\" style=\"width:100%;\" valign=\"top\"><tr><td class=\"" +
                    "table1" + " subTable2\"  valign=\"top\">");
            sb.append(addTable("Collection", null,numCol, numRow, "subTable2"));
            sb.append("</td><td class=\"table1 subTable1\"  valign=\"top\">");
            sb.append(addTable("Preparing", mAllOrderQueue, numCol, numRow, "subTable1"));
            sb.append("</td></tr></table>");
        } else {
            sb.append(addTable(name, mAllOrderQueue,numCol, numRow, "subTable3"));
        }
        if (!TextUtils.isEmpty(footerTemplate)) {
            sb.append(footerTemplate.replace("#PENDING#", pending.toString()));
        }
        sb.append("</font></body></html>");


        return sb.toString();
    }
     /**
      * Returns null without a display setting or when no departments are given; otherwise returns
      * one column per department.
      */
     public String getQueueFormat(List<GroupOrderDetail> mAllOrderQueue,List<com.welnetia.sdk.data.Name>listDept) {

        if (TextUtils.isEmpty(PrefManager.getQueueDisplay(context))||listDept== null || listDept.size()<=0) {
            return null;
        }

        List<GroupByDepartment> result = groupByDepartment(mAllOrderQueue,listDept);
        return format(result);

    }

    /**
     * Holds the orders of one department, one entry per receipt number, in the order they were
     * added.
     */
    class GroupByDepartment{
        GroupByDepartment(Name department){
            this.department = department;
            mOrderNumber = new HashSet<Long>();
            lOrder =new ArrayList<OrderDetail>();
        }
        void add(OrderDetail od){
            // A second detail with the same receipt number is ignored, so a receipt appears once
            // even when it has several items in this department.
            if( !mOrderNumber.contains(od.getReceiptNo())) {
                mOrderNumber.add(od.getReceiptNo());
                lOrder.add(od);
            }
        }
        List<OrderDetail> listOrder(){
            return lOrder;
        }
        Name department;
        HashSet<Long> mOrderNumber;
        List<OrderDetail> lOrder;
    }

    /**
     * Lays out one column per department, each with its own table, and names the cells tbl_0
     * subtbl_0, subtbl_1 and so on in list order. Width is 100 divided by the count, so 4
     * departments get 25% each, and an empty list would throw.
     */
    private String format(List<GroupByDepartment> departments) {
        StringBuilder sb = new StringBuilder();
        pending = new StringBuilder();
        sb.append("<!DOCTYPE html><html>");
        sb.append(tableStyle);
        int colSize = 100/departments.size();
        sb.append("<table class=\"tbl_0\" width=\"0\" border=\"1\" cellspacing=\"0\" cellpadding=\"5\" style=\"width:100%\" valign=\"top\">");
        sb.append("<tr>");
        int i = 0;
        for(GroupByDepartment gbd: departments) {
            String className = "tbl_0 subtbl_"+ (i++);
            sb.append("<td class=\""+className+"\" style=\"width:" + colSize + "%\"  valign=\"top\">");
            sb.append(addTableByOrder(gbd.department.getName(), gbd.listOrder(),numCol, numRow, className));
            sb.append("</td>");
        }
        sb.append("</tr></table>");

        if (!TextUtils.isEmpty(footerTemplate)) {
            sb.append(footerTemplate.replace("#PENDING#", pending.toString()));
        }
        sb.append("</body></html>");

        return  sb.toString();
    }

    /**
     * Splits groups into cooking and delivering lists, renders them, and announces recent groups.
     * Groups with status 8 or order number 0 are skipped. Returns null without a display setting,
     * and also when both lists are empty and empty is false.
     */
    public String getQueueFormat(List<GroupOrderDetail> mAllOrderQueue, int state, boolean empty,boolean withoutCss) {

        if (TextUtils.isEmpty(PrefManager.getQueueDisplay(context)))
            return null;

        String message = null;
        ArrayList<GroupOrderDetail> cookingList = new ArrayList<GroupOrderDetail>();
        ArrayList<GroupOrderDetail> deliveringList = new ArrayList<GroupOrderDetail>();

        int queue_display_mode = PrefManager.getQueueDisplayMode(context);

        if (null != mAllOrderQueue) {
            for (GroupOrderDetail od : mAllOrderQueue) {
                if ((od.status == 8) || (od.orderNo == 0))
                    continue;
                if (state <= 0) {
                    if( queue_display_mode == 0) {
                        // Mode 0 takes the lowest progress among the details, starting from 5.
                        // Progresses 2 and 4 give 2, so the group counts as cooking. 3 or 4 means
                        // collection and 1 or 2 means cooking; 0, or the 5 left by a group without
                        // details, leaves the group out.
                        int status_com = 5;
                        for (OrderDetail o : od.lOrderDetail) {
                            if( o.getStatusProgress() <  status_com)
                                status_com = o.getStatusProgress();
                        }
                        if ((status_com == 4) || (status_com == 3)) {
                            deliveringList.add(od);
                        } else if ((status_com >= 1) && (status_com < 3)) {
                            cookingList.add(od);
                        }
                    }
                    else{
                        // Other modes move the group to collection as soon as any detail is at 3
                        // or 4; otherwise the highest progress below 3 decides. Here progresses 2
                        // and 4 give collection.
                        int status_com = 0;
                        for (OrderDetail o : od.lOrderDetail) {
                            if( o.getStatusProgress() == 3 || o.getStatusProgress() == 4) {
                                status_com = 4;
                                break;
                            }
                            if( o.getStatusProgress() > status_com && o.getStatusProgress() < 3 )
                                status_com = o.getStatusProgress();
                        }
                        if (status_com == 4) {
                            deliveringList.add(od);
                        } else if ((status_com >= 1) && (status_com < 3)) {
                            cookingList.add(od);
                        }
                    }
                } else {
                    // For a positive state every remaining group goes into cookingList unfiltered,
                    // and the state only chooses the label.
                    cookingList.add(od);
                }
            }
        }

        // True only when both lists are empty; a page is then built only if empty is set.
        if( cookingList.size() == 0 ? deliveringList.size() == 0 : false){
            if( empty ){
                message = format(cookingList, deliveringList, state,withoutCss);
            }
        }
        else
            message = format(cookingList, deliveringList, state,withoutCss);

        // Speaking runs even when no message was built, so announcements do not depend on the
        // empty flag.
        if (state <= 0)
            speakQueue(deliveringList);
        else
            speakQueue(cookingList);
        return  message;
    }

    /**
     * Announces groups modified within the last five minutes (5*60*1000 = 300000 ms) by passing
     * their queue numbers to the voice manager in one call. Older groups are left out.
     */
    void speakQueue(ArrayList<GroupOrderDetail> list) {
        List<String> messageList = new ArrayList<String>();
        long current_time = System.currentTimeMillis();
        for (GroupOrderDetail od : list) {
            long elapsedTime = (current_time - od.lastModified);
            if ( elapsedTime < 5*60*1000L) {
                messageList.add(getQueueNo(od));
            }
        }
        voiceManager.speakQueue(messageList);
    }

    /**
     * When withoutCss is false and tableStyle ends with POST_UPDATE, returns JSON. For state zero
     * or below this is an object with "Delivering" and "Cooking" arrays of exported groups;
     * otherwise it is one array keyed by the state's short name. An exception while exporting
     * falls through to the HTML page below.
     */
    private String format(ArrayList<GroupOrderDetail> cookingList, ArrayList<GroupOrderDetail> deliveringList, int state,boolean withoutCss) {
        System.out.println("===Format=="+String.valueOf(cookingList.size()));
        StringBuilder sb = new StringBuilder();
        if( !withoutCss ) {
            if (!TextUtils.isEmpty(tableStyle) && tableStyle.endsWith(POST_UPDATE)) {
                try {
                    if (state <= 0) {

                        JSONObject main = new JSONObject();

                        JSONArray cookingArray = new JSONArray();
                        JSONArray deliveringArray = new JSONArray();

                        if (null != cookingList) {
                            for (GroupOrderDetail od : cookingList) {
                                cookingArray.put(od.export());
                            }
                        }
                        if (null != deliveringList) {
                            for (GroupOrderDetail od : deliveringList) {
                                deliveringArray.put(od.export());
                            }
                        }

                        main.put("Delivering",deliveringArray);
                        main.put("Cooking",cookingArray);

                        return main.toString();
                    } else {
                        JSONObject main = new JSONObject();

                        JSONArray cookingArray = new JSONArray();
                        if (null != cookingList) {
                            for (GroupOrderDetail od : cookingList) {
                                cookingArray.put(od.export());
                            }
                        }
                        main.put(OrderDetail.convertStatusToShortString(state),cookingArray);
                        return main.toString();
                    }
                } catch (Exception e) {
                }
            }
        }

        sb.append("<!DOCTYPE html><html>");
        if(!tableStyle.endsWith(POST_UPDATE))
            sb.append(tableStyle);
        // Cleared here so the footer lists only this page's overflow.
        pending = new StringBuilder();
        if (state <= 0) {
            sb.append("<table class=\"table1\" width=\"0\" border=\"1\" cellspacing=\"0\" cellpadding=\"5\" style=\"width:100%;\" valign=\"top\"><tr><td class=\"" +
                    "table1" + " subTable2\"  valign=\"top\">");
            sb.append(addTable("Collection", deliveringList,numCol, numRow, "subTable2"));
            sb.append("</td><td class=\"table1 subTable1\"  valign=\"top\">");
            sb.append(addTable("Preparing", cookingList, numCol, numRow, "subTable1"));
            sb.append("</td></tr></table>");
        } else if(state >= 3 ){
            sb.append(addTable("Collection", cookingList,numCol, numRow, "subTable3"));
        }
        else
            sb.append(addTable("Preparing", cookingList,numCol, numRow, "subTable3"));

        if (!TextUtils.isEmpty(footerTemplate)) {
            sb.append(footerTemplate.replace("#PENDING#", pending.toString()));
        }
        sb.append("</font></body></html>");

        return sb.toString();
    }

    /**
     * Worker body: builds the client, then waits on isBusy in a loop and sends each new message
     * until the exit flag is seen.
     */
    class Task implements Runnable {
        String uri;
        Task(String ip, int port,String uri) {
            this.ip = ip;
            this.port = port;
            this.uri = uri;
        }
        String ip;
        int port;

        @Override
        public void run() {
            String msg;
            MessageClient client = null;
            try {

                if( !TextUtils.isEmpty(uri)) {
                    // A non-empty uri selects the HTTP post client, which uses tableStyle as the
                    // path.
                    mMessageClient = new MessagePost(ip, port,uri);
                }
                else
                    mMessageClient = new MessageClient(ip, port,null);

                mMessageClient.setListener(new MessageClient.MessageListener() {
                    @Override
                    public void onConnected() {

                    }

                    @Override
                    public void onError(int errCode, String errKey) {
                        // On error code 2 the client is stopped and connected again; other codes
                        // are ignored.
                        if (errCode == 2) {
                            mMessageClient.stop();
                            mMessageClient.connect();
                        }
                    }

                    @Override
                    public void onReviceMessage(String message) {

                    }
                }
                );
                // Kept locally because stop() clears mMessageClient while the loop still needs a
                // client to send MSG_END.
                client = mMessageClient;
                while (true) {
                    synchronized (isBusy) {
                        // Waits only while no message is flagged, so a flag set earlier is still
                        // seen. The flag is cleared before the read, so a later send() sets it
                        // again.
                        if (!isBusy.get())
                            isBusy.wait();
                        isBusy.set(false);
                        if(mMessageClientExit) {
                            client.send(MSG_END);
                            break;
                        }
                        // The text is read under the lock and sent outside it, so send() is not
                        // held up by slow network writes.
                        msg = message;
                    }
                    if( !TextUtils.isEmpty(msg)) {
                        client.send(msg);
                        Log.d("QUEUE DISPLAY",msg);
                    }
                    // This second check catches a stop() that arrived while the message was being
                    // sent.
                    if(mMessageClientExit)
                        break;
                }
            } catch (Exception e) {
                // Any exception ends the loop; it is logged and reported as an event before the
                // finally block runs.
                Log.d("QUEUE DISPLAY",e.toString());
                DishManager.eventInfo("Queue Manager", "Encountered " + e.getClass().toString()+ " msg:"+e.getMessage());

            }finally {
                // stop() also runs when the loop ends on an error, which clears the client and
                // lets the next send() start a new worker thread. The client is closed here, after
                // the end marker, rather than in stop().
                stop();
                if (client != null) {
                    client.stop();
                }
            }
        }

    }

    @Override
    public void pause() {

    }

    @Override
    public boolean resume(Activity activity) {
        return false;
    }

    /**
     * On the first call, with no thread yet, starts the worker through start() and stores the
     * message; if start() fails, the message is dropped. Later calls replace message and wake the
     * worker, and an empty message becomes MSG_END. While the thread exists but its client is not
     * yet built, the message is logged as not ready and dropped.
     */
    private void send(String msg) {
        if (null == thread) {
            if (!TextUtils.isEmpty(PrefManager.getQueueDisplay(context))) {
                if (!start()) {

                    return;
                }
                if (!TextUtils.isEmpty(msg)) {
                    // Newlines become spaces before the handover; the flag is set before notify,
                    // so the new worker sees the message even if it starts waiting afterwards.
                    message = msg.replace("\n", " ");
                    synchronized (isBusy) {
                        isBusy.set(true);
                        isBusy.notify();
                    }
                }
            }
            return;
        }

        if (null != mMessageClient) {
            if (TextUtils.isEmpty(msg))
                msg = MSG_END;

            message = msg.replace("\n", " ");
            synchronized (isBusy) {
                isBusy.set(true);
                isBusy.notify();
            }
        } else {
            Log.d("Queue Display","Not Ready");
        }
    }

    /**
     * Client that delivers each message as an HTTP post to a fixed url. It holds no connection, so
     * start and stop do nothing and every state check returns true.
     */
    class MessagePost extends MessageClient{

        String uri;
        String url;

        public MessagePost(String remote_address, int remote_port,String uri){
            super();
            this.serverName = remote_address;
            this.serverPort = remote_port;
            mListener = null;
            this.uri = uri;
            // The url is http, then the host, then ":port" when port is above zero, then "/uri/".
            // Port 9000 with uri "api" ends in ":9000/api/", and an empty uri ends in "/".
            url ="http://" + this.serverName;

            if(this.serverPort>0)
                url+=":"+serverPort;
            if( !TextUtils.isEmpty(uri) )
                url += "/"+uri+"/";
            else{
                url += "/";
            }

        }

        /**
         * Hands each message with the url to Email.postData; an exception thrown here ends the
         * worker loop in Task.run.
         */
        @Override
        public void send(String message) throws IOException {
           Email.postData(url,message);
        }

        @Override
        public void start() throws IOException {

        }

        @Override
        public void stop() {

        }

        @Override
        public boolean connect() {
            return true;
        }

        @Override
        public boolean isClosed() {
            return true;
        }

        @Override
        public boolean isKeepAlive() {
            return true;
        }

        @Override
        public boolean isConnected() {
            return true;
        }

    }

}
