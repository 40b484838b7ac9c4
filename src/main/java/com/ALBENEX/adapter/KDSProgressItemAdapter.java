/*
 * Turns a kitchen display's flat list of order lines into groups and binds them to a two-way grid,
 * either as a block-based "pending" view or as rows of a group header followed by its lines.
 * getData buckets order lines by table, receipt or dish and sorts them, and it returns the groups
 * without storing them; update then stores the groups with the display progress and notifies the
 * grid. getCount and getItem lay the stored groups out as cells, and getView fills each cell
 * through setGroupHeader, updateOrderView or the pending card code. Hold-fire state and its fire
 * cut-off times live in static fields set by the constructor and read by the static showProgress
 * and setProgressStatus, so the most recently built adapter decides them for every caller.
 */
package com.ALBENEX.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ALBENEX.KDSDepartment;
import com.ALBENEX.twoWayGridView.TwoWayAbsListView;
import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.ALBENEX.utils.KDSPendingUiDataSource;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseDepartment;
import com.peldetia.android.cafe.data.HoldFireDialog;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation.Mode;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDetailSort;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Per-instance settings are read from PrefManager once, in the constructor, so preference changes
 * take effect only when a new adapter is built.
 */
public class KDSProgressItemAdapter extends BaseAdapter{

	/**
	 * Values of statusProgress: PRIMARY makes showProgress read getStatus, SECONDARY makes it read
	 * getStatusProgress; getData passes false to GroupOrderDetail for PRIMARY and true for
	 * anything else.
	 */
	public static final int PRIMARY_PROGRESS =100;
	public static final int SECONDARY_PROGRESS =101;
	public Mode mode;
    /**
     * Set by update when displayProgress is negative; delivered lines then get a disabled next
     * button and overlay, and group headers show a delivered-count progress bar.
     */
    boolean disableDelivered;
	DishManager manager = null;
	/**
	 * Cells per grid row; getCount and getItem give each expanded group a whole number of rows of
	 * this width, and getView inflates the landscape detail layout when it exceeds one.
	 */
	int numCols = 0;
	int statusProgress;
	/**
	 * Groups currently shown, replaced only by update and null after construction; while null
	 * getCount returns 0 and getItem returns null.
	 */
	public List<GroupOrderDetail> lGroupOrderDetail;
	/**
	 * Reset to true on every update and cleared when displayProgress is above 5, which hides the
	 * next buttons on both lines and headers.
	 */
	boolean enableNext = true;
	/**
	 * Flipped by toggle; when true a group takes a header cell plus one cell per line, when false
	 * the group takes a single cell.
	 */
	boolean expand = true;
	Context context;
	/**
	 * Width and height given to newly inflated pending cards; the layout params are applied only
	 * when height is positive.
	 */
	int width =0;
	/**
	 * Points at whichever view getView bound last, shared by every adapter instance.
	 */
	public static View viewK;
	/**
	 * Chooses between the block layout driven by KDSPendingUiDataSource and the flattened group
	 * grid; setNewPending changes it.
	 */
	boolean isPendingView=true;
	int height=0;
	/**
	 * Height of a pending card's list container, written by the layout listener after that card is
	 * first laid out.
	 */
	int h;
	/**
	 * Stored only while in pending view; the nested list's touch listener calls it, so setGridView
	 * must run before those lists receive touches.
	 */
	TwoWayGridView gridView;
	KDSProgressItemNewPendingListdataAdapter progressItemNewPendingListdata;
	/**
	 * Title view of the pending card bound last, overwritten on each pending bind.
	 */
	public static TextView tvTitle;
	/**
	 * May be null; when set, every notify call hands it the current groups and displayProgress.
	 */
	KDSDepartment queueDisplay;
	String tableReceipt;
	String paxReceipt;
	/**
	 * When true, titles carry a queue number or an agent, and ORDER mode titles use the
	 * configurable template instead of the fixed "order : table / P-pax" form.
	 */
	boolean showQueue;
	/**
	 * Order of lines inside a group, passed to GroupOrderDetail.sort: preference 0 gives
	 * ORDER_SEQUENCE, any other value DISH_SEQUENCE.
	 */
	OrderDetailSort.SORT orderArrange;
	public static int TableNo_Id =R.id.textViewTableNo;
	
	/**
	 * Tag key under which a line's next button keeps a reference to its row view, beside its plain
	 * tag holding the order line.
	 */
	public static int  VIEW_ID = R.id.buttonNext;

	/**
	 * The group list starts null, so the adapter shows nothing until update supplies groups from
	 * getData.
	 */
	public KDSProgressItemAdapter(Context ctx, List<OrderDetail> lOrderDetail, Mode mode, int numCols, int statusProgress,
			KDSDepartment queueDisplay){
		manager = DishManager.getInstance();
		this.context = ctx;
		this.numCols = numCols;
		this.statusProgress = statusProgress;
		lGroupOrderDetail = null;

		this.queueDisplay = queueDisplay;
		tableReceipt = PrefManager.getReceiptTable(ctx);
		paxReceipt = PrefManager.getReceiptPax(ctx);
		showQueue = PrefManager.isShowReceiptOrderNoTop(ctx);
		
		// A positive hold-fire preference turns hold-fire on; a HoldFireDialog is built here only
		// to read the two fire cut-off times into the shared static fields.
		if(PrefManager.getHoldFire(manager.getContext())>0){
			isHoldFire = true;
			HoldFireDialog hfDialog = new HoldFireDialog(manager.getCurrentActivity(), manager.getContext(),false);
			SHOW_FIRE_CUT_OFF_TIME_1 = hfDialog.getFire1Time();
			SHOW_FIRE_CUT_OFF_TIME_2 = hfDialog.getFire2Time(true); 
		}else{
			isHoldFire = false;
			SHOW_FIRE_CUT_OFF_TIME_1 = 0L;
			SHOW_FIRE_CUT_OFF_TIME_2 = 0L;
		}

		// Preference value 0 keeps lines in order sequence; every other value sorts them by dish.
		if( PrefManager.getOrderArrangement(manager.getContext())==0)
		{
			orderArrange = OrderDetailSort.SORT.ORDER_SEQUENCE ;
		}else{
			orderArrange = OrderDetailSort.SORT.DISH_SEQUENCE ;
		}
	}
	
	/**
	 * Shared hold-fire state; the cut-offs are compared with elapsed seconds, and a first cut-off
	 * of 0 turns off the Fire 1/2/3 labels.
	 */
	static boolean isHoldFire = false;
	static long SHOW_FIRE_CUT_OFF_TIME_1 = 0L;
	static long SHOW_FIRE_CUT_OFF_TIME_2 = 0L;
	
	/**
	 * Builds the status label in priority order: an uncancelled line whose hold-fire value is
	 * neither 1 nor 3 shows HOLD (value 0) or FIRE (any other value) on blue; a cancelled line
	 * shows CANCEL in white on black; a cooking line in hold-fire mode shows a fire stage;
	 * anything else shows the short status text.
	 */
	private static void setProgressStatus(OrderDetail od, int status, TextView textViewProgress){
		if(isHoldFire && (od.getHoldFire() !=3) && (od.getHoldFire() !=1) && (od.getStatus() != OrderDetail.STATUS.CANCEL)){
			String msgDisplay ="";
			if(od.getHoldFire()==0){
				msgDisplay = "== HOLD ==";
			}else{
				msgDisplay = "** FIRE **";
			}
			
			if(!TextUtils.isEmpty(msgDisplay)){
				textViewProgress.setText(msgDisplay);
				textViewProgress.setBackgroundColor(Color.parseColor("#3333FF"));
			}
		}else{
			if(od.getStatus() == OrderDetail.STATUS.CANCEL) {

				textViewProgress.setText("-- CANCEL --");
				textViewProgress.setTextColor(Color.WHITE);
				textViewProgress.setBackgroundColor(Color.BLACK);
			} else {

				if(isHoldFire){

					if(SHOW_FIRE_CUT_OFF_TIME_1 > 0l){

						if(status == OrderDetail.STATUS.COOKING){

							// Milliseconds since the line was fired; dividing by 1000 puts it in
							// the same seconds unit as the cut-offs, e.g. cut-offs 300 and 600
							// with 450 s elapsed give "= Fire 2 =" on orange.
							long diff = (System.currentTimeMillis()-od.getFireTime());
							
							if( diff / 1000 < SHOW_FIRE_CUT_OFF_TIME_1 ){
								textViewProgress.setText("= Fire 1 =");
								textViewProgress.setTextColor(Color.WHITE);
								textViewProgress.setBackgroundColor(Color.parseColor("#008000"));
							}else if( diff / 1000 < SHOW_FIRE_CUT_OFF_TIME_2 ){
								textViewProgress.setText("= Fire 2 =");
								textViewProgress.setTextColor(Color.WHITE);
								textViewProgress.setBackgroundColor(Color.parseColor("#FF8C00"));
							}else{
								textViewProgress.setText("= Fire 3 =");
								textViewProgress.setTextColor(Color.WHITE);
								textViewProgress.setBackgroundColor(Color.parseColor("#B22222"));
							}
						} else {

							textViewProgress.setText(OrderDetail.convertStatusToShortString_v2(status));
						}						
					} else {

						// Hold-fire mode always uses the v2 short status text, and plain mode the
						// original one.
						textViewProgress.setText(OrderDetail.convertStatusToShortString_v2(status));
					}					
					
				} else {
					textViewProgress.setText(OrderDetail.convertStatusToShortString(status));
				}
			}
		}
	}
	/**
	 * Fills the status label, progress bar, next button and disabled overlay of one line row. The
	 * row view may be recycled, so styling is reset first; then PRIMARY mode shows the order
	 * status, while SECONDARY mode shows the progress status and also the order status whenever
	 * the two differ.
	 */
	public static void showProgress (Context ctx, View v, OrderDetail order, boolean disableDelivered, int statusProgress)
	{
		TextView textViewProgress = (TextView)v.findViewById(R.id.textViewProgress);
		ImageView buttonNext = (ImageView) v.findViewById(R.id.buttonNext);
		RelativeLayout backgroundlayout = (RelativeLayout)v.findViewById(R.id.layout_info);
		
		// Clears colours, strike-through and the overlay that a recycled row may still carry from
		// the line it showed before.
		textViewProgress.setBackgroundColor(ctx.getResources().getColor(R.color.transparent));
		textViewProgress.setTextColor(ctx.getResources().getColor(R.color.comment_text));
		textViewProgress.setPaintFlags(0);
		final ImageView overlay = (ImageView) v.findViewById(R.id.layoutOrderInnerDisable);
		overlay.setVisibility(View.GONE);
		// Status labels indexed by status code; the array length is the upper bound of a known
		// status.
		String arr[]= ctx.getResources().getStringArray(R.array.order_progress_set_with_refund);
		ProgressBar progress =(ProgressBar)v.findViewById(R.id.progressStatus);

		if(statusProgress == PRIMARY_PROGRESS){
			int status = order.getStatus();
			
			if (progress!=null){
				progress.setMax(5); 
				// The bar runs from 0 to 5 and clamps the status into that range, so status 7
				// shows a full bar and -1 an empty one.
				progress.setProgress(status>5?5:(status<0?0:status));
			}
			// A status outside the label array is shown as unknown, or through the hold-fire
			// label, and the line cannot be advanced.
			if (status >= arr.length || status < 0){
				
				if(isHoldFire){
					
					setProgressStatus(order, status, textViewProgress);
				}else{
					textViewProgress.setText("unknown status("+status+")");
				}                   
				buttonNext.setEnabled(false);
			}else{
				
				if(isHoldFire){
					
					setProgressStatus(order, status, textViewProgress);
				}else{
					textViewProgress.setText(arr[status]);
				}
				
				// With delivered lines disabled, a line at or past DELIVERED cannot be advanced
				// and is greyed by the overlay.
				if(disableDelivered &&(status>=OrderDetail.STATUS.DELIVERED)){
					buttonNext.setEnabled(false);
					overlay.setVisibility(View.VISIBLE);
				}
				else buttonNext.setEnabled(true);
			}
		}else if(statusProgress == SECONDARY_PROGRESS){
			
			// Secondary mode follows the line's progress status, which can differ from its order
			// status.
			int status = order.getStatusProgress(); 
			
			if(backgroundlayout!=null)
			{
				backgroundlayout.setBackgroundColor(ctx.getResources().getColor(R.color.white_v2));
			}
			
			if (progress!=null){
				progress.setMax(5); 
				// A cancelled line shows a full bar whatever its progress status is.
				progress.setProgress((order.getStatus()==OrderDetail.STATUS.CANCEL)?5:(status>5?5:(status<0?0:status)));
				// setProgressTintList exists only from API 21, so older devices keep the default
				// bar colour.
				if(Build.VERSION.SDK_INT >= 21){
					if(order.getStatus() == OrderDetail.STATUS.CANCEL){
						progress.setProgressTintList(ColorStateList.valueOf(ctx.getResources().getColor(R.color.black_v2)));
					}else{
						if(order.getStatus() == OrderDetail.STATUS.PAID)
							progress.setProgressTintList(ColorStateList.valueOf(ctx.getResources().getColor(R.color.purple_v2)));
						else
							progress.setProgressTintList(ColorStateList.valueOf(ctx.getResources().getColor(R.color.green_dark)));
					}
				}
			}
			// Progress status beyond the labels: the text names it as unknown and appends the
			// order status label (or its own unknown marker) after a slash.
			if (status >= arr.length){
				
				if(isHoldFire){
					
					setProgressStatus(order, status, textViewProgress);
				}else{
					
					String msg ="";
					msg = "unknown status("+status+")";
					
					if(order.getStatus() < 0 || order.getStatus() >= arr.length)
						msg = msg + "/" +"unknown status("+order.getStatus()+")";
					else
						msg = msg + "/" + arr[order.getStatus()];
					
					textViewProgress.setText(msg);
				}      
				buttonNext.setEnabled(false);
			}else{
				
				if(isHoldFire){
					
					setProgressStatus(order, status, textViewProgress);	
				}else{
					
					String msg ="";
					msg = arr[status];
					
					// The order status is appended only when it differs, e.g. progress 2 with
					// status 3 reads "arr[2]/arr[3]"; a negative order status reads as waiting for
					// confirmation.
					if(status != order.getStatus())
					{
						if(order.getStatus() < 0){
							msg = msg + "/" + "unknown status(Waiting for Confirmation)";
						}else if(order.getStatus() >= arr.length){
							msg = msg + "/" + "unknown status("+order.getStatus()+")";
						} else {
							msg = msg + "/" + arr[order.getStatus()];
						}						
					}
					
					textViewProgress.setText(msg);
				}
								
				
				// Here the delivered cut-off is the literal progress value 5, compared against the
				// progress status.
				if(disableDelivered &&(status>=5)){
					buttonNext.setEnabled(false);
					overlay.setVisibility(View.VISIBLE);
				}
				else {

					// A cancelled line gets white-on-black, struck-through text, but only in
					// layouts that contain the info background.
					if(order.getStatus() == OrderDetail.STATUS.CANCEL) {

						if(backgroundlayout!=null) {
							textViewProgress.setTextColor(Color.WHITE);
							textViewProgress.setBackgroundColor(Color.BLACK);
							textViewProgress.setPaintFlags(textViewProgress.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
						}
					}
					buttonNext.setEnabled(true);
				}
				
			}
		}
	}
	/**
	 * Picks a header background by group index, cycling through five greys, or five holo colours
	 * when the contrast preference is on; index 7 gives 7 % 5 = 2, grey3. A negative index leaves
	 * a negative remainder, matches no case and falls through to the last colour.
	 */
	public static int getColorResource (Context ctx, int idx)
	{
		if (PrefManager.getProgressContrastColor(ctx))
			return getColorResourceDynamic (idx);

		switch (idx%5){
		case 0: return R.color.grey1_v2;
		case 1: return R.color.grey2_v2;
		case 2: return R.color.grey3_v2;
		case 3: return R.color.grey4_v2;
		case 4: return R.color.grey5_v2;
		}
		return R.color.grey5_v2;
	}
	/**
	 * Same five-way cycle with the high-contrast framework colours, used by getColorResource.
	 */
	static int getColorResourceDynamic (int idx)
	{
		switch (idx%5){
		case 0: return android.R.color.holo_green_light;
		case 1: return android.R.color.holo_orange_light;
		case 2: return android.R.color.holo_purple;
		case 3: return android.R.color.holo_red_light;
		case 4: return android.R.color.holo_blue_dark;
		}

		return android.R.color.holo_blue_dark;
	}
	
	/**
	 * Invalidates only when the mode really changes, because the two modes use different layouts
	 * and cell counts.
	 */
	public void setNewPending(boolean isPendingView){
		if(this.isPendingView !=isPendingView){
			this.isPendingView =isPendingView;
			notifyDataSetInvalidated();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public void setWidth(int width)
	{
		this.width=width;
	}
	
	/**
	 * Flips between expanded and collapsed groups and invalidates so cell counts are rebuilt;
	 * returns the new state.
	 */
	public boolean toggle()
	{
		if (expand)
			expand = false;
		else
			expand = true;
		notifyDataSetInvalidated();
		return expand;
	}
	/**
	 * Parses the argument as an integer and returns the first line, walking groups and then their
	 * lines, whose global id equals it; a non-numeric argument or no groups gives null.
	 */
	public OrderDetail searchGlobalID (String email)
	{
		if (lGroupOrderDetail == null) return null;
		long id = 0;
		try {
			id = Integer.parseInt(email);
		}catch(Exception e){
			return null;
		}
		for (GroupOrderDetail god : lGroupOrderDetail){
			for (OrderDetail od : god.lOrderDetail){
				if (od.getGlobalId() == id)
					return od;
			}
		}
		return null;
	}
	/**
	 * Besides refreshing the grid, keeps the queue display in step with the same groups and
	 * display progress.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (queueDisplay != null)
			queueDisplay.queue(lGroupOrderDetail, displayProgress);
	}
	/**
	 * Same queue push as notifyDataSetChanged, for the invalidate path.
	 */
	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		if (queueDisplay != null)
			queueDisplay.queue(lGroupOrderDetail, displayProgress);
	}
	/**
	 * Stores groups from getData and the progress filter, then derives flags from it: -1 sets
	 * disableDelivered with next buttons shown, 6 clears disableDelivered and hides next buttons,
	 * 0 to 5 clear both.
	 */
	public void update(List<GroupOrderDetail> data, Mode mode, int displayProgress)
	{
		Log.d("update",String.valueOf(data));
		this.lGroupOrderDetail = data;
		this.mode = mode;
		enableNext = true;
		this.displayProgress = displayProgress;
		if(displayProgress < 0){
			disableDelivered = true;
		}else{
			disableDelivered =false;
			if(displayProgress>5)enableNext = false;
		}
		notifyDataSetChanged();
	}
	

	/**
	 * Last progress filter given to update; also handed to the queue display and to each nested
	 * pending list.
	 */
	public int displayProgress;
	/**
	 * Groups lines into GroupOrderDetail objects: optional table filtering, optional bucketing of
	 * child lines under their parent, grouping by a mode-specific key in first-seen order, then
	 * sorting groups and reassigning their index. Returns null, not an empty list, for null or
	 * empty input, and stores nothing itself.
	 */
	public List<GroupOrderDetail> getData(List<OrderDetail> lOrderDetail, Mode mode, long customDept, boolean filterNPTOrder)
	{
		List<GroupOrderDetail> gBook = new ArrayList<GroupOrderDetail>();
		if (lOrderDetail == null || lOrderDetail.isEmpty()) return null;
	
		boolean filterTableAll = false;
		boolean filterNPTOnly = false;
		
		// [NPT] Check and split
		if(customDept == 0){
			List<Long> lCFGID = PrefManager.getCustomDepartmentView(context);
			filterTableAll = BrowseDepartment.isChecked(lCFGID, -1L);
			filterNPTOnly = BrowseDepartment.isChecked(lCFGID, -2L);
		}
		
		// support Group Set
		List<OrderDetail> _lUnGroup;
		HashMap<Long, List<OrderDetail>> _groupSet = null;
		
		// Check for group set.
		if(PrefManager.getKDSGroupSet(context) && mode != null){
			
			_lUnGroup = new ArrayList<OrderDetail>();
			_groupSet = new HashMap<Long, List<OrderDetail>>();
			
			for(OrderDetail d : lOrderDetail){
				
				if(d.getParentGlobalId() > 0){
					
					List<OrderDetail> tList;
					if(_groupSet.containsKey(d.getParentGlobalId())){
						tList = _groupSet.get(d.getParentGlobalId());
					} else {
						tList = new ArrayList<OrderDetail>();	
						_groupSet.put(d.getParentGlobalId(), tList);
					}
					tList.add(d);
				} else {
					
					_lUnGroup.add(d);
				}
			}
		} else {
			
			_lUnGroup = lOrderDetail;
		}
		
		
		// Key-to-group lookup so later lines join an existing group, while gBook keeps groups in
		// the order their first line appeared.
		HashMap<String, GroupOrderDetail> gBookTemp = new HashMap<String, GroupOrderDetail>();
		
		// Two passes over the orders. Pass 0 groups the ungrouped orders and pulls in any
		// group-set children whose parent key matches. Pass 1 walks the group-set children still left
		// after pass 0.
		for(int j =0 ; j < 2; j ++){
			
			List<OrderDetail> lOrderDetailTemp = null;
			
			if(j == 0){ //#1 loop by ungroup list.
				
				lOrderDetailTemp = _lUnGroup;
				
			} else { //#2 loop by group set. (if any)
				
				// iterates the children left in the group set
				if(_groupSet != null){
					lOrderDetailTemp = new ArrayList<OrderDetail>();
					for(List<OrderDetail> tList : _groupSet.values()){
						lOrderDetailTemp.addAll(tList);
					}
					// Clearing after the copy leaves the map empty but not null, so in pass 1 no
					// line is treated as a header and each child is grouped under its own key.
					_groupSet.clear();
				}
			}
			
			// Without group sets there is nothing for pass 1, so the loop ends after pass 0.
			if(lOrderDetailTemp == null) break;
			
		for (OrderDetail od : lOrderDetailTemp){

			// [NPT] Check condition
			boolean accept = true;
			// A line passes if either active flag matches it: flag -1 accepts tables containing
			// "[NPT]" and flag -2 accepts tables without it, so with both on every line passes.
			if(filterTableAll || filterNPTOnly ){
				
				String tableRaw = od.getTableNo();
				accept = false;
				
				if(filterTableAll && tableRaw.contains("[NPT]")){
					accept = true;
				}
				
				if(filterNPTOnly && !tableRaw.contains("[NPT]")){
					accept = true;
				}
			}
			
			if(accept){

				String GlobalID="";
				
				boolean isGroupHeader = false;

				// TABLE key is the table number; hold-fire appends the fire time so each firing
				// forms its own group (table "12" fired at 1000 gives "12:1000"), and a line with
				// a bucket under its initial create time also gets that time appended and becomes
				// a header.
				if(mode == Mode.TABLE){
					GlobalID = od.getTableNo();
					
					if(isHoldFire)
						GlobalID = GlobalID + ":" + Long.toString(od.getFireTime());
					
					if(_groupSet != null){
						if(_groupSet.containsKey(od.getInitialCreateTime())){
							isGroupHeader = true;
							GlobalID = GlobalID +  ":" + Long.toString(od.getInitialCreateTime());
						}
					}
				} else if(mode == Mode.DISH){
					// DISH key joins dish id and price name, e.g. dish 42 priced "Large" gives
					// "42_Large", so different price options of one dish stay apart.
					GlobalID = Long.toString(od.getDishId()); 
					GlobalID = GlobalID + "_" + od.getPriceName();
				} else if(mode == Mode.ORDER){
					// ORDER key is the receipt number, extended the same way as the table key in
					// hold-fire and header cases.
					GlobalID = Long.toString(od.getReceiptNo());
					
					if(isHoldFire)
						GlobalID = GlobalID + ":" + Long.toString(od.getFireTime());
					
					if(_groupSet != null){
						if(_groupSet.containsKey(od.getInitialCreateTime())){
							isGroupHeader = true;
							GlobalID = GlobalID +  ":" + Long.toString(od.getInitialCreateTime());
						}
					}
				}
				
				// A new group's index is its position in gBook at creation; SECONDARY mode passes
				// true to the constructor.
				GroupOrderDetail g = gBookTemp.get(GlobalID);
				if(g == null){
					if(statusProgress == PRIMARY_PROGRESS){
						g = new GroupOrderDetail(od, gBook.size(),false,GlobalID);
					}else{
						g = new GroupOrderDetail(od, gBook.size(),true,GlobalID);
					}
					gBookTemp.put(GlobalID, g);
					gBook.add(g);
				}else{
					g.addOrder(od);
				}
				
				// A header pulls in its bucket's lines and removes the bucket so pass 1 does not
				// add them a second time.
				if(isGroupHeader){ 
					
					if(_groupSet != null){
						
						if(_groupSet.containsKey(od.getInitialCreateTime())){
							
							List<OrderDetail> temp_lOrderDetail = _groupSet.get(od.getInitialCreateTime());
							for(OrderDetail gd : temp_lOrderDetail){
								g.addOrder(gd);
							}
							_groupSet.remove(od.getInitialCreateTime());
						}
					}
				}
			}	
		}
	  }
		
		// #1 sort hold fire data 
		if(isHoldFire ){

			if(mode == Mode.TABLE || mode == Mode.ORDER)
			{	
				int departMode = PrefManager.getDepartmentMode(context);
				if( departMode == PrefManager.MODE_DEPARTMENT.TABLE_ASC || departMode == PrefManager.MODE_DEPARTMENT.ORDER_ASC){
					Collections.sort(gBook, new GroupOrderSortByLastFireTime(true));
				}else{
					Collections.sort(gBook, new GroupOrderSortByLastFireTime(false));
				}
				
				// Indices are reassigned after sorting so header colours follow the order shown on
				// screen.
				for (int i=0; i < gBook.size(); i++){
					(gBook.get(i)).index = i;
					(gBook.get(i)).sort(orderArrange, isHoldFire , SHOW_FIRE_CUT_OFF_TIME_1, SHOW_FIRE_CUT_OFF_TIME_2);
				}
			}
		} else {
			
			// Without hold-fire, TABLE and ORDER groups are ordered by creation time but their
			// lines keep arrival order; DISH groups keep first-seen order and only their lines are
			// sorted.
			if(mode == Mode.TABLE || mode == Mode.ORDER)
			{
				int departMode = PrefManager.getDepartmentMode(context);
				if(departMode == PrefManager.MODE_DEPARTMENT.TABLE_ASC || departMode == PrefManager.MODE_DEPARTMENT.ORDER_ASC){
					Collections.sort(gBook, new GroupOrderSortByCreate(true, isHoldFire));
				}else{
					Collections.sort(gBook, new GroupOrderSortByCreate(false, isHoldFire));
				}
				for (int i=0; i < gBook.size(); i++){
					(gBook.get(i)).index = i;
				}
			} else {
				
				for(GroupOrderDetail gd: gBook){
					gd.sort(orderArrange, isHoldFire , SHOW_FIRE_CUT_OFF_TIME_1, SHOW_FIRE_CUT_OFF_TIME_2);
				}
			}
		}
		
		return gBook;
	}
	/**
	 * Pending view shows the smaller of the block count and the data source's showCount. Expanded
	 * groups need one header cell plus one per line, rounded up to whole rows: with 3 columns and
	 * 4 lines, 5 cells become 6. Collapsed groups take one cell each.
	 */
	@Override
	public int getCount() {
		if (lGroupOrderDetail == null) return 0;
		
		if(isPendingView){
			if(KDSPendingUiDataSource.instance().blockList.size()>=KDSPendingUiDataSource.instance().showCount()){
				return KDSPendingUiDataSource.instance().showCount();
			}else{
				return KDSPendingUiDataSource.instance().blockList.size();
			}
		}else{
			int count = 0;
			for (GroupOrderDetail cc : lGroupOrderDetail){
				if (expand)
				{
					int size = 1 + cc.lOrderDetail.size();
					while (size > 0){
						count += numCols;
						size -= numCols;
					}
				}
				else count++;
			}
			return count;	
		}	
	}
	@Override
	public Object getItem(int position) {
		if (lGroupOrderDetail == null) return null;
		if (expand){
		if(isPendingView){
			// Pending positions are shifted by the shared overlay offset before the data source
			// lookup, matching the block lookup in getView.
			return KDSPendingUiDataSource.instance().orderDetailAt(position+KDSDepartment.positionByOverlay);
		}
		else{
			for (GroupOrderDetail cc : lGroupOrderDetail){
				int size = cc.lOrderDetail.size();
				for (int i=0; i < size + 1; i += numCols){
					if (position < numCols){
						if (i ==0 && position == 0)
							return cc;
						if ((i +position) >size)
							return null;
						return cc.lOrderDetail.get(i+position-1);
					}
					position -= numCols;
				}
			}
			}
		}
		else return lGroupOrderDetail.get(position);
		return null;
	}
	
	/**
	 * Keeps only the second line of a multi-line dish name, so "A\nB" becomes "B"; single-line
	 * names are returned unchanged.
	 */
	private String formatDishName(String dishFull){
		
		String[] sum = dishFull.split("\n"); 
		if(sum.length >= 2){
			dishFull = sum[1];
		}
		
		return dishFull;
	}
	
	/**
	 * Only pending view keeps the grid, since only pending cards contain nested lists that need
	 * it.
	 */
	public void setGridView(TwoWayGridView gridView)
	{
		if(isPendingView){
			this.gridView=gridView;
		}
	}
	public boolean getpendingview()
	{
		return isPendingView;
	}
   public void setheight(int height)
   {
	   this.height=height;
   }

	/**
	 * Inflates the pending card or the portrait or landscape detail row, then fills it according
	 * to the mode and to what getItem returns for the position.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		
		if (v == null){
			if(isPendingView){
				v = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.show_progress_new_pending, null, false);
				if(height>0){
					v.setLayoutParams(new TwoWayAbsListView.LayoutParams(width, height));
				}	
			} else {
				
				if (numCols>1)
					v = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.show_progress_detail_land, null, false);
				else v = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.show_progress_detail, null, false);
			}
		}
		
		KDSProgressItemAdapter.viewK=v;

		Object tag = getItem(position);
		
		if(isPendingView){
			
			// The item at this position is treated as a group; its view tag is cleared here and
			// set back to this card further down once the group reaches delivered.
			GroupOrderDetail god=(GroupOrderDetail) tag;
			
			god.setTag(null);
			
			tvTitle = (TextView) v.findViewById(R.id.textViewTitle);
			TextView tvLabel = (TextView) v.findViewById(R.id.textViewSubTitle);
			TextView tvLabel2 = (TextView) v.findViewById(R.id.textViewSubTitle2);
			LinearLayout llContinueTopTag= (LinearLayout)v.findViewById(R.id.ll_continue_tag);
			LinearLayout llContinueBottomTag= (LinearLayout)v.findViewById(R.id.ll_continue_tag_bottom);
			TextView tvContinueBottomTag= (TextView)v.findViewById(R.id.tv_bottom_tag_continue);
			
			
			RelativeLayout rlFirstGroup= (RelativeLayout)v.findViewById(R.id.show_progree_rr_newpending);
			
			// Blocks are read at position plus the overlay offset: only a group's first block
			// shows the header and card number, later blocks show a continue tag at the top, and a
			// block that is not filled shows one at the bottom.
			KDSPendingUiDataSource.Block currentBlock=KDSPendingUiDataSource.instance().blockList.get(position+KDSDepartment.positionByOverlay);
			
			rlFirstGroup.setVisibility(currentBlock.isFirst?View.VISIBLE:View.GONE);
			llContinueTopTag.setVisibility(currentBlock.isFirst?View.GONE:View.VISIBLE);
			llContinueBottomTag.setVisibility(currentBlock.isFilled?View.GONE:View.VISIBLE);
			tvContinueBottomTag.setVisibility(currentBlock.isFilled?View.INVISIBLE:View.VISIBLE);
			
			List<OrderDetail> lo=KDSPendingUiDataSource.instance().orderItemsAt(KDSDepartment.positionByOverlay+position);

			TextView tableNo=(TextView)v.findViewById(R.id.tableid);
			
			View orderdet=v.findViewById(R.id.show_prog_new_pending_mainrelative);
			
			if(currentBlock.isFirst){
				v.findViewById(R.id.imageViewFirst).setVisibility(View.VISIBLE);
				v.findViewById(R.id.tableid).setVisibility(View.VISIBLE);
			}else{
				v.findViewById(R.id.imageViewFirst).setVisibility(View.GONE);
				v.findViewById(R.id.tableid).setVisibility(View.GONE);
			}
			tableNo.setText(String.valueOf(currentBlock.position + 1));
			
			orderdet.setVisibility(View.VISIBLE);
			
			 orderdet.setBackgroundResource(getColorResource(context, god.index));
			 
			 View layout = v.findViewById(R.id.layoutGroup);
			 layout.setVisibility(View.VISIBLE);
			layout.setBackgroundResource(getColorResource(context, god.index));
			
			// The table source code picks the prefix: "s", "f" and "i" give S-, F- and I-, any
			// other non-empty content gives T- with keywords removed, and empty content gives
			// "POS".
			String tableNoStr;
			if(god.tableInfo.getSource().compareTo("s") == 0)
			{
				tableNoStr = "S-" + god.tableInfo.getContent();
			}else if(god.tableInfo.getSource().compareTo("f") == 0)
			{
				tableNoStr = "F-" + god.tableInfo.getContent();
			}else if(god.tableInfo.getSource().compareTo("i") == 0)
			{
				tableNoStr = "I-" + god.tableInfo.getContent();
			}else if (!TextUtils.isEmpty(god.tableInfo.getContent())){
				tableNoStr = "T-" + TableInfo.removeKeywords(god.tableInfo.getContent());
			} else {
				tableNoStr = "POS";
			}
			
			// Table mode fills the configurable template; the queue number and the agent are
			// mutually exclusive, the agent winning when one is set.
			if(mode == Mode.TABLE){
				
				String queue = "";
				String agent = "";
				String paxstr = "";
				if(showQueue){
					if(TextUtils.isEmpty(god.agent)){
						queue ="Q:" +manager.formatQueueNo(god.orderNo);
					}else{
						agent = "A:" + god.agent;
					}
				}
				
				if(god != null){
					paxstr = "P-" + god.pax;
				}
				String title = PrefManager.getKDSProgressTitleTable(context);
				
				title = getTitleTemplate(title, tableNoStr, "", paxstr, queue, agent);
				
				   
				tvTitle.setText(title);
				v.setTag(god);
				tvTitle.setTag(god);
				god.setPosition(position);
				showCreatedTime(tvLabel, god.createdOn);
				
				String unit = context.getString(R.string.dishes_text, Integer.toString(god.totalCount));
				tvLabel2.setText(unit+"("+manager.formatPrice(god.getTotalPrice(manager), false)+")");
				
			} else if(mode == Mode.ORDER){
				
				// Order mode with queue display shows the table note for tables whose number
				// contains the special order marker, and the order template otherwise.
				if(showQueue){
					TableInfo ti = god.tableInfo;
					if( ti != null && ti.getTableNo().contains(Order.TABLE_FOR_BOTTY)){
						tvTitle.setText(ti.getTableNote());
					} else {
						String queue = "";
						String agent = "";
						String paxstr = "";
						if(TextUtils.isEmpty(god.agent)){
							queue ="Q:" +manager.formatQueueNo(god.orderNo);
						}else{
							agent = "A:" + god.agent;
						}
						if(god != null){
							paxstr = "P-" + god.pax;
						}
						String order = DishManager.formatOrderNo(god.orderNo);
						String title = PrefManager.getKDSProgressTitleOrder(context);
						title = getTitleTemplate(title, tableNoStr, order, paxstr, queue, agent);
						tvTitle.setText(title);
						v.setTag(god);
						tvTitle.setTag(god);
					}
				} else {
					v.setTag(god);
					tvTitle.setTag(god);
					tvTitle.setText(DishManager.formatOrderNo(god.orderNo)+" : "+tableNoStr + " / P-" + god.pax);
				}
				
				showCreatedTime(tvLabel, god.createdOn);
				
				String unit = context.getString(R.string.dishes_text, Integer.toString(god.totalCount));
				tvLabel2.setText(unit+"("+manager.formatPrice(god.getTotalPrice(manager), false)+")");		
			} else {
				
				// Dish mode titles read "count x name", e.g. "3 x Soup", falling back to "Unknown"
				// when the group has no dish name.
				String productName = null;
				if(this.manager.getDish(god.dishId) != null){
					productName = god.dishName;
				}
				
				 if(TextUtils.isEmpty(productName)){
					if(!TextUtils.isEmpty(god.dishName)){
						productName = (god.dishName) ;
					}else{
						productName = "Unknown";
					}
				 }
				 String title = Integer.toString(god.totalCount)+" x "+formatDishName(productName);
				
				tvTitle.setText(title);
				tvLabel2.setText("");
				v.setTag(god);
				tvTitle.setTag(god);

				if (TextUtils.isEmpty(god.getPriceName(	))){
					tvLabel.setText(manager.formatPrice(god.getPriceValue(), false));
				} else {
					tvLabel.setText(god.getPriceName() + "("+manager.formatPrice(god.getPriceValue(), false)+")");
				}
			}
			// The bar counts delivered lines, e.g. 5 lines with 2 pending show 3 of 5, coloured
			// red for cancelled, purple for paid and dark green otherwise.
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressStatuMain);
			if(disableDelivered){
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(god.totalCount);
				progressBar.setProgress(god.totalCount-god.pendingItem);
				
				if(Build.VERSION.SDK_INT >= 21){
					if(god.status == OrderDetail.STATUS.CANCEL){
						progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_v2)));
					}else{
						if(god.status == OrderDetail.STATUS.PAID)
							progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_v2)));
						else
							progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_dark)));
					}
				}
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}
			ListView listView=  (ListView) v.findViewById(R.id.show_progress_pending_listview);
			
			
			
			// Each bind builds a new nested adapter over this block's lines only.
			progressItemNewPendingListdata=new KDSProgressItemNewPendingListdataAdapter(lo, context, mode, statusProgress, displayProgress,god);
			
			
			// Stops the outer grid from taking the gesture so the nested list can scroll;
			// returning false lets the list still handle the event itself.
			listView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gridView.requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
			
			
			
			listView.setAdapter(progressItemNewPendingListdata);
			
			final LinearLayout linearLayout=(LinearLayout)v.findViewById(R.id.show_progress_new_pending_ll_parent_listview);
			// The listener removes itself after the first layout pass and records the container
			// height in h.
			ViewTreeObserver vto = linearLayout.getViewTreeObserver(); 
			if(vto.isAlive()){
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			        @Override
			        public void onGlobalLayout() {
			        	linearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			            int linearParentWidth = linearLayout.getWidth();
			            h=linearLayout.getHeight();
			        }
			});}

			
			
			if(god.status >= OrderDetail.STATUS.DELIVERED ) god.setTag(v);
			v.setTag(god);
			tvTitle.setTag(god);
			
			// Dark mode forces black header text.
			if (PrefManager.getEnableDarkMode(context)) {
				tvLabel.setTextColor(context.getResources().getColor(R.color.black));
				tvLabel2.setTextColor(context.getResources().getColor(R.color.black));
				tvTitle.setTextColor(context.getResources().getColor(R.color.black));
			}
		}
		else{
				
			// Padding cells from getItem hide both layouts and are tagged "empty" so click
			// handling can tell them apart.
			if (tag == null){
				
					v.findViewById(R.id.layoutGroup).setVisibility(View.GONE);
					v.findViewById(R.id.layoutOrder).setVisibility(View.INVISIBLE);
					v.setTag("empty");
				
				
			}
		else if (tag instanceof OrderDetail){
			OrderDetail od = (OrderDetail)tag;
		
			updateOrderView(v, od);
			v.setTag(od);
		}else if (tag instanceof GroupOrderDetail){
			GroupOrderDetail gOrder = (GroupOrderDetail)tag;
			setGroupHeader (gOrder, v);
			v.setTag(gOrder);
		}
		}
		return v;
	}
	/**
	 * Fills one line row: comment, starred mark, sync icon, dish or table label, quantity, status
	 * and next button.
	 */
	public void updateOrderView (View v, final OrderDetail od)
	{
		v.findViewById(R.id.layoutGroup).setVisibility(View.GONE);
		v.findViewById(R.id.layoutOrder).setVisibility(View.VISIBLE);
		TextView tvOption = (TextView)v.findViewById(R.id.textViewSub);


		if (od.getLabel() ==OrderDetail.LABEL.STARRED){		
			v.findViewById(R.id.imageViewStarred).setVisibility(View.VISIBLE);
		} 
		else{
			v.findViewById(R.id.imageViewStarred).setVisibility(View.GONE);
		}

		// In dish mode the line's own name is put before the comment when, after formatDishName,
		// it differs from the catalog dish name.
		String comment = od.getComment(true,false);
		if(mode == Mode.DISH){
			
			Dish _catalogDish = this.manager.getDish(od.getDishId());
			if(_catalogDish != null){
				
				String ods = od.getDishName();
				if(ods != null){
				
					ods = formatDishName(ods);
					
					String cds = _catalogDish.getName();
					cds = formatDishName(cds);
					
					if(cds.compareTo(ods) != 0){
						comment = ods + " " + comment;
					}
				}
			}
		}
		
		// The landscape layout keeps the comment's space with INVISIBLE, while the portrait path
		// through showComment collapses it with GONE.
		if (numCols > 1){
			TextView tv = (TextView) v.findViewById(R.id.textViewComment);
			if (TextUtils.isEmpty(comment)){
				tv.setVisibility( View.INVISIBLE);
				tv.setText("");
			}
			else {
				tv.setVisibility( View.VISIBLE);
				tv.setText(comment);
			}
		}
		else showComment(v, comment);
			// In client mode the sync icon shows the syncing image until the line has a non-zero
			// sync time, then hides.
			ImageView iva=(ImageView)v.findViewById(R.id.imageViewSync);

			// Same table source prefixes as the headers but with a colon, falling back to the
			// queue number when there is no table content.
			TableInfo ti = new TableInfo();
			ti.set(od.getTableNo());		
			String tableNoStr;
			if(ti.getSource().compareTo("s") == 0)
			{
				tableNoStr = "S:" + ti.getContent();
			}else if(ti.getSource().compareTo("f") == 0)
			{
				tableNoStr = "F:" + ti.getContent();
			}else if(ti.getSource().compareTo("i") == 0)
			{
				tableNoStr = "I:" + ti.getContent();
			}else if (!TextUtils.isEmpty(ti.getContent())){
				tableNoStr = "T:" + TableInfo.removeKeywords(ti.getContent());
			} else {
				tableNoStr = "Q:" + od.getQueue(manager);
			}
			
			
			
			if(PrefManager.isClient()){
				iva.setVisibility(View.VISIBLE);
				if(od.getSyncTime()!= 0 ){	
					iva.setVisibility(View.GONE);	
				}else{	
					iva.setImageResource(R.drawable.syncing);
				}
				
			}				
			else 
				iva.setVisibility(View.GONE);
			
			// Table and order modes show the dish name, then the catalog name, then a not-found
			// message, plus the price; dish mode shows where the line belongs and puts its
			// creation time in the price field.
			if(mode == Mode.TABLE || mode == Mode.ORDER){
				
				String name = od.getDishName();
				if(!TextUtils.isEmpty(name)){
					tvOption.setText(" " + formatDishName(name));
				}else {
					Dish d = manager.getDish(od.getDishId());
					if(d != null)
						tvOption.setText(" " + formatDishName(d.getName()));
					else tvOption.setText(context.getString(R.string.error_dish_not_found)+" ");
				}
				showPrice(v, od);
				
			} else {
				
				tvOption.setText(tableNoStr);
				TextView time = (TextView) v.findViewById(R.id.textPiceName);
				showCreatedTime(time, od.getInitialCreateTime());
			}
		TextView tvQty = (TextView)v.findViewById(R.id.textShowQty);
		String sQty = Integer.toString(od.getQuantity());
		// Child lines of a group set get a plus sign, e.g. "[+1]", except in dish mode.
		if(mode != Mode.DISH && od.getParentGlobalId() > 0){
			sQty = "+"+sQty;
		} // indicate x+1
		
		tvQty.setText("[" + sQty+"]");
		tvQty.setTag(od);
		// Status is drawn before the cancel styling so the strike-through below is applied last;
		// non-cancelled lines clear it because rows are recycled.
		showProgress(context, v, od, disableDelivered, statusProgress);
		ImageView next = (ImageView)v.findViewById(R.id.buttonNext);
		if(od.getStatus() == OrderDetail.STATUS.CANCEL){

			tvOption.setPaintFlags(tvOption.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
			tvQty.setPaintFlags(tvQty.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
		}else{
			tvOption.setPaintFlags(0);
			tvQty.setPaintFlags(0);
		}
		// The next button carries the line and, under VIEW_ID, its row view, so its click handler
		// can reach both.
		if (enableNext){
			next.setVisibility(View.VISIBLE);
			next.setTag(od);
			next.setTag(VIEW_ID, v);
		
			next.setBackgroundResource(R.drawable.button_next);
		}
		else next.setVisibility(View.INVISIBLE);


	}
	


	/**
	 * Fills a group header cell of the expanded grid with the same title, subtitle and progress
	 * rules as the pending card, plus a next button tagged with the group.
	 */
	void setGroupHeader (GroupOrderDetail from, View v)
	{
		View layout = v.findViewById(R.id.layoutGroup);
		v.findViewById(R.id.layoutOrder).setVisibility(View.GONE);

		TextView tvTitle = (TextView) v.findViewById(R.id.textViewTitle);
		TextView tvLabel = (TextView) v.findViewById(R.id.textViewSubTitle);
		TextView tvLabel2 = (TextView) v.findViewById(R.id.textViewSubTitle2);
	
		layout.setVisibility(View.VISIBLE);
		layout.setBackgroundResource(getColorResource(context, from.index));
		
		String tableNoStr;
		
		if(from.tableInfo.getSource().compareTo("s") == 0)
		{
			tableNoStr = "S-" + from.tableInfo.getContent();
		}else if(from.tableInfo.getSource().compareTo("f") == 0)
		{
			tableNoStr = "F-" + from.tableInfo.getContent();
		}else if(from.tableInfo.getSource().compareTo("i") == 0)
		{
			tableNoStr = "I-" + from.tableInfo.getContent();
		}else if (!TextUtils.isEmpty(from.tableInfo.getContent())){
			tableNoStr = "T-" + TableInfo.removeKeywords(from.tableInfo.getContent());
		} else {
			tableNoStr = "POS";
		}
		
		if(mode == Mode.TABLE){
			 
			String queue = "";
			String agent = "";
			String paxstr = "";
			if(showQueue){
				if(TextUtils.isEmpty(from.agent)){
					queue ="Q:" +manager.formatQueueNo(from.orderNo);
				}else{
					agent = "A:" + from.agent;
				}
			}
			
			if(from != null){
				paxstr = "P-" + from.pax;
			}
			String title = PrefManager.getKDSProgressTitleTable(context);
			title = getTitleTemplate(title,tableNoStr, "", paxstr,queue, agent);
			tvTitle.setText(title);
			showCreatedTime(tvLabel, from.createdOn);
			
			String unit = context.getString(R.string.dishes_text, Integer.toString(from.totalCount));
			tvLabel2.setText(unit+"("+manager.formatPrice(from.getTotalPrice(manager), false)+")");
			
		} else if(mode == Mode.ORDER){
		
			if(showQueue){
				TableInfo ti = from.tableInfo;
				if( ti != null && ti.getTableNo().contains(Order.TABLE_FOR_BOTTY)){
					tvTitle.setText(ti.getTableNote());
				} else {
					String queue = "";
					String agent = "";
					String paxstr = "";
					if(TextUtils.isEmpty(from.agent)){
						queue = "Q:" + manager.formatQueueNo(from.orderNo);
					}else{
						agent ="A:" +from.agent;
					}
					
					if(from != null){
						paxstr = "P-" + from.pax;
					}
					String order = DishManager.formatOrderNo(from.orderNo);
					String title = PrefManager.getKDSProgressTitleOrder(context);
					title = getTitleTemplate(title, tableNoStr, order, paxstr, queue,agent);
					tvTitle.setText(title);
				}
			} else { 
				tvTitle.setText(DishManager.formatOrderNo(from.orderNo)+" : "+tableNoStr + " / P-" + from.pax);
			}	
			
			showCreatedTime(tvLabel, from.createdOn);
			
			String unit = context.getString(R.string.dishes_text, Integer.toString(from.totalCount));
			tvLabel2.setText(unit+"("+manager.formatPrice(from.getTotalPrice(manager), false)+")");

		} else {
			
			String productName = null;
			if(this.manager.getDish(from.dishId) != null){
				productName = from.dishName;
			}
			
			 if(TextUtils.isEmpty(  productName)){
				if(!TextUtils.isEmpty(from.dishName)){
					productName = (from.dishName) ;
				}else{
					productName = "Unknown";
				}
			 }
			 String title = Integer.toString(from.totalCount)+" x "+formatDishName(productName);
			 
			tvTitle.setText(title);
			tvLabel2.setText("");
		
			
			if (TextUtils.isEmpty(from.getPriceName(	))){
				tvLabel.setText(manager.formatPrice(from.getPriceValue(), false));
			} else {
				tvLabel.setText(from.getPriceName() + "("+manager.formatPrice(from.getPriceValue(), false)+")");
			}
		}
		ImageView next = (ImageView)v.findViewById(R.id.buttonMainNext);
		if (enableNext){
			next.setVisibility(View.VISIBLE);
			next.setBackgroundResource(R.drawable.button_next);
			next.setEnabled(true);
			next.setTag(from);
		}
		else next.setVisibility(View.INVISIBLE);
	
		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressStatuMain);
		if(disableDelivered){
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(from.totalCount);
			progressBar.setProgress(from.totalCount-from.pendingItem);
		
			if(Build.VERSION.SDK_INT >= 21){
				if(from.status == OrderDetail.STATUS.CANCEL){
					progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_v2)));
				}else{
					if(from.status == OrderDetail.STATUS.PAID)
						progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_v2)));
					else
						progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_dark)));
				}
			}
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Replaces each placeholder (#ORDER#, #PAX#, #QUEUE#, #AGENT#, #TABLE#) with its value, or
	 * removes it when the value is empty; "#TABLE# #PAX#" with "T-5" and "P-4" gives "T-5 P-4".
	 */
	public static String getTitleTemplate(String title,String tableNoStr , String order, String pax, String queue, String agent){
		
		
		if(!TextUtils.isEmpty(order))
			title = title.replace("#ORDER#", order);
		else title = title.replace("#ORDER#", "");
		
		if(!TextUtils.isEmpty(pax))
			title = title.replace("#PAX#", pax);
		else title = title.replace("#PAX#", "");
		
		if(!TextUtils.isEmpty(queue))
			title = title.replace("#QUEUE#", queue);
		else title = title.replace("#QUEUE#", "");
		
		if(!TextUtils.isEmpty(agent))
			title = title.replace("#AGENT#", agent);
		else title = title.replace("#AGENT#", "");
		
		if(!TextUtils.isEmpty(tableNoStr))
			title = title.replace("#TABLE#", tableNoStr);
		else title = title.replace("#TABLE#", "");
		
		return title;
	}	
	/**
	 * Formats the time relative to now at minute resolution in abbreviated form and inserts it
	 * into the created-at string resource.
	 */
	void showCreatedTime (TextView tv, long time)
	{	CharSequence text = DateUtils.getRelativeTimeSpanString(time,
			System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
			DateUtils.FORMAT_ABBREV_RELATIVE);

		tv.setText(context.getString(R.string.created_text, (String)text));
	}
	/**
	 * Collapses the comment view when there is no comment, so the portrait row shrinks.
	 */
	void showComment (View v, String comment)
	{
	TextView tv = (TextView) v.findViewById(R.id.textViewComment);
	if (TextUtils.isEmpty(comment))
		tv.setVisibility( View.GONE);
	else {
		tv.setVisibility( View.VISIBLE);
		tv.setText(comment);
	}
	}
	/**
	 * Shows the price alone, or the price name followed by the price in brackets.
	 */
	void showPrice (View v, OrderDetail od)
	{
	TextView tvPrice = (TextView)v.findViewById(R.id.textPiceName);
	
	if (TextUtils.isEmpty(od.getPriceName())){
		tvPrice.setText(manager.formatPrice(od.getPriceValue(), false));
	}
	else {
		tvPrice.setText(od.getPriceName() + "("+manager.formatPrice(od.getPriceValue(), false)+")");
	}
	}
	/**
	 * Orders groups by last fire time in hold-fire mode, otherwise by creation time, ascending or
	 * descending; getData builds it only on its non-hold-fire path.
	 */
	public class GroupOrderSortByCreate implements Comparator<GroupOrderDetail> {
		boolean asc;
		boolean holdFire;
		public GroupOrderSortByCreate(boolean asc, boolean holdFire){
			this.asc = asc;
			this.holdFire = holdFire;
		}
		@Override
		public int compare(GroupOrderDetail lhs, GroupOrderDetail rhs) {
			Long v1= null,v2 = null;
			if(this.holdFire){
				
				v1 = new Long(lhs.lastFireTime);
				v2 = new Long(rhs.lastFireTime);
			} else {
				
				v1 = new Long(lhs.createdOn);
				v2 = new Long(rhs.createdOn);
			}
			
			if(asc)
				return v1.compareTo(v2);
			return v2.compareTo(v1);
		}}
	
	/**
	 * Orders groups by last fire time and breaks ties by creation time, so two groups fired
	 * together keep creation order, earlier first when ascending.
	 */
	public class GroupOrderSortByLastFireTime implements Comparator<GroupOrderDetail> {
		
		boolean asc;
		public GroupOrderSortByLastFireTime(boolean asc){
			this.asc = asc;
		}
		@Override
		public int compare(GroupOrderDetail lhs, GroupOrderDetail rhs) {
			
			long v1 = 0L, v2 = 0L;
			
			if(lhs.lastFireTime == rhs.lastFireTime){ // same
				v1 = lhs.createdOn;
				v2 = rhs.createdOn;
			} else {
				v1 = lhs.lastFireTime;
				v2 = rhs.lastFireTime;
			}
			
			if(asc)
				return new Long(v1).compareTo(new Long(v2));
			return new Long(v2).compareTo(new Long(v1));
		}
	}	
}
