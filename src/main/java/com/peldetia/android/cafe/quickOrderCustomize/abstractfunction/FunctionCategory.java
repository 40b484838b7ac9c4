/*
 * Lets a quick-order button open a menu of one category's dishes and also choose which category
 * that button points to. `editOptions` shows a searchable list of the categories from
 * `DishManager`. Its OK button returns the selected category's id and display name through the
 * listener. `involve` later parses the stored id, checks it with the data source and opens
 * `MenuFunctionDialog` in "category" mode. A dish picked there is ordered through `BrowseQuick`,
 * and each alert dialog the menu builds is registered with the shared
 * `ParentActionConfigMenuDialog` instance.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters.FunctionCategoryAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters.FunctionCategoryDishItemsAdapters;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters.MenuFunctionDialog;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;

import java.util.List;

class  FunctionCategory extends AbstractFunction {

    /**
     * Set from `ParentActionConfigMenuDialog.getInstance()` on each `involve` call and used by the
     * listener to register the menu's alert dialogs.
     */
    ParentActionConfigMenuDialog parentActionConfigMenuDialog ;


    @Override
    public   boolean  involve(BrowseQuick browseQuick,Activity activity , DishManager dm,final Items items, final Order order, final OrderDetail orderDetail, List<CategoryPriceDish> categoryPriceDishes, final CustomizeDataSource dataSource) throws Exception {
        // The options must hold a numeric category id; a non-numeric value throws
        // NumberFormatException out of `involve`, and an unknown id stops here with a toast.
        if(!dataSource.checkIfExistsCategory(Integer.parseInt(items.getOptions()))){
            Toast.makeText(activity,"Category not exists !!!",Toast.LENGTH_SHORT).show();
            return false ;
        }
        parentActionConfigMenuDialog = ParentActionConfigMenuDialog.getInstance();
        // The stored options and the mode string "category" tell `MenuFunctionDialog` which dishes
        // to list.
        new MenuFunctionDialog(browseQuick, activity, dm, items.getOptions(), "category")
                .openDialog(new MenuFunctionListener() {
                    @Override
                    public void onSelectItem(PriceDish priceDish) {
                        // A selected dish is ordered first, and then `BrowseQuick` is told about
                        // the item that opened the menu.
                        browseQuick.takeOrder(priceDish);
                        browseQuick.fireActionParentForMenuDialog(items);
                    }

                    @Override
                    public void getAlertDialog(AlertDialog alertDialog) {
                        // Each dialog the menu creates is handed to the shared instance, so it can
                        // keep track of them.
                        parentActionConfigMenuDialog.addAlertDialog(alertDialog);
                    }

                    @Override
                    public void hideViewForMenuFunction(View view) {

                    }
                });
        // Returns false whether or not the menu opened.
        return  false;
    }

    @Override
    public String optionsToString(Activity activity, String options,Items items) throws Exception {
        return items.getOptions();
    }

    @Override
    public String precheck(Activity activity, DishManager dm,Items items,Profile profile ,  Order order, OrderDetail orderDetail) {
        return  null;
    }

    @Override
    public String editOptions(Activity activity, DishManager dm, String oldOptions, Items items, final onCompleteListener completeListener) throws Exception {
        // The chosen category arrives through `completeListener`, so the null returned here is not
        // the result.
        selectCategoryDialog(activity,oldOptions,dm,completeListener);

        return  null;
    }

    /**
     * Builds a plain list of one category's dishes from the given `CategoryPriceDish` list and
     * orders the dish the user taps.
     */
    private  void  openCategoryItemsDialog(final BrowseQuick browseQuick,final  Activity mActivity, final  DishManager dm,final Items items, final  List<CategoryPriceDish> categoryPriceDishes){

        final  AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Category");

        View view1 = mActivity.getLayoutInflater().inflate(R.layout.custom_quick_function_listview, null);
        builder.setView(view1);

        ListView listview = (ListView) view1.findViewById(R.id.listview);
        listview.setDivider(null);
        listview.setDividerHeight(0);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        CustomizeDataSource customizeDataSource  = new CustomizeDataSource(mActivity,categoryPriceDishes);

         // The category id is parsed from the item's options, so it has the same
         // NumberFormatException case as `involve`.
         FunctionCategoryDishItemsAdapters adapter = new FunctionCategoryDishItemsAdapters(mActivity, customizeDataSource, Integer.parseInt(items.getOptions()), dm);
        listview.setAdapter(adapter);


        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Every tap dismisses the dialog, but only a row tagged with a `PriceDish` places an
        // order.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (view.getTag() instanceof PriceDish) {

                    PriceDish priceDish = (PriceDish) view.getTag();
                    browseQuick.takeOrder(priceDish);

                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Shows every category from `dm.listCategory()` with a search box, and passes `oldOptions` to
     * the adapter along with the list.
     */
    private  void  selectCategoryDialog(final  Activity mActivity, String oldOptions,final  DishManager dm ,final  onCompleteListener completeListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Select Category");
        View view = mActivity.getLayoutInflater().inflate(R.layout.custom_quick_function_listview, null);
        builder.setView(view);

        ListView listview = (ListView) view.findViewById(R.id.listview);

        final  EditText editTextSearch = (EditText) view.findViewById(R.id.editTextSearch);
        final ImageView imageViewClear = (ImageView) view.findViewById(R.id.imageViewClear);
        editTextSearch.setHint("Search By Category Name");


        // The full list is kept so that clearing the search can restore it.
        final List categoryGroup = dm.listCategory();
        RelativeLayout layoutSearch = (RelativeLayout) view.findViewById(R.id.layoutSearch);
        layoutSearch.setVisibility(View.VISIBLE);
        final FunctionCategoryAdapter categoryAdapter = new FunctionCategoryAdapter(mActivity,dm,categoryGroup,oldOptions);
        listview.setAdapter(categoryAdapter);

        // The empty handlers only make the buttons appear, and the OK behaviour is replaced after
        // `show()`.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any text filters by category name, and an empty field puts back the full
                // `categoryGroup`.
                if (charSequence.length() > 0) {
                    categoryAdapter.searchByCatName(charSequence.toString());

                } else {
                    categoryAdapter.updateData(categoryGroup);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        imageViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires `onTextChanged` with length 0, which restores the full
                // list.
                editTextSearch.setText("");
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Replace the default positive handler so the dialog stays open until a category is chosen
        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // OK with nothing selected shows a toast and keeps the dialog open.
                if(categoryAdapter.getSelectedCategory()==null){
                    Toast.makeText(mActivity,"must be select one category",Toast.LENGTH_SHORT).show();
                    return ;
                }

                // The dialog is dismissed only inside this check, so with a null listener OK
                // leaves it open.
                if(completeListener!=null) {
                    // The category id becomes the stored options that `involve` later parses, and
                    // the display name goes along as the readable name.
                    completeListener.onSelected(String.valueOf(categoryAdapter.getSelectedCategory().getId()),categoryAdapter.getSelectedCategory().getCategory().getDisplayName(false));
                    alertDialog.dismiss();
                }

            }
        });
    }

    @Override
    public String getName() {
            return "Category";
        }

        @Override
        public boolean isSupportOptionDialog() {
            // True, because the target category is picked through `editOptions`.
            return true;
        }

        @Override
        public boolean postcheck(Activity activity, DishManager dm,Items items, Order order, boolean ret,OrderDetail orderDetail) {
            // Returns false whatever `ret` holds.
            return false;
        }
    }
