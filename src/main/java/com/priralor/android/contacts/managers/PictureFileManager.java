/*
 * Lets an activity pick a picture from a camera or gallery app, crop it, and store it as a JPEG
 * under the app-private "photos" directory, and also offers static helpers to write, copy, rename,
 * delete, crop, scale and round bitmaps and picture files. The flow is performSelectPicture, then
 * handleActivityResult for REQUEST_SELECT_PICTURE, which starts the crop activity through
 * performCrop, then handleActivityResult for REQUEST_PICTURE_CROP, which copies the crop result to
 * photos/<fileName>.jpg and calls the OnTakePictureListener. The activity must forward its
 * onActivityResult calls to handleActivityResult for this to work. Two fixed temporary files in
 * the external pictures directory carry the camera output and the crop output between steps and
 * are deleted once the crop ends or is cancelled.
 */
package com.priralor.android.contacts.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.onegravity.rteditor.media.crop.CropImageActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class PictureFileManager {

    public static final String TAG = "PictureFileManager";

    public static final String CONTACT_PHOTO_ = "contact_photo_";
    public static final String GROUP_PHOTO_ = "group_photo_";

    /**
     * Request codes passed to startActivityForResult; handleActivityResult answers only these two
     * and returns false for any other code.
     */
    public static final int REQUEST_PICTURE_CROP = 14;
    public static final int REQUEST_SELECT_PICTURE = 15;

    public static final int MAX_FULL_WIDTH = 720;
    public static final int MAX_FULL_HEIGHT = 720;
    public static final int MAX_THUMBNAIL_WIDTH = 222;
    public static final int MAX_THUMBNAIL_HEIGHT = 222;

    /**
     * Extra enlargement used by cropBitmap: the short side is scaled to 1.4 times the target
     * before the centre is cut out.
     */
    public static final float DEFAULT_PADDING = 0.4f;

    public static final int THUMBNAIL_SIZE_DP = 74;

    private int thumbnailWidth;
    private int thumbnailHeight;

    private Activity activity;

    private Uri tempPhotoUri;                   // temp URI for taken photo
    private Uri croppedPhotoUri;                // temp URI for cropped photo

    /**
     * Base name of the final picture file, photos/<fileName>.jpg, written after a successful crop.
     */
    private String fileName = "picture";

    private OnTakePictureListener pictureListener;

    public PictureFileManager(Activity activity, String fileName) {

        this.activity = activity;

        if (fileName != null && fileName.length() > 0) {
            this.fileName = fileName;
        }

        // 74 dp turned into pixels and capped at 222; for example, a density of 2.0 gives 148 px,
        // while 4.0 gives 296 px, which is capped to 222.
        int thumbnailSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMBNAIL_SIZE_DP,
                activity.getResources().getDisplayMetrics());

        thumbnailWidth = Math.min(thumbnailSizePx, MAX_THUMBNAIL_WIDTH);
        thumbnailHeight = Math.min(thumbnailSizePx, MAX_THUMBNAIL_HEIGHT);


        File pDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // The directory is created if missing, because the temporary files below are made inside
        // it before a camera app writes to them.
        if (!pDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            pDir.mkdirs();
        }

        // Both URIs point to fixed file names, so each picking or cropping run reuses and
        // overwrites the same two temporary files.
        tempPhotoUri = Uri.parse("file://" + pDir.getPath() + File.separator + "epim_temp_photo" + ".jpg");
        croppedPhotoUri = Uri.parse("file://" + pDir.getPath() + File.separator + "epim_croped_photo" + ".jpg");
    }


    /**
     * Overwrites photos/<uid>.jpg at JPEG quality 100. Errors are printed, and null is returned
     * when the picture could not be written.
     */
    public static String createPictureFile(Context context, String uid, Bitmap picture) {

        File filesDir = context.getDir("photos", Context.MODE_PRIVATE);
        File file = new File(filesDir, uid + ".jpg");

        FileOutputStream fos = null;
        boolean saved = false;
        try {
            try {
                fos = new FileOutputStream(file);
                saved = picture.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (IOException e) {
            // A failure while closing the stream marks the picture as not saved even if compress
            // had succeeded.
            saved = false;
            e.printStackTrace();
        }

        return saved ? file.getAbsolutePath() : null;
    }

    /**
     * Copies the stream in 1024-byte chunks into photos/<uid>.jpg and closes both streams. Errors
     * are printed, and the path is returned whether or not the write finished.
     */
    public static String createPictureFile(Context context, String uid, ByteArrayInputStream bais) {

        File filesDir = context.getDir("photos", Context.MODE_PRIVATE);
        File file = new File(filesDir, uid + ".jpg");

        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(file);

                byte []buffer = new byte[1024];
                int readCount = bais.read(buffer);
                while (readCount > 0) {
                    fos.write(buffer, 0, readCount);
                    readCount = bais.read(buffer);
                }

                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (bais != null) {
                        bais.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }

    /**
     * Writes photos/<uid>.jpg from the given channel with a single transferTo call. The caller's
     * source channel is closed here as well, so it cannot be reused after this call; I/O errors
     * propagate to the caller.
     */
    public static String copyPictureFile(Context context, String uid, FileChannel srcChannel) throws IOException {

        File filesDir = context.getDir("photos", Context.MODE_PRIVATE);
        File file = new File(filesDir, uid + ".jpg");
        
        FileChannel dstChannel = new FileOutputStream(file).getChannel();
        try {
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);
        } finally {
            if (srcChannel != null) {
                srcChannel.close();
            }
            if (dstChannel != null) {
                dstChannel.close();
            }
        }
        
        return file.getAbsolutePath();
    }
    
    /**
     * Copies src over dst with a single transferTo call and closes both channels; I/O errors
     * propagate to the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        
        FileChannel srcChannel = new FileInputStream(src).getChannel();
        FileChannel dstChannel = new FileOutputStream(dst).getChannel();
        
        try {
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);
        } finally {
            if (srcChannel != null) {
                srcChannel.close();
            }
            
            if (dstChannel != null) {
                dstChannel.close();
            }
        }
    }
    
    /**
     * @return Resized Bitmap, crop and scale if needed
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int toWidth, int toHeight) {

        int imWidth = bitmap.getWidth();
        int imHeight = bitmap.getHeight();

        Bitmap result;

        // Portrait example: a 300x600 bitmap cropped to 100x100 is scaled to 140x280 (width
        // 100*1.4, height 100*2*1.4), and the 100x100 window at x=20, y=90 is cut from the centre.
        if (imHeight > imWidth) {

            int scaledWidth = (int) (toWidth * (1 + DEFAULT_PADDING));
            int scaledHeight = (int) (toHeight * (imHeight / (float) imWidth) * (1 + DEFAULT_PADDING));

            result = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

            int x = (scaledWidth - toWidth) / 2;
            int y = (scaledHeight - toHeight) / 2;

            result = Bitmap.createBitmap(result, x, y, toWidth, toHeight);

        } else if (imHeight < imWidth) {

            // Landscape mirrors the portrait case: a 600x300 bitmap to 100x100 scales to 280x140
            // and is cut at x=90, y=20.
            int scaledWidth = (int) (toWidth * (imWidth / (float) imHeight) * (1 + DEFAULT_PADDING));
            int scaledHeight = (int) (toHeight * (1 + DEFAULT_PADDING));

            result = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

            int x = (scaledWidth - toWidth) / 2;
            int y = (scaledHeight - toHeight) / 2;

            result = Bitmap.createBitmap(result, x, y, toWidth, toHeight);

        } else {

            // A square bitmap is scaled straight to the target size with no padding and no cut.
            result = Bitmap.createScaledBitmap(bitmap, toWidth, toHeight, false);

        }

        return result;
    }

    /**
     * Fits the bitmap inside the box keeping its aspect ratio, then re-encodes it as JPEG at
     * quality 75 and decodes it again. For example 800x400 into 222x222 gives scale min(0.2775,
     * 0.555) and a 222x111 result. Returns null if any step throws.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int toWidth, int toHeight) {

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float scale = Math.min((float) toWidth / width, (float) toHeight / height);

        int scaledWidth = (int) (width * scale);
        int scaleHeight = (int) (height * scale);
        Bitmap bmp = null;

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaleHeight, true);
            scaled.compress(Bitmap.CompressFormat.JPEG, 75, stream);

            ByteArrayInputStream is = new ByteArrayInputStream(stream.toByteArray());
            bmp = BitmapFactory.decodeStream(is);

            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bmp;
    }

    /**
     * Checks the file at the URI's path, so only file-path URIs give a meaningful answer; null
     * gives false.
     */
    public static boolean hasPictureFile(Uri pictureURI) {

        if (pictureURI != null) {
            File file = new File(pictureURI.getPath());
            return file.exists();
        }

        return false;
    }


    /**
     * Returns true for any non-null URI without looking at the result of delete, so true does not
     * mean the file existed or was removed.
     */
    public static boolean deletePictureFile(Uri pictureURI) {

        if (pictureURI != null) {
            File file = new File(pictureURI.getPath());
            file.delete();
            return true;
        }

        return false;
    }

    /**
     * Moves the old file to photos/<newUid>.jpg and returns its file URI, or null when the rename
     * fails.
     */
    public static Uri renamePictureFile(Context context, String oldPictureFile, String newUid) {

        File filesDir = context.getDir("photos", Context.MODE_PRIVATE);
        Uri pictureURI = Uri.fromFile(new File(filesDir, newUid + ".jpg"));
        File oldFile = new File(oldPictureFile);

        if (oldFile.renameTo(new File(pictureURI.getPath()))) {

            return pictureURI;

        } else {

            return null;

        }
    }


    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_SELECT_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    boolean picCaptured = false;

                    // A camera app writes to EXTRA_OUTPUT and may return no intent or no data URI,
                    // so a null intent, an ACTION_IMAGE_CAPTURE action, or a missing action with
                    // no data URI are all treated as a camera capture.
                    if (data == null) {
                        picCaptured = true;
                    } else {
                        String action = data.getAction();
                        if (action != null) {
                            picCaptured = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        }
                        else if (data.getData() == null) {
                            picCaptured = true;
                        }
                    }

                    Uri sourceUri;
                    if (picCaptured) {
                        // For a capture the source is the temp file, handed to the crop activity
                        // through the FileProvider authority; for a gallery pick the returned
                        // content URI is used as is.
                        File tempFile = new File(tempPhotoUri.getPath());
                        sourceUri = FileProvider.getUriForFile(activity,"com.priralor.android.essentialpim.provider",
                                                               tempFile);
                    } else {
                        sourceUri = data.getData();
                    }


                    // The empty crop output file is created first so that a FileProvider URI can
                    // be given for it; a failure to create it is only printed.
                    File croppedFile = new File(croppedPhotoUri.getPath());
                    try {
                        croppedFile.createNewFile();
                    } catch (IOException e) {
                        String description = croppedPhotoUri.toString() + " create ERROR!!!";
                        e.printStackTrace();
                    }

                    Uri croppedUri = FileProvider.getUriForFile(activity,"com.priralor.android.essentialpim.provider",
                            croppedFile);

                    performCrop(sourceUri, croppedUri);

                    return true;
                } else if (resultCode == Activity.RESULT_CANCELED) {

                    // On cancel only the camera temp file is removed; the crop file has not been
                    // made yet.
                    if (deletePictureFile(tempPhotoUri)) {

                    } else {

                    }

                }

                break;
            case REQUEST_PICTURE_CROP:

                if (resultCode == Activity.RESULT_OK) {

                    data.getExtras();

                    // The cropped picture is stored as photos/<fileName>.jpg, replacing any
                    // earlier picture with that name.
                    File filesDir = activity.getDir("photos", Context.MODE_PRIVATE);
                    File file = new File(filesDir, fileName + ".jpg");
                    Uri pictureURI = Uri.fromFile(file);

                    try {
                        File croppedFile = new File(croppedPhotoUri.getPath());
                        // A failed copy is only logged, and the listener is not notified.
                        copyFile(croppedFile, file);

                        if (pictureListener != null) {
                            // The listener gets a null bitmap and the file URI, so it must load
                            // the image from the URI itself.
                            pictureListener.onTakePicture(null, pictureURI);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Both temporary files are deleted after the copy attempt whether or not the
                    // copy succeeded.
                    if (deletePictureFile(croppedPhotoUri)) {

                    } else {

                    }

                    if (deletePictureFile(tempPhotoUri)) {

                    } else {

                    }

                    return true;

                } else if (resultCode == Activity.RESULT_CANCELED) {

                    if (deletePictureFile(croppedPhotoUri)) {

                    } else {

                    }

                    if (deletePictureFile(tempPhotoUri)) {

                    } else {

                    }

                }

                break;
        }

        return false;
    }



    public boolean performCrop(Uri originPicUri, Uri croppedPicUri) {
        try {

            // The extras tell the crop activity where to read and write, to scale but never
            // enlarge, and with aspect 0:0 to leave the crop shape free. Its result arrives as
            // REQUEST_PICTURE_CROP.
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .putExtra("image-source-file", originPicUri.toString())
                    .putExtra("image-dest-file", croppedPicUri.toString())
                    .putExtra("scale", true)
                    .putExtra("scaleUpIfNeeded", false)
                    .putExtra("aspectX", 0)
                    .putExtra("aspectY", 0);
            activity.startActivityForResult(intent, REQUEST_PICTURE_CROP);

            return true;
        } catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
            anfe.printStackTrace();
        }

        return false;
    }

    /**
     * Draws an opaque circle centred in the bitmap with a radius of half its width, then draws the
     * bitmap in SRC_IN mode so only pixels inside the circle are kept and the rest stay
     * transparent. The result has the same size as the input; for a non-square bitmap the circle
     * follows the width.
     */
    public static Bitmap getRoundedBitmap(Bitmap bmp) {
        Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2, bmp.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);
        return output;
    }

    public boolean performSelectPicture() {
        try {

            // The temp file is created empty before its FileProvider URI is given to camera apps
            // as EXTRA_OUTPUT.
            File tempFile = new File(tempPhotoUri.getPath());
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                String description = tempPhotoUri.toString() + " create ERROR!!!";
                e.printStackTrace();
            }

            Uri mUri = FileProvider.getUriForFile(activity,"com.priralor.android.essentialpim.provider", tempFile);

            List<Intent> intentList = new ArrayList<>();

            // One explicit intent is made for each camera app found, each with the output URI, so
            // a capture lands in the temp file that handleActivityResult later reads.
            Intent pickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(pickIntent, 0);
            for (ResolveInfo info : resolveInfos) {
                Intent intent = new Intent(pickIntent);
                intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                intent.setPackage(info.activityInfo.packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);

                intentList.add(intent);
            }

            // One explicit GET_CONTENT intent is made for each app that can return an image; these
            // carry no output URI.
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType("image/*");
            resolveInfos = activity.getPackageManager().queryIntentActivities(galleryIntent, 0);
            for (ResolveInfo info : resolveInfos) {
                Intent intent = new Intent(galleryIntent);
                intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                intent.setPackage(info.activityInfo.packageName);

                intentList.add(intent);
            }

            // With no camera or gallery app found, a plain ACTION_PICK intent for images keeps the
            // list non-empty so the chooser can still be built.
            if (intentList.size() == 0) {
                galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");
                intentList.add(galleryIntent);
            }


            // The main chooser intent is the system documents activity when present, otherwise the
            // last intent in the list.
            Intent mainIntent = intentList.get(intentList.size() - 1);
            for (Intent intent : intentList) {
                if (intent.getComponent() != null
                        && intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                    mainIntent = intent;
                    break;
                }
            }


            //noinspection ConstantConditions
            intentList.remove(mainIntent);

            Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");
            Parcelable[] parcelables = intentList.toArray(new Parcelable[intentList.size()]);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcelables);

            activity.startActivityForResult(chooserIntent, REQUEST_SELECT_PICTURE);

        } catch (ActivityNotFoundException anfe) {

            // display an error message
            String errorMessage = "Whoops - your device doesn't support capturing images!";
            Toast toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT);
            toast.show();

            return false;
        }

        return true;
    }

    public void setOnTakePictureListener(OnTakePictureListener listener) {

        pictureListener = listener;

    }

    public interface OnTakePictureListener {

        void onTakePicture(Bitmap bitmap, Uri pictureURI);

    }

    /**
     * Caps each side at 222; for example setSize(300, 100) stores 222 by 100.
     */
    public void setSize(int width, int height){
        thumbnailWidth = Math.min(width, MAX_THUMBNAIL_WIDTH);
        thumbnailHeight = Math.min(height, MAX_THUMBNAIL_HEIGHT);
    }
}
