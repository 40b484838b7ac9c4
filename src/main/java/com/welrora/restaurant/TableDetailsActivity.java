/*
 * Draws a restaurant floor plan of tables on a zoomable canvas, picked from saved floors through a
 * spinner, and keeps each table view updated with live order data from DishManager. A tap on a
 * table starts a new order or, for a grouped table, opens an order chooser that leads to billing,
 * ordering, printing or cancelling. A long press shows the table's status dialog. Reload requests
 * from user actions and manager callbacks are merged through an atomic counter into background
 * tasks that group orders by table and push them into every FloorView. The screen also sends
 * free-text messages to chosen order printers and keeps the zoom and pan position between visits.
 */
package com.welrora.restaurant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.peldetia.android.cafe.AbstractUpdateNetwork;
import com.peldetia.android.cafe.BrowseDish;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.EventListView;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.orderListDisplayDialog.OrderDialogSelection;
import com.peldetia.android.cafe.orderListDisplayDialog.OrderSelectionListener;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderSortByTable;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.otaliastudios.zoom.ZoomLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * One instance serves as its own button, long-press, spinner and DishManager observer listener, so
 * all of these callbacks arrive here on the same object.
 */
public class TableDetailsActivity extends AbstractUpdateNetwork implements View.OnClickListener, DishManagerObserver, AdapterView.OnItemSelectedListener, View.OnLongClickListener {
    final static String TAG = "TableDetailsActivity";
    RelativeLayout relative_toolbar, relativeLayoutSpnr;
    GridView gridview;
    RelativeLayout relative;
    RelativeLayout relativeLayout, relativeLayoutHeader;
    Button btnExit;
    ImageView imgZOomIn, imgZoomOut, imgFullScreen, imgFullScreenExit;
    ImageView ivAdd;
    CreateFloorAdapter createFloorAdapter;
    /**
     * Table views now on the canvas. The list is rebuilt on each floor selection and walked by
     * updateExistingTable to apply order data.
     */
    ArrayList<FloorView> floorViewArrayList = new ArrayList<FloorView>();
    View footer;
    ZoomLayout zoomLayout;
    Floor floor;
    FloorTable floorTable;
    ArrayAdapter<String> arrayAdapter;
    LinearLayout linear_controls;
    FloorView floorview;
    Spinner spnr;
    DishManager manager = null;
    boolean sortByPending = true;
    /**
     * Counts reload requests not yet served. Only the request that moves it up from 0 starts an
     * UpdateAsyncTask. Later requests only add to it, and the rerun check in onPostExecute picks
     * them up.
     */
    AtomicInteger updateCount = new AtomicInteger(0);
    /**
     * Floor names backing the spinner, in the same order as the list from
     * Floor.getSavedObjectFromPreference. onItemSelected relies on that order when it looks up a
     * floor by position.
     */
    ArrayList<String> stringArrayList = new ArrayList<>();
    boolean isfirst = false;
    /**
     * Milliseconds the reload task sleeps before reading orders, for observer-triggered runs and
     * follow-up runs. It is set back to 0 once no requests remain.
     */
    private int delayForUpdate = 0;
    int holdFire = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = DishManager.getInstance();
        // The dark theme has to be set before setContentView inflates the layout, or the views
        // keep the default theme.
        if (PrefManager.getEnableDarkMode(this))
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        setContentView(R.layout.floor_activity_table_details);
        DishManager.lockScreenOrientation(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FloorData.getInstance();
        // View wiring, the spinner and observer registration all use the manager. Without one the
        // activity closes instead of showing an empty plan.
        if (manager != null) {
            initid();
            initSpinner();
            setDarkMode();
            // Registered last, so orderUpdate callbacks only arrive once the views they touch
            // exist.
            manager.registerCallBack(this);
        } else {
            finish();
        }
    }

    /**
     * Repaints the toolbar, spinner bar and zoom and fullscreen buttons with white icons on black
     * when dark mode is on. It must run after initid, because it uses the view fields initid
     * fills.
     */
    private void setDarkMode() {
        if (PrefManager.getEnableDarkMode(this)) {
            relative_toolbar.setBackgroundResource(R.color.black);
            relativeLayoutSpnr.setBackgroundResource(R.color.black);
            TextView txtTitle = (TextView) this.findViewById(R.id.title);
            txtTitle.setTextColor(getResources().getColor(R.color.white));
            imgZOomIn.setBackgroundResource(R.color.black);
            imgZoomOut.setBackgroundResource(R.color.black);
            imgFullScreenExit.setBackgroundResource(R.color.black);
            imgFullScreen.setBackgroundResource(R.color.black);
            imgZOomIn.setImageResource(R.drawable.ic_zoom_in);
            imgZoomOut.setImageResource(R.drawable.zoom_out_white);
            imgFullScreenExit.setImageResource(R.drawable.fullscreen_exit_white);
            imgFullScreen.setImageResource(R.drawable.fullscreen_white);
        }
    }

    /**
     * Looks up every view used later and routes the add, zoom, fullscreen and exit buttons to
     * onClick(View). The header and the fullscreen-exit button start hidden because the screen
     * opens in non-fullscreen mode.
     */
    private void initid() {

        relativeLayoutHeader = (RelativeLayout) findViewById(R.id.layoutHeader);
        relativeLayoutHeader.setVisibility(View.GONE);
        footer = findViewById(R.id.layoutFooter);
        relativeLayout = (RelativeLayout) findViewById(R.id.act_tb_main_relative);
        gridview = (GridView) findViewById(R.id.gridview_act_table_details);
        relative = (RelativeLayout) findViewById(R.id.liner_gridlayout1);
        linear_controls = (LinearLayout) findViewById(R.id.act_tb_controls);
        relative_toolbar = (RelativeLayout) findViewById(R.id.act_tb_toolbar);
        zoomLayout = (ZoomLayout) findViewById(R.id.act_tb_zoom_layout);
        imgZOomIn = (ImageView) findViewById(R.id.act_tb_img_zoomin);
        imgZoomOut = (ImageView) findViewById(R.id.act_tb_img_zoomout);
        imgFullScreen = (ImageView) findViewById(R.id.act_tb_img_fullscreen);
        imgFullScreenExit = (ImageView) findViewById(R.id.act_tb_img_fullscreenexit);
        imgFullScreenExit.setVisibility(View.GONE);
        ivAdd = (ImageView) findViewById(R.id.act_tb_img_add);
        ivAdd.setOnClickListener(this);
        imgZoomOut.setOnClickListener(this);
        imgZOomIn.setOnClickListener(this);
        imgFullScreen.setOnClickListener(this);
        imgFullScreenExit.setOnClickListener(this);
        spnr = (Spinner) findViewById(R.id.act_tb_spinner);
        btnExit = (Button) findViewById(R.id.act_tb_btn_exit);
        btnExit.setOnClickListener(this);
        relativeLayoutSpnr = (RelativeLayout) findViewById(R.id.act_tb_spinnerlayout);

    }

    /**
     * Fills the spinner with saved floor names and selects the last viewed floor. Setting the
     * adapter and the selection makes the spinner call onItemSelected, which draws that floor.
     * Dropdown rows are centred, and both layouts follow the dark mode setting. With no saved
     * floors the list is empty and no floor is drawn.
     */
    private void initSpinner() {
        ArrayList<Floor> floorArrayList = Floor.getSavedObjectFromPreference(getApplicationContext());
        for (Floor value : floorArrayList) {
            stringArrayList.add(value.name);
        }
        arrayAdapter = new ArrayAdapter<String>(getApplicationContext(), PrefManager.getEnableDarkMode(this) ? R.layout.spinner_layout_darkmode : R.layout.spinner_layout, stringArrayList) {

            @Override
            public int getCount() {
                return stringArrayList.size();
            }


            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;

                mTextView.setGravity(Gravity.CENTER);


                return mView;
            }


            @Override
            public boolean isEnabled(int position) {
                return true;
            }

        };
        arrayAdapter.setDropDownViewResource(PrefManager.getEnableDarkMode(this) ? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
        spnr.setAdapter(arrayAdapter);
        spnr.setOnItemSelectedListener(this);
        // The lookup is by name, so a renamed or deleted floor gives -1. For example, if the last
        // viewed floor is no longer saved, the first floor in the list is shown.
        int floor_index = stringArrayList.indexOf(Floor.getLastViewFloor(getApplicationContext()));
        // Check if table index exists, otherwise set default
        spnr.setSelection((floor_index == -1 ? 0 : floor_index));
        Log.d("==table Index", String.valueOf(floor_index));

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Rebuilds the canvas for the floor at pos. It removes the previous table views, resets the
     * zoom engine and saves this floor as the last viewed. It then lays a column × row grid of
     * cells as background and places one FloorView per saved table on top of it.
     */
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1,
                               final int pos, long arg3) {
        TextView mTextView = (TextView) arg1;
        mTextView.setGravity(Gravity.CENTER);
        // The reload runs in the background and applies its result on the main thread after this
        // method returns. It therefore updates the table views created below, not the ones being
        // removed.
        refresh();

        for (final FloorView floorView : floorViewArrayList) {
            relative.removeView(floorView);
        }

        floorViewArrayList.clear();
        zoomLayout.getEngine().clear();
        // Floors are read again from preferences and indexed by pos, which assumes they come back
        // in the same order as stringArrayList.
        floor = Floor.getSavedObjectFromPreference(getApplicationContext()).get(pos);
        Floor.saveLastViewFloor(getApplicationContext(), floor.name);

        createFloorAdapter = new CreateFloorAdapter(getApplicationContext(), floor.column, floor.row, "FromTableActivity", new CreateFloorAdapter.CreateFloorAdapterListener() {
            @Override
            public void onfinish() {

            }
        });

        // Cell size in pixels. For example, a floor of 6 columns by 4 rows gives a grid and zoom
        // container of 6×80dp by 4×80dp.
        int a = (int) FloorView.convertDpToPixel(80.0f, getApplicationContext());

        ViewGroup.LayoutParams params = gridview.getLayoutParams();
        params.height = a * floor.row;
        params.width = a * floor.column;
        gridview.setLayoutParams(params);
        gridview.setNumColumns(floor.column);
        gridview.setAdapter(createFloorAdapter);
        // Removing and re-adding the grid moves it to the end of the container's children right
        // after the old tables are gone. The table views added next are therefore drawn above it.
        relative.removeView(gridview);
        relative.addView(gridview);
        zoomLayout.getEngine().setAlignment(Gravity.CENTER);

        zoomLayout.getEngine().setContainerSize(floor.column * a, floor.row * a);

        for (final FloorTable floorTable : floor.floorTableArrayList) {
            // Each view is tagged with its FloorTable, not a GroupTable. The click and long-click
            // handlers therefore take their FloorView branch and read the table number from the
            // view's label.
            FloorView floorView = new FloorView(getApplicationContext(), floorTable, R.color.floor_white_default);
            relative.addView(floorView);
            floorView.setTag(floorTable);
            floorView.setOnLongClickListener(this);
            //we only reacts to OnClick event, long press event has been handled
            floorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickv(floorView, Action.ONGroupTableCLICK);
                }
            });

            floorViewArrayList.add(floorView);

        }
        // The saved pan and zoom are applied 500 ms later on the main looper, after the new
        // container size has been set. A saved value that cannot be parsed is ignored, and the
        // default centred view stays.
        if (!TextUtils.isEmpty(PrefManager.getZoomProperty(this))) {
            Handler handler = new Handler(Looper.getMainLooper());

            // Restore the saved zoom and pan position
            Runnable runnableCode = new Runnable() {
                @Override
                public void run() {
                    if (zoomLayout != null) {
                        String vg = PrefManager.getZoomProperty(TableDetailsActivity.this);
                        try {
                            JSONObject json = new JSONObject(vg);
                            double x = json.getDouble("X");
                            double y = json.getDouble("Y");
                            double z = json.getDouble("Z");
                            zoomLayout.getEngine().moveTo((float) z, (float) x, (float) y, true);
                        } catch (Exception e) {

                        }
                    }
                }
            };
            handler.postDelayed(runnableCode, 500);
        }
    }

    /**
     * Stores the current pan X, pan Y and zoom as JSON under the keys X, Y and Z, for the next
     * floor selection to restore. If reading or encoding fails, the saved value is cleared so no
     * stale position is restored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (zoomLayout != null) {
            try {
                double x = zoomLayout.getEngine().getPanX();
                double y = zoomLayout.getEngine().getPanY();
                double z = zoomLayout.getEngine().getZoom();
                JSONObject json = new JSONObject();
                json.put("X", x);
                json.put("Y", y);
                json.put("Z", z);
                PrefManager.setZoomProperty(this, json.toString());
            } catch (Exception ex) {
                PrefManager.setZoomProperty(this, null);
            }
        }
    }

    /**
     * A long press builds a fresh Order bound to the table number, makes it the manager's current
     * order and shows its status dialog. Empty names and the starred or SMS pseudo-tables are
     * ignored. It always returns true, which consumes the press so the table's click listener does
     * not also fire.
     */
    @Override
    public boolean onLongClick(View v) {
        Order ord = null;
        String tableNo = "";
        // A GroupTable tag supplies the name from the group. Any other view is treated as a
        // FloorView and its label text is used.
        if (v.getTag() != null && v.getTag() instanceof GroupTable) {
            GroupTable gTable = (GroupTable) v.getTag();
            tableNo = gTable.getGroupName();
            if (!TextUtils.isEmpty(tableNo)) {
                if (tableNo.compareTo(OrderSortByTable.TABLE_STARRED) != 0 && tableNo.compareTo(OrderSortByTable.TABLE_SMS) != 0) {
                    ord = new Order();
                    ord.getTable().setTable(tableNo);
                    manager.setCurOrder(ord);
                    Dialog dialog = manager.getUI().createTableStatusDialog(ord);
                    if (dialog != null) {
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        } else {
            floorview = (FloorView) v;
            TextView textView = floorview.tv_table_no;
            tableNo = textView.getText().toString();
            if (!TextUtils.isEmpty(tableNo)) {
                if (tableNo.compareTo(OrderSortByTable.TABLE_STARRED) != 0 && tableNo.compareTo(OrderSortByTable.TABLE_SMS) != 0) {
                    ord = new Order();
                    ord.getTable().setTable(tableNo);
                    manager.setCurOrder(ord);
                    Dialog dialog = manager.getUI().createTableStatusDialog(ord);
                    if (dialog != null) {
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds a floor from the Floor passed as the "currentfloor" intent extra. It uses the _60sdp
     * cell size, a minimum zoom of 1.0 and the plain white table colour. Unlike onItemSelected, it
     * does not first remove existing table views or clear floorViewArrayList, and it gives tables
     * only a click listener.
     */
    private void parsedata() {
        zoomLayout.getEngine().clear();
        floor = (Floor) getIntent().getSerializableExtra("currentfloor");
        CreateFloorAdapter adapter = new CreateFloorAdapter(getApplicationContext(), floor.column, floor.row, "FromTableActivity", new CreateFloorAdapter.CreateFloorAdapterListener() {
            @Override
            public void onfinish() {

            }
        });

        int a = getResources().getDimensionPixelSize(R.dimen._60sdp);

        ViewGroup.LayoutParams params = gridview.getLayoutParams();
        params.height = a * floor.row;
        params.width = a * floor.column;
        gridview.setLayoutParams(params);
        gridview.setNumColumns(floor.column);
        gridview.setAdapter(adapter);
        relative.removeView(gridview);
        relative.addView(gridview);
        zoomLayout.getEngine().setAlignment(Gravity.CENTER);
        zoomLayout.getEngine().setContainerSize(floor.column * a, floor.row * a);
        zoomLayout.setMinZoom(1.0f, 0);


        for (FloorTable ft : floor.floorTableArrayList) {
            FloorView floorView = new FloorView(getApplicationContext(), ft, R.color.floor_white);
            relative.addView(floorView);
            floorView.setTag(ft);

            floorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickv(floorView, Action.ONGroupTableCLICK);
                }
            });

            floorViewArrayList.add(floorView);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * BILL, ORDER, PRINT and CANCEL choose what onClick(Order, Action) does with an existing
     * order. ONGroupTableCLICK only marks a tap on a table view.
     */
    enum Action {
        BILL,
        CANCEL,
        ORDER,
        PRINT,
        ONGroupTableCLICK
    }

    ;

    //after user click the table, he make a selection from BILL, ORDER,PRINT,CANCEL
    public void onClickv(View v, Action action) {
        Order ord = null;

        // For a FloorView, the table number on its label starts a new order. For a GroupTable with
        // table locking on and a recorded attendant, only that attendant or a cashier may go on,
        // and even they confirm through a yes/no dialog. In every other case the tap goes straight
        // to onItemClick2. The breaks inside the inner if leave the whole switch.
        switch (action) {
            case ONGroupTableCLICK: {

                if (v.getTag() != null && v.getTag() instanceof GroupTable) {
                    GroupTable groupTable = (GroupTable) v.getTag();
                    String tbNo = groupTable.getGroupName();

                    if (PrefManager.getLockTableStatus(this) != 0 && !TextUtils.isEmpty(tbNo)) {
                        TableStatus tableStatus = manager.getHashTableStatus(tbNo);
                        if (tableStatus == null || TextUtils.isEmpty(tableStatus.getAttendedBy())) {
                            onItemClick2(v);
                            break;
                        }
                        String attendant = DishManager.getUsername();
                        // Example: a table attended by user A and tapped by user B, who is not a
                        // cashier, gets only the warning alert. User A or any cashier gets the
                        // confirmation dialog instead.
                        if (attendant.compareTo(tableStatus.getAttendedBy()) != 0 && !manager.isUserCashier()) {
                            //Alert
                            AlertUtils.showDialogMsg(this, getString(R.string.title_table_has_served, tableStatus.getAttendedBy()),
                                    getString(R.string.msg_table_has_served, tbNo, tableStatus.getAttendedBy()));
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(TableDetailsActivity.this);
                        builder.setTitle(getString(R.string.title_table_has_served, tableStatus.getAttendedBy()));
                        builder.setMessage(getString(R.string.msg_table_has_served_option, tbNo, tableStatus.getAttendedBy()));

                        builder.setCancelable(true);

                        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                onItemClick2(v);
                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //Stay in current activity
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    }
                    onItemClick2(v);
                } else {
                    floorview = (FloorView) v;
                    TextView textView = floorview.tv_table_no;
                    String tableNo = textView.getText().toString();
                    onClickNewOrder(tableNo);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * A GroupTable opens the order chooser with BILL as the action for a picked order. A
     * GroupOrderDetail tag does nothing. Any other tag goes to onClickOrder with no order and no
     * table number.
     */
    private void onItemClick2(View v) {

        if (v.getTag() instanceof GroupTable) {
            GroupTable gTable = (GroupTable) v.getTag();
            dialogSelectionV2(gTable, Action.BILL);
        } else if (v.getTag() instanceof GroupOrderDetail) {
            GroupOrderDetail groupOrderDetail = (GroupOrderDetail) v.getTag();
        } else {
            onClickOrder(null, null);
        }
    }


    OrderDialogSelection orderDialogSelection = null;
    OrderDialogSelection.DialogSelection selection = null;

    /**
     * Shows the shared OrderDialogSelection list of the table's orders and keeps the returned
     * selection so onPause can close it. Picking a row applies action to that order, and the
     * positive button starts a new order. When no dialog is produced, no listener is installed.
     */
    public void dialogSelectionV2(final GroupTable gTable, final Action action)//BILL, ORDER, PRINT, CANCEL
    {
        orderDialogSelection = OrderDialogSelection.getInstance();
        selection = orderDialogSelection.dialogSelection(manager, this, gTable, PrefManager.getEnableOrderDisplayWeb(this), "TableDetailsActivity", true);
        if (selection == null)
            return;
        orderDialogSelection.setUpListenr(new OrderSelectionListener() {
            @Override
            public void onItemClick(int position) {
                if (selection != null) {
                    selection.d.dismiss();
                    selection = null;
                }
                Order ord = gTable.getListOrder().get(position);
                onClick(ord, action);
            }

            @Override
            public void onPositiveClick() {
                if (selection != null) {
                    selection.d.dismiss();
                    selection = null;
                }
                // The first two characters of the group name are dropped. For example, "t:12"
                // gives table "12", the same "t:" form that updateExistingTable looks up.
                onClickNewOrder(gTable.getGroupName().substring(2));
            }
        });
    }

    public void onClickNewOrder(String tbNo) {
        onClickOrder(null, tbNo);
    }

    public void onClickPrint(View v) {
        if (v.getTag() instanceof GroupTable) {
            GroupTable gTable = (GroupTable) v.getTag();
            onClick(gTable, Action.PRINT);
        }
    }

    public void onClickCancel(View v) {
        if (v.getTag() instanceof GroupTable) {
            GroupTable gTable = (GroupTable) v.getTag();
            onClick(gTable, Action.CANCEL);
        }
    }

    //User want to create new order here
    public void onClickOrder(Order ord, String tbNo) {
        // With no order given, builds one for tbNo, which must then be non-null. It refuses the
        // starred and SMS pseudo-tables. If the table status is 2, 3 or 5 and a status dialog can
        // be built, it shows that dialog and stops. If no dialog is returned, it goes ahead. An
        // order passed in skips all these checks. Either way the order becomes current and
        // BrowseDish is opened at step 0 through the manager's NORMAL-level password dialog.
        if (ord == null) {
            if (tbNo.compareTo(OrderSortByTable.TABLE_SMS) == 0 || tbNo.compareTo(OrderSortByTable.TABLE_STARRED) == 0) {
                showMessage(getString(R.string.msg_table_no_invalid));
                return;
            }
            ord = new Order();
            ord.getTable().setTable(tbNo);
            ord.getFromTable().setTable(tbNo);

            TableStatus tablestatus = manager.getHashTableStatus(tbNo);
            if (tablestatus != null) {

                if (tablestatus.getStatus() == TableStatus.STATUS.RESERVED ||
                        tablestatus.getStatus() == TableStatus.STATUS.CLOSED ||
                        tablestatus.getStatus() == TableStatus.STATUS.MERGE) {
                    Dialog dialog = manager.getUI().createTableStatusDialog(ord);
                    if (dialog != null) {
                        showMessage(getString(R.string.msg_table_status_not_empty));
                        dialog.show();
                        return;
                    }
                }
            }
        }


        manager.setCurOrder(ord);
        Intent intent = new Intent(TableDetailsActivity.this, BrowseDish.class);
        intent.putExtra("step_key", 0);
        manager.getUI().createPasswordDialog(TableDetailsActivity.this, intent, true, UserLogin.Level.NORMAL);
    }

    @Override
    public DishManager getManager() {
        return manager;
    }

    /**
     * Gives every dish of the order status 8. It logs a CANCEL action with the actor info when
     * preferences hold one, and marks each dish and the order dirty. It then saves the order and
     * reloads the plan.
     */
    public void onClickCancel(Order ord) {
        List<OrderDetail> dishList = ord.getAll(false);

        JSONObject obj = PrefManager.getActorInfo(this);
        for (OrderDetail detail : dishList) {
            manager.getUI().setOrderStatus(detail, OrderDetail.STATUS.CANCEL);
            if (obj != null)
                detail.logAction("CANCEL", obj);
            detail.setDirty(true);
        }
        ord.setDirty(true);
        manager.saveOrder(ord, false);

        refresh();
    }

    public void onClickPrint(Order ord) {
        OrderProgressStation.getInstance().printOrder(this, ord.getAll(false), null, ord);
    }

    /**
     * Makes the order current and opens CheckOut through the password dialog. The "payment" extra
     * is added only when no dishes are pending: 0 pending sets it to true, while 2 pending leaves
     * it absent.
     */
    public void onClickBill(Order ord) {

        manager.setCurOrder(ord);
        Intent intent = new Intent(TableDetailsActivity.this, CheckOut.class);
        if (ord.getPendingDishCount() == 0) {
            intent.putExtra("payment", true);
        }
        manager.getUI().createPasswordDialog(TableDetailsActivity.this, intent, true, UserLogin.Level.NORMAL);

    }

    //Proceed to action, ord might be null if it is ONGroupTableClick
    public void onClick(Order ord, Action action) {
        // A null order does nothing. Otherwise, before dispatching, the order's from-table is set
        // to its current table and its create time is updated through the manager.
        if (ord != null) {

            ord.getFromTable().set(ord.getTable());
            manager.updateOrderCreateTime(ord, true);

            switch (action) {
                case BILL:
                    onClickBill(ord);
                    break;
                case ORDER:
                    onClickOrder(ord, null);
                    break;
                case PRINT:
                    onClickPrint(ord);
                    break;
                case CANCEL:
                    onClickCancel(ord);
                    break;
                default:
                    break;
            }


        }
    }

    private void showMessage(String msg) {

        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    public void onClickSendMessageOrderPrinter(View v) {
        sendMessageToPrinter();
    }

    /**
     * Asks for free text and wraps it with a sender header, ruled separator lines and a footer of
     * time as "HH:mm / dd-MMM" plus the device name. The result goes to printer selection. Both
     * buttons hide the keyboard the input field brought up.
     */
    public void sendMessageToPrinter() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.title_print_ordering_printer);

        final EditText input = new EditText(this);
        input.setHint(getString(R.string.hint_enter_message));
        input.setMinLines(2);
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(10, 20, 10, 20);
        lay.addView(input, param);
        alert.setView(lay);

        alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                KeyboardUtils.hideSoftKeyboard(TableDetailsActivity.this, input);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm / dd-MMM");
                Date date = new Date();
                date.setTime(System.currentTimeMillis());
                // The sender is the logged-in username unless it is empty or "guest". In those
                // cases the header reads "Somebody says".
                String uName = (!TextUtils.isEmpty(DishManager.getUsername()) && "guest".compareTo(DishManager.getUsername()) != 0 ? DishManager.getUsername() : null);
                if (TextUtils.isEmpty(uName))
                    uName = "Somebody says";
                String message = uName + " : \n===========================\n"
                        + input.getText().toString() + "\n\n\n___________________________\n"
                        + sdf.format(date) + " / " + PrefManager.getDeviceName(TableDetailsActivity.this) + "\n";
                if (!TextUtils.isEmpty(input.getText())) {
                    selectPrintersMultipleOptions(message);
                }
            }
        });

        alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                KeyboardUtils.hideSoftKeyboard(TableDetailsActivity.this, input);
            }
        });

        alert.setCancelable(true);
        input.requestFocus();
        alert.show();

    }

    /**
     * Collects the configured order printers, which preferences number from 1, and shows them as a
     * multi-choice list labelled "location(address)". On OK, the message is printed to the checked
     * printers through AsyncTaskPrinter2, and success shows a toast that repeats the message. With
     * no usable printer, only an alert is shown.
     */
    public void selectPrintersMultipleOptions(final String message) {
        // Set up printers list
        List<PrinterSetting> lPrinter = new ArrayList<PrinterSetting>();
        int orderPrinterCount = PrefManager.getOrderPrinterCount(this);
        for (int index = 0; index < orderPrinterCount; ++index) {
            PrinterSetting ps = PrefManager.getOrderPrinter(this, index + 1);

            // Add printer to list if it has been set up properly
            if (!(TextUtils.isEmpty(ps.getAddess()) && ps.getLocation(0) <= 0)) {
                lPrinter.add(ps);
            }
        }

        int size = lPrinter.size();

        // If we don't have any printers
        if (size < 1) {
            AlertUtils.showDialogMsg(this, R.string.title_print_ordering_printer, getString(R.string.msg_no_ordering_printer_has_been_found));
        } else {
            // Create selected boolean array
            final boolean[] selection = new boolean[size];
            final String[] _printerList = new String[size];

            // Init position[] array all to false
            for (int i = 0; i < size; ++i) {
                selection[i] = false;
                _printerList[i] = getPrinterLocation(lPrinter.get(i).getLocation(0)) + "(" + lPrinter.get(i).getAddess() + ")";
            }

            // Set alert dialog
            AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
            alertBox.setTitle(getString(R.string.title_select_printer));
            alertBox.setMultiChoiceItems(_printerList, selection, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id, boolean bool) {
                    selection[id] = bool;
                }
            });

            alertBox.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    List<PrinterSetting> listSelectedPrinter = new ArrayList<PrinterSetting>();

                    // Find selected printers
                    for (int i = 0; i < selection.length; ++i) {
                        // Add selected printers to list
                        if (selection[i]) {
                            listSelectedPrinter.add(lPrinter.get(i));
                        }// If printer is selected
                    }// For every printer

                    // If no printers are selected
                    if (listSelectedPrinter.isEmpty()) {
                        showToast(getString(R.string.msg_no_printer_has_been_selected));
                    } else {
                        class sendMsgComplete implements OnCompleteListener {

                            @Override
                            public void notifyFailure() {

                            }

                            @Override
                            public void notifySuccess() {
                                showToast(getString(R.string.msg_message_has_been_sent, message));
                            }
                        }

                        OnCompleteListener onCompleteListener = new sendMsgComplete();
                        new AsyncTaskPrinter2(TableDetailsActivity.this, TableDetailsActivity.this, onCompleteListener, message, listSelectedPrinter).autoPrint(getString(R.string.msg_printer_has_not_been_setup));
                    }

                }

            });// Click positive button alert dialog

            alertBox.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // Not cancelable, so only the OK or Cancel button closes the list.
            alertBox.setCancelable(false);

            AlertDialog alertDialog = alertBox.create();
            alertDialog.show();
        }
    }

    /**
     * Any negative location id is shown as "Common". Others are named through
     * manager.departmentName.
     */
    private String getPrinterLocation(long location_id) {
        if (location_id < 0) {
            return "Common";
        } else {
            return manager.departmentName.getPrintableName(location_id);
        }

    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Tells the toolbar buttons apart by identity. Exit returns to Cafe with CLEAR_TOP. Add opens
     * MainActivity for the current floor, for admins only and without keeping a history entry.
     * Fullscreen hides the toolbar and footer, shows the header and controls and swaps the two
     * fullscreen buttons. Fullscreen-exit undoes the toolbar, footer, header and button changes.
     */
    @Override
    public void onClick(View view) {
        if (view == btnExit) {
            Intent intent = new Intent(this, Cafe.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        if (view == ivAdd) {
            if (manager.isUserAdmin()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("currentFloor", floor.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                AlertUtils.showToast(this, R.string.msg_edit_no_permission);
            }
        }
        if (view == imgZOomIn) {
            zoomLayout.zoomIn();
        }
        if (view == imgZoomOut) {
            zoomLayout.zoomOut();
        }
        if (view == imgFullScreen) {
            imgFullScreenExit.setVisibility(View.VISIBLE);
            imgFullScreen.setVisibility(View.GONE);
            relativeLayoutHeader.setVisibility(View.VISIBLE);
            footer.setVisibility(View.GONE);
            relative_toolbar.setVisibility(View.GONE);
            linear_controls.setVisibility(View.VISIBLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        if (view == imgFullScreenExit) {
            imgFullScreenExit.setVisibility(View.GONE);
            imgFullScreen.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
            relative_toolbar.setVisibility(View.VISIBLE);
            relativeLayoutHeader.setVisibility(View.GONE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * After the default back handling, Cafe is started explicitly with CLEAR_TOP, so back from
     * this screen always lands on Cafe.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, Cafe.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }

    public void onClickEvent(View v) {
        Intent intent = new Intent(this, EventListView.class);
        startActivity(intent);
    }

    /**
     * A table with exactly one order gets action applied to it directly, unless the action is
     * ORDER. With zero or several orders, or for ORDER, the chooser is shown.
     */
    public void onClick(GroupTable gTable, Action action) {
        List<Order> listOrder = gTable.getListOrder();
        if (listOrder.size() == 1 && action != Action.ORDER)
            onClick(listOrder.get(0), action);
        else
            dialogSelectionV2(gTable, action);
    }

    /**
     * For each table view, looks up its group by the trimmed label, then by "t:" plus the label.
     * For example, a label of " 12 " tries "12" and then "t:12". A view with no match is updated
     * with null so earlier order data does not stay on it.
     */
    private void updateExistingTable(HashMap<String, GroupTable> map) {
        for (FloorView view : floorViewArrayList) {

            String tbNo = view.tv_table_no.getText().toString();

            tbNo = tbNo.trim();
            String tbKey = "t:" + tbNo;
            GroupTable group = map.get(tbNo);

            if (group == null)
                group = map.get(tbKey);
            if (group != null) {
                view.update(manager, tbNo, group);
            } else {
                view.update(manager, tbNo, null);
            }
        }
    }

    /**
     * Pairs a dialog with the table whose orders it lists.
     */
    class DialogSelection {
        Dialog dialog;
        GroupTable gTable;
    }

    /**
     * Asks for a reload with a busy dialog and no delay. If a reload is already running, it only
     * raises the counter, which makes that task run again when it finishes.
     */
    private void refresh() {
        if (updateCount.getAndAdd(1) == 0) {
            TaskHelper.execute(getActivity(), new UpdateAsyncTask(true), new Integer[]{0});
        }
    }

    @Override
    public Context getContext() {
        return this.getApplicationContext();
    }

    /**
     * DishManager callback; mode and data are not used. It merges requests in the same way as
     * refresh, but shows no busy dialog and waits delayForUpdate milliseconds before reading.
     */
    @Override
    public void orderUpdate(DishManagerObserver.Update mode, Object data) {
        if (updateCount.getAndAdd(1) == 0) {
            TaskHelper.execute(getActivity(), new UpdateAsyncTask(false), new Integer[]{delayForUpdate});
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent("BrowseTable");
        AnalyticsManager.reportActivityStart(this);
    }


    /**
     * Closes an open order chooser while the screen is paused and clears selection, so the
     * chooser's own listeners skip a second dismiss.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (selection != null) {
            selection.d.dismiss();
            selection = null;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    /**
     * Closes with a restart message if the manager is missing or destroyed. Otherwise it reports
     * table usage for a current order that still has a table number, then resets the current order
     * so the next tap starts from none. It also resumes the customer display, reloads the plan and
     * registers as observer again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        DishManager.eventActivity(getLocalClassName());
        // A NullPointerException from these manager calls is only logged, so the reload and
        // observer registration below still run.
        try {
            if (manager != null) {
                if (manager.getCurOrder() != null && manager.getCurOrder().getTable() != null
                        && !TextUtils.isEmpty(manager.getCurOrder().getTable().getTableNo())) {
                    if (manager.getNoti() != null)
                        manager.getNoti().notifyTableUsage(manager.getCurOrder(), 0);
                }
                // Reset current order
                manager.resetCurOrder(false);
                // Resume customer's display
                manager.resumeCustomerDisplay(this);
                manager.sendCustomerDisplay(null, null);
                checkNetwork(this);
            }
        } catch (NullPointerException e) {
            DishManager.eventError("TableDetailsActivity", "onResume encountered NullPointerException");
        }
        refresh();
        manager.registerCallBack(this);

    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Background reload: it may sleep first, then reads all orders and groups them by table. On
     * the main thread it pushes the groups into the table views and decides whether another run is
     * needed.
     */
    class UpdateAsyncTask extends AsyncTask<Integer, Integer, OrderSortByTable> {
        Dialog dialog;
        /**
         * Holds the negative of the request count seen at load time, for example -3, so
         * onPostExecute can subtract the requests this run served.
         */
        int count;
        boolean showBusy;

        public UpdateAsyncTask(boolean showBusy) {
            dialog = null;
            this.showBusy = showBusy;
        }

        @Override
        protected void onPreExecute() {
            if (showBusy) {
                dialog = ProgressDialog.show(TableDetailsActivity.this, null, getString(R.string.msg_loading), false, false);
                dialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected OrderSortByTable doInBackground(Integer... args) {
            try {
                // A delay of 0 skips sleeping. Any other value is treated as milliseconds.
                if (args[0] != 0) {
                    try {
                        Thread.sleep(args[0]);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                }
                // The snapshot is taken before the orders are read. Requests that arrive during
                // the read are therefore still counted after onPostExecute subtracts this run's
                // share.
                count = -updateCount.get();
                List<Order> listOrder = manager.getListOrder(true);
                return new OrderSortByTable(listOrder, false);
            } catch (Exception exception) {
                // On failure the error is logged and null is returned. onPostExecute then skips
                // the view update but still settles the counter, so later requests can start a new
                // reload.
                DishManager.eventError("TableDetailsActivity", "UpdateAsyncTask encountered " + exception.getClass().toString() + ":" + exception.getMessage());

            }
            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }


        @Override
        protected void onPostExecute(OrderSortByTable list) {

            if (list != null) {
                HashMap<String, GroupTable> map = list.listTablemap();
                Log.d("list", String.valueOf(map));
                updateExistingTable(map);


            }

            // Example: the task began with 1 pending request (count -1) and two more arrived
            // during the read, making the counter 3. Adding -1 leaves 2, so a new task runs
            // without a busy dialog. That task sees 2, settles the counter to 0, stops and resets
            // delayForUpdate.
            count = updateCount.addAndGet(count);
            if (count != 0) {
                TaskHelper.execute(getActivity(), new UpdateAsyncTask(false), new Integer[]{delayForUpdate});
            } else {
                delayForUpdate = 0;
            }

            // The busy dialog is closed only if it is still showing. An IllegalArgumentException
            // from dismiss is swallowed so the task finishes normally.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException exception) {
                    //Ignore it
                }
            }

            super.onPostExecute(list);
        }
    }

}
