/*
 * Loads and shows orders for a quick-order screen, and handles scanned barcodes and order splits
 * on background threads. UpdateAsyncTask picks its query from vType and PAID_OFFSET, runs it
 * through DishManager off the UI thread, then rebuilds the visible list or table grid or refreshes
 * the open order. It starts itself again while updateCount shows requests that arrived during a
 * run. BarcodeAsyncTask waits, reads the barcode field, resolves 18- and 13-digit codes, and
 * otherwise uses the active adapter's barcode search. SpiltAsyncTask moves chosen detail lines
 * into a newly numbered order and makes it current.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV3;
import com.peldetia.android.cafe.adapter.QuickOrderAdapter;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.adapter.TableItemAdapter;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.sampleMenu.TutorialActivity;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BrowseQuick extends AbstractUpdateNetwork implements

        AdapterView.OnItemClickListener
        , TutorialView.TutorialListener
        , View.OnTouchListener
{

    /**
     * Read by CheckTask to pick the tutorial hint: 1 shows the category hint, 2 the dish hint, and
     * any other value shows nothing.
     */
    public static int step = 0;

    /**
     * Supplies order lists, receipt numbers, refreshes and saves; the tasks dereference it, so it
     * must be assigned before any of them runs.
     */
    DishManager manager = null;

    GridView gridSimpleTable;
    TableItemAdapter tableItemAdapter;

    ProgressBar pbBusy = null;

    GridView gridViewBrowse = null;

    QuickDishItemAdapterV2 adapterBrowse;
    private QuickDishItemAdapterV3 adapterV3Actions;
    
    ListView listViewOrder = null;

    QuickOrderAdapter adpterOrder;
    public QuickOrderItemAdapter adpterOrderDetail;

    View viewSeperatorLine;
    RelativeLayout layoutPaidButton;
    ListView listViewOrderDetail;
    RelativeLayout layoutOrderDetailEmpty;
    View layoutTotal;

    private AlertDialog mDialogDishModifier;

    EditText evBarcode;
    String barCode = null;

    /**
     * Cleared by BarcodeAsyncTask as soon as its delay ends, before it reads the field.
     */
    AtomicBoolean barCodePending = new AtomicBoolean();

    /**
     * When true, barcode lookups go to adapterV3Actions instead of adapterBrowse.
     */
    private boolean isQuickAdvanceView = false;
    boolean loadingCompleted = false;

    public enum ViewType {
        INTRO, TABLE, ORDER, SAVED, PAID, BARCODE , HISTORY
    }
    /**
     * Selects both the query in UpdateAsyncTask's background step and the views its onPostExecute
     * shows, so it is read from two threads.
     */
    ViewType vType;

    /**
     * Page size for the paid list, sent as the count half of the limit string.
     */
    int UPDATE_LIMIT = 20;
    /**
     * Number of paid orders already loaded, used as the next page's offset; -1 marks that the last
     * page was reached, and the saved and table loads set it to 0.
     */
    int PAID_OFFSET = 0;
    
    /**
     * Outstanding update requests; each UpdateAsyncTask subtracts the value it saw at start and
     * reruns if anything is left, so requests made mid-run are not lost.
     */
    AtomicInteger updateCount = new AtomicInteger();

    /**
     * Gives TaskHelper.execute an Activity from inside the inner task classes.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * One refresh pass; params[0] is a delay in milliseconds before querying, and showBusy
     * controls the progress bar for this run and any reruns it starts.
     */
    class UpdateAsyncTask extends AsyncTask<Integer, Integer, List<Order>>
    {
        boolean showBusy;
        int count;

        public UpdateAsyncTask(boolean showBusy)
        {
            this.showBusy = showBusy;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Looked up on every run and kept in the shared pbBusy field, which the last rerun
                // hides once the counter reaches zero.
                pbBusy = (ProgressBar)findViewById(R.id.progressBarBusy);
                if (showBusy && pbBusy  != null)
                    pbBusy.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                DishManager.eventWarning("QuickOrder", "UpdateAsyncTask has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }

            // Clears the table grid on the UI thread before the background query, so stale tables
            // are not shown while loading.
            if ( vType == ViewType.TABLE ){
                resetTable();
            }
            super.onPreExecute();
        }

        @Override
        protected List<Order> doInBackground(Integer... params) {

            try
            {
                // A zero delay skips the sleep; reruns from onPostExecute pass 200.
                if ( params[0] != 0 ) {
                    Thread.sleep(params[0]);
                }
                // Stored negated so that addAndGet in the finally block returns only the requests
                // added after this point, for example 2 at start and 3 at the end leaves 1.
                count = - updateCount.get();

                // After the last page was reached (-1), the next run starts again from the first
                // page.
                if ( PAID_OFFSET < 0 )
                    PAID_OFFSET = 0;

                if ( vType == ViewType.PAID )
                {
                    // Builds "offset,count"; with PAID_OFFSET 20 and UPDATE_LIMIT 20 this is
                    // "20,20", the second page of 20. The false flag is what separates this query
                    // from the saved and table ones, which pass true.
                    String limit = Integer.toString( PAID_OFFSET ) + "," + Integer.toString( UPDATE_LIMIT )  ;
                    List<Order> orders = manager.getListOrder( false, limit  ) ;

                    // Later pages put the orders already held by adpterOrder in front of the new
                    // page, so the list grows instead of being replaced.
                    if ( PAID_OFFSET > 0 )
                    {
                        // A short page means no more rows: a page of 7 with limit 20 sets
                        // PAID_OFFSET to -1.
                        if ( orders == null || orders.size() < UPDATE_LIMIT ) {
                            PAID_OFFSET = -1;
                        }
                        List<Order> curs = adpterOrder.listCurOrder();
                        if ( curs != null && curs.size() > 0 )
                            orders.addAll(0, curs);
                    } else {
                        if ( orders == null || orders.size() < UPDATE_LIMIT )                        {
                            PAID_OFFSET = -1;
                        }
                    }
                    // The offset becomes the total now listed, for example 20 held plus 20 fetched
                    // gives 40, the start of the next page.
                    if ( PAID_OFFSET >= 0 )
                        PAID_OFFSET = orders.size();
                    return orders;
                }

                // Saved and table views run the same query; resetting the offset means a later
                // switch to the paid view starts from page one.
                if ( vType == ViewType.SAVED )
                {
                    PAID_OFFSET = 0;
                    return manager.getListOrder( true ) ;
                }

                if ( vType == ViewType.TABLE )
                {
                    PAID_OFFSET = 0;
                    return manager.getListOrder( true ) ;
                }

            } catch ( Exception e )
            {
                DishManager.eventError("QuickOrder", "UpdateAsyncTask has encountered " + e.getClass().toString() + ":" + e.getMessage());
            }
            // Reached on an error and for view types with no list query, such as ORDER;
            // onPostExecute then takes its open-order branch.
            return null;
        }

        @Override
        protected void onPostExecute(List<Order> orders)
        {
            // Runs on the UI thread after every pass, before the view-specific rendering below.
            loadingCompleted();
            updateNetwork();

            //check last order
            showLastOrder(false);
            try
            {
                // List views hide the table grid, the order detail and the total, and show only
                // the order list.
                if ( vType == ViewType.PAID || vType == ViewType.SAVED)
                {
                    resetTable();
                    resetOrder();

                    if (viewSeperatorLine != null) {
                        viewSeperatorLine.setVisibility(View.VISIBLE);
                    }
                    if ( vType == ViewType.PAID )
                        layoutPaidButton.setBackgroundResource(R.drawable.big1_button_background);
                    else if ( vType == ViewType.SAVED)
                    {

                    }
                    initOrderView( orders );
                    layoutOrderDetailEmpty.setVisibility(View.GONE);
                    gridSimpleTable.setVisibility(View.GONE);

                    listViewOrder.setVisibility(View.VISIBLE);
                    listViewOrderDetail.setVisibility(View.GONE);
                    layoutTotal.setVisibility(View.GONE);

                    if ( vType == ViewType.PAID )
                    {
                        // A non-negative offset means more paid pages may exist, so the "found
                        // more" message is used; -1 gives the final count message.
                        if (PAID_OFFSET >= 0)
                        {
                            if ( orders != null )
                                adpterOrder.setHeader(R.drawable.icon_order_paid, getString(R.string.msg_paid_list_found_more, orders.size()), false);
                        }
                        else
                        {
                            if ( orders != null )
                                adpterOrder.setHeader(R.drawable.icon_order_paid, getString(R.string.msg_paid_list_found, orders.size()), false);
                        }
                    }
                    else
                    {
                        if ( orders != null )
                            adpterOrder.setHeader(R.drawable.icon_order_unpaid, getString(R.string.msg_pending_list_found, orders.size()), true);
                    }
                }
                else if ( vType == ViewType.TABLE )
                {
                    // update table
                    hideLastItemView();
                    // A null result leaves the table grid as onPreExecute cleared it.
                    if ( orders != null )
                    {
                        tableItemAdapter.updateData(orders);
                    }
                }
                else
                {
                    //check updated order
                    Order ordercur = adpterOrderDetail.getExistOrder();
                    if ( ordercur != null )
                    {
                        // Only an order with no unsaved local edits is replaced by the stored
                        // copy, so dirty changes on screen are kept.
                        if ( ordercur.getDirty() == false )
                        {
                            ordercur = manager.refreshOrder( ordercur);
                        }
                        if ( PrefManager.isDebug() )
                        {
                            if ( ordercur == null )
                                DishManager.eventInfo("QuickOrder", "UpdateAsyncTask Order: null" );
                            else
                                DishManager.eventInfo("QuickOrder", "UpdateAsyncTask Order: " + ordercur.getReceiptNo() );
                        }
                        // New dishes on an order with a current detail are saved first; success
                        // and failure run the same steps, so the screen is brought up to date
                        // either way.
                        if ( ordercur != null && ordercur.getNewDishCount( true ) > 0 && manager.getCurOrderDetail() != null )
                        {
                            final Order order = ordercur;
                            saveOrderOnly( new OnCompleteListener()
                            {
                                @Override
                                public void notifySuccess()
                                {
                                    updateTotal(order, true);
                                    manager.setCurOrder( order );
                                    manager.setCurOrderDetail( null );
                                }
                                @Override
                                public void notifyFailure()
                                {
                                    updateTotal(order, true);
                                    manager.setCurOrder( order );
                                    manager.setCurOrderDetail( null );
                                }
                            });
                        }
                        else
                        {
                            manager.setCurOrder( ordercur );
                            updateTotal( ordercur, true);
                            adpterOrderDetail.notifyDataSetChanged();
                        }

                    }
                    else
                    {
                        adpterOrderDetail.notifyDataSetChanged();
                    }
                }
            }
            catch ( Exception e )
            {
                DishManager.eventError("Quick Order", "UpdateAsyncTask 2 Encountered " + e.getClass().toString() + ":" + e.getMessage());
            }
            finally
            {
                // Adds back the negated start value; a nonzero remainder means more requests came
                // in during this run.
                count = updateCount.addAndGet( count );
                if ( count != 0 )
                {
                    if ( PrefManager.isDebug() )
                        DishManager.eventInfo( "QuickOrder", "UpdateAsyncTask 3 Counter " + updateCount);
                    // The rerun keeps the busy bar showing and waits 200 ms before querying.
                    TaskHelper.execute( getActivity(), new UpdateAsyncTask( showBusy ),  new Integer[]{200} );
                }
                else
                {
                    if ( pbBusy  != null && showBusy )
                        pbBusy.setVisibility(View.GONE);                    
                }
                // Called after every pass, whether or not a rerun was started.
                checkStartView();
            }
            super.onPostExecute(orders);
        }
    }

    /**
     * Adds a one-unit virtual discount line; its id is the negated sum of
     * DISCOUNT_BY_VALUE_VIRTUAL and id, so each id gives a different line id. The sort key is one
     * below Long.MAX_VALUE, and the order-wide discount and its printed copy are then cleared,
     * leaving this line as the order's discount.
     */
    public void addItemDiscount(Order o, long id, String name, String note, double value)
    {
        OrderDetail d = new OrderDetail(
                -(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL + id)
                , note
                , Double.valueOf( value )
                , System.currentTimeMillis()
        );
        d.setDishName( name );
        d.setItemDiscountNote( name );
        d.setQuantity(1);
        d.setDishSort(9223372036854775806L);
        o.addDetailItemDiscount( d, true, false );

        o.setDiscount( 0 );
        o.setPrintedDiscount( 0);
    }

    /**
     * Same as addItemDiscount but the line id is DISCOUNT_BY_VALUE_VIRTUAL itself, not negated, so
     * every call uses one shared id.
     */
    public void addEberDiscountByValue( Order o, String name, String note, double value )
    {
        OrderDetail d = new OrderDetail(
                OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL
                , note
                , Double.valueOf( value )
                , System.currentTimeMillis()
        );
        d.setDishName( name );
        d.setItemDiscountNote( name );
        d.setQuantity(1);
        d.setDishSort(9223372036854775806L);
        o.addDetailItemDiscount( d, true, false );

        o.setDiscount( 0 );
        o.setPrintedDiscount( 0);
    }

    /**
     * Needs mDialogDishModifier to be set and showing with rows; any exception is printed and the
     * tutorial is skipped.
     */
    class TutModifierTask implements Runnable
    {
        @Override
        public void run()
        {
            try {
                if ( mDialogDishModifier.getListView() != null
                        && mDialogDishModifier.getListView().getChildCount() > 0 )
                {
                    // point the tutorial at the first modifier row on screen
                    int[] location = new int[2];
                    mDialogDishModifier.getListView().getChildAt(0).getLocationOnScreen(location);
                    Rect rect = new Rect();
                    mDialogDishModifier.getListView().getChildAt(0).getGlobalVisibleRect(rect);
                    // Keeps the size of the visible rectangle but moves its corner to the row's
                    // on-screen position, which the tutorial screen receives in the bundle.
                    rect.offsetTo(location[0], location[1]);

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("rect_object_key", rect);
                    bundle.putInt("view_id_key", R.layout.tutorial_fast_food_dish_modifier_item_0);
                    bundle.putInt("text_res_id_key", R.string.tutorial_quick_order_modifier);
                    Intent intent = new Intent(BrowseQuick.this, TutorialActivity.class);
                    intent.putExtras(bundle);
                    // Started with request code 111.
                    startActivityForResult(intent, 111);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing until the browse grid has laid out child views, so the hint has something on
     * screen to point at.
     */
    class CheckTask implements Runnable
    {
        @Override
        public void run() 
        {
            try {
            	if ( gridViewBrowse != null && gridViewBrowse.getChildCount() > 0)
            	{
            		switch ( step )
            		{
            		case 1:
            			showTutCate();
            			break;
            		case 2:
            			showTutDish();
            			break;
            		}
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Runs after a delay in params[0]; search, clear and reset carry results from the background
     * step to onPostExecute.
     */
    class BarcodeAsyncTask extends AsyncTask<Integer, Object, List<PriceDish>>
    {
    	String search = "";
        boolean clear = false;
        String reset = null;
        @Override
        protected List<PriceDish> doInBackground(Integer... params) {
        	// A failed or interrupted sleep is ignored and the lookup still runs.
        	try 
        	{
    			Thread.sleep( params[0] );
    		} 
        	catch (Exception e)
        	{
    		}

        	barCodePending.set( false );
            search = getBarcodeText();
            // With a stored prefix in barCode, the text is not looked up: prefix plus current text
            // goes into reset and onPostExecute writes it back into the field.
            if ( barCode != null )
            {
                reset = barCode + search;
                barCode = null;
                return null;
            }
            
            // From here a lookup is made, so an unmatched code reaches addDishToMenu in
            // onPostExecute.
            clear = true;
            search = search.trim().toUpperCase() ;
            // For an 18-digit code the first four digits and the fifth are parsed as ints, for
            // example a code starting 12345 gives 1234 and 5. The first match is tagged with the
            // full code.
            if ( search.length() == 18 && TextUtils.isDigitsOnly( search ) == true )
            {

                String sCode = search.substring( 0,4 );
                String seatCode = search.substring( 4,5 );
                List<PriceDish> lDish = null;
                if( isQuickAdvanceView ) {
                    lDish = adapterV3Actions.search( Integer.parseInt(sCode), Integer.parseInt(seatCode) );
                } else {
                    lDish = adapterBrowse.search( Integer.parseInt(sCode), Integer.parseInt(seatCode) );
                }

                if ( lDish != null && lDish.isEmpty() == false )
                {
                    PriceDish dish = lDish.get(0);
                    dish.setTag( search );
                    return lDish;
                }
            }
            else if ( search.length() == 13 && TextUtils.isDigitsOnly( search ) == true )
            {
                // A null result falls through to the general barcode search below.
                List<PriceDish> lDish = processBarcodeLen13( search );
                if(lDish != null) {
                    return lDish;
                }
            }

            // Fallback for every other length, and for 18- and 13-digit codes with no match.
            if( isQuickAdvanceView && adapterV3Actions != null ) {
                return adapterV3Actions.searchBarcode( search );
            }
            if( adapterBrowse != null ) {
                return adapterBrowse.searchBarcode( search );
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<PriceDish> lDish) {
            // Only restores the field text; no dish is added.
            if ( reset != null)
            {
                evBarcode.setText( reset );
                return;
            }
            if ( lDish != null  )
            {
                evBarcode.setText("");
                // In the history view a new order is started before the dish is added.
                if ( vType == ViewType.HISTORY )
                {
                    onClickNewOrder( null );
                }
                else
                {
                    if ( adpterOrderDetail.getExistOrder() != null )
                    {
                        Order o = adpterOrderDetail.getExistOrder();
                        // A reopenable existing order gets a dialog asking whether to reopen it or
                        // start a new one, and the scanned dish is not added here.
                        if ( o.canReopen() )
                        {
                            dialogAskForReopenOrNewOrder( o, 0 );
                            return;
                        }
                    }
                }
                // A single match is added directly; several matches are offered for selection.
                if ( lDish.size() == 1 )
                    addDishItem(lDish.get(0), true);
                else
                    selectDishItem( lDish, true );
            }
            else
            {
                if ( clear == true )
                {
                    // An unmatched code is handed to addDishToMenu and the payment state is
                    // cleared, with focus back on the field for the next scan.
                    addDishToMenu( search );
                    evBarcode.setText( "" );
                    clearPayment( true );
                    evBarcode.requestFocus();
                }
                else
                {
                    clearPayment( true );
                    evBarcode.requestFocus();
                }
            }
        }
        
    }

    /**
     * Captures the open order on the UI thread at construction; the background step moves the
     * given detail lines onto a new order.
     */
    class SpiltAsyncTask extends AsyncTask<Integer, Integer, String>
    {
        Order curOrder = null ;
        Order newOrder = null;
        List<OrderDetail> lOrders;
        public SpiltAsyncTask(List<OrderDetail> orders)
        {
            curOrder = adpterOrderDetail.getExistOrder();
            this.lOrders = orders;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // A receipt number that is not positive fails the split with a message and nothing
                // is saved.
                long paymentNo = manager.getNextReceiptNo();
                if ( paymentNo > 0 )
                {
                    newOrder = new Order();
                    newOrder.setReceiptNo(paymentNo);
                    newOrder.setNoPax(curOrder.getNoPax());
                    // The new order keeps the source order's pax count and table values.
                    newOrder.getTable().set(curOrder.getTable());
                    for ( OrderDetail d : lOrders )
                    {
                        // Each moved line takes the new receipt number and is marked dirty so the
                        // save writes it under the new order.
                        d.setReceiptNo( paymentNo );
                        d.setDirty( true );
                        newOrder.addDetail(d, false, false);
                    }
                    newOrder.setDirty( true );
                    manager.saveOrder( newOrder, false);
                }
                else
                {
                    return getString( R.string.msg_spilt_order_has_failed );
                }
            } catch ( Exception e )
            {
                String msg = getString( R.string.msg_spilt_order_exception ) + e.getClass().toString() + ":" + e.getMessage() ;
                DishManager.eventError( "QuickOrder", msg );
                return msg;
            }
            // A null result signals success to onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String msg)
        {
            // Any message is an error; an empty or null one makes the new order current and shows
            // the order view.
            if ( TextUtils.isEmpty( msg ) == false  )
            {
                showMessage(msg);
            } else {
                showMessage( getString(R.string.msg_spilt_order_ok));
                manager.setCurOrder( newOrder );
                adpterOrderDetail.update(newOrder,0);
                adpterOrderDetail.notifyDataSetInvalidated();
                updateView( ViewType.ORDER);
            }
            super.onPostExecute(msg);
        }
    }

    enum BUTTON_TYPE
    {
        SORT , HIDE, CANCEL, MORE, ADD_1, ADD_2 , ADD_3, ADD_4, ADD_5, ADD_6, ADD_7, ADD_8, ADD_9, ADD_10
        , EDIT_WEIGHT, EDIT_AUTO, EDIT_QUANTITY
    }

    /**
     * Callback with the entered code on OK, or a reset request.
     */
    public interface AgentCodeListner{
        void onClickOk(String code);
        void onClickReset();
    }

    /**
     * Limits the watched view to getMaxHeight on each layout pass; it only shrinks the height and
     * never restores it.
     */
    class OnViewGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private View view;

        public OnViewGlobalLayoutListener(View view)
        {
            this.view = view;
        }

        @Override
        public void onGlobalLayout()
        {
            if (view.getHeight() > getMaxHeight())
            {
                view.getLayoutParams().height = getMaxHeight();
            }
        }
    }

}
