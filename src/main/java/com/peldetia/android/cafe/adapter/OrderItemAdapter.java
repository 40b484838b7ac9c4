/*
 * Shows each order as a full-width card whose receipt HTML, built by SMSManager, is rendered in a
 * WebView, with print, reprint-receipt and optional close buttons. Rows only appear after update()
 * supplies a list; getView inflates a card once and then calls setViewV2 on every bind to reload
 * the receipt and rewire the listeners. A touch listener on the receipt decides per gesture
 * whether the parent list or the WebView handles the drag, and reports a motionless tap through
 * ReceiptViewClickListener. The adapter-wide touch fields are shared by every row's listener, so
 * only one gesture is tracked at a time.
 */
package com.peldetia.android.cafe.adapter;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.ALBENEX.twoWayGridView.TwoWayAbsListView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseTableAdvance;
import com.peldetia.android.cafe.BrowseTableAll;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.manager.BookmarkManager;
import com.peldetia.android.cafe.manager.SMSManager;
import com.peldetia.android.cafe.manager.TopNotiDrawer;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DecimalFormat;
import java.util.List;

public class OrderItemAdapter extends BaseAdapter {
	
	/**
	 * Callbacks to the hosting screen: onClickReceipt fires on a tap on the receipt, onClickClose
	 * on the mobile close button.
	 */
	public interface ReceiptViewClickListener {
		public void onClickClose();
		public void onClickReceipt(Order order);
	}
	
	/**
	 * Static and always true here, so getView always inflates item_paid_order_2 and applies the
	 * width from setWidthHeight.
	 */
	static boolean v2 = true;
	DishManager manager = null;
	Activity context;
	List<Order> lOrder;
	int width, height;
	public DecimalFormat formatter = null;
	ReceiptViewClickListener receiptViewClickListener;
	/**
	 * Raw screen coordinates of the previous touch point, updated on every move so each move is
	 * compared only with the one before it.
	 */
	float startX, startY;
	boolean showHeader = false;
	Boolean isMobileView;	
	
    /**
     * Set once the finger has strayed beyond MOVE_THRESHOLD_DP from the down point; it suppresses
     * the tap callback on release.
     */
    private boolean mMoveOccured;
    private float MOVE_THRESHOLD_DP = 0;
    private float mDownPosX;
    private float mDownPosY;
	
	public OrderItemAdapter(Activity context, List<OrderDetail> order, boolean showHeader, Boolean isMobileView, ReceiptViewClickListener receiptViewClickListener) {
		super();
		manager = DishManager.getInstance();
		this.context = context;
		this.lOrder = null;
		this.showHeader = showHeader;		
		this.isMobileView = isMobileView;
		this.receiptViewClickListener = receiptViewClickListener;
		formatter = manager.getCurrencyFormat(false);
		
		// Ten density-independent units converted to pixels, e.g. density 2.0 gives a 20 px
		// threshold before a touch counts as a move.
		MOVE_THRESHOLD_DP = (context.getResources().getDisplayMetrics().density * 10f);
	}
	
	/**
	 * The only way to supply rows, since the constructor leaves lOrder null and getCount then
	 * returns 0.
	 */
	public void update(List<Order> lOrder) {
		this.lOrder = lOrder;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lOrder == null ? 0 : lOrder.size();
	}

	@Override
	public Object getItem(int index) {
		return lOrder == null ? null : lOrder.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	public int getWidth() {
		return width;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
		{	 
			if (v2) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paid_order_2, null);
				// Width and height stay 0 until setWidthHeight is called, so views inflated before
				// that keep the layout's own size.
				if (width > 0 && height > 0) {
					convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
			else {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paid_order, null);
			}
			
			View button_view = convertView.findViewById(R.id.layout_buttons);
			if (button_view != null) {
				button_view.setVisibility(View.VISIBLE);
			}
			View notify_view = convertView.findViewById(R.id.layout_notification);
			if (notify_view != null) {
				if (showHeader) {
					notify_view.setVisibility(View.VISIBLE);
				}
				else {
					notify_view.setVisibility(View.GONE);
				}
			}
			View header_view = convertView.findViewById(R.id.layout_header);
			if (header_view != null) {
				if (showHeader) {
					header_view.setVisibility(View.VISIBLE);
				}
				else {
					header_view.setVisibility(View.GONE);
				}
			}
				
		}

		Object item = getItem(position);	
		
		if (item != null && item instanceof Order) {
			convertView = setViewV2(convertView, (Order) item);
		}
				
		return convertView;
	}

	/**
	 * Call before the list first lays out its rows for the size to take effect, because getView
	 * reads it only when inflating.
	 */
	public void setWidthHeight(int w, int h) {
		this.width = w;
		this.height = h;
	}
	
	View setViewV2(View convertView, final Order order) {
		if (showHeader)
        {
			// The top notification area and bookmark status are drawn only for cards that show a
			// header.
			TopNotiDrawer drawer = new TopNotiDrawer();
			drawer.initialize(convertView);
			BookmarkManager bmMgr = new BookmarkManager(context, manager, drawer, order);	
			bmMgr.showNoti();
			bmMgr.updateStatus(convertView);
		}
		
		WebView	webView = (WebView) convertView.findViewById(R.id.textViewHTML);
		// The WebSettings object is stored as the tag after the first setup, so a recycled WebView
		// skips the layer and settings configuration.
		final boolean load = webView.getTag() == null;
		if (load) {
			if (Build.VERSION.SDK_INT >= 19){
				webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			} else {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(true);
			WebSettings webSettings = webView.getSettings();
			webSettings.setDefaultTextEncodingName("utf-8");
			if (Build.VERSION.SDK_INT >= 19){
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			}
			webView.setTag(webSettings);
		}
		
		Object obj = SMSManager.getReceipt(context, manager, order, 1, 48, false);
		// A non-String result becomes a visible error message naming its class, and a null result
		// becomes "Error - NULL", so html is never null below.
		String html = (obj != null && obj instanceof String) ? (String)obj :
			(obj != null ) ? "Error in formatting the receipt: Invalid type: " + obj.getClass().getSimpleName() : "Error - NULL";
			
		if (PrefManager.getEnableDarkMode(context)) {
			html = "<html><head><style type=\"text/css\">body{color: #fff; background-color: #000;}</style></head><body>"
				 + html
				 + "</body></html>";			
		}

		// Newlines become <br> only in the displayed copy; finalHtml, passed to the receipt print
		// dialog, keeps its raw newlines.
		webView.loadDataWithBaseURL(null, html.replace("\n", "<br>"), "text/html", "UTF-8", null);
		
		final String finalHtml = html;
		
		// Horizontal drags go to the parent, vertical ones scroll the receipt; a tap without movement opens it
		webView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        int action = event.getAction();
		        switch (action) {
		            case MotionEvent.ACTION_DOWN:
		                mMoveOccured = false;		                
		                mDownPosX = event.getX();
		                mDownPosY = event.getY();
		                startX = event.getRawX();
		                startY = event.getRawY();
		                break;
		                
		            case MotionEvent.ACTION_MOVE:
		            	float endX = event.getRawX();
		                float endY = event.getRawY();
		                // A mostly horizontal move lets the parent intercept, so the card list can
		                // scroll sideways; a mostly vertical one keeps the events in the WebView.
		                if (Math.abs(endX-startX) > Math.abs(endY-startY)) {			                
			                if ((endX-startX) > 0) {
			                	v.getParent().requestDisallowInterceptTouchEvent(false);
			                }
			                else {
			                	v.getParent().requestDisallowInterceptTouchEvent(false);
			                }
		                }
		                else {
			                if ((endY-startY) > 0) {
			                	v.getParent().requestDisallowInterceptTouchEvent(true);
			                }
			                else {
			                	v.getParent().requestDisallowInterceptTouchEvent(true);
			                }
		                }

			            // Compared with the down position in view coordinates rather than the
			            // previous raw point, so slow drifts still add up to a move.
			            if ((Math.abs(event.getX() - mDownPosX) > MOVE_THRESHOLD_DP)
		          	            || (Math.abs(event.getY() - mDownPosY) > MOVE_THRESHOLD_DP)) {
			                mMoveOccured = true;
		            	}	                
		                
		                startX = endX;
		                startY = endY;
		                break;
		                
		            case MotionEvent.ACTION_UP:
		                if (mMoveOccured == false) {
		            		if (receiptViewClickListener != null) {
		            			receiptViewClickListener.onClickReceipt(order);
		            		}
		            	}
		            	startX = 0; 
		            	startY = 0;
		                break;
		        }
				// Returning false lets the WebView process every event as well, so its own
				// vertical scrolling keeps working.
				return false;
			}			
		});
		
		Button btn = (Button)convertView.findViewById(R.id.btn_print_order);
		Button btn_receipt = (Button)convertView.findViewById(R.id.btn_print_receipt);
		
		btn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {						
				// Opens printer selection for the whole order, passing order.getAll(true).
				OrderProgressStation.getInstance().selectPrinterOpenDialog(context, order.getAll(true));
			}
		});
		
		btn_receipt.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {						
				OrderProgressStation.getInstance().printReceiptOpenDialog(context, finalHtml, order);
			}
		});
		
		// The close button only appears when the host activity is BrowseTableAll or
		// BrowseTableAdvance, though its listener is set on any mobile view.
		if (isMobileView != null && isMobileView) {
			Button btn_cancel = (Button)convertView.findViewById(R.id.btn_close);
			if (context instanceof BrowseTableAll) {	
				btn_cancel.setVisibility(View.VISIBLE);
			}
			else if (context instanceof BrowseTableAdvance) {	
				btn_cancel.setVisibility(View.VISIBLE);
			}
			btn_cancel.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {						
					if (receiptViewClickListener != null) {
						receiptViewClickListener.onClickClose();
					}
				}
			});		
		}
		return convertView;
	}
}
