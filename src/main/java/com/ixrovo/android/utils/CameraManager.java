/*
 * Runs photo checks and photo saving as AutoAsyncTasks on the serial executor, and reports the
 * results through a CameraListener. onAddPhotoClicked checks the photo count against a limit of 10
 * and checks the storage, then shows either an error or the camera options dialog.
 * saveCapturedPhoto disables the screen, saves the file given earlier through
 * setCapturedPhotoFile, then re-enables the screen. getPhotosCount, isEnoughStorage and savePhoto
 * are called on the background thread; the other listener calls happen in onPreExecute or
 * onPostExecute.
 */
package com.ixrovo.android.utils;

import android.support.annotation.StringRes;
import android.util.Log;

import com.ixrovo.android.R;

import java.io.File;

public class CameraManager {

    private static final String TAG = "CameraManager";

    private static final int MAXIMUM_PHOTOS_ATTACH = 10;

    private CameraListener listener;

    private File capturedPhotoFile;

    public CameraManager(CameraListener listener) {
        this.listener = listener;
    }

    public void setCapturedPhotoFile(File capturedPhotoFile) {
        this.capturedPhotoFile = capturedPhotoFile;
    }

    public void onAddPhotoClicked() {

        // The AutoAsyncTask constructor starts the task at once on the serial executor, so no
        // execute call follows.
        new AutoAsyncTask(true) {

            // Both flags are set only in doInBackground: the task starts in AutoAsyncTask's
            // constructor, so a field initializer here could run after doInBackground and
            // overwrite them. In onPostExecute the limit error takes precedence over the storage
            // error.
            private boolean isPhotoLimitReached;

            private boolean isEnoughStorage;

            @Override
            protected Void doInBackground(Void... params) {
                // Ten or more attached photos counts as the limit being reached, so with 10 photos
                // the next attempt shows the limit error.
                isPhotoLimitReached = listener.getPhotosCount() >= MAXIMUM_PHOTOS_ATTACH;
                isEnoughStorage = listener.isEnoughStorage();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (isPhotoLimitReached) {
                    listener.showError(R.string.error_photos_attachment_limit);
                } else if (!isEnoughStorage) {
                    listener.showError(R.string.error_not_enough_storage);
                } else {
                    listener.showChooseCameraOptionsDialog();
                }
            }
        };

    }

    /**
     * setCapturedPhotoFile must be called before this method; otherwise nothing is saved.
     */
    public void saveCapturedPhoto() {

        new AutoAsyncTask(true) {

            // Set only in doInBackground, for the same reason as the flags in onAddPhotoClicked.
            private boolean isPhotoSaved;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The screen is disabled on the main thread before the background save begins.
                listener.screenEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // With no file set, the method only logs; isPhotoSaved stays false, so the screen
                // is re-enabled without any message.
                if (capturedPhotoFile == null) {
                    Log.d(TAG, "capturedPhotoFile must be set before calling this method");
                } else {

                    listener.savePhoto(capturedPhotoFile);
                    isPhotoSaved = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The screen is re-enabled whether or not the save happened.
                listener.screenEnabled(true);
                if (isPhotoSaved) {
                    listener.showSuccess(R.string.success_photo_was_saved_successfully);
                }
            }
        };

    }

    public interface CameraListener {

        int getPhotosCount();

        boolean isEnoughStorage();

        void showChooseCameraOptionsDialog();

        void screenEnabled(boolean enabled);

        void showSuccess(@StringRes int resId);

        void showError(@StringRes int resId);

        void savePhoto(File photo);
    }

}
