/*
 * Hosts one tutorial step. onCreate reads a target rectangle, view id, text resource and arrow
 * resource from the intent extras. The first onResume schedules init, which attaches the shared
 * TutorialView overlay and points it at that location. The overlay reports back through the
 * listener callbacks: next returns RESULT_OK and skip returns RESULT_SKIP_CODE, each handing the
 * launching intent back and finishing, so the caller decides what follows from the result code.
 */
package com.peldetia.android.cafe.sampleMenu;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.TutorialView;

public class TutorialActivity extends Activity implements TutorialView.TutorialListener, TutorialView.SkipTutorialListener {
    public static final int REQUEST_CODE = 111;
    public static final int RESULT_SKIP_CODE = 11;
    public static final String TAG = "TutorialActivity";

    public Rect mRect;
    public int mViewId;
    public int mTextId;
    public int mArrowResId;

    /**
     * Guards onResume so the delayed init is posted only once per instance, not on every return to
     * the foreground.
     */
    private boolean mLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mRect = bundle.getParcelable(ConstantSampleMenu.RECT_OBJECT_KEY);
            mViewId = bundle.getInt(ConstantSampleMenu.VIEW_ID_KEY);
            mTextId = bundle.getInt(ConstantSampleMenu.TEXT_RES_ID_KEY);
            mArrowResId = bundle.getInt(ConstantSampleMenu.ARROW_RES_ID_KEY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLaunch) {
            mLaunch = false;
            // Init runs 200 ms after the first resume, on a Handler bound to the thread that runs
            // onResume.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            }, 200);
        }
    }

    private void init() {
        TutorialView.getInstance().addView(this);
        TutorialView.getInstance().setListener(this);
        TutorialView.getInstance().addSkipTutorialListener(this);
        TutorialView.getInstance().setLocation(mRect, mViewId, mTextId, mArrowResId);
    }

    @Override
    public void viewFail() {
        init();
    }

    @Override
    public void next() {
        this.setResult(Activity.RESULT_OK, this.getIntent());
        finish();
    }

    @Override
    public void skip() {
        this.setResult(RESULT_SKIP_CODE, this.getIntent());
        finish();
    }

}
