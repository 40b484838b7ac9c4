/*
 * Lets the user pick an image from the camera, the gallery or a web search screen, or pick no
 * image, and hands it back to the caller as a result intent with the image URI and optional "name"
 * and "category" extras. The launching intent's action sets one of five mode flags, which shortens
 * the menu and later decides the crop shape and output size. onCreate shows the choice dialog, and
 * the chosen source comes back through onActivityResult. There the URI is resolved and a name and
 * parent folder are taken from its path. The image is then either returned at once or refined and
 * cropped, with the crop output returned. Fields that must survive recreation while another app is
 * in front are written in onSaveInstanceState and read back at the top of onCreate.
 */
package com.peldetia.android.cafe.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.camera.CropImageIntentBuilder;
import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.RefineCapturedImageTask;
import com.peldetia.android.cafe.helper.ImageUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.welnetia.sdk.DishManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SelectImageActivity extends Activity {
	static final String TAG = "SelectImageActivity";
	/**
	 * Absolute path of the last temp file made by createImageFile; it is carried through saved
	 * instance state with the other fields.
	 */
	String mCurrentPhotoPath;
	/**
	 * Source image URI. The camera option fills it with a FileProvider URI before launching. The
	 * gallery and web options clear it so that onActivityResult reads the URI from the returned
	 * intent instead.
	 */
	private Uri mImageCaptureUri = null;

	/**
	 * Request codes that onActivityResult switches on; every crop launch, from cropImage or
	 * doCrop, uses CROP_FROM_CAMERA.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int CROP_FROM_CAMERA = 2;
	private static final int PICK_FROM_FILE = 3;
	private static final int SEARCH_FROM_WEB = 4;

	/**
	 * Search term from the launching intent's "keyword" extra, passed on to SearchImageActivity
	 * only when not empty.
	 */
	private String keyword = null;

	/**
	 * Actions a caller can launch with; onCreate matches the action exactly against each and sets
	 * the matching flag below.
	 */
	public static final String ACTION_ADVERTISEMENT_SELF_ORDER = "capture.self_order.ad";
	public static final String ACTION_LOGO_SELF_ORDER = "capture.self_order.logo";
	public static final String ACTION_LOGO = "capture.logo";
	public static final String ACTION_KIOSK_IMAGE = "capture.kiosk.image";
	public static final String ACTION_QUICK_ORDER_CUSTOMIZE = "capture.quick_order_customize.logo";

	/**
	 * Mode flags; when any is set the "Select from web" item is dropped, and cropImage uses them
	 * to choose aspect ratio and output size.
	 */
	private boolean selfOrderAdvertisement = false;
	private boolean selfOrderLogo = false;
	private boolean captureLogo = false;
	private boolean kioskImageLogo = false;
	private boolean quickOrderCustomizeLogo = false;

	final static boolean enableCrop = false;

	/**
	 * Where the crop output is written; set by cropImage or doCrop and returned when the
	 * CROP_FROM_CAMERA result arrives.
	 */
	private Uri cropImageFile = null;
	/**
	 * Taken from the last two path segments of the chosen image and sent back as the "name" and
	 * "category" extras.
	 */
	private String originalName = null;
	private String parentFolder = null;

	void showToast(String message) {
		Toast.makeText(SelectImageActivity.this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * File.createTempFile adds random characters after the "fz_<millis>" prefix, so two calls in
	 * the same millisecond still get distinct files in the app-specific Pictures directory.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = String.valueOf(System.currentTimeMillis());
		String imageFileName = "fz_" + timeStamp;
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity can be destroyed while the camera or picker is in front; restoring
		// mImageCaptureUri matters because a camera given EXTRA_OUTPUT writes to that URI rather
		// than returning it.
		if(savedInstanceState != null) {
			mImageCaptureUri = savedInstanceState.getParcelable("imageCaptureUri");
			cropImageFile = savedInstanceState.getParcelable("cropImageFile");
			originalName = savedInstanceState.getString("originalName");
			parentFolder = savedInstanceState.getString("parentFolder");
			mCurrentPhotoPath = savedInstanceState.getString("currentPhotoPath");
		}

		try {

			Intent intent = this.getIntent();
			if(intent != null) {
				String action = intent.getAction();

				// Each check guards against a null or empty action; since the five action strings
				// differ, at most one flag ends up true.
				if(!TextUtils.isEmpty(action)) {
					if(action.compareTo(ACTION_ADVERTISEMENT_SELF_ORDER) == 0) {
						selfOrderAdvertisement = true;
					}
				}

				if(!TextUtils.isEmpty(action)) {
					if (action.compareTo(ACTION_LOGO_SELF_ORDER) == 0) {
						selfOrderLogo = true;
					}
				}

				if(!TextUtils.isEmpty(action)) {
					if(action.compareTo(ACTION_LOGO) == 0) {
						captureLogo = true;
					}
				}

				if(!TextUtils.isEmpty(action)) {
					if(action.compareTo(ACTION_KIOSK_IMAGE) == 0) {
						kioskImageLogo = true;
					}
				}

				if(!TextUtils.isEmpty(action)) {
					if(action.compareTo(ACTION_QUICK_ORDER_CUSTOMIZE) == 0) {
						quickOrderCustomizeLogo = true;
					}
				}


			    if(intent.getStringExtra("keyword") != null) {
			    	keyword = intent.getStringExtra("keyword");
			    }

			}

			// Makes sure the public Pictures directory exists, because saveBitMapToFile and both
			// crop paths write their files there.
			File parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if(!parentDir.exists()) {
				parentDir.mkdirs();
			}

			String[] itemsMain;
			// Menu indices depend on the mode: with a flag set, index 2 is "No Image"; otherwise
			// index 2 is the web search and index 3 is "No Image".
			if(captureLogo || selfOrderLogo || selfOrderAdvertisement || quickOrderCustomizeLogo || kioskImageLogo) {
				itemsMain = new String[]{"Take from camera (Landscape)", "Select from gallery", "No Image" };
			} else {
				itemsMain = new String[]{"Take from camera (Landscape)", "Select from gallery", "Select from web", "No Image" };
			}

			ArrayAdapter<String> adapterMain = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, itemsMain);
			AlertDialog.Builder builderMain = new AlertDialog.Builder(this);

			builderMain.setTitle("Select Image");
			builderMain.setAdapter( adapterMain, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int item ) {
					if(item == 0)
					{
						try {

							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							File f = createImageFile();

							if (f != null) {
								// The authority string must match a FileProvider declared for this
								// app. The camera writes the full-size photo to this URI, and
								// onActivityResult keeps it because the field is already non-null.
								mImageCaptureUri = FileProvider.getUriForFile(getApplicationContext(), "com.peldetia.android.fileprovider", f);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
							}
							startActivityForResult(intent, PICK_FROM_CAMERA);
						}catch(ActivityNotFoundException e){
							showToast(getString(R.string.msg_camera_not_found));
							finish();
						} catch (SecurityException sec) {
                    		showToast(getString(R.string.msg_camera_no_permission));
                        	finish();
						} catch (Exception e) {
							// Any other failure, such as an IOException from createImageFile,
							// falls back to a plain capture intent with no output URI. Such a
							// camera may return only a small bitmap in the "data" extra, which
							// onActivityResult saves to a file.
							try {
								mImageCaptureUri = null;
								Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
								startActivityForResult(intent, PICK_FROM_CAMERA);
							}catch(ActivityNotFoundException anf){
								showToast(getString(R.string.msg_camera_not_found));
								finish();
							}
						}

					} else if(item == 1) {
						try
						{

							// Cleared so that onActivityResult takes the picked image from
							// data.getData().
							mImageCaptureUri = null;
							Intent intent = new Intent();
		                    	intent.setType("image/*");
		                    	intent.setAction(Intent.ACTION_GET_CONTENT);
		                   		startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);

						}catch(ActivityNotFoundException anf){
							showToast(getString(R.string.msg_image_picker_not_found));
							finish();
						}
					}
					else if(item == 2) {
						// In a mode, index 2 means "No Image": the result is RESULT_OK with a null
						// data URI and no extras.
						if(captureLogo || selfOrderLogo || selfOrderAdvertisement || quickOrderCustomizeLogo || kioskImageLogo) {
							setImageResult(null, null, null);
							finish();
						}
						else {

							mImageCaptureUri = null;
							// The web search result is handled in the same branch as the camera
							// and gallery results.
							Intent searchIntent = new Intent(SelectImageActivity.this, SearchImageActivity.class);
							if(!TextUtils.isEmpty(keyword)) {
								searchIntent.putExtra("keyword", keyword);
							}
							startActivityForResult(searchIntent, SEARCH_FROM_WEB);
						}
					} else if(item == 3) {
						setImageResult(null, null, null);
						finish();
					}
				}
			});

		    // Both branches just finish without setting a result, so the caller receives the
		    // default RESULT_CANCELED.
		    builderMain.setOnCancelListener(new OnCancelListener()
			{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(mImageCaptureUri == null)
							finish();
						else
							finish();
					}
			});

			builderMain.create().show();
    	} catch (Exception e) {
    		// Failures while building or showing the dialog end the activity as cancelled, after a
    		// toast showing the exception message.
    		showToast(getString(R.string.msg_error_while_selecting_image)+"\n"+e.getMessage());
    		setResult(RESULT_CANCELED);
    		finish();
    	}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageCaptureUri", mImageCaptureUri);
		outState.putParcelable("cropImageFile", cropImageFile);
		outState.putString("originalName", originalName);
		outState.putString("parentFolder", parentFolder);
		outState.putString("currentPhotoPath", mCurrentPhotoPath);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

		// Any non-OK result, including a cancelled crop, ends the activity without setting a
		// result here.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}

		switch (requestCode) {
			case PICK_FROM_CAMERA:
			case PICK_FROM_FILE:
			case SEARCH_FROM_WEB: {
			try {
				// The URI is found in this order: the one set before launch (camera with output
				// URI), then the returned intent's data (gallery or web), then a bitmap in the
				// "data" extra written to a file.
				if(mImageCaptureUri == null && data != null) {
					mImageCaptureUri = data.getData();
					if(mImageCaptureUri == null) {
						Bundle extras = data.getExtras();

						if (extras != null) {
							Bitmap photo = extras.getParcelable("data");
							mImageCaptureUri = saveBitMapToFile(photo);
						}
					}
				}

				if(mImageCaptureUri == null) {
					showToast(getString(R.string.msg_no_image_has_been_selected));
					finish();
					return;
				}
				else if(mImageCaptureUri.getScheme().toString().compareTo("content") == 0) {
					if (Build.VERSION.SDK_INT < 11) {
					    String path = ImageUtils.getPathFromUriBelowApi11(SelectImageActivity.this, mImageCaptureUri);
						Uri fileUri = Uri.parse(path);
						// Example: "/storage/emulated/0/Pictures/Cafe/latte.jpg" splits into
						// segments ending in "Cafe" and "latte.jpg", giving originalName "latte"
						// and parentFolder "Cafe". The text before the first dot is kept, so
						// "a.b.jpg" gives "a".
						String[] paths = fileUri.toString().split("/");
						if(paths.length > 2) {
							originalName = paths[paths.length-1].split("\\.")[0];
							parentFolder = paths[paths.length-2];
						} else {
							// With two or fewer segments, no folder is set and the last segment is
							// used with its extension.
							originalName = fileUri.getLastPathSegment();
						}
					}
					else if (Build.VERSION.SDK_INT < 19) {
						String realPath = ImageUtils.getPathFromUriApi11to18(SelectImageActivity.this, mImageCaptureUri);
						Uri fileUri = Uri.parse(realPath);
						String[] paths = fileUri.toString().split("/");
						if(paths.length > 2) {
							originalName = paths[paths.length-1].split("\\.")[0];
							parentFolder = paths[paths.length-2];
						} else {
							originalName = fileUri.getLastPathSegment();
						}
					}
					else {
						String realPath = ImageUtils.getPathFromUriApi19(SelectImageActivity.this, mImageCaptureUri);
						Uri fileUri = Uri.parse(realPath);
						String[] paths = fileUri.toString().split("/");
						if(paths.length > 2) {
							originalName = paths[paths.length-1].split("\\.")[0];
							parentFolder = paths[paths.length-2];
						} else {
							originalName = fileUri.getLastPathSegment();
						}
					}
				}
				else {
					String[] paths = mImageCaptureUri.toString().split("/");
					if(paths.length > 2) {
						originalName = paths[paths.length-1].split("\\.")[0];
						parentFolder = paths[paths.length-2];
					} else {
						originalName = mImageCaptureUri.getLastPathSegment();
					}
				}

				// A name containing "#" is returned as it is. Any other image goes through
				// RefineCapturedImageTask, whose listener starts cropImage once the task reports
				// the image ready.
				if(TextUtils.isEmpty(originalName) || !originalName.contains("#")) {
					RefineCapturedImageTask refineImageTask = new RefineCapturedImageTask(SelectImageActivity.this, mImageCaptureUri);
					refineImageTask.addRefineCapturedImageTaskListener(new RefineCapturedImageTask.RefineCapturedImageTaskListener() {
						@Override
						public void onRefinedAlready(Uri capturedImageUri) {
							cropImage();
						}
					});

					refineImageTask.start();
				}
				else {
					setImageResult(mImageCaptureUri, originalName, parentFolder);
					finish();
				}
				// Leaves the switch once processing has started; the break after the catch covers
				// the failure path.
				break;
			} catch (Exception e) {
				showToast(getString(R.string.msg_error_while_processing_image)+e.getMessage());
	    		setResult(RESULT_CANCELED);
				finish();
			}
			break;
		}
		case (CROP_FROM_CAMERA):
			try {
				if(cropImageFile != null && resultCode == RESULT_OK) {
					// The crop output is returned with the name and folder derived from the source
					// image, not from the cropped file.
					setImageResult(cropImageFile, originalName, parentFolder);
					finish();
				}
			} catch (Exception e) {
				showToast(getString(R.string.msg_error_while_processing_image)+e.getMessage());
	    		setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	/**
	 * Always reports RESULT_OK, even when imageUri is null for "No Image"; a null or empty name or
	 * category is left out of the extras.
	 */
	private void setImageResult(Uri imageUri, String name, String category) {
		Intent data = new Intent();
		data.setData(imageUri);
		if(!TextUtils.isEmpty(name)) {
			data.putExtra("name", name);
		}
		if(!TextUtils.isEmpty(category)) {
			data.putExtra("category", category);
		}
		setResult(RESULT_OK, data);
	}

	/**
	 * Saves a bitmap returned by a camera as a "fz_<millis>.jpg" file in public Pictures and
	 * returns its file URI. PNG compression is lossless, so the quality argument of 90 has no
	 * effect.
	 */
	private Uri saveBitMapToFile(Bitmap photo) {

		try {

			File parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			File dest = new File(parentDir, "fz_" + System.currentTimeMillis() + ".jpg");

			FileOutputStream fos = new FileOutputStream(dest);

			photo.compress(CompressFormat.PNG, 90, fos);

			fos.flush();
			fos.close();

			// The bitmap is recycled once written, so the caller must not use it afterwards.
			photo.recycle();
			return Uri.fromFile(dest);

		} catch(Throwable t) {
			Log.e(TAG, "Throwable for saveBitMapToFile", t);
			return null;
		}

	}

	/**
	 * Starts the bundled crop screen on mImageCaptureUri with a new output file. The checks below
	 * are ordered and the first match wins, overriding the square 384x384 default.
	 */
	private void cropImage() {

		try {

			// Square (384x384) by default
			int aspectRatioX = 1;
			int aspectRatioY = 1;
			int outputWidth = 384;
			int outputHeight = 384;

			File parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			// A new timestamped destination is made on each call, so earlier crops are not
			// overwritten.
			cropImageFile = Uri.fromFile(new File(parentDir,"fz_" + System.currentTimeMillis() + ".jpg"));

			if (selfOrderAdvertisement) {
				aspectRatioX = 5;
				aspectRatioY = 4;
				outputWidth = 609;
				outputHeight = 510;
			} else if (selfOrderLogo) {
				aspectRatioX = 3;
				aspectRatioY = 2;
				outputWidth = 609;
				outputHeight = 402;
			} else if (captureLogo) {
				aspectRatioX = 2;
				aspectRatioY = 1;
				outputWidth = 384;
				outputHeight = 192;
			} else if (DishManager.getInstance() != null
					&& DishManager.getInstance().getCloudManager() != null
					&& DishManager.getInstance().getCloudManager().getCurrentUser() != null
					&& DishManager.getInstance().getCloudManager().getCurrentUser().getEmail().toLowerCase().contains("gion")) {
				aspectRatioX = 3;
				aspectRatioY = 2;
				outputWidth = 384;
				outputHeight = 256;
			} else if (quickOrderCustomizeLogo) {
				aspectRatioX = 1;
				aspectRatioY = 1;
				outputWidth = 256;
				outputHeight = 256;
			} else if (kioskImageLogo) {
				// Portrait 9:16; 1080x1920 is the ratio scaled by 120.
				aspectRatioX = 9;
				aspectRatioY = 16;
				outputWidth = 1080;
				outputHeight = 1920;
			}

			CropImageIntentBuilder cropImage = new CropImageIntentBuilder(aspectRatioX, aspectRatioY, outputWidth, outputHeight, cropImageFile);
			cropImage.setOutputFormat(CompressFormat.PNG.name());
			cropImage.setOutlineColor(0xFF03A9F4);
			cropImage.setDoFaceDetection(false);

			cropImage.setSourceImage(mImageCaptureUri);

			// The result comes back in the CROP_FROM_CAMERA case of onActivityResult, which
			// returns cropImageFile.
			startActivityForResult(cropImage.getIntent(this), CROP_FROM_CAMERA);
		} catch (Exception e) {
			// Failures are reported through DishManager, and the activity ends as cancelled.
			DishManager.eventError("SelectImageActivity", "Encountered "+e.getClass().toString()+":"+e.getMessage());
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Crops through any installed app that handles the "com.android.camera.action.CROP" action. It
	 * returns false when none is found or the single match fails to start. It returns true
	 * otherwise, including when a choice dialog is still open.
	 */
	private boolean doCrop() {

		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );

		int size = list.size();

		if(size == 0) {
			Toast.makeText(this, getString(R.string.msg_image_crop_app_not_found), Toast.LENGTH_SHORT).show();
			return false;
		} else {
			intent.setData(mImageCaptureUri);

			// Sizes follow the same rules as cropImage but only for the logo mode and the email
			// check; every other case crops square at 384x384.
			if(captureLogo) {
				intent.putExtra("outputX", 384);
				intent.putExtra("outputY", 192);
				intent.putExtra("aspectX", 2);
				intent.putExtra("aspectY", 1);
			}
			else if(DishManager.getInstance() != null &&
						DishManager.getInstance().getCloudManager() != null &&
							DishManager.getInstance().getCloudManager().getCurrentUser() != null &&
							DishManager.getInstance().getCloudManager().getCurrentUser().getEmail().toLowerCase().contains("gion")) {
				intent.putExtra("outputX", 384);
				intent.putExtra("outputY", 256);
				intent.putExtra("aspectX", 3);
				intent.putExtra("aspectY", 2);
			} else {
				intent.putExtra("outputX", 384);
				intent.putExtra("outputY", 384);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
			}

			intent.putExtra("scale", true);
			intent.putExtra("noFaceDetection", true);

			File parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			cropImageFile = Uri.fromFile(new File(parentDir, "fz_" + System.currentTimeMillis() + ".jpg"));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageFile);

			// With one handler the copied intent is made explicit and launched directly; with
			// several, a dialog lists each app's label and icon.
			if (size == 1) {
				Intent i 		= new Intent(intent);
				ResolveInfo res	= list.get(0);

				i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

				try {
					startActivityForResult(i, CROP_FROM_CAMERA);
				} catch(ActivityNotFoundException anf) {
					showToast(getString(R.string.msg_image_crop_app_not_found));
					return false;
				}

			} else {
				for (ResolveInfo res : list) {
					final CropOption co = new CropOption();

					co.title 	= getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
					co.icon		= getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
					co.appIntent= new Intent(intent);

					co.appIntent.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

					cropOptions.add(co);
				}

				CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.title_choose_crop_app));
				builder.setAdapter(
						adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {

								try {
									startActivityForResult(cropOptions.get(item).appIntent,
											CROP_FROM_CAMERA);
								} catch (android.content.ActivityNotFoundException ne) {
									showToast(getString(R.string.msg_image_crop_app_not_found));
									if(mImageCaptureUri != null) {
										setImageResult(mImageCaptureUri, originalName, parentFolder);
										finish();
									}
								}

							}
						});

				builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the chooser also returns the uncropped source when there is
						// one; with no source the activity stays open.
						if(mImageCaptureUri != null) {
							setImageResult(mImageCaptureUri, originalName, parentFolder);
							finish();
						}
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
			return true;
		}
	}
}
