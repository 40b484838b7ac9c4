/*
 * Kitchen-display settings screen: it loads stored preferences into switches, text fields,
 * spinners, two dialog-driven lists (progress entries and departments) and a hold-and-fire block,
 * then writes them back on save or back press. onCreate builds the lists and spinners first, then
 * starts UpdateAsyncTask, whose onPostExecute calls load() to fill the controls once the spinners
 * exist. Spinner listeners copy positions into int fields that save() turns into preference
 * values. The two multi-choice dialogs write to PrefManager at once and rebuild their lists,
 * sharing the static stringBuilder and KDSDepartment's static lists. save() ends with save2(),
 * which fills the HoldFireSetting and, for admins, a comma-joined timing preference.
 */
package com.ALBENEX;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ALBENEX.adapter.KDSProgressStationAdapter;
import com.ALBENEX.adapter.KDSSettingPrepareAdapter;
import com.peldetia.android.R;
import com.peldetia.android.cafe.data.HoldFireDialog;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.HoldFireSetting;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class KDSDeviceUserInterfaceSetting extends SetupActivityAbstract {
    /**
     * Created in onCreate; load() and configuration() read its values into the hold-and-fire
     * controls, and save2() writes the edited values back into it.
     */
    HoldFireSetting holdFireSetting;
    SeekBar mspeed;
    /**
     * Hold-and-fire timing fields; each one shows a single long from holdFireSetting, and save2
     * parses it back into the same field.
     */
    EditText mfire1, mfire2, mautoFire, mautoClear,
    		 mfire1Peak, mfire2Peak, mautoFirePeak, mautoClearPeak;

    private Switch mSwitchContrastColour;

    private Switch mSwitchShowDishImage;

    private Switch mSwitchShowStatus;
    private Switch mSwitchGroupSet;

	private EditText mEditTextPogressTemplateOrder;

	private EditText mEditTextPogressTemplateTable;

	/**
	 * Static and shared by both dialogs: each Save handler replaces it with a new builder holding
	 * a comma-separated summary of the checked entries.
	 */
	public static StringBuilder stringBuilder = new StringBuilder();

    private EditText mEtNoItemProgressStationColumn;
    private EditText mEtNoItemProgressStationRow;

    static String TAG = "KDSSetting";

    /**
     * Read once in onCreate from the stored prepare-station position.
     */
    int prepare_station_pos;

    Spinner mSpinnerButtonType;
    /**
     * Each int below mirrors its spinner's last selected position through an
     * OnItemSelectedListener; save() reads only these ints, not the spinners.
     */
    int _btnTypePosition;

    Spinner mSpinnerSortingType;
    int _sortingPosition;

    Spinner mSpinnerProgressType;
    int _progressPosition;

    Spinner mSpinnerAlignment;
    int _alignmentPosition;

    Spinner mSpinnerSwitchDisplay;

    /**
     * Set from manager.isUserAdmin() in onCreate and read by hasAdminPermission(), which gates the
     * hold-fire timing string in save2.
     */
    boolean hasPermission;

    /**
     * Returned by isAdmin(); onCreate forces it false when PrefManager.isClient() is true, even
     * for an admin user, unlike hasPermission.
     */
    public boolean admin=true;
	private DishManager manager=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Steps run in a fixed order: the theme must be set before setContentView so the inflated
        // views use it, manager must be assigned before initDepartment reads its department names,
        // and the spinners must exist before UpdateAsyncTask calls load(), which selects items in
        // them.
        DishManager.lockScreenOrientation(this);
		if(PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}
        setContentView(R.layout.activity_kdsdevice_user_interface_setting);
		manager =DishManager.getInstance();
        this.prepare_station_pos=PrefManager.getKDSPrepareStationPosition(getApplicationContext());
        holdFireSetting = new HoldFireDialog(manager.getCurrentActivity(), manager.getContext(), true);
        initDepartment();
        initProgress();
        setButtonSpinner();
        setSortingSpinner();
        setProgressSpinner();
        setAlignmentSpinner();
        if(manager!=null) {
			// The hold-and-fire fields are editable only for an admin, and save2 stores them then.
			hasPermission = manager.isUserAdmin();
			if(PrefManager.isClient()){
				admin=false;
			}else {
				admin=manager.isUserAdmin();
			}
            // UpdateAsyncTask does no background work; its onPostExecute calls load() on the UI
            // thread, so the controls are filled only when manager was non-null here.
            TaskHelper.execute(this, new UpdateAsyncTask(), new Integer[]{0});
        }

    }

    /**
     * Rebuilds the progress list: position 0 is a summary of the selected entries and positions
     * 1..n are the entries themselves. The last three items of the string array are always left
     * out. The stored selection is a string of ";i;" tokens, and an empty value counts as all
     * selected. Example: with entries "A.", "B.", "C." and stored ";0;;2;", the summary text is
     * "A, C", because every period is removed.
     */
    private void initProgress(){
    	StringBuilder multiple = new StringBuilder();
		String[] menuOrderProgressMultiple = getResources().getStringArray(R.array.order_progress_set);
		boolean[] lChecked = new boolean[menuOrderProgressMultiple.length - 3];
		String progressSelectedMultiple = PrefManager.getProgressMultiple(this);

		for(int i = 0; i < menuOrderProgressMultiple.length - 3; i++)
		{
			// The ";" on both sides keeps index 1 from matching inside ";10;" or ";11;".
			if ((TextUtils.isEmpty(progressSelectedMultiple)) || progressSelectedMultiple.contains(";" + Integer.toString(i) + ";"))
			{
				if(multiple.length() > 0)
                    multiple.append(", ");

                multiple.append(menuOrderProgressMultiple[i].replace(".", ""));
			}
		}

        List<String> listProgress = new ArrayList<>();
        listProgress.add(getString(R.string.spinner_in_progress_v2, multiple.toString()));

        for(int i = 0; i < menuOrderProgressMultiple.length - 3; i++)
            listProgress.add(menuOrderProgressMultiple[i]);

        LinearLayout layout = (LinearLayout) findViewById(R.id.kds_setting_lv_progress);
        // Emptying the layout first lets Save and Clear call this again without adding a second
        // copy of the rows.
        layout.removeAllViews();
        KDSProgressStationAdapter adapter = new KDSProgressStationAdapter(KDSDeviceUserInterfaceSetting.this, getApplicationContext(), listProgress) {
            @Override
            public void ShowDialogProgressStation(int progress) {
                // The value is shifted down by one, in step with the summary entry that sits at
                // position 0 of listProgress, so that the dialog receives an index into the entry
                // array.
                KDSDeviceUserInterfaceSetting.this.DialogAskProgress(progress - 1);
            }
        };

        for(int i = 0; i < adapter.getCount(); i++)
            layout.addView(adapter.getView(i, null, layout));
    }

	/**
	 * Shows a multi-choice dialog over the same entries initProgress lists, minus the last three.
	 * The boxes start from the stored ";i;" string, and an empty string checks every box.
	 * `selected` is saved as the progress choice by both Save and Clear.
	 */
	public void DialogAskProgress(final int selected) {
		String[] menuOrderProgressMultiple = getResources().getStringArray(R.array.order_progress_set);
		final boolean lChecked[] = new boolean[menuOrderProgressMultiple.length - 3];
		final String progressSelectedMultiple = PrefManager.getProgressMultiple(this);
		String str[] = new String[menuOrderProgressMultiple.length - 3];

		for(int i = 0; i < menuOrderProgressMultiple.length - 3; i++)
		{
			str[i] = menuOrderProgressMultiple[i];

			if(TextUtils.isEmpty(progressSelectedMultiple) || progressSelectedMultiple.contains(";" + Integer.toString(i) + ";"))
				lChecked[i] = true;
			else
				lChecked[i] = false;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_select_progress);

		builder.setMultiChoiceItems(str, lChecked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Only the local array changes while the dialog is open; nothing is stored until
				// Save.
				lChecked[which] = isChecked;
			}
		});

		builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				List<String> list_multiple = new ArrayList<>();
				list_multiple.clear();
                StringBuilder stringBuilder_multiple = new StringBuilder();

                // Encodes each checked index as ";j;", e.g. boxes 0 and 2 give ";0;;2;", the same
                // format initProgress and this dialog search with contains().
                for(int j = 0; j < lChecked.length; j++)
				{
					if(lChecked[j])
					{
						list_multiple.add(String.valueOf(j));
                        stringBuilder_multiple.append(";" + Integer.toString(j) + ";");
					}
				}

                String progressSelectedMultiple = stringBuilder_multiple.toString();
				stringBuilder = new StringBuilder();

				// With nothing checked the summary is a single space. Otherwise only the final
				// comma is deleted, so "0, 2, " becomes "0, 2 ".
				if (list_multiple.size() == 0)
				{
					stringBuilder.append(" ");
				}
				else
				{
					for (String str : list_multiple)
						stringBuilder.append(str + ", ");

					stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(", "));
				}

				// With no boxes checked this stores an empty string, which initProgress and this
				// dialog read as every entry selected.
				PrefManager.setProgressMultiple(KDSDeviceUserInterfaceSetting.this, progressSelectedMultiple);
				PrefManager.setProgress(KDSDeviceUserInterfaceSetting.this, selected);
				// Rebuilding at once puts the new selection in the summary row without leaving the
				// screen.
				initProgress();
			}
		});

		builder.setNeutralButton(R.string.button_clear, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing stores the empty string, so the next initProgress lists every entry as
				// selected.
				PrefManager.setProgressMultiple(KDSDeviceUserInterfaceSetting.this, "");
				PrefManager.setProgress(KDSDeviceUserInterfaceSetting.this, selected);
				initProgress();
			}
		});
			
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}

	/**
	 * Fills the static KDSDepartment lists: lName starts with the custom-department label and then
	 * every department name, and lDepartment keeps the Name objects that showDialogDepartment
	 * indexes by position. When manager has no department source, lDepartment becomes an empty
	 * list, so the dialog still shows its two table rows.
	 */
	private void initDepartment(){
        KDSDepartment.lName = new ArrayList<String>();

		KDSDepartment.lName.add(getString(R.string.spinner_custom_department));

		if(manager.departmentName != null) {
			KDSDepartment.lDepartment = manager.departmentName.get();

			for (Name name1Name : KDSDepartment.lDepartment) {
				KDSDepartment.lName.add(name1Name.getName());
			}
		} else
            KDSDepartment.lDepartment = new ArrayList<>();

        LinearLayout lv_prepareStatin = (LinearLayout) findViewById(R.id.kds_setting_lv_prepare);
        lv_prepareStatin.removeAllViews();
        // The adapter's edit button opens showDialogDepartment, whose Save calls back here to
        // rebuild the rows.
        KDSSettingPrepareAdapter adapterPrepare = new KDSSettingPrepareAdapter(KDSDeviceUserInterfaceSetting.this, getApplicationContext(), KDSDepartment.lName, new KDSSettingPrepareAdapter.Callback() {
			@Override
			public void onEditButtonClick() {
				showDialogDepartment();
			}
		});

		for(int i = 0; i < adapterPrepare.getCount(); i++){
			lv_prepareStatin.addView(adapterPrepare.getView(i, null, lv_prepareStatin));
		}

		// Uses manager.isUserAdmin() directly, not the `admin` field, so client mode does not
		// change this.
		lv_prepareStatin.setEnabled(manager.isUserAdmin());
    }

	/**
	 * Builds a multi-choice dialog with one row per department and two more rows, which Save
	 * stores as ids -1 and -2. Saving stores the ids and a name summary, rebuilds the department
	 * list and refreshes KDSDepartment's queue filter when secondDisplay is set.
	 */
	public void showDialogDepartment() {
        int length_department = KDSDepartment.lDepartment.size();
        String str[] = new String[length_department + 2];
        final boolean selected[] = new boolean[length_department + 2];
        List<Long> departmentIds = PrefManager.getCustomDepartmentView(this);

        for(int i = 0; i < length_department; i++)
        {
            str[i] = KDSDepartment.lDepartment.get(i).getName();

            // A null or empty stored list checks every department; otherwise a department is
            // checked only when its id is in the stored list.
            if(departmentIds == null)
                selected[i] = true;
            else if (KDSDepartment.isChecked(departmentIds, KDSDepartment.lDepartment.get(i).getId()))
                selected[i] = true;
			else if(departmentIds.size() == 0)
				selected[i] = true;
            else
                selected[i] = false;
        }
        
        str[length_department] = "Table (NPT only)";
         // The two extra rows match the stored ids -1 and -2 and do not fall back to checked when
         // the list is empty.
         if(KDSDepartment.isChecked(departmentIds, -1L))
        	 	selected[length_department] = true;
         else
    		selected[length_department] = false;

		str[length_department + 1] = "Table (Non NPT only)";
		if(KDSDepartment.isChecked(departmentIds, -2L))
			selected[length_department + 1] = true;
		else
			selected[length_department + 1] = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_select_department);

		builder.setMultiChoiceItems(str, selected, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				selected[which] = isChecked;
			}
		});

		builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				List<String> list = new ArrayList<>();
				list.clear();
                List<Long> customDepartmentView = new ArrayList<>();
                int len = KDSDepartment.lDepartment.size();
				// Maps each checked row back to an id by position. Example with three departments:
				// rows 0 and 3 checked give [id of department 0, -1] and the names "<department
				// 0>, Table (NPT only) ", since only the last comma is removed.
				for(int j = 0; j < selected.length; j++) {
					if(selected[j]) {
                        // Row len is the first table entry and row len + 1, the only index above
                        // len, is the second.
                        if (j == len) {
                            customDepartmentView.add(new Long(-1L));
                            list.add("Table (NPT only)");
                        } else if (j > len) {
                            customDepartmentView.add(new Long(-2L));
                            list.add("Table (Non NPT only)");
                        } else {
                            customDepartmentView.add(KDSDepartment.lDepartment.get(j).getId());
                            list.add(KDSDepartment.lDepartment.get(j).getName());
                        }
                    }
				}

                stringBuilder = new StringBuilder();

				if (list.size() == 0)
					stringBuilder.append(" ");
				else {
					for (String str : list)
						stringBuilder.append(str + ", ");

					stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(", "));
				}

                Log.d("n", String.valueOf(customDepartmentView));
				PrefManager.setKDSPrepareCustomizedName(getApplicationContext(), stringBuilder.toString());

                // The ids go to the custom department view, read back as departmentIds the next
                // time this dialog opens.
                PrefManager.setCustomDepartmentView(getApplicationContext(), customDepartmentView);
				initDepartment();
                // The queue filter is recomputed from the saved preferences only when
                // KDSDepartment.secondDisplay is set.
                if(KDSDepartment.secondDisplay) {
                    KDSDepartment.queueDepartmentFilter = KDSDepartment.listDepartment(getApplicationContext(), manager);
                }
			}
		});
		
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}

    /**
     * The layouts follow the dark-mode preference, as in the other spinners. Items come from the
     * option_kds_alignment array, and save() stores position 0 as true in the alignment preference
     * and any other position as false.
     */
    private void setAlignmentSpinner() {
        mSpinnerAlignment = (Spinner) findViewById(R.id.spinnerAlignement);
        String[] str = getResources().getStringArray(R.array.option_kds_alignment);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,PrefManager.getEnableDarkMode(getApplicationContext())?R.layout.spinner_layout_darkmode: R.layout.spinner_layout, str);
        adapter.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext())?R.layout.spinner_dropdown_layout_darkmode:R.layout.spinner_dropdown_layout);
        mSpinnerAlignment.setAdapter(adapter);

        mSpinnerAlignment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                _alignmentPosition=position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
   /**
    * Two fixed items: save() stores position 0 as secondary progress off and position 1 as on, and
    * load() selects 1 when that preference is set.
    */
   public void setProgressSpinner() {
       mSpinnerProgressType = (Spinner) findViewById(R.id.spinnerProgressType);
       List<String> list = new ArrayList<>();
       list.add("Primary Progress");
	   list.add("Secondary Progress");
       ArrayAdapter<String> adapter = new ArrayAdapter<>(
               this, PrefManager.getEnableDarkMode(getApplicationContext())?R.layout.spinner_layout_darkmode: R.layout.spinner_layout, list);
       adapter.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext())?R.layout.spinner_dropdown_layout_darkmode:R.layout.spinner_dropdown_layout);
       mSpinnerProgressType.setAdapter(adapter);

       mSpinnerProgressType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
           @Override
           public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               _progressPosition=position;
           }
           @Override
           public void onNothingSelected(AdapterView<?> adapterView) {
           }
       });
   }
    /**
     * Item order matters: positions 0, 1 and 2 are the dish, order and table branches that save()
     * and loadWithPref() use when they map to a department mode.
     */
    public void setButtonSpinner(){
        mSpinnerButtonType = (Spinner) findViewById(R.id.spinnerTypeButton);
        List<String> list = new ArrayList<>();
        list.add("Item");
        list.add("Order");
        list.add("Table");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, PrefManager.getEnableDarkMode(getApplicationContext())?R.layout.spinner_layout_darkmode: R.layout.spinner_layout, list);
        adapter.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext())?R.layout.spinner_dropdown_layout_darkmode:R.layout.spinner_dropdown_layout);
        mSpinnerButtonType.setAdapter(adapter);

        mSpinnerButtonType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              _btnTypePosition=position;
          }
          @Override
          public void onNothingSelected(AdapterView<?> adapterView) {
          }
        });


    }
       /**
        * Position 0 is descending and 1 is ascending; save() combines it with the button type to
        * pick one of six department modes.
        */
       public void setSortingSpinner(){
           mSpinnerSortingType = (Spinner) findViewById(R.id.spinnerTypeSorting);
           List<String> list = new ArrayList<>();
           list.add("Descending");
           list.add("Ascending");
           ArrayAdapter<String> adapter = new ArrayAdapter<>(
                   this, PrefManager.getEnableDarkMode(getApplicationContext())?R.layout.spinner_layout_darkmode: R.layout.spinner_layout, list);
           adapter.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext())?R.layout.spinner_dropdown_layout_darkmode:R.layout.spinner_dropdown_layout);
           mSpinnerSortingType.setAdapter(adapter);

           mSpinnerSortingType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   _sortingPosition=position;
               }
               @Override
               public void onNothingSelected(AdapterView<?> adapterView) {
               }
           });

       }
    /**
     * Runs from UpdateAsyncTask.onPostExecute once the spinners exist. It copies preferences and
     * holdFireSetting into the controls and enables each one only when manager.isUserAdmin() is
     * true.
     */
    public void load(){
        mEditTextPogressTemplateOrder = (EditText) findViewById(R.id.edit_text_progress_template_order);
		mEditTextPogressTemplateOrder.setEnabled(manager.isUserAdmin());
		mEditTextPogressTemplateTable = (EditText) findViewById(R.id.edit_text_progress_template_table);
		mEditTextPogressTemplateTable.setEnabled(manager.isUserAdmin());
		mEditTextPogressTemplateTable.setText(PrefManager.getKDSProgressTitleTable(this));
		mEditTextPogressTemplateOrder.setText(PrefManager.getKDSProgressTitleOrder(this));

		mSwitchContrastColour = (Switch) findViewById(R.id.switchContrastColour);
		mSwitchContrastColour.setChecked(PrefManager.getProgressContrastColor(this));
		mSwitchContrastColour.setEnabled(manager.isUserAdmin());

		mSwitchShowDishImage = (Switch) findViewById(R.id.switchShowDishImage);
		mSwitchShowDishImage.setChecked(PrefManager.getProgressShowDishImage(this));
		mSwitchShowDishImage.setEnabled(manager.isUserAdmin());

		mSwitchShowStatus = (Switch) findViewById(R.id.switchKdsShowStatus);
		mSwitchShowStatus.setChecked(PrefManager.getKDSShowStatus(this));
		mSwitchShowStatus.setEnabled(manager.isUserAdmin());

		mSwitchGroupSet = (Switch) findViewById(R.id.switchKdsGroupSet);
		mSwitchGroupSet.setChecked(PrefManager.getKDSGroupSet(this));
		mSwitchGroupSet.setEnabled(manager.isUserAdmin());

		mEtNoItemProgressStationColumn = (EditText) findViewById(R.id.editTextNoOfCol);
		mEtNoItemProgressStationRow = (EditText) findViewById(R.id.editTextNoOfRow);
		mEtNoItemProgressStationColumn.setText(String.valueOf(PrefManagerSO.getNoItemKDSColumnProgressStation(this)));
		mEtNoItemProgressStationRow.setText(String.valueOf(PrefManagerSO.getNoItemKDSRowProgressStation(this)));
		mEtNoItemProgressStationRow.setEnabled(manager.isUserAdmin());
		mEtNoItemProgressStationColumn.setEnabled(manager.isUserAdmin());

        // Setting a spinner selection also reaches its OnItemSelectedListener, so the position
        // fields that save() reads follow the stored values.
        if(PrefManager.getSecondaryProgress(getApplicationContext())) {
            mSpinnerProgressType.setSelection(1);
        }else{
            mSpinnerProgressType.setSelection(0);
        }
        mSpinnerProgressType.setEnabled(manager.isUserAdmin());

		// The alignment preference is the inverse of the position: true selects position 0, and
		// false selects 1.
		if(PrefManager.getKDSAlignmentPosition(getApplicationContext())) {
            mSpinnerAlignment.setSelection(0);
        }else{
            mSpinnerAlignment.setSelection(1);
        }
		mSpinnerAlignment.setEnabled(manager.isUserAdmin());


        int mode = PrefManager.getDepartmentMode(getApplicationContext());
        // loadWithPref selects both the button and sorting spinners from one stored mode; any mode
        // not in its switch leaves both spinners as they were.
        loadWithPref(mode);
        mSpinnerSortingType.setEnabled(manager.isUserAdmin());
		mSpinnerButtonType.setEnabled(manager.isUserAdmin());

		final TextView mspeedInfo = (TextView) findViewById(R.id.textViewSpeedInfo);
        // The hold-and-fire block is only made visible here, when the stored hold-fire value is
        // above zero, and is never hidden again.
        if (PrefManager.getHoldFire(this) > 0)
            findViewById(R.id.layoutFireHold).setVisibility(View.VISIBLE);

		mspeed = (SeekBar) findViewById(R.id.seekBarCheckSpeed);
        mfire1 = (EditText) findViewById(R.id.editTextFire1);
        mfire2 = (EditText) findViewById(R.id.editTextFire2);
        mautoFire = (EditText) findViewById(R.id.editTextAutoFire);
        mautoClear = (EditText) findViewById(R.id.editTextAutoClear);
        mfire1Peak = (EditText) findViewById(R.id.editTextFire1Peak);
        mfire2Peak = (EditText) findViewById(R.id.editTextFire2Peak);
        mautoFirePeak = (EditText) findViewById(R.id.editTextAutoFirePeak);
        mautoClearPeak = (EditText) findViewById(R.id.editTextAutoClearPeak);

        mfire1.setText(Long.toString(holdFireSetting.fire1));
        mfire2.setText(Long.toString(holdFireSetting.fire2));
        mautoFire.setText(Long.toString(holdFireSetting.autoFire));
        mautoClear.setText(Long.toString(holdFireSetting.autoClear));
        mfire1Peak.setText(Long.toString(holdFireSetting.fire1Peak));
        mfire2Peak.setText(Long.toString(holdFireSetting.fire2Peak));
        mautoFirePeak.setText(Long.toString(holdFireSetting.autoFirePeak));
        mautoClearPeak.setText(Long.toString(holdFireSetting.autoClearPeak));

		// The listener is attached before the initial setProgress below, so that call can update
		// the speed label.
		mspeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				// Progress 3 and any higher value share the speed_3 label.
				switch (i) {
                    case 0:
                        mspeedInfo.setText(R.string.speed_0);
                        break;
					case 1:
						mspeedInfo.setText(R.string.speed_1);
						break;
					case 2:
						mspeedInfo.setText(R.string.speed_2);
						break;
					default:
						mspeedInfo.setText(R.string.speed_3);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

        // Maps the stored speed to four bar positions by upper bounds: 20 or less gives 3, 21–30
        // gives 2, 31–45 gives 1, above 45 gives 0. Example: speed 25 shows position 2, and save2
        // then stores 30, so values between the steps are rounded up.
        if(holdFireSetting.speed<=20)
        	mspeed.setProgress(3);
        else if (holdFireSetting.speed<=30)
        	mspeed.setProgress(2);
        else if (holdFireSetting.speed<=45)
        	mspeed.setProgress(1);
        else
        	mspeed.setProgress(0);

		mspeed.setEnabled(manager.isUserAdmin());
		mspeedInfo.setEnabled(manager.isUserAdmin());
		mfire1.setEnabled(manager.isUserAdmin());
		mfire2.setEnabled(manager.isUserAdmin());
		mautoFire.setEnabled(manager.isUserAdmin());
		mautoClear.setEnabled(manager.isUserAdmin());
		mfire1Peak.setEnabled(manager.isUserAdmin());
		mfire2Peak.setEnabled(manager.isUserAdmin());
		mautoFirePeak.setEnabled(manager.isUserAdmin());
		mautoClearPeak.setEnabled(manager.isUserAdmin());
    }

	// Tens digit picks the button type (1 item, 2 table, 3 order); units digit 1 is ascending, 2 descending
	private void loadWithPref(int mode){
		// The inverse of the mapping in save(): button position 0, 1 or 2 is dish, order or table,
		// and sorting position 0 or 1 is descending or ascending.
		switch (mode){
			case PrefManager.MODE_DEPARTMENT.DISH_DESC:
				mSpinnerButtonType.setSelection(0);
				mSpinnerSortingType.setSelection(0);
				break;
			case PrefManager.MODE_DEPARTMENT.DISH_ASC:
				mSpinnerButtonType.setSelection(0);
				mSpinnerSortingType.setSelection(1);
				break;
			case PrefManager.MODE_DEPARTMENT.TABLE_ASC:
				mSpinnerButtonType.setSelection(2);
				mSpinnerSortingType.setSelection(1);
				break;
			case PrefManager.MODE_DEPARTMENT.TABLE_DESC:
				mSpinnerButtonType.setSelection(2);
				mSpinnerSortingType.setSelection(0);
				break;
			case PrefManager.MODE_DEPARTMENT.ORDER_ASC:
				mSpinnerButtonType.setSelection(1);
				mSpinnerSortingType.setSelection(1);
				break;
			case PrefManager.MODE_DEPARTMENT.ORDER_DESC:
				mSpinnerButtonType.setSelection(1);
				mSpinnerSortingType.setSelection(0);
				break;
		}
	}

	/**
	 * Closes without saving; preferences already written by the two dialogs stay saved.
	 */
	public void onClickCancel(View view){
        finish();
    }

	@Override
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}


	@Override
	public boolean isAdmin() {
		return admin;
	}


	@Override
    public void onBackPressed() {
        onClickSave(null);
    }

    public void onClickForum(View view) {
	    try {
            // The documentation page opens only when MyPlan.checkFZCode returns false.
            if(!MyPlan.checkFZCode(this, "solutiondetails")) {
                Uri uri = Uri.parse("http://support.kitchen-app.example/support/solutions/articles/12000050876-hold-and-fire-flow-diagram");//url of documentation
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        } catch (Exception e) {

        }
    }

    /**
     Save update
     */

    public void onClickSave(View view){
    	// The builder returned by check() holds any error text; a non-empty result is shown as a
    	// toast and keeps the screen open without saving.
    	StringBuilder sb = check(new StringBuilder());
        if(sb.length()>0){
            showToast(sb.toString());
            return;
        }else {
            save();
            finish();
        }
    }

    /**
     * Saves every control on the screen. The column and row fields keep their stored values when
     * their text is empty or non-numeric.
     */
    private void save(){
    	PrefManager.setKDSProgressTitleOrder(this, mEditTextPogressTemplateOrder.getText().toString());
		PrefManager.setKDSProgressTitleTable(this, mEditTextPogressTemplateTable.getText().toString());
    	PrefManager.setProgressContrastColor(this, mSwitchContrastColour.isChecked());
    	PrefManager.setProgressShowImageDish(this, mSwitchShowDishImage.isChecked());
    	PrefManager.setKDSShowStatus(this, mSwitchShowStatus.isChecked());
    	PrefManager.setKDSGroupSet(this, mSwitchGroupSet.isChecked());
    	// parseIntOr trims the text and falls back to the stored count, e.g. " 4 " saves 4 and ""
    	// or "4.5" keeps the old value.
    	PrefManagerSO.setNoItemKDSColumnProgressStation(this, parseIntOr(mEtNoItemProgressStationColumn, PrefManagerSO.getNoItemKDSColumnProgressStation(this)));
		PrefManagerSO.setNoItemKDSRowProgressStation(this, parseIntOr(mEtNoItemProgressStationRow, PrefManagerSO.getNoItemKDSRowProgressStation(this)));
		if(_progressPosition==0){
        PrefManager.setSecondaryProgress(getApplicationContext(),false);
        }else{
        PrefManager.setSecondaryProgress(getApplicationContext(),true);
    }
		// Each of the three button positions picks one mode, and the sorting position inside it
		// picks descending (0) or ascending; a button position outside 0–2 leaves the stored mode
		// unchanged.
		if(_btnTypePosition==0){
			if(_sortingPosition==0){
				PrefManager.setDepartmentMode(this, PrefManager.MODE_DEPARTMENT.DISH_DESC);
			}else{
				PrefManager.setDepartmentMode(this, PrefManager.MODE_DEPARTMENT.DISH_ASC);
			}

		}
		if(_btnTypePosition==1){
			if(_sortingPosition==0){
				PrefManager.setDepartmentMode(this, PrefManager.MODE_DEPARTMENT.ORDER_DESC);
			}else{
				PrefManager.setDepartmentMode(this, PrefManager.MODE_DEPARTMENT.ORDER_ASC);
			}

		}
		if(_btnTypePosition==2){
			if(_sortingPosition==0){
				PrefManager.setDepartmentMode(this, PrefManager.MODE_DEPARTMENT.TABLE_DESC);
			}else{
				PrefManager.setDepartmentMode(this, PrefManager.MODE_DEPARTMENT.TABLE_ASC);
			}
		}

        if(_alignmentPosition==0){
			PrefManager.setKDSAlignmentPosition(getApplicationContext(),true);
		}else{
			PrefManager.setKDSAlignmentPosition(getApplicationContext(),false);
		}


		// save2 runs before the toast, so the hold-fire values are written before the screen
		// reports success.
		save2();
		showToast(getString(R.string.msg_has_been_saved));
    }

    /**
     * Turns the bar position into a speed (0→60, 1→45, 2→30, 3 or more→20), the inverse of the
     * thresholds in load(). It then re-reads each timing field through holdFireSetting.parse,
     * passing the current value alongside. The timing preference is written only when
     * hasAdminPermission() is true.
     */
    public void save2(){
    	int progress = mspeed.getProgress();
    	switch(progress){
			case 0:
				holdFireSetting.speed = 60;
				break;
    		case 1:
    			holdFireSetting.speed = 45;
    			break;
    		case 2:
    			holdFireSetting.speed = 30;
    			break;
    		default:
    			holdFireSetting.speed = 20;
    	}
    	holdFireSetting.fire1 = holdFireSetting.parse(mfire1,holdFireSetting.fire1,true);
    	holdFireSetting.fire2 = holdFireSetting.parse(mfire2,holdFireSetting.fire2,true);
    	holdFireSetting.autoFire = holdFireSetting.parse(mautoFire,holdFireSetting.autoFire,false);
    	holdFireSetting.autoClear = holdFireSetting.parse(mautoClear,holdFireSetting.autoClear,false);
    	holdFireSetting.fire1Peak = holdFireSetting.parse(mfire1Peak,holdFireSetting.fire1Peak,true);
    	holdFireSetting.fire2Peak = holdFireSetting.parse(mfire2Peak,holdFireSetting.fire2Peak,true);
    	holdFireSetting.autoFirePeak = holdFireSetting.parse(mautoFirePeak,holdFireSetting.autoFirePeak,false);
    	holdFireSetting.autoClearPeak = holdFireSetting.parse(mautoClearPeak,holdFireSetting.autoClearPeak,false);
    	
        // The string has eleven comma-joined numbers in fixed order: status, type, speed, fire1,
        // fire2, autoFire, autoClear and the four peak values. Example: status 1, type 0, speed
        // 30, then the eight timing values.
        if(hasAdminPermission()){        	
        	String state = Integer.toString(holdFireSetting.status);
            String type = "," + Integer.toString(holdFireSetting.type);
            String speed = "," + Integer.toString(holdFireSetting.speed);
            String fire1 = "," + Long.toString(holdFireSetting.fire1);
            String fire2 = "," + Long.toString(holdFireSetting.fire2);
            String autoFire = "," + Long.toString(holdFireSetting.autoFire);
            String autoClear = "," + Long.toString(holdFireSetting.autoClear);
            String fire1Peak = "," + Long.toString(holdFireSetting.fire1Peak);
            String fire2Peak = "," + Long.toString(holdFireSetting.fire2Peak);
            String autoFirePeak = "," + Long.toString(holdFireSetting.autoFirePeak);
            String autoClearPeak = "," + Long.toString(holdFireSetting.autoClearPeak);
            PrefManager.setdeviceHoldFireTiming(this, state+type+speed+fire1+fire2+autoFire+autoClear+fire1Peak+fire2Peak+autoFirePeak+autoClearPeak);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
		// A missing or destroyed manager cannot serve this screen, so it shows the restart message
		// and closes instead of resuming.
		if(manager==null || manager.isDestory()){
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
		}else {
			manager.resumeCustomerDisplay(this);
		}
    }

	private boolean hasAdminPermission() {
		return hasPermission;
	}

	/**
	 * Returns the trimmed text as an int. Empty text, non-digit text and values outside the int
	 * range all throw NumberFormatException, so they return fallback.
	 */
	private int parseIntOr(EditText editText, int fallback) {
		try {
			return Integer.parseInt(editText.getText().toString().trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
	

    /**
     * Binds the hold-and-fire controls and speed bar from holdFireSetting the same way load()
     * does, but does not enable them by admin rights or show the hold-fire layout.
     */
    public void configuration(){
    	final TextView mspeedInfo = (TextView) findViewById(R.id.textViewSpeedInfo);
		mspeed = (SeekBar) findViewById(R.id.seekBarCheckSpeed);
        mfire1 = (EditText) findViewById(R.id.editTextFire1);
        mfire2 = (EditText) findViewById(R.id.editTextFire2);
        mautoFire = (EditText) findViewById(R.id.editTextAutoFire);
        mautoClear = (EditText) findViewById(R.id.editTextAutoClear);
        mfire1Peak = (EditText) findViewById(R.id.editTextFire1Peak);
        mfire2Peak = (EditText) findViewById(R.id.editTextFire2Peak);
        mautoFirePeak = (EditText) findViewById(R.id.editTextAutoFirePeak);
        mautoClearPeak = (EditText) findViewById(R.id.editTextAutoClearPeak);

        mfire1.setText(Long.toString(holdFireSetting.fire1));
        mfire2.setText(Long.toString(holdFireSetting.fire2));
        mautoFire.setText(Long.toString(holdFireSetting.autoFire));
        mautoClear.setText(Long.toString(holdFireSetting.autoClear));
        mfire1Peak.setText(Long.toString(holdFireSetting.fire1Peak));
        mfire2Peak.setText(Long.toString(holdFireSetting.fire2Peak));
        mautoFirePeak.setText(Long.toString(holdFireSetting.autoFirePeak));
        mautoClearPeak.setText(Long.toString(holdFireSetting.autoClearPeak));

		mspeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				switch (i) {
                    case 0:
                        mspeedInfo.setText(R.string.speed_0);
                        break;
					case 1:
						mspeedInfo.setText(R.string.speed_1);
						break;
					case 2:
						mspeedInfo.setText(R.string.speed_2);
						break;
					default:
						mspeedInfo.setText(R.string.speed_3);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

        if(holdFireSetting.speed<=20)
        	mspeed.setProgress(3);
        else if (holdFireSetting.speed<=30)
        	mspeed.setProgress(2);
        else if (holdFireSetting.speed<=45)
        	mspeed.setProgress(1);
        else
        	mspeed.setProgress(0);

    }

	/**
	 * Returns the builder it is given; onClickSave treats any text in it as a reason not to save.
	 */
	private StringBuilder check(StringBuilder sb){

    	return sb;
    }

	/**
	 * Runs load() on the UI thread after a no-op background step, behind a progress dialog that
	 * cannot be cancelled.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, String> {
		Dialog dialog;
		public UpdateAsyncTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			// The dialog is not cancelable, so the screen stays blocked until onPostExecute
			// dismisses it.
			dialog=ProgressDialog.show(KDSDeviceUserInterfaceSetting.this,null,getString(R.string.msg_loading),false,false);
			dialog.show();
			super.onPreExecute();
		}

        @Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(Integer... values) {
	        return null;
		}
		int selection=0;

		@Override
		protected void onPostExecute(String result) {
			// load() runs before dismiss, so the controls are filled before the loading dialog
			// goes away.
			load();
			dialog.dismiss();
			super.onPostExecute(result);
		}
	}

}
