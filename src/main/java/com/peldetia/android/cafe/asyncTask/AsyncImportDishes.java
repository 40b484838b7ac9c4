/*
 * Imports dishes from a '#'-delimited UTF-8 text file whose parent folder must be named
 * "No#Category". The first line is skipped, and each later line is decoded into a Dish with
 * prices, a picture, a category and a department, then saved through DishManager. Import stops at
 * the first line that yields an error message, and lines saved before it stay saved. Price,
 * category and department names are looked up by text and created when missing. A null or empty
 * result means success, and onPostExecute shows a toast and notifies the listener accordingly.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.FileItem;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.setting.PrefManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AsyncImportDishes extends AsyncTask<FileItem, String, String> {
    final static String TAG = "AsyncImportDishes";
    Activity activity;
    OnCompleteListener onCompleteListener;
    private ProgressDialog dialog;
    DishManager manager;

    /**
     * Counts decoded lines for the progress text; it is incremented once the name is parsed,
     * before the rest of the line is validated, so a failing line is counted too.
     */
    int countDish = 0;


    public AsyncImportDishes(Activity activity, OnCompleteListener onCompleteListener) {

        this.activity = activity;
        this.onCompleteListener = onCompleteListener;
        this.manager = DishManager.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_import_dishes));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Copies the image through Picture.generatePicture; the caller treats a null result as a copy
     * failure.
     */
    private Picture copyImageInternal(File imageFile) {
        Picture picture = null;
        picture = Picture.generatePicture(activity, Uri.fromFile(imageFile));
        return picture;
    }

    /**
     * Returns null when the line was saved or is empty, so blank lines are skipped; otherwise it
     * returns an error message that stops the import. Field layout: number, name, description,
     * department, SMS id, prices, then optional chef flag and tag.
     */
    private String decodeDish(int catEntry, String catName, String line, String imageRoot) {
        String result = null;
        String name = null, description = null, department = null;
        int dishOrder = 0, dishSmsId = 0;
        if (TextUtils.isEmpty(line)) {
            return result;
        }

        // String.split drops trailing empty fields, so a line such as
        // "12#Soup#Hot#Kitchen#0#Small;3.5" gives exactly six items.
        String[] items = line.split("\\#");
        List<Price> prices = new ArrayList<Price>();
        boolean chefRec = false;
        // Fields 0 to 5 are required; a line with fewer fields is reported as an invalid format.
        if (items.length >= 6) {
            String currentDish = null;
            try {
                int dishNoInt = 0;
                // Any other non-numeric number throws NumberFormatException, which is reported
                // below as invalid parameters.
                if (items[0].compareTo("0") != 0) {
                    dishNoInt = Integer.parseInt(items[0]);
                }
                name = items[1];

                // Trailing semicolons are stripped before the inner ones become newlines, e.g.
                // "Soup;Hot;;" becomes "Soup\nHot".
                while (name.endsWith(";")) {
                    name = name.substring(0, name.length()-1);
                }

                name = name.trim().replace(";","\n");
                currentDish = name;
                countDish++;

                publishProgress("importing " + Integer.toString(countDish) + " " + currentDish);

                description = items[2].replace(";", "\n").trim();
                department = items[3];
                // An empty SMS id field leaves 0, which means no SMS id is set on the dish.
                if (!TextUtils.isEmpty(items[4])) {
                    dishSmsId = Integer.parseInt(items[4]);
                }

                //--> decode prices<--//
                String[] priceItems = items[5].split("\\|");
                if (priceItems.length < 1) {
                    return "Must contain at least one pricing [priceName;priceValue|priceName;priceValue]";
                }

                if (priceItems.length > 3) {
                    return "Only allow maximium 3 pricing.";
                }

                for (String priceItem : priceItems) {
                    // Each group needs a name and a value; further parts such as a unit are
                    // ignored. "Large;5" gives name "Large" and value 5.0.
                    String[] price = priceItem.split(";");
                    if (price.length < 2) {
                        return "Invalid Price FormatText [priceName;priceValue;priceUnit]";
                    }
                    String pr1 = price[0];
                    String pr2 = price[1];
                    double p = Double.parseDouble(pr2);

                    //--> find nameId<--//
                    Name priceName = manager.pricesName.findId(pr1);
                    if ( priceName == null ) {
                        priceName = new Name();
                        priceName.setName(pr1);
                        manager.pricesName.add(priceName, true, true);
                    }

                    Price pp = new Price(priceName.getId(), p);

                    prices.add(pp);
                }

                // Only the exact text "1" marks the dish as chef-recommended.
                if ( items.length > 6 ) {
                    chefRec = items[6].compareTo("1") == 0;
                }

                // The optional tag field is appended to the description as "#tag".
                if ( items.length > 7 ) {
                    String tagId = items[7];
                    if ( description == null )
                        description = "#" + tagId;
                    else
                        description += "#" + tagId;

                }

                //--> order--//
                dishOrder = catEntry * 1000 + dishNoInt;

                //create filename..
                File dishImageFile = new File(imageRoot + "/" + Integer.toString(dishNoInt) + ".png");
                if (!dishImageFile.exists()) {
                    dishImageFile = new File(imageRoot + "/" + Integer.toString(dishNoInt) + ".jpg");
                    if (!dishImageFile.exists()) {
                        return "Image file not exist " + imageRoot + "/" + Integer.toString(dishNoInt) + ".jpg/jpg";
                    }
                }

                //copy file to local..
                Picture image = copyImageInternal(dishImageFile);
                if (image == null) {
                    return "Failed to copy image " + dishImageFile.getAbsolutePath();
                }

                //--> find Category if possible<--//
                Name catData = manager.categoryName.findId(catName);
                if (catData == null) {
                    catData = new Name();
                    catData.setName(catName);
                    catData.setOrder(catEntry);
                    manager.categoryName.add(catData, true, true);
                }

                //--> find Department if possible<--//
                Name deptData = manager.departmentName.findId(department);
                if (deptData == null) {
                    deptData = new Name();
                    deptData.setName(department);
                    manager.departmentName.add(deptData, true, true);
                }

                //--> store into internal database.
                Dish dish = new Dish();
                dish.setOrder(dishOrder);
                dish.setName(name);
                dish.setDescription(description);
                dish.addPicture(image);
                for (Price price : prices) {
                    dish.addPrice(price);
                }
                dish.addCategory(new Category(catData.getId()));
                dish.addDepartment(new Department(deptData.getId()));
                dish.setEnable(true);

                if (dishSmsId != 0) {
                    dish.setSmsDishIdPref(dishSmsId);
                }

                dish.setChefRecommeded(chefRec);

                // The menu version preference is updated after each saved dish.
                manager.saveDish(dish, false, false, false);
                PrefManager.setMenuVer(activity);

            } catch (Exception e) {
                // Any parse or lookup exception becomes a message, which stops the import at this
                // line.
                result = "Invalid parameters " + e.getClass().toString() + ":" + e.getMessage();
            }
        } else {
            result = "Invalid format [No#Name#Description(replace newline with ;)#DepartmentName#SMSID(0=auto generate;-ve=hidden)#Price#ChefRecommended(1=show;0=hidden)]";
        }
        return result;
    }

    @Override
    protected String doInBackground(FileItem... params) {
        String result = null;
        FileInputStream fis = null;
        File chosenFile = null;
        BufferedReader reader = null;
        try {
            // Only the first FileItem is used.
            FileItem fileItem = params[0];
            publishProgress("Import dishes from " + fileItem.getName() + "...");
            chosenFile = new File(fileItem.getPath());
            // A missing file returns an error message for onPostExecute to show.
            if (!chosenFile.exists()) {
                return "File not exist " + chosenFile.getAbsolutePath();
            }
            if (chosenFile.exists()) {
                // The last folder segment must split into exactly two parts, e.g. "3#Drinks" gives
                // catEntry 3 and catName "Drinks"; a non-numeric number throws and is reported by
                // the catch below.
                String[] folders = chosenFile.getParent().split("/");
                String[] catText = folders[folders.length - 1].split("\\#");
                if (catText.length != 2) {
                    return "Invalid foldername [No#Category]";
                } else {
                    //Load all necessary variables
                    int catEntry = Integer.parseInt(catText[0]);
                    String catName = catText[1];
                    //Load data from file..
                    fis = new FileInputStream(chosenFile);
                    reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                    // The first line is a header and is read only to be discarded.
                    String line = reader.readLine();//skip first line.
                    // The loop ends at end of file or at the first non-empty result from
                    // decodeDish.
                    while ((line = reader.readLine()) != null) {
                        result = decodeDish(catEntry, catName, line, chosenFile.getParent());
                        if (!TextUtils.isEmpty(result)) {
                            break;
                        }
                    }
                    // Clients are notified even when the loop stopped on an error, since earlier
                    // dishes were already saved; an exception skips this call.
                    manager.notifyClientDishChange();
                }
            }

        } catch (Exception e) {
            Log.d(TAG, e.getClass().toString() + ":" + e.getMessage(), e);
            // An unexpected exception is logged and reported as a failure.
            result = e.getClass().toString() + ":" + e.getMessage();
        } finally {
            // Close errors are ignored so that they cannot replace the import result.
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }

            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        dialog.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // dismiss the progress dialog
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // A file with only a header leaves the result null, which counts as success.
        if (!TextUtils.isEmpty(result)) {
            showToast(result);
            if (onCompleteListener != null) {
                onCompleteListener.notifyFailure();
            }
        } else {
            showToast(activity.getString(R.string.msg_import_dishes_successfully));
            if (onCompleteListener != null) {
                onCompleteListener.notifySuccess();
            }
        }
        super.onPostExecute(result);
    }

    private void showToast(String data) {
        Toast.makeText(activity, data, Toast.LENGTH_LONG).show();
    }
}
