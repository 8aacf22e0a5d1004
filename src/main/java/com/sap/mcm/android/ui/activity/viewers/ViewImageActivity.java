package com.sap.mcm.android.ui.activity.viewers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.ui.activity.ActivityBase;
import com.sap.mcm.android.ui.dialog.Alert;
import com.sap.mcm.android.ui.view.TouchImageView;
import com.sap.mcm.android.util.UiUtility;

import org.slf4j.Logger;

/**
 * Image viewer with support for zoom in/out and panning.
 * 
 */
public class ViewImageActivity extends ActivityBase {

    /**
     * Key used to get the document URI from the {@link Intent}.
     */
    private static final String INTENT_EXTRA_OPEN_DOCUMENT = "document"; //$NON-NLS-1$

    /**
     * Maximum zoom when viewing the image.
     */
    private static final float MAX_ZOOM = 5.0f;

    /**
     * Shared application logger.
     */
    private static final Logger logger = LogManager.getLogger(ViewImageActivity.class);

    /**
     * Bitmap loaded with the image file.
     */
    private Bitmap bitmap;

    /**
     * Creates a new {@link Intent} using the specified {@link Context} that opens the provided
     * {@link McmDocument} using this class.
     * 
     * @param context
     *        Context used to create the intent.
     * @param document
     *        Image document to open.
     * @return An {@link Intent} that opens the provided document using this class.
     */
    public static Intent createIntent(Context context, McmDocument document) {
        Intent intent = new Intent(context, ViewImageActivity.class);
        intent.putExtra(INTENT_EXTRA_OPEN_DOCUMENT, document);

        return intent;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent any screenshots from being captured.
        UiUtility.INSTANCE.markViewAsSecure(getWindow());

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        McmDocument document = (McmDocument) getIntent().getSerializableExtra(
            INTENT_EXTRA_OPEN_DOCUMENT);
        String path = document.getUnencryptedPath();

        // Attempt to load the bitmap sampled to fit the display.
        try {
            // Setup the options for the decoding.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // Get the current display dimensions.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int reqWidth = size.x;
            int reqHeight = size.y;

            // Setup the options based on the maximum width and height.
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Generate the Bitmap with the new options.
            logger.debug("Decoding image {} with a sampling of {}", document, options.inSampleSize); //$NON-NLS-1$
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (Exception ex) {
            // Failure while rendering.
            logger.error("Failed to decode image for " + path, ex); //$NON-NLS-1$
        }

        TouchImageView imageView = new TouchImageView(this);
        imageView.setMaxZoom(MAX_ZOOM);
        imageView.setBackgroundColor(Color.BLACK);

        if (bitmap != null) {
            logger.info("Viewing image {}", document); //$NON-NLS-1$
            imageView.setImageBitmap(bitmap);
        }
        else {
            logger.warn("Document {} could not be rendered", path); //$NON-NLS-1$

            Alert.show(this, R.string.error_cannot_render_image, false,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        }

        setContentView(imageView);
    }

    /**
     * Calculates the sampling size for a bitmap to fit within the specified
     * width and height as the maximum width and height.
     * 
     * @param options
     *        Options describing the bitmap properties.
     * @param reqWidth
     *        Requested maximum width.
     * @param reqHeight
     *        Requested maximum height.
     * @return The proper sampling size needed for the image to fit within the
     *         requested width and height
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
        int reqHeight) {

        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
}
