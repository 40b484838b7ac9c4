package com.welnetia.sdk.data;

import com.welnetia.sdk.DishManager;

import java.util.List;

/**
 * A Dish with a price position.
 * Optionally Category
 */
public class PriceDish {
	private Dish dish;
	private int pricePos;
	long createTime; //time of creation

	Category category = null; //Optional
	CategoryMaster categoryMaster = null; //Optional
	/**
	 * Returns null when no master category is attached.
	 */
	public String getCategoryMasterName() {
		if (categoryMaster == null) {
			return null;
		} else {
			return categoryMaster.getName(false);
		}
	}
	public Category getCategory() {
		return category;
	}
	public CategoryMaster getCategoryMaster() {
		return categoryMaster;
	}
	public void setCategoryMaster(CategoryMaster categoryMaster, Category category) {
		this.categoryMaster = categoryMaster;
		this.category = category;
	}

	Object tag; //Optional
	public Object getTag() {
		return tag;
	}
	public void setTag(Object obj) {
		tag = obj;
	}

	boolean groupPrice = true;
	public void setGroupPrice(boolean flag) {
		groupPrice = flag;
	}
	public boolean getGroupPrice() {
		return groupPrice;
	}

	String priceName = null;

	public PriceDish(Dish dish, int pricePosition) {
		this.dish = dish;
		this.pricePos = pricePosition;
		this.createTime = System.currentTimeMillis();
	}

	public int getPricePos() {
		return pricePos;
	}

	public void setCreateTime(long time) {
		createTime = time;
	}

	public long getCreateTime() {
		return createTime;
	}

	public Dish getDish() {
		return dish;
	}

	public List<Price> getPriceList() {
		if (dish == null) {
			return null;
		}
		return dish.getListPrices();
	}

	public Price getPrice(int idx) {
		if (dish == null || dish.getListPrices() == null) {
			return null;
		}
		// idx is not range checked; an index past the list size throws.
		return dish.getListPrices().get(idx);
	}

	public int getPriceListCount() {
		// A negative pricePos means the dish as a whole rather than one price; this branch assumes
		// dish is not null.
		if (pricePos < 0) { //look at Dish
			return dish.getListPrices() != null ? dish.getListPrices().size() : 0;
		}
		else { //only 1 item
			return 1;
		}
	}

	public int getPriceIndex() {
		int priceIdx = 0;
		if (pricePos < 0) { //assume pricePos=0
			priceIdx = 0;
		}
		else {
			priceIdx = pricePos;
		}
		return priceIdx;
	}

	/**
	 * Get indicate price
	 */
	public Price getIndicatedPrice() {
		if (pricePos < 0) { //look at Dish
			return null;
		} else { //only 1 item
			return getPrice(pricePos);
		}
	}

	public String getIndicatedPriceName(DishManager dishManager) {
		// The name is looked up once and cached; if it is unresolved it is cached as "", so it is
		// never looked up again.
		if (priceName == null) {
			Price price = getIndicatedPrice();
			if (price != null) {
				priceName = dishManager.pricesName.getPrintableName(price.getNameId());
			}
			if (priceName == null) {
				priceName = "";
			}
		}
		return priceName;
	}
	public double getIndicatedPriceValue() {
		Price price = getIndicatedPrice();
		if (price != null) {
			// Unboxing a null price value here throws NullPointerException.
			return price.getValue();
		}
		else {
			return 0;
		}
	}

	public boolean isUsageDishType(int dishType) {
		boolean valid = false;
		Price indPrice = getIndicatedPrice();
		if (indPrice == null) {
			return valid;
		}
		// Only the first dish usage is checked; a negative pricePos has no indicated price,
		// so it matches no dish type.
		List<Usage> listUsage = indPrice.getUsages(2, false);
		if (listUsage != null && !listUsage.isEmpty()) {
			Usage usage = listUsage.get(0);
			if (usage instanceof UsageDish) {
				UsageDish usageDish = (UsageDish)usage;
				if (usageDish.getSetType() == dishType) {
					valid = true;
				}
			}
		}

		return valid;
	}
	/**
	 * returns clone of the object, with a clone of the Dish
	 * @param keepTagCreateTime If True, keep tag and create time
	 * @return cloned object. If cannot create, return the same object
	 */
	public PriceDish clone(boolean keepTagCreateTime) {
		Dish cloneDish;
		// The dish is deep copied by JSON round trip. On failure the same instance is returned, so
		// callers cannot rely on getting a distinct object.
		try {
			cloneDish = new Dish();
			cloneDish.fromJSON(dish.toJSON());
		}
		catch (Exception ex) {
			return this;
		}

		PriceDish priceDish = new PriceDish(cloneDish, pricePos);
		// The category objects are shared with the clone, not copied.
		priceDish.setCategoryMaster(getCategoryMaster(), getCategory());

		if (keepTagCreateTime) {
			priceDish.setTag(tag);
			priceDish.setCreateTime(createTime);
		}
		return priceDish;
	}
	/**
	 * returns clone of the object, with a clone of the Dish
	 * @param otherPriceDish If not null, copy its tag and createTime
	 * @return cloned object. If cannot create, return the same object
	 */
	public PriceDish clone(PriceDish otherPriceDish) {
		Dish cloneDish;
		try {
			cloneDish = new Dish();
			cloneDish.fromJSON(dish.toJSON());
		}
		catch (Exception ex) {
			return this;
		}

		PriceDish priceDish = new PriceDish(cloneDish, pricePos);
		priceDish.setCategoryMaster(getCategoryMaster(), getCategory());

		if (otherPriceDish != null) {
			priceDish.setTag(otherPriceDish.tag);
			priceDish.setCreateTime(otherPriceDish.createTime);
		}
		return priceDish;
	}
}
