/*
 * Imports dishes from a '#'-separated UTF-8 text file on a background thread while a
 * non-cancelable progress dialog is shown. doInBackground takes the category order and name from
 * the name of the directory holding the file, skips the header line and passes each later line to
 * decodeDish. decodeDish builds a Dish with its prices, category, department and a picture copied
 * from an image file beside the data file, then saves it through the shared DishManager. The first
 * error message ends the import, and dishes saved before it stay saved. onPostExecute shows the
 * message and calls notifyFailure, or shows a success message and calls notifySuccess.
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
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;
import com.welnetia.sdk.storage.name.PricesName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AsyncImportDishesV2 extends AsyncTask<FileItem, String, String> {
	final static String TAG ="AsyncImportDishes";
	private ProgressDialog dialog;
	Activity activity;
	DishManager manager;
	OnCompleteListener onCompleteListener;
 	/**
 	 * Counts the lines that got as far as name parsing; it is used only to number the progress
 	 * messages.
 	 */
 	int countDish =0;

	public AsyncImportDishesV2(Activity activity, OnCompleteListener onCompleteListener) {
		this.activity = activity;
		this.onCompleteListener = onCompleteListener;
		manager = DishManager.getInstance();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.msg_import_dishes_v2));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(FileItem... params) {
		// Only the first FileItem is read, and its path is opened below as the data file itself.
		FileItem rootFileItem = params[0];
		publishProgress("Import dishes from " + rootFileItem.getName() + "...");

		File rootFolder = new File(rootFileItem.getPath());
		if (!rootFolder.exists())
			return "File not exist " + rootFolder.getAbsolutePath();

		FileInputStream ins = null;
		BufferedReader reader = null;
		try {
			// 00001#Pizza
			int categoryOrder;
			String categoryName;
			// The category comes from the parent directory's name: ".../00001#Pizza" splits into
			// "00001" and "Pizza", giving order 1 and name "Pizza". A name with no '#' or more
			// than one fails the two-token check, and a non-numeric prefix throws into the catch
			// below.
			String[] folders = rootFolder.getParent().split("/");
			String[] tokens = folders[folders.length-1].split("\\#");
			if (tokens.length != 2)
				return "Invalid foldername [No#Category]";
			categoryOrder = Integer.parseInt(tokens[0]);
			categoryName = tokens[1];

			ins = new FileInputStream(rootFolder);
			reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));

			// If the file is empty, this returns null, the loop never runs and the import reports
			// success with no dishes.
			reader.readLine(); //Skip Column Header
			//Read ordinary nonempty lines
			for ( String strLine; (strLine = reader.readLine()) != null; ) {
				String errorMsg =decodeDish(
						categoryOrder, categoryName,
						strLine,
						rootFolder.getParent()
				);
				// Clients are still notified on failure, because lines before the bad one have
				// already been saved.
				if ( !TextUtils.isEmpty(errorMsg) ) {
					manager.notifyClientDishChange();
					return errorMsg;
				}
			}
			manager.notifyClientDishChange();
		} catch (Exception e) { //Catch exception if any
			Log.d(TAG, e.getClass().toString() + ":" + e.getMessage(), e);
			return e.getClass().toString() + ":" + e.getMessage();
		} finally {
			try { if (reader != null) reader.close();} catch (IOException ignored) {}
			try { if (ins != null) ins.close();} catch (IOException ignored) {}
		}
		// Null signals success; onPostExecute treats null or empty as success.
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Each published string replaces the dialog message, so only the latest step is visible.
		dialog.setMessage(values[0]);
	}

	@Override
	protected void onPostExecute(String s) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		if (!TextUtils.isEmpty(s)) {
			showToast(s);
			if (onCompleteListener != null)
				onCompleteListener.notifyFailure();
		} else {
			showToast(activity.getString(R.string.msg_import_dishes_successfully));
			if (onCompleteListener != null)
				onCompleteListener.notifySuccess();
		}
		super.onPostExecute(s);
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Common Helper Methods Here

	private Picture copyImageInternal(File src) {
		// decodeDish treats a null result from this as a failed copy.
		return Picture.generatePicture(activity, Uri.fromFile(src));
	}


	private void showToast(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 *
	 * @param categoryOrder = order index of the category
	 * @param strLine = dish informat string
	 * @return error message if failed to process
	 */
	private String decodeDish(int categoryOrder, String categoryName, String strLine, String folderPath) {
		// A blank line returns no error, so the read loop simply moves on to the next line.
		if (TextUtils.isEmpty(strLine))
			return null;

		// [No#Name#Description(replace newline with ;)#DepartmentName#SMSID(0=auto generate;-ve=hidden)#Price#ChefRecommended(1=show;0=hidden)]
		String[] tokens = strLine.split("\\#");
		// Fields 0 to 5 are required and fields 6 and 7 are optional. String.split drops trailing
		// empty strings, so empty columns at the end of a line count as missing.
		if (tokens.length < 6)
			return "Invalid format [No#Name#Description(replace newline with ;)#DepartmentName#SMSID(0=auto generate;-ve=hidden)#Price#ChefRecommended(1=show;0=hidden)]";

		try {
			int dishOrder;
			if (tokens[0].compareTo("0")==0)
				dishOrder =0;
			else
				dishOrder = Integer.parseInt(tokens[0]);

			String dishName;
			String departmentName;
			String description;
			int smsId;

			String temp = tokens[1];
			// Trailing semicolons are removed and the remaining ones become newlines, so
			// "Hot;Dog;;" becomes "Hot\nDog".
			while ( temp.endsWith(";") ) {
				temp = temp.substring(0, temp.length()-1);
			}
			dishName = temp.trim().replace(";", "\n");
			countDish++;
			publishProgress("importing "+Integer.toString(countDish) + " " + dishName);

			description = tokens[2].replace(";", "\n").trim();
			departmentName = tokens[3];
			smsId = 0;

			// An empty SMS field leaves 0, and step 277 then sets no SMS ID.
			if(!TextUtils.isEmpty(tokens[4])) {
				smsId = Integer.parseInt(tokens[4]);
			}

			List<Price> priceList = new ArrayList<Price>();
			// Price field is name;value pairs separated by '|', between one and three of them.
			String priceDatas[] = tokens[5].split("\\|");
			if ( priceDatas.length < 1) {
				return "Must contain at least one pricing [priceName;priceValue|priceName;priceValue]";
			}
			if ( priceDatas.length > 3) {
				return "Only allow maximium 3 pricing.";
			}
			for ( String p : priceDatas ) {
				// Only the name and the value are read; any further ';' parts are ignored.
				String pInfo[] = p.split(";");
				if ( pInfo.length < 2) {
					return "Invalid Price FormatText [priceName;priceValue;priceUnit]";
				}

				String priceName = pInfo[0];
				Double value = Double.parseDouble(pInfo[1]);

				Name temp1 =  null;
				PricesName pricesName = manager.pricesName;
				// Price names are looked up by text and created when absent, so dishes with the
				// same price name share one id.
				temp1 = pricesName.findId(priceName);
				if ( temp1 == null) {
					temp1 = new Name();
					temp1.setName(priceName);
					pricesName.add(temp1, true, true);
				}

				Price price = new Price(temp1.getId() , value);
				priceList.add(price);
			}

			// Dish visibility
			boolean isFavorite = false;
			// Only the exact text "1" marks the dish as chef recommended.
			if (tokens.length > 6 && tokens[6].compareTo("1")==0)
				isFavorite = true;

			// An eighth field is appended to the description after a '#'.
			if (tokens.length>7) {
				String options = tokens[7];
				if (description == null)
					description = "#"+options;
				else
					description = description + "#"+options;
			}

			// For example, category 2 and dish 15 give 2015; dish numbers of 1000 or more overlap
			// the next category's range.
			int itemId = categoryOrder * 1000 + dishOrder;

			// The image is named by the parsed number without leading zeros, so "007" looks for
			// 7.png and then 7.jpg.
			File srcPng = new File (folderPath +"/"+Integer.toString(dishOrder)+".png");
			if ( !srcPng.exists()) {
				srcPng = new File (folderPath +"/"+Integer.toString(dishOrder)+".jpg");
				if (!srcPng.exists())
					return "Image file not exist " +  folderPath +"/"+Integer.toString(dishOrder)+".jpg/jpg";
			}

			// Start making obj here ----------------------------
			Picture picture = copyImageInternal(srcPng);
			if (picture == null)
				return "Failed to copy image " + srcPng.getAbsolutePath();

			Name category = null;
			CategoryName categoryNames = manager.categoryName;
			// Categories, like departments below, are found by name or created once; the order is
			// set only when a category is created.
			category = categoryNames.findId(categoryName);
			if ( category == null) {
				category = new Name();
				category.setName(categoryName);
				category.setOrder(categoryOrder);
				categoryNames.add(category, true, true);
			}

			Name department = null;
			DepartmentName departmentNames = manager.departmentName;
			department = departmentNames.findId(departmentName);
			if ( department == null) {
				department = new Name();
				department.setName(departmentName);
				departmentNames.add(department, true, true);
			}


			Dish dish = new Dish();
			dish.setOrder(itemId);
			dish.setName(dishName);
			dish.setDescription(description);
			dish.addPicture(picture);
			for (Price price : priceList)
				dish.addPrice(price);

			dish.addCategory(new Category(category.getId()));
			dish.addDepartment(new Department(department.getId()));
			dish.setEnable(true);

			if ( smsId != 0)
				dish.setSmsDishIdPref(smsId);

			dish.setChefRecommeded(isFavorite);

			manager.saveDish(dish, false, false, false);
			// The menu version is updated after every saved dish, not once per import.
			PrefManager.setMenuVer(activity);

			return null;
		} catch (Exception ex ) {
			// Any parse error in this line, such as a bad number, becomes the message that stops
			// the whole import.
			return "Invalid parameters " + ex.getClass().toString() + ":" + ex.getMessage();
		}
	}
}
