/*
 * Builds an AlertDialog whose whole content is a custom inflated layout with a title bar, an
 * optional message title, a message and a progress bar. The layout is inflated once in init. The
 * setters style or fill its views directly, and each does nothing if the layout lacks that view.
 * The title text is kept in a field and written into the layout's title view again in create,
 * which also installs the layout as the dialog's view, so setters may be called before create in
 * any order.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldetia.android.R;

public class ProgressDialogBuilder extends AlertDialog.Builder { 
   
    private LinearLayout	titleLayout;
    private LinearLayout	backgroundLayout;
    private TextView 		title;
    private TextView		msgTitle;
    private TextView		message;
    private ProgressBar		progress;
    
    private View 			view;
    /**
     * Holds the verifying-account string until setTitle replaces it.
     */
    private CharSequence	titleText;
   
    public ProgressDialogBuilder(Context context) {
    	
        super(context);
        
        init(context);
    }
    
    /**
     * Because this constructor is private, only this class can choose a theme; it runs the same
     * init.
     */
    private ProgressDialogBuilder(Context context, int theme) {
        
    super(context, theme);
    
    	init(context);
    }
    
    private void init(Context context) {
		titleText = context.getString(R.string.title_verifying_account);
        
        LayoutInflater 	inflater = LayoutInflater.from(context);
        
        view = inflater.inflate(R.layout.dialog_general_progress_layout, null);
        
        // Any of these may be null if the layout lacks the id, which is why each setter checks its
        // view first.
        titleLayout = view.findViewById(R.id.titleLayout);
        backgroundLayout = view.findViewById(R.id.backgroundLayout);
        title = view.findViewById(R.id.title);
        msgTitle = view.findViewById(R.id.msgTitle);
        message = view.findViewById(R.id.message);
        
        progress = (ProgressBar) view.findViewById(R.id.progress);
    }

    /**
     * Set the background color of Title section.
     * 
     * @param color
     */
    public void setTitleBackgroundColor(final int color) {
    	
    	if (titleLayout != null) {
    		
    		titleLayout.setBackgroundColor(color);
    	}
    }

    /**
     * Set the text color of Title section.
     * 
     * @param color
     */
    public void setTitleTextColor (final int color) {

    	if (title != null) {
    		
    		title.setTextColor(color);
    	}
    }
    
    /**
     * Set the background color of Main section (body).
     * 
     * @param color
     */
    public void setBackgroundColor (final int color) {

    	if (backgroundLayout != null) {
    		
    		backgroundLayout.setBackgroundColor(color);
    	}
    }
    
    /**
     * Set the text color of Message (body of message).
     * 
     * @param color
     */
    public void setTextColorMessage (final int color) {

    	if (message != null) {
    		
    		message.setTextColor(color);
    	}
    }

    /**
     * Set the text size of Message (body of message).
     * 
     * @param size
     */
    public void setTextSizeMessage (final float size) {

    	if (message != null) {
    		
    		message.setTextSize(size);
    	}
    }
    
    /**
     * Set the typeface of Message (body of message).
     * 
     * @param typeface
     * @param style
     */
    public void setTypefaceMessage (final Typeface typeface, final int style) {

    	if (message != null) {
    		
    		message.setTypeface(typeface, style);
    	}
    }
    
    /**
     * Set the typeface of Message (body of message).
     * 
     * @param typeface
     */
    public void setTypefaceMessage (final Typeface typeface) {

    	if (message != null) {
    		
    		message.setTypeface(typeface);
    	}
    }

    /**
     * Set message.
     * 
     * @param msg
     */
    public void setMessage (final String msg) {

    	if (message != null) {
    		
    		message.setText(msg);
    		// The view is made visible together with its text, whatever visibility the layout gave
    		// it.
    		message.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Set message Title.
     * 
     * @param msg Title
     */
    public void setMessageTitle (final String msg) {

    	// A null msg leaves the message title unchanged.
    	if (msg != null) {
    		
    		msgTitle.setText(msg);
    		msgTitle.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Set title.
     * 
     * @param title
     */
	@Override
	public AlertDialog.Builder setTitle(CharSequence title) {
		// super is not called, so the builder's own title is never set. The text goes only into
		// the layout's title view and is kept for create.
		titleText = title;  
		if(this.title!=null) this.title.setText(titleText);
		return this;
	}

	@Override
	public AlertDialog.Builder setTitle (int titleId) {

		// Stores the resolved string so that create, which passes titleText back through
		// setTitle(CharSequence), shows the same title.
		titleText = getContext().getString(titleId);
		
		if (title != null) {
			title.setText(titleId);
		}
		return this;
	}

	@Override
	public AlertDialog create () {

		// Writes the stored title into the layout once more, then makes the inflated layout the
		// dialog's entire content.
		setTitle(titleText); 
		setView(view);
		return super.create();
	}
}
