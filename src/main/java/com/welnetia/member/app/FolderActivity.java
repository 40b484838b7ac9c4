/*
 * Lets the user browse folders and pick a file that is handed back to the membership screen for
 * JSON import. FolderLayout reports clicks through the listener methods here. Folder clicks
 * retitle the screen with the new path and unreadable folders raise a dialog. A file click passes
 * the file to the calling Memberships activity and closes with result FILE_CLICKED. Storage
 * permission requests and their results go through one lazily created PermissionsDispatcher.
 */
package com.welnetia.member.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.View;

import com.welnetia.member.R;
import com.welnetia.member.app.membership.Memberships;
import com.welnetia.member.app.permissions.PermissionsDispatcher;
import com.welnetia.member.app.widget.FolderLayout;
import com.peldetia.android.cafe.WelneTia;

import java.io.File;

public class FolderActivity extends BaseActivity implements 
	FolderLayout.OnFolderItemListener, PermissionsDispatcher.IPermissionChecker {

	private FolderLayout layoutFolder ;
	
	public static final int FILE_CLICKED = 100 ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.folders) ;

		setupToolbar();
		showBackActionBar() ;	
		
		layoutFolder = (FolderLayout) findViewById(R.id.layoutFolder) ;
		layoutFolder.setOnFolderItemListener(this);
		// The path strip is hidden; the current path is shown as the title instead.
		layoutFolder.setPathViewVisibility(View.GONE);		

		setTitle(layoutFolder.getCurrentPath()) ;
	}

	@Override
	public void onCannotFileRead(File file) {
		new AlertDialog.Builder(this)
		.setTitle("Message")
		.setMessage("[" + file.getName() + "] folder can't be read!")
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					// The OK button only closes the dialog.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	@Override
	public void onFileClicked(File file) {
		Activity callingActivity = ((WelneTia)getApplication()).getCallingActivity() ; 
		// The application must be a WelneTia. If the caller is missing or is not a Memberships
		// screen, the click is ignored and this screen stays open.
		if (callingActivity != null && callingActivity instanceof Memberships) {
			((Memberships)callingActivity).setImportJsonFile(file) ;
			
			setResult(FILE_CLICKED) ;
			finish() ;
		}
	}

	@Override
	public void onFolderClicked(File file) {
		setTitle(layoutFolder.getCurrentPath()) ;
	}

	private PermissionsDispatcher permissionsDispatcher ;
	/**
	 * Creates the dispatcher on first use and reuses it afterwards.
	 */
	private PermissionsDispatcher createPermissionDispatcher() {
		if (permissionsDispatcher == null) {
			permissionsDispatcher = new PermissionsDispatcher(this) ;
		}

		return permissionsDispatcher ;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		createPermissionDispatcher().onRequestPermissionsResult(this,
			requestCode, grantResults, PermissionsDispatcher.PERMISSIONS_STORAGE) ;
	}

	@Override
	public void askPermissions() {
		createPermissionDispatcher().showPermissionsCheck(this, PermissionsDispatcher.PERMISSIONS_STORAGE) ;
	}
}
