/*
 * Shows photos in a grid with multi-selection, plus an add tile that has null photo data. The
 * constructor inserts the add tile, and addPhoto prepends each new photo at index 0, so photos
 * come before the tile. Each holder shares the adapter's MultiSelector, which keys selection by
 * list position, and shows its cover view while selected. A long press on a photo starts selection
 * mode; later taps toggle selection or open the photo, and a tap on the add tile asks the listener
 * to add one. The selection listener is told when selection mode starts, when actions should show,
 * the selected count, and when selection mode ends.
 */
package com.ixrovo.android.ui.adapters;

import android.animation.StateListAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.ixrovo.android.R;
import com.ixrovo.android.cmn.PhotoDataHolder;
import com.ixrovo.android.models.Photo;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoHolder> {
    private static final String TAG = "PhotoGridAdapter";
    /**
     * Newest first, because each addPhoto inserts at index 0.
     */
    List<PhotoDataHolder> photos;
    private MultiSelector multiSelector = new MultiSelector();
    private final OnImageClickedListener listener;
    private final SelectionActionListener selectionListener;
    /**
     * Selected rows use the activated state, which the background built in PhotoHolder matches.
     */
    public static final int RES_ID_STATE_SELECTED = android.R.attr.state_activated;
    private Context context;

    public PhotoGridAdapter(Context context, OnImageClickedListener listener, SelectionActionListener selectionListener) {
        this.listener = listener;
        this.selectionListener = selectionListener;
        this.context = context;

        photos = new ArrayList<>();
        // Null data marks this entry as the add tile; onClick and getListPosition tell it apart by
        // that null.
        addPhoto(new PhotoDataHolder(BitmapFactory.decodeResource(context.getResources(), R.drawable.photogallery_addnew), null));
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_photo, parent, false));
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public void addPhoto(PhotoDataHolder photo) {
        photos.add(0, photo);
        notifyItemInserted(0);
    }

    @Override
    public void onBindViewHolder(PhotoHolder holder, int position) {
        holder.image.setImageBitmap(photos.get(position).getBitmap());
        holder.photoData = photos.get(position).getData();
        // The position is found by matching the photo data, so the cover reflects the selection
        // stored under that photo's index.
        holder.coverView.setVisibility(multiSelector.isSelected(getListPosition(holder.photoData), 0) ?
                View.VISIBLE : View.GONE);
    }

    public MultiSelector getSelector() {
        return multiSelector;
    }

    public Photo getItem(int position) {
        return photos.get(position).getData();
    }

    /**
     * Passing the Integer straight to remove would choose remove(Object) and search for an
     * Integer, so the element is fetched first and then removed as the first entry equal to it.
     */
    public void removePhoto(Integer photoPosition) {
        photos.remove(photos.get(photoPosition));
        notifyItemRemoved(photoPosition);
    }

    /**
     * Linear scan that skips entries with null data, such as the add tile, and returns -1 when
     * nothing matches. For example, with [A, B, add], looking up B returns 1.
     */
    private int getListPosition(Photo photoData) {
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).getData() != null && photos.get(i).getData().equals(photoData))
                return i;
        }
        return -1;
    }

    /**
     * Runs only when at least one photo exists. The loop stops before the last index so the add
     * tile is not selected; with 3 photos plus the tile, positions 0 to 2 are selected.
     */
    public void selectAll() {
        if (photos.size() > 1) {
            for (int i = 0; i < photos.size() - 1; i++) {
                multiSelector.setSelected(i, 0, true);
            }
            selectionListener.itemSelected(multiSelector.getSelectedPositions().size());
            selectionListener.showActions();
            this.notifyDataSetChanged();
        }
    }


    public interface OnImageClickedListener {
        void onImageClicked(int imageId);

        void onAddImageClicked();
    }


    /**
     * Not static, so it can use the adapter's multiSelector, context and listeners.
     */
    class PhotoHolder extends SwappingHolder
            implements View.OnLongClickListener, View.OnClickListener {
        @Bind(R.id.image) ImageView image;
        @Bind(R.id.cover_view) View coverView;
        Photo photoData;

        public PhotoHolder(View itemView) {
            super(itemView, multiSelector);

            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void setSelectionModeBackgroundDrawable(Drawable selectionModeBackgroundDrawable) {
            // Ignores the supplied drawable: the background is grey while activated and has no
            // drawable in any other state.
            ColorDrawable drawable = new ColorDrawable(context.getResources().getColor(R.color.grey_e0));

            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[]{RES_ID_STATE_SELECTED}, drawable);
            bg.addState(StateSet.WILD_CARD, null);

            super.setSelectionModeBackgroundDrawable(bg);
        }

        @Override
        public void setSelectionModeStateListAnimator(StateListAnimator selectionModeStateListAnimator) {
            // Passes null whatever is supplied, so selection mode has no state animation.
            super.setSelectionModeStateListAnimator(null);
        }

        /**
         * Starts selection mode on a real photo when selection mode is not already active;
         * otherwise it acts as a click. The event is always consumed.
         */
        @Override
        public boolean onLongClick(View view) {
            // Null photoData means the add tile, so a long press on it falls through to onClick
            // and asks for a new photo.
            if (!multiSelector.isSelectable() && photoData!=null) {
                multiSelector.setSelected(this, true);
                coverView.setVisibility(View.VISIBLE);
                selectionListener.startSelectMode();
                selectionListener.itemSelected(multiSelector.getSelectedPositions().size());
            } else {
                onClick(view);
            }

            return true;
        }

        @Override
        public void onClick(View view) {
            if (photoData != null) {
                // tapSelection returns false when not in selection mode, so the photo is opened;
                // otherwise the tap has toggled its selection.
                if (!multiSelector.tapSelection(this)) {
                    listener.onImageClicked(getListPosition(photoData));
                } else {
                    if (multiSelector.isSelected(getListPosition(photoData), 0)) {
                        coverView.setVisibility(View.VISIBLE);
                    } else {
                        coverView.setVisibility(View.GONE);
                    }
                    selectionListener.showActions();
                    selectionListener.itemSelected(multiSelector.getSelectedPositions().size());
                }

                // Checked after every photo tap, so deselecting the last selected photo ends
                // selection mode.
                if (multiSelector.getSelectedPositions().size() == 0) {
                    selectionListener.endSelectMode();
                }
            } else {
                listener.onAddImageClicked();
            }
        }

    }
}
