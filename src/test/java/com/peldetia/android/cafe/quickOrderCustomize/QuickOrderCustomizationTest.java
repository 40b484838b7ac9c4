package com.peldetia.android.cafe.quickOrderCustomize;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.Setup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The editor on a large screen (1280x800), where pages and groups stand beside the preview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class QuickOrderCustomizationTest {

    /** J51: a page given its grid properties shows its cells, and tapping one opens the function-button dialog. */
    @Test
    public void aCellOfAPageOpensTheFunctionButtonDialog() {
        Setup setup = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.SETTING));
        PreferenceFragment prefs = (PreferenceFragment) setup.getFragmentManager().findFragmentById(android.R.id.content);
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("ordering_profile"));
        ProfileActivity profiles = CafeTestSupport.start(shadowOf(setup).getNextStartedActivity());
        profiles.findViewById(R.id.btn_add).performClick();
        ListView list = profiles.findViewById(R.id.lv_profile);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_edit).performClick();
        QuickOrderCustomizationActivity editor = CafeTestSupport.start(shadowOf(profiles).getNextStartedActivityForResult().intent);

        GridView pages = editor.findViewById(R.id.grid_add_page);
        pages.getAdapter().getView(0, null, pages).findViewById(R.id.btn_page).performClick();
        ListView copyFrom = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        copyFrom.performItemClick(copyFrom.getAdapter().getView(0, null, copyFrom), 0, 0);
        pages.getAdapter().getView(0, null, pages).findViewById(R.id.btn_page).performClick();
        CafeTestSupport.idle();

        editor.findViewById(R.id.edit_group).performClick();
        Dialog properties = ShadowDialog.getLatestDialog();
        int[] fields = {R.id.et_no_of_lines, R.id.et_no_of_column, R.id.et_no_row, R.id.et_space_between_grid,
                R.id.et_thickness_border, R.id.et_bg_color, R.id.et_border_color};
        String[] values = {"200", "3", "2", "5", "1", "#ffffff", "#000000"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) properties.findViewById(fields[i])).setText(values[i]);
        }
        ((AlertDialog) properties).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CafeTestSupport.idle();

        TwoWayGridView preview = editor.findViewById(R.id.grid_preview);
        assertEquals(6, preview.getAdapter().getCount());
        preview.performItemClick(preview.getAdapter().getView(0, null, preview), 0, 0);
        CafeTestSupport.idle();
        Dialog button = ShadowDialog.getLatestDialog();
        assertEquals(4, ((RadioGroup) button.findViewById(R.id.rg_function)).getChildCount());
    }
}
