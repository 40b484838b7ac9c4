/*
 * Runs a full-screen self-ordering kiosk screen for one table. On creation it takes the shared
 * DishManager's current order and asks staff which categories to show. It then loads dish data on
 * a background task, and only afterwards adds the menu, order and search fragments and wires the
 * side-bar clicks. Shared data lives in static SelfOrderHelper fields that this activity fills and
 * the fragments read. The side bar switches a ViewFlipper between pages and overlays a bill
 * preview, guide or assistance dialog, while lifecycle callbacks report the table as occupied,
 * paused or empty and a local broadcast refreshes the order-count badge.
 */
package com.peldetia.android.cafe.selfOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.printer.PrintReceiptGeneric;
import com.peldetia.android.cafe.printer.PrinterResource;
import com.peldetia.android.cafe.selfOrder.task.TaskUpdateOrderCount;
import com.peldetia.android.cafe.selfOrder.widget.DialogAssistant;
import com.welnetia.sdk.AbstractNotiManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.setting.TempNetworkPrinter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SelfOrderNew extends Activity implements View.OnClickListener, DishManagerObserver, DialogAssistant.DialogAssistantListener {

    public static final String TAG = "SelfOrderNew";

    /**
     * Order last shown in the bill preview; the Print button reads this field, so it prints
     * exactly the order that was rendered.
     */
    Order printOrder;
    /**
     * Set while a LoadingAsyncTask holds the loading dialog; getAndSet in onPreExecute lets only
     * one task claim it, and only that task clears it again.
     */
    private AtomicBoolean isLoadingBusy = new AtomicBoolean(false);

    private ImageView mImageViewResLogo;

    private View mTouchableMenu;
    private View mTouchableOrder;
    private View mTouchableBill;

    /**
     * Side-bar id of the last real page (menu, order or search); overlays such as bill, info and
     * assistance restore this highlight when they close.
     */
    private int mCurrentMenuResId;

    private boolean mItemDetailsShowing;

    private TextView mTextViewQuantityBadge;

    private ImageButton mImageButtonSearch;
    private ImageButton mImageButtonInfo;
    private ImageButton mImageButtonAssistance;
    private ImageButton mImageButtonWelneTia;

    private ImageView mImageViewAdvertisement;

    private ViewFlipper mViewFlipperContent;

    private FrameLayout mBillingContainer;
    private LinearLayout mSideBar;
    private RelativeLayout mGuideLayout;

    private View mGuideLayoutRight;

    private DishManager mDishManager;

    /**
     * Created only in initMainContent, after category data has loaded, so they are null before
     * then; onClick checks the menu fragment for null for that reason.
     */
    private SelfOrderNewMenuFragment mFragmentSelfOrderMenu;
    private SelfOrderNewOrderFragment mFragmentSelfOrderOrder;
    private SOSearchFragment mFragmentSearch;

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so badge refreshes arrive only while the activity
        // is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver, new IntentFilter("com.peldetia.android.action.REFRESH_ORDER_COUNT"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen comes to the front it logs out any staff session, silences
        // DishManager notifications, marks the table occupied and registers as observer. Without a
        // live DishManager, for example when prepare found no instance, the user is told to
        // restart and the screen closes.
        if (mDishManager != null && !mDishManager.isDestory()) {
            mDishManager.logout();
            mDishManager.getNoti().setNotificaition(false);
            mDishManager.getNoti().notifyTableUsage(SelfOrderHelper.mOrder, TableStatus.STATUS.OCCUPIED);
            mDishManager.registerCallBack(this);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Recounts the order items with TaskUpdateOrderCount whenever the refresh action is broadcast,
     * then updates the badge from the count it reports.
     */
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.peldetia.android.action.REFRESH_ORDER_COUNT")) {
                TaskUpdateOrderCount t = new TaskUpdateOrderCount(SelfOrderNew.this);
                t.addTaskUpdateOrderCountListener(new TaskUpdateOrderCount.TaskUpdateOrderCountListener() {
                    @Override
                    public void onOrderCountAlready(int pCount) {
                        if (mTextViewQuantityBadge != null) {
                            // A count of 0 or less hides the badge; 1 to 9 shows the digit, and
                            // anything above 9, say 12, shows 9+. A shake animation plays on every
                            // positive count.
                            if (pCount <= 0) {
                                mTextViewQuantityBadge.setVisibility(View.GONE);
                            } else {
                                mTextViewQuantityBadge.setVisibility(View.VISIBLE);
                                if (pCount > 9) {
                                    mTextViewQuantityBadge.setText("9+");
                                } else {
                                    mTextViewQuantityBadge.setText("" + pCount);
                                }

                                Animation anim = AnimationUtils. loadAnimation(SelfOrderNew.this, R.anim.shake);
                                mTextViewQuantityBadge.startAnimation(anim);
                            }

                        }
                    }
                });
                t.start();
            }

        }
    };

    /**
     * @param view   hide bottom navigation bar,fullscreen mode
     */
    public static void setStickFullScreen(View view) {
        // Immersive sticky mode with hidden navigation and status bars; the flags are ORed into
        // the current ones so any other visibility bits the view already has are kept.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        view.setSystemUiVisibility(view.getSystemUiVisibility() | flags);
    }

    @Override
    public void onAttachedToWindow() {
        // Lets the kiosk screen appear over the lock screen and dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Immersive mode can be dropped when focus moves, so the flags are applied again on every
        // focus change.
        super.onWindowFocusChanged(hasFocus);
        // entrence the full screen function
        setStickFullScreen(getWindow().getDecorView());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window type, title feature and full-screen flags are set before setContentView;
        // requestWindowFeature in particular throws once content has been added.
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.self_order_new_main);

        mImageViewResLogo = (ImageView) findViewById(R.id.image_view_res_logo);

        mTouchableMenu = findViewById(R.id.touchable_menu);
        mTouchableOrder = findViewById(R.id.touchable_order);
        mTouchableBill = findViewById(R.id.touchable_bill);

        mTextViewQuantityBadge = (TextView) findViewById(R.id.text_view_quantity_badge);

        mImageButtonSearch = (ImageButton) findViewById(R.id.image_button_search);
        mImageButtonInfo = (ImageButton) findViewById(R.id.image_button_info);
        mImageButtonAssistance = (ImageButton) findViewById(R.id.image_button_assistance);
        mImageButtonWelneTia = (ImageButton) findViewById(R.id.image_button_welnetia);

        mImageViewAdvertisement = (ImageView) findViewById(R.id.image_view_advertisement);

        mViewFlipperContent = (ViewFlipper)findViewById(R.id.view_flipper_content);

        mBillingContainer = (FrameLayout) findViewById(R.id.overlay_container);
        mSideBar = (LinearLayout) findViewById(R.id.side_bar);
        mGuideLayout = (RelativeLayout) findViewById(R.id.guide_layout);
        mGuideLayoutRight = findViewById(R.id.guide_layout_right);

        // initSideBar fills only the static parts of the side bar; click listeners are attached
        // later in init, which runs once loading finishes, so taps before then do nothing.
        initSideBar();
        // Starts the chain prepare, selectCategory, confirmCateList, LoadingAsyncTask, init.
        prepare();
    }

    /**
     * Runs from LoadingAsyncTask.onPostExecute, after SelfOrderHelper holds the category data the
     * fragments need.
     */
    private void init() {
        initTouchBehavior();
        initMainContent();
    }

    private void initSideBar() {
        // Logo and advertisement are stored as URI strings; each image is set only if its path
        // points to an existing regular file.
        String logoPath = PrefManagerSO.getCompanyLogo(this);
        if (!TextUtils.isEmpty(logoPath)) {
            Uri imageURI = Uri.parse(logoPath);
            File f = new File(imageURI.getPath());
            if (f.exists() && f.isFile()) {
                mImageViewResLogo.setImageURI(imageURI);
            }
        }

        String advertisementPath = PrefManagerSO.getAdvertisement(this);
        // With no advertisement path the banner is hidden; with a path whose file is missing, its
        // visibility stays as the layout defines it.
        if (!TextUtils.isEmpty(advertisementPath)) {
            Uri imageURI = Uri.parse(advertisementPath);
            File f = new File(imageURI.getPath());
            if (f.exists() && f.isFile()) {
                mImageViewAdvertisement.setImageURI(imageURI);
                mImageViewAdvertisement.setVisibility(View.VISIBLE);
            }
        } else {
            mImageViewAdvertisement.setVisibility(View.GONE);
        }

        mTextViewQuantityBadge.setVisibility(View.GONE);

        // Default to view menu
        refreshSideBar(R.id.touchable_menu);

        // The Bill entry appears only when bill preview is enabled in the self-order preferences.
        if (mTouchableBill != null) {
            if (PrefManagerSO.getPreviewBill(this)) {
                mTouchableBill.setVisibility(View.VISIBLE);
            } else {
                mTouchableBill.setVisibility(View.GONE);
            }
        }

        // Dismiss the guide layout (info)
        if (mGuideLayout != null) {
            mGuideLayout.setVisibility(View.GONE);
        }
    }

    private void initTouchBehavior() {
        mTouchableMenu.setOnClickListener(this);
        mTouchableOrder.setOnClickListener(this);
        mTouchableBill.setOnClickListener(this);

        mImageButtonSearch.setOnClickListener(this);
        mImageButtonInfo.setOnClickListener(this);
        mImageButtonAssistance.setOnClickListener(this);
        mImageButtonWelneTia.setOnClickListener(this);

        // The advertisement banner is clickable and opens the dish it is linked to.
        mImageViewAdvertisement.setOnClickListener(this);
    }

    /**
     * Each fragment goes into its own container; only the order fragment gets a back reference to
     * this activity. The commits are asynchronous, so the fragments' views may not exist yet when
     * this method returns.
     */
    private void initMainContent() {
        mFragmentSelfOrderMenu = SelfOrderNewMenuFragment.newInstance(null, null);
        getFragmentManager().beginTransaction().replace(R.id.fragment_container_menu, mFragmentSelfOrderMenu).commit();

        mFragmentSelfOrderOrder = SelfOrderNewOrderFragment.newInstance(null, null);
        getFragmentManager().beginTransaction().replace(R.id.fragment_container_order, mFragmentSelfOrderOrder).commit();
        mFragmentSelfOrderOrder.setMainActivity(this);

        mFragmentSearch = SOSearchFragment.newInstance(null, null);
        getFragmentManager().beginTransaction().replace(R.id.fragment_container_search, mFragmentSearch).commit();
    }

    @Override
    public void onClick(View v) {
        // Page entries (menu, order, search) first close the item details, bill overlay, guide and
        // menu overlay, then flip to ViewFlipper child 0, 1 or 3 and remember that page through
        // refreshSideBar. Bill, info and assistance open overlays over the current page instead.
        switch (v.getId()) {
            case R.id.touchable_menu: {
                dismissItemDetailsView();

                if (mBillingContainer != null && mBillingContainer.getVisibility() == View.VISIBLE) {
                    mBillingContainer.setVisibility(View.GONE);
                }

                if (mGuideLayout != null && mGuideLayout.getVisibility() == View.VISIBLE) {
                    mGuideLayout.setVisibility(View.GONE);
                }

                if (mFragmentSelfOrderMenu != null) {
                    mFragmentSelfOrderMenu.dismissOverlay();
                }

                if (mViewFlipperContent != null) {
                    mViewFlipperContent.setDisplayedChild(0);
                }
                refreshSideBar(R.id.touchable_menu);
                break;
            }

            case R.id.touchable_order: {
                dismissItemDetailsView();

                if (mBillingContainer != null && mBillingContainer.getVisibility() == View.VISIBLE) {
                    mBillingContainer.setVisibility(View.GONE);
                }

                if (mGuideLayout != null && mGuideLayout.getVisibility() == View.VISIBLE) {
                    mGuideLayout.setVisibility(View.GONE);
                }

                if (mFragmentSelfOrderMenu != null) {
                    mFragmentSelfOrderMenu.dismissOverlay();
                }
                if (mViewFlipperContent != null) {
                    mViewFlipperContent.setDisplayedChild(1);
                }
                refreshSideBar(R.id.touchable_order);

                break;
            }

            case R.id.touchable_bill: {
                dismissItemDetailsView();

                if (mGuideLayout != null && mGuideLayout.getVisibility() == View.VISIBLE) {
                    mGuideLayout.setVisibility(View.GONE);
                }

                if (mFragmentSelfOrderMenu != null) {
                    mFragmentSelfOrderMenu.dismissOverlay();
                }

                // null makes billing render every existing order of the table.
                billing(null);
                refreshSideBar(R.id.touchable_bill);

                break;
            }

            case R.id.image_button_search: {
                dismissItemDetailsView();

                if (mBillingContainer != null && mBillingContainer.getVisibility() == View.VISIBLE) {
                    mBillingContainer.setVisibility(View.GONE);
                }

                if (mGuideLayout != null && mGuideLayout.getVisibility() == View.VISIBLE) {
                    mGuideLayout.setVisibility(View.GONE);
                }

                if (mFragmentSelfOrderMenu != null) {
                    mFragmentSelfOrderMenu.dismissOverlay();
                }

                if (mViewFlipperContent != null) {
                    mViewFlipperContent.setDisplayedChild(3);
                }
                refreshSideBar(R.id.image_button_search);

                break;
            }

            // Unlike the other entries this one leaves item details open; the guide's right-hand
            // area is the tap target that hides it and restores the highlight of the remembered
            // page.
            case R.id.image_button_info: {
                // Show the guide layout
                if (mBillingContainer != null && mBillingContainer.getVisibility() == View.VISIBLE) {
                    mBillingContainer.setVisibility(View.GONE);
                }

                if (mGuideLayout != null && mGuideLayout.getVisibility() != View.VISIBLE ) {
                    mGuideLayout.setVisibility(View.VISIBLE);
                }

                mGuideLayoutRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mGuideLayout != null && mGuideLayout.getVisibility() != View.GONE) {
                            mGuideLayout.setVisibility(View.GONE);
                        }

                        refreshSideBar(mCurrentMenuResId);
                    }
                });

                refreshSideBar(R.id.image_button_info);

                break;
            }

            case R.id.image_button_assistance: {
                dismissItemDetailsView();

                // The assistance dialog attaches to the billing container, so without it no dialog
                // appears, though the button is still highlighted; onDismiss later restores the
                // page highlight.
                if (mBillingContainer != null) {

                    // Close the guide layout first
                    if (mGuideLayout != null && mGuideLayout.getVisibility() == View.VISIBLE) {
                        mGuideLayout.setVisibility(View.GONE);
                    }

                    if (mFragmentSelfOrderMenu != null) {
                        mFragmentSelfOrderMenu.dismissOverlay();
                    }

                    DialogAssistant assistant = new DialogAssistant(this);
                    assistant.addDialogAssistantListener(this);
                    assistant.setAttachView(mBillingContainer);
                    assistant.show();
                }

                refreshSideBar(R.id.image_button_assistance);
                break;
            }

            // Clicks are accepted but nothing happens and the highlight does not change.
            case R.id.image_button_welnetia: {
                break;
            }

            case R.id.image_view_advertisement:
                // Looks up the dish and price position the advertisement is linked to in
                // preferences; if no match is found the click does nothing.
                PriceDish d = SelfOrderHelper.getPriceDish(PrefManagerSO.getAdvertisementLinkedDishId(this), PrefManagerSO.getAdvertisementLinkedPriceDishPos(this));
                if(d!=null) viewItemDetails(d);
                break;
        }
    }

    /**
     * Shows a bill preview; uses all existing orders when printOrder is null.
     * @param printOrder
     */
    public void billing(Order printOrder) {
        // The preview renders through one printer setting built in memory (brand internal,
        // loopback address, 576 columns); the result is expected to be a Bitmap, which is shown
        // instead of being sent to a device.
        List<PrinterSetting> printerSettingsList = new ArrayList<>();
        PrinterSetting printerSetting = new TempNetworkPrinter(this);
        printerSetting.setCol(576);
        printerSetting.setBrand("internal");
        printerSetting.setAddess("127.0.0.1");
        printerSetting.setType(PrinterResource.getPrinterType(this, 1, 0, false));
        printerSettingsList.add(printerSetting);
        if (printOrder == null) {
            printOrder = SelfOrderHelper.getAllExistingOrdersBill();
        }

        // Stored in the field so the Print button uses the same order that was rendered, including
        // the combined order built when null was passed.
        this.printOrder = printOrder;
        PrintReceiptGeneric receiptPrint = new PrintReceiptGeneric(printerSettingsList, 1, mDishManager, printOrder);
        // No usable printer came out of the setting list: the user is told to set one up and no
        // preview is shown.
        if(receiptPrint.getCurPrinter()==null) {
            Toast.makeText(this, getString(R.string.self_order_billing_setup_printer), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Object billOrder = receiptPrint.getPrint(receiptPrint.getCurPrinter());
            // Only a Bitmap result is displayed; any other result leaves the overlay unchanged.
            if (billOrder != null && (billOrder instanceof Bitmap)) {
                View view = LayoutInflater.from(this).inflate(R.layout.self_order_new_billing_dialog, null, false);

                final View viewContainer = view.findViewById(R.id.content_container);
                ImageView imageView = (ImageView) view.findViewById(R.id.image_view);

                Button btnClose = (Button) view.findViewById(R.id.button_close);
                Button btnPrint = (Button) view.findViewById(R.id.button_print);

                imageView.setImageBitmap((Bitmap)billOrder);

                // Tapping the root of the bill view, outside its content, closes the overlay and
                // restores the page highlight.
                view.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (mBillingContainer != null) {
                            mBillingContainer.setVisibility(View.GONE);
                        }

                        refreshSideBar(mCurrentMenuResId);
                    }

                });

                viewContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    } /*add empty clicklisten in order to prevent overlay click */
                });

                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mBillingContainer != null) {
                            mBillingContainer.setVisibility(View.GONE);
                        }

                        refreshSideBar(mCurrentMenuResId);

                        // After closing, the screen goes back to the menu list if the
                        // reset-order-list preference is on.
                        if (PrefManagerSO.getResetOrderList(getActivity())) {
                            viewMenuList();
                        }
                    }
                });

                // The Print button depends on the configured receipt printer: hidden unless one is
                // set and available, labelled Email for an email printer, otherwise Reprint or
                // Print depending on the print-bill preference.
                PrinterSetting p = PrefManager.getReceiptPrinter(this);
                if (p != null && p.isAvailable()) {
                    btnPrint.setVisibility(View.VISIBLE);

                    if (p.isEmail(true)) {
                        btnPrint.setText(R.string.button_selforder_email);

                    } else {
                        if (PrefManagerSO.getPrintBill(this)) {
                            btnPrint.setText(R.string.button_selforder_reprint);
                        } else {
                            btnPrint.setText(R.string.button_selforder_print);
                        }
                    }

                    btnPrint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the field at click time, so it prints whichever order the
                            // latest billing call rendered.
                            Order curOrder = SelfOrderNew.this.printOrder;
                            AsyncTaskPrinter2 printerBill2 = new AsyncTaskPrinter2(SelfOrderNew.this, SelfOrderNew.this, null, true, curOrder, false, false);
                            boolean isLaunchPrintingTask = printerBill2.autoPrint(getString(R.string.msg_printer_billing_not_setup));
                            // The printing toast appears only when autoPrint reports the task
                            // started and the printer is not an email one.
                            if (isLaunchPrintingTask && !printerBill2.isEmail(true)) {
                                Toast.makeText(SelfOrderNew.this, getString(R.string.self_order_bill_printing), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    btnPrint.setVisibility(View.GONE);
                }

                // removeAllViews before addView keeps a single bill view in the container across
                // repeated previews.
                if (mBillingContainer != null) {
                    mBillingContainer.setVisibility(View.VISIBLE);
                    mBillingContainer.removeAllViews();
                    mBillingContainer.addView(view);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * The old order is read before resetCurOrder replaces the current one, so its table, label and
     * pax can be copied onto the fresh order, and SelfOrderHelper.mOrder is then pointed at the
     * new order for the rest of the screen.
     */
    private void resetOrder() {
        Order curOrder = SelfOrderHelper.mOrder;

        // Remove cur order and create a new one
        mDishManager.resetCurOrder(true);
        SelfOrderHelper.mOrder = mDishManager.getCurOrder();

        SelfOrderHelper.mOrder.getTable().set(curOrder.getTable());
        SelfOrderHelper.mOrder.setLabel(curOrder.getLabel());
        SelfOrderHelper.mOrder.setNoPax(curOrder.getNoPax());

        SelfOrderHelper.refreshOrderCount(this); //added so order list will not contain any item   

    }

    @Override
    public Context getContext() {
        return this.getApplicationContext();
    }

    public void dismissItemDetailsView() {
        // Finds the details fragment by the tag viewItemDetails commits it with; does nothing when
        // none is showing.
        SelfOrderNewDishDetailsFragment f = (SelfOrderNewDishDetailsFragment) getFragmentManager().findFragmentByTag(SelfOrderNewDishDetailsFragment.TAG);
        if (f != null) {
            f.dismiss();
        }
    }

    /**
     * The chosen dish is placed in SelfOrderHelper.mCurrentItemDetails before the commit, since
     * newInstance receives only nulls. With the collapse-side-bar preference on, the side bar
     * stays hidden until viewMenuList or viewOrderList shows it again.
     */
    public void viewItemDetails(PriceDish priceDish) {
        mItemDetailsShowing = true;
        if (SelfOrderHelper.isCollapseSideBar(this) && mSideBar != null) {
            mSideBar.setVisibility(View.GONE);
        }
        SelfOrderHelper.mCurrentItemDetails = priceDish;
        SelfOrderNewDishDetailsFragment f = SelfOrderNewDishDetailsFragment.newInstance(null, null);
        getFragmentManager().beginTransaction().replace(R.id.fragment_container_item_details, f, SelfOrderNewDishDetailsFragment.TAG).commit();
    }

    /**
     * Does nothing when the flipper is missing; otherwise clears the details flag, flips to child
     * 0, restores a collapsed side bar and highlights the menu entry. viewOrderList below does the
     * same for child 1 and the order entry.
     */
    public void viewMenuList() {
        if (mViewFlipperContent != null) {
            mItemDetailsShowing = false;
            mViewFlipperContent.setDisplayedChild(0);
            if (SelfOrderHelper.isCollapseSideBar(this)) mSideBar.setVisibility(View.VISIBLE);
            refreshSideBar(R.id.touchable_menu);
        }
    }

    public void viewOrderList() {
        if (mViewFlipperContent != null) {
            mItemDetailsShowing = false;
            mViewFlipperContent.setDisplayedChild(1);
            if (SelfOrderHelper.isCollapseSideBar(this)) mSideBar.setVisibility(View.VISIBLE);
            refreshSideBar(R.id.touchable_order);
        }
    }

    private void prepare() {
        // If no DishManager instance exists nothing is set up and no category dialog appears;
        // onResume then closes the screen. A missing current order is created first so
        // SelfOrderHelper.mOrder is set, and the existing-orders list starts with just that order,
        // which onBill checks by its size.
        mDishManager = DishManager.getInstance();
        if (mDishManager != null) {
            if (mDishManager.getCurOrder() == null) {
                mDishManager.resetCurOrder(true);
            }
            SelfOrderHelper.mOrder = mDishManager.getCurOrder();
            SelfOrderHelper.lExistingOrders = new ArrayList<Order>();
            SelfOrderHelper.lExistingOrders.add(SelfOrderHelper.mOrder);
            SelfOrderHelper.mListCategoryGroup = mDishManager.listCategory();

            // Let the user select the categories to show
            selectCategory();
        }
    }

    private void refreshSideBar(int resId) {
        // Only page entries update mCurrentMenuResId; bill, info and assistance highlights are
        // temporary and get replaced by it when their overlay closes.
        if (resId == mTouchableMenu.getId() || resId == mTouchableOrder.getId()
                || resId == mImageButtonSearch.getId()) {
            mCurrentMenuResId = resId;
        }

        View[] viewArray = new View[]{mTouchableMenu, mTouchableOrder, mTouchableBill, mImageButtonSearch,
                                        mImageButtonInfo, mImageButtonAssistance, mImageButtonWelneTia};

        // The entry whose id matches is activated and every other one is cleared, so an id that
        // matches none clears them all; 7 is the array's length.
        for(int i=0;i<7;i++) {
            if(resId == viewArray[i].getId()) {
                viewArray[i].setActivated(true);
            } else {
                viewArray[i].setActivated(false);
            }
        }
    }

    /**
     * Linear search over the saved ids; a null list counts as nothing checked.
     */
    boolean isChecked(List<Long> lCheckedCategoryId, long value) {
        if (lCheckedCategoryId != null) {
            for (long l : lCheckedCategoryId) {
                if (l == value) {
                    return true;
                }
            }
        }
        return false;
    }

    private void selectCategory() {
        // An empty or missing category list skips the dialog and the loading task, so init never
        // runs and the side bar gets no click handlers.
        if (SelfOrderHelper.mListCategoryGroup != null && !SelfOrderHelper.mListCategoryGroup.isEmpty()) {
            List<Long> lChecked = PrefManager.getSelectedCategoryList(this, 0);
            final String[] lCateName = new String[SelfOrderHelper.mListCategoryGroup.size()];
            final boolean[] lChk = new boolean[SelfOrderHelper.mListCategoryGroup.size()];
            for (int i = 0; i < SelfOrderHelper.mListCategoryGroup.size(); i++) {
                lCateName[i] = SelfOrderHelper.mListCategoryGroup.get(i).getCategory().getDisplayName(false);
                // No saved selection (null) means every category starts checked; otherwise only
                // saved ids start checked. Example: saved ids 3 and 7 with groups whose ids are 3,
                // 5, 7 give true, false, true.
                if (lChecked == null) {
                    lChk[i] = true;
                } else if (isChecked(lChecked, SelfOrderHelper.mListCategoryGroup.get(i).getId())) {
                    lChk[i] = true;
                } else {
                    lChk[i] = false;
                }
            }
            SelfOrderHelper.mCateNameList = lCateName;
            // Snapshot of the starting state: the dialog edits lChk in place, so Cancel confirms
            // this copy and keeps the previous selection.
            final boolean[] lChkOld = lChk.clone();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_select_cateogry);
            builder.setMultiChoiceItems(lCateName, lChk, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                    lChk[i] = b;
                }
            });
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    confirmCateList(lChk);
                }
            });

            // The clear button checks every category, removing the filter.
            builder.setNeutralButton(R.string.self_order_dialog_cate_list_clear_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    for (int j = 0; j < lChk.length; j++) {
                        lChk[j] = true;
                    }
                    confirmCateList(lChk);
                }
            });

            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    confirmCateList(lChkOld);
                }
            });
            // Every button confirms some selection, so any choice leads to loading; the dialog
            // gets the immersive flags too because it has its own window and decor view.
            final AlertDialog dialog = builder.show();
            if(dialog != null) {
                setStickFullScreen(dialog.getWindow().getDecorView());
            }
        }
    }

    private void confirmCateList(boolean[] lChecked) {
        List<Long> mListCategoryId = new ArrayList<Long>();
        ArrayList<String> mListCategoryName = new ArrayList<String>();

        // Walks backwards so removing index i from mListCategoryGroup does not shift the indexes
        // still to visit. Ids are thus collected in reverse: with true, false, true, group 1 is
        // removed and the ids of groups 2 then 0 are saved.
        for (int i = lChecked.length - 1; i >= 0; i--) {
            if (!lChecked[i]) {
                SelfOrderHelper.mListCategoryGroup.remove(i);
            }else{
                mListCategoryId.add(SelfOrderHelper.mListCategoryGroup.get(i).getId());
            }
        }

        // Names are picked by the original indexes from the array built in selectCategory, which
        // still follows the unfiltered order; for the same input this keeps the names at 0 and 2.
        for(int i=0; i<lChecked.length; i++){
            if(lChecked[i]){
                mListCategoryName.add(SelfOrderHelper.mCateNameList[i]);
            }
        }

        SelfOrderHelper.mCateNameList = mListCategoryName.toArray(new String[mListCategoryName.size()]);

        // The saved ids become the starting checks the next time selectCategory runs.
        PrefManager.setSelectedCategory(this, 0, null, mListCategoryId);

        // With nothing selected there is no menu to show, so the screen closes.
        if (SelfOrderHelper.mListCategoryGroup.size() == 0) {
            SelfOrderHelper.showToast(SelfOrderNew.this, getString(R.string.msg_error_must_at_least_select_a_category));
            finish();
        } else {
            LoadingAsyncTask t = new LoadingAsyncTask();
            // Input 1 is the only value for which doInBackground builds the category data.
            Integer[] input = {1 };
            TaskHelper.execute(SelfOrderNew.this, t, input);
        }


    }

    @Override
    public void onBackPressed() {
        // Back closes the bill overlay first, then returns any other page to the menu, and only on
        // the menu asks for a staff password before leaving; a failed password keeps the kiosk
        // open.
        if (mBillingContainer != null && mBillingContainer.getVisibility() == View.VISIBLE) {
            mBillingContainer.setVisibility(View.GONE);
            refreshSideBar(mCurrentMenuResId);

        } else if (mViewFlipperContent != null && mViewFlipperContent.getDisplayedChild() != 0) {
            viewMenuList();

        } else {
            if (mDishManager != null) {
                mDishManager.getUI().createPasswordDialog(this, true, UserLogin.Level.NORMAL, new OnCompleteListener() {
                    @Override
                    public void notifySuccess() {
                        finish();
                    }

                    @Override
                    public void notifyFailure() {
                    }
                });
            } else {
                finish();
            }
        }
    }


    @Override
    public void onBill() {
        // The bill request goes out only when the current order has items or the table has more
        // than one existing order. The table number is bracketed, so table 12 reads Tbl [ 12 ].
        if(!SelfOrderHelper.mOrder.getAll(false).isEmpty() || SelfOrderHelper.lExistingOrders.size()>1) {
            String tabNo = "[ "+SelfOrderHelper.mOrder.getTable().getTableNo() + " ]";
            mDishManager.getNoti().autoShowRemoteNotification(AbstractNotiManager.NOTI_BILL, "Tbl " + tabNo, "Billing", "Tbl " + tabNo + " request for Bill!");
        }
    }

    @Override
    public void onCallWaiter() {
        // Unlike onBill, a waiter call is sent every time.
        String tabNo = "[ "+SelfOrderHelper.mOrder.getTable().getTableNo() + " ]";
        mDishManager.getNoti().autoShowRemoteNotification(AbstractNotiManager.NOTI_WAITER, "Tbl "+ tabNo, "Calling", "Tbl "+ tabNo +" request for attention!");
    }



    @Override
    public void onAdmin() {
        // After a correct staff password the session is logged out, the table's order is replaced
        // by an empty one with the same table, label and pax, and the screen closes.
        if (mDishManager != null) {
            mDishManager.getUI().createPasswordDialog(SelfOrderNew.this, true, UserLogin.Level.NORMAL, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    mDishManager.logout();
                    resetOrder();
                    finish();
                }

                @Override
                public void notifyFailure() {
                }
            });
        }
    }

    @Override
    public void orderUpdate(DishManagerObserver.Update arg, Object arg1) {
    }

    @Override
    public void onDismiss() {
        refreshSideBar(mCurrentMenuResId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Marks the table empty when the screen is destroyed; onPause has already marked it paused
        // and removed the observer.
        if (mDishManager!=null && !mDishManager.isDestory()) {
            mDishManager.getNoti().notifyTableUsage(SelfOrderHelper.mOrder, TableStatus.STATUS.EMPTY);
        }
    }

    @Override
    protected void onPause() {
        // Mirror of onResume: notifications back on, observer removed, table marked paused.
        if (mDishManager!=null && !mDishManager.isDestory()) {
            mDishManager.getNoti().setNotificaition(true);
            mDishManager.unRegisterCallBack(this);
            mDishManager.getNoti().notifyTableUsage(SelfOrderHelper.mOrder, TableStatus.STATUS.PAUSED);

        }
        super.onPause();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Loads fonts and builds the list and grid view data for the selected categories off the UI
     * thread, then initialises the screen on the UI thread.
     */
    private class LoadingAsyncTask extends AsyncTask<Integer, Integer, List<CategoryPriceDish>> {
        Boolean cancel;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // If another load already holds the flag, this task runs without a dialog and leaves
            // clearing the flag and registering the observer to the first one.
            if (isLoadingBusy.getAndSet(true)) {
                cancel = true;

            } else {
                cancel = false;
                dialog = ProgressDialog.show(SelfOrderNew.this, null, getText(R.string.dialog_loading), false, false);
                if(dialog != null) {
                    setStickFullScreen(dialog.getWindow().getDecorView());
                }
            }
            super.onPreExecute();
        }

        @Override
        protected List<CategoryPriceDish> doInBackground(Integer... inputs) {
            // Fonts come from the resource package's assets and are stored in static fields, each
            // created only while its field is still null.
            if (mDishManager.getGionResource() != null) {
                if (SelfOrderHelper.mTypeFaceCategory == null) {
                    SelfOrderHelper.mTypeFaceCategory = Typeface.createFromAsset(mDishManager.getGionResource().getAssets(), "categoryFont.ttf");
                }

                if (SelfOrderHelper.mTypeFaceDish == null) {
                    SelfOrderHelper.mTypeFaceDish = Typeface.createFromAsset(mDishManager.getGionResource().getAssets(), "dishFont.ttf");
                }
            }

            if (inputs[0] == 1) {
                List<String> lCate = new ArrayList<String>();
                List<CategoryPriceDish> mListCategoryPriceDish = new ArrayList<CategoryPriceDish>();
                int count = 0;
                for (CategoryGroup cg : SelfOrderHelper.mListCategoryGroup) {
                    // Categories with no dishes are skipped. For two groups counting 4 and 6 the
                    // total is 10, which fills the browse-all label put first.
                    if (cg.getCount() > 0) {
                        lCate.add(cg.getCategory().getDisplayName(false) + " (" + cg.getCount() + ")");
                        count += cg.getCount();
                        CategoryPriceDish cd = new CategoryPriceDish(mDishManager, cg, null, true, null);
                        mListCategoryPriceDish.add(cd);
                        Picture pic = cd.getCategory().getPicture();
                        mDishManager.getImageThumb(pic, false);
                    }
                }

                lCate.add(0, getString(R.string.spinner_browse_all, count));
                // prepareDatasView runs twice, false for the list layout and true for the grid
                // layout; each result is used only when it holds at least three lists: the view
                // data and two category maps.
                ArrayList<ArrayList> datasViewSet = SelfOrderHelper.prepareDatasView(mListCategoryPriceDish, false, true, null);
                if (datasViewSet != null && datasViewSet.size() >= 3) {
                    SelfOrderHelper.mDatasViewList = datasViewSet.get(0);
                    SelfOrderHelper.mListCateMap = datasViewSet.get(1);
                    SelfOrderHelper.mCateListMap = datasViewSet.get(2);

                }

                ArrayList<ArrayList> datasViewSetGrid = SelfOrderHelper.prepareDatasView(mListCategoryPriceDish, true, true, null);
                if (datasViewSetGrid != null && datasViewSetGrid.size() >= 3) {
                    SelfOrderHelper.mDatasViewGrid = datasViewSetGrid.get(0);
                    SelfOrderHelper.mGridCateMap = datasViewSetGrid.get(1);
                    SelfOrderHelper.mCateGridMap = datasViewSetGrid.get(2);
                }

                return mListCategoryPriceDish;
            }
            // Any other input returns null, and onPostExecute then skips init.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... prog) {
            super.onProgressUpdate(prog);
        }

        @Override
        protected void onPostExecute(List<CategoryPriceDish> mListCategoryPriceDish) {
            // init runs on the UI thread here, so fragment setup happens only after the data above
            // is in SelfOrderHelper.
            if (mListCategoryPriceDish != null) {
                SelfOrderHelper.mListCategoryPriceDish = mListCategoryPriceDish;
                init();
            }

            // Only the task that claimed isLoadingBusy registers the observer and frees the flag
            // for later loads.
            if (!cancel) {
                mDishManager.registerCallBack(SelfOrderNew.this);
                isLoadingBusy.set(false);
            }

            if(dialog!=null) {
                dialog.dismiss();
            }
            super.onPostExecute(mListCategoryPriceDish);
        }
    }
}
