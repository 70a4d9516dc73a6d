/*
 * Shows images fetched by URI through the shared Universal Image Loader singleton. Every
 * constructor stores the context and then runs init. init gives the loader a default configuration
 * and starts a background copy of a bundled asset to external storage if that file is not there
 * yet. It also builds the display options that setImageUrl passes to every load. The options field
 * is assigned inside init's try block, after the loader setup and the file check, so an exception
 * in either leaves it null. Load failures are only written to the log.
 */
package com.belvirio.swing_module.system.control.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.belvirio.swing_module.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UniversalImageView extends ImageView{

    /**
     * Used both as the asset name opened in copyTestImageToSdCard and as the file name created
     * under /mnt/sdcard, so the asset and the copy always share this name.
     */
    private static final String TEST_FILE_NAME = "Universal Image Loader @#&=+-_.,!()~'%20.png";


    private Context context;
    private String TAG = "UNIVERSAL_IMAGE_VIEW";

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public UniversalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.init();
    }

    public UniversalImageView(Context context) {
        super(context);
        this.context = context;
        this.init();
    }

    public UniversalImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.init();
    }

    /**
     * Takes the process-wide loader, so all instances of this view share one ImageLoader and init
     * runs on it once per view constructed.
     */
    private void init() {
        imageLoader = ImageLoader.getInstance();

        try {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));

            File testImageOnSdCard = new File("/mnt/sdcard", TEST_FILE_NAME);
            // The copy starts only when the file is missing, so an existing file with this name is
            // never overwritten.
            if (!testImageOnSdCard.exists()) {
                copyTestImageToSdCard(testImageOnSdCard);
            }
            // Placeholder drawable while loading, view cleared before each load, disk caching,
            // exact scaling to the target size, RGB_565 bitmaps at 2 bytes per pixel instead of 4,
            // EXIF orientation applied, and a 300 ms fade-in.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.rect_darker_gray)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();

        } catch (Exception e) {

        }

    }

    /**
     * The copy runs on a new thread, so this method returns before the file is written and the
     * constructor never waits on asset or file I/O.
     */
    private void copyTestImageToSdCard(final File testImageOnSdCard) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream is = context.getAssets().open(TEST_FILE_NAME);
                    FileOutputStream fos = new FileOutputStream(testImageOnSdCard);
                    // Copies in 8192-byte chunks; read returns -1 at end of stream, and each write
                    // uses the count actually read, so a 10000-byte asset is written as 8192 then
                    // 1808 bytes.
                    byte[] buffer = new byte[8192];
                    int read;
                    try {
                        while ((read = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, read);
                        }
                    } finally {
                        // Runs even when a read or write throws, so both streams are closed; the
                        // IOException then reaches the outer catch and is logged.
                        fos.flush();
                        fos.close();
                        is.close();
                    }
                } catch (IOException e) {
                   L.w("Can't copy test image onto SD card");
                }
            }
        }).start();
    }

    /**
     * Loading is asynchronous: the loader gets the URL, this view and the shared options, and
     * calls the listener back later; only the failure callback does any work.
     */
    public void setImageUrl(String url)
    {
        imageLoader.displayImage(url, this, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                String message = null;
                // Turns the failure type into a readable message that is logged under TAG.
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "Input/Output error";
                        break;
                    case DECODING_ERROR:
                        message = "Image can't be decoded";
                        break;
                    case NETWORK_DENIED:
                        message = "Downloads are denied";
                        break;
                    case OUT_OF_MEMORY:
                        message = "Out Of Memory error";
                        break;
                    case UNKNOWN:
                        message = "Unknown error";
                        break;
                }
                Log.e(TAG, message);
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }
        });
    }
}
