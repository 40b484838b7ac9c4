/*
 * Builds an activity's whole content around a navigation drawer. It sets a fixed drawer screen as
 * the content view, inflates the caller's layout into its stub, fills the drawer list from the
 * given adapter, and reports taps on list rows to the listener by position. The hosting activity
 * must forward its options-item, post-create and configuration-change callbacks to the matching
 * methods here so the action-bar toggle stays in step with the drawer. The constructor replaces
 * any earlier content view, so it belongs at the start of the activity's setup.
 */
package com.peldetia.android.cafe.setup;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.peldetia.android.R;

public class Drawer{
    /*variable*/
    private Activity hoster;
    private DrawerLayout drawerLayout;
    private ListView drawer;
    private ActionBarDrawerToggle toggle;

    /**
     * Receives row positions from the drawer list; it is called without a null check, so a null
     * listener throws on the first tap.
     */
    ItemClickDrawerListener listener;
    /*if on the list in the drawer is click will trigger this interface*/
    public interface ItemClickDrawerListener {
        void OnDrawerClickListener(int position);
    }

    /*constructor*/

    public Drawer(Activity hoster, int customView, BaseAdapter adapter, ItemClickDrawerListener listener) {
        this.hoster = hoster;
        this.listener = listener;

        //setup the view
        hoster.setContentView(R.layout.setup_drawer);
        // The stub can be found only after setContentView above; inflate swaps it for the caller's
        // layout inside the drawer screen.
        ViewStub stub = (ViewStub) hoster.findViewById(R.id.layout_stub);
        stub.setLayoutResource(customView);
        stub.inflate();

        drawerLayout = (DrawerLayout) hoster.findViewById(R.id.settup_username_drawerlayout);
        drawer = (ListView) hoster.findViewById(R.id.setup_username_drawer);
        drawer.setAdapter(adapter);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        toggle = new ActionBarDrawerToggle(hoster,drawerLayout,
                R.string.openmenu, /* "open drawer" description for accessibility */
                R.string.closemenu /* "close drawer" description for accessibility */
        ) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the soft keyboard each time the drawer finishes opening, so it does not
                // cover the list.
                hideSoftKeyboard();

            }
        };


        drawerLayout.setDrawerListener(toggle);

        // Uses the framework action bar; getActionBar returns null for an activity without one,
        // and these calls would then throw.
        hoster.getActionBar().setHomeButtonEnabled(true);
        hoster.getActionBar().setDisplayHomeAsUpEnabled(true);

        drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onclickItemListener(position);
                // Runs after the listener, so the drawer closes once the tap has been handled.
                drawerLayout.closeDrawers();
            }
        });

    }


    public boolean onOptionsItemSelected(MenuItem item) {
        // True only when the toggle handled the tap on the home icon, so the activity can fall
        // back to its own handling for other items.
        if (toggle.onOptionsItemSelected(item)) {
            return true ;
        }
        return false ;
    }

    public void onPostCreate(Bundle bundle) {
        // Matches the toggle's indicator to the drawer's open state, which is known only after the
        // activity restores its state; the bundle is not used.
        toggle.syncState();
    }


    public void onConfigurationChanged(Configuration configuration) {
        toggle.onConfigurationChanged(configuration);
    }


    public void hideSoftKeyboard() {
        // Each check guards a step below: with no focused view, no input service or no window
        // token there is no keyboard to hide.
        if(hoster != null && hoster.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) hoster.getSystemService(hoster.INPUT_METHOD_SERVICE);
            if(imm != null && hoster.getCurrentFocus().getWindowToken() != null)
                imm.hideSoftInputFromWindow(hoster.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void onclickItemListener(int position){
        listener.OnDrawerClickListener(position);
    }




}
