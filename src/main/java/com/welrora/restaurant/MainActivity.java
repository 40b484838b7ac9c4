/*
 * Runs the floor-plan editor: a spinner of saved floors, a zoomable grid of rows × columns, and
 * draggable table views laid over that grid. Choosing a floor rebuilds the grid and one FloorView
 * per FloorTable after a short delay. Touches drag the views and snap them to the grid; saving
 * copies each view's position back into the table at the same list index before the floor is
 * persisted. Dialogs add, rename and delete floors and tables, and a client can replace all stored
 * floors with a JSON list fetched through the manager. Only admins stay on this screen; other
 * users are sent to TableDetailsActivity.
 */
package com.welrora.restaurant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.setting.PrefManager;
import com.google.gson.Gson;
import com.otaliastudios.zoom.ZoomLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;

public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    FloorView floorView;
    GroupTable groupTable;
    DishManager manager;
    AtomicInteger updateCount = new AtomicInteger(0);
    GridView gridviewBottom;
    ProgressDialog progressDialog;
    RelativeLayout innerlayoutrelativeright, linearLayoutBottomButton, relativeBottom_Gridlayout, linear_spinnerlayout;
    ImageView imgtablerightfloor;

    /**
     * Table views on screen for the current floor, kept in the same order as
     * currentfloor.floorTableArrayList. Both save methods pair the two lists by index, so every
     * add or remove must touch both lists.
     */
    private ArrayList<FloorView> viewArrayList = new ArrayList<>();
    // id &find views
    private RelativeLayout relative_toolbar, relative_top_gridlayout;
    private Spinner spinner;
    private HorizontalScrollView horizontalScrollView;
    private ZoomLayout zoom_layout;
    private ScrollView scrollView;
    private ImageView imgZoomOut, imgZOomIn, ivEdit, imgFullScreen, imgFullScreenExit;
    private Button btnCreate;
    private TextView tvtbTitle;

    // spinner adapter
    private ArrayList<String> stringArrayList = new ArrayList<>();
    ArrayAdapter<String> arrayAdapter;
    private Floor currentfloor;

    // when create table setting
    private String tableno;

    ImageView ivAddFloor;
    /**
     * Offset from the raw touch point to the dragged view's position, recorded on ACTION_DOWN and
     * added back on each ACTION_MOVE.
     */
    private float xx, yy;
    private int delayForUpdate = 0;

    /**
     * Builds a new list of the tables whose name equals the given name exactly, using compareTo ==
     * 0, so the match is case-sensitive. A null list or an empty name gives an empty list, and the
     * input list is left unchanged.
     */
    public static List<FloorTable> filter(List<FloorTable> list, String name) {
        List<FloorTable> newList = new ArrayList<>();
        if (list == null || TextUtils.isEmpty(name)) {
            return newList;
        }
        for (FloorTable table : list) {
            if (table.name.compareTo(name) == 0) {
                newList.add(table);
            }
        }
        return newList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = DishManager.getInstance();

        // The theme is applied before setContentView so the inflated views pick it up.
        if (PrefManager.getEnableDarkMode(this))
            setTheme(android.R.style.Theme_Holo_NoActionBar);

        setContentView(R.layout.floor_activity_main);

        DishManager.lockScreenOrientation(this);

        FloorData.getInstance();

        // Without a manager, no views are bound or wired. onResume then finishes the activity.
        if (manager != null) {
            initid();
            initSpinner();
            initLeftElementView();

            setDarkMode();
        }
    }

    private void showCaseView(View view) {
        new GuideView.Builder(this)
                .setTitle(getString(R.string.title_edit_table))
                .setContentText(getString(R.string.text_msg_edit_delete_by_double_click))
                .setGravity(smartdevelop.ir.eram.showcaseviewlib.config.Gravity.center)
                .setDismissType(DismissType.outside)
                .setTargetView(view)
                .setTitleTypeFace(Typeface.SANS_SERIF)
                .setContentTextSize(16)
                .setTitleTextSize(18)
                .build()
                .show();
    }

    /**
     * Rebuilds the floor spinner from the saved floors. Non-admins leave for TableDetailsActivity.
     * With no saved floors, the table views are cleared and the add-floor dialog opens. This
     * method is called again after a floor is added, renamed, deleted or synced.
     */
    private void initSpinner() {
        if (manager.isUserAdmin()) {
            if (Floor.getSavedObjectFromPreference(getApplicationContext()).isEmpty()) {
                ivAddFloor.setVisibility(View.VISIBLE);
                linearLayoutBottomButton.setVisibility(View.GONE);
                for (FloorView floorView : viewArrayList) {
                    relativeBottom_Gridlayout.removeView(floorView);
                    relativeBottom_Gridlayout.removeView(gridviewBottom);
                }
                viewArrayList.clear();
                addFloorOpenDialog();
            } else {
                ivAddFloor.setVisibility(View.VISIBLE);
                linearLayoutBottomButton.setVisibility(View.VISIBLE);
                stringArrayList.clear();
                // The names are added in saved order, so each spinner position maps to the same
                // floor name for the lookup in onItemSelected.
                for (Floor floor : Floor.getSavedObjectFromPreference(getApplicationContext())) {
                    stringArrayList.add(floor.name);
                }
                // The adapter reports its size straight from stringArrayList, and every row is
                // enabled. The dark-mode preference chooses the row layouts.
                arrayAdapter = new ArrayAdapter<String>(getApplicationContext(), PrefManager.getEnableDarkMode(this) ? R.layout.spinner_layout_darkmode : R.layout.spinner_layout, stringArrayList) {
                    @Override
                    public int getCount() {
                        return stringArrayList.size();
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return true;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        TextView tv = (TextView) view;
                        // Dropdown rows are centred.
                        tv.setGravity(Gravity.CENTER);
                        return view;
                    }
                };
                arrayAdapter.setDropDownViewResource(PrefManager.getEnableDarkMode(this) ? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
                spinner.setAdapter(arrayAdapter);
                spinner.setOnItemSelectedListener(this);
                // The tag is non-null only around the programmatic selection below. onItemSelect
                // skips clearing the views and showing the progress dialog whenever it sees a
                // non-null tag.
                spinner.setTag("spinner");
                // A rename stores the new name in this extra so the renamed floor stays selected.
                // The extra is removed once read, so later rebuilds go back to the default. An
                // unknown name falls back to index 0.
                String currentFloor = getIntent().getStringExtra("currentFloor");
                if (currentFloor != null) {
                    int index = stringArrayList.indexOf(currentFloor);
                    spinner.setSelection(index != -1 ? index : 0);
                    getIntent().removeExtra("currentFloor");
                } else {
                    // With no requested floor, the last entry is selected; for example, with three
                    // floors, index 2.
                    spinner.setSelection(stringArrayList.size() - 1);
                }
                spinner.setTag(null);
            }
        } else {
            // Non-admins are sent to the table details screen, and this activity closes.
            startActivity(new Intent(this, TableDetailsActivity.class));
            finish();
        }
    }


    /**
     * Resolves the chosen spinner name to its saved Floor, makes it current, and redraws it.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ((TextView) view).setGravity(Gravity.CENTER);
        currentfloor = Floor.getFloorBy(getApplicationContext(), stringArrayList.get(position));
        onItemSelect();
    }


    /**
     * Removes the previous floor's views and grid, then waits 500 ms before building the new ones.
     * The progress dialog shown here is dismissed by the grid adapter's onfinish callback in
     * setGridView.
     */
    private void onItemSelect() {
        if (spinner.getTag() == null) {
            for (FloorView floorView : viewArrayList) {
                relativeBottom_Gridlayout.removeView(floorView);
            }
            viewArrayList.clear();
            relativeBottom_Gridlayout.removeView(gridviewBottom);

            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading ...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // The Runnable is posted on a Handler for the thread that calls onItemSelect, so it runs
        // on that same thread after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The grid is added first and the table views after it, so the tables sit above
                // the grid and receive touches.
                setGridView(currentfloor);
                viewArrayList.clear();
                for (FloorTable tableItem : currentfloor.floorTableArrayList) {
                    floorView = new FloorView(getApplicationContext(), tableItem, R.color.floor_bgcolor);
                    relativeBottom_Gridlayout.addView(floorView);
                    viewArrayList.add(floorView);
                    floorView.setOnTouchListener(onTouchListener());
                    floorDoubleClick(floorView, tableItem);
                }
            }
        }, 500);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Opens the rename/delete dialog for the selected floor. A non-admin, or no selected floor,
     * only gets a toast.
     */
    public void onClickEdit(View view) {
        if (manager.isUserAdmin()) {
            if (currentfloor != null) {
                editFloorName(currentfloor);
            } else {
                AlertUtils.showToast(this, R.string.msg_edit_no_active_floor);
            }
        } else {
            AlertUtils.showToast(this, R.string.msg_edit_no_permission);
        }
    }

    /**
     * Saves the current floor's table positions first, so drags made before adding a floor are
     * kept, then opens the new-floor dialog.
     */
    public void onClickAdd(View view) {
        if (manager.isUserAdmin()) {
            onClickSave(null);
            addFloorOpenDialog();
        } else {
            AlertUtils.showToast(this, R.string.msg_edit_no_permission);
        }
    }


    /**
     * Writes each view's x/y into the table at the same index, persists the floor, and opens
     * TableDetailsActivity with the floor as an intent extra. It does nothing when no floor is
     * selected.
     */
    public void onClickSaveView(View view) {
        if (currentfloor != null) {
            for (int i = 0; i < viewArrayList.size(); i++) {
                FloorView floor = viewArrayList.get(i);
                FloorTable tableItem = currentfloor.floorTableArrayList.get(i);
                tableItem.UpdateFloorTable(floor.getX(), floor.getY());
            }
            currentfloor.saveObjectToSharedPreference(getApplicationContext());
            Intent intent = new Intent(this, TableDetailsActivity.class);
            intent.putExtra("currentfloor", currentfloor);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Saving the current floor.
     *
     * @param view Any view by Android.
     */
    public void onClickSave(View view) {
        // Uses the same index pairing as onClickSaveView, then shows a saved toast. Any exception
        // is reported in a dialog as "SimpleClassName:message" rather than being thrown to the
        // caller.
        try {
            if (currentfloor != null) {
                for (int i = 0; i < viewArrayList.size(); i++) {
                    FloorView floor = viewArrayList.get(i);
                    FloorTable tableItem = currentfloor.floorTableArrayList.get(i);
                    tableItem.UpdateFloorTable(floor.getX(), floor.getY());
                }
                currentfloor.saveObjectToSharedPreference(getApplicationContext());
                AlertUtils.showToast(this, R.string.msg_saved_successfully);
            }
        } catch (Exception e) {
            AlertUtils.showDialogMsg(this,
                    R.string.title_error_generic,
                    getString(R.string.msg_floor_saved_error, e.getClass().getSimpleName() + ":" + e.getMessage()));
        }
    }

    /**
     * Closing the activity.
     *
     * @param view Any view by Android.
     */
    public void onClickExit(View view) {
        finish();
    }

    /**
     * Each button is matched by identity. Fullscreen hides the toolbar, spinner bar and top grid
     * row and sets the window fullscreen flag; exit reverses both steps.
     */
    @Override
    public void onClick(View v) {
        if (v == imgZOomIn) {
            zoom_layout.zoomIn();
        }
        if (v == imgZoomOut) {
            zoom_layout.zoomOut();
        }
        if (v == imgFullScreen) {
            imgFullScreenExit.setVisibility(View.VISIBLE);
            imgFullScreen.setVisibility(View.GONE);
            relative_toolbar.setVisibility(View.GONE);
            linear_spinnerlayout.setVisibility(View.GONE);
            relative_top_gridlayout.setVisibility(View.GONE);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        if (v == imgFullScreenExit) {
            imgFullScreenExit.setVisibility(View.GONE);
            imgFullScreen.setVisibility(View.VISIBLE);
            relative_top_gridlayout.setVisibility(View.VISIBLE);

            relative_toolbar.setVisibility(View.VISIBLE);
            linear_spinnerlayout.setVisibility(View.VISIBLE);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Binds the views and registers this activity as click listener for the zoom and fullscreen
     * buttons. The exit-fullscreen button starts hidden.
     */
    private void initid() {
        ivAddFloor = findViewById(R.id.act_main_floor_btn_add);
        zoom_layout = findViewById(R.id.zoom_layout);
        linearLayoutBottomButton = findViewById(R.id.rr_bottom_button);
        relative_toolbar = findViewById(R.id.act_main_toolbar);
        relative_top_gridlayout = findViewById(R.id.relative_top_grid);
        linear_spinnerlayout = findViewById(R.id.act_main_spinnerlayout);
        spinner = findViewById(R.id.spinner);
        scrollView = findViewById(R.id.scrollview);
        horizontalScrollView = findViewById(R.id.horizontalscrollview);
        imgZOomIn = findViewById(R.id.img_zoomin);
        ivEdit = findViewById(R.id.act_main_floor_btn_edit);
        imgZoomOut = findViewById(R.id.img_zoomout);
        imgFullScreen = findViewById(R.id.img_fullscreen);
        imgFullScreenExit = findViewById(R.id.img_fullscreenexit);
        imgFullScreenExit.setVisibility(View.GONE);

        imgZoomOut.setOnClickListener(this);
        imgZOomIn.setOnClickListener(this);
        imgFullScreen.setOnClickListener(this);
        imgFullScreenExit.setOnClickListener(this);

        relativeBottom_Gridlayout = findViewById(R.id.relative_bottom_gridlayout);
        innerlayoutrelativeright = findViewById(R.id.ll_right11);
        imgtablerightfloor = findViewById(R.id.img_ll_right);

        // Zoom stays disabled until setGridView has sized the grid and the zoom container.
        imgZOomIn.setClickable(false);
        imgZoomOut.setClickable(false);

        gridviewBottom = findViewById(R.id.gridview1);
        tvtbTitle = findViewById(com.facebook.R.id.title);
    }

    private void setDarkMode() {
        if (PrefManager.getEnableDarkMode(this)) {
            relative_toolbar.setBackgroundResource(R.color.black);
            linear_spinnerlayout.setBackgroundResource(R.color.black);
            tvtbTitle.setTextColor(getResources().getColor(R.color.white));
            ivEdit.setBackgroundColor(getResources().getColor(R.color.black));
            imgZOomIn.setBackgroundResource(R.color.black);
            imgZoomOut.setBackgroundResource(R.color.black);

            imgZOomIn.setImageResource(R.drawable.ic_zoom_in);
            imgZoomOut.setImageResource(R.drawable.zoom_out_white);
            ivEdit.setImageResource(R.drawable.ic_edit_white);
        }
    }


    /**
     * Fills the palette of table shapes. With R.id.gridview, one adapter view per element is
     * stacked in it. Otherwise, rows inflated from floor_floorview_left_mixed are filled slot by
     * slot.
     */
    private void initLeftElementView() {
        LeftTableAdapter ad = new LeftTableAdapter(this);
        LinearLayout gv = findViewById(R.id.gridview);
        if (gv != null) {
            // The tag stores the adapter position. The click handler turns it back into
            // Table.elements().get(position), so the adapter order must match Table.elements().
            for (int i = 0; i < ad.getCount(); i++) {
                View vItem = ad.getView(i, null, gv);
                gv.addView(vItem);
                vItem.setTag(new Integer(i));
                vItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null && (v.getTag() instanceof Integer)) {
                            openDialogAddTable(Table.elements().get((Integer) v.getTag()), v);
                        }
                    }
                });

            }
        } else {
            // Rows are added while items remain, and myIndex advances only when an item fills a
            // slot. For example, 5 items in rows of 2 slots give 3 rows, and the last row's second
            // slot is made invisible.
            LinearLayout mixedView = findViewById(R.id.mixedview);
            mixedView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            for (int myIndex = 0; myIndex < ad.getCount(); ) {
                LinearLayout rowLayout = (LinearLayout) inflater.inflate(R.layout.floor_floorview_left_mixed, null);
                mixedView.addView(rowLayout);
                for (int i = 0; i < rowLayout.getChildCount(); i++) {
                    View item = rowLayout.getChildAt(i);
                    if (myIndex < ad.getCount()) {
                        View vItem = ad.getView(myIndex, item, gv);
                        vItem.setTag(new Integer(myIndex));
                        vItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getTag() != null && (v.getTag() instanceof Integer)) {
                                    openDialogAddTable(Table.elements().get((Integer) v.getTag()), v);
                                }
                            }
                        });
                        myIndex++;
                    } else {
                        item.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Asks for one or more table names and places a new table for each on the current floor.
     * Nothing happens without a selected floor. New tables live only in memory until a save.
     */
    private void openDialogAddTable(final Table item, View view) {
        if (currentfloor == null) {
            return;
        }
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.floor_dialog_input, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.title_create_floor_table);
        final EditText edt = dialogView.findViewById(R.id.et_table_no);

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input closes the dialog without adding anything.
                if (edt.getText().toString().isEmpty()) {
                    dialog.dismiss();
                } else {
                    tableno = edt.getText().toString();
                    // Names are split on commas and trimmed, and blank parts are skipped. For "A,
                    // ,B", A is placed at (0,0) and B at (20,20), because the offset uses the
                    // part's index in the split, blanks included.
                    String[] seprate_table_no = tableno.split(",");
                    for (int i = 0; i < seprate_table_no.length; i++) {
                        String name = seprate_table_no[i].trim();
                        //check table isEmpty
                        if(!TextUtils.isEmpty(name)) {
                            FloorTable newTable = new FloorTable(item, 0);
                            //set user input table name
                            newTable.name = name;
                            newTable.x = new Float(i * 10);
                            newTable.y = new Float(i * 10);
                            //add each newTable to currentfloor
                            currentfloor.floorTableArrayList.add(newTable);

                            // The table is added to the floor list and its view to viewArrayList
                            // in the same step, which keeps the two lists index-aligned.
                            FloorView newView = new FloorView(getApplicationContext(), name, newTable);
                            relativeBottom_Gridlayout.addView(newView);
                            viewArrayList.add(newView);
                            newView.setOnTouchListener(onTouchListener());
                            // An admin gets the double-click editor on the new view, and a guide
                            // bubble when it is the only view on screen. A non-admin gets a toast
                            // and the activity finishes.
                            if (manager.isUserAdmin()) {
                                if (viewArrayList.size() == 1) {
                                    showCaseView(newView);
                                }
                                floorDoubleClick(newView, newTable);
                            } else {
                                showMessageNonAdmin();
                            }
                            dialog.dismiss();
                        }
                    }
                }
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Shows the no-permission toast, then closes the activity.
     */
    private void showMessageNonAdmin() {
        AlertUtils.showToast(this, R.string.msg_edit_no_permission);
        finish();
    }

    public DishManager getManager() {
        return manager;
    }

    /**
     * Edit existed floor.
     *
     * @param floor Existed floor.
     */
    private void editFloorName(final Floor floor) {
        // Rename and delete dialog for a floor. Both actions write to preferences at once and
        // rebuild the spinner. An empty name saves nothing.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.floor_dialog_rename_delete, null);
        builder.setView(v);
        builder.setTitle(R.string.title_edit_floor_table);
        final EditText name = v.findViewById(R.id.d_rename_et_table_name);
        name.setText(floor.name);
        builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String floorName = name.getText().toString();
                if (!name.getText().toString().isEmpty()) {
                    floor.editObjectFromSharedPreference(getApplicationContext(), floorName);
                    // Stores the new name so initSpinner reselects this floor instead of the last
                    // one.
                    getIntent().putExtra("currentFloor", floorName);
                    initSpinner();
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After a delete, currentfloor is cleared before the rebuild. If no floors remain,
                // initSpinner opens the add-floor dialog.
                floor.deleteObjectFromSharedPreference(getApplicationContext());
                currentfloor = null;
                initSpinner();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A single click on a table does nothing. A double click opens a dialog to rename or delete
     * that table.
     */
    private void floorDoubleClick(FloorView floorView, FloorTable floorTable) {

        floorView.setOnClickListener(new DoubleClick(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
            }

            @Override
            public void onDoubleClick(View v) {
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                View view = getLayoutInflater().inflate(R.layout.floor_dialog_rename_delete, null);
                builder.setView(view);
                builder.setTitle(getString(R.string.title_edit_table));
                final EditText name = view.findViewById(R.id.d_rename_et_table_name);
                name.setText(floorView.tv_table_no.getText());


                builder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String editTableName = name.getText().toString();
                        // The rename uses the label shown on the view as the old name. Every table
                        // on the floor with that exact name, and every view showing that label,
                        // takes the new name; for example, two tables named "5" both become "12".
                        // The change is kept in memory until a save.
                        if (!name.getText().toString().isEmpty()) {
                            String oldName = floorView.tv_table_no.getText().toString();
                            List<FloorTable> duplicated = filter(currentfloor.floorTableArrayList, oldName);
                            for (FloorTable table : duplicated) {
                                table.name = editTableName;
                            }
                            for (FloorView other : viewArrayList) {
                                if (oldName.equals(other.tv_table_no.getText().toString())) {
                                    other.tv_table_no.setText(editTableName);
                                }
                            }
                            floorView.tv_table_no.setText(editTableName);
                        }
                        dialog.dismiss();
                    }
                });
                // This dialog closes before the separate delete confirmation opens.
                builder.setNeutralButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteFloorAlertDialog(floorView, floorTable);
                    }
                });
                builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        }));
    }

    /**
     * Confirms a delete, then removes the table from the floor list and its view from both the
     * container and viewArrayList, so the index pairing used by the saves still holds.
     */
    private void deleteFloorAlertDialog(final FloorView floorView, final FloorTable floorTable) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_delete_table_title);
        builder.setMessage(R.string.confirm_delete_table_message);
        builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentfloor.floorTableArrayList.remove(floorTable);
                relativeBottom_Gridlayout.removeView(floorView);
                viewArrayList.remove(floorView);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Adding a new floor dialog.
     */

    private void addFloorOpenDialog() {
        // Collects a name, a row count and a column count for a new floor. The dialog cannot be
        // dismissed by touching outside it.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.floor_dialog_create_floor, null);
        builder.setView(view);
        builder.setTitle(R.string.title_create_floor_view);
        builder.setCancelable(false);

        final EditText et_floorName = view.findViewById(R.id.et_floor_name);
        final EditText et_row = view.findViewById(R.id.et_row);
        final EditText et_column = view.findViewById(R.id.et_column);

        builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If any of the three fields is empty, the dialog just closes.
                if (et_column.getText().toString().isEmpty() || et_row.getText().toString().isEmpty() || et_floorName.getText().toString().isEmpty()) {
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // toggleSoftInput flips the keyboard's current shown or hidden state.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    String floorName = et_floorName.getText().toString();
                    int row;
                    int column;
                    try {
                        // Non-numeric values, or values of zero or less, end the handler quietly;
                        // the dialog is already closed.
                        row = Integer.parseInt(et_row.getText().toString());
                        column = Integer.parseInt(et_column.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (row <= 0 || column <= 0) {
                        return;
                    }
                    // The new floor becomes current before onClickSave, so that call persists it.
                    // With viewArrayList emptied first, the position-copy loop has nothing to
                    // copy.
                    currentfloor = new Floor("1", floorName, row, column);
                    for (FloorView floorView : viewArrayList) {
                        relativeBottom_Gridlayout.removeView(floorView);
                    }
                    viewArrayList.clear();
                    linearLayoutBottomButton.setVisibility(View.VISIBLE);
                    onClickSave(null);
                    initSpinner();
                    // Selects the last spinner entry after the rebuild.
                    spinner.setSelection(stringArrayList.size() - 1);
                }
            }
        });

        // The Sync button is only offered when PrefManager reports a client setup.
        if (PrefManager.isClient()) {
            builder.setNeutralButton("Sync", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openWarningDialog();
                }
            });
        }

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openWarningDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_warning));
        builder.setMessage(getString(R.string.msg_override_config));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Runs the fetch and the storage on a background thread. Only initSpinner, which
                // touches views, is posted back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String floorViewSetting = manager.getFloorViewSetting();
                            // The JSON is parsed before the stored floors are cleared, so a
                            // malformed response throws here and leaves the existing floors in
                            // place.
                            JSONArray jsonArray = new JSONArray(floorViewSetting);
                            Floor.clearPref(getApplicationContext());
                            Gson gson = Floor.getGsonBuilder();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Floor f = gson.fromJson(jsonArray.get(i).toString(), Floor.class);
                                f.saveObjectToSharedPreference(getApplicationContext());
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initSpinner();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Sizes the grid to 80 dp per cell and gives the zoom engine matching bounds. For 3 rows and 4
     * columns at 2 px per dp, each cell is 160 px and the grid is 640 × 480 px.
     */
    private void setGridView(Floor floor) {
        zoom_layout.getEngine().setAlignment(Gravity.CENTER);
        zoom_layout.getEngine().clear();
        // The adapter's finish callback dismisses the loading dialog opened in onItemSelect, if
        // there is one.
        CreateFloorAdapter adapter = new CreateFloorAdapter(getApplicationContext(), floor.row, floor.column, "FromMainActivity", new CreateFloorAdapter.CreateFloorAdapterListener() {
            @Override
            public void onfinish() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });

        int pixel = (int) FloorView.convertDpToPixel(80, getApplicationContext());
        ViewGroup.LayoutParams params = gridviewBottom.getLayoutParams();
        params.height = floor.row * pixel;
        params.width = floor.column * pixel;
        gridviewBottom.setLayoutParams(params);
        gridviewBottom.setNumColumns(floor.column);
        gridviewBottom.setAdapter(adapter);
        // Removing before adding ensures the grid is in the container exactly once.
        relativeBottom_Gridlayout.removeView(gridviewBottom);
        relativeBottom_Gridlayout.addView(gridviewBottom);
        zoom_layout.getEngine().setAlignment(Gravity.CENTER);
        // The zoom container is given the grid's own size, with a minimum zoom of 1.
        zoom_layout.getEngine().setContainerSize(floor.column * pixel, floor.row * pixel);
        zoom_layout.setMinZoom(1, 0);
        imgZoomOut.setClickable(true);
        imgZOomIn.setClickable(true);
    }

    /**
     * If the manager is missing or destroyed, a restart message is shown and the activity closes.
     * Otherwise the activity's name is reported through DishManager.eventActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        } else {
            DishManager.eventActivity(getLocalClassName());
        }
    }


    /**
     * Drag handler shared by every table view. Each event stops both scroll views from taking over
     * the gesture. The handler returns false, so the view's own click handling still runs and
     * double clicks still reach the view.
     */
    private View.OnTouchListener onTouchListener() {
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // On release, the view snaps down to a fifth of a cell. For a 320 px grid with
                    // 4 columns, the step is 320 / 4 / 5 = 16, so x = 50 becomes 16 × 3 = 48.
                    case MotionEvent.ACTION_UP:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        horizontalScrollView.requestDisallowInterceptTouchEvent(true);

                        // snap to a fifth of a grid cell
                        int positionWidth = gridviewBottom.getWidth() / currentfloor.column / 5;
                        int finalX = positionWidth * (int) (v.getX() / positionWidth);

                        int positionHeight = gridviewBottom.getHeight() / currentfloor.row / 5;
                        int finalY = positionHeight * (int) (v.getY() / positionHeight);

                        v.animate().x(finalX).y(finalY).setDuration(0).start();
                        break;
                    // Records the offset between the view and the finger. For a view at x = 100
                    // touched at raw x = 300, xx is −200, and a later raw x of 350 moves the view
                    // to 150.
                    case MotionEvent.ACTION_DOWN:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        horizontalScrollView.requestDisallowInterceptTouchEvent(true);

                        xx = v.getX() - event.getRawX();
                        yy = v.getY() - event.getRawY();
                        break;
                    // The new position is clamped so the whole view stays inside the grid: x runs
                    // from grid left to grid right minus the view width, and y from grid top to
                    // grid bottom minus the view height.
                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        horizontalScrollView.requestDisallowInterceptTouchEvent(true);
                        float newX = event.getRawX() + xx;
                        float newY = event.getRawY() + yy;
                        if (newX > gridviewBottom.getRight() - v.getWidth()) {
                            newX = gridviewBottom.getRight() - v.getWidth();
                        } else if (newX < gridviewBottom.getLeft()) {
                            newX = gridviewBottom.getLeft();
                        }

                        if (newY < gridviewBottom.getTop()) {
                            newY = gridviewBottom.getTop();
                        } else if (newY > gridviewBottom.getBottom() - v.getHeight()) {
                            newY = gridviewBottom.getBottom() - v.getHeight();
                        }

                        v.animate().x(newX).y(newY).setDuration(0).start();
                        break;
                    default:
                        return false;
                }
                return false;
            }
        };
    }


}
