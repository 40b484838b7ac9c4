/*
 * Shows one membership's orders in a three-tab pager with All, Today and Search tabs. Each tab is
 * a FragmentMembershipOrder, and the three differ only by an IDENTIFY argument string. onCreate
 * reads the membership id and name from the launch extras and titles the screen with the name. It
 * then builds the pager, so every fragment receives those values in its arguments. The options
 * menu exists only after onCreate, so searchMenuItem stays null until then; the page listener
 * shows that item only on the third tab. A menu action opens the credits screen for the same
 * membership.
 */
package com.welnetia.member.app.order;

import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.welnetia.member.R;
import com.welnetia.member.app.BaseActivity;
import com.welnetia.member.app.adapter.ViewPagerAdapter;
import com.welnetia.member.app.credit.MemberCredits;

public class MembershipOrders extends BaseActivity {

    private static final String TAG = "MembershipOrders";

    /**
     * Extra keys that callers use when starting this activity; onCreate reads the id and name
     * under these keys.
     */
    public static final String MEMBERSHIP_ID = "com.welnetia.member.sdk.manager.order.MembershipOrders.MEMBERSHIP_ID";
    public static final String MEMBERSHIP_NAME = "com.welnetia.member.sdk.manager.order.MembershipOrders.MEMBERSHIP_NAME";

    /**
     * Stays null when the intent carries no extras; otherwise it is set from the extras in
     * onCreate.
     */
    private Long membershipId = null;
    private String membershipName = null;

    private ViewPager viewPager;
    public TabLayout tabLayout;

    /**
     * Assigned in onCreateOptionsMenu, which runs after onCreate, so the page listener must check
     * it for null.
     */
    public MenuItem searchMenuItem;

    private FragmentMembershipOrder fragmentAll;
    private FragmentMembershipOrder fragmentToday;
    private FragmentMembershipOrder fragmentSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_member_orders);

        setupToolbar();
        showBackActionBar();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getLong returns 0 when the key is absent, so a bundle without an id gives 0
            // rather than null.
            membershipId = bundle.getLong(MEMBERSHIP_ID);
            membershipName = bundle.getString(MEMBERSHIP_NAME);

            // With an empty or missing name the activity keeps its default title.
            if(!TextUtils.isEmpty(membershipName)){
                setTitle(membershipName);
            }
        }

        viewPager = findViewById(R.id.viewpager);
        // This must run after the extras are read, because the fragment arguments copy
        // membershipId and membershipName at this point.
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        // The tabs are built from the adapter set in setupViewPager, so the pager must be set up
        // first.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        fragmentAll = new FragmentMembershipOrder();
        Bundle bundleAll = new Bundle();
        // putLong unboxes the Long field, so the id is only put when it was read from the extras.
        if (membershipId != null) {
            bundleAll.putLong("com.welnetia.member.sdk.manager.order.FragmentMembershipOrder.MEMBERSHIP_ID", membershipId);
        }
        bundleAll.putString("com.welnetia.member.sdk.manager.order.FragmentMembershipOrder.MEMBERSHIP_NAME", membershipName);
        // IDENTIFY is the only argument that differs between the three fragments.
        bundleAll.putString("com.welnetia.member.sdk.manager.order.FragmentMembershipOrder.IDENTIFY", "All");
        fragmentAll.setArguments(bundleAll);

        fragmentToday = new FragmentMembershipOrder();
        Bundle bundleToday = new Bundle();
        if (membershipId != null) {
            bundleToday.putLong("com.welnetia.member.sdk.manager.order.FragmentMembershipOrder.MEMBERSHIP_ID", membershipId);
        }
        bundleToday.putString("com.welnetia.member.sdk.manager.order.FragmentMembershipOrder.MEMBERSHIP_NAME", membershipName);
        bundleToday.putString("com.welnetia.member.sdk.manager.order.FragmentMembershipOrder.IDENTIFY", "Today");
        fragmentToday.setArguments(bundleToday);

        fragmentSearch = new FragmentMembershipOrder();
        Bundle bundleSearch = new Bundle();
        if (membershipId != null) {
            bundleSearch.putLong("com.welnetia.member.sdk.manager.order.FragmentMembershipOrder.MEMBERSHIP_ID", membershipId);
        }
        bundleSearch.putString("com.welnetia.member.sdk.manager.order.FragmentMembershipOrder.MEMBERSHIP_NAME", membershipName);
        bundleSearch.putString("com.welnetia.member.sdk.manager.order.FragmentMembershipOrder.IDENTIFY", "SearchMember");
        fragmentSearch.setArguments(bundleSearch);

        // The order of addFragment calls fixes the tab positions: 0 is All, 1 is Today and 2 is
        // Search. The listener below depends on these indices.
        adapter.addFragment(fragmentAll, getString(R.string.txt_all));
        adapter.addFragment(fragmentToday, getString(R.string.txt_today));
        adapter.addFragment(fragmentSearch, getString(R.string.title_search));
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // onPageScrolled reports the leftmost visible page. Dragging from Search toward Today
            // therefore reports 1 and hides the search item as soon as Today starts to show.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // the search action is only shown on the search tab
                if (position == 0 || position == 1) {
                    if (searchMenuItem != null) {
                        searchMenuItem.setVisible(false);
                        // Collapsing on every scroll callback closes an expanded search view, even
                        // while the user stays on the search tab.
                        MenuItemCompat.collapseActionView(searchMenuItem);
                    }
                } else if (position == 2) {
                    if (searchMenuItem != null) {
                        searchMenuItem.setVisible(true);
                        MenuItemCompat.collapseActionView(searchMenuItem);
                    }
                }

                // Any pager scroll brings the tab strip back if it was set to GONE.
                if (tabLayout.getVisibility() == View.GONE) {
                    tabLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.member_orders, menu);

        // findItem returns null if the menu resource has no action_search; the listener's null
        // checks cover that case.
        searchMenuItem = menu.findItem(R.id.action_search);
        // The page listener runs only when the pager scrolls, so the item's start state is set
        // here: shown only on the search tab.
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(viewPager.getCurrentItem() == 2);
        }

        // All three fragments receive the same menu and inflater, so any items they add are
        // present whatever tab is showing.
        if (fragmentAll != null) {
            fragmentAll.onCreateOptionsMenu(menu, getMenuInflater());

        }
        if (fragmentToday != null) {
            fragmentToday.onCreateOptionsMenu(menu, getMenuInflater());
        }

        if (fragmentSearch != null) {
            fragmentSearch.onCreateOptionsMenu(menu, getMenuInflater());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.actionAddCredit) {
            Intent credits = new Intent(this, MemberCredits.class);
            // membershipId is a Long, so Java picks the Serializable overload of putExtra for this
            // extra, not the long one.
            credits.putExtra("com.welnetia.member.sdk.manager.order.MemberCredits.MEMBERSHIP_NAME", membershipName);
            credits.putExtra("com.welnetia.member.sdk.manager.order.MemberCredits.MEMBERSHIP_ID", membershipId);
            startActivity(credits);
            return true;
        }
        // Other items, such as the back arrow set up by showBackActionBar, fall through to
        // BaseActivity.
        return super.onOptionsItemSelected(item);
    }
}
