/*
 * Keeps one shared catalogue of every home-screen icon. It also builds each section's ordered,
 * user-customised list from saved settings. list reads the saved feature-id JSON array and its
 * version from HomeSetting, then combines it with the catalogue according to the reset flag, the
 * section and whether the device is a client. save writes the ids of enabled icons back with the
 * current VERSION. The lists hold the catalogue's own HomeIcon objects, so enable flags changed by
 * the adapters change shared state that later list calls see.
 */
package com.peldetia.android.cafe.home;

import android.content.Context;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.HomeSetting;
import com.welnetia.sdk.setting.PrefManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class HomeUIConfiguration {
    /**
     * Stored with every save; list compares a saved version with each icon's ver to find icons
     * newer than the saved layout. The highest ver in the catalogue is 5.
     */
    static final int VERSION = 5;

	/**
	 * These ids are what is saved in the JSON array, so changing a value would drop or mismatch
	 * entries in existing saved settings.
	 */
	public interface FEATURE {
		int ORDER_STATION = 1;
		int PROGRESS_STATION = 2;
		int QUICK_ORDER = 3;
		int INVENTORY = 4;
		int REPORT = 5;
		int ORDER_FLOOR_VIEW = 6;
		int KITCHEN_DISPLAY = 7;
		int MEMBERSHIPS = 8;
		int ONLINE_ORDER = 9;
		int TV_MENU_BOARD = 10;
		int TABLET_CUSTOMER_ORDERING = 11;
		int CLOCK_IN_OUT = 12;
		int DECLARATION = 13;
        int EMENU = 14;
        int PROMOTION = 15;
		int ONLINEREPORT = 16;

		int RECONNECT = 18;
		int SETTING = 19;
		int THIS_DEVICE = 20;
		int THIS_DEVICE_SETTING = 21;
		int ABOUT = 22;
		int QUEUE = 23;

		int LAZADA = 26;
		int BOOKING = 27;
		int ONLINE_PAYMENT = 28;
		int BOOKMARK = 29;
	}

    /**
     * Matched by HomeIcon.supportMode against PrefManager.isClient().
     */
    public interface MODE {
        int ALL = 0;
        int MASTER = 1;
        int CLIENT_ONLY = 2;
    }

    /**
     * Icons marked BOTH would be included in either section's list.
     */
    public interface SECTION {
        int BOTH = 0;
        int FEATURE = 1;
        int CONFIGURE = 2;
    }

	private static HomeUIConfiguration homeUIConfiguration;
	LinkedList<HomeIcon> lHomeIcons;

	/**
	 * Builds the catalogue on the first call only; the order of the adds below is the default
	 * order used when no settings are saved.
	 */
	public static HomeUIConfiguration getInstance() {
		if (null == homeUIConfiguration) {
			homeUIConfiguration = new HomeUIConfiguration();
			homeUIConfiguration.lHomeIcons = new LinkedList<HomeIcon>();
			LinkedList<HomeIcon> l = homeUIConfiguration.lHomeIcons;
            // Arguments are icon, label, section, ver, login, featureId, planNameId, fixed, mode
            // and an optional counter. For example, INVENTORY passes counter 2 so its cell can
            // show an "up to" label.
            l.add(new HomeIcon(R.drawable.icon_order_v2, R.string.button_EWaiter,       SECTION.FEATURE,     0, false, FEATURE.ORDER_STATION, 0,                        false, 0               ));
            l.add(new HomeIcon(R.drawable.icon_dashboard_v2,     R.string.button_progress,     SECTION.FEATURE,     0, false, FEATURE.PROGRESS_STATION, R.string.plan_fullcource, false, 0               ));
            l.add(new HomeIcon(R.drawable.icon_pos_v2, R.string.button_quick_order,    SECTION.FEATURE,     0, false, FEATURE.QUICK_ORDER, 0,                        false, 0               ));
            l.add(new HomeIcon(R.drawable.icon_inventory_v2,     R.string.button_inventory,    SECTION.FEATURE,     0, false, FEATURE.INVENTORY, R.string.plan_fullcource, false, 0, 2            ));
            l.add(new HomeIcon(R.drawable.icon_self_order,       R.string.button_self_order,   SECTION.FEATURE,     0, true,  FEATURE.TABLET_CUSTOMER_ORDERING,   R.string.plan_gala, false,    0             ));
            l.add(new HomeIcon(R.drawable.icon_pineapple,R.string.title_memberships,    SECTION.FEATURE,     0, true,  FEATURE.MEMBERSHIPS, R.string.plan_carnival,  false, 0, 2           ));
            l.add(new HomeIcon(R.drawable.icon_floor_view,       R.string.button_floor_view,    SECTION.FEATURE,     0, false, FEATURE.ORDER_FLOOR_VIEW, R.string.plan_addon, false, 0            ));
            l.add(new HomeIcon(R.drawable.icon_kds,     R.string.button_kds,     SECTION.FEATURE,     0, false, FEATURE.KITCHEN_DISPLAY,  R.string.plan_fullcource, false, 0));
            l.add(new HomeIcon(R.drawable.icon_clock_in_out,  R.string.button_clock_in_out,   SECTION.FEATURE,     0, false, FEATURE.CLOCK_IN_OUT  ,      R.string.plan_carnival, false,    0, 2    ));
            l.add(new HomeIcon(R.drawable.icon_declaration, R.string.button_payment_declaration,            SECTION.FEATURE,     0, false, FEATURE.DECLARATION, R.string.plan_fullcource, false, 0            ));
            l.add(new HomeIcon(R.drawable.icon_queue,           R.string.button_queue_display, SECTION.FEATURE,     0, false, FEATURE.QUEUE     ,     R.string.plan_addon, false, 0            ));
            l.add(new HomeIcon(R.drawable.icon_daily_sales_report,          R.string.button_report,     SECTION.FEATURE,        1, false, FEATURE.REPORT, R.string.plan_entree,  true, 0                  ));
            l.add(new HomeIcon(R.drawable.icon_qr_2,      R.string.button_online_store,   SECTION.FEATURE,     2, true,  FEATURE.ONLINE_ORDER, R.string.plan_carnival, false,  MODE.MASTER          ));
            l.add(new HomeIcon(R.drawable.icon_reconnect_4,              R.string.button_reset,      SECTION.FEATURE,     0, false, FEATURE.RECONNECT, 0,  true, 0                ));
            l.add(new HomeIcon(R.drawable.icon_edit_menu,          R.string.button_edit_menu,SECTION.CONFIGURE,   0, false, FEATURE.EMENU, 0,                        false, 0, 2               ));
            l.add(new HomeIcon(R.drawable.icon_promotion,   R.string.button_category_master,SECTION.CONFIGURE,   0, false, FEATURE.PROMOTION,  R.string.plan_gala, false, 0, 2             ));
            l.add(new HomeIcon(R.drawable.icon_menuboard,   R.string.button_tvmenu_board,   SECTION.CONFIGURE,   0, true,  FEATURE.TV_MENU_BOARD, R.string.plan_addon, false,   MODE.MASTER           ));
            l.add(new HomeIcon(R.drawable.icon_setting_v2, R.string. button_setting,      SECTION.CONFIGURE,   0, false, FEATURE.SETTING , 0,                        true, 0               ));
            l.add(new HomeIcon(R.drawable.icon_user_interface,   R.string. button_device_setting,            SECTION.CONFIGURE,   0, false, FEATURE.THIS_DEVICE_SETTING ,0,                        false,  0              ));
            l.add(new HomeIcon(R.drawable.icon_this_device,              R.string. button_device_status ,     SECTION.CONFIGURE,   0, false, FEATURE.THIS_DEVICE  ,  0,                        true, 0               ));
            l.add(new HomeIcon(R.drawable.icon_aboss,               R.string. button_online_report,     SECTION.CONFIGURE,   0, true,  FEATURE.ONLINEREPORT,  R.string.plan_entree,false,                0             ));
            l.add(new HomeIcon(R.drawable.icon_about,      R.string.button_about,          SECTION.CONFIGURE,   0, false, FEATURE.ABOUT , 0,                        true, 0               ));

            l.add(new HomeIcon(R.drawable.icon_lazada,     R.string.button_lazada,          SECTION.FEATURE,   3, true,  FEATURE.LAZADA , R.string.plan_carnival, false,    0             ));
            l.add(new HomeIcon(R.drawable.icon_self_service,      R.string.button_booking,          SECTION.FEATURE,   4, false,  FEATURE.BOOKING , R.string.plan_addon, false,    0             ));
            l.add(new HomeIcon(R.drawable.icon_online_payment,      R.string.button_online_payment,          SECTION.FEATURE,   3, true,  FEATURE.ONLINE_PAYMENT , R.string.plan_carnival, false,    0             ));
            l.add(new HomeIcon(R.drawable.icon_order_bookmark,      R.string.button_bookmark,          SECTION.FEATURE,   5, true,  FEATURE.BOOKMARK ,  R.string.plan_entree, false,    0             ));

		}
		
		return homeUIConfiguration;
	}

	public List<HomeIcon> listFeature(Context context, boolean isResetToDefault) {
        return list(context, isResetToDefault, SECTION.FEATURE);
	}

    public List<HomeIcon> listConfiguration(Context context, boolean isResetToDefault) {
        return list(context, isResetToDefault, SECTION.CONFIGURE);
    }

	/**
	 * Linear scan that returns the first icon with that feature id, or null when none matches.
	 */
	HomeIcon find(List<HomeIcon> l, int nFeatureid) {
		for (HomeIcon item : l) {
			if (item.featureId == nFeatureid)
				return item;
		}
		return null;
	}

	List<HomeIcon> list(Context context, boolean isResetToDefault, int section) {
		List<HomeIcon> l = new LinkedList<HomeIcon>();
		int ver = HomeSetting.getHomeUiVersion(context, section);
		String s = HomeSetting.getHomeUiConfig(context, section);
		JSONArray arrayJSON = null;
        final boolean clientMode = PrefManager.isClient();
        // A null or empty saved string, or one that fails to parse, leaves arrayJSON null, which
        // leads to the fill-all branch or to enabling everything on reset.
        if (!TextUtils.isEmpty(s)) {
            try {
                arrayJSON = new JSONArray(s == null ? "" : s);
            } catch (Exception e) {
                ver = -1;
            }
        }

        // Reset keeps the saved ids first, in their saved order, and marks them enabled. These
        // saved ids are not filtered by section or mode here.
        if (isResetToDefault) {
            /* Keep saved item # */
            if (null != arrayJSON) {
                try {
                    final int length = arrayJSON.length();
                    for (int index = 0; index < length; index++) {
                        final int nFeatureId = arrayJSON.getInt(index);
                        final HomeIcon item = find(lHomeIcons, nFeatureId);
                        if (null != item) {
                            l.add(item);
                            item.setEnable(true);
                        }
                    }
                } catch (Exception exp) {
                }
            }

            /* Select All */
            for (HomeIcon i : lHomeIcons) {
                // Appends every other catalogue icon for this section and device mode, skipping
                // ones already added, so no feature appears twice.
                if (i.section != section && i.section != SECTION.BOTH)
                    continue;

                if (!i.supportMode(clientMode))
                    continue;

                if (null != find(l, i.getFeatureId()))
                    continue;

                l.add(i);

                // A missing icon the saved layout already knew about (ver ≤ saved version) must
                // have been unticked, since save drops disabled ids, so it stays disabled.
                // Example: saved version 2 and BOOKMARK with ver 5 means BOOKMARK is newer and
                // becomes enabled.
                if (null != arrayJSON && i.ver <= ver) {
                    i.setEnable(false);
                } else {
                    i.setEnable(true); // Enable by default if no saved data.
                }

            }
        } else if (null != arrayJSON) { // Use saved settings & new item if existed
            // Without reset, only the saved ids are listed, and their enable flags are left as
            // they are.
            int nVersion = ver;
            try {
                final int length = arrayJSON.length();
                for (int index = 0; index < length; index++) {
                    final int nFeatureId = arrayJSON.getInt(index);
                    final HomeIcon item = find(lHomeIcons, nFeatureId);
                    if (null != item)
                        l.add(item);
                }
            } catch (Exception exp) {
                // If reading the array fails, the version becomes -1, so every catalogue icon for
                // this section and mode is appended after whatever was read.
                nVersion = -1;
            }

            // Example: saved version 3 in FEATURE appends BOOKING (ver 4) and BOOKMARK (ver 5), as
            // long as the mode allows them.
            if (nVersion < VERSION) {
                for (HomeIcon i : lHomeIcons) {
                    // Add-on after previous version.
                    if (nVersion < i.ver && (i.section == section || i.section == SECTION.BOTH) && i.supportMode(clientMode)) {
                        l.add(i);
                    }
                }
            }
        } else { // Fill All
			// With no saved data, every icon for this section and mode is listed in catalogue
			// order, and enable flags are not touched.
			for (HomeIcon i : lHomeIcons) {
                if (i.section != section && i.section != SECTION.BOTH)
                    continue;

                if (!i.supportMode(clientMode))
                    continue;

				l.add(i);
			}
		}

		return l;
	}

	public boolean saveFeature(Context context, List<HomeIcon> valueToSave) {
        return save(context, valueToSave, SECTION.FEATURE);
	}

    public boolean saveConfiguration(Context context, List<HomeIcon> valueToSave) {
        return save(context, valueToSave, SECTION.CONFIGURE);
    }

    /**
     * Keeps list order but writes only enabled ids; a null list saves an empty array. Returns
     * HomeSetting's result, or false if anything throws.
     */
    boolean save(Context context, List<HomeIcon> valueToSave, int section) {
		try {
			JSONArray array = new JSONArray();
			if(valueToSave != null) {
				for (HomeIcon item : valueToSave) {
					if (item.isEnable()) {
						array.put(item.featureId);
					}
				}
			}
			return HomeSetting.setHomeUiConfig(context, section, array.toString(), VERSION);

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Describes one catalogue entry. ver is the catalogue version an icon belongs to, counter is
	 * the plan threshold for the "up to" label, and fixed icons cannot be unticked in
	 * customisation.
	 */
	public static class HomeIcon {
		int iconResourceId;
		int textResourceId;
		/**
		 * Starts true and is changed in place by list and by the customisation adapter.
		 */
		boolean enable = true;
        int section; // 0 = Both, 1 = Feature, 2 = Configuration
		int ver;
        int mode;
        int counter;
		boolean login;
		int featureId;
		int planNameId;
		boolean fixed;

        /**
         * Same as the full constructor with counter 0, which never shows an "up to" label.
         */
        public HomeIcon(int iconResourceId, int textResourceId, int section, int ver, boolean login, int featureId, int planNameId, boolean fixed,   int mode) {
            this.iconResourceId = iconResourceId;
            this.textResourceId = textResourceId;
            this.section = section;
            this.ver = ver;
            this.login = login;
            this.featureId = featureId;
            this.planNameId = planNameId;
            this.fixed = fixed;
            this.mode = mode;
            this.counter = 0;
        }

		public HomeIcon(int iconResourceId, int textResourceId, int section, int ver, boolean login, int featureId, int planNameId, boolean fixed,   int mode , int counter) {
			this.iconResourceId = iconResourceId;
			this.textResourceId = textResourceId;
			this.section = section;
			this.ver = ver;
			this.login = login;
			this.featureId = featureId;
			this.planNameId = planNameId;
			this.fixed = fixed;
			this.mode = mode;
			this.counter = counter;
		}



		public int getPlanNameId() {
			return planNameId;
		}

		public int getFeatureId() {
			return featureId;
		}
		
		public void setEnable(boolean enable) {
			this.enable = enable;
		}
		
		public boolean isEnable() {
			return enable;
		}

		/**
		 * Example: a MASTER icon such as ONLINE_ORDER is offered only when isClient is false; ALL
		 * icons are offered in both cases.
		 */
		public boolean supportMode(boolean isClient) {
			if (mode == MODE.ALL)
				return true;
			if (mode == MODE.CLIENT_ONLY && isClient)
				return true;
			if (mode == MODE.MASTER && !isClient)
				return true;

			return false;
		}

		/**
		 * Returns -1 for features without a case, such as SETTING, ABOUT, LAZADA or
		 * ONLINE_PAYMENT. In the main grid that value shows neither a lock nor an "up to" label
		 * unless the plan has expired.
		 */
		public int getPlan(Context context) {
			int result = -1;
			switch (getFeatureId()) {
				case FEATURE.ONLINE_ORDER:
					result = MyPlan.getPlanWebsiteMenu(context);
					break;
				case FEATURE.QUICK_ORDER:
					result = MyPlan.getPlanQuickOrder(context);
					break;
				case FEATURE.ORDER_FLOOR_VIEW:
					// Any demo plan counts as level 1 for floor view, queue, booking, clock in/out
					// and kitchen display.
					if (MyPlan.getPlanDemo(context) != null)
						result = 1;
					else {
						result = MyPlan.getPlanQuickOrder(context);
						// A quick-order level of 2 becomes 0 for floor view, which makes the main
						// grid show a lock on it.
						if (result == 2)
							result = 0;
					}
					break;
				case FEATURE.INVENTORY:
					result = MyPlan.getPlanInventory(context);
					break;
				case FEATURE.QUEUE:
                    if (MyPlan.getPlanDemo(context) != null)
                        result = 1;
                    else
				        result = MyPlan.getPlanQueue(context);
                    break;
                case FEATURE.BOOKING:
                    if (MyPlan.getPlanDemo(context) != null)
                        result = 1;
                    else
                        result = MyPlan.getPlanBooking(context);
                    break;
				case FEATURE.CLOCK_IN_OUT:
                    if (MyPlan.getPlanDemo(context) != null)
                        result = 1;
                    else
                        result = MyPlan.getPlanUserManagement(context);
                    break;
				case FEATURE.EMENU:
					result = MyPlan.getPlanMenuItem(context);
					break;
				case FEATURE.TV_MENU_BOARD:
					result = MyPlan.getPlanTVMenu(context);
					break;
				case FEATURE.ORDER_STATION:
					result = MyPlan.getPlanQuickOrder(context);
					break;
                case  FEATURE.TABLET_CUSTOMER_ORDERING:
                    result = MyPlan.getPlanSelfOrder(context);
                    break;
				case FEATURE.PROGRESS_STATION:
					result = MyPlan.getPlanProgressStation(context);
					break;
				case FEATURE.KITCHEN_DISPLAY:
                    if (MyPlan.getPlanDemo(context) != null)
                        result = 1;
                    else
                        result = MyPlan.getPlanProgressStation(context);
					break;
				case FEATURE.DECLARATION:
					result = MyPlan.getPlanMultiPayment(context);
					break;
				case FEATURE.REPORT:
					result = MyPlan.getPlanDailySalesReport(context);
					break;
				case FEATURE.PROMOTION:
					result = MyPlan.getPlanPromotion(context);
					break;
                case FEATURE.BOOKMARK:
                    result = 1;
                    break;
				case FEATURE.MEMBERSHIPS:
                    final int nMembershipPlan = MyPlan.getPlanMembership(context);
                    // Memberships: a plan of 0 stays 0 and a client device gets 1. Otherwise the
                    // value is the cloud manager's maximum user count, raised to at least 1, or 1
                    // when no cloud manager exists.
                    if (nMembershipPlan == 0){
                        result = 0;
                    } else if (PrefManager.isClient())
                        result = 1;
                    else if (null != DishManager.getInstance() && null != DishManager.getInstance().getCloudManager()){
                        result = DishManager.getInstance().getCloudManager().getPineappleMaxUser();
                        if (result <= 1)
                            result = 1;
                    } else
                        result = 1;
					break;
			}
			return result;
		}
	}
}
