/*
 * Shows a tutorial overlay inside the host activity's tutorial_content frame. addView inflates the
 * form and wires the next and skip buttons. setLocation then covers a target rectangle with a
 * chosen layout and the next button, and a Location runnable posted 10 ms later places the arrow
 * and message beside it. One shared instance holds the host, root frame, target rect, listeners
 * and a one-shot arrow override, so addView must run before setLocation, and a TutorialListener
 * must be set before setLocation can report viewFail.
 */
package com.peldetia.android.cafe.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.welnetia.sdk.setting.PrefManager;

public class TutorialView implements View.OnClickListener {

	/**
	 * Single shared instance, created on the first getInstance call; all tutorial state lives in
	 * it between steps.
	 */
	private static TutorialView instance = null;

	/**
	 * True from a successful setLocation until removeView finds the arrow and hides the frame.
	 */
	private boolean isVisible;

	public static TutorialView getInstance() {
		if (instance == null)
			instance = new TutorialView();
		return instance;
	}

	public boolean isVisible() {
		return isVisible;
	}

	private Activity hoster;
	private FrameLayout root;

	public void addView(Activity hoster) {
		// A tutorial still showing is hidden before another copy of the form is inflated into the
		// same root.
		if (isVisible)
			removeView();
		this.hoster = hoster;
		root = (FrameLayout) hoster.findViewById(R.id.tutorial_content);

		View.inflate(hoster.getApplicationContext(), R.layout.tutorial_form, root);

		// Giving the root a click listener makes it clickable, so taps outside the two buttons are
		// consumed here and match neither branch of onClick.
		root.setOnClickListener(this);

		Button btnNext = (Button) root.findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);
		Button btnSkip = (Button) root.findViewById(R.id.btn_skip);
		btnSkip.setOnClickListener(this);
	}

	private TutorialListener listener;

	/**
	 * Static flag that finish resets to false; nothing in this class sets it true.
	 */
	public static boolean isViewInstruction = false;

	public void setListener(TutorialListener listener) {
		this.listener = listener;
	}

	public interface TutorialListener {
		public void next();

		public void viewFail();
	}

	private Rect rect;

	/**
	 * Stores a custom arrow drawable for the next Location run, which applies it once and then
	 * resets it to 0.
	 */
	public void setLocation(Rect rect, int layoutResourceId, int msgResourceId, int arrowResourceId) {
		this.mArrowResId = arrowResourceId;
		setLocation(rect, layoutResourceId, msgResourceId);
	}

	public void setLocation(Rect rect, int layoutResourceId, int msgResourceId) {
		int x = rect.left;
		int y = rect.top;
		int width = rect.width();
		int height = rect.height();

		Log.d("setLocation", y + "," + x + "," + width + "," + height);
		// An all-empty rect such as Rect(0,0,0,0) removes the overlay and calls the listener's
		// viewFail.
		if (x <= 0 && y <= 0 && width <= 0 && height <= 0) {

			removeView();
			listener.viewFail();
			return;
		}
		// When not fullscreen, the status bar height is subtracted from the target's top and
		// bottom, e.g. top 300 with a 72 px bar gives y 228; the caller's Rect is changed in place
		// and kept for Location.
		if (!PrefManager.getShowFullscreen(hoster)) {
			int statusBarHeight = 0;

			// If the platform dimen is not found, the height stays 0 and nothing shifts.
			int resourceId = hoster.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = hoster.getResources().getDimensionPixelSize(resourceId);
			}

			y -= statusBarHeight;
			rect.top -= statusBarHeight;
			rect.bottom -= statusBarHeight;
		}
		this.rect = rect;
		ViewStub viewStub = (ViewStub) root.findViewById(R.id.view_next);

		Button btnNext = (Button) root.findViewById(R.id.btn_next);
		TextView tvMsg = (TextView) root.findViewById(R.id.info_msg);
		// A ViewStub inflates only once and then leaves the hierarchy, so view_next is found only
		// on the first setLocation after addView.
		viewStub.setLayoutResource(layoutResourceId);
		viewStub.inflate();

		RelativeLayout.LayoutParams rParams = null;
		rParams = (RelativeLayout.LayoutParams) viewStub.getLayoutParams();
		// The stub and the next button both get the target's position and size, so a tap on the
		// highlighted area lands on btn_next.
		rParams.topMargin = y;
		rParams.leftMargin = x;
		rParams.width = width;
		rParams.height = height;
		viewStub.setLayoutParams(rParams);

		rParams = (RelativeLayout.LayoutParams) btnNext.getLayoutParams();
		rParams.topMargin = y;
		rParams.leftMargin = x;
		rParams.width = width;
		rParams.height = height;
		btnNext.setLayoutParams(rParams);

		tvMsg.setText(msgResourceId);

		root.setVisibility(View.VISIBLE);

		isVisible = true;

		// setup tutorial arrow
		Handler handler = new Handler();
		// The delay lets a layout pass run first, so tvMsg and imgArrow report real sizes in
		// Location instead of 0.
		handler.postDelayed(new Location(), 10);
	}

	public void addTutorialView(Activity hoster, TutorialListener listener, Rect rect, int layoutResourceId,
			int msgResourceId, int arrowResourceId) {
		this.mArrowResId = arrowResourceId;
		addTutorialView(hoster, listener, rect, layoutResourceId, msgResourceId);
	}

	public void addTutorialView(Activity hoster, TutorialListener listener, Rect rect, int layoutResourceId,
			int msgResourceId) {
		addView(hoster);
		setListener(listener);
		setLocation(rect, layoutResourceId, msgResourceId);
	}

	public void removeView() {
		// Does nothing before addView sets root, or when arrow_image is missing; isVisible then
		// keeps its value.
		if (root != null) {
			ImageView arrow = (ImageView) root.findViewById(R.id.arrow_image);
			if (arrow != null) {
				arrow.setBackgroundResource(R.drawable.transparent);
				root.removeView(hoster.findViewById(R.id.instruction_layout));
				root.setVisibility(View.GONE);
				isVisible = false;
			}
		}

	}

	@Override
	public void onClick(View v) {
		// The overlay is removed before next is called, so the listener can show the following
		// step.
		if (v.getId() == R.id.btn_next) {
			removeView();
			listener.next();
		} else if (v.getId() == R.id.btn_skip) {
			// If the check list helper returns true the tutorial stays as it is; otherwise it is
			// removed and finish notifies the skip listener.
			if (TutorialCheckListHelper.showCheckList(hoster, true))
				return;
			removeView();
			finish();
		}
	}

	public void finishOrder() {
		PrefManager.setSetupSteps(hoster, 43);
	}

	public void finish() {
		isViewInstruction = false;
		if (mSkipListener != null)
			mSkipListener.skip();
	}

	/**
	 * 0 means no custom arrow: Location then picks one of four default drawables from the target's
	 * position.
	 */
	private int mArrowResId = 0;

	private class Location implements Runnable {
		public void run() {
			ImageView imgArrow = (ImageView) root.findViewById(R.id.arrow_image);
			TextView tvMsg = (TextView) root.findViewById(R.id.info_msg);
			Button btnSkip = (Button) root.findViewById(R.id.btn_skip);

			DisplayMetrics displaymetrics = new DisplayMetrics();
			hoster.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			int displayHeight = displaymetrics.heightPixels;
			int displayWidth = displaymetrics.widthPixels;

			int x = rect.left;
			int y = rect.top;

			int width = rect.width();
			int height = rect.height();

			int messageWidth = 0;
			int messageHeight = 0;
			if (tvMsg != null) {
				messageWidth = tvMsg.getWidth();
				messageHeight = tvMsg.getHeight();
			}

			RelativeLayout.LayoutParams arrowLayoutParams = (android.widget.RelativeLayout.LayoutParams) imgArrow
					.getLayoutParams();
			RelativeLayout.LayoutParams msgLayoutParams = (android.widget.RelativeLayout.LayoutParams) tvMsg.getLayoutParams();

			// set arrow position base target view
			arrowLayoutParams.leftMargin = x + width / 2 - arrowLayoutParams.width / 2;
			// Arrow and message are centred on the target's centre; e.g. x 100, width 200 and a 40
			// px arrow give arrow leftMargin 180.
			msgLayoutParams.leftMargin = x + width / 2 - messageWidth / 2;
			// The message is clamped to the screen: with display width 1080, message width 600 and
			// target centre 900, left is 600; 600 plus 600 reaches 1080, so it becomes 1080-600-20
			// = 460.
			if (msgLayoutParams.leftMargin < 0) {
				msgLayoutParams.leftMargin = MARGIN;
			} else if (msgLayoutParams.leftMargin + messageWidth >= displayWidth) {
				msgLayoutParams.leftMargin = (displayWidth - messageWidth) - MARGIN;
			}
			arrowLayoutParams.topMargin = y + height;
			// In landscape, arrow and message flip above the target when arrow plus message would
			// pass the screen bottom; the arrow then ends at the target's top and the message sits
			// above it.
			if (displayHeight <= displayWidth
					&& (arrowLayoutParams.topMargin + imgArrow.getHeight() + messageHeight) > displayHeight) {
				// make changes to arrow position
				arrowLayoutParams.topMargin = y - arrowLayoutParams.height;
				msgLayoutParams.topMargin = arrowLayoutParams.topMargin - messageHeight;
				imgArrow.setLayoutParams(arrowLayoutParams);
				tvMsg.setLayoutParams(msgLayoutParams);
				// A target whose left edge is in the left half of the screen gets the left arrow,
				// otherwise the right one.
				if (mArrowResId == 0) {
					// create arrow orientation
					if (x < displayWidth / 2) {
						imgArrow.setBackgroundResource(R.drawable.arrow_down_left);
					} else {
						imgArrow.setBackgroundResource(R.drawable.arrow_down_right);
					}
				}

			} else {
				// Portrait uses the same flip but also counts the skip button's height, so it
				// flips sooner; in landscape this test is false and the below-target placement is
				// used.
				if (displayHeight > displayWidth
						&& (arrowLayoutParams.topMargin + imgArrow.getHeight() + messageHeight + btnSkip.getHeight()) > displayHeight) {
					// make changes to arrow position
					arrowLayoutParams.topMargin = y - arrowLayoutParams.height;
					msgLayoutParams.topMargin = arrowLayoutParams.topMargin - messageHeight;
					imgArrow.setLayoutParams(arrowLayoutParams);
					tvMsg.setLayoutParams(msgLayoutParams);
					if (mArrowResId == 0) {
						// create arrow orientation
						if (x < displayWidth / 2) {
							imgArrow.setBackgroundResource(R.drawable.arrow_down_left);
						} else {
							imgArrow.setBackgroundResource(R.drawable.arrow_down_right);
						}
					}

				} else {
					// message fits below the target
					msgLayoutParams.topMargin = arrowLayoutParams.topMargin + imgArrow.getHeight();
					imgArrow.setLayoutParams(arrowLayoutParams);
					tvMsg.setLayoutParams(msgLayoutParams);
					if (mArrowResId == 0) {
						if (x < displayWidth / 2) {
							imgArrow.setBackgroundResource(R.drawable.arrow_up_left);
						} else {
							imgArrow.setBackgroundResource(R.drawable.arrow_up_right);
						}
					}
				}
			}

			// a custom arrow replaces the default one, once
			if (mArrowResId != 0) {
				// Clearing it means a later setLocation without an arrow argument uses the default
				// drawables again.
				imgArrow.setBackgroundResource(mArrowResId);
				mArrowResId = 0;
			}

			imgArrow.setVisibility(View.VISIBLE);
			tvMsg.setVisibility(View.VISIBLE);
		}
	}

	private SkipTutorialListener mSkipListener;

	public void addSkipTutorialListener(SkipTutorialListener skipListener) {
		this.mSkipListener = skipListener;
	}

	public interface SkipTutorialListener {
		public void skip();
	}

	/**
	 * Raw pixels, not scaled by screen density.
	 */
	private final int MARGIN = 20;

}
