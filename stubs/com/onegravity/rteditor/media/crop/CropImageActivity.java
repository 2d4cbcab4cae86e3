/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.media.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the picture of the extra "image-source-file" (a URI) to "image-dest-file", cut to the
 * aspect ratio aspectX:aspectY around its centre (0:0 keeps the whole picture), and returns
 * RESULT_OK, or RESULT_CANCELED when it can't be read or written. With "scale" and without
 * "scaleUpIfNeeded" a picture wider than "outputX" is scaled down to it.
 */
public class CropImageActivity extends Activity {

    public static final String IMAGE_SOURCE_FILE = "image-source-file";
    public static final String IMAGE_DESTINATION_FILE = "image-dest-file";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String source = getIntent().getStringExtra(IMAGE_SOURCE_FILE);
        String destination = getIntent().getStringExtra(IMAGE_DESTINATION_FILE);
        setResult(source != null && destination != null && crop(Uri.parse(source), Uri.parse(destination))
                ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private boolean crop(Uri source, Uri destination) {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return false;
        }
        if (bitmap == null) {
            return false;
        }
        int aspectX = getIntent().getIntExtra("aspectX", 0);
        int aspectY = getIntent().getIntExtra("aspectY", 0);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if (width * aspectY > height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
        }
        int outputX = getIntent().getIntExtra("outputX", 0);
        boolean scale = getIntent().getBooleanExtra("scale", false);
        boolean scaleUp = getIntent().getBooleanExtra("scaleUpIfNeeded", false);
        if (scale && outputX > 0 && (outputX < width || scaleUp)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, outputX, Math.max(1, height * outputX / width), true);
        }
        try (OutputStream out = getContentResolver().openOutputStream(destination)) {
            return out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException | SecurityException e) {
            return false;
        }
    }
}
