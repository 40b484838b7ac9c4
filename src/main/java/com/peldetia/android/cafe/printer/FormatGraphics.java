/*
 * Builds a printed receipt as an Android bitmap by filling an inflated view tree and then drawing
 * it. setup must be called first: it picks a narrow or wide layout from the paper width, sets the
 * font sizes, estimates a canvas height and loads the optional top and bottom images. The set, add
 * and print methods then change views in that tree or append TextViews, table rows and rule lines
 * to it, using the shared mView, mContext, mWidth, font sizes and the tableline flag. getOutput
 * draws the tree twice: once at the estimated height to find where the bottom section ends, then
 * again at exactly that height.
 */
package com.peldetia.android.cafe.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.printer.Sunmi.PrintBarcode;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.printer.FormatText;
import com.welnetia.sdk.printer.Formatter;
import com.welnetia.sdk.printer.LanguageHelper;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.io.File;
import java.util.HashMap;

public class FormatGraphics implements Formatter {

	static String TAG = "FormatGraphics";

	/**
	 * Base spacing in pixels; larger font levels multiply it by 2 or 4 for row padding, and
	 * caption/value cells use twice this value as their gap.
	 */
	private static int DEFAULT_PADDING = 4;

	private static Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;
	private static Typeface FIXED_TYPEFACE = Typeface.MONOSPACE;
	private static Typeface DEFAULT_BOLD = Typeface.DEFAULT_BOLD;

	/**
	 * Unit 0 is TypedValue.COMPLEX_UNIT_PX, so every setTextSize call in this class sets the size
	 * in raw pixels.
	 */
	private static int TEXT_SIZE_UNIT = 0;
	/**
	 * Starts true, so printLine draws into the item table. Any printMsg or printHTML call sets it
	 * to false, and from then on printLine appends to the free-form content area instead.
	 */
	boolean tableline = true;
	/**
	 * Font sizes in pixels, indexed by level: 0 or 1 is default, 2 is super big, above 2 is super
	 * extra big. setup overwrites the default, big and super big values for the chosen paper
	 * width.
	 */
	private int mTextSizeSmall = 20;
	private int mTextSizeDefault = 25;
	private int mTextSizeBig = 32;
	private int mTextSizeSuperBig = 40;
	private int mTextSizeSuperExtraBig = 50;
	/**
	 * Height estimate used only for the first render pass in getBitmapFromView; setup recomputes
	 * it from the item count and image heights.
	 */
	private int mCancasHeight = 6000;
	private int mLineHeight = 2;

	/**
	 * Static caches with one entry each, shared by every instance. The path string holds
	 * "file:width" so that the same file at another width is loaded again.
	 */
	static String imageCacheBottomPath = null;
	static String imageCacheTopPath = null;
	static Bitmap imageCacheBottom = null;
	static Bitmap imageCacheTop = null;
	/**
	 * Images found by the most recent setup call; getBitmapFromView shows them only when they are
	 * non-null.
	 */
	Bitmap imageBottom = null;
	Bitmap imageTop = null;
	HashMap<String, String> hCustomizedString;

	private Context mContext;
	private LinearLayout mView;

	private int mWidth = 300;

	static int DEFAULT_FONT_SIZE = 1;

	/**
	 * Shows the logo only when the URI has a path that is an existing regular file. Otherwise the
	 * logo view keeps whatever visibility the layout gives it.
	 */
	@Override
	public void setLogo(Uri logoUri) {
		if(logoUri == null){
			return;
		}
		File f = new File(logoUri.getPath());
		if(f.isFile() && f.exists()) {
			ImageView picLogo = (ImageView) mView.findViewById(R.id.printLogo);
			picLogo.setImageURI(logoUri);
			picLogo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the SMS section, or shows it with the online menu URL taken from the preferences.
	 */
	public void setOnlineFoodOrdering(boolean bOrdering){
		if(bOrdering == false){
			mView.findViewById(R.id.printSMS).setVisibility(View.GONE);
		}else {
			mView.findViewById(R.id.printSMS).setVisibility(View.VISIBLE);
			TextView t = (TextView)mView.findViewById(R.id.printSMSSend);
			t.setText(PrefManager.getOnlineMenuUrl(mContext));
		}
	}

	@Override
	public void setOrderNo(String sNo, int fontSize) {
		TextView t = (TextView) mView.findViewById(R.id.printOrderNo);
		// Order numbers of 10 characters or fewer are framed, so "42" prints as "*** 42 ***";
		// longer ones print unchanged. The padding is the same on both branches.
		if (sNo.length() > 10) {
			t.setPadding(5, 70, 5, 0);
			t.setText(sNo);
		} else {
			t.setPadding(5, 70, 5, 0);
			t.setText("*** " + sNo + " ***");
		}
		t.setTypeface(DEFAULT_BOLD);
		t.setVisibility(View.VISIBLE);
		t.setTextColor(Color.BLACK);
		
	}

	@Override
	public void setTitle(String sTitle, int fontSize) {
		TextView t = (TextView) mView.findViewById(R.id.printTitle);
		// Level 2 or higher selects the super big size; anything lower, including 0 and negative
		// values, uses the default size.
		if (fontSize >= 2) {
			t.setTextSize(TEXT_SIZE_UNIT, mTextSizeSuperBig);
			t.setText(sTitle);
		} else {
			t.setTextSize(TEXT_SIZE_UNIT, mTextSizeDefault);
			t.setText(sTitle);
		}
		t.setTypeface(DEFAULT_BOLD);
		t.setVisibility(View.VISIBLE);
		t.setTextColor(Color.BLACK);
	}

	@Override
	public void setFooter(String sFooter, int fontSize) {
		TextView t = (TextView) mView.findViewById(R.id.printFooter);
		if (fontSize >= 2) {
			t.setTextSize(TEXT_SIZE_UNIT, mTextSizeSuperBig);
			t.setText(sFooter);
		} else {
			t.setTextSize(TEXT_SIZE_UNIT, mTextSizeDefault);
			t.setText(sFooter);
		}
		t.setVisibility(View.VISIBLE);
		t.setTextColor(Color.BLACK);
	}

	/**
	 * Appends a caption/value row to the info table, with both cells at the default size and
	 * typeface. The table is made visible here because the layout may start with it hidden.
	 */
	@Override
	public void addInfo(String sCaption, String sInfo) {
		TableRow tCol = new TableRow(mContext);
		tCol.setPadding(0, DEFAULT_PADDING, 0, 0);

		TextView tv1 = new TextView(mContext);
		tv1.setText(sCaption);
		tv1.setPadding(0, 0, DEFAULT_PADDING + DEFAULT_PADDING, 0);
		tv1.setTypeface(DEFAULT_TYPEFACE);
		tv1.setTextSize(TEXT_SIZE_UNIT, mTextSizeDefault);
		tv1.setTextColor(Color.BLACK);

		TextView tv2 = new TextView(mContext);
		tv2.setText(sInfo);
		tv2.setPadding(DEFAULT_PADDING + DEFAULT_PADDING, 0, 0, 0);
		tv2.setTypeface(DEFAULT_TYPEFACE);
		tv2.setTextSize(TEXT_SIZE_UNIT, mTextSizeDefault);
		tv2.setTextColor(Color.BLACK);

		tCol.addView(tv1);
		tCol.addView(tv2);
		TableLayout tInfo = (TableLayout) mView.findViewById(R.id.printInfo);
		tInfo.setVisibility(View.VISIBLE);
		tInfo.addView(tCol);
	}

	/**
	 * Same row shape as addInfo, but the value cell's size and weight come from fontSize.
	 */
	@Override
	public void addInfoBold(String sCaption, String sInfo, int fontSize) {
		TableRow tCol = new TableRow(mContext);
		tCol.setPadding(0, DEFAULT_PADDING, 0, 0);

		TextView tv1 = new TextView(mContext);
		tv1.setText(sCaption);
		tv1.setPadding(0, 0, DEFAULT_PADDING + DEFAULT_PADDING, 0);
		tv1.setTextSize(TEXT_SIZE_UNIT, mTextSizeDefault);
		tv1.setTypeface(DEFAULT_TYPEFACE);
		tv1.setTextColor(Color.BLACK);

		TextView tv2 = new TextView(mContext);
		tv2.setText(sInfo);
		tv2.setPadding(DEFAULT_PADDING + DEFAULT_PADDING, 0, 0, 0);
		// The sign of fontSize sets the weight: positive is bold, while zero or negative keeps the
		// normal face and uses the magnitude as the level. For example -3 gives a normal-weight
		// value at the super extra big size, and 0 or 1 gives the big size.
		if (fontSize > 0)
			tv2.setTypeface(DEFAULT_BOLD);
		else
			fontSize = -fontSize;
		int bigFontSize = mTextSizeBig;
		if (fontSize >= 2) {
			if (fontSize > 2)
				bigFontSize = mTextSizeSuperExtraBig;
			else
				bigFontSize = mTextSizeSuperBig;
		}
		tv2.setTextSize(TEXT_SIZE_UNIT, bigFontSize);
		tv2.setTextColor(Color.BLACK);

		tCol.addView(tv1);
		tCol.addView(tv2);
		TableLayout tInfo = (TableLayout) mView.findViewById(R.id.printInfo);
		tInfo.setVisibility(View.VISIBLE);
		tInfo.addView(tCol);
	}

	@Override
	public void addInfoCustom(String sCaption, String sInfo, boolean bold,
			int textSizeCaption) {
		TableRow tCol = new TableRow(mContext);
		tCol.setPadding(0, DEFAULT_PADDING, 0, 0);

		TextView tv1 = new TextView(mContext);
		tv1.setText(sCaption);
		tv1.setPadding(0, 0, DEFAULT_PADDING + DEFAULT_PADDING, 0);
		// A non-negative textSizeCaption overrides both cells with the same pixel size. A negative
		// value keeps the default size for the caption and the big size for the value.
		int bigFontSizeCaption = mTextSizeDefault;
		if (textSizeCaption >= 0)
			bigFontSizeCaption = textSizeCaption;
		if (bold == true) {
			tv1.setTypeface(DEFAULT_BOLD);
		}
		tv1.setTextSize(TEXT_SIZE_UNIT, bigFontSizeCaption);
		if (bold == false)
			tv1.setTypeface(DEFAULT_TYPEFACE);
		tv1.setTextColor(Color.BLACK);

		TextView tv2 = new TextView(mContext);
		tv2.setText(sInfo);
		tv2.setPadding(DEFAULT_PADDING + DEFAULT_PADDING, 0, 0, 0);
		if (bold == true)
			tv2.setTypeface(DEFAULT_BOLD);

		int bigFontSizeInfo = mTextSizeBig;
		if (textSizeCaption >= 0)
			bigFontSizeInfo = textSizeCaption;
		tv2.setTextSize(TEXT_SIZE_UNIT, bigFontSizeInfo);
		tv2.setTextColor(Color.BLACK);

		tCol.addView(tv1);
		tCol.addView(tv2);
		TableLayout tInfo = (TableLayout) mView.findViewById(R.id.printInfo);
		tInfo.setVisibility(View.VISIBLE);
		tInfo.addView(tCol);
	}

	/**
	 * Builds an item row from the printer_total row resource, with the description in its layout2
	 * column and the amount in textView3. The 5-argument overload uses this only for large rows
	 * with no quantity.
	 */
	public void addContentTable(String sDesc, String sAmount, int fontSize,
			boolean bTextHeader) {
		TableRow tCol = (TableRow) ((LayoutInflater) mContext
				.getSystemService("layout_inflater")).inflate(
				R.layout.printer_total, null);
		int textSize = mTextSizeDefault;
		tCol.setPadding(0, DEFAULT_PADDING, 0, DEFAULT_PADDING);
		// Font level and row padding: below 2 gives default size and 4 px padding, 2 gives super
		// big and 8 px, above 2 gives super extra big and 16 px.
		if (fontSize >= 2) {
			if (fontSize > 2) {
				textSize = mTextSizeSuperExtraBig;
				tCol.setPadding(0, DEFAULT_PADDING * 4, 0, DEFAULT_PADDING * 4);
			} else {
				textSize = mTextSizeSuperBig;
				tCol.setPadding(0, DEFAULT_PADDING * 2, 0, DEFAULT_PADDING * 2);
			}
		}
		LinearLayout layoutDesc = (LinearLayout) tCol
				.findViewById(R.id.layout2);
		// First line of the description is printed as an inverted header
		if (bTextHeader) {
			// String.split drops trailing empty strings, so "Drinks\n" yields one line and an
			// empty body. "Drinks\nCoke" yields the header "DRINKS" and the body "Coke", because
			// the substring skips the first line and its newline.
			String[] lines = sDesc.split("\n");
			if (lines != null && lines.length > 0) {
				TextView tvHeader = new TextView(mContext);
				tvHeader.setPadding(0, 0, DEFAULT_PADDING * 4, 0);
				tvHeader.setTextSize(TEXT_SIZE_UNIT, textSize);
				tvHeader.setText(lines[0].toUpperCase());
				tvHeader.setGravity(Gravity.TOP);
				tvHeader.setBackgroundColor(Color.BLACK);
				tvHeader.setTextColor(Color.WHITE);
				tvHeader.setTypeface(DEFAULT_TYPEFACE);
				tvHeader.setTypeface(DEFAULT_BOLD);
				layoutDesc.addView(tvHeader);
				if (lines.length > 1)
					sDesc = sDesc.substring(lines[0].length() + 1,
							sDesc.length());
				else
					sDesc = "";
			}
		}
		TextView tvDesc = new TextView(mContext);
		tvDesc.setPadding(0, 0, DEFAULT_PADDING * 4, 0);
		tvDesc.setTextSize(TEXT_SIZE_UNIT, textSize);
		tvDesc.setText(sDesc);
		tvDesc.setTextColor(Color.BLACK);
		tvDesc.setTypeface(DEFAULT_TYPEFACE);
		layoutDesc.addView(tvDesc);

		TextView tvAmount = (TextView) tCol.findViewById(R.id.textView3);
		tvAmount.setText(sAmount);
		tvAmount.setTextSize(TEXT_SIZE_UNIT, textSize);
		tvAmount.setTextColor(Color.BLACK);
		tvAmount.setTypeface(DEFAULT_TYPEFACE);

		TableLayout tContent = (TableLayout) mView
				.findViewById(R.id.printTableContent);
		tContent.setVisibility(View.VISIBLE);
		tContent.addView(tCol);
	}

	/**
	 * Builds a three-cell row (bold quantity, description column, right-aligned amount) and
	 * appends it to printTableContent.
	 */
	public void addContentTable(String sQty, String sDesc, String sAmount,
			int fontSize, boolean bTextHeader) {
		// A missing quantity at level 2 or above switches to the inflated total-row layout. This
		// is the path printPriceBold and split-quantity items take.
		if (TextUtils.isEmpty(sQty) && fontSize >= 2) {
			addContentTable(sDesc, sAmount, fontSize, bTextHeader);
			return;
		}
		TableRow tCol = new TableRow(mContext);
		int textSize = mTextSizeDefault;
		tCol.setPadding(0, DEFAULT_PADDING, 0, DEFAULT_PADDING);
		if (fontSize >= 2) {
			if (fontSize > 2) {
				textSize = mTextSizeSuperExtraBig;
				tCol.setPadding(0, DEFAULT_PADDING * 4, 0, DEFAULT_PADDING * 4);
			} else {
				textSize = mTextSizeSuperBig;
				tCol.setPadding(0, DEFAULT_PADDING * 2, 0, DEFAULT_PADDING * 2);
			}
		}

		TextView tvQty = new TextView(mContext);
		tvQty.setText(sQty);
		tvQty.setPadding(0, 0, DEFAULT_PADDING * 4, 0);
		tvQty.setTextSize(TEXT_SIZE_UNIT, textSize);
		tvQty.setTextColor(Color.BLACK);
		tvQty.setTypeface(DEFAULT_BOLD);

		LinearLayout layoutDesc = new LinearLayout(mContext);
		layoutDesc.setOrientation(LinearLayout.VERTICAL);
		// First line of the description is printed as an inverted header
		if (bTextHeader) {
			String[] lines = sDesc.split("\n");
			if (lines != null && lines.length > 0) {
				TextView tvHeader = new TextView(mContext);
				tvHeader.setPadding(0, 0, DEFAULT_PADDING * 4, 0);
				tvHeader.setTextSize(TEXT_SIZE_UNIT, textSize);
				tvHeader.setText(lines[0].toUpperCase());
				tvHeader.setGravity(Gravity.TOP);
				tvHeader.setBackgroundColor(Color.BLACK);
				tvHeader.setTextColor(Color.WHITE);
				tvHeader.setTypeface(DEFAULT_TYPEFACE);
				tvHeader.setTypeface(DEFAULT_BOLD);
				layoutDesc.addView(tvHeader);
				if (lines.length > 1)
					sDesc = sDesc.substring(lines[0].length() + 1,
							sDesc.length());
				else
					sDesc = "";
			}
		}
		TextView tvDesc = new TextView(mContext);
		tvDesc.setPadding(0, 0, DEFAULT_PADDING * 4, 0);
		tvDesc.setTextSize(TEXT_SIZE_UNIT, textSize);
		tvDesc.setText(sDesc);
		tvDesc.setGravity(Gravity.TOP | Gravity.LEFT);
		tvDesc.setTextColor(Color.BLACK);
		tvDesc.setTypeface(DEFAULT_TYPEFACE);
		layoutDesc.addView(tvDesc);

		TextView tvAmount = new TextView(mContext);
		tvAmount.setText(sAmount);
		tvAmount.setPadding(0, 0, 0, 0);
		tvAmount.setGravity(Gravity.TOP | Gravity.RIGHT);
		tvAmount.setTextSize(TEXT_SIZE_UNIT, textSize);
		tvAmount.setTextColor(Color.BLACK);
		tvAmount.setTypeface(DEFAULT_TYPEFACE);
		// Caps the amount cell's width so long amounts wrap instead of pushing the description
		// out. On a 384 px roll this is 192 px for large rows and 128 px otherwise.
		if (fontSize >= 2) {
			tvAmount.setMaxWidth(mWidth / 2);
		} else {
			tvAmount.setMaxWidth(mWidth / 3);
		}

		tCol.addView(tvQty);
		tCol.addView(layoutDesc);
		tCol.addView(tvAmount);
		TableLayout tContent = (TableLayout) mView
				.findViewById(R.id.printTableContent);
		tContent.setVisibility(View.VISIBLE);
		tContent.addView(tCol);
	}

	/**
	 * Like the 5-argument form, but it can put the inverted header in its own full-width row.
	 * sBody keeps the text that remains after the header, while sDesc stays whole for the split.
	 */
	public void addContentTable(String sQty, String sDesc, String sAmount,
			int fontSize, boolean bTextHeader, boolean singleAmountLine) {
		String sBody = sDesc;
		TableRow tCol = new TableRow(mContext);
		TableRow tHeaderRow = new TableRow(mContext);
		int textSize = mTextSizeDefault;
		// With a header, the top padding goes on the header row and the item row keeps only bottom
		// padding, so the two rows read as one block. The level 2 and higher branches below scale
		// this by 2 or 4.
		if (bTextHeader) {
			tHeaderRow.setPadding(0, DEFAULT_PADDING, 0, 0);
			tCol.setPadding(0, 0, 0, DEFAULT_PADDING);
		} else {
			tHeaderRow.setPadding(0, DEFAULT_PADDING, 0, 0);
			tCol.setPadding(0, DEFAULT_PADDING, 0, DEFAULT_PADDING);
		}
		if (fontSize >= 2) {
			if (fontSize > 2) {
				textSize = mTextSizeSuperExtraBig;
				if (bTextHeader) {
					tHeaderRow.setPadding(0, DEFAULT_PADDING * 4, 0, 0);
					tCol.setPadding(0, 0, 0, DEFAULT_PADDING * 4);
				} else {
					tCol.setPadding(0, DEFAULT_PADDING * 4, 0,
							DEFAULT_PADDING * 4);
					tHeaderRow.setPadding(0, DEFAULT_PADDING * 4, 0, 0);
				}
			} else {
				textSize = mTextSizeSuperBig;
				if (bTextHeader) {
					tHeaderRow.setPadding(0, DEFAULT_PADDING * 2, 0, 0);
					tCol.setPadding(0, 0, 0, DEFAULT_PADDING * 2);
				} else {
					tCol.setPadding(0, DEFAULT_PADDING * 2, 0,
							DEFAULT_PADDING * 2);
					tHeaderRow.setPadding(0, DEFAULT_PADDING * 2, 0, 0);
				}
			}
		}

		TextView tvQty = new TextView(mContext);
		tvQty.setText(sQty);
		tvQty.setPadding(0, 0, DEFAULT_PADDING * 4, 0);
		tvQty.setTextSize(TEXT_SIZE_UNIT, textSize);
		tvQty.setTextColor(Color.BLACK);
		tvQty.setTypeface(DEFAULT_BOLD);

		LinearLayout layoutDesc = new LinearLayout(mContext);
		layoutDesc.setOrientation(LinearLayout.VERTICAL);
		// First line of the description is printed as an inverted header,
		// either spanning the whole table row or inside the description column
		if (bTextHeader) {
			String[] lines = sDesc.split("\n");
			if (lines != null && lines.length > 0) {
				TextView tvHeader = new TextView(mContext);
				tvHeader.setPadding(0, 0, DEFAULT_PADDING * 4, 0);
				tvHeader.setTextSize(TEXT_SIZE_UNIT, textSize);
				tvHeader.setText(lines[0].toUpperCase());
				tvHeader.setGravity(Gravity.TOP);
				tvHeader.setBackgroundColor(Color.BLACK);
				tvHeader.setTextColor(Color.WHITE);
				tvHeader.setTypeface(DEFAULT_TYPEFACE);
				tvHeader.setTypeface(DEFAULT_BOLD);
				// In single-amount mode the header spans all three table columns (quantity,
				// description, amount). Otherwise it sits above the body inside the description
				// column.
				if (singleAmountLine) {
					TableRow.LayoutParams spanParams = new TableRow.LayoutParams(
							TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.MATCH_PARENT);
					spanParams.span = 3;
					tvHeader.setLayoutParams(spanParams);
					tHeaderRow.addView(tvHeader);
				} else {
					layoutDesc.addView(tvHeader);
				}
				if (lines.length > 1) {
					sBody = sDesc.substring(lines[0].length() + 1,
							sDesc.length());
				} else {
					sBody = "";
				}
			}
		}
		TableLayout tContent = (TableLayout) mView
				.findViewById(R.id.printTableContent);
		tContent.setVisibility(View.VISIBLE);
		// The header row is added whenever singleAmountLine is set, even if it holds no header. It
		// always comes before the item row.
		if (singleAmountLine) {
			tContent.addView(tHeaderRow);
		}
		// Skips the item row when there is no body, no amount and no header in the description
		// column. This leaves just the header row, or nothing at all.
		if (!TextUtils.isEmpty(sBody) || !TextUtils.isEmpty(sAmount)
				|| layoutDesc.getChildCount() > 0) {
			TextView tvDesc = new TextView(mContext);
			tvDesc.setPadding(0, 0, DEFAULT_PADDING * 4, 0);
			tvDesc.setTextSize(TEXT_SIZE_UNIT, textSize);
			tvDesc.setText(sBody);
			tvDesc.setGravity(Gravity.TOP);
			tvDesc.setTextColor(Color.BLACK);
			tvDesc.setTypeface(DEFAULT_TYPEFACE);
			tvDesc.setSingleLine(false);
			// When both texts are present, the description is capped at three quarters of the
			// width and the amount at one quarter. On a 576 px roll that is 432 px and 144 px.
			if (!TextUtils.isEmpty(sAmount)) {
				tvDesc.setMaxWidth(mWidth * 3 / 4);
			}
			layoutDesc.addView(tvDesc);

			TextView tvAmount = new TextView(mContext);
			tvAmount.setText(sAmount);
			tvAmount.setPadding(0, 0, 0, 0);
			tvAmount.setGravity(Gravity.RIGHT);
			tvAmount.setTextSize(TEXT_SIZE_UNIT, textSize);
			tvAmount.setTextColor(Color.BLACK);
			tvAmount.setTypeface(DEFAULT_TYPEFACE);
			tvAmount.setSingleLine(false);
			if (!TextUtils.isEmpty(sBody)) {
				tvAmount.setMaxWidth(mWidth / 4);
			}

			tCol.addView(tvQty);
			tCol.addView(layoutDesc);
			tCol.addView(tvAmount);
			tContent.addView(tCol);
		}
	}

	/**
	 * Draws a horizontal black rule mLineHeight pixels tall with a small top margin. Its target
	 * depends on tableline, so rules follow whichever area was written to last.
	 */
	@Override
	public void printLine() {
		if (tableline == true) {
			TableLayout tLine = (TableLayout) mView
					.findViewById(R.id.printTableContent);
			ImageView iv = new ImageView(mContext);
			iv.setBackgroundColor(Color.BLACK);
			RelativeLayout.LayoutParams llLine = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, mLineHeight);
			llLine.setMargins(0, DEFAULT_PADDING, 0, 0);
			iv.setLayoutParams(llLine);
			tLine.addView(iv);
		} else {
			ImageView iv = new ImageView(mContext);
			iv.setBackgroundColor(Color.BLACK);
			RelativeLayout.LayoutParams llLine = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, mLineHeight);
			llLine.setMargins(0, DEFAULT_PADDING, 0, 0);
			iv.setLayoutParams(llLine);
			LinearLayout tContent = (LinearLayout) mView
					.findViewById(R.id.printContent);
			tContent.addView(iv);
		}
	}

	/**
	 * Scales the bitmap with a matrix to the requested size and recycles the source, so callers
	 * must not use bm after this call. For example, 800x600 scaled to width 384 and height 288
	 * keeps the aspect ratio.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		bm.recycle();
		return resizedBitmap;
	}

	/**
	 * Loads a file as a bitmap, only shrinking it to fit the given width and keeping narrower
	 * images as they are. Any exception, including one raised when decoding returns no bitmap, is
	 * logged through DishManager and gives null.
	 */
	Bitmap getImage(String sFilePath, int width) {
		try {
			File f = new File(sFilePath);
			if (!f.exists())
				return null;

			Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			// The height keeps the aspect ratio using integer arithmetic. A 1000x500 image at
			// width 384 becomes 384x192.
			if (bitmap.getWidth() > width)
				return getResizedBitmap(bitmap, width,
						bitmap.getHeight() * width / bitmap.getWidth());

			return bitmap;
		} catch (Exception e) {
			DishManager.eventError(TAG, "getImage(" + sFilePath
					+ ") has encountered " + e.getClass().getSimpleName()
					+ ": " + e.getMessage());
			return null;
		}
	}

	Bitmap getImageBottom(String sFilePath, int width) {
		// A cache hit returns the stored bitmap without checking the file again. Null results are
		// never cached, so a missing file is looked up again on every call.
		if (imageCacheBottomPath != null
				&& imageCacheBottomPath.compareTo(sFilePath + ":" + width) == 0)
			return imageCacheBottom;

		Bitmap bitmap = getImage(sFilePath, width);
		if (bitmap != null) {
			imageCacheBottomPath = sFilePath + ":" + width;
			imageCacheBottom = bitmap;
		}
		return bitmap;
	}

	/**
	 * Same single-entry cache as getImageBottom, kept separately for the top image.
	 */
	Bitmap getImageTop(String sFilePath, int width) {
		if (imageCacheTopPath != null
				&& imageCacheTopPath.compareTo(sFilePath + ":" + width) == 0)
			return imageCacheTop;

		Bitmap bitmap = getImage(sFilePath, width);
		if (bitmap != null) {
			imageCacheTopPath = sFilePath + ":" + width;
			imageCacheTop = bitmap;
		}
		return bitmap;
	}

	public void printImageBottom(Context context, String filePath) {
	}

	public void printImageTop(Context context, String filePath) {
	}

	public void setWelneTiaLogo(boolean show) {
	}

	/**
	 * Must run before any other method, because all of them use mView and mContext. Each call
	 * inflates a new view tree, so earlier content is dropped.
	 */
	@Override
	public void setup(Context context, PrinterSetting ps, int width,
			int maxItemCount, LanguageHelper lpHelper) {

		// Rejects item counts above the per-page limit before any work, so the height estimate
		// below stays bounded.
		if (maxItemCount > PrinterSetting.MAX_LINE_PER_PAGE)
			throw new RuntimeException("Too many lines (" + maxItemCount
					+ "). Max. lines are "
					+ PrinterSetting.MAX_LINE_PER_PAGE + ".");

		int nImageHeight = 0;
		String sFilePathImageTop = ps.getPrintImageTop();
		String sFilePathImageBottom = ps.getPrintImageBottom();

		// Cleared first so that images from an earlier setup are not drawn when the current
		// settings have none or fail to load.
		imageTop = null;
		imageBottom = null;
		if (TextUtils.isEmpty(sFilePathImageTop) == false) {
			imageTop = getImageTop(sFilePathImageTop, width);
			if (imageTop != null)
				nImageHeight += imageTop.getHeight();
		}
		if (TextUtils.isEmpty(sFilePathImageBottom) == false) {
			imageBottom = getImageBottom(sFilePathImageBottom, width);
			if (imageBottom != null)
				nImageHeight += imageBottom.getHeight();
		}

		mWidth = width;
		mContext = context;
		LayoutInflater inf = (LayoutInflater) context
				.getSystemService("layout_inflater");

		// Widths under 400 px get the narrow layout and smaller fonts. The estimate allows 60 px
		// per item plus 800, so 20 items with no images gives 2000 px.
		if (mWidth < 400) {
			mView = (LinearLayout) inf.inflate(R.layout.print_order_58, null);
			mTextSizeDefault = 20;
			mTextSizeBig = 26;
			mTextSizeSuperBig = 30;
			mCancasHeight = 30 * 2 * maxItemCount + 800 + nImageHeight;
		} else {
			mView = (LinearLayout) inf.inflate(R.layout.print_order, null);
			mTextSizeDefault = 25;
			mTextSizeBig = 32;
			mTextSizeSuperBig = 38;
			// The wide estimate uses 100 px per item plus 1000, so 20 items gives 3000 px. Image
			// heights are added in both cases.
			mCancasHeight = mTextSizeSuperExtraBig * 2 * maxItemCount + 1000
					+ nImageHeight;
		}
		ViewGroup.LayoutParams params = new LayoutParams(mWidth,
				LayoutParams.WRAP_CONTENT);
		mView.setLayoutParams(params);
	}

	@Override
	public Object getOutput() {
		return getBitmapFromView(mContext, mView);
	}

	/**
	 * Attaches the cached top and bottom images to their views if the layout has them, then
	 * renders. The printBottom view marks the end of the content.
	 */
	public Bitmap getBitmapFromView(Context context, View view) {
		if (imageTop != null) {
			ImageView img = (ImageView) view.findViewById(R.id.printTopImage);
			if (img != null) {
				img.setVisibility(View.VISIBLE);
				img.setImageBitmap(imageTop);
			}
		}
		if (imageBottom != null) {
			ImageView img = (ImageView) view
					.findViewById(R.id.printBottomImage);
			if (img != null) {
				img.setVisibility(View.VISIBLE);
				img.setImageBitmap(imageBottom);
			}
		}

		View vZapsTemplate = view.findViewById(R.id.printBottom);
		int iWidth = mWidth;
		int iHeight = mCancasHeight;
		// The first pass lays the tree out at the estimated height only to learn the bottom edge
		// of printBottom. This bitmap is thrown away.
		Bitmap returnedBitmap = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(returnedBitmap);
		view.measure(MeasureSpec.makeMeasureSpec(iWidth,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iHeight,
				MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.draw(c);

		int iMaxY = vZapsTemplate.getBottom();
		// The bitmap is recycled because the second pass replaces it with one that is exactly
		// iMaxY pixels tall, so there is no blank space left below the content.
		returnedBitmap.recycle();

		// Render again at the height actually used by the content
		returnedBitmap = Bitmap.createBitmap(iWidth, iMaxY,
				Bitmap.Config.ARGB_8888);
		c = new Canvas(returnedBitmap);
		view.measure(MeasureSpec.makeMeasureSpec(iWidth,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iMaxY,
				MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.draw(c);

		return returnedBitmap;
	}

	/**
	 * The three price helpers pass the value and the show-zero flag to the DishManager singleton
	 * and return its text unchanged.
	 */
	private String formatPrice(Double dPrice, boolean showPriceZero) {
		return DishManager.getInstance()
				.formatPrice(dPrice, showPriceZero);
	}

	private String formatPriceSpecial(Double dPrice, boolean showPriceZero) {
		return DishManager.getInstance()
				.formatPriceSpecial(dPrice, showPriceZero);
	}

	private String formatPriceRounding(int mode, Double dPrice,
			boolean showPriceZero) {
		return DishManager.getInstance().formatPriceRounding(mode, dPrice,
				showPriceZero);
	}

	/**
	 * Prints the column header row (localized "Qty", "Description", "Amount") at normal size
	 * between two rules.
	 */
	@Override
	public void printTitle() {
		printLine();
		addContentTable(getText("Qty"), getText("Description"),
				getText("Amount"), 0, false);
		printLine();
	}

	@Override
	public void printItem(String sName, String sLabel, int iQty, double dPrice,
			String sUnitPrice, int fontSize, boolean isSplitQty, String lineNo) {
		String sDesc = sName;
		// Builds a description such as "Tea @ 2.50\n[Less sugar]": the unit price goes on the
		// first line and the label in brackets on a second line.
		if (!TextUtils.isEmpty(sUnitPrice)) {
			sDesc += " @ " + sUnitPrice;
		}
		if (!TextUtils.isEmpty(sLabel)) {
			sDesc = sDesc + "\n[" + sLabel + "]";
		}

		String sAmount;
		// A zero price prints "-"; otherwise the amount is quantity times unit price, for example
		// 3 x 2.5 prints as the formatted value of 7.5.
		if (dPrice == 0)
			sAmount = "-";
		else
			sAmount = formatPrice(iQty * dPrice, false);

		// In split-quantity mode the quantity column is left empty and the count and line number
		// are put in front of the description, so 3 of "Tea" with lineNo "2." reads "3 x 2.Tea".
		// An empty quantity at level 2 or above then selects the inflated row layout.
		if (isSplitQty == true && !TextUtils.isEmpty(lineNo)) {
			if(iQty>1){
				addContentTable("", Integer.toString(iQty) + " x " + lineNo + sDesc, sAmount, fontSize, false);
			}else{
				addContentTable("", lineNo + sDesc, sAmount, fontSize, false);
			}
		} else {
			addContentTable(Integer.toString(iQty), sDesc, sAmount, fontSize,
					false);
		}
	}

	/**
	 * Plain item row at font level 1, which addContentTable treats the same as the default size.
	 */
	@Override
	public void printItem(String sDesc, int iQty, String sAmount) {
		addContentTable(Integer.toString(iQty), sDesc, sAmount, 1, false);
	}

	/**
	 * The second argument is used as the quantity column and the first as the description, so
	 * callers pass the description first.
	 */
	public void printItem(String sCol1, String sCol2, String sCol3,
			boolean bTextHeader) {
		addContentTable(sCol2, sCol1, sCol3, 1, bTextHeader);
	}

	public void printItem(String sCol1, String sCol2, String sCol3,
			int fontSize, boolean bTextHeader) {
		addContentTable(sCol2, sCol1, sCol3, fontSize, bTextHeader);
	}

	@Override
	public void printItem(String sCol1, String sCol2, String sCol3,
			int fontSize, boolean bTextHeader, boolean singleAmountLine) {
		// Levels below 2 are clamped to 1, which gives the same default size as 0.
		if (fontSize >= 2) {
			addContentTable(sCol2, sCol1, sCol3, fontSize, bTextHeader,
				singleAmountLine);
		} else {
			addContentTable(sCol2, sCol1, sCol3, 1, bTextHeader,
				singleAmountLine);
		}
	}

	@Override
	public void printMsg(String sMsg, Align align) {
		printMsg(sMsg, align, 1, false);
	}

	/**
	 * Adds one free-form text line to printContent. Level 0 or 1 is the default size, 2 is super
	 * big and above 2 is super extra big; a quoted string is printed bold.
	 */
	@Override
	public void printMsg(String sMsg, Align align, int fontSize,
			boolean printQuotedString) {
		// Sets tableline to false, so any printLine called after this text draws its rule under it
		// instead of in the item table.
		tableline = false;
		int bigFontSize = mTextSizeDefault;
		if (fontSize >= 2) {
			if (fontSize > 2)
				bigFontSize = mTextSizeSuperExtraBig;
			else
				bigFontSize = mTextSizeSuperBig;
		}
		TextView tv = new TextView(mContext);
		tv.setText(sMsg);
		// Font
		tv.setTextSize(TEXT_SIZE_UNIT, bigFontSize);
		tv.setTextColor(Color.BLACK);
		if (printQuotedString == true) {
			tv.setTypeface(DEFAULT_BOLD);
		}
		// Set Layout
		ViewGroup.LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);

		switch (align) {
		case LEFT:
			tv.setGravity(Gravity.LEFT);
			break;
		case RIGHT:
			tv.setGravity(Gravity.RIGHT);
			break;
		case CENTER:
			tv.setGravity(Gravity.CENTER);
			break;
		default:
			break;
		}
		LinearLayout tContent = (LinearLayout) mView
				.findViewById(R.id.printContent);
		tContent.addView(tv);
	}

	@Override
	public void printHTML(String sMsg, Align align,
			boolean useLargerSizeOfFont, boolean bold) {
		tableline = false;
		int smallFontSize = mTextSizeSmall;
		int bigFontSize = mTextSizeBig;

		TextView tv = new TextView(mContext);
		// Newlines are turned into <br> because HTML parsing treats raw newlines as whitespace and
		// would merge the lines.
		String newString = sMsg.replaceAll("\n", "<br>");

		// API 24 and above use the flag-based fromHtml; older versions only have the
		// single-argument form.
		if (Build.VERSION.SDK_INT >= 24) {
			tv.setText(Html.fromHtml(newString, Html.FROM_HTML_MODE_COMPACT));
		} else {
			tv.setText(Html.fromHtml(newString));
		}

		// Font
		tv.setTextColor(Color.BLACK);
		// The bold flag selects the monospace typeface, not a bold face. Size: the larger flag
		// always gives the big size, otherwise bold text uses the small size and plain text uses
		// the default size.
		if (bold == true) {
			tv.setTypeface(FIXED_TYPEFACE);
		} else {
			tv.setTypeface(DEFAULT_TYPEFACE);
		}
		tv.setTextColor(Color.BLACK);
		// Font Size
		if (bold) {
			if (useLargerSizeOfFont) {
				tv.setTextSize(TEXT_SIZE_UNIT, bigFontSize);
			} else {
				tv.setTextSize(TEXT_SIZE_UNIT, smallFontSize);
			}
		} else {
			if (useLargerSizeOfFont) {
				tv.setTextSize(TEXT_SIZE_UNIT, bigFontSize);
			} else {
				tv.setTextSize(TEXT_SIZE_UNIT, mTextSizeDefault);
			}
		}

		// Set Layout
		ViewGroup.LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);
		switch (align) {
		case LEFT:
			tv.setGravity(Gravity.LEFT);
			break;
		case RIGHT:
			tv.setGravity(Gravity.RIGHT);
			break;
		case CENTER:
			tv.setGravity(Gravity.CENTER);
			break;
		default:
			break;
		}
		LinearLayout tContent = (LinearLayout) mView
				.findViewById(R.id.printContent);
		tContent.addView(tv);
	}

	/**
	 * Plain-text version of printHTML with the same typeface and size rules: monospace when bold,
	 * big when larger, otherwise small for bold and default for plain.
	 */
	@Override
	public void printMsg(String sMsg, Align align,
			boolean useLargerSizeOfFont, boolean bold) {
		tableline = false;
		int smallFontSize = mTextSizeSmall;
		int bigFontSize = mTextSizeBig;

		TextView tv = new TextView(mContext);

		tv.setText(sMsg);

		// Font
		if (bold == true) {
			tv.setTypeface(FIXED_TYPEFACE);
		} else {
			tv.setTypeface(DEFAULT_TYPEFACE);
		}
		tv.setTextColor(Color.BLACK);
		// Font Size
		if (bold) {
			if (useLargerSizeOfFont) {
				tv.setTextSize(TEXT_SIZE_UNIT, bigFontSize);
			} else {
				tv.setTextSize(TEXT_SIZE_UNIT, smallFontSize);
			}
		} else {
			if (useLargerSizeOfFont) {
				tv.setTextSize(TEXT_SIZE_UNIT, bigFontSize);
			} else {
				tv.setTextSize(TEXT_SIZE_UNIT, mTextSizeDefault);
			}
		}

		// Set Layout
		ViewGroup.LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);
		switch (align) {
		case LEFT:
			tv.setGravity(Gravity.LEFT);
			break;
		case RIGHT:
			tv.setGravity(Gravity.RIGHT);
			break;
		case CENTER:
			tv.setGravity(Gravity.CENTER);
			break;
		default:
			break;
		}
		LinearLayout tContent = (LinearLayout) mView
				.findViewById(R.id.printContent);
		tContent.addView(tv);
	}

	/**
	 * Left-aligned text at the default size with the normal typeface.
	 */
	@Override
	public void printMsg(String sMsg) {
		printMsg(sMsg, Align.LEFT, false, false);
	}

	/**
	 * Caption-only row with an empty quantity and amount at normal size.
	 */
	@Override
	public void printPriceName(String sMsg) {
		addContentTable("", sMsg, "", 0, false);
	}

	@Override
	public void printPrice(String caption, Double dPrice, boolean bShowZero) {
		addContentTable("", caption, formatPrice(dPrice, bShowZero), 0, false);
	}

	/**
	 * Level 2 with an empty quantity sends the row through the inflated total-row layout at the
	 * super big size.
	 */
	@Override
	public void printPriceBold(String caption, Double dPrice, boolean bShowZero) {
		addContentTable("", caption, formatPrice(dPrice, bShowZero), 2, false);
	}

	/**
	 * Puts the formatted price in parentheses; the row otherwise matches printPrice.
	 */
	@Override
	public void printPriceSpecial(String caption, Double dPrice,
			boolean bShowZero) {
		addContentTable("", caption, "(" + formatPrice(dPrice, bShowZero) + ")",
				0, false);
	}

	/**
	 * Always passes true for show-zero, so a rounding of zero still prints a value.
	 */
	@Override
	public void printPriceRounding(int mode, String caption, Double dPrice) {
		addContentTable("", caption, formatPriceRounding(mode, dPrice, true), 0,
				false);
	}

	@Override
	public void printTopQR(Context context, String uri, String description) {
		// Returns without changes when the inflated layout has no layoutPaynow section or the URI
		// is empty. The QR image and description are each set only if their views exist.
		if (mView.findViewById(R.id.layoutPaynow) == null)
			return;
		if (TextUtils.isEmpty(uri))
			return;
		mView.findViewById(R.id.layoutPaynow).setVisibility(View.VISIBLE);

		ImageView qr = (ImageView) mView.findViewById(R.id.printPaynow);
		TextView tDesc = (TextView) mView.findViewById(R.id.printPaynowText);

		if (qr != null) {
			Bitmap bitmapQR = PrintBarcode.generatePayNow(context, uri);
			qr.setImageBitmap(bitmapQR);
		}

		if (TextUtils.isEmpty(description) == false && tDesc != null) {
			if (Build.VERSION.SDK_INT >= 24) {
				tDesc.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
			} else {
				tDesc.setText(Html.fromHtml(description));
			}
		}
	}

	/**
	 * Replaces the receipt section with the QR section, filling in the header text, the footer
	 * text and a QR bitmap built from the URI.
	 */
	public void printQRCode(Context context, String sHeaderDesc,
			String sFooterDesc, String sURI) {
		View tableMain = mView.findViewById(R.id.layoutReceipt);
		tableMain.setVisibility(View.GONE);

		tableMain = mView.findViewById(R.id.layoutQR);
		tableMain.setVisibility(View.VISIBLE);

		TextView tTopDesc = (TextView) mView.findViewById(R.id.printQRHeader);
		TextView tBottomDesc = (TextView) mView.findViewById(R.id.printQRFooter);
		ImageView qr = (ImageView) mView.findViewById(R.id.printQR);

		tTopDesc.setText(sHeaderDesc);
		tBottomDesc.setText(sFooterDesc);

		Bitmap bitmapQR = PrintBarcode.generate(context, sURI);
		qr.setImageBitmap(bitmapQR);

		// The layoutWelneTia section is hidden only when checkFZCode passes for "solutiondetails".
		if (MyPlan.checkFZCode(context, "solutiondetails")) {
			View v = mView.findViewById(R.id.layoutWelneTia);
			if (v != null)
				v.setVisibility(View.GONE);
		}

	}

	/**
	 * Replaces the receipt section with the layoutPineapple section. The title, subtitle,
	 * description and QR code are each hidden when their input is empty.
	 */
	public void printPineapple(Context context, String sDescription,
			String sURI, String sLogo, String title, String title2) {
		View tableMain = mView.findViewById(R.id.layoutReceipt);
		tableMain.setVisibility(View.GONE);

		tableMain = mView.findViewById(R.id.layoutPineapple);
		tableMain.setVisibility(View.VISIBLE);

		TextView viewTitle = (TextView) mView
				.findViewById(R.id.printPineappleTitle);
		TextView viewSubTitle = (TextView) mView
				.findViewById(R.id.printPineappleTitle2);
		TextView viewDescription = (TextView) mView
				.findViewById(R.id.printPineappleText);
		ImageView viewLogo = (ImageView) mView
				.findViewById(R.id.printPineappleLogo);
		ImageView viewQR = (ImageView) mView.findViewById(R.id.printPineappleQR);

		if (TextUtils.isEmpty(title))
			viewTitle.setVisibility(View.GONE);
		else {
			viewTitle.setVisibility(View.VISIBLE);
			viewTitle.setText(title);
		}

		if (TextUtils.isEmpty(title2))
			viewSubTitle.setVisibility(View.GONE);
		else {
			viewSubTitle.setVisibility(View.VISIBLE);
			viewSubTitle.setText(title2);
		}

		// Set Logo
		viewLogo.setVisibility(View.GONE);
		// The logo is shown only when the parsed URI's path is an existing regular file, so a null
		// or invalid path leaves it hidden.
		if (sLogo != null) {
			Uri logoUri = Uri.parse(sLogo);
			File f = new File(logoUri.getPath());
			if (f.isFile() && f.exists()) {
				viewLogo.setImageURI(logoUri);
				viewLogo.setVisibility(View.VISIBLE);
			}
		}

		// Set Description
		if (TextUtils.isEmpty(sDescription))
			viewDescription.setVisibility(View.GONE);
		else {
			viewDescription.setVisibility(View.VISIBLE);
			viewDescription.setText(sDescription);
		}

		if (TextUtils.isEmpty(sURI))
			viewQR.setVisibility(View.GONE);
		else {
			Bitmap bitmapQR = PrintBarcode.generatePineapple(context, sURI);
			viewQR.setVisibility(View.VISIBLE);
			viewQR.setImageBitmap(bitmapQR);
		}
	}

	/**
	 * Replaces the receipt section with the single-order label section. Only layouts that contain
	 * layoutSingleOrder support this; other layouts throw.
	 */
	public void printLabel(Context context, String sBarcodeText,
			String sTopDesc, String sBottomDesc, String sTextMessage)
			throws Exception {
		if (mView.findViewById(R.id.layoutSingleOrder) == null) {
			throw new Exception("this printer width not supported!");
		}

		View tableMain = mView.findViewById(R.id.layoutReceipt);
		tableMain.setVisibility(View.GONE);
		tableMain = mView.findViewById(R.id.layoutSingleOrder);
		tableMain.setVisibility(View.VISIBLE);

		TextView tHeader = (TextView) mView
				.findViewById(R.id.textSingleHeader);
		TextView tFooter = (TextView) mView
				.findViewById(R.id.textSingleFooter);
		TextView tMsg = (TextView) mView.findViewById(R.id.textSingleMsg);
		TextView tLogo = (TextView) mView.findViewById(R.id.textSingleLogo);
		ImageView imageLogo = (ImageView) mView
				.findViewById(R.id.imageSingleLogo);

		if (TextUtils.isEmpty(sTopDesc))
			tHeader.setVisibility(View.GONE);
		else {
			tHeader.setVisibility(View.VISIBLE);
			tHeader.setText(sTopDesc);
		}

		if (TextUtils.isEmpty(sBottomDesc))
			tFooter.setVisibility(View.GONE);
		else {
			tFooter.setVisibility(View.VISIBLE);
			tFooter.setText(sBottomDesc);
		}

		if (TextUtils.isEmpty(sBarcodeText))
			tLogo.setVisibility(View.GONE);
		else {
			tLogo.setVisibility(View.VISIBLE);
			tLogo.setText(sBarcodeText);
		}

		// An empty message leaves the text that the layout itself defines in place.
		if (TextUtils.isEmpty(sTextMessage) == false)
			tMsg.setText(sTextMessage);

		String sFilePath = PrefManager
				.getReceiptLogo(context);
		// The receipt logo path comes from the preferences. If setting the image throws, the logo
		// is hidden and the label still prints.
		if (!TextUtils.isEmpty(sFilePath)) {
			try {
				imageLogo.setImageURI(Uri.parse(sFilePath));
				imageLogo.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				imageLogo.setVisibility(View.GONE);
			}
		} else {
			imageLogo.setVisibility(View.GONE);
		}
	}

	/**
	 * Resolves a caption code through FormatText, passing the hCustomizedString map along with the
	 * code.
	 */
	@Override
	public String getText(String sCode) {
		return FormatText.getText(hCustomizedString, sCode);
	}

}
