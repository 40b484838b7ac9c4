/*
 * Base screen that other activities extend for shared toolbar, title, progress dialog, toast,
 * notification and camera helpers. setupToolbar must run after setContentView, because it looks
 * the app bar views up by id and makes the toolbar the support action bar that setTitle,
 * showBackActionBar and setSubTitle then use. Dialog and toast helpers post their work through
 * runOnUiThread, so worker threads can call them, and each dialog is kept in a field so the
 * matching dismiss call can close it. Notification helpers do nothing until registerNotify has
 * created a manager.
 */
package com.welnetia.member.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.welnetia.member.R;
import com.welnetia.member.app.notify.NotifiyManager;
import com.welnetia.member.app.util.DialogUtils;
import com.welnetia.member.sdk.MemberApp;

public class BaseActivity extends AppCompatActivity {
	protected Activity callingActivity ;
	
	protected ProgressDialog progressDlg ;
	protected ProgressDialog waitingProgressDlg ;
		
	private CharSequence title ;
	
	protected AppBarLayout appBarLayout ;
	protected CollapsingToolbarLayout collapsingToolbar ;
	protected Toolbar toolbar ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// callingActivity is filled only when the application object is a MemberApp; otherwise it
		// stays null.
		Context context = getApplicationContext() ;
		if (context instanceof MemberApp) {
			callingActivity = ((MemberApp)context).getCallingActivity() ;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId() ;
		// The up arrow closes the screen, and the item is still passed to super.
		if (id == android.R.id.home) {
			finish();
		}
				
		return super.onOptionsItemSelected(item);
	}
	
	public void setupToolbar() {
		appBarLayout = (AppBarLayout) findViewById(R.id.appbar) ;
		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar) ;
		toolbar = (Toolbar) findViewById(R.id.toolbar) ;
	    // Without a toolbar in the layout, getSupportActionBar depends on the theme's own action
	    // bar, and the title helpers need it to be non-null.
	    if (toolbar != null) {
	        setSupportActionBar(toolbar);
	  	}
	}

	protected void expand() {
		// A zero delay runs the work after the current message. It needs appBarLayout from
		// setupToolbar and re-applies the title last saved by setTitle(CharSequence).
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				appBarLayout.setExpanded(true);
				if (toolbar != null) {
					toolbar.setTitle(title);
					setSupportActionBar(toolbar);
				}
				if (collapsingToolbar != null) {
					collapsingToolbar.setTitle(title);
				}
				getSupportActionBar().setTitle(title);
			}
		}, 0);
	}
	
	private void collapse() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				appBarLayout.setExpanded(false);
			}
		}, 0);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);

		// Kept so that expand can restore it.
		this.title = title ;

		getSupportActionBar().setTitle(title);
		if (collapsingToolbar != null) {
			collapsingToolbar.setTitle(title);
		}
		if (toolbar != null) {
			toolbar.setTitle(title);
			setSupportActionBar(toolbar);
		}
	}

	/**
	 * Unlike the CharSequence overload, this leaves the saved title unchanged, so a later expand
	 * shows the previous text.
	 */
	@Override
	public void setTitle(int title) {
		super.setTitle(title);
		if (collapsingToolbar != null) {
			collapsingToolbar.setTitle(getString(title));
		}
		if (toolbar != null) {
			toolbar.setTitle(getString(title));
		}

		getSupportActionBar().setTitle(title);
	}

	private NotifiyManager notifiyManager ;

	public void registerNotify(NotifiyManager.NotifyCallback callback) {
		// Each call builds a new manager bound to this activity and registers the callback on it.
		notifiyManager = new NotifiyManager(this) ;
		notifiyManager.register(callback) ;
	}

	public void unregisterNotify() {
		if (notifiyManager != null)
			notifiyManager.unregister();
	}

	public void sendNotify(int reason) {
		if (notifiyManager != null)
			notifiyManager.send(reason) ;
	}
	
	public void showBackActionBar() {
		ActionBar actionBar = getSupportActionBar() ;
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);		
	}	

	public void setSubTitle(String sub) {
		ActionBar actionBar = getSupportActionBar() ;
		actionBar.setSubtitle(sub);
	}
	
	/**
	 * The dialog field is set only when the posted runnable runs; show and dismiss called from the
	 * same thread reach the UI queue in call order.
	 */
	public void showWaitingProgress(final boolean cancell) {
		final BaseActivity parent = this ;
		runOnUiThread(new Runnable() {
			public void run() {
				waitingProgressDlg = DialogUtils.
						showWaitingProgress(parent, cancell) ;
			}
		});
	}
	
	public void dismissWaitingProgress() {
		runOnUiThread(new Runnable() {
			public void run() {				
				if (waitingProgressDlg != null && waitingProgressDlg.isShowing()) {
					waitingProgressDlg.dismiss();
				}				
			}
		});
	}
	
	public void showProgress(final String title, final String message, final boolean cancell) {
		final BaseActivity parent = this ;
		runOnUiThread(new Runnable() {
			public void run() {
				progressDlg = DialogUtils.
						showProgressDialog(parent, title, message, cancell) ;				
			}
		});
	}
	
	public void dismissProgress() {
		runOnUiThread(new Runnable() {
			public void run() {				
				if (progressDlg != null && progressDlg.isShowing()) {
					progressDlg.dismiss();
				}				
			}
		});
	}	
	
	/**
	 * Changes only the titled progress dialog, not the waiting one.
	 */
	public void updateProgressMessage(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDlg != null) {
					progressDlg.setMessage(message);
				}
			}
		});
	}
	
	public void showToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void showToast(final int message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();				
			}
		});
	}

    public void dispatchTakePictureIntent(int REQUEST_TAKE_PHOTO) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera starts only if some app can handle the capture, with the result coming back
        // through onActivityResult under the given request code; otherwise nothing happens.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }

    /**
     * Reads the DATA column of the first row the content resolver returns for the uri.
     */
    private String getImagePathFromCamera(Uri uri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = getContentResolver().
                query(uri, filePathColumn, null, null, null);
        cursor.moveToFirst();
        String fileName = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
        cursor.close();

        return fileName;
    }
}
