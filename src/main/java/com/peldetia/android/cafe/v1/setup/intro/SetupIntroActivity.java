/*
 * Runs the intro screen: a pager of feature pages that advances itself on a timer and bounces back
 * from its trailing blank page, arrow hints for the swipe directions, and two buttons that lead to
 * online registration or to mode selection. A Handler and a single Runnable drive the
 * auto-advance. The page listener cancels the pending tick while the pager scrolls and reposts it
 * on each scroll-state change. currentItem and isIncrease are shared by the listener and next(),
 * which sweeps forward and back. When the activity is started with the reset extra, a dialog first
 * offers to wipe the app, back up, or leave.
 */
package com.peldetia.android.cafe.v1.setup.intro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.peldetia.android.R;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v3.setup.OperationModeV3;
import com.peldetia.android.cafe.v3.setup.SetupOnlineRegisterV3;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.setting.PrefManager;

public class SetupIntroActivity extends AppCompatActivity {

    private Button mButtonNewUser;
    private Button mButtonExistingUser;

	private ViewPager defaultViewpager;
	private CircleIndicator defaultIndicator;
	private SetupIntroAdapter defaultPagerAdapter;
	/**
	 * Last selected page index, and the cursor that next() moves from.
	 */
	private int currentItem;
	/**
	 * Sweep direction of the auto-advance; true moves toward higher page indexes.
	 */
	private boolean isIncrease;
	private Handler handler;

	private ImageView leftImage;
	private ImageView rightImage;
	/**
	 * True until the first onPageScrolled call, which shows the right arrow instead of hiding it.
	 */
	boolean start = true;
	boolean isAuto = false;

	private DishManager manager = null;
	private CloudManager cloudManager = null;
	/**
	 * One-based number of the last selected page, sent with the tracking events; stays 0 if no
	 * page was ever selected.
	 */
	private long value;
    private Runnable runnable;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isIncrease = true;

        DishManager.lockScreenOrientation(this);

        setContentView(R.layout.intro_activity_v3);
        // The reset dialog is requested before the pager is built and appears on top of the intro.
        if (getIntent()!=null && getIntent().getBooleanExtra("reset",false)){
            ask();
        }

        defaultViewpager = (ViewPager) findViewById(R.id.viewpager_default);
		defaultIndicator = (CircleIndicator) findViewById(R.id.indicator_default);
		defaultPagerAdapter = new SetupIntroAdapter(getSupportFragmentManager());
		leftImage = (ImageView) findViewById(R.id.image_left_arrow);
		rightImage = (ImageView) findViewById(R.id.image_right_arrow);

		defaultViewpager.setAdapter(defaultPagerAdapter);
		defaultIndicator.setViewPager(defaultViewpager);

        mButtonNewUser = (Button) findViewById(R.id.button_new_user);
        mButtonExistingUser = (Button) findViewById(R.id.button_existing_user);

        if (mButtonNewUser != null) {
            mButtonNewUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickNext(v);
                }
            });
        }
        if (mButtonExistingUser != null) {
            mButtonExistingUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickLogin(v);
                }
            });
        }

        // show the plan's trial days on the new user button
		manager = DishManager.getInstance();
	    if (manager != null) {
		    cloudManager = manager.getCloudManager();
		    if (cloudManager != null) {
			    // The plan's day count fills the placeholder in the new-user button label.
			    long trialDays = cloudManager.getPlanManager().getPlanDays();
			    mButtonNewUser.setText(getString(R.string.intro_v3_button_new_user, trialDays));
		    }
	    }

	    // This listener reads handler and runnable, which are only assigned after it is added, so
	    // it depends on no page event arriving before onCreate returns.
	    defaultViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any scroll, by the user or by next(), cancels the pending auto-advance;
				// onPageScrollStateChanged posts a new one.
				SetupIntroActivity.this.handler.removeCallbacks(runnable);
				SetupIntroActivity.this.leftImage.setVisibility(View.GONE);
				if (start){
					SetupIntroActivity.this.rightImage.setVisibility(View.VISIBLE);
					start = false;
				}else {
					SetupIntroActivity.this.rightImage.setVisibility(View.GONE);
				}
				// With five pages the blank one is index 4, and reaching it snaps the pager back
				// to index 3, so the blank page never stays on screen.
				if(position == (defaultPagerAdapter.getCount()-1)){
					defaultViewpager.setCurrentItem(defaultPagerAdapter.getCount()-2);
				}
			}

			@Override
			public void onPageSelected(int position) {
				if(currentItem > position){
					isIncrease = false;
				}else if(currentItem <position){
					isIncrease = true;
				}
				currentItem = position;
				// Selecting index 2, for example, makes value 3.
				value = position + 1;
			}

			@Override
			public void onPageScrollStateChanged(int state) {

				// Each state change posts another 4-second tick; the next onPageScrolled removes
				// every pending copy of runnable, so extra copies do not pile up.
				handler.postDelayed(runnable, 4000);
				// The first page shows only the right arrow, the last only the left, and any
				// middle page shows both.
				if (currentItem == 0){
					rightImage.setVisibility(View.VISIBLE);
				}else if (currentItem == (defaultPagerAdapter.getCount()) - 1){
					leftImage.setVisibility(View.VISIBLE);
				}else {
					leftImage.setVisibility(View.VISIBLE);
					rightImage.setVisibility(View.VISIBLE);
				}
			}
		});

		handler = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {
				next();
			}
		};
		// The first auto-advance comes after 2 seconds. Later ones are 4 seconds apart, because
		// the smooth scroll in next() raises the scroll-state changes that repost the tick.
		handler.postDelayed(runnable, 2000);



	}

    // auto-scrolls back and forth, never landing on the trailing blank page
    private void next(){
		// With five pages, moving forward from 3 reaches the blank page 4, so the cursor drops to
		// 2 and the sweep turns around; moving back from 0 gives -1, which becomes 1 and turns the
		// sweep forward again.
		if (isIncrease){
			currentItem++;
			if (currentItem >= (defaultPagerAdapter.getCount() - 1)){
				currentItem = currentItem - 2;
				isIncrease = false;
			}
		}else {
			currentItem = currentItem - 1;
			if (currentItem < 0){
				currentItem = currentItem + 2;
				isIncrease = true;
			}
		}
		defaultViewpager.setCurrentItem(currentItem, true);
    }

	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent("SetupIntro");
		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Removing the tick keeps next() from touching the pager after the activity is gone.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

    public void onClickNext(View view) {
        startActivity(new Intent(this, SetupOnlineRegisterV3.class));
        finish();
        trackingEvent("Register", value);
    }

    public void onClickLogin(View view) {
        int setupStep = PrefManager.getSetupStep(this);
        // Before setup is complete, an existing user is switched to standalone mode first; once
        // setup is complete the current settings stay as they are.
        if (setupStep < Setup.ID_COMPLETE) {
            switchStandalone();
        }
        startActivity(new Intent(this, OperationModeV3.class));
        finish();
        trackingEvent("Mode", value);
    }


    /**
     * The category and label are fixed; only the action and the page number differ between the two
     * buttons.
     */
    private void trackingEvent(String type, long value){
		AnalyticsManager.trackReferrer(
				this,
				"Ref",
				"2Introd",
				type,
				value);
    }

    /**
     * Switches to non-client mode with manual controller detection and menu version 1, then stops
     * any running network.
     */
    private void switchStandalone() {
		PrefManager.setNetworkAutoStart(this, false);
		PrefManager.setIsClient(this, false);
		PrefManager.setIsManualDetectController(this, true);
		PrefManager.setMenuVer(this, 1);
        DishManager manager = DishManager.getInstance();
        if (manager != null && manager.getConnectionManager() != null) {
            manager.getConnectionManager().stopNetwork();
        }
    }

    /**
     * If no DishManager instance exists, the screen just closes.
     */
    public void onClickExit(View view) {
		DishManager manager = DishManager.getInstance();
		if (manager != null) {
			manager.resetApp(this);
		} else {
			finish();
		}
	}



    /**
     * The dialog cannot be cancelled, so the user must pick one option: Yes wipes the data in the
     * background, Backup opens the export screen, and No closes this screen.
     */
    private void ask(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.title_reset_all);
        String message = getString(R.string.msg_reset_all);

        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Integer params[] = {0};
                // getActivity() supplies the activity here, because inside this listener this
                // refers to the listener.
                TaskHelper.execute(getActivity(), new ResetAsyncTask(), params);
            }
        });

        alertDialog.setNeutralButton(R.string.button_backup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SetupIntroActivity.this, ImportExportActivity.class);
                intent.putExtra("type","export");
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });

        alertDialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        alertDialog.setCancelable(false);

        alertDialog.create().show();
    }

    /**
     * Gives anonymous listeners the enclosing activity.
     */
    Activity getActivity() {
        return this;
    }

    /**
     * Shows a non-cancelable progress dialog, runs the reset off the main thread, and dismisses
     * the dialog when it finishes; the result is always 0.
     */
    class ResetAsyncTask extends AsyncTask<Integer, Integer, Integer> {

        Dialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(SetupIntroActivity.this, null, getString(R.string.progress_reset_menu), true, false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Resets with all three flags set, then resets the app using this activity.
            DishManager.getInstance().reset(true, true, true);
            DishManager.getInstance().resetApp(SetupIntroActivity.this);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (dialog != null)
                dialog.dismiss();
            super.onPostExecute(integer);
        }
    }
}
