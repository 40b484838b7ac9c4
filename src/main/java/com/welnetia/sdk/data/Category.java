/*
 * Represents a dish category that is known by a name id and fills in its name lazily from the
 * DishManager category name list. That name may carry a "[filter:id,id]" tag, which is parsed into
 * a list of price Names. Each name or filter getter calls configure() first, so the fields are
 * filled before they are read. A null filterPrice means the category has no filter; toggleFilter,
 * clearPriceFilter and initializePriceFilter edit that list. JSON keeps only the name id, while
 * export also looks up the name.
 */
package com.welnetia.sdk.data;

import android.content.Context;

import com.welnetia.sdk.DishManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Category extends com.welnetia.sdk.data.AbstractJSON
{
	/**
	 * The tag is eight characters long, which is why both parsers start the id list at idx + 8.
	 */
	public static final String TAG_FILTER = "[filter:";

	Picture picture = null;
	// no initializer: the JSON constructor sets it through the superclass
	long nameId;
	String name_org = null;
	String name_display = null;
	long name_order = 0;
	/**
	 * Null means no filter. An empty list behaves differently in the two checks: isValidPriceId
	 * accepts every price, while isValidName rejects every name.
	 */
	List<Name> filterPrice = null;

	public Category()
	{
		nameId = 0;
	}

	public Category(final long name)
	{
		nameId = name;
	}

	public Category(final Name name)
	{
		nameId = name.getId();

		name_org = name_display = name.getName();
		name_order = name.order;
		decodeFilter(DishManager.getInstance());
	}

	public Category(final JSONObject jsonobj) throws JSONException
	{
		super(jsonobj);
	}


	/**
	 * Matches entries by id rather than by reference. A Name already present is removed and false
	 * is returned; otherwise the Name is appended and true is returned.
	 */
	public boolean toggleFilter(Name price)
	{
		if (filterPrice == null)
		{
			filterPrice = new java.util.ArrayList<Name>();
		}

		Name found = null;

		Iterator<Name> iter = filterPrice.iterator();

		while(iter.hasNext())
		{
			Name n = iter.next();

			try
			{
				if (price.getId() == n.getId())
				{
					found = n;
					break;
				}
			}
			catch(Exception e)
			{
				continue;
			}
		}

		if (found != null)
		{
			filterPrice.remove(found);
			return false;
		}

		filterPrice.add(price);

		return true;
	}

	/**
	 * With removeAll the whole filter is dropped. Without it, an empty list is created only if
	 * none exists, so any existing entries stay.
	 */
	public void clearPriceFilter(boolean removeAll)
	{
		if (removeAll)
		{
			filterPrice = null;
		}
		else
		{
			if (filterPrice == null)
			{
				filterPrice = new java.util.ArrayList<Name>();
			}
		}
	}


	public void initializePriceFilter()
	{
		if (filterPrice != null)
		{
			return;
		}

		filterPrice = new java.util.ArrayList<Name>();
	}

	public boolean hasFilter()
	{
		return (filterPrice != null);
	}


	/**
	 * Runs only while name_org is still null and the id is positive. An id that is not found is
	 * therefore looked up again on every later getter call.
	 */
	void configure()
	{
		if ((name_org == null) && (nameId > 0))
		{
			DishManager dmgr = DishManager.getInstance();

			if (dmgr != null)
			{
				Name name = dmgr.categoryName.findName(nameId);

				if (name != null)
				{
					name_org = name_display = name.name;
					name_order = name.order;
					decodeFilter(dmgr);
				}
			}
		}
	}

	/**
	 * Example: "Pizza [filter:3, 7]" gives idx 6 and end 18, so filter is "3, 7" and name_display
	 * becomes "Pizza". Ids 3 and 7 are then looked up in pricesName. Unknown ids and entries that
	 * are not numbers are skipped.
	 */
	void decodeFilter(DishManager dmgr)
	{
		final int idx = name_org.indexOf(TAG_FILTER);

		if (idx >= 0)
		{
			String orgname = name_org.substring(0, idx).trim();
			int end = name_org.indexOf("]", idx);

			if (end > 1)
			{
				String filter = name_org.substring((idx + 8), end).trim();

				name_display = name_org.replace(TAG_FILTER + filter + "]", "").trim();

				// The list is replaced even when the tag is empty, so "[filter:]" gives an empty
				// filter that is not null.
				filterPrice = new ArrayList<Name>();

				if (filter.length() > 0)
				{
					for(String s : filter.split(","))
					{
						try
						{
							long id = Long.parseLong(s.trim());
							Name pname = dmgr.pricesName.findName(id);

							if (pname != null)
							{
								filterPrice.add(pname);
							}
						}
						catch(Exception e)
						{
							continue;
						}
					}
				}
			}
		}
	}

	public long getSortId()
	{
		configure();

		return name_order;
	}

	/**
	 * With the flag set and a non-empty filter, the price names are appended in brackets, for
	 * example "Pizza [Small, Large]".
	 */
	public String getDisplayName(boolean withPriceFilter)
	{
		configure();

		if (withPriceFilter)
		{
			if ((filterPrice != null) && (!filterPrice.isEmpty()))
			{
				StringBuilder sb = new StringBuilder();

				for(Name pname : filterPrice)
				{
					if (sb.length() != 0)
					{
						sb.append(", ");
					}

					sb.append(pname.name);
				}

				return name_display + " [" + sb.toString() + "]";
			}
		}

		return name_display;
	}

	/**
	 * Removes the tag without any name lookup. The input is returned unchanged when there is no
	 * tag, and also after an exception, which is logged as a warning.
	 */
	public static String getDisplayNameOnly(String orgname)
	{
		try
		{
			final int idx = orgname.indexOf(TAG_FILTER);

			if (idx < 0)
			{
				return orgname;
			}

			int end = orgname.indexOf("]", idx);

			if (end > 1)
			{
				String filter = orgname.substring((idx + 8), end).trim();

				return orgname.replace(TAG_FILTER + filter + "]", "").trim();
			}
		}
		catch(Exception e)
		{
			DishManager.eventWarning("DISH", "getDisplayNameOnly has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}

		return orgname;
	}


	/**
	 * Rebuilds the tag from the price ids, for example "Pizza [filter:3, 7]", which decodeFilter
	 * can parse again.
	 */
	public String getFormattedName()
	{
		configure();

		if ((filterPrice != null) && (!filterPrice.isEmpty()))
		{
			StringBuilder sb = new StringBuilder();

			for(Name pname : filterPrice)
			{
				if (sb.length() != 0)
				{
					sb.append(", ");
				}

				sb.append(pname.getId());
			}

			return name_display + " " + TAG_FILTER + sb.toString() + "]";
		}

		return name_display;
	}


	public String getFullName()
	{
		configure();

		return name_org;
	}

	/**
	 * Compares the price's name id with each filter entry. A null price, or a filter that is null
	 * or empty, is accepted.
	 */
	public boolean isValidPriceId(final Price p)
	{
		configure();

		if ((filterPrice == null) || (p == null) || (filterPrice.isEmpty()))
		{
			return true;
		}

		long pid = p.getNameId();

		Iterator<Name> iter = filterPrice.iterator();

		while(iter.hasNext())
		{
			Name n = iter.next();

			try
			{
				if (pid == n.getId())
				{
					return true;
				}
			}
			catch(Exception e)
			{
				continue;
			}
		}

		return false;		
	}

	public boolean isValidName(final Name p)
	{
		configure();

		if ((filterPrice == null) || (p == null))
		{
			return true;
		}

		long pid = p.getId();

		Iterator<Name> iter = filterPrice.iterator();

		while(iter.hasNext())
		{
			Name n = iter.next();

			try
			{
				if (pid == n.getId())
				{
					return true;
				}
			}
			catch(Exception e)
			{
				continue;
			}
		}

		return false;		
	}
	
	
	public long getId()
	{
		return nameId;
	}

	public void setId(long id)
	{
		nameId = id;
	}

	public void setDiplayName(String nm)
	{
		name_display = nm;
	}

	public Picture getPicture()
	{
		return picture;
	}

	public void setPicture(Picture pic)
	{
		picture = pic;
	}


	/**
	 * Only the id is stored; the name and filter are rebuilt by configure() after reading.
	 */
	@Override
	public JSONObject toJSON() throws JSONException
	{
		JSONObject jsonobj = new JSONObject();

		jsonobj.put("category_name_id", nameId);

		return jsonobj;
	}

	@Override
	public void fromJSON(JSONObject jsonobj) throws JSONException
	{
		nameId = jsonobj.getLong("category_name_id");
	}


	@Override
	public JSONObject export(Context appContext) throws JSONException
	{
		DishManager dmgr = DishManager.getInstance();
		JSONObject event = new JSONObject();

		// The id is exported as a string, not as a number.
		event.put("id", Long.toString(nameId));
		// Looks up the category name by id; an unknown id leaves the name out.
		Name cname = dmgr.categoryName.findName(nameId);
		event.put("name", (cname != null) ? cname.name : null);

		return event;
	}


}
