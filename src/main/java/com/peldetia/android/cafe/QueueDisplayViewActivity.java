/*
 * Keeps the screen on and shows the order queue as HTML. On a terminal whose customer-display
 * setting starts with "second", it forwards that HTML through the manager instead of rendering it.
 * onCreate reads the preferences and creates a QueueDisplayTerminal only when the queue display
 * preference is non-empty. It then calls load, which finds the views, sets the font size and
 * rebuilds the department filter. queue() is the entry point for order data: it feeds the
 * terminal, builds the HTML and passes it to loadQueueDisplay.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.hardware.QueueDisplayTerminal;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.DepartmentName;

import java.util.ArrayList;
import java.util.List;

public class QueueDisplayViewActivity extends Activity {

    DishManager manager = null;
    QueueDisplayTerminal queueDisplay = null;
    boolean secondDisplay = false;
    List<Name> queueDepartmentFilter = null;

    WebView queueDisplayView = null;
    View queueDisplayLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DishManager.lockScreenOrientation(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_queue_display_view);
        this.manager = DishManager.getInstance();

        // Returning here skips load, and queueDisplay stays null, so queue() later does nothing.
        if (this.manager == null) {
            return;
        }

        // The prefix test is case-insensitive, so "Second" or "SECOND..." also matches.
        if (PrefManager.getCustomerDisplayTerminal(this).toLowerCase().startsWith("second")) {
            secondDisplay = true;
        }

        String format = PrefManager.getQueueDisplay(this);
        if (!TextUtils.isEmpty(format)) {
            this.queueDisplay = new QueueDisplayTerminal(this, this.manager);

            if (this.secondDisplay) {
                // load recomputes this filter unconditionally, so its value replaces this one.
                this.queueDepartmentFilter = listDepartment(this.manager);
            }
        }

        load();
    }

    private void load() {
        // The views are looked up and the font set only once; later calls only refresh the filter.
        if (this.queueDisplayLayout == null) {
            this.queueDisplayLayout = findViewById(R.id.layoutQueue);
            this.queueDisplayView = (WebView)findViewById(R.id.webViewQueue);

            String format = PrefManager.getQueueDisplay(this);
            if (!TextUtils.isEmpty(format)) {

                // The setting is split into at most four colon fields, and the second is the font
                // size, so "x:18" gives 18. A non-numeric value is logged and the WebView keeps
                // its default size.
                String[] strings = format.split(":", 4);
                if (strings != null && strings.length >= 2) {
                    try {
                        int fontSize = Integer.parseInt(strings[1]);
                        this.queueDisplayView.getSettings().setDefaultFontSize(fontSize);
                    } catch (Exception e) {
                        DishManager.eventError("QueueManager", "load has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
            }
        }

        this.queueDepartmentFilter = listDepartment(this.manager);
    }

    List<Name> listDepartment(DishManager manager) {
        DepartmentName names = manager.departmentName;
        List<Name> filter = new ArrayList<Name>();
        List<Long> ids = PrefManager.getCustomDepartmentView(this);
        // With saved department IDs, each one is looked up by ID, and an empty saved list gives an
        // empty filter. Only when nothing is saved are all departments used.
        if (ids != null) {
            for (Long id : ids) {
                filter.add(names.findName(id));
            }
        } else {
            for (Name name : manager.departmentName.get()) {
                filter.add(name);
            }
        }

        return filter;
    }


    public void queue(List<GroupOrderDetail> groupOrder, int table) {
        if (this.queueDisplay != null) {
            // The terminal receives the orders even when no HTML is produced.
            this.queueDisplay.queue(groupOrder, table);

            if (this.queueDepartmentFilter != null) {
                // A positive table builds the format with the department filter. Zero or less
                // replaces a null list with an empty one and passes flags that differ between the
                // second display and the local one.
                if (table > 0) {
                    loadQueueDisplay(this.queueDisplay.getQueueFormat(groupOrder, this.queueDepartmentFilter));
                } else {
                    if (groupOrder == null) {
                        groupOrder = new ArrayList<GroupOrderDetail>();
                    }

                    if (this.secondDisplay) {
                        loadQueueDisplay(this.queueDisplay.getQueueFormat(groupOrder, table, false, true));
                    } else {
                        loadQueueDisplay(this.queueDisplay.getQueueFormat(groupOrder, table, true, true));
                    }
                }

            }
        }
    }


    public  boolean loadQueueDisplay(String format) {
        // The second display only forwards the HTML and always reports false.
        if (this.secondDisplay) {
            this.manager.sendQueueDisplay(format);
            return false;
        }
        // Locally, HTML is loaded only while the queue layout is visible, and true reports that it
        // was loaded.
        if (this.queueDisplayLayout != null && this.queueDisplayLayout.getVisibility() == View.VISIBLE) {
            this.queueDisplayView.loadDataWithBaseURL(null,format,"text/html", "UTF-8",null);
            return true;
        }
        return false;
    }
}
