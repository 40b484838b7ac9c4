// Stand-in for CropImageIntentBuilder (com.android.camera, android-cropimage, not served here):
// only the members this app calls. Builds a "com.android.camera.action.CROP" Intent for the
// source image with the aspect ratio, output size, output Uri/format and options given; any
// installed crop activity that handles that action can serve it.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {

    private static final String ACTION_CROP = "com.android.camera.action.CROP";

    private final int aspectX;
    private final int aspectY;
    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private String outputFormat;
    private Integer outlineColor;
    private boolean doFaceDetection = true;
    private Uri sourceImage;

    public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
        return this;
    }

    public CropImageIntentBuilder setOutlineColor(int color) {
        this.outlineColor = color;
        return this;
    }

    public CropImageIntentBuilder setDoFaceDetection(boolean doFaceDetection) {
        this.doFaceDetection = doFaceDetection;
        return this;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(ACTION_CROP);
        if (sourceImage != null) {
            intent.setDataAndType(sourceImage, "image/*");
        } else {
            intent.setType("image/*");
        }
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("noFaceDetection", !doFaceDetection);
        intent.putExtra("return-data", false);
        if (outputFormat != null) {
            intent.putExtra("outputFormat", outputFormat);
        }
        if (outlineColor != null) {
            intent.putExtra("outlineColor", outlineColor.intValue());
        }
        if (saveUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
