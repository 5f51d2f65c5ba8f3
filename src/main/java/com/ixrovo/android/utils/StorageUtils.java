/*
 * Static helpers for the app's storage, holding no state besides constants. They cover folders for
 * photos and downloads, saving a photo as JPEG, decoding an image file scaled down to a size
 * limit, and reading EXIF orientation. They also load an image chosen from the gallery, check free
 * space and free memory, copy the database file to external storage and ask for storage
 * permission. Photos live in a photos folder inside the TSI folder under the app's external files
 * directory.
 */
package com.ixrovo.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.UUID;

public class StorageUtils {
    private static final String TAG = "StorageUtils";
    private static final int MINIMUM_STORAGE_MB = 30;
    private static final int ONE_MEGABYTE_IN_BYTES = 1024 * 1024;
    private static final String TSI_FOLDER_NAME = "TSI";
    private static final String TSI_PHOTO_FOLDER_NAME = "photos";
    private static final int IMG_QUALITY = 75;
    private static final int MAX_IMAGE_SIZE = 1600;
    private static final String DATABASE_NAME = "tsi_pro.db";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * ensureStoragePermission requests both of these permissions together under request code
     * REQUEST_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * A null photo returns the target File without writing anything. Otherwise the bitmap is
     * written as JPEG at quality 75, and the stream is closed even if compressing throws. Opening
     * the stream can throw FileNotFoundException to the caller.
     */
    public static File saveBitmapToDisk(Activity activity, String photoFileName, Bitmap photo) throws FileNotFoundException {
        File photoFile = getFileFromUri(getPhotoFolder(activity), photoFileName);
        if (photo != null) {
            FileOutputStream out = new FileOutputStream(photoFile);
            try {
                photo.compress(Bitmap.CompressFormat.JPEG, IMG_QUALITY, out);
            } finally {
                FileUtils.closeQuietly(out);
            }
        }
        return photoFile;
    }

    /**
     * The file is built from the folder path and the name joined with a slash.
     */
    public static File getFileFromUri(File folder, String fileName) {
        return new File(folder + "/" + fileName);
    }

    /**
     * mkdir creates only the last level, so this works because getTsiInternalFolder has created
     * the TSI folder first. Its result is ignored, so a folder that already exists is fine.
     */
    public static File getPhotoFolder(Activity activity) {
        File downloadFolder = getTsiInternalFolder(activity);
        File photoFolder = new File(downloadFolder, TSI_PHOTO_FOLDER_NAME);
        photoFolder.mkdir(); //same as mkdirs, but no need to create parent folder
        return photoFolder;
    }

    public static File getTsiInternalFolder(Activity activity) {
        File downloadFolder = new File(activity.getExternalFilesDir(null), TSI_FOLDER_NAME);
        downloadFolder.mkdir(); //same as mkdirs, but no need to create parent folder
        return downloadFolder;
    }

    /**
     * Public Downloads/TSI folder, with any missing parent folders created.
     */
    public static File getDownloadFolder() {
        File downloadFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), TSI_FOLDER_NAME);
        downloadFolder.mkdirs(); //same as mkdir, but create parent folder if parent folder does not exist
        return downloadFolder;
    }

    /**
     * Both values are cast to long before multiplying, so large volumes do not overflow int. For
     * example, 10000 free blocks of 4096 bytes give 40960000 bytes, which is 39 MB after integer
     * division and passes. Exactly 30 MB fails because the comparison is strict.
     */
    public static boolean isEnoughStorage(Activity activity) {
        StatFs stat = new StatFs(activity.getExternalFilesDir(null).getPath());
        long sdAvailSize = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        long megAvailable = sdAvailSize / ONE_MEGABYTE_IN_BYTES;
        return megAvailable > MINIMUM_STORAGE_MB;
    }

    public static Bitmap decodeFile(File f) throws FileNotFoundException {
        return decodeFile(f, MAX_IMAGE_SIZE);
    }

    /**
     * Decodes in two passes: first only the bounds, then the pixels, with a sample size that
     * brings the longer side down to at most requestedSize. The result is then rescaled to the
     * exact target size.
     */
    public static Bitmap decodeFile(File f, int requestedSize) throws FileNotFoundException {
        //Decode the bounds and calculate a scale factor to use to decode what we need
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        Matrix m = getRotationMatrix(f);
        BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
        Log.d(TAG, String.format("Image is %d by %d pixels", opt.outWidth, opt.outHeight));
        // Find the smallest scale that brings the larger side within the requested size.
        int scale = 1;
        int largeSideDimension = Math.max(opt.outHeight, opt.outWidth);
        // Finds the smallest integer scale for which the longer side divided by scale is at most
        // requestedSize. For a 4000-pixel side and a limit of 1600, 4000 and 2000 are too big and
        // 1333 fits, so scale is 3.
        while (requestedSize < largeSideDimension / scale) {
            scale++;
        }
        Log.d(TAG, String.format("Decoding scaled down by a factor of %d ", scale));
        Bitmap resizedBitmap;
        BitmapFactory.Options scaledOpt = new BitmapFactory.Options();
        // BitmapFactory may round a sample size down to a power of two, so the decoded bitmap can
        // be larger than the target. The rescale below brings it to the exact size.
        scaledOpt.inSampleSize = scale;

        //Decode into a Bitmap
        FileInputStream in = new FileInputStream(f);
        try {
            resizedBitmap = BitmapFactory.decodeStream(in, null, scaledOpt);
        } finally {
            FileUtils.closeQuietly(in);
        }

        // Integer division, so 4000 by 3000 at scale 3 gives 1333 by 1000.
        int newWidth = opt.outWidth / scale;
        int newHeight = opt.outHeight / scale;
        // When the stream cannot be decoded, the bitmap is null and is returned as null.
        if (resizedBitmap != null) {
            resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, newWidth, newHeight, true);
            Canvas canvas = new Canvas();
            canvas.drawBitmap(resizedBitmap, m, null);
        }
        return resizedBitmap;
    }

    /**
     * Maps the EXIF orientation tag to a rotation and mirror matrix. Normal, missing or unknown
     * values keep the identity matrix, and a read failure is logged and also gives the identity.
     */
    private static Matrix getRotationMatrix(File f) {
        Matrix m = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    m.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    m.setRotate(90);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    m.setRotate(-90);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    m.setRotate(180);
                    m.postScale(-1, 1);
                    break;
            }
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
        return m;
    }

    /**
     * A random UUID makes each photo name unique in practice.
     */
    public static String generatePhotoFileName() {
        return UUID.randomUUID().toString() + ".jpg";
    }

    public static Bitmap getImageFromGallery(Context context, Intent data) {
        Uri selectedImageUri = data.getData();
        Bitmap bitmap = null;
        // Below API 19 the image is read through a file path resolved from the Uri. From API 19
        // on, it is read through a file descriptor opened by the content resolver.
        if (Build.VERSION.SDK_INT < 19) {
            String selectedImagePath = getPath(context, selectedImageUri);
            bitmap = BitmapFactory.decodeFile(selectedImagePath);
        } else {
            try {
                ParcelFileDescriptor parcelFileDescriptor =
                        context.getContentResolver().openFileDescriptor(selectedImageUri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                parcelFileDescriptor.close();
            } catch (Exception e) {
                // Any failure while opening or decoding leaves the bitmap null.
                Log.d(TAG, "Could not read image from ContentProvider", e);
            }
        }
        return bitmap;
    }

    /**
     * Returns the MediaStore DATA column of the first row when there is one, and otherwise falls
     * back to the Uri's own path. A null Uri gives null.
     */
    private static String getPath(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        String result = null;
        if (uri != null) {
            result = uri.getPath();
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column_index >= 0 && cursor.moveToFirst()) {
                        result = cursor.getString(column_index);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return result;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Decodes the file scaled down to at most 1600 pixels on the longer side, then returns a new
     * bitmap turned and mirrored by the EXIF orientation. Returns null when decoding gives no
     * bitmap or reading fails. FileNotFoundException is an IOException, so a missing file also
     * ends in the catch.
     */
    public static Bitmap rotateImage(File imgFile) {
        try {
            Bitmap src = decodeFile(imgFile);
            if (src == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
            }
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        } catch (IOException e) {
            Log.e(TAG, "Image save failed.", e);
            return null;
        }
    }

    public static long getAvailableMemoryMB(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // 1048576 bytes is one megabyte, and the integer division rounds down.
        long availableMegs = mi.availMem / 1048576L;
        return availableMegs;
    }

    /**
     * Copies the database file to the root of external storage under the same name, overwriting
     * any earlier copy. Nothing happens when that folder is not writable or the database file does
     * not exist, and any exception is only logged.
     */
    public static void exportDatabaseToSD(Context context) {
        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                File currentDB = context.getDatabasePath(DATABASE_NAME);
                Log.d(TAG, "currentDb Path: " + currentDB.toString());
                File backupDB = new File(sd, DATABASE_NAME);
                Log.d(TAG, "backupDb Path: " + backupDB.toString());

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while exporting database", e);
        }
    }

    /**
     * Checks only the write permission. When it is missing, a request for both permissions is
     * started and false is returned at once. The user's answer arrives later through the
     * activity's permission result callback with request code 1.
     */
    public static boolean ensureStoragePermission(Activity activity) {
        boolean hasPermission = true;
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
            hasPermission = false;
        }
        return hasPermission;
    }


}
