/*
 * Helpers for attaching photos and comments to a test. They count and store photo rows keyed by
 * the test's id, launch the gallery picker or camera with the request codes below, save the
 * returned image as a file and show a length-limited comment dialog. For the camera, the caller
 * keeps the returned file. Once the REQUEST_CAMERA result arrives, the caller passes that file to
 * savePhotoToDisk and records its path with savePhotoPathToDb, since the camera writes its image
 * into that file.
 */
package com.ixrovo.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.PhotoDatabaseAdapter;
import com.ixrovo.android.models.Photo;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.BaseActivity;
import com.ixrovo.android.ui.views.LimitedWordEntryDialog;

import java.io.File;
import java.io.FileNotFoundException;

public class LoggingUtils {
    private static final String TAG = "CameraUtils";
    /**
     * Request codes the calling activity must match in its result callback to tell a gallery pick
     * from a camera capture.
     */
    public static final int REQUEST_GALLERY = 1;
    public static final int REQUEST_CAMERA = 2;
    private static final String TAG_PERMISSION_DIALOG = "permissionDialog";
    private static final int PERMISSIONS_REQUEST_CAMERA = 114;
    private static final int MAXIMUM_COMMENT_LENGTH = 200;

    public static int getPhotosCountFromDb(Context context, Test test) {
        PhotoDatabaseAdapter photoDatabaseAdapter = new PhotoDatabaseAdapter(context);
        return photoDatabaseAdapter.findPhotoCountByTestId(test.getId());
    }

    public static void openGalleryActivity(Activity activity) {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        activity.startActivityForResult(pickPhoto, REQUEST_GALLERY);
    }

    public static File openCameraActivityAndReturnPhotoFile(BaseActivity activity) {
        File capturedPhotoFile = null;
        // When the permission check fails no camera is started and null is returned, so callers
        // must handle a null file.
        if (PermissionUtils.checkPermissions(activity, Manifest.permission.CAMERA,
                TAG_PERMISSION_DIALOG, PERMISSIONS_REQUEST_CAMERA)) {
            capturedPhotoFile = StorageUtils.getFileFromUri(StorageUtils.getPhotoFolder(activity),
                    StorageUtils.generatePhotoFileName());

            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri capturedPhotoUri = Uri.fromFile(capturedPhotoFile);

            // EXTRA_OUTPUT asks the camera app to write the full image into this file instead of
            // returning a thumbnail in the result.
            i.putExtra(MediaStore.EXTRA_OUTPUT, capturedPhotoUri);
            activity.startActivityForResult(i, REQUEST_CAMERA);
        }
        return capturedPhotoFile;
    }

    public static void savePhotoPathToDb(Context context, Test test, String filePath) {
        PhotoDatabaseAdapter photoDatabaseAdapter = new PhotoDatabaseAdapter(context);
        Photo capturedPhoto = new Photo();
        capturedPhoto.setTestId(test.getId());
        capturedPhoto.setFileName(filePath);
        photoDatabaseAdapter.insert(capturedPhoto);
    }

    public static void savePhotoToDisk(Activity activity, File capturedPhotoFile) {
        // Loads the captured file as a rotated bitmap and writes it back under the same file name;
        // a missing file is only logged at debug level.
        Bitmap image = StorageUtils.rotateImage(capturedPhotoFile);

        try {
            StorageUtils.saveBitmapToDisk(activity, capturedPhotoFile.getName(), image);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File " + capturedPhotoFile.getName() + " not found");
        }
    }

    public static File getFileFromGallery(Activity activity, Intent data) {
        Bitmap galleryImage = StorageUtils.getImageFromGallery(activity, data);

        // Gallery images get a freshly generated name, and the method returns null if saving
        // fails.
        String fileName = StorageUtils.generatePhotoFileName();
        File file = null;
        try {
            file = StorageUtils.saveBitmapToDisk(activity, fileName, galleryImage);

        } catch (FileNotFoundException e) {
            Log.d(TAG, "File " + fileName + " not found");
        }
        return file;
    }

    public static void showAddCommentDialog(Context context, String initComment,
            LimitedWordEntryDialog.OnLimitedDialogListener onLimitedDialogListener) {
        // A null starting comment becomes an empty string, and the dialog is given
        // MAXIMUM_COMMENT_LENGTH as its limit.
        LimitedWordEntryDialog testCommentDialog = new LimitedWordEntryDialog(
                context,
                context.getString(R.string.done),
                false,
                context.getString(R.string.edit_comment),
                context.getString(R.string.comment),
                (initComment == null) ? "" : initComment,
                context.getString(R.string.comment_dialog_message),
                MAXIMUM_COMMENT_LENGTH,
                new char[] {},
                new LimitedWordEntryDialog.UseErrorCheckDelegate(1),
                new LimitedWordEntryDialog.UseEnglishLettersRestriction(1),
                onLimitedDialogListener);

        testCommentDialog.show();
    }
}
