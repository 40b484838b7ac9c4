package com.peldetia.android.cafe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.ALBENEX.KDSDepartment;
import com.mobeta.android.dslv.DragSortListView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.RatingDialog;
import com.peldetia.android.cafe.home.HomeCustomizationAdapter;
import com.peldetia.android.cafe.home.HomeMainViewAdapter;
import com.peldetia.android.cafe.home.HomeUIConfiguration;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.home.HomeUIConfiguration.HomeIcon;
import com.peldetia.android.cafe.selfOrder.SelfOrderNew;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.SettingPrefs;
import com.peldetia.android.cafe.v1.setup.OrderDeviceSetting;
import com.peldetia.android.cafe.v1.setup.ReportSales;
import com.peldetia.android.cafe.v1.setup.SetupPublicOrdering;
import com.peldetia.android.cafe.v3.AddMasterCategory;
import com.peldetia.android.cafe.v3.BrowseDeclaration;
import com.peldetia.android.cafe.v3.LazadaRemption;
import com.peldetia.android.cafe.v3.OnlinePayment;
import com.welnetia.member.app.membership.Memberships;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.welrora.restaurant.MainActivity;

import java.util.List;

/**
 * Launcher: sends the user to Setup until setup is complete, then shows the home grid of features
 * and configuration icons with the status bar of AbstractUpdateNetwork.
 */
public class Cafe extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener {
    static final String TAG = "Cafe";

    DishManager manager;
    HomeMainViewAdapter featureAdapter;
    HomeMainViewAdapter configurationAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DishManager.lockScreenOrientation(this);
        manager = DishManager.getInstance();
        setContentView(R.layout.activity_cafe);

        HomeUIConfiguration home = HomeUIConfiguration.getInstance();
        GridView gridFeature = (GridView) findViewById(R.id.gridViewFeature);
        featureAdapter = new HomeMainViewAdapter(this, home.listFeature(this, false), HomeUIConfiguration.SECTION.FEATURE);
        gridFeature.setAdapter(featureAdapter);
        gridFeature.setOnItemClickListener(this);

        GridView gridConfiguration = (GridView) findViewById(R.id.gridViewConfiguration);
        configurationAdapter = new HomeMainViewAdapter(this, home.listConfiguration(this, false), HomeUIConfiguration.SECTION.CONFIGURE);
        gridConfiguration.setAdapter(configurationAdapter);
        gridConfiguration.setOnItemClickListener(this);
        RatingDialog.app_launched(this);
    }

    /**
     * Setup routes the steps before the tutorial and the end of the tutorial; every other step
     * shows the home grid.
     */
    static boolean isSetupPending(Context context) {
        int step = PrefManager.getSetupStep(context);
        return step <= Setup.ID_COMPLETE_SETUP || step == Setup.ID_FINISH_TUTORIAL;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isSetupPending(this)) {
            startActivity(new Intent(this, Setup.class));
            return;
        }
        showHomeIcons();
    }

    /** Fills both grids with the stored icon lists. */
    void showHomeIcons() {
        HomeUIConfiguration home = HomeUIConfiguration.getInstance();
        featureAdapter.updateList(home.listFeature(this, false));
        configurationAdapter.updateList(home.listConfiguration(this, false));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The trailing "add" cell carries its section as tag and opens that section's customization.
        if (view.getTag() instanceof Integer) {
            openCustomization((Integer) view.getTag());
            return;
        }
        if (!(view.getTag() instanceof HomeIcon)) {
            return;
        }
        HomeIcon icon = (HomeIcon) view.getTag();
        // An icon with a plan name is locked while the plan is expired or grants no such feature.
        if (icon.getPlanNameId() > 0 && (MyPlan.isPlanExpiredCache(this, 0) || icon.getPlan(this) == 0)) {
            Toast.makeText(this, getString(R.string.msg_plan_has_expired), Toast.LENGTH_LONG).show();
            return;
        }
        openFeature(icon.getFeatureId());
    }

    /**
     * Lists every icon of the section, the disabled ones unchecked, for the user to drag into order
     * and check or uncheck; Ok saves the section and refreshes both grids. The adapter flips the
     * shared icons' flags, but the grids show the stored lists, so Cancel leaves the home as it was.
     */
    void openCustomization(final int section) {
        HomeUIConfiguration home = HomeUIConfiguration.getInstance();
        // isResetToDefault lists the saved icons first, enabled, then the section's other icons,
        // disabled when a saved list left them out
        List<HomeIcon> icons = section == HomeUIConfiguration.SECTION.FEATURE ? home.listFeature(this, true) : home.listConfiguration(this, true);
        final HomeCustomizationAdapter adapter = new HomeCustomizationAdapter(this, icons, home, section);
        View chilView = LayoutInflater.from(this).inflate(R.layout.custom_home_customize_layout, null, false);
        DragSortListView dragSortListView = chilView.findViewById(R.id.listviewHome);
        dragSortListView.setAdapter(adapter);
        dragSortListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                HomeIcon icon = (HomeIcon) adapter.getItem(from);
                adapter.remove(from);
                adapter.insert(icon, to);
                adapter.notifyDataSetChanged();
            }
        });
        dragSortListView.setDragEnabled(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.button_customize)
                .setView(chilView)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.saveSelectedHomeMenu();
                        showHomeIcons();
                    }
                })
                .show();
    }

    void openFeature(int featureId) {
        switch (featureId) {
            case FEATURE.ORDER_STATION:
                openWithPassword(BrowseTableMain.class, UserLogin.Level.NORMAL);
                break;
            case FEATURE.PROGRESS_STATION:
                openWithPassword(BrowseDepartment.class, UserLogin.Level.NORMAL_PROGRESS);
                break;
            case FEATURE.QUICK_ORDER:
                openWithPassword(BrowseQuick.class, UserLogin.Level.NORMAL_CASHIER);
                break;
            case FEATURE.INVENTORY:
                openWithPassword(BrowseInventory.class, UserLogin.Level.NORMAL_INVENTORY);
                break;
            case FEATURE.MEMBERSHIPS:
                openWithPassword(Memberships.class, UserLogin.Level.NORMAL_CASHIER);
                break;
            case FEATURE.TABLET_CUSTOMER_ORDERING:
                openWithPassword(SelfOrderNew.class, UserLogin.Level.ADMIN);
                break;
            case FEATURE.ORDER_FLOOR_VIEW:
                openWithPassword(MainActivity.class, UserLogin.Level.NORMAL);
                break;
            case FEATURE.KITCHEN_DISPLAY:
                openWithPassword(KDSDepartment.class, UserLogin.Level.NORMAL_PROGRESS);
                break;
            case FEATURE.CLOCK_IN_OUT:
                // the status bar's "Others" (clock in/out), which asks for a sign-in when nobody is logged in
                onClickOthers(null);
                break;
            case FEATURE.DECLARATION:
                openWithPassword(BrowseDeclaration.class, UserLogin.Level.NORMAL_CASHIER);
                break;
            case FEATURE.QUEUE:
                // the progress station's queue-only view
                startActivity(new Intent(this, BrowseDepartment.class).setAction(BrowseDepartment.INTENT_ACTION_QUEUE));
                break;
            case FEATURE.REPORT:
                openWithPassword(ReportSales.class, UserLogin.Level.ADMIN);
                break;
            case FEATURE.RECONNECT:
                if (manager.getConnectionManager() != null) {
                    manager.getConnectionManager().resetNetwork();
                }
                updateNetwork();
                break;
            case FEATURE.ONLINE_ORDER:
                openWithPassword(SetupPublicOrdering.class, UserLogin.Level.ADMIN);
                break;
            case FEATURE.PROMOTION:
                openWithPassword(AddMasterCategory.class, UserLogin.Level.ADMIN);
                break;
            case FEATURE.ONLINE_PAYMENT:
                openWithPassword(OnlinePayment.class, UserLogin.Level.NORMAL_CASHIER);
                break;
            case FEATURE.EMENU:
                openWithPassword(BrowseEditDish.class, UserLogin.Level.EDIT_MENU);
                break;
            case FEATURE.SETTING:
                startActivity(new Intent(this, Setup.class));
                break;
            case FEATURE.THIS_DEVICE_SETTING:
                openWithPassword(OrderDeviceSetting.class, PrefManager.isClient() ? UserLogin.Level.NORMAL : UserLogin.Level.ADMIN);
                break;
            case FEATURE.THIS_DEVICE:
                onClickDevice(null);
                break;
            case FEATURE.LAZADA:
                openWithPassword(LazadaRemption.class, UserLogin.Level.NORMAL_CASHIER);
                break;
            case FEATURE.BOOKING:
                openWithPassword(BrowseTableBooking.class, UserLogin.Level.NORMAL);
                break;
            case FEATURE.BOOKMARK:
                openWithPassword(BrowseTableAdvance.class, UserLogin.Level.NORMAL);
                break;
            case FEATURE.ONLINEREPORT:
                String report = SettingPrefs.onlineReportUrl(this, manager);
                if (report != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(report)));
                }
                break;
            case FEATURE.ABOUT:
                // Same links as the settings screen's "about" entry.
                String url = MyPlan.checkFZCode(this, "solutiondetails") ? "http://login.reseller.example" : "http://support.vendor.example";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
            default:
                Toast.makeText(this, R.string.msg_coming_soon, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    void openWithPassword(Class<?> screen, UserLogin.Level level) {
        manager.getUI().createPasswordDialog(this, new Intent(this, screen), true, level);
    }

    @Override
    public DishManager getManager() {
        return manager;
    }

    @Override
    public void orderUpdate(DishManagerObserver.Update updateType, Object more) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNetwork();
            }
        });
    }
}
