/*
 * Shows each Order as a fixed-size card holding a WebView that renders the order slip as HTML. The
 * cards sit side by side in a horizontal LinearLayout strip. The host must call setWidthHeight
 * before the cards are drawn, or the cards keep their inflated size. In merge mode each card shows
 * a checkbox whose state is kept in the caller's isAllChecked array and reported through
 * OrderMergeListener. Otherwise a tap reports the position through OrderSelectionListener. One set
 * of gesture fields is shared by all cards, and the touch listener uses it to tell taps from drags
 * and to decide whether the parent may scroll.
 */
package com.peldetia.android.cafe.orderListDisplayDialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.SMSManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.Order;

import java.util.List;

public class OrderListDisplayAdapter extends BaseAdapter {
    private final List<Order> orderList;
    private final Activity activity;

    /**
     * Compared against MERGE to turn on checkbox mode; any other value gives selection mode, where
     * taps go to dialogListener.
     */
    private final String type;
    private static final String SELECTION = "selection";
    private static final String MERGE = "merge";
    private final OrderSelectionListener dialogListener;
    private final OrderMergeListener mergeListener;
    int width;
    int height;
    LinearLayout gridView;
    /**
     * Caller-owned array indexed by adapter position. In merge mode it must hold at least
     * getCount() entries. Both the checkbox listener and the tap handler write into it, so rebuilt
     * views restore the same checked state.
     */
    boolean[] isAllChecked;
    ProgressDialog progressDialog = null;

    private final GroupTable groupTable;

    /**
     * Pixel height forced onto every card's WebView.
     */
    int heightWebView;

    public OrderListDisplayAdapter(GroupTable groupTable, Activity activity, List<Order> orderList,
                                   int mHeightWebView, String type, boolean[] isAllChecked,
                                   OrderSelectionListener dialogListener,
                                   final OrderMergeListener mergeListener) {
        this.groupTable = groupTable;
        this.activity = activity;
        this.orderList = orderList;
        this.heightWebView = mHeightWebView;
        this.type = type;
        this.isAllChecked = isAllChecked;
        this.dialogListener = dialogListener;
        this.mergeListener = mergeListener;

        // Scales 10 dp by screen density; at density 2.0 the threshold is 20 px.
        final float scale = activity.getResources().getDisplayMetrics().density;
        MOVE_THRESHOLD_DP = 10 * scale; // convert to pixels for direct comparison to event location px values.
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so no cards are drawn.
        return (orderList == null) ? 0 : orderList.size();
    }

    @Override
    public Object getItem(int position) {
        return (orderList == null) ? null : orderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stores the card size and the strip that holds the cards; getView applies them only when both
     * sizes are positive and the strip is set.
     */
    public void setWidthHeight(int w, int h, LinearLayout gridView) {
        this.width = w;
        this.height = h;

        this.gridView = gridView;
    }

    public int getWidth() {

        return width;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // A fresh view is inflated on every call and convertView is never reused, so each card's
        // WebView is configured and loaded from scratch.
        View view = layoutInflater.inflate(R.layout.custom_dialog_selection_order_html_view, parent, false);

        if (width > 0 && height > 0 && gridView != null) {
            RelativeLayout.LayoutParams lpParent = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            lpParent.width = width;
            lpParent.height = height;
            view.setLayoutParams(lpParent);


            // The strip is resized once, while the first card is drawn. For example, width 300
            // with 4 orders gives a 1200 px wide strip, so every card fits side by side at the
            // card height.
            if (position == 0) {
                ViewGroup.LayoutParams lp = gridView.getLayoutParams();
                lp.width = width * getCount();
                lp.height = height;
                gridView.setLayoutParams(lp);
            }

        }

        final Object obj = getItem(position);

        if (obj != null) {
            // Items that are not Orders are left as the bare inflated layout.
            if (obj instanceof Order) {
                initOrderSlipHtmlAdvanceView(view, position, (Order) obj);
            }
        }


        return view;
    }

    private void initOrderSlipHtmlAdvanceView(View view, final int position, final Order order) {
        CheckBox layoutMerge;

        final WebView htmlView = (WebView) view.findViewById(R.id.webview);

        layoutMerge = (CheckBox) view.findViewById(R.id.check_order);

        // requestLayout is needed because the height is changed on the existing params object
        // rather than through setLayoutParams.
        htmlView.getLayoutParams().height = heightWebView;
        htmlView.requestLayout();

        // The tag marks a WebView whose settings were already applied, so the same WebView is not
        // set up twice.
        if (htmlView.getTag() == null) {
            htmlView.setHorizontalScrollBarEnabled(false);
            final WebSettings webSettings = htmlView.getSettings();
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setDomStorageEnabled(true);
            // On KitKat and later, TEXT_AUTOSIZING replaces the SINGLE_COLUMN layout chosen above
            // and the view renders on a hardware layer; older versions use a software layer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                htmlView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            } else {

                htmlView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            htmlView.setTag(webSettings);
        }


        DishManager dishManager = DishManager.getInstance();
        // The cast assumes getOrderSlip returns a String here; the slip is built from the order's
        // items without discounts and from its first creation time.
        String html = (String) SMSManager.getOrderSlip(
                activity,
                dishManager,
                order.getAllWithoutDiscountByValueItem(false),
                order.getFirstCreateTime(),
                1,
                48,
                false, false);

        // Plain newlines would collapse in HTML, so each becomes a <br> to keep the slip's line
        // breaks.
        html = html.replace("\n", "<br>");

        htmlView.getSettings().setDefaultTextEncodingName("utf-8");
        htmlView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // Restoring the saved state with setChecked does not count as a press, so the listener
        // below ignores it.
        if (type.compareTo(MERGE) == 0) {
            layoutMerge.setVisibility(View.VISIBLE);
            layoutMerge.setChecked(isAllChecked[position]);
        } else {
            layoutMerge.setVisibility(View.GONE);
        }

        layoutMerge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton layout, boolean isChecked) {

                // isPressed filters out programmatic changes, including the restore above and the
                // toggle done by the tap handler, which reports that change itself. Only a direct
                // touch on the checkbox reaches mergeListener from here.
                if (layout.isPressed()) {
                    if (type.compareTo(MERGE) == 0) {
                        if (mergeListener != null) {
                            mergeListener.onCheckedOrder(position, isChecked);
                            isAllChecked[position] = isChecked;
                        }
                    }
                }
            }
        });

        // Gesture state lives in adapter fields rather than per card, so the code assumes one
        // touch sequence at a time across all cards.
        htmlView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Read action and coordinates in common way
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // getX/getY are kept to measure total travel from the press;
                        // getRawX/getRawY track screen positions for the direction test made at
                        // each step.
                        mMoveOccured = false;
                        mDownPosX = event.getX();
                        mDownPosY = event.getY();
                        startX = event.getRawX();
                        startY = event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        final float x = event.getRawX();
                        final float y = event.getRawY();


                        // A mostly horizontal step lets the parent intercept, so the strip can
                        // scroll sideways. A mostly vertical step keeps the touch in the WebView,
                        // so the slip scrolls. For example, a step of dx 12, dy 3 goes to the
                        // parent.
                        if (Math.abs(x - startX) > Math.abs(y - startY)) {
                            if (x - startX > 0) {
                                //r
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            } else {
                                //l
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        } else {
                            if (y - startY > 0) {
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                        }

                        // Resetting the start point at each step means direction is judged per
                        // step, not from the press point.
                        startX = x;
                        startY = y;

                        // Just skip if we already know that move occurred.
                        if (mMoveOccured) {
                            break;
                        }

                        // Check if there was a move
                        final float upDeltaX = event.getX();
                        final float upDeltaY = event.getY();
                        final float deltaX = Math.abs(upDeltaX - mDownPosX);
                        final float deltaY = Math.abs(upDeltaY - mDownPosY);
                        // Once travel on either axis exceeds the threshold, the gesture is a drag
                        // and ACTION_UP will not treat it as a tap.
                        if (deltaX > MOVE_THRESHOLD_DP || deltaY > MOVE_THRESHOLD_DP) {
                            mMoveOccured = true;
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        startX = 0;
                        startY = 0;
                        // A tap in merge mode toggles the checkbox. Because setChecked is not a
                        // press, the change is reported here and stored in isAllChecked.
                        if (!mMoveOccured) {
                            if (type.compareTo(MERGE) == 0) {
                                if (mergeListener != null) {
                                    if (layoutMerge.isChecked()) {
                                        layoutMerge.setChecked(false);
                                    } else {
                                        layoutMerge.setChecked(true);
                                    }

                                    mergeListener.onCheckedOrder(position, layoutMerge.isChecked());
                                    isAllChecked[position] = layoutMerge.isChecked();
                                }
                            } else {
                                // In selection mode the tap reports the card position instead.
                                if (dialogListener != null) {
                                    dialogListener.onItemClick(position);
                                }
                            }
                        }

                        break;
                    }
                }

                // Returning false leaves the event to the WebView, so its own scrolling still
                // works.
                return false;
            }
        });

        htmlView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView printWebView, String url) {
                // Fires after each card's page load in either mode, so a listener counting loads
                // gets one call per loaded card.
                if (mergeListener != null) {
                    mergeListener.onLoadComplete();
                }
            }
        });
    }

    private float mDownPosX;
    private float mDownPosY;
    private boolean mMoveOccured;
    float startX;
    float startY;
    private float MOVE_THRESHOLD_DP = 0;


}
