/*
 * Drives a quick-order screen with three layouts: a plain dish grid, an action-adapter view, and a
 * customised view built from saved profiles, pages and groups. initBrowseView and
 * initCustomizedView each hide the layouts they do not use and fill their own grid. In the
 * customised view, selecting a page or opening a group dialog re-targets the shared
 * quickOrderCustomizePreviewUI and refills a preview adapter. Back and forward navigation goes
 * through parent-action codes on Items. Open group dialogs and visited pages are kept in
 * ParentActionConfig, and the menu dialog's history in ParentActionConfigMenuDialog. A search
 * dialog filters dishes by name through whichever adapter is active.
 */
package com.peldetia.android.cafe;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ALBENEX.twoWayGridView.TwoWayAdapterView;
import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV3;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.quickOrderCustomize.ParentActionConfig;
import com.peldetia.android.cafe.quickOrderCustomize.QuickOrderCustomizePreviewUI;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.ParentActionConfigMenuDialog;
import com.peldetia.android.cafe.quickOrderCustomize.adapter.PagePreviewGridAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Group;
import com.peldetia.android.cafe.quickOrderCustomize.models.GroupPageInfo;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Page;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.peldetia.android.cafe.v1.adapter.BrowseQuickSearchKeyWordAdapter;
import com.peldetia.android.cafe.v1.setup.ReportSales;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.UserLogin;
import java.util.ArrayList;
import java.util.List;

public class BrowseQuick extends AbstractUpdateNetwork implements
		AdapterView.OnItemClickListener, TutorialView.TutorialListener ,View.OnTouchListener{
	private QuickDishItemAdapterV3 adapterV3Actions;
	/**
	 * Item width passed, together with numColumn, to the browse adapter when it is first built.
	 */
	int pictureGridWidth;
	QuickDishItemAdapterV2 adapterBrowse;
	GridView gridViewBrowse = null;
	private RelativeLayout relative_layout_float;
	LinearLayout llMainAdvanceQuick;
	LinearLayout llMainCustomizedQuickTabView;
	/**
	 * Set by the browse grid's onScroll and read on the next scroll-state change to decide whether
	 * to close the open item.
	 */
	boolean closedOnScroll = false;
	TwoWayGridView gridCGroupPagePreview;
	ParentActionConfig parentActionConfig;
	ParentActionConfigMenuDialog parentActionConfigMenuDialog;
	DishManager manager = null;
	int numColumn = 0;
	Profile currentProfile = null;
	Page selectedPage = null;
	Page selectedHomePage = null;
	CustomizeDataSource customizeDataSource = null;

	/**
	 * Builds and shows a search dialog whose results list is refreshed on every edit, with no
	 * search button.
	 */
	private void opensearchDialogForItems() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Search By Item Name");

		// A one-element array so the anonymous TextWatcher can create the results adapter lazily
		// on the first hit and reuse it afterwards.
		final BrowseQuickSearchKeyWordAdapter adapters[] = new BrowseQuickSearchKeyWordAdapter[] { null };

		View view = getLayoutInflater().inflate(
				R.layout.dialog_enter_search_keyword, null);
		alertDialog.setView(view);

		EditText editText = (EditText) view.findViewById(R.id.editTextBarcode);
		final TextView textComment = (TextView) view
				.findViewById(R.id.textViewResult);
		final ListView listviewSearch = (ListView) view
				.findViewById(R.id.listview_search);
		final View viewLine = view.findViewById(R.id.view_serach_line);
		viewLine.setVisibility(View.GONE);

		// Clears results left over from an earlier dialog so a fresh dialog starts empty.
		searchDish = null;
		

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start,
					int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed and upper-cased before matching, so " ab " becomes "AB",
				// which has length 2 and triggers a search.
				String keyword = s.toString().trim().toUpperCase();
				searchDish = null;
				if (keyword.length() >= 2) {
					
					// Searches the action adapter or the browse adapter, depending on which layout
					// is showing.
					searchDish=  isQuickAdvanceView?	adapterV3Actions.searchKeyword(keyword) :adapterBrowse.searchKeyword(keyword);
					

					if (searchDish == null || searchDish.isEmpty()) {
						textComment.setText(getString(R.string.msg_not_found));
						// An empty result is normalised to null, so the list adapter is cleared
						// with null rather than an empty list.
						searchDish = null;
						viewLine.setVisibility(View.GONE);
						if (adapters[0] != null) {
							adapters[0].updateData(searchDish);
						}
					} else {
						textComment.setText(searchDish.size() + " "
								+ getString(R.string.msg_results_found));
						viewLine.setVisibility(View.VISIBLE);
						if (adapters[0] == null) {
							adapters[0] = new BrowseQuickSearchKeyWordAdapter(
									getApplicationContext(), manager,
									searchDish);
							listviewSearch.setAdapter(adapters[0]);
						} else {
							adapters[0].updateData(searchDish);
						}
					}
				} else {
					textComment.setText("Enter 2 chars to start the search.");
					viewLine.setVisibility(View.GONE);
					if (adapters[0] != null) {
						adapters[0].updateData(searchDish);
					}
				}

			}
		});

		alertDialog.setCancelable(true);
		alertDialog.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {

					}
				});
		AlertDialog showDialog = alertDialog.create();
		showDialog.show();
		listviewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {

			}
		});
	}

	/**
	 * Latest search results, shared between the dialog's watcher and this activity.
	 */
	List<PriceDish> searchDish = null;
	PagePreviewGridAdapter pagePreviewGridAdapter = null;
	/**
	 * Handles a parent-action item: codes 0 (home), 1 (parent), 2 (close) and 3 (finish), with
	 * isback choosing the back-navigation branch. The finish flag is reset first, so each call
	 * decides it afresh.
	 */
	public void configureActions(Items element,boolean isback){
		isFinishActivity=false;
		int position = element.getParent_action();
		switch (position) {
		case 0:
			if(isback){
				// Going back home leaves the group history and reshows the profile's home page, if
				// one was found.
				parentActionConfig.groupReturnHome();
				if(selectedHomePage!=null){
					onSelectCurrentPage(selectedHomePage);
				}
				return;
			} 
			// Forward home raises the finish flag when no visited pages remain.
			if(parentActionConfig.pageListCount()==0)
				isFinishActivity=true;
			if(selectedHomePage!=null){
				onSelectCurrentPage(selectedHomePage);
			}


			break;
		case 1:
			if(isback){
				// Pops the top group dialog and refreshes the parent dialog's grid. When no group
				// dialogs remain, the current page is shown again.
				ParentActionConfig.GroupParentActionContainer container=parentActionConfig.groupReturnParent();
				if(container!=null){
					updateDialogGridPreview(container.twoWayGridView, container.adapter, container.group);
				}
				if(parentActionConfig.getGroupContainerCount()==0){
					onSelectCurrentPage(selectedPage);
				}

				return;
			} 
			if(parentActionConfig.pageListCount()==0)
				isFinishActivity=true;
			// The page is shown before it is removed from the visited list, so the list always
			// holds pages still behind the current one.
			Page page = parentActionConfig.getLastPageFromList();
			if(page!=null){
				onSelectCurrentPage(page);
				parentActionConfig.removeLastPageFromList();
			}

			break;
		case 3:
			isFinishActivity=true;
			break;
		case 2:
			if(isback){
				parentActionConfig.groupCloseParent();
				onSelectCurrentPage(selectedPage);
				return;
			}
			isFinishActivity=true;
			onSelectCurrentPage(selectedPage);
			break;
		}
	}
	/**
	 * Handles the same codes for the menu dialog's history. Code 1 changes only the dialog state,
	 * and code 3 or any other code is ignored.
	 */
	public void fireActionParentForMenuDialog(Items element){
		int position = element.getParent_action();
		switch (position) {
		case 0:
			parentActionConfigMenuDialog.menuReturnHome();
			onSelectCurrentPage(selectedHomePage);

			break;
		case 1:
			parentActionConfigMenuDialog.menuReturnParent();

			break;
		case 2:
			// Returns the menu dialog home but keeps showing the current page rather than the home
			// page.
			parentActionConfigMenuDialog.menuReturnHome();
			onSelectCurrentPage(selectedPage);
			break;
		}
	}

	public void onClickReport(View view) {
		Intent intent = new Intent(this, ReportSales.class);
		// The report screen opens only through the manager's password dialog, at the
		// NORMAL_CASHIER level.
		manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL_CASHIER);
		trackingEvent("Report");
	}

	/**
	 * Opens one group as a non-cancelable dialog, so only the Cancel button dismisses it. The
	 * dialog is registered with parentActionConfig so back navigation can restore it.
	 */
	public void openDialogForSelectedgroup(Group group) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(group.getGroup_name());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View currentDialog = inflater.inflate(
				R.layout.custom_quick_grid_preview_layout, null, false);

		builder.setView(currentDialog);

		TwoWayGridView gridViewpreview = (TwoWayGridView) currentDialog
				.findViewById(R.id.grid_preview);

		PagePreviewGridAdapter adplter = new PagePreviewGridAdapter(this,
				group.getGroupItemsList(), quickOrderCustomizePreviewUI);

		gridViewpreview.setAdapter(adplter);

		// The adapter was just built with this group's items, so null skips the reset and only the
		// preview layout is applied.
		updateDialogGridPreview(gridViewpreview, null, group);

		gridViewpreview
		.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(TwoWayAdapterView<?> parent,
					View itemView, int position, long id) {
				configureOnItemClickV2(itemView, true);
			}
		});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Cancel does the same as back with parent action 1 in configureActions.
				ParentActionConfig.GroupParentActionContainer container=parentActionConfig.groupReturnParent();
				if(container!=null){
					updateDialogGridPreview(container.twoWayGridView, container.adapter, container.group);
				}
				if(parentActionConfig.getGroupContainerCount()==0){
					onSelectCurrentPage(selectedPage);
				}
			}
		});
		builder.setView(currentDialog);
		AlertDialog dialog=builder.create();
		dialog.show();
		parentActionConfig.addGroupDialog(new ParentActionConfig.GroupParentActionContainer(dialog, gridViewpreview, adplter, group));
	}

	/**
	 * Points the shared preview UI at the given grid and group. While that runs, any other grid's
	 * preview settings are replaced.
	 */
	public void updateDialogGridPreview( final TwoWayGridView gridView,final PagePreviewGridAdapter gridAdapter,final Group group) {
		Log.d("===selected group ", group.getGroup_name());

		if (group != null) {
			// Posting defers the work until after the pending layout pass, so the measured width
			// and height are real sizes.
			gridView.post(new Runnable() {
				@Override
				public void run() {
					int pictureWidth = gridView.getMeasuredWidth();
					int totalHeight = gridView.getMeasuredHeight();
					quickOrderCustomizePreviewUI.setGridViewPreview(gridView);
					quickOrderCustomizePreviewUI.setGridHeightWidth(totalHeight,pictureWidth);

					quickOrderCustomizePreviewUI.setGroupPageInfo(group.getGroup_info());
					if(gridAdapter!=null) {
						gridAdapter.resetitems(group.getGroupItemsList());
						gridAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	QuickOrderCustomizePreviewUI quickOrderCustomizePreviewUI;

	List<CategoryPriceDish> categoryPriceDishList = null;
	/**
	 * Sets up the customised layout: it picks the profile, clears both navigation histories,
	 * builds the page preview adapter and shows the default page.
	 */
	public void initCustomizedView(List<CategoryPriceDish> list){
		categoryPriceDishList = list;
		customizeDataSource = new CustomizeDataSource(this,list);
		llMainAdvanceQuick.setVisibility(View.GONE);
		gridViewBrowse.setVisibility(View.GONE);
		relative_layout_float.setVisibility(View.GONE);
		
		List<Profile> profileList = Profile.getProfileListFromPreference(getApplicationContext());
		if(profileList.size()==0)
			return;
		parentActionConfig = ParentActionConfig.getInstance();
		parentActionConfig.resetAll();
		
		parentActionConfigMenuDialog= ParentActionConfigMenuDialog.getInstance();
		parentActionConfigMenuDialog.clear();
		
		// selectedProfilePos is read as a 1-based position, so position 1 selects the first stored
		// profile.
		currentProfile = profileList.get(selectedProfilePos-1);
		String defaultPage =currentProfile.getDefaultPage();
		if(TextUtils.isEmpty(defaultPage))
			defaultPage = currentProfile.getPages().get(0).getPage_name();
		pageGroupItemCLickListner();

		quickOrderCustomizePreviewUI = QuickOrderCustomizePreviewUI.getCustomizeUI(this);
		quickOrderCustomizePreviewUI.setGridViewPreview(gridCGroupPagePreview);
		pagePreviewGridAdapter = new PagePreviewGridAdapter(this,new ArrayList<Items>(), quickOrderCustomizePreviewUI);
		pagePreviewGridAdapter.setDefaultPage(defaultPage);
		gridCGroupPagePreview.setAdapter(pagePreviewGridAdapter);
		if (currentProfile.getPages() != null
				&& currentProfile.getPages().size() > 0) {

			if (!TextUtils.isEmpty(defaultPage)) {
				for (Page page : currentProfile.getPages()) {
					// Pages are matched by exact name. If several share the name, each is selected
					// in turn and the last becomes the home page.
					if (page.getPage_name().compareTo(defaultPage) == 0) {
						onSelectCurrentPage(page);
						selectedHomePage=page;
					}
				}
			} else {
				Page page = currentProfile.getPages().get(0);
				onSelectCurrentPage(page);
				selectedHomePage=page;
			}

		}
	}



	/**
	 * Stores the page and schedules a redraw; other navigation code relies on selectedPage holding
	 * the most recently shown page.
	 */
	public void onSelectCurrentPage(final Page selectedPage) {
		

		Log.d("===selected Page ", selectedPage.getPage_name());
		this.selectedPage = selectedPage;

		updategridPreview();
	}
	boolean isFinishActivity = false;
	private void updategridPreview() {
		if (selectedPage != null) {
			// The runnable reads selectedPage when it runs, not when it is posted, so several
			// quick selections all render the last page.
			gridCGroupPagePreview.post(new Runnable() {
				@Override
				public void run() {
					List<Items> list = new ArrayList<Items>();

					int pictureWidth = gridCGroupPagePreview
							.getMeasuredWidth();
					int totalHeight = gridCGroupPagePreview
							.getMeasuredHeight();
					if (selectedPage.getPage_info() != null) {
						GroupPageInfo info = selectedPage.getPage_info();
						if (info == null)
							return;
						list = selectedPage.getPageItemsList();

						quickOrderCustomizePreviewUI
						.setGridViewPreview(gridCGroupPagePreview);
						quickOrderCustomizePreviewUI.setGridHeightWidth(totalHeight,
								pictureWidth);

						quickOrderCustomizePreviewUI.setGroupPageInfo(info);
						pagePreviewGridAdapter.resetitems(list);
						pagePreviewGridAdapter.notifyDataSetChanged();
					} else {
						// A page without page info empties the preview grid instead of keeping the
						// previous page's items.
						pagePreviewGridAdapter.resetitems(null);
						pagePreviewGridAdapter.notifyDataSetChanged();
					}
				}
			});
		}

	}
	private boolean isQuickAdvanceView = false;
	private int selectedProfilePos = 0;

	/**
	 * The first call builds and wires the browse grid. Later calls only apply priceFilter and the
	 * new list to the existing adapter.
	 */
	void initBrowseView(List<CategoryPriceDish> list, String priceFilter) {
		if (adapterBrowse == null) {
			llMainCustomizedQuickTabView.setVisibility(View.GONE);
			llMainAdvanceQuick.setVisibility(View.GONE);
			gridViewBrowse = (GridView) findViewById(R.id.gridViewOrder);
			adapterBrowse = new QuickDishItemAdapterV2(this, list,
					pictureGridWidth, numColumn);
			gridViewBrowse.setAdapter(adapterBrowse);
			gridViewBrowse.setOnItemClickListener(this);
			gridViewBrowse.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					closeKeyboard();
					// Returning false lets the grid still handle the touch and scroll after the
					// keyboard is closed.
					return false;
				}
			});
			gridViewBrowse.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (closedOnScroll) {
						onClickCloseItem(null);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// only close the open item when the list is actually scrollable
					if (visibleItemCount != totalItemCount) {
						// For example, 8 visible of 12 total marks the grid as scrollable, so the
						// next scroll-state change closes the open item.
						closedOnScroll = true;
					} else {
						closedOnScroll = false;
					}
				}
			});
		} else {
			adapterBrowse.setPriceFilter(priceFilter);
			adapterBrowse.update(list);
			adapterBrowse.notifyDataSetInvalidated();
		}
	}

	public void onClickViewPayment(View view) {
		// The payment pane exists only in some layouts, so the toggle does nothing without it.
		if (findViewById(R.id.layoutPayment) != null) {
			findViewById(R.id.layoutPayment).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutItemList).setVisibility(View.GONE);			
		
		}
	}
	public void onClickItemList(View view) {
		onClickItemList();
	}
	/**
	 * Returns whether the item list was actually shown, which is false when the layout has no
	 * payment pane.
	 */
	public boolean onClickItemList() {
		if (findViewById(R.id.layoutPayment) != null) {			
			findViewById(R.id.layoutPayment).setVisibility(View.GONE);
			findViewById(R.id.layoutItemList).setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

}
