/*
 * Builds a fixed premium-upgrade prompt on top of DialogBuilder, with a "later" button and an
 * "upgrade" button whose clicks go to one optional listener. The constructor fills in the title,
 * three messages and default button labels. Callers may then replace the labels or set the
 * listener. create turns whatever labels are set at that moment into buttons.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.peldetia.android.R;

public class PremiumDialogBuilder extends DialogBuilder { 

	private CharSequence 				negativeText;
	private CharSequence				positiveText;
	private OnClickListener 			clickListener;
   
    public PremiumDialogBuilder(Context context) {
        
    	super(context);
		
		init(context);
    }
    
    private void init (Context context) {
		negativeText = context.getText(R.string.button_later);
		positiveText = context.getText(R.string.button_premium_upgrade);

        this.setTitle(R.string.title_plan_premium_upgrade);
		
        this.setMessage1(R.string.msg1_plan_premium_upgrade);
        this.setMessage2(R.string.msg2_plan_premium_upgrade);
        this.setMessage3(R.string.msg3_plan_premium_upgrade);
    }
    
    /**
     * The empty default bodies let a caller override just one of the two callbacks.
     */
    public abstract static class AbsClickListener implements OnClickListener {

		public void onPositiveClick (DialogInterface dialog, int which) {}
		public void onNegativeClick (DialogInterface dialog, int which) {}
    }
    
    public interface OnClickListener {

		public void onPositiveClick (DialogInterface dialog, int which);
		public void onNegativeClick (DialogInterface dialog, int which);
    }
    
    public void setOnClickListener (OnClickListener listener) {

    	this.clickListener = listener;
    }

    /**
     * This only takes effect if called before create, because create reads the label then. Passing
     * null leaves the dialog without a positive button.
     */
    public void setPositiveText (String positionText) {

    	this.positiveText = positionText;
    }
    
    public void setNegativeText (String negativeText) {

    	this.negativeText = negativeText;
    }
     
	@Override
	public AlertDialog create () {

		// A null label skips the button entirely rather than showing an empty one.
		if (positiveText != null) {
			this.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
       
       		@Override
       		public void onClick(DialogInterface dialog, int which) {
           
       			// The listener is read at click time, so one set after create still receives
       			// clicks. With no listener set, the click has no extra effect.
       			if (clickListener != null) {

       				clickListener.onPositiveClick(dialog, which);
       			}
            }
   		});
		}

		if (negativeText != null) {
			this.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
       
       			@Override
       			public void onClick (DialogInterface dialog, int which) {
           
       				if (clickListener != null) {

       					clickListener.onNegativeClick(dialog, which);
       				}
       			}
   			});
		}

		return super.create();
	}
}
