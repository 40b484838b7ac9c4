package com.peldetia.android.cafe.v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryMasterAdapter;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.setting.PrefManager;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Promotion screen: lists the category masters (promotions and bundles), lets the user enable,
 * add, rename, delete, search and arrange them, and opens DiscountBundleActivity to edit the
 * discount formulas of one of them. Edits stay in the adapter's copies until they are saved,
 * which happens on save, on leaving the screen when anything changed, and after arranging.
 */
public class AddMasterCategory extends Activity {
    static final String TAG = "AddMasterCategory";
    static final int REQUEST_DISCOUNT_BUNDLE = 101;

    DishManager manager;
    CategoryMasterAdapter adapter;
    DragSortListView listView;
    EditText editSearch;

    /**
     * Category master whose formulas are being edited in DiscountBundleActivity.
     */
    CategoryMaster editCategoryMaster = null;
    /**
     * True while editCategoryMaster is a new entry that is only added once its formulas are
     * confirmed.
     */
    boolean editIsNew = false;
    /**
     * The category masters as JSON when the screen was loaded or last saved; leaving the screen
     * saves only when the list differs from it.
     */
    String savedSnapshot = null;
    /**
     * True while the list shows search results instead of the full list.
     */
    boolean searching = false;

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            List<CategoryMaster> list = adapter.listCategoryMaster();
            CategoryMaster item = list.remove(from);
            list.add(to, item);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        DishManager.lockScreenOrientation(this);
        setContentView(R.layout.activity_add_master_category);

        manager = DishManager.getInstance();
        // Without a manager nothing is wired up; onResume closes the screen.
        if (manager == null) {
            return;
        }

        adapter = new CategoryMasterAdapter(this, manager, false);
        savedSnapshot = getSnapshot();

        listView = (DragSortListView) findViewById(R.id.listViewCategoryMaster);
        listView.setAdapter(adapter);
        listView.setDropListener(onDrop);
        listView.setDragEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list wraps each row for dragging, so the entry is found by position.
                edit((CategoryMaster) adapter.getItem(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                openOptionDialog((CategoryMaster) adapter.getItem(position));
                return true;
            }
        });

        editSearch = (EditText) findViewById(R.id.editTextSearch);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent(TAG);
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        manager.resumeCustomerDisplay(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    /**
     * The full list: the captured original while a search is shown, otherwise the shown list.
     * The original is only asked for while searching, because the adapter creates an empty one on
     * first access and its save() would then store that empty list.
     */
    List<CategoryMaster> getAllCategoryMaster() {
        if (searching) {
            return adapter.getOriginalCategoryList();
        }
        return adapter.listCategoryMaster();
    }

    String getSnapshot() {
        JSONArray array = new JSONArray();
        try {
            for (CategoryMaster c : adapter.listCategoryMaster()) {
                array.put(c.toJSON());
            }
        } catch (Exception e) {
            return null;
        }
        return array.toString();
    }

    /**
     * Shows the entries whose name contains the keyword, ignoring case; an empty keyword shows the
     * full list again.
     */
    void search(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            if (searching) {
                searching = false;
                adapter.updateListCategoryMaster();
            }
            return;
        }
        if (adapter.isArrange()) {
            stopArrange();
        }
        // The full list is captured when a search starts from it.
        if (!searching) {
            adapter.setOriginalCategoryList();
            searching = true;
        }
        String key = keyword.toLowerCase();
        List<CategoryMaster> result = new ArrayList<CategoryMaster>();
        for (CategoryMaster c : adapter.getOriginalCategoryList()) {
            String name = c.getName(false);
            if (name != null && name.toLowerCase().contains(key)) {
                result.add(c);
            }
        }
        adapter.updateSearchCatMasterList(result);
    }

    void clearSearch() {
        if (!TextUtils.isEmpty(editSearch.getText().toString())) {
            editSearch.setText("");
        }
    }

    interface NameListener {
        void onName(String name);
    }

    /**
     * Asks for a promotion name; the dialog stays open while checkName refuses the text.
     */
    void askName(int title, String initial, final CategoryMaster self, final NameListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit, null);
        builder.setView(dialogView);
        builder.setTitle(title);
        final EditText editName = (EditText) dialogView.findViewById(R.id.editTextName);
        if (initial != null) {
            editName.setText(initial);
        }
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Replacing the handler after show() keeps the dialog open when the name is refused.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editName.getText().toString().trim();
                if (checkName(editName, name, self)) {
                    dialog.dismiss();
                    listener.onName(name);
                }
            }
        });
    }

    public void onClickAdd(View view) {
        clearSearch();
        askName(R.string.title_enter_promo_name, null, null, new NameListener() {
            @Override
            public void onName(String name) {
                CategoryMaster c = new CategoryMaster(name);
                c.setSequence(adapter.listCategoryMaster().size());
                editIsNew = true;
                openDiscountBundle(c);
            }
        });
    }

    /**
     * A name must not be empty, must not hold the characters the promotion text is built from,
     * and must not be used by another entry.
     */
    boolean checkName(EditText editText, String name, CategoryMaster self) {
        if (TextUtils.isEmpty(name)) {
            editText.setError(getString(R.string.title_enter_promo_name));
            return false;
        }
        if (name.contains("[") || name.contains("]") || name.contains(":") || name.contains("#") || name.contains(",")) {
            editText.setError(getString(R.string.promo_validation_not_allow_char));
            return false;
        }
        for (CategoryMaster c : getAllCategoryMaster()) {
            if (c != self && name.equalsIgnoreCase(c.getName(false))) {
                editText.setError(getString(R.string.err_already_exist));
                return false;
            }
        }
        return true;
    }

    /**
     * Usable as the onClick of a row's edit area: opens the formulas of the row's entry.
     */
    public void onClickEdit(View view) {
        edit(adapter.get(view));
    }

    void edit(CategoryMaster c) {
        if (c != null && !adapter.isArrange()) {
            editIsNew = false;
            openDiscountBundle(c);
        }
    }

    /**
     * Usable as the onClick of a row's delete area.
     */
    public void onClickDelete(View view) {
        CategoryMaster c = adapter.get(view);
        if (c != null) {
            confirmDelete(c);
        }
    }

    void openDiscountBundle(CategoryMaster c) {
        editCategoryMaster = c;
        // getName(false) also splits the stored name, so getPromotionString returns only the
        // formula tags.
        String name = c.getName(false);
        Intent intent = new Intent(this, DiscountBundleActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("bundlediscount", c.getPromotionString());
        startActivityForResult(intent, REQUEST_DISCOUNT_BUNDLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_DISCOUNT_BUNDLE || editCategoryMaster == null) {
            return;
        }
        CategoryMaster c = editCategoryMaster;
        boolean isNew = editIsNew;
        editCategoryMaster = null;
        editIsNew = false;
        // A cancelled edit of a new entry drops the entry.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        c.getName(false);
        c.savePromotion(data.getStringExtra("discountbundle"));
        c.setLastModified(System.currentTimeMillis());
        if (isNew) {
            clearSearch();
            adapter.insert(c);
        }
        adapter.notifyDataSetChanged();
    }

    void openOptionDialog(final CategoryMaster c) {
        if (c == null || adapter.isArrange()) {
            return;
        }
        String[] options = {getString(R.string.button_edit), getString(R.string.button_rename), getString(R.string.button_delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(c.getName(false));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        editIsNew = false;
                        openDiscountBundle(c);
                        break;
                    case 1:
                        openRenameDialog(c);
                        break;
                    case 2:
                        confirmDelete(c);
                        break;
                }
            }
        });
        builder.create().show();
    }

    void openRenameDialog(final CategoryMaster c) {
        askName(R.string.button_rename, c.getName(false), c, new NameListener() {
            @Override
            public void onName(String name) {
                // The formula tags are kept behind the new name.
                String promotion = c.getPromotionString();
                c.setName(name);
                c.getName(false);
                c.savePromotion(promotion);
                c.setLastModified(System.currentTimeMillis());
                adapter.notifyDataSetChanged();
            }
        });
    }

    void confirmDelete(final CategoryMaster c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.button_delete);
        builder.setMessage(c.getName(false));
        builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // While a search is shown, the entry is removed from the full list as well.
                if (searching) {
                    adapter.getOriginalCategoryList().remove(c);
                }
                adapter.listCategoryMaster().remove(c);
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Toggles arrange mode. Arranging works on the full list, so any search is cleared first;
     * leaving arrange mode saves the new order.
     */
    public void onClickArrange(View view) {
        if (adapter.isArrange()) {
            stopArrange();
        } else {
            clearSearch();
            adapter.enableArrange(true);
            listView.setDragEnabled(true);
            adapter.notifyDataSetChanged();
        }
    }

    void stopArrange() {
        adapter.enableArrange(false);
        listView.setDragEnabled(false);
        try {
            adapter.saveArrangedData();
            savedSnapshot = getSnapshot();
        } catch (Exception e) {
            showToast(getString(R.string.msg_error_saving_promotion, e.getMessage()));
        }
        adapter.notifyDataSetChanged();
    }

    boolean save() {
        if (adapter.isArrange()) {
            stopArrange();
        }
        clearSearch();
        try {
            adapter.save();
            savedSnapshot = getSnapshot();
            return true;
        } catch (Exception e) {
            DishManager.eventError(TAG, "Saving the category master has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            showToast(getString(R.string.msg_error_saving_promotion, e.getMessage()));
            return false;
        }
    }

    public void onClickSave(View view) {
        if (save()) {
            showToast(getString(R.string.msg_has_been_saved));
        }
    }

    public void onClickCancel(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (adapter != null) {
            clearSearch();
            String now = getSnapshot();
            if (adapter.isArrange() || now == null || !now.equals(savedSnapshot)) {
                if (!save()) {
                    return;
                }
                showToast(getString(R.string.msg_has_been_saved));
            }
        }
        super.onBackPressed();
    }

    void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
