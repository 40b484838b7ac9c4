/*
 * Builds plain-text report blocks for a fixed-width receipt printer: titled tables, coupon
 * summaries, discount breakdowns, stock checklists and paged menu listings, each returned as a
 * String or a list of page strings. The static widths and rule strings (numCol, colWidth1,
 * colWidth2, LINE, LINE2) are shared by every builder and are changed only by setNumCol, so a
 * width change affects text built after the call. The column builders pass each cell to
 * format3Row, which wraps it into at most three printed rows, and then pad the rows with
 * String.format. addTableDiscountText groups order lines into AmountDisc entries and passes the
 * resulting columns to the five-list addTableByCol.
 */
package com.welnetia.sdk.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;
import com.welnetia.sdk.storage.name.PricesName;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextWriter {
	/**
	 * Width used whenever setNumCol gets a value outside 10 to 100.
	 */
	private static final int DEFAULT_NUMCOL = 42;
	private static String LINE = "----------------------------";
	private static String LINE2 = "============================";

	/**
	 * First-column widths for the four-column and three-column formatters; setNumCol recomputes
	 * both.
	 */
	private static int colWidth1 = 16;
	private static int colWidth2 = 21;
	private static int numCol = 42;

	/**
	 * Accepts widths from 10 to 100 inclusive and falls back to 42 otherwise, then rebuilds both
	 * rule strings to exactly numCol characters.
	 */
	public static void setNumCol(int cols) {
		if (cols > 100 || cols < 10) {
			numCol = DEFAULT_NUMCOL;
		} else {
			numCol = cols;
		}

		LINE = "";
		LINE2 = "";
		for (int i = 0; i < numCol; i++) {
			LINE += "-";
			LINE2 += "=";
		}

		// The four-column row is "%-Ws %10s %3s %10s", which is W + 26 characters wide, so W =
		// numCol - 26 keeps a row exactly numCol wide; 42 gives 16 and 48 gives 22.
		colWidth1 = numCol - 10 - 10 - 3 - 3;
		// The three-column row "%-Ws %5s %14s" is W + 21 wide, so 42 gives 21 and 48 gives 27.
		colWidth2 = numCol - 10 - 5 - 3 - 3;
	}

	/**
	 * Prints one heading per value column, titles[1] to titles[3], and under each heading one "
	 * label: value" line per field1Data entry; titles[0] is not read, and each value list must be
	 * at least as long as field1Data.
	 */
	public static String addTableByCol(String title, boolean shouldAddDetails,
			String[] titles, List<String> field1Data, List<String> field2Data,
			List<String> field3Data, List<String> field4Data) {
		StringBuilder result = new StringBuilder();

		if (!TextUtils.isEmpty(title)) {
			result.append("\n" + title + "\n");
			result.append(LINE);
		}

		// Without details only the field2Data column is printed, so titles needs at least two
		// entries in that case and four otherwise.
		int loops = 3;
		if (!shouldAddDetails) {
			loops = 1;
		}
		for (int i = 0; i < loops; i++) {
			result.append("\n");
			result.append(titles[i + 1]);
			result.append("\n");

			List<String> data = null;
			if (i == 0) {
				data = field2Data;
			} else if (i == 1) {
				data = field3Data;
			} else if (i == 2) {
				data = field4Data;
			}
			if (data != null) {
				for (int x = 0; x < field1Data.size(); x++) {
					result.append("  " + field1Data.get(x) + ": "
							+ data.get(x) + "\n");
				}
			}
		}

		result.append(LINE2 + "\n");
		return result.toString();
	}

	/**
	 * Prints one block per field1Data row instead of one per column; titles[1] pairs with
	 * field3Data and titles[2] with field2Data, and with details titles[3] to titles[5] pair with
	 * field5Data, field4Data and field6Data.
	 */
	public static String addTableByCol(String title, boolean shouldAddDetails,
			String[] titles, List<String> field1Data, List<String> field2Data,
			List<String> field3Data, List<String> field4Data,
			List<String> field5Data, List<String> field6Data) {
		StringBuilder result = new StringBuilder();

		if (!TextUtils.isEmpty(title)) {
			result.append("\n" + title + "\n");
			result.append(LINE);
		}

		for (int i = 0; i < field1Data.size(); i++) {
			// Every row label gets a "+" prefix except the last, which gets "=" to mark it as the
			// total; with three rows this gives "+a", "+b", "=c".
			if (i == field1Data.size() - 1) {
				result.append("\n=");
			} else {
				result.append("\n+");
			}
			result.append(field1Data.get(i));
			result.append("\n");
			result.append("  " + titles[1] + ": ");
			result.append(field3Data.get(i));
			result.append("\n");

			result.append("  " + titles[2] + ": ");
			result.append(field2Data.get(i));
			result.append("\n");

			if (shouldAddDetails) {
				result.append("  " + titles[3] + ": ");
				result.append(field5Data.get(i));
				result.append("\n");

				result.append("  " + titles[4] + ": ");
				result.append(field4Data.get(i));
				result.append("\n");

				result.append("  " + titles[5] + ": ");
				result.append(field6Data.get(i));
				result.append("\n");
			}
		}

		result.append(LINE2 + "\n");
		return result.toString();
	}

	/**
	 * Same per-row layout as the six-list form: titles[1] to titles[3] show field3Data, field4Data
	 * and field2Data, and the detail lines show field6Data, field7Data, field5Data and field8Data
	 * in that order.
	 */
	public static String addTableByCol(String title, boolean shouldAddDetails,
			String[] titles, List<String> field1Data, List<String> field2Data,
			List<String> field3Data, List<String> field4Data,
			List<String> field5Data, List<String> field6Data, List<String> field7Data,
			List<String> field8Data) {

		StringBuilder result = new StringBuilder();

		if (!TextUtils.isEmpty(title)) {
			result.append("\n" + title + "\n");
			result.append(LINE);
		}

		for (int i = 0; i < field1Data.size(); i++) {
			if (i == field1Data.size() - 1) {
				result.append("\n=");
			} else {
				result.append("\n+");
			}
			result.append(field1Data.get(i));
			result.append("\n");
			result.append("  " + titles[1] + ": ");
			result.append(field3Data.get(i));
			result.append("\n");

			result.append("  " + titles[2] + ": ");
			result.append(field4Data.get(i));
			result.append("\n");

			result.append("  " + titles[3] + ": ");
			result.append(field2Data.get(i));
			result.append("\n");

			if (shouldAddDetails) {
				result.append("  " + titles[4] + ": ");
				result.append(field6Data.get(i));
				result.append("\n");

				result.append("  " + titles[5] + ": ");
				result.append(field7Data.get(i));
				result.append("\n");

				result.append("  " + titles[6] + ": ");
				result.append(field5Data.get(i));
				result.append("\n");

				result.append("  " + titles[7] + ": ");
				result.append(field8Data.get(i));
				result.append("\n");
			}
		}

		result.append(LINE2 + "\n");
		return result.toString();
	}

	/**
	 * Lists coupon items under category headings and ends with total quantity and amount lines; an
	 * empty list prints "+No Data." and still ends with LINE2.
	 */
	public static String addTableCoupon(Context context, String title,
			List<OrderDetail> items) {

		StringBuilder result = new StringBuilder();

		if (!TextUtils.isEmpty(title)) {
			result.append("\n" + title + "\n");
			result.append(LINE);
		}

		if (items.size() > 0) {
			DishManager dm = DishManager.getInstance();

			String currentCat = null;
			int totalQuantity = 0;
			double totalAmount = 0.0;

			for (OrderDetail item : items) {
				String category = null;
				String message = item.getMessage();
				if (!TextUtils.isEmpty(message)) {
					// The category is the message text before the first '@', so "Drinks@x" gives
					// "Drinks".
					category = message.split("\\@")[0];
				} else {
					category = "Menu Item";
				}

				String dishName = PrintJob.getEnglishDishName(item.getDishName());

				boolean isNextItem = true;
				// A heading is printed only when the category differs from the previous item's, so
				// items must arrive sorted by category; non-adjacent repeats produce a second
				// heading.
				if (!TextUtils.isEmpty(currentCat)
						&& (currentCat.compareTo(category) == 0)) {
					isNextItem = false;
				}
				if (isNextItem) {
					result.append("\n+");
					result.append(category);
					result.append("\n");
					currentCat = category;
				}

				totalQuantity += item.getQuantity();
				// Uses the original price unless it is zero, then the current price, and flips
				// negative values; quantity 2 at -3.50 adds 7.00 to the total.
				double price = item.getOriginalPriceVal(null);
				if (price == 0) {
					price = item.getPriceValue();
				}
				if (price < 0) {
					price = -price;
				}
				double amount = item.getQuantity() * price;
				totalAmount += amount;

				result.append("  + ");
				result.append(String.format("%d x %s(%s)", item.getQuantity(), PrintJob.getEnglishDishName(dishName), dm.formatPrice(price, false)));
				result.append("\n");
			}

			result.append("\n=");
			result.append("Total");
			result.append("\n");

			result.append("  Quantity: ");
			result.append(String.format("%s", Integer.toString(totalQuantity)));
			result.append("\n");

			result.append("  Amount: ");
			result.append(dm.formatPrice(totalAmount, false));
			result.append("\n");

		} else {
			// An empty list prints this marker in place of the totals.
			result.append("\n+No Data.\n");
		}

		result.append(LINE2 + "\n");
		return result.toString();
	}

	/**
	 * Merges order lines that share the same dish, original price, item-discount percent,
	 * bill-discount percent and staff text, sums their quantities, and prints the result through
	 * the five-list addTableByCol; an empty list returns an empty string. Rows follow HashMap
	 * iteration order, not input order.
	 */
	public static String addTableDiscountText(Context context, List<OrderDetail> items) {
		StringBuilder result = new StringBuilder();
		if (items.size() > 0) {
			DishManager dm = DishManager.getInstance();
			DecimalFormat df = dm.getCurrencyFormat(false);

			Map<String, AmountDisc> itemQty = new HashMap<String, AmountDisc>();

			for (OrderDetail item : items) {
				int qty = item.getQuantity();
				String dishName = PrintJob.getEnglishDishName(item.getDishName());
				double price = item.getOriginalPriceVal(null);
				if (price == 0) {
					price = item.getPriceValue();
				}

				// The price goes on a second line so that format3Row prints it on its own row in
				// the Item column.
				String newDish = dishName + "\n@" + dm.formatPrice(price, false);
				double newPrice = item.getPriceValue();
				String itemDiscount = "0%";
				String cashier1 = null;
				String cashier2 = null;
				double amountDif = 0;
				// An item discount exists only when the original price is above the charged price;
				// 10.00 charged at 8.00 gives amountDif 2.00 and 20%. Staff is taken from the
				// "discount" user, then from getUser, then set to "unknown".
				if (price > newPrice) {
					amountDif = price - newPrice;
					double discount = (amountDif / price) * 100D;
					itemDiscount = dm.formatPercent(discount);

					cashier1 = item.getUsername("discount");
					if (TextUtils.isEmpty(cashier1)) {
						cashier1 = item.getUser();
					}

					if (TextUtils.isEmpty(cashier1)) {
						cashier1 = "unknown";
					}
					cashier2 = cashier1;
				}

				String billDiscount = "0%";
				// For a bill discount the second staff name is taken from the "PAID" user, and the
				// first name copies it when no item discount set one.
				if (item.getBillDiscount() > 0) {
					billDiscount = dm.formatPercent(item.getBillDiscount());

					cashier2 = item.getUsername("PAID");
					if (TextUtils.isEmpty(cashier2)) {
						cashier2 = item.getUser();
					}
					if (TextUtils.isEmpty(cashier2)) {
						cashier2 = "unknown";
					}
					if (TextUtils.isEmpty(cashier1)) {
						cashier1 = cashier2;
					}
				}

				// Stays empty when neither discount applies, holds one name when both names match,
				// and holds "first/ second" when they differ.
				String cashier = "";
				if (!TextUtils.isEmpty(cashier1) || !TextUtils.isEmpty(cashier2)) {
					// Neither name can be null or empty here. Setting cashier1 always sets cashier2
					// to the same value, and setting cashier2 through the bill branch fills cashier1
					// when it is empty.
					if (cashier1.compareTo(cashier2) != 0) {
						cashier = cashier1 + "/ " + cashier2;
					} else {
						cashier = cashier2;
					}
				}

				// Only the first line in a group sets amountDif and amountDif2; later lines with
				// the same key add only their quantity.
				String key = newDish + "+" + itemDiscount + "_" + billDiscount
						+ "_" + cashier;

				AmountDisc amtDiscObj = itemQty.get(key);
				if (amtDiscObj != null) {
					amtDiscObj.qty += qty;
				} else {
					amtDiscObj = new AmountDisc();
					amtDiscObj.name = newDish;
					amtDiscObj.itemPer = itemDiscount;
					amtDiscObj.billPer = billDiscount;
					if (item.getBillDiscount() > 0) {
						// Per-unit bill discount taken from the already discounted price, so a
						// price of 8.00 with a 10% bill discount gives 0.80.
						amtDiscObj.amountDif2 = newPrice
								* item.getBillDiscount() / 100D;
					} else {
						amtDiscObj.amountDif2 = 0;
					}
					amtDiscObj.amountDif = amountDif;
					amtDiscObj.cashier = cashier;
					amtDiscObj.qty = qty;
					itemQty.put(key, amtDiscObj);
				}
			}

			List<String> dishes = new ArrayList<String>();
			List<String> discounts = new ArrayList<String>();
			List<String> quantities = new ArrayList<String>();
			List<String> cashiers = new ArrayList<String>();
			List<String> amounts = new ArrayList<String>();
			double totalAmount = 0;
			for (Map.Entry<String, AmountDisc> entry : itemQty.entrySet()) {
				AmountDisc amtDisc = entry.getValue();
				dishes.add(amtDisc.name);
				discounts.add(amtDisc.itemPer + "/ " + amtDisc.billPer
						+ "\n"
						+ dm.formatPrice(amtDisc.amountDif, false) + "/ "
						+ dm.formatPrice(amtDisc.amountDif2, false));
				quantities.add(Integer.toString(amtDisc.qty));
				cashiers.add(amtDisc.cashier);
				// The group total is quantity times the sum of both per-unit discounts, so 3 x
				// (2.00 + 0.80) gives 8.40. The total adds each value after it has gone through
				// getPriceFormatted.
				double amount = amtDisc.qty * (amtDisc.amountDif + amtDisc.amountDif2);
				amount = dm.getPriceFormatted(df, amount);
				amounts.add(dm.formatPrice(amount, false));

				totalAmount += amount;
			}

			// The total is added last because the five-list table draws LINE before its last row.
			dishes.add("Total");
			discounts.add("");
			quantities.add("");
			cashiers.add("");
			amounts.add(dm.formatPrice(totalAmount, false));

			// That overload's header shows titles 0, 1, 2 and 4 only, and prints each staff value
			// under its amount in the fourth column, so "Staff" never appears as a heading.
			result.append(TextWriter.addTableByCol("Itemized Item/Bill Disc",
					new String[] { "Item", "Disc\nItem/Bill", "Qty",
							"Staff", "Ttl Disc" },
					dishes, discounts, quantities, cashiers, amounts));
		}
		return result.toString();
	}

	/**
	 * Prints each stock name after a blank "________" field for handwritten counts, preceded by
	 * two blank lines; when isTodo is false the current balance is added in brackets, rounded to
	 * the inventory decimal places setting.
	 */
	public static String addTableStockList(Context context, String title, List<InventoryTransactionSummary> items,
			boolean isTodo) {

		StringBuilder result = new StringBuilder();

		if (!TextUtils.isEmpty(title)) {
			result.append("\n" + title + "\n");
			result.append(LINE);
		}

		if (items.size() > 0) {

			for (int i = 0; i < items.size(); i++) {
				InventoryTransactionSummary item = items.get(i);
				String stock = item.getStockName(true);
				if (isTodo) {
					result.append(String.format("\n\n\n________ %s", stock));
				} else {
					result.append(String.format("\n\n\n________ %s (%s)", stock, DishManager
						.formatQty(item.getBalance(true, true),
							PrefManager.getInventoryDecimalPlaces())));
				}
			}

			result.append("\n");

		} else {
			result.append("\n+No Data.\n");
		}

		return result.toString();
	}

	/**
	 * Splits a menu listing into pages by an estimated line count. numLines starts at 3 for the
	 * title and rule, adds 2 per dish heading, 1 per price or usage line, 1 per category or
	 * department entry and 1 for the closing newline. A dish is never split across pages, so a
	 * page can run past maxLines.
	 */
	public static List<String> addTableMenu(Context context, String title, List<Dish> items,
			boolean withPrice, boolean withCategory, boolean withDept,
			boolean withUsage, int maxLines) {

		List<String> pages = new ArrayList<String>();

		StringBuilder result = new StringBuilder();

		DishManager dm = DishManager.getInstance();
		if (!TextUtils.isEmpty(title)) {
			result.append("\n" + title + "\n");
			result.append(LINE);
		}

		int numLines = 3;

		if (items.size() > 0) {

			for (Dish item : items) {
				StringBuilder tmp = new StringBuilder();

				if (item.isEnable()) {
					tmp.append("\n[E] ");
				} else {
					tmp.append("\n[D] ");
				}
				tmp.append(item.getOrder() + ": " + item.getName() + ": "
						+ item.getSmsDishIdPref());
				numLines += 2;

				if (withPrice || withUsage) {
					List<Price> listPrices = item.getListPrices();
					if (listPrices != null && !listPrices.isEmpty()) {
						PricesName names = dm.pricesName;
						for (int i = 0; i < listPrices.size(); i++) {
							Price price = listPrices.get(i);
							if (withPrice) {
								tmp.append("\n"
										+ names.getPrintableName(price
												.getNameId()));
								tmp.append("("
										+ dm.formatPrice(price.getValue(), false) + ") ");
								numLines += 1;
							}
							if (withUsage) {
								String usage = Usage.getUsageText(
										price.getUsages(1,
												true),
										price.getUsages(2,
												true), false);
								if (!TextUtils.isEmpty(usage)) {
									if (!withPrice) {
										tmp.append("\n");
									} else {
										tmp.append(":\n");
									}
									tmp.append(usage);
									numLines += 1;
								}
							}
						}
					}
				}

				if (withCategory) {
					List<Category> listCat = item.getListCategories();
					if (listCat != null && !listCat.isEmpty()) {
						tmp.append("\nCategory: ");
						CategoryName names = dm.categoryName;
						for (int i = 0; i < listCat.size(); i++) {
							Category cat = listCat.get(i);
							if (i != 0) {
								tmp.append(" | ");
							}
							tmp.append(names.getPrintableName(cat.getId()));
							// Each category adds to the count even though all names share one line
							// joined by " | "; departments are counted the same way.
							numLines += 1;
						}
					}
				}

				if (withDept) {
					List<Department> listDepts = item.getListDepartments();
					if (listDepts != null && !listDepts.isEmpty()) {
						tmp.append("\nPrepare Station: ");
						DepartmentName names = dm.departmentName;
						for (int i = 0; i < listDepts.size(); i++) {
							Department dept = listDepts.get(i);
							if (i != 0) {
								tmp.append(" | ");
							}
							tmp.append(names.getPrintableName(dept.getId()));
							numLines += 1;
						}
					}
				}
				tmp.append("\n");
				numLines += 1;

				result.append(tmp);

				// Start a new page once the line budget is used up
				if (numLines >= maxLines) {
					// If the last dish fills a page, the final page added after the loop holds
					// only its "Page N" heading.
					pages.add(result.toString());

					result = new StringBuilder();
					// The count is taken after the finished page is added, so the second page is
					// headed "Page 2"; only the first page carries the title.
					result.append("Page " + Integer.toString(pages.size() + 1));
					result.append("\n" + LINE);
					numLines = 3;
				}
			}

			result.append("\n");

		} else {
			result.append("\n+No Data.\n");
		}

		pages.add(result.toString());

		return pages;
	}

	private static String[] format3Row(String data, int width) {
		String[] ret = { "", "", "", "" };

		if (!TextUtils.isEmpty(data)) {
			String[] lines = data.split("\n");
			int offset = 0;
			if (lines[0].length() <= width) {
				ret[0] = lines[0];
				offset = 1;
			} else {
				ret[0] = lines[0].substring(0, width).trim();
				offset = 2;
				int length = width;
				// Limits the second piece to the remaining characters, so substring never goes
				// past the end of the line.
				if (lines[0].length() - width < width) {
					length = lines[0].length() - width;
				}
				ret[1] = lines[0].substring(width, width + length).trim();
			}

			if (lines.length > 1) {
				if (lines[1].length() <= width) {
					ret[offset] = lines[1];
				} else {
					ret[offset] = lines[1].substring(0, width);
					// The second line is also kept to two slots, and anything past 2 * width is
					// cut off.
					if (lines[1].length() > 2 * width) {
						ret[offset + 1] = lines[1].substring(width, width * 2);
					} else {
						ret[offset + 1] = lines[1].substring(width);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Builds up to three printed rows, one per format3Row slot, with the first column left-aligned
	 * and the rest right-aligned; each row starts with "\n".
	 */
	private static String format(String col1, String col2, String col3,
			String col4) {
		StringBuilder result = new StringBuilder();

		int[] widths = new int[] { colWidth1, 10, 3, 10 };
		String format = "%-" + colWidth1 + "s %10s %3s %10s";

		String[] aCol1 = format3Row(col1, widths[0]);
		String[] aCol2 = format3Row(col2, widths[1]);
		String[] aCol3 = format3Row(col3, widths[2]);
		String[] aCol4 = format3Row(col4, widths[3]);

		// Stops at the first row whose four cells are all empty, and never reads slot 3, so a
		// wrapped second line loses its second piece.
		for (int i = 0; i < 3; i++) {
			if (!TextUtils.isEmpty(aCol1[i]) || !TextUtils.isEmpty(aCol2[i])
					|| !TextUtils.isEmpty(aCol3[i]) || !TextUtils.isEmpty(aCol4[i])) {
				result.append(
						"\n" + String.format(format, aCol1[i], aCol2[i], aCol3[i], aCol4[i]));
			} else {
				break;
			}
		}

		return result.toString();
	}

	/**
	 * Same as the four-column version, with column widths colWidth2, 5 and 14.
	 */
	private static String format(String col1, String col2, String col3) {
		StringBuilder result = new StringBuilder();

		int[] widths = new int[] { colWidth2, 5, 14 };
		String format = "%-" + colWidth2 + "s %5s %14s";

		String[] aCol1 = format3Row(col1, widths[0]);
		String[] aCol2 = format3Row(col2, widths[1]);
		String[] aCol3 = format3Row(col3, widths[2]);

		for (int i = 0; i < 3; i++) {
			if (!TextUtils.isEmpty(aCol1[i]) || !TextUtils.isEmpty(aCol2[i])
					|| !TextUtils.isEmpty(aCol3[i])) {
				result.append("\n" + String.format(format, aCol1[i], aCol2[i], aCol3[i]));
			} else {
				break;
			}
		}

		return result.toString();
	}

	private static String format2(String col1, String col2) {
		// Splits numCol - 2 into two right-aligned fields; 42 gives 20 and 20, and 43 gives 20 and
		// 21.
		int c1 = (numCol - 2) / 2;
		int c2 = numCol - 2 - c1;
		String format2 = " %" + c1 + "s %" + c2 + "s";

		return String.format(format2, col1, col2);
	}

	private static String format3(String col1, boolean isLeft, String col2, String col3) {
		// Three fields share numCol - 3, and the last one takes the remainder: 42 gives 13, 13, 13
		// and 44 gives 13, 13, 15.
		int c1 = (numCol - 3) / 3;
		int c2 = c1;
		int c3 = numCol - 3 - c1 - c2;
		String format1 = " %" + c1 + "s %" + c2 + "s %" + c3 + "s";
		if (isLeft) {
			format1 = " %-" + c1 + "s %" + c2 + "s %" + c3 + "s";
		}

		return String.format(format1, col1, col2, col3);
	}

	/**
	 * Four-column table in which the fourth cell prints field5Data with field4Data on the next
	 * row; the header uses titles 0, 1, 2 and 4. Rows other than the last are preceded by a blank
	 * line, and the last is preceded by LINE.
	 */
	public static String addTableByCol(String title, String[] titles,
			List<String> field1Data, List<String> field2Data,
			List<String> field3Data, List<String> field4Data,
			List<String> field5Data) {
		StringBuilder result = new StringBuilder();

		if (!TextUtils.isEmpty(title)) {
			result.append("\n" + title + "\n");
			result.append(LINE);
		}

		result.append(format(titles[0], titles[1], titles[2],
				titles[4]));
		result.append("\n" + LINE);
		if (field1Data.size() > 0) {
			for (int i = 0; i < field1Data.size(); i++) {
				if (i == field1Data.size() - 1) {
					result.append("\n" + LINE);
				} else {
					result.append("\n");
				}
				result.append(format(field1Data.get(i).trim(),
						field2Data.get(i).trim(), field3Data.get(i).trim(),
						field5Data.get(i).trim() + "\n" + field4Data.get(i).trim()));
			}
		} else {
			result.append("\nNo Data");
		}

		result.append("\n" + LINE2 + "\n");
		return result.toString();
	}

	public static String addTableByCol(String title, String[] titles,
			List<String> field1Data, List<String> field2Data, List<String> field3Data) {
		// Separates the last row by default, which suits tables that end with a total.
		return addTableByCol(title, titles, field1Data, field2Data, field3Data, true);
	}

	/**
	 * Rows follow one another with no blank line between them; LINE comes before the last row only
	 * when shouldSeparateLastRow is set.
	 */
	public static String addTableByCol(String title, String[] titles,
			List<String> field1Data, List<String> field2Data,
			List<String> field3Data, boolean shouldSeparateLastRow) {
		StringBuilder result = new StringBuilder();

		if (!TextUtils.isEmpty(title)) {
			result.append("\n" + title + "\n");
			result.append(LINE);
		}

		result.append(format(titles[0], titles[1], titles[2]));
		result.append("\n" + LINE);
		if (field1Data.size() > 0) {
			for (int i = 0; i < field1Data.size(); i++) {
				if (shouldSeparateLastRow && (i == field1Data.size() - 1)) {
					result.append("\n" + LINE);
				}
				result.append(format(field1Data.get(i).trim(),
						field2Data.get(i).trim(), field3Data.get(i).trim()));
			}
		} else {
			result.append("\nNo Data");
		}

		result.append("\n" + LINE2 + "\n");
		return result.toString();
	}

	public static String addTableByColformat2(String title, String[] titles,
			List<String> field1Data, List<String> field2Data,
			List<String> field3Data, boolean shouldSeparateLastRow) {
		StringBuilder result = new StringBuilder();

		if (!TextUtils.isEmpty(title)) {
			result.append("\n" + title + "\n");
			result.append(LINE);
		}

		// The header uses the three-field layout, while each data row prints field1Data on its own
		// line, unwrapped, and the other two values in the two-field layout beneath it.
		result.append("\n" + format3(titles[0], true, titles[1], titles[2]));
		result.append("\n" + LINE);
		if (field1Data.size() > 0) {
			for (int i = 0; i < field1Data.size(); i++) {
				if (shouldSeparateLastRow && (i == field1Data.size() - 1)) {
					result.append("\n" + LINE);
				}
				result.append("\n" + field1Data.get(i));
				result.append("\n" + format2(field2Data.get(i).trim(), field3Data.get(i).trim()));
			}
		} else {
			result.append("\nNo Data");
		}

		result.append("\n" + LINE2 + "\n");
		return result.toString();
	}

	/**
	 * Unlike the tables, this block has no closing LINE2.
	 */
	public static String addContent(String title, String content) {
		StringBuilder result = new StringBuilder();

		if (!TextUtils.isEmpty(title)) {
			result.append("\n" + title + "\n");
			result.append(LINE);
		}

		result.append("\n" + content + "\n");
		return result.toString();
	}

	/**
	 * One merged discount row: name is the dish with its price on a second line, itemPer and
	 * billPer are the formatted percentages, amountDif and amountDif2 are the per-unit item and
	 * bill discounts, and qty is the summed quantity.
	 */
	static class AmountDisc {
		String name;
		String itemPer;
		String billPer;
		String cashier;
		int qty;
		double amountDif;
		double amountDif2;
	}
}
