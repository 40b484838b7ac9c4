/*
 * Shows every dish from the shared DishManager as a scrollable table whose columns come from
 * stored MenuHeader settings. Users can open, multi-select and delete dishes, filter the rows, and
 * choose, reorder and size the columns. onCreate seeds the column list, loads the dishes and
 * builds TableAdapater. Later dialogs change the shared dishFilter, headerList or column widths
 * and push the result back into that adapter. Row 0 of the list is a header row, so list position
 * p maps to index p - 1 of the dishes the adapter shows. A long press starts a contextual action
 * mode that collects dishes until the mode is destroyed, which resets the selection.
 */
package com.peldetia.android.cafe.v3.menuViewByTable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.AddDish;
import com.peldetia.android.cafe.v3.menuViewByTable.adapter.DishFilterAdapter;
import com.peldetia.android.cafe.v3.menuViewByTable.adapter.SelectMenuHeaderAdapter;
import com.peldetia.android.cafe.v3.menuViewByTable.adapter.TableAdapater;
import com.peldetia.android.cafe.v3.menuViewByTable.utils.DishFilter;
import com.peldetia.android.cafe.v3.menuViewByTable.utils.MenuHeader;
import com.peldetia.android.cafe.v3.menuViewByTable.utils.TextViewAutoSizeWidth;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.setting.PrefManager;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class MenuViewByTableActivity extends Activity {

    /**
     * Assigned only when the column-format dialog opens. The width dialog and the drag listeners
     * use it after that.
     */
    private SelectMenuHeaderAdapter selectMenuHeaderAdapter;
    private TableAdapater tableAdapater;
    /**
     * Dishes as loaded in onCreate. Deletes also remove from this list, so table positions keep
     * matching its indices.
     */
    private List<Dish> dishList;
    private ListView section_listview;
    private ScrollView scrollView;
    private HorizontalScrollView horizontalScrollView;
    /**
     * Shared singleton passed to both adapters and updated by the width dialog.
     */
    private TextViewAutoSizeWidth textViewAutoSizeWidth;
    /**
     * Set from the first long press until the action mode is destroyed. While it is set, a plain
     * tap does not open the dish editor.
     */
    private boolean isMultiSelect = false;
    private ActionMode actionMode;
    /**
     * Dishes picked during action mode. The same object is passed to the adapter and cleared in
     * place, never reassigned.
     */
    private List<Dish> multiSelectArryList = new ArrayList<>();
    /**
     * Columns currently shown: the saved selection, or every stored header when nothing is
     * selected.
     */
    private ArrayList<MenuHeader> headerList;
    private DishFilter dishFilter;
    private DishFilterAdapter dishFilterAdapter;
    private DishManager dishManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView inflates the layout, or the views would not
        // pick it up.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        setContentView(R.layout.activity_menu_view_by_table);
        dishManager = DishManager.getInstance();
        dishFilter = DishFilter.getInstance();
        // With no DishManager, no views or adapters are set up. onResume then sees the null
        // manager, shows the restart message and finishes.
        if (dishManager != null) {
            // Runs before setHeaderAdapter so the stored header list is filled on first launch.
            saveMenuList();
            dishList = dishManager.listDish();
            textViewAutoSizeWidth = TextViewAutoSizeWidth.getInstance();
            initID();
            setHeaderAdapter();
            setSectionAdapter();

        }
    }

    private void saveMenuList() {
        // Seeds the stored headers once: each string-array entry becomes a MenuHeader with that
        // entry as both constructor arguments. Later launches find a non-empty list and skip this
        // step.
        if (MenuHeader.getMenuList(this).size() == 0) {
            String mySelect[] = getResources().getStringArray(R.array.option_view_menu_by_table);
            List<MenuHeader> menuHeaders = new ArrayList<>();
            for (String item : mySelect) {
                MenuHeader menuHeader = new MenuHeader(item, item);
                menuHeaders.add(menuHeader);
            }
            MenuHeader.saveMenuList(this, menuHeaders);
        }
    }

    private void initID() {
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalscrollview);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        section_listview = (ListView) findViewById(R.id.gridview1);
    }

    private void setHeaderAdapter() {
        headerList = MenuHeader.getSelectedMenuList(this);
        // A missing selection shows all stored columns instead of none.
        if (headerList.size() == 0) {
            headerList = MenuHeader.getMenuList(this);
        }
    }

    private void setSectionAdapter() {
        // Both lists and the selection are handed over here. Later changes reach the adapter only
        // through its update methods.
        tableAdapater = new TableAdapater(MenuViewByTableActivity.this, dishManager, headerList, dishList, multiSelectArryList, textViewAutoSizeWidth);
        tableAdapater.setScrollView(horizontalScrollView, scrollView);
        section_listview.setAdapter(tableAdapater);
        section_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row never opens the editor. For position 3, the adapter is asked for
                // that row's dish, and its id goes to AddDish.
                if (!isMultiSelect && position != 0) {
                    Intent intent = new Intent(MenuViewByTableActivity.this, AddDish.class);
                    Dish dish = tableAdapater.getCurrentDish(position);
                    intent.putExtra(AddDish.INTENT_EXTRA_DISH_ID, dish.getId());
                    startActivity(intent);
                }
            }
        });
        section_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Long presses on the header row are ignored but still consumed by returning true.
                if (position != 0) {
                    if (!isMultiSelect) {
                        isMultiSelect = true;
                        // The action mode is created once per selection session. Later long
                        // presses only toggle the pressed row.
                        if (actionMode == null) {
                            actionMode = startActionMode(new ActionMode.Callback() {
                                @Override
                                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                                    actionMode.getMenuInflater().inflate(R.menu.action_delete_menu, menu);
                                    Log.d("====create action mode", "yes");
                                    return true;
                                }

                                @Override
                                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                                    Log.d("====prepare action mode", "yes");
                                    // Returning false reports that the menu was not changed, so
                                    // nothing is redrawn.
                                    return false;
                                }

                                @Override
                                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                                    Log.d("====action item click", "yes");
                                    switch (menuItem.getItemId()) {
                                        case R.id.action_delete_menu:
                                            // The mode is passed on so the dialog can end it after
                                            // either answer.
                                            deleteDishConfirmationbDialog(actionMode);
                                            return true;
                                        default:
                                            return false;

                                    }
                                }

                                @Override
                                public void onDestroyActionMode(ActionMode mode) {
                                    // Ending the mode by any route, including the framework's
                                    // close action or finish() after a delete, clears the
                                    // selection and refreshes the row highlighting.
                                    isMultiSelect = false;
                                    actionMode = null;
                                    multiSelectArryList.clear();
                                    tableAdapater.updateMultipleSelectedDish(dishList, multiSelectArryList);
                                    Log.d("====Destroy", "yes");
                                }
                            });
                        }
                    }
                    // Also runs on the long press that opened the mode, so the pressed row becomes
                    // the first selected dish.
                    selectMultipleMenu(position);
                }
                return true;
            }
        });

    }

    private void deleteDishConfirmationbDialog(final ActionMode actionMode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog can only be left through Yes or No, and both end the
        // action mode.
        builder.setCancelable(false);
        builder.setTitle("Are you sure want to delete dish?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each dish is dropped from the local list and deleted through the manager, which
                // keeps row positions aligned with dishList. Finishing the mode afterwards clears
                // the selection and refreshes the adapter with the shortened list.
                for (Dish dish : multiSelectArryList) {
                    dishList.remove(dish);
                    dishManager.deleteDish(dish);
                }
                actionMode.finish();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionMode.finish();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also covers a manager torn down since creation. Without a live manager the screen cannot
        // work, so it closes with a restart message.
        if (dishManager != null && !dishManager.isDestory()) {
            dishManager.resumeCustomerDisplay(this);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void selectMultipleMenu(int position) {
        if (actionMode != null) {
            // Toggles one dish: the adapter maps the row position, header row excluded, to the
            // dish it currently shows.
            Dish dish = tableAdapater.getCurrentDish(position);
            if (multiSelectArryList.contains(dish))
                multiSelectArryList.remove(dish);
            else multiSelectArryList.add(dish);

            // The title shows the count with a leading space. After the last deselection the title
            // is empty, but the mode stays open.
            if (multiSelectArryList.size() > 0)
                actionMode.setTitle(" " + multiSelectArryList.size());
            else actionMode.setTitle("");
            tableAdapater.updateMultipleSelectedDish(dishList, multiSelectArryList);

        }
    }


    private void onClickFilterByCategory2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Filter By Category");
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.custom_select_header, null);
        builder.setView(view);
        ListView listView = (ListView) view.findViewById(R.id.lv);
        dishFilterAdapter = new DishFilterAdapter(dishManager.categoryName.get(), this, "category", dishFilter);
        listView.setAdapter(dishFilterAdapter);
        // Runs after the adapter is attached, with the same "category" key the adapter was given.
        dishFilter.resetFilterBy("category", dishManager);
        // Builder listeners are needed so the buttons exist at all. Their real behaviour is set
        // below, after show().
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Buttons can only be fetched after show(). Replacing their click listeners overrides the
        // builder ones, so Reset no longer closes the dialog.
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // Only the adapter receives the filtered result; dishList itself is not
                // reassigned.
                tableAdapater.updateFilter(dishFilter.parseDishList(MenuViewByTableActivity.this, dishList, dishManager));
            }
        });

        Button button1 = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset only clears the category choices and redraws the checkboxes. The table
                // changes only once OK is pressed.
                dishFilter.clearCategoryFilter();
                dishFilterAdapter.notifyDataSetChanged();
            }
        });
    }

    private void onClickFilterByPriceName2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Filter By Price Name");
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.custom_select_header, null);
        builder.setView(view);
        ListView listView = (ListView) view.findViewById(R.id.lv);
        // Same flow as the category dialog, keyed "price" and listing the manager's price names.
        dishFilterAdapter = new DishFilterAdapter(dishManager.pricesName.get(), this, "price", dishFilter);
        listView.setAdapter(dishFilterAdapter);
        dishFilter.resetFilterBy("price", dishManager);
        // Empty listeners still create the button, which is rewired after show().
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                tableAdapater.updateFilter(dishFilter.parseDishList(MenuViewByTableActivity.this, dishList, dishManager));
            }
        });
        Button button1 = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dishFilter.clearPriceFilter();
                dishFilterAdapter.notifyDataSetChanged();
            }
        });

    }

    private void onClickFilterByPrepareStation2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Filter By Prepare Station");
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.custom_select_header, null);
        builder.setView(view);
        ListView listView = (ListView) view.findViewById(R.id.lv);
        // Same flow again, keyed "prepare" and listing the manager's department names.
        dishFilterAdapter = new DishFilterAdapter(dishManager.departmentName.get(), this, "prepare", dishFilter);
        listView.setAdapter(dishFilterAdapter);
        dishFilter.resetFilterBy("prepare", dishManager);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                tableAdapater.updateFilter(dishFilter.parseDishList(MenuViewByTableActivity.this, dishList, dishManager));
            }
        });
        Button button1 = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dishFilter.clearPrepareStationFilter();
                dishFilterAdapter.notifyDataSetChanged();
            }
        });

    }

    private void onClickFilterByPromotion() {
    }


    private void onClickFiledsToView() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Table Format");
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.custom_select_header, null);
        builder.setView(view);
        // Headers can be reordered by dragging, using the listeners defined at the end of the
        // class. The list holds every stored header, not only the selected ones.
        DragSortListView lv = (DragSortListView) view.findViewById(R.id.lv);
        ArrayList<MenuHeader> menuList = MenuHeader.getMenuList(this);
        selectMenuHeaderAdapter = new SelectMenuHeaderAdapter(menuList, this, textViewAutoSizeWidth);
        lv.setAdapter(selectMenuHeaderAdapter);
        lv.setDropListener(onDropDiscount);
        lv.setRemoveListener(onRemoveDiscount);
        lv.setDragScrollProfile(ssProfileDiscount);
        lv.setDragEnabled(true);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Order matters: the selection is saved first, then reread from storage before the
                // table gets the new columns. As in onCreate, an empty saved selection falls back
                // to all headers.
                selectMenuHeaderAdapter.saveSelectedMenu();
                headerList.clear();
                headerList = MenuHeader.getSelectedMenuList(MenuViewByTableActivity.this);
                if (headerList.size() == 0) {
                    headerList = MenuHeader.getMenuList(MenuViewByTableActivity.this);
                }
                tableAdapater.updateMenuList(headerList);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();


    }


    /**
     * Shared checkbox handler for the dialogs, where the tag tells which list the box belongs to.
     * A plain MenuHeader tag marks a column choice. A Name stored under the price, category or
     * prepareStation key marks a filter choice for that key. The box is then set from the returned
     * state, so it matches what was stored.
     */
    public void onClickCheck(View view) {
        CheckBox checkBox = (CheckBox) view;
        if (view.getTag() instanceof MenuHeader) {
            MenuHeader menuHeader = (MenuHeader) view.getTag();
            checkBox.setChecked(selectMenuHeaderAdapter.isCheckBy(menuHeader));
        } else if (view.getTag(R.id.price) instanceof Name) {
            Name name = (Name) view.getTag(R.id.price);
            checkBox.setChecked(dishFilter.updateFilterBy("price", name));
        } else if (view.getTag(R.id.category) instanceof Name) {
            Name name = (Name) view.getTag(R.id.category);
            checkBox.setChecked(dishFilter.updateFilterBy("category", name));
        } else if (view.getTag(R.id.prepareStation) instanceof Name) {
            Name name = (Name) view.getTag(R.id.prepareStation);
            checkBox.setChecked(dishFilter.updateFilterBy("prepare", name));
        }
    }

    private void onClickNewAddItem() {
        startActivity(new Intent(this, AddDish.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu_view_table, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * action_new is handled here first. Every other item goes to the superclass, which routes
     * options items on to onOptionsItemSelected.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new:
                onClickNewAddItem();
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter_by_promotion:
                onClickFilterByPromotion();
                return true;
            case R.id.action_filter_by_prepare_station:
                onClickFilterByPrepareStation2();
                return true;
            case R.id.action_field_to_view:
                onClickFiledsToView();
                return true;
            case R.id.action_filter_by_category:
                onClickFilterByCategory2();
                return true;
            case R.id.action_filter_by_price_name:
                onClickFilterByPriceName2();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only column headers open the width dialog; other tags are ignored.
     */
    public void onClickName(View view) {
        if (view.getTag() != null && view.getTag() instanceof MenuHeader)
            openWidthSettingDialog(view);

    }

    private void openWidthSettingDialog(final View view) {
        // The header name serves as both the dialog title and the key for its width.
        final MenuHeader menuHeader = (MenuHeader) view.getTag();
        final String name = menuHeader.getHeaderName();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view1 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_menu_by_table_width_dialog, null, false);
        builder.setView(view1);
        builder.setCancelable(false);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setTitle(name);
        final EditText editText = (EditText) view1.findViewById(R.id.et_width);
        // Prefills the field with the value setByTag returns for this header.
        editText.setText(String.valueOf(textViewAutoSizeWidth.setByTag(menuHeader.getHeaderName())));
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replaced after show() so an empty field gives a prompt and keeps the dialog open. Input
        // such as 150 is parsed and stored as this header's width, and the header list is redrawn.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // Hides the keyboard, using the tapped header view, before either outcome.
                KeyboardUtils.hideSoftKeyboard(getApplicationContext(), view);
                if (editText.getText().toString().isEmpty()) {
                    Toast.makeText(MenuViewByTableActivity.this, "Please Enter Width", Toast.LENGTH_SHORT).show();
                } else {
                    textViewAutoSizeWidth.setWidthByTableName(name, Integer.parseInt(editText.getText().toString()));
                    selectMenuHeaderAdapter.notifyDataSetChanged();
                    alertDialog.dismiss();
                }
            }
        });
        Button button1 = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Drag sort part
     */

    // menu header drag sort starts from here
    private DragSortListView.DropListener onDropDiscount = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // The item is fetched before the removal, because index from no longer refers to it
            // afterwards. It is then inserted at the target position.
            MenuHeader item = (MenuHeader) selectMenuHeaderAdapter.getItem(from);
            selectMenuHeaderAdapter.notifyDataSetChanged();
            selectMenuHeaderAdapter.remove(from);
            selectMenuHeaderAdapter.insert(item, to);
        }
    };

    private DragSortListView.RemoveListener onRemoveDiscount = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // Drops the header at that position from the dialog's adapter.
            selectMenuHeaderAdapter.remove(which);
        }
    };

    private DragSortListView.DragScrollProfile ssProfileDiscount = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            // For w = 0.5 the speed is 10 × 0.5 = 5.0. Above 0.8 it jumps to getCount() / 0.001,
            // so 8 headers give 8000.
            if (w > 0.8f) {
                // Traverse all views in a millisecond
                return ((float) selectMenuHeaderAdapter.getCount()) / 0.001f;
            } else {
                return 10.0f * w;
            }
        }
    };

    // menu header drag sort ends here
}
