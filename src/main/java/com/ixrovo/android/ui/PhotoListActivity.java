/*
 * Shows and edits the photos of one test. initViews starts a background load that decodes a
 * thumbnail per database row and feeds the grid adapter. Adding is driven by CameraManager, which
 * calls back through the CameraListener methods here; the camera or gallery result comes back in
 * onActivityResult and is handed to cameraManager to save. Selection mode runs through
 * SelectionActionListener and an ActionMode whose callback ends it. photoCount is refreshed after
 * loading, saving and deleting, and updateResult copies it into the activity result each time.
 */
package com.ixrovo.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.PhotoDataHolder;
import com.ixrovo.android.data.databaseAdapters.PhotoDatabaseAdapter;
import com.ixrovo.android.models.Photo;
import com.ixrovo.android.ui.adapters.PhotoGridAdapter;
import com.ixrovo.android.ui.adapters.SelectionActionListener;
import com.ixrovo.android.ui.screenModels.ScreenTestId;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.CameraManager;
import com.ixrovo.android.utils.CustomDialogBuilder;
import com.ixrovo.android.utils.LoggingUtils;
import com.ixrovo.android.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The photos attached to the test given in the "testId" extra, as a grid with an "add" tile at
 * the end. A tap opens a photo, the add tile takes a new one from the camera or the gallery, and a
 * long press starts selection mode for deleting photos. The result always carries the current
 * number of photos in "photoCount".
 */
public class PhotoListActivity extends BaseActivity implements PhotoGridAdapter.OnImageClickedListener,
        SelectionActionListener, CameraManager.CameraListener {

    private static final int GRID_COLUMNS = 3;
    /**
     * Edge size passed to StorageUtils.decodeFile for grid tiles; onImageClicked decodes the full
     * photo without it.
     */
    private static final int THUMBNAIL_SIZE_PX = 300;

    private RecyclerView recyclerView;
    private View progressBar;

    private PhotoGridAdapter adapter;
    private CameraManager cameraManager;
    private ActionMode actionMode;
    /**
     * Key for every query and for new photo rows; 0 when the launching intent has no "testId"
     * extra.
     */
    private int testId;
    /**
     * Last known number of photos for testId, copied into the result by updateResult.
     */
    private int photoCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        testId = getIntent().getIntExtra("testId", 0);

        init(R.layout.activity_photo_list);

        getSupportActionBar().setTitle(getString(R.string.photos));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void initFields() {
        super.initFields();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        adapter = new PhotoGridAdapter(this, this, this);
        // CameraManager reaches back into this activity through the CameraListener methods below.
        cameraManager = new CameraManager(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        recyclerView.setLayoutManager(new GridLayoutManager(this, GRID_COLUMNS));
        recyclerView.setAdapter(adapter);
        loadPhotos();
    }

    private void loadPhotos() {
        new AutoAsyncTask(true) {
            private List<PhotoDataHolder> holders;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Grid input is off and the progress bar shows until onPostExecute turns them
                // back.
                screenEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Filled on the background thread and read only in onPostExecute.
                holders = new ArrayList<>();
                for (Photo photo : new PhotoDatabaseAdapter(PhotoListActivity.this).findByTestId(testId)) {
                    // Decoding each thumbnail here keeps file reads off the UI thread; a missing
                    // file gives a null bitmap.
                    holders.add(new PhotoDataHolder(decodeThumbnail(photo), photo));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Each photo goes in at the top, so the newest one ends up first.
                for (PhotoDataHolder holder : holders) {
                    adapter.addPhoto(holder);
                }
                // One holder per row found, so this equals the stored count at load time.
                photoCount = holders.size();
                // Sets the result right after loading, so the caller gets the count even if
                // nothing is changed.
                updateResult();
                screenEnabled(true);
            }
        };
    }

    /**
     * A photo whose file is gone is shown without an image, so it can still be deleted.
     */
    private Bitmap decodeThumbnail(Photo photo) {
        try {
            return StorageUtils.decodeFile(new File(photo.getFileName()), THUMBNAIL_SIZE_PX);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private void updateResult() {
        Intent data = new Intent();
        data.putExtra("photoCount", photoCount);
        // RESULT_OK is always used; the caller tells changes apart only by "photoCount".
        setResult(RESULT_OK, data);
    }

    // ----- PhotoGridAdapter.OnImageClickedListener

    @Override
    public void onImageClicked(int listPosition) {
        // The photo is read on the UI thread before the task, so a later removal cannot change
        // which photo opens.
        final Photo photo = adapter.getItem(listPosition);
        new AutoAsyncTask(false) {
            private Bitmap bitmap;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Full-size decode, unlike decodeThumbnail; a missing file leaves bitmap null
                    // and the dialog shows no image.
                    bitmap = StorageUtils.decodeFile(new File(photo.getFileName()));
                } catch (FileNotFoundException e) {
                    bitmap = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The activity may have closed during the decode, and a dialog cannot be shown for
                // a destroyed activity.
                if (isDestroyed()) {
                    return;
                }
                ImageView imageView = new ImageView(PhotoListActivity.this);
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(bitmap);
                new CustomDialogBuilder(PhotoListActivity.this)
                        .setView(imageView)
                        .setPositiveButton(getString(R.string.ok), null)
                        .show();
            }
        };
    }

    @Override
    public void onAddImageClicked() {
        // Clears any shown message before CameraManager may show a new one.
        dismissAlert();
        cameraManager.onAddPhotoClicked();
    }

    // ----- CameraManager.CameraListener

    @Override
    public int getPhotosCount() {
        // Counts rows in the database, not tiles in the adapter.
        return new PhotoDatabaseAdapter(this).findPhotoCountByTestId(testId);
    }

    @Override
    public boolean isEnoughStorage() {
        return StorageUtils.isEnoughStorage(this);
    }

    /**
     * Item 0 opens the gallery, item 1 the camera; the camera's file is kept for saving when the
     * result comes back.
     */
    @Override
    public void showChooseCameraOptionsDialog() {
        CharSequence[] names = new CharSequence[2];
        names[0] = getString(R.string.from_galerry);
        names[1] = getString(R.string.from_camera);

        new CustomDialogBuilder(this)
                .setTitle(getString(R.string.select_option))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        // Any position other than 0 takes the camera path.
                        if (pos == 0) {
                            LoggingUtils.openGalleryActivity(PhotoListActivity.this);
                        } else {
                            File file = LoggingUtils.openCameraActivityAndReturnPhotoFile(PhotoListActivity.this);
                            // Kept so saveCapturedPhoto, called from onActivityResult with
                            // REQUEST_CAMERA, knows which file the camera wrote.
                            cameraManager.setCapturedPhotoFile(file);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void screenEnabled(boolean enabled) {
        recyclerView.setEnabled(enabled);
        // The progress bar is visible exactly while the grid is disabled.
        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showSuccess(@StringRes int resId) {
        showSuccess(getString(resId));
    }

    @Override
    public void showError(@StringRes int resId) {
        showError(getString(resId));
    }

    /**
     * Runs on a background thread: the photo is written to disk and to the photos table, and its
     * tile is added on the UI thread.
     */
    @Override
    public void savePhoto(File photoFile) {
        LoggingUtils.savePhotoToDisk(this, photoFile);

        final Photo photo = new Photo();
        photo.setTestId(testId);
        photo.setFileName(photoFile.getAbsolutePath());
        PhotoDatabaseAdapter photoDatabaseAdapter = new PhotoDatabaseAdapter(this);
        // Inserted before the count query below, so the count includes the new photo.
        photoDatabaseAdapter.insert(photo);

        final Bitmap thumbnail = decodeThumbnail(photo);
        final int count = photoDatabaseAdapter.findPhotoCountByTestId(testId);
        // Adapter, scroll position and result are touched only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addPhoto(new PhotoDataHolder(thumbnail, photo));
                // addPhoto puts the tile at the top, so scrolling to 0 brings the new photo into
                // view.
                recyclerView.scrollToPosition(0);
                photoCount = count;
                updateResult();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or gallery screen saves nothing and leaves the result as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == LoggingUtils.REQUEST_CAMERA) {
            // Saves the file stored by setCapturedPhotoFile when the camera was opened.
            cameraManager.saveCapturedPhoto();
        } else if (requestCode == LoggingUtils.REQUEST_GALLERY) {
            getPhotoFromIntentAndSave(data);
        }
    }

    private void getPhotoFromIntentAndSave(final Intent data) {
        new AutoAsyncTask(false) {
            @Override
            protected Void doInBackground(Void... params) {
                // The gallery file is resolved off the UI thread; it must be set before
                // onPostExecute calls saveCapturedPhoto, which reads it.
                File file = LoggingUtils.getFileFromGallery(PhotoListActivity.this, data);
                cameraManager.setCapturedPhotoFile(file);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                cameraManager.saveCapturedPhoto();
            }
        };
    }

    // ----- SelectionActionListener

    @Override
    public void startSelectMode() {
        // Selectable is set before the redraw so every tile is rebound in selection state.
        adapter.getSelector().setSelectable(true);
        actionMode = startSupportActionMode(actionModeCallback);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void endSelectMode() {
        // Selections are cleared before selectable is turned off, so no tile stays marked when the
        // mode ends.
        adapter.getSelector().clearSelections();
        adapter.getSelector().setSelectable(false);
        adapter.notifyDataSetChanged();
        // Cleared before finish, because finishing calls onDestroyActionMode, which ends here
        // again.
        if (actionMode != null) {
            ActionMode mode = actionMode;
            actionMode = null;
            mode.finish();
        }
    }

    /**
     * The action mode title is the number of selected photos.
     */
    @Override
    public void itemSelected(int count) {
        // Selection changes can arrive when no action mode is open, and then only the adapter
        // tracks them.
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(count));
        }
    }

    @Override
    public void itemClicked(ScreenTestId testIdClicked) {
    }

    @Override
    public void showActions() {
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            // Share is hidden here and again in onPrepareActionMode, since each invalidate reruns
            // the prepare step.
            menu.findItem(R.id.action_share).setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Delete appears only with at least one photo selected; showActions calls invalidate,
            // which reruns this check.
            menu.findItem(R.id.action_delete).setVisible(adapter.getSelector().getSelectedPositions().size() > 0);
            menu.findItem(R.id.action_share).setVisible(false);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // The positions are taken before finishing the mode clears the selection.
                    onDeleteSelected();
                    mode.finish();
                    return true;
                case R.id.action_select_all:
                    adapter.selectAll();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so the endSelectMode call below skips mode.finish, which would call
            // back into this method.
            actionMode = null;
            endSelectMode();
        }
    };

    private void onDeleteSelected() {
        // This list is passed on unchanged to deletePhotos, which sorts it in place.
        final List<Integer> selectedPositions = adapter.getSelector().getSelectedPositions();
        new CustomDialogBuilder(this)
                .setTitle(R.string.confirm)
                .setMessage(getString(R.string.confirm_delete_photos))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePhotos(selectedPositions);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Tiles are removed from the highest position down, so the positions still to be removed stay
     * valid. The rows and the files are deleted in the background.
     */
    private void deletePhotos(final List<Integer> positions) {
        new AutoAsyncTask(true) {
            private List<Photo> photos;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Sorted and reversed, positions [2, 0, 5] become [5, 2, 0]; removing 5 first
                // leaves 2 and 0 pointing at the same tiles.
                Collections.sort(positions);
                Collections.reverse(positions);
                photos = new ArrayList<>();
                for (Integer position : positions) {
                    Photo photo = adapter.getItem(position);
                    // A position with no photo behind it is skipped and nothing is deleted for it.
                    if (photo != null) {
                        photos.add(photo);
                        // Tiles go at once on the UI thread, before the rows and files are
                        // deleted.
                        adapter.removePhoto(position);
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                PhotoDatabaseAdapter photoDatabaseAdapter = new PhotoDatabaseAdapter(PhotoListActivity.this);
                for (Photo photo : photos) {
                    // The row is deleted by id and the file by its stored path, for each removed
                    // tile.
                    photoDatabaseAdapter.delete(photo.getId());
                    new File(photo.getFileName()).delete();
                }
                // Recounted from the database, so the result matches the rows left, not the tiles
                // removed.
                photoCount = photoDatabaseAdapter.findPhotoCountByTestId(testId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs on the UI thread after the deletions, publishing the new count.
                updateResult();
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like Back, so the result already set is what the caller receives.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
