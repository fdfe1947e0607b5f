/*
 * Lets the user edit one page held in the shared AWContainerApp.mDocumentPageModels list. onCreate
 * reads the page index from the intent extras and builds a separate working model from that
 * entry's image location, angle and size. Rotate and resize change only the working model, and
 * each change lays the image out again. Save writes the working model back into the list at the
 * same index, bin removes that entry, and complete finishes with result 609 without touching the
 * list.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.DocumentPageModel;
import com.weldero.mobile.android.views.StylableTextView;

public class DocumentPageActivity extends Activity {
	/**
	 * Intent extra key for the page index; onCreate casts its value to Integer.
	 */
	public static final String DOCUMENT_PAGE_INDEX = "index";
	private static final String TAG = "DocumentPageActivity";
	private ImageView mImageView;
	private android.widget.RelativeLayout.LayoutParams mImageViewContainerLayoutParams;
	private DocumentPageModel mNewPageModel;
	/**
	 * Stays -1 when no index arrives, which fails the bounds check in onCreate.
	 */
	private int mDocumentPageIndex = -1;
	private Point mScreenSize;

	private void complete() {
		this.setResult(609);
		finish();
	}

	/**
	 * Does nothing if there is no model or its image file is missing. The 1224:1584 ratio sizes
	 * the view, and a size other than 0 halves both sides.
	 */
	private void setImageView() {
		if (mNewPageModel != null && mNewPageModel.getImageLocation().exists()) {
			int landscapeWidth = 1224;
			int landscapeHeight = 1584;
			Bitmap b = BitmapFactory.decodeFile(mNewPageModel
					.getImageLocation().getAbsolutePath());
			double xyFactor;
			if (mNewPageModel.getSize() == 0)
				xyFactor = 1;
			else
				xyFactor = 2;
			if (mNewPageModel.getAngle() != 0
					&& mNewPageModel.getAngle() != 180) {
				mImageView.setRotation(mNewPageModel.getAngle());
				// At 90 or 270 degrees the view is rotated, so its height is drawn across the
				// screen's width. With 1080 px of usable width, height becomes 1080 and width
				// 1080/1584*1224, about 834.
				int imageWidth = (int) (((double) mScreenSize.x
						- mImageViewContainerLayoutParams.leftMargin - mImageViewContainerLayoutParams.rightMargin) / landscapeHeight * landscapeWidth);
				int imageHeight = (int) ((double) mScreenSize.x
						- mImageViewContainerLayoutParams.leftMargin - mImageViewContainerLayoutParams.rightMargin);
				// The compound assignment truncates the double result back to int.
				imageWidth /= xyFactor;
				imageHeight /= xyFactor;
				mImageView.getLayoutParams().height = imageHeight;
				mImageView.getLayoutParams().width = imageWidth;
				int imageViewX = (mScreenSize.x - mImageViewContainerLayoutParams.leftMargin - mImageViewContainerLayoutParams.rightMargin)
						/ 2 - imageWidth / 2;
				// Centres the view vertically in the usable height, then moves it up by half the
				// top margin.
				int imageViewY = (mScreenSize.y - mImageViewContainerLayoutParams.topMargin - mImageViewContainerLayoutParams.bottomMargin)
						/ 2
						- imageHeight
						/ 2
						- mImageViewContainerLayoutParams.topMargin / 2;
				mImageView.setX(imageViewX);
				mImageView.setY(imageViewY);
			} else {
				mImageView.setRotation(mNewPageModel.getAngle());
				// Upright pages fill the usable height. On a 1080x1920 screen with no margins, the
				// width is 1920/1584*1224, about 1483, which is too wide. Both sides are then
				// scaled by 1080/1483 to about 1080 by 1398, and a non-zero size halves that
				// again.
				int imageHeight = mScreenSize.y
						- mImageViewContainerLayoutParams.topMargin - mImageViewContainerLayoutParams.bottomMargin;
				int imageWidth = (int) ((double) imageHeight / landscapeHeight * landscapeWidth);
				int availableWidth = mScreenSize.x
						- mImageViewContainerLayoutParams.leftMargin - mImageViewContainerLayoutParams.rightMargin;
				if (imageWidth > availableWidth) {
					double factor = (double) availableWidth / imageWidth;
					imageWidth *= factor;
					imageHeight *= factor;
				}
				imageWidth /= xyFactor;
				imageHeight /= xyFactor;
				mImageView.getLayoutParams().height = imageHeight;
				mImageView.getLayoutParams().width = imageWidth;
				int imageViewX = (mScreenSize.x - mImageViewContainerLayoutParams.leftMargin - mImageViewContainerLayoutParams.rightMargin)
						/ 2 - imageWidth / 2;
				int imageViewY = (mScreenSize.y - mImageViewContainerLayoutParams.topMargin - mImageViewContainerLayoutParams.bottomMargin)
						/ 2
						- imageHeight
						/ 2
						- mImageViewContainerLayoutParams.topMargin / 2;
				mImageView.setX(imageViewX);
				mImageView.setY(imageViewY);
			}
			mImageView.requestLayout();
			mImageView.setImageBitmap(b);
		}

	}

	private void setupInterface() {
		this.setContentView(R.layout.document_page_edit);

		// Its margins define the usable area in every setImageView calculation, so it and
		// mScreenSize must be set before setImageView runs.
		mImageViewContainerLayoutParams = (android.widget.RelativeLayout.LayoutParams) findViewById(
				R.id.document_edit_imageview_container).getLayoutParams();

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();

		// determine the screen width/height
		mScreenSize = new Point();
		display.getSize(mScreenSize);

		// Fetched after the container params and the screen size but before setImageView, which
		// reads all three.
		mImageView = findViewById(R.id.document_edit_imageview);

		((ImageButton) findViewById(R.id.document_edit_save))
				.setOnClickListener((v) -> save());
		((ImageButton) findViewById(R.id.document_edit_rotate))
				.setOnClickListener((v) -> rotate());
		((ImageButton) findViewById(R.id.document_edit_resize))
				.setOnClickListener((v) -> resize());
		((ImageButton) findViewById(R.id.document_edit_bin))
				.setOnClickListener((v) -> bin());
		((ImageButton) findViewById(R.id.document_edit_complete))
				.setOnClickListener((v) -> complete());

		setImageView();

		((StylableTextView) findViewById(R.id.document_edit_page_number))
				.setText((mDocumentPageIndex + 1) + "");
	}

	public void bin() {
		// Removing by index shifts every later page down by one. Both this and save return
		// RESULT_OK, so the result code alone does not tell them apart.
		AWContainerApp.mDocumentPageModels.remove(mDocumentPageIndex);
		setResult(Activity.RESULT_OK);
		finish();
	}

	public ImageView getImageView() {
		return mImageView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().get(DOCUMENT_PAGE_INDEX) != null) {
			mDocumentPageIndex = (Integer) getIntent().getExtras().get(
					DOCUMENT_PAGE_INDEX);
		}
		// Rejects a missing, out-of-range or null entry. That case, or a failure while building
		// the working model or the interface, falls through to RESULT_CANCELED.
		if (mDocumentPageIndex >= 0 && mDocumentPageIndex < AWContainerApp.mDocumentPageModels.size()
				&& AWContainerApp.mDocumentPageModels.get(mDocumentPageIndex) != null) {
			DocumentPageModel model = AWContainerApp.mDocumentPageModels
					.get(mDocumentPageIndex);
			try {
				// Editing this separate model leaves the list entry unchanged until save.
				mNewPageModel = new DocumentPageModel(model.getImageLocation(),
						model.getAngle(), model.getSize());
				setupInterface();
				return;
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void resize() {
		// Toggles between full size (0) and half size (1).
		mNewPageModel
				.setSize(mNewPageModel.getSize() == 0 ? 1
						: 0);

		setImageView();
	}

	public void rotate() {

		// Steps through 0, 90, 180, 270. Any other angle resets to 0.
		if (mNewPageModel.getAngle() == 0) {
			mNewPageModel.setAngle(90);
		} else if (mNewPageModel.getAngle() == 90) {
			mNewPageModel.setAngle(180);
		} else if (mNewPageModel.getAngle() == 180) {
			mNewPageModel.setAngle(270);
		} else {
			mNewPageModel.setAngle(0);
		}
		setImageView();
	}

	public void save() {
		AWContainerApp.mDocumentPageModels.set(mDocumentPageIndex, mNewPageModel);
		setResult(Activity.RESULT_OK);
		finish();
	}
}
