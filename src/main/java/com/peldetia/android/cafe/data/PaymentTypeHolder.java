/*
 * Wraps a payment-type Spinner and a secondary-name TextView so a checkout or quick-order screen
 * can choose how an order is paid. initSpinner fills the spinner from PaymentSetting and blocks
 * the normal drop-down; a touch opens a custom dialog with a grid of payment names, agent code,
 * special note and member info instead. A grid pick calls setSelection, and the spinner's listener
 * then may ask for a sub-type before passing the choice to the caller's listener. The Integer held
 * in tag records the last handled position, so setPaidType can select a position without prompting
 * or notifying. Agent code and note edits are written back to the Payment if present, otherwise to
 * the quick-order adapter's existing order.
 */
package com.peldetia.android.cafe.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.SpinnerUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.paymentNoteView.PaymentInfoDialog;
import com.peldetia.android.cafe.paymentNoteView.PaymentNoteListener;
import com.peldetia.android.cafe.paymentNoteView.PaymentNoteTextReadMore;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v1.adapter.checkout.AgentCodeListAdapter;
import com.peldetia.android.cafe.v1.adapter.checkout.EditAgentCodeDialogAsyncTask;
import com.peldetia.android.cafe.v1.adapter.checkout.Payment;
import com.peldetia.android.cafe.v1.adapter.checkout.PaymentNameAdapter;
import com.peldetia.android.cafe.v1.setup.PaymentType;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.welnetia.sdk.CRM.Pineapple.PineappleMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaymentTypeHolder {
	
	private DishManager manager = null;
	Activity activity = null;
	Spinner spinner = null;
	public QuickOrderItemAdapter quickOrderItemAdapter = null;
	TextView tvType=null;
	Payment payment = null;
	private ArrayAdapter<String> paymentTypeAdapter = null;
	private String[] paymentTypeList = null;
	AlertDialog paymentDialog = null;
	/**
	 * Last spinner position this holder handled, as an Integer; selections are ignored until
	 * setPaidType or a handled selection stores one.
	 */
	Object tag = null;
	/**
	 * Caller's selection listener, stored by initSpinner; both the spinner listener and the
	 * sub-name dialog forward to it.
	 */
	AdapterView.OnItemSelectedListener listener = null;
	
	/**
	 * Set on each touch in a CheckOut screen from the plan's multi-payment count; while true the
	 * payment dialog is not opened.
	 */
	boolean multiPaymentBlocked = false;
	/**
	 * Created on the first blocked touch and reused afterwards, so repeated touches only re-show
	 * it.
	 */
	Dialog multiPaymentBlockDlg = null;
	AddMemberShipListener addMemberShipListener;

	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return tag;
	}

	public Spinner getSpinner() {
		return spinner;
	}
	
	public interface AddMemberShipListener
	{
	public void addMember();
	}
	
	/**
	 * Keeps the views and data sources it is given and starts with the secondary name empty and
	 * hidden, so getPaymentNameSec returns "" until a sub-type is chosen.
	 */
	public PaymentTypeHolder(DishManager manager, Payment payment, QuickOrderItemAdapter quickOrderItemAdapter, Activity activity, Spinner spinner, TextView tvType)
	{
		this.manager = manager;
		this.payment = payment;
		this.quickOrderItemAdapter = quickOrderItemAdapter;
		this.activity = activity;
		this.spinner = spinner;
		this.tvType=tvType;
		tvType.setText("");
		this.tvType.setVisibility(View.GONE);
	}
	/**
	 * Builds a non-cancelable single-choice list from subNameList. The secondary label is cleared
	 * first, so a stale sub-type never shows while the dialog is open. A pick puts the sub-name in
	 * tvType and only then calls the caller's listener, with null parent and view and the
	 * spinner's current position. This relies on initSpinner having stored listener.
	 */
	boolean dialogAskSubName(final String name, final List<String> subNameList) {
		String[] options = new String[subNameList.size()];
		int i = 0;
		for (String s: subNameList)
			options[i++] = s;
		tvType.setText("");
		tvType.setVisibility(View.GONE);
		
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(activity.getString(R.string.dialog_name_select_type) + name);
		b.setCancelable(false);
		b.setSingleChoiceItems(options, -1 ,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				String typeName = subNameList.get(which);
				tvType.setText(typeName);
				tvType.setVisibility(View.VISIBLE);
				listener.onItemSelected(null, null,spinner.getSelectedItemPosition(),spinner.getSelectedItemId()); 
				dialog.cancel();
			}
		});
		AlertDialog dialog = b.create();
		if (dialog != null) {
			dialog.show();
			return true;
		}
		
		// Reached only if create gives no dialog; the callers ignore the result.
		return false;
	}
	
	/**
	 * Resolves the selected spinner name through PaymentSetting and falls back to the default
	 * setting when nothing is selected or the lookup finds nothing. The chosen sub-type from
	 * tvType is then written onto the returned setting.
	 */
	public PaymentSetting getPaidType() {
		PaymentSetting paid = null;
		String name = getPaymentName();
		if (!TextUtils.isEmpty(name))
			paid = PaymentSetting.get(name);
		if ( paid == null )
			paid = PaymentSetting.getDefault();
		paid.setNameSecondary(getPaymentNameSec());
		return paid;
	}
	
	/**
	 * Must run before the holder is used, because it stores the listener and member callback that
	 * the dialogs call later. Dark mode picks both the closed and drop-down layouts of the
	 * adapter.
	 */
	public void initSpinner(final Context context, final AdapterView.OnItemSelectedListener listener, final AddMemberShipListener addMemberShipListener) {
		this.addMemberShipListener=addMemberShipListener;
		paymentTypeList = PaymentSetting.listName(true, true);
		paymentTypeAdapter = new ArrayAdapter<String>(activity,  PrefManager.getEnableDarkMode(context)?  R.layout.spinner_layout_darkmode:  R.layout.spinner_layout, paymentTypeList);
		paymentTypeAdapter.setDropDownViewResource(PrefManager.getEnableDarkMode(context)? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
		spinner.setAdapter(paymentTypeAdapter);
		this.listener = listener;
		spinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// With no Integer tag yet, every selection is dropped. This includes the
						// spinner's own initial selection after setAdapter.
						if (PaymentTypeHolder.this.getTag() instanceof Integer) {
							Integer oldid = (Integer)PaymentTypeHolder.this.getTag();
							// The Integer unboxes and is compared with the long id. For an
							// ArrayAdapter the id equals the position, so re-selecting the stored
							// position does nothing. That is how setPaidType selects silently.
							if (oldid != id) {
								// The new position is stored before any dialog opens, so a second
								// selection event for the same position is ignored.
								PaymentTypeHolder.this.setTag(position);
								List<PaymentSetting> paymentList = PaymentSetting.getPaymentList();
								// Indexes the setting list by spinner position, which assumes it
								// is in the same order as the names from listName(true, true).
								PaymentSetting s = paymentList.get(position);
								List<String> subNameList = s.getSubName();
								if (subNameList != null && subNameList.size() > 0) {
									// The caller is notified later, from the sub-name dialog, once
									// a sub-type is picked.
									dialogAskSubName(s.getName(false), subNameList);
								}
								else {
									tvType.setText("");
									tvType.setVisibility(View.GONE);
									listener.onItemSelected(parent, view, position, id);
								}
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				}
		);
		// Returning true consumes every touch, so the built-in drop-down never opens and the
		// custom dialog replaces it. Only ACTION_DOWN does any work, which keeps one tap from
		// opening the dialog twice.
		spinner.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					return true;
				}
				// The plan check applies only inside CheckOut. Other screens open the dialog with
				// no plan gate.
				if (context instanceof CheckOut) {
					int planMultipayment = MyPlan.getPlanMultiPayment(activity);
					if (planMultipayment >= 1) {
						multiPaymentBlocked = false;
						AnalyticsManager.trackEvent("Paid Features", "Click", "Multi Payment Type - Active");
					}
					else {
						multiPaymentBlocked = true;
						if (multiPaymentBlockDlg == null) {
							multiPaymentBlockDlg = AlertUtils.showPlanFeatureNotAvailableDialog(activity, activity.getString(R.string.text_plan_multi_payment_type));
							if (multiPaymentBlockDlg != null) {
								multiPaymentBlockDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialog) {
										// When the plan notice closes, any drop-down that did open
										// is closed as well.
										SpinnerUtils.hideSpinnerDropDown(spinner);
									}
								});
							}
						} 
							else if (!multiPaymentBlockDlg.isShowing()) {
						  multiPaymentBlockDlg.show(); 
						}
						
						AnalyticsManager.trackEvent("Paid Features", "Click", "Multi Payment Type - Expired");
					}
					PaymentTypeHolder.this.trackingEvent("Multi Payment Type");
					if(!multiPaymentBlocked) {
						showPaymentDialog();
					} 
				}
				else {
					showPaymentDialog();
				}
				return true;
			}
		});
	}
		
	/**
	 * Re-reads the names and swaps in a new adapter only when they differ. An adapter is built
	 * only if initSpinner already made one. The grid dialog calls this before selecting, so names
	 * added in payment settings line up with the grid positions.
	 */
	public void reInitSpinner(Context context) {
		String[] nameList = PaymentSetting.listName(true, true);
		if(isUpdatePaymentSpinnerdata(nameList)){
			paymentTypeList=nameList;
			if (paymentTypeAdapter != null) {
				paymentTypeAdapter = new ArrayAdapter<String>(activity, PrefManager.getEnableDarkMode(context)? R.layout.spinner_layout_darkmode : R.layout.spinner_layout, paymentTypeList);
				spinner.setAdapter(paymentTypeAdapter);
			}
		}
	}
	
	/**
	 * Reports a change when the count differs from the spinner's item count, or when any new name
	 * is missing from the current list. For example, [Cash, Card] to [Cash, Voucher] counts one
	 * missing name, so it returns true. A pure reorder such as [Card, Cash] returns false.
	 */
	private boolean isUpdatePaymentSpinnerdata(String[] nameList) {
		boolean isChanged=false;
		int count=0;
		if(nameList.length!=spinner.getCount()){
			return true;
		}
		for(String ellement:nameList){
			if(!Arrays.asList(paymentTypeList).contains(ellement)){
				count++;
			}
		}
		if(count!=0){
			isChanged=true;
		}
		return isChanged;
	}

	/**
	 * Opens at most one payment dialog, since paymentDialog is set back to null only by its
	 * dismiss listener. A disabled spinner opens nothing.
	 */
	void showPaymentDialog(){
			if (spinner.isEnabled() && paymentDialog == null)
				createPaymentDialog(activity);
	}
	
	/**
	 * In BrowseQuick, the adapter is re-read from the activity so the dialog shows that screen's
	 * current order.
	 */
	void createPaymentDialog(final Activity activity){
		if(activity instanceof BrowseQuick){
			quickOrderItemAdapter=((BrowseQuick)activity).adpterOrderDetail;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setCancelable(false);
		builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			public void onClick (DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}
		});

		LayoutInflater inflater = LayoutInflater.from(activity);
		View infraded = inflater.inflate(R.layout.custom_payment_holder_type_memberinfo, null, false);

		builder.setView(infraded);
		 final EditText etSpecialNote = (EditText) infraded.findViewById(R.id.editTextSpecialNote);
		  final EditText etAgentCode = (EditText) infraded.findViewById(R.id.editTextAgentCode);

		  // The expand area toggles the agent and note section and swaps the expand and collapse
		  // icons to match.
		  final ImageView ivExpand=(ImageView)infraded.findViewById(R.id.iv_expand);
			final RelativeLayout expandLayout=(RelativeLayout)infraded.findViewById(R.id.layout_expand);
			final ImageView ivCollapse=(ImageView)infraded.findViewById(R.id.iv_collapse);
			final LinearLayout layout_linear=(LinearLayout)infraded.findViewById(R.id.layout_linear);
			expandLayout.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(layout_linear.getVisibility()==View.VISIBLE){
						layout_linear.setVisibility(LinearLayout.GONE);
						ivExpand.setVisibility(View.VISIBLE);
						ivCollapse.setVisibility(View.GONE);
					}else{
						layout_linear.setVisibility(LinearLayout.VISIBLE);
						ivExpand.setVisibility(View.GONE);
						ivCollapse.setVisibility(View.VISIBLE);
					}
					
				}
			});
		
		// Prefills from the Payment first, then from the quick-order's existing order, otherwise
		// blank. The section starts expanded when either the agent code or the note already has
		// text.
		if(payment!=null){
			etAgentCode.setText(payment.getAgentCode());
			etSpecialNote.setText(PaymentInfoDialog.showPaymentInfo(payment.getSpecialNote()));
			makePaymentNoteViewMore(etSpecialNote);	
			if(!TextUtils.isEmpty(payment.getAgentCode()) || !TextUtils.isEmpty(payment.getSpecialNote())){
				layout_linear.setVisibility(LinearLayout.VISIBLE);
				ivExpand.setVisibility(View.GONE);	
			}
			
		} else {
			if (quickOrderItemAdapter != null && quickOrderItemAdapter.getExistOrder() != null) {
				etAgentCode.setText(quickOrderItemAdapter.getExistOrder().getAgentCode());
				etSpecialNote.setText(PaymentInfoDialog.showPaymentInfo(quickOrderItemAdapter.getExistOrder().getSpecialNote()));
				makePaymentNoteViewMore(etSpecialNote);
				if(!TextUtils.isEmpty(quickOrderItemAdapter.getExistOrder().getAgentCode()) || !TextUtils.isEmpty(quickOrderItemAdapter.getExistOrder().getSpecialNote())){
					layout_linear.setVisibility(LinearLayout.VISIBLE);
					ivExpand.setVisibility(View.GONE);	
				}
							
			} else {
				etAgentCode.setText("");
				etSpecialNote.setText("");
				makePaymentNoteViewMore(etSpecialNote);
			}
		}

		// A stored agent list becomes the field's hint. Lists over 30 characters keep their first
		// 29 plus "...", so a 40-character list shows 32 characters.
		if(!TextUtils.isEmpty(PrefManager.getAgentList(activity))){
			String hint= PrefManager.getAgentList(activity);
			if(hint.length()>30){
				hint= hint.substring(0, 29) + "...";
			}
		etAgentCode.setHint(hint);
		}
		etSpecialNote.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
		});
		
		// With no agent list, typing is free and each edit is written back at once: to the Payment
		// with a refresh, or to the existing order followed by an adapter refresh.
		if (TextUtils.isEmpty(PrefManager.getAgentList(activity))) {
			etAgentCode.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable arg0) {
					if (payment != null) {
						payment.setAgentCode(arg0.toString());
						payment.refresh(true, true);
					} else if (quickOrderItemAdapter != null && quickOrderItemAdapter.getExistOrder() != null) {
						quickOrderItemAdapter.getExistOrder().setAgentCode(arg0.toString(),  false);
						quickOrderItemAdapter.notifyDataSetChanged();
					}
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
			});
		} else {
			// With an agent list, the field cannot take focus by touch, so a tap opens a picker
			// instead of the keyboard. Payments use DialogAsyncTask; quick orders use
			// EditAgentCodeDialogAsyncTask, whose reset and OK callbacks update the field and
			// invalidate the adapter.
			etAgentCode.setClickable(true);
	        etAgentCode.setFocusableInTouchMode(false);
	        if(payment!=null){
		        etAgentCode.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	TaskHelper.execute(payment.activity, new DialogAsyncTask(payment.activity, etAgentCode), 0);               
		            }
		        });
	        } else if (quickOrderItemAdapter != null) {
	            	etAgentCode.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			            	TaskHelper.execute(activity, new EditAgentCodeDialogAsyncTask(activity, quickOrderItemAdapter.getExistOrder(), new EditAgentCodeDialogAsyncTask.EditAgentCodeListner() {								
								@Override
								public void onClickReset() {
									etAgentCode.setText("");
									quickOrderItemAdapter.notifyDataSetInvalidated();						
								}
								
								@Override
								public void onClickOk(String agentCode) {
									etAgentCode.setText(agentCode);	
									quickOrderItemAdapter.notifyDataSetInvalidated();						
								}
							}), 0);
			            }
			        });
		        }
		}
		
		int planPlanMembership = MyPlan.getPlanMembership(activity);
		// Member info appears only for these membership plan codes; any other plan hides the whole
		// info block.
		if (planPlanMembership == 0 || planPlanMembership == 10 || planPlanMembership == 11 || planPlanMembership == 100) { 		
			// Failures while filling member info, such as a member that is not a PineappleMember,
			// are logged and leave the rest of the dialog usable.
			try {
				
				LinearLayout layoutMore = (LinearLayout) infraded.findViewById (R.id.layoutMore);
				TextView memberName = (TextView) infraded.findViewById (R.id.memberName);
				TextView textNodata = (TextView) infraded.findViewById (R.id.textNoData);
				TextView cardNo = (TextView) infraded.findViewById (R.id.tv_cardno);
				TextView tier = (TextView) infraded.findViewById (R.id.tvtier);
				TextView totalPoint = (TextView) infraded.findViewById (R.id.tvtotalpoints);
				PineappleMember pineappleMember = null;
				Button btn_find_edit_member = (Button) infraded.findViewById(R.id.btn_find_edit_member);
		
				layoutMore.setVisibility(View.GONE);
				textNodata.setVisibility(View.VISIBLE);
		
				// The existing order's member is preferred over the Payment's order member.
				if (quickOrderItemAdapter != null && quickOrderItemAdapter.getExistOrder() != null && quickOrderItemAdapter.getExistOrder().getMember() != null) {
					pineappleMember = (PineappleMember) quickOrderItemAdapter.getExistOrder().getMember();
				} else if (payment != null && payment.getOrder() != null && payment.getOrder().getMember() != null) {
					pineappleMember = (PineappleMember) payment.getOrder().getMember();
				}
				if (pineappleMember != null) {
					layoutMore.setVisibility(View.VISIBLE);
					textNodata.setVisibility(View.GONE);
		
					memberName.setText(pineappleMember.getMemberName().toString());
					cardNo.setText(pineappleMember.getMemberId().toString());
					tier.setText(pineappleMember.getTier().toString());
					totalPoint.setText(String.valueOf(pineappleMember.getTotalPoints()));
		
				}
		
				btn_find_edit_member.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						// paymentDialog is read at click time, after it has been assigned further
						// down, so the dialog is closed before the membership flow starts.
						if(paymentDialog.isShowing())
			            {
			            	paymentDialog.dismiss();
			            }
						
						addMemberShipListener.addMember();
		
					}
				});
			} catch (Exception e) {
				Log.d("Payment", "createPaymentDialog has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		} else {
			View layoutInfo = infraded.findViewById(R.id.layoutInfo);
			layoutInfo.setVisibility(View.GONE);
			
		}
		
		
		TextView textViewPaytype_settting = (TextView) infraded.findViewById(R.id.btn_payment_setting);
		textViewPaytype_settting.setPaintFlags(textViewPaytype_settting.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
		GridView gridView=(GridView) infraded.findViewById(R.id.payment_holder_gridview);
		gridView.setNumColumns(3);
	
	    PaymentNameAdapter adapter = new PaymentNameAdapter(activity);
	    gridView.setAdapter(adapter);
		// The grid height is fixed from its items so every payment name shows without inner
		// scrolling.
		setGridViewHeightBasedOnChildren(gridView, 3,activity);
		
		paymentDialog = builder.create();
		paymentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the reference here is what lets showPaymentDialog open a new dialog
				// later.
				paymentDialog = null;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
				if(paymentDialog.isShowing())
			    {
				 paymentDialog.dismiss();
			    }
				// The spinner is refreshed before selecting, so a grid position points at the same
				// name in the spinner. The selection then goes through the spinner listener.
				reInitSpinner(activity);
				spinner.setSelection(position);
				
		}
		});
		
		textViewPaytype_settting.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				// Only admin users may open the payment type setup screen; others get a toast.
				if(manager.isUserAdmin()){
					if(paymentDialog.isShowing())
		            {
						paymentDialog.dismiss();
		            }
					Intent intent = new Intent(activity, PaymentType.class);
					activity.startActivity(intent);
					trackingEvent("Payment Type");
				}else{
					Toast.makeText(activity, activity.getString(R.string.text_message_no_acess_right_to_configure), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		if(paymentDialog!= null){
			if(!paymentDialog.isShowing()){
				paymentDialog.show();
			}
			KeyboardUtils.hideSoftKeyboard(paymentDialog);
		}
	}
			
	/**
	 * Limits the note field to two lines with a "view" link. The link opens PaymentInfoDialog on
	 * the note and order, taken from the Payment when present, otherwise from the existing order.
	 */
	private void makePaymentNoteViewMore(final EditText editTextSpecialNote) {
		PaymentNoteTextReadMore.makeTextViewResizable(editTextSpecialNote, 2, activity.getString(R.string.button_click_to_view), true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String noteText = null;
				if (payment != null) {
					noteText = payment.getSpecialNote();
				} else {
					noteText = quickOrderItemAdapter.getExistOrder().getSpecialNote();
				}
				Order order = null;
				if (payment != null) {
					order = payment.getOrder();
				} else {
					order = quickOrderItemAdapter.getExistOrder();
				}
				PaymentNoteListener cb = new PaymentNoteListener() {
					@Override
					public void onSuccess(String text) {
						editTextSpecialNote.setText(PaymentInfoDialog.showPaymentInfo(text));
						if (payment != null) {
							// Payment edits are applied and refreshed at once; quick-order edits
							// are marked dirty and the BrowseQuick order view is redrawn.
							payment.setSpecialNote(text);
							payment.refresh(true, true);
						} else {
							if (quickOrderItemAdapter != null) {
								quickOrderItemAdapter.getExistOrder().setSpecialNote(text, false);
								
								//Force set dirty order
								quickOrderItemAdapter.getExistOrder().setDirty(true);	
								if (activity instanceof BrowseQuick) {
									((BrowseQuick)activity).updateView(BrowseQuick.ViewType.ORDER);
								}
							}
						}
						//Update Payment Edit box View More
						makePaymentNoteViewMore(editTextSpecialNote);
					}
				};
				PaymentInfoDialog paymentNoteDialog = new PaymentInfoDialog(activity, manager, order, noteText, cb);
				paymentNoteDialog.openPaymentInfoDialog();
			}
		});
	}

	/**
	 * Clears the sub-type so a programmatic selection never carries the previous one.
	 */
	public void setSelection(int position) {
		spinner.setSelection(position);
		tvType.setText("");
		tvType.setVisibility(View.GONE);
	}
	
	public void setEnabled(boolean enable) {
		spinner.setEnabled(enable);
		tvType.setEnabled(enable);
	}

	/**
	 * Splits "Primary (Secondary)": "Card (Visa)" gives "Card" and "Visa". Text with no "(", such
	 * as "Cash", or with more than one "(", is used whole as the primary name.
	 */
	public void setPaidType(String type) {
		String typePrimary = "";
		String typeSecondary = "";
		// support format "typePrimary (typeSecondary)"
		String[] tokens = type.split("\\(");
		if (tokens.length == 2) {
			tokens = tokens[1].split("\\)");
			if (tokens.length > 0 && tokens[0].length() > 0) {
				typePrimary = type.substring(0,type.indexOf("(")).trim();
				typeSecondary = tokens[0].trim();
			}
			else {
				// An empty secondary, as in "Card ()", keeps the whole string as the primary name.
				typePrimary = type;
			}
		}
		else {
			typePrimary = type;
		}
		
		SpinnerAdapter adapter = spinner.getAdapter();
		int len = adapter.getCount();
		String[] nonAddName = PaymentSetting.listName(false, true);
		for (int i = 0; i < len; i++) {
			String name = (String)adapter.getItem(i);
			// A name matches either the spinner item or the name at the same index in the
			// listName(false, true) list.
			if (typePrimary.compareTo(name)==0 || (nonAddName != null && nonAddName.length > i && nonAddName[i].compareTo(typePrimary)==0)) {
				tvType.setTag(typeSecondary);
				tvType.setText(typeSecondary);
				if (!TextUtils.isEmpty(typeSecondary))
					tvType.setVisibility(View.VISIBLE);
				else
					tvType.setVisibility(View.GONE);
				// The tag is stored before setSelection, so the spinner listener sees the same id
				// and neither asks for a sub-type nor notifies the caller.
				this.setTag(i);
				spinner.setSelection(i);
				return;
			}
		}
		// An unknown name is logged and the holder falls back silently to position 0 with no
		// sub-type.
		DishManager.eventError("", "Invalid paid type - " + typePrimary + " and reset to default");
		tvType.setTag("");
		tvType.setText("");
		tvType.setVisibility(View.GONE);
		this.setTag(0);
		spinner.setSelection(0);
	}
	
	/**
	 * Returns null when the spinner has no selected item; getPaidType then uses the default
	 * setting.
	 */
	public String getPaymentName() {
		return (String)spinner.getSelectedItem();
	}
	
	public String getPaymentNameSec() {
		return tvType.getText().toString();
	}
	
	/**
	 * Converts dp to pixels with the activity's display metrics and truncates the result to an
	 * int.
	 */
	private static int dpToint(int dp,Activity activity) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
	}

	
	/**
	 * Uses the first item's measured height plus 5dp as one row's height. With more items than
	 * columns it multiplies by (int)(items/columns + 1): 7 items in 3 columns gives 3 rows, and 6
	 * items also gives 3 rows. With no adapter it returns without resizing.
	 */
	public static void setGridViewHeightBasedOnChildren(GridView gridView, int columns, Activity activity) {
	    ListAdapter gridViewadapter = gridView.getAdapter();
	    if (gridViewadapter == null) {
	       
	        return;
	    }

	    int totalHeight = 0;
	    int items = gridViewadapter.getCount();
	    int rows = 0;
	    View listItem= gridViewadapter.getView(0, null, gridView);
	    listItem.measure(0, 0);
	    totalHeight = listItem.getMeasuredHeight()+dpToint(5,activity);
	    if(items>columns){
	    float x =(float) 1;
	    	if(items>columns){
	    		x =(float) items/columns;
	    		rows =(int) (x+1);
	    		totalHeight *= rows;
	    	}
	    }
	
	    ViewGroup.LayoutParams params = gridView.getLayoutParams();
	    params.height = totalHeight;
	    gridView.setLayoutParams(params);
		}
	/**
	 * Sends the event under "PlanE_" plus the plan code when the plan has expired, otherwise under
	 * "Plan_" plus the plan code.
	 */
	private void trackingEvent(String event) {
		if (MyPlan.isPlanExpired(activity, 0)) {
			AnalyticsManager.trackEvent(new StringBuilder("PlanE_").append(MyPlan.getPlanCode(activity)).toString(), "2Action", event);
		} else {
			AnalyticsManager.trackEvent(new StringBuilder("Plan_").append(MyPlan.getPlanCode(activity)).toString(), "2Action", event);
		}
	}
		
		/**
		 * Shows a blocking progress dialog while the stored comma-separated agent list is parsed
		 * off the UI thread, then opens the agent picker.
		 */
		class DialogAsyncTask extends AsyncTask<Integer, Integer, String>{
			
			Dialog dialog;
			Context context;
			StringBuilder hint;
			List<String> agentList=null;
			EditText etAgentCode;
			public DialogAsyncTask(Context context,EditText etAgentCode){
				this.context=context;
				this.etAgentCode=etAgentCode;
				}
			
			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(context,null, context.getString(R.string.msg_loading), false, false);
				dialog.show();
				super.onPreExecute();
			}
			
			@Override
			protected String doInBackground(Integer... params) {
				
				String agentListStr = PrefManager.getAgentList(context);
				hint= new StringBuilder();
				if(!TextUtils.isEmpty(agentListStr)){
					String[] list = agentListStr.split(",");
					// Each entry is trimmed in place and the hint is built from the first four.
					// For example, "A, B, C, D, E" becomes "A, B, C, D...".
					for(int i =0;i<list.length;i++){
						String s=list[i] = list[i].trim();
						if(i==0){
							hint.append(s);
						}else if(i<=2){
							hint.append(", "+ list[i]);
						}else if(i==3)
						{
							hint.append(", "+ list[i]+"...");
						}
					}
					// The list is built only on this task's first run, from the trimmed entries.
					if(agentList==null){
						agentList = new ArrayList<String>(Arrays.asList(list));
					}
				}
				return agentListStr;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
			}
			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();
				// An empty agent list just closes the progress dialog and opens no picker.
				if(!TextUtils.isEmpty(result)){
					openAgentListDialog(agentList,context,hint.toString(),etAgentCode);
				}
				super.onPostExecute(result);
			}
		}
		/**
		 * Lets the user filter the agent list and pick or type a code. The clear icon and search
		 * box reference each other through their tags.
		 */
		private Dialog openAgentListDialog(List<String> agentList,Context context,String hintValue,final EditText etAgentCode){
			
			AlertDialog.Builder builder=new AlertDialog.Builder(context);
			builder.setTitle( R.string.dialog_title_agent_code );
			LayoutInflater inflater= LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.dialog_show_agent_list,null);
			builder.setView(view);
			ListView listViewagentList= (ListView) view.findViewById(R.id.listViewagentList);
			final EditText editTextSearch=(EditText)view.findViewById(R.id.editTextSearch);
			final ImageView imageViewClear= (ImageView) view.findViewById(R.id.imageViewClear);
			editTextSearch.setTag(imageViewClear);
			imageViewClear.setVisibility(View.GONE);
			imageViewClear.setTag(editTextSearch);
			imageViewClear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v.getTag()!=null && v.getTag() instanceof EditText){
						((EditText)v.getTag()).setText("");
						// The clear icon empties both the search box and the agent field, but it
						// leaves the Payment unchanged until OK or Clear.
						etAgentCode.setText("");
					}
				}
			});
			editTextSearch.setHint(hintValue);
			final AgentCodeListAdapter agentCodeListAdapter = new AgentCodeListAdapter(agentList);
			listViewagentList.setAdapter(agentCodeListAdapter);	
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			builder.setNeutralButton(R.string.button_clear, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clear and OK write to payment directly; this picker is opened only from the
					// Payment branch.
					etAgentCode.setText("");
					payment.setAgentCode("");
					payment.refresh(true, true);
				}
			});
			
			builder.setPositiveButton(R.string.button_ok,  new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			// OK takes the search box text as typed, so it can be a code that is not in
	    			// the list.
	    			String searchText =  editTextSearch.getText().toString();
	    			etAgentCode.setText(searchText);
					payment.setAgentCode(searchText);
					payment.refresh(true, true);
	    		}
			});
			editTextSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String agent_name = s.toString();
					// Each edit filters the adapter, and the clear icon is shown only while there
					// is text.
					agentCodeListAdapter.searchAgent(agent_name);
					agentCodeListAdapter.notifyDataSetInvalidated();
					if(TextUtils.isEmpty(editTextSearch.getText().toString())){
						imageViewClear.setVisibility(View.GONE);
					}else{
						imageViewClear.setVisibility(View.VISIBLE);
					}
					
				}
			});
			
			Dialog dialog= builder.create();
			dialog.show();
			
			listViewagentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// A row's String tag is copied into the search box, which in turn filters the
					// list to that entry.
					if(view!=null && view.getTag()!=null){
					if(view.getTag() instanceof String)
					{
						String selButton=view.getTag().toString();
						editTextSearch.setText(selButton);
					}
					}
				}
			});
			return dialog;
		
		}
	}
