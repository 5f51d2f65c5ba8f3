/*
 * Receives a file path from its caller, copies that file into the download folder, and returns the
 * outcome through the activity result. On create it either finishes at once (immediate export) or
 * fills grpAppWrapper with an export entry plus one entry per app that accepts an ACTION_SEND
 * share. Once layout is done, it slides that list up from the bottom edge. A chosen entry ends the
 * activity with RESULT_OK and extras telling the caller which message to show, whether to delete
 * its file and the file name. Storage permission is requested only from the export entry; when it
 * is granted, the copy is repeated and the activity finishes.
 */
package com.ixrovo.android.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.FileUtils;
import com.ixrovo.android.utils.StorageUtils;

import java.io.File;
import java.util.List;

public class ShareFileActivity extends AppCompatActivity implements MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * Intent extra keys: EXTRA_FILE_PATH and EXTRA_IMMEDIATE_EXPORT are read from the starting
     * intent, and the other three are written to the result intent returned to the caller.
     */
    public static final String EXTRA_FILE_PATH = "filePath";
    public static final String EXTRA_IMMEDIATE_EXPORT = "exportImmediately";
    public static final String EXTRA_RESULT_MESSAGE = "resultMessage";
    public static final String EXTRA_DELETE_SHARED_FILE = "deleteSharedFile";
    public static final String EXTRA_FILE_NAME = "fileName";
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage permission
     * reply.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String TAG = "ShareFileActivity";
    /**
     * Both storage permissions are requested together, though only the write permission is checked
     * before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    @Bind(R.id.grp_app_wrapper)
    ViewGroup grpAppWrapper;
    @Bind(R.id.grp_container)
    ViewGroup grpContainer;

    /**
     * Source file named by EXTRA_FILE_PATH; set once in onCreate and used by every share and
     * export path.
     */
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_share_file);
        ButterKnife.bind(this);
        // The caller must supply EXTRA_FILE_PATH: a missing extra gives null, which the File
        // constructor rejects with a NullPointerException.
        file = new File(getIntent().getStringExtra(EXTRA_FILE_PATH));
        // A path to a nonexistent file cancels the activity before any copy or list building
        // happens.
        if (file == null || !file.exists()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The copy runs on every valid start before the mode is chosen, so the download folder
        // holds the file even if the user later picks a share target.
        exportFileToFileSystem();

        // In immediate export the copy above is the whole job, so the result returns without
        // showing any list and without EXTRA_DELETE_SHARED_FILE.
        if (getIntent().getBooleanExtra(EXTRA_IMMEDIATE_EXPORT, false)) {
            Intent extras = new Intent();
            extras.putExtra(EXTRA_RESULT_MESSAGE, getString(R.string.success_file_saved_message));
            setResult(RESULT_OK, extras);
            finish();
        } else {
            addExportButton();
            resolveAvailableApps();
        }
    }

    /**
     * Adds the first list entry, which needs write permission; if that is missing, a tap only
     * triggers the system request, and onRequestPermissionsResult finishes the activity later.
     */
    private void addExportButton() {
        // Inflated without a parent, so the item layout's root layout params are not applied;
        // addView below gives the entry the group's default params.
        View appEntry = getLayoutInflater().inflate(R.layout.list_item_app, null);
        final int padding = getResources().getDimensionPixelSize(R.dimen.share_icon_padding);
        appEntry.setPadding(padding, padding, padding, padding);
        ((ImageView) ButterKnife.findById(appEntry, R.id.img_app_icon)).setImageResource(R.drawable.ic_launch_black_24dp);
        (ButterKnife.<TextView>findById(appEntry, R.id.txt_app_name)).setText(getString(R.string.export_file));
        appEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (verifyStoragePermissions(ShareFileActivity.this)) {
                    Intent extras = new Intent();
                    extras.putExtra(EXTRA_RESULT_MESSAGE, getString(R.string.success_file_saved_message));
                    // Export keeps the caller's file (false), unlike startApp, which asks for
                    // deletion.
                    extras.putExtra(EXTRA_DELETE_SHARED_FILE, false);
                    setResult(RESULT_OK, extras);
                    finish();
                }
            }
        });
        grpAppWrapper.addView(appEntry);
    }

    /**
     * Appends one entry per activity that can handle the content-URI share intent, after the
     * export entry and in the order queryIntentActivities returns them.
     */
    private void resolveAvailableApps() {
        Intent intent = getShareIntent(file);
        PackageManager pm = getPackageManager();
        // Flags of 0 apply no MATCH_DEFAULT_ONLY filtering, so activities without the default
        // category are listed too.
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        for (final ResolveInfo info : apps) {
            // Entries from this package are skipped entirely, and no view is built for them.
            if (info.activityInfo.packageName.equals("com.samsung.android.app.FileShareClient")) continue;
            View appEntry = getLayoutInflater().inflate(R.layout.list_item_app, null);
            final int padding = getResources().getDimensionPixelSize(R.dimen.share_icon_padding);
            appEntry.setPadding(padding, padding, padding, padding);
            ((ImageView) ButterKnife.findById(appEntry, R.id.img_app_icon)).setImageDrawable(info.loadIcon(getPackageManager()));
            (ButterKnife.<TextView>findById(appEntry, R.id.txt_app_name)).setText(info.loadLabel(getPackageManager()));
            // Quick Connect receives a plain file URI to the exported copy instead of a content URI
            if (info.activityInfo.packageName.equals("com.samsung.android.sconnect")) {
                appEntry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startQuickConnectApp(info);
                    }
                });
            } else {
                appEntry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startApp(info);
                    }
                });
            }
            grpAppWrapper.addView(appEntry);
        }
    }

    @NonNull
    private Intent getShareIntent(File exportedFile) {
        // The authority must match a FileProvider declared for the app, and the file must sit
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(this, ".fileprovider", exportedFile);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // The MIME type is fixed, so the same app list appears whatever the file actually
        // contains.
        shareIntent.setType("application/x-compressed");
        return shareIntent;
    }

    @NonNull
    private Intent getQuickConnectShareIntent(File exportedFile) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportedFile));
        shareIntent.setType("application/x-compressed");
        return shareIntent;
    }

    /**
     * Launches the tapped activity with the content-URI share intent and reports success at once,
     * without waiting for the other app, telling the caller to delete its file (true) and passing
     * the file name.
     */
    private void startApp(ResolveInfo info) {
        ActivityInfo activity = info.activityInfo;
        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
        Intent shareIntent = getShareIntent(file);
        // setComponent below makes the intent explicit, so exactly the tapped activity is started;
        // NEW_TASK runs it in its own task.
        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shareIntent.setComponent(name);
        startActivity(shareIntent);
        Intent extras = new Intent();
        extras.putExtra(EXTRA_RESULT_MESSAGE, getString(R.string.file_shared_successfully));
        extras.putExtra(EXTRA_DELETE_SHARED_FILE, true);
        extras.putExtra(EXTRA_FILE_NAME, file.getName());
        setResult(RESULT_OK, extras);
        finish();
    }

    /**
     * Shares the copy in the download folder rather than the source file, so the caller is told
     * not to delete (false); that copy exists only if exportFileToFileSystem wrote it.
     */
    private void startQuickConnectApp(ResolveInfo info) {
        ActivityInfo activity = info.activityInfo;
        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
        // Same path exportFileToFileSystem writes to: the download folder plus the source file's
        // name.
        File exportedFile = new File(StorageUtils.getDownloadFolder(), file.getName());
        Intent shareIntent = getQuickConnectShareIntent(exportedFile);
        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shareIntent.setComponent(name);
        startActivity(shareIntent);
        Intent extras = new Intent();
        extras.putExtra(EXTRA_RESULT_MESSAGE, getString(R.string.file_shared_successfully));
        extras.putExtra(EXTRA_DELETE_SHARED_FILE, false);
        extras.putExtra(EXTRA_FILE_NAME, file.getName());
        setResult(RESULT_OK, extras);
        finish();
    }

    /**
     * Waits for a layout pass so grpAppWrapper has a measured height, then after 300 ms slides it
     * from the bottom of the screen up until it sits above the navigation bar.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final ViewTreeObserver vto = grpAppWrapper.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on first call, so the slide runs once per resume; each onResume
                    // registers a fresh listener.
                    grpAppWrapper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This measured height is how far the list travels up from the bottom
                            // edge.
                            final int targetY = grpAppWrapper.getHeight();
                            grpAppWrapper.setVisibility(View.VISIBLE);

                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int navigationBarOffset = getResources().getDimensionPixelSize(R.dimen.nav_bar_offset);
                            // Ends at heightPixels - targetY - navBar + offset; e.g. 1920 - 600 -
                            // 144 + 48 = 1224, starting from y = 1920, just below the screen.
                            ObjectAnimator anim = ObjectAnimator.ofFloat(grpAppWrapper, "y", metrics.heightPixels, metrics.heightPixels - targetY - getNavBarHeight() + navigationBarOffset);
                            // Following the 300 ms delay, the list settles about 600 ms after
                            // layout.
                            anim.setDuration(300);
                            anim.start();
                        }
                    }, 300);
                }
            });
        }
    }

    /**
     * Looks up the platform dimension by name; getIdentifier returns 0 when no such resource
     * exists, and the height then counts as 0.
     */
    public int getNavBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the same fade pair as onCreate to the transition away from this screen.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Copies file into the download folder under its own name and asks the media scanner to index
     * it. If storage is unmounted or short of space, it shows an error in grpContainer and copies
     * nothing. Called from onCreate and again after a permission grant, so the copy can run twice.
     */
    private void exportFileToFileSystem() {
        if (!StorageUtils.isExternalStorageMounted() || !StorageUtils.isEnoughStorage(this)) {
            AlertUtils.showError(grpContainer, getString(R.string.error_writing_to_system));
        } else {
            File downloadFolder = StorageUtils.getDownloadFolder();
            // mkdirs returns false when the folder already exists; the result is ignored and the
            // copy proceeds either way.
            downloadFolder.mkdirs();
            FileUtils.copyFile(file, new File(downloadFolder, file.getName()));
            // Scans the same path the copy wrote; a null MIME array lets the scanner derive the
            // type from the file itself.
            MediaScannerConnection.scanFile(this, new String[]{downloadFolder.getAbsolutePath() + "/" + file.getName()}, null, null);
        }
    }

    /**
     * Returns true only when write permission is already granted; otherwise it starts the
     * asynchronous system request and returns false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                // Starts false for an empty array, which the system delivers when the request is
                // interrupted; any single denial also clears it, e.g. {GRANTED, DENIED} gives
                // false.
                boolean permissionsReceived = grantResults.length > 0;
                for (int i : grantResults) {
                    if (i == PackageManager.PERMISSION_DENIED) {
                        permissionsReceived = false;
                    }
                }
                // On denial nothing happens and the screen stays open for another choice.
                if (permissionsReceived) {
                    // Posted to the view's queue, so the export and finish run after this callback
                    // returns rather than inside it.
                    grpContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            // Repeats the copy from onCreate now that permission is held.
                            exportFileToFileSystem();
                            Intent extras = new Intent();
                            extras.putExtra(EXTRA_RESULT_MESSAGE, getString(R.string.success_file_saved_message));
                            extras.putExtra(EXTRA_DELETE_SHARED_FILE, false);
                            setResult(RESULT_OK, extras);
                            finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Media scanner client callbacks; both only write a log line at error level.
     */
    @Override
    public void onMediaScannerConnected() {
        Log.e(TAG, "MediaScanned Connected");
    }

    @Override
    public void onScanCompleted(String s, Uri uri) {
        Log.e(TAG, "Scan completed");
    }
}
