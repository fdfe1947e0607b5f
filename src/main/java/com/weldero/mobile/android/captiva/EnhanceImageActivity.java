/*
 * Each button calls an f_2 operation and then redraws through showImage, which asks f_2.getImage
 * for a bitmap bounded by the screen size. Crop finishes asynchronously and reports back through
 * cropComplete. fileName is used only to choose the folder for the saved copy. done ends the
 * activity only after the save succeeds.
 */
package com.weldero.mobile.android.captiva;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.DocumentProjectActivity;

import emc.captiva.mobile.sdk.CropListener;
import emc.captiva.mobile.sdk.f_2;

import java.io.File;
import java.io.IOException;

/**
 * Enhances the picture that the SDK holds (loaded from the "Filename" extra): rotate, crop to the
 * document, gray or black and white. Done saves it beside the original and returns its path under
 * "filepath"; back cancels.
 */
public class EnhanceImageActivity extends Activity implements CropListener {
    private static final String TAG = EnhanceImageActivity.class.getSimpleName();
    private ImageView imageView;
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enhance_image);
        fileName = getIntent().getStringExtra("Filename");
        imageView = findViewById(R.id.enhance_image_view);
        // Rotate, gray and black-and-white redraw at once. Crop does not redraw here; it waits for
        // cropComplete.
        findViewById(R.id.enhance_rotate).setOnClickListener(v -> { f_2.rotate(90); showImage(); });
        findViewById(R.id.enhance_crop).setOnClickListener(v -> f_2.crop(this, this));
        findViewById(R.id.enhance_gray).setOnClickListener(v -> { f_2.grayscale(); showImage(); });
        findViewById(R.id.enhance_black_white).setOnClickListener(v -> { f_2.blackAndWhite(); showImage(); });
        findViewById(R.id.enhance_done).setOnClickListener(v -> done());
        showImage();
    }

    private void showImage() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The requested size is the full screen in pixels, as given by the display metrics.
        imageView.setImageBitmap(f_2.getImage(metrics.widthPixels, metrics.heightPixels));
    }

    private void done() {
        File original = new File(fileName);
        // The copy goes into the same folder as fileName, with a name from the shared counter, so
        // a repeated save does not overwrite the earlier one.
        File result = new File(original.getParentFile(), CoreHelper.getUniqueFilename("Enhanced", ".JPG"));
        try {
            f_2.save(result);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // After a failed save, the activity stays open with no result set, so Done can be
            // pressed again.
            CoreHelper.displayError(this, "Could not save the enhanced image.");
            return;
        }
        Intent data = new Intent();
        // The absolute path is returned, so the caller does not depend on this activity's folder.
        data.putExtra(DocumentProjectActivity.DOCUMENT_CAPTURE_FILEPATH, result.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void cropComplete(boolean isSucceeded) {
        // A failed crop leaves the displayed image as it was.
        if (isSucceeded)
            showImage();
    }
}
