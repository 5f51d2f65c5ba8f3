/*
 * Stand-in for SwappingHolder of the recyclerview-multiselect library
 * (com.bignerdranch.android.multiselector), which no registry here serves. Written from the app's
 * TestIdAdapter and PhotoGridAdapter: a RecyclerView.ViewHolder made with (itemView,
 * MultiSelector) whose subclasses override setSelectionModeBackgroundDrawable and
 * setSelectionModeStateListAnimator and call super. The constructor calls both setters, so the
 * overrides take effect. In selection mode the item view gets the selection background (and
 * animator); out of it, its own ones come back. A selected row has its item view activated, which
 * the app's backgrounds key on (state_activated).
 */
package com.bignerdranch.android.multiselector;

import android.animation.StateListAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.StateSet;
import android.view.View;

public class SwappingHolder extends RecyclerView.ViewHolder {

    private static final int SELECTED_COLOR = 0x33000000;

    private final MultiSelector multiSelector;
    private final Drawable defaultBackgroundDrawable;
    private final StateListAnimator defaultStateListAnimator;
    private Drawable selectionModeBackgroundDrawable;
    private StateListAnimator selectionModeStateListAnimator;
    private boolean selectable;

    public SwappingHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
        this.multiSelector = multiSelector;
        defaultBackgroundDrawable = itemView.getBackground();
        defaultStateListAnimator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? itemView.getStateListAnimator() : null;

        StateListDrawable selectionBackground = new StateListDrawable();
        selectionBackground.addState(new int[]{android.R.attr.state_activated},
                new ColorDrawable(SELECTED_COLOR));
        selectionBackground.addState(StateSet.WILD_CARD, null);
        setSelectionModeBackgroundDrawable(selectionBackground);
        setSelectionModeStateListAnimator(null);

        multiSelector.addHolder(this);
        // A recycled row shows the state of the position it was bound to when it comes back.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                SwappingHolder.this.multiSelector.refreshHolder(SwappingHolder.this);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setSelectionModeBackgroundDrawable(Drawable selectionModeBackgroundDrawable) {
        this.selectionModeBackgroundDrawable = selectionModeBackgroundDrawable;
        if (selectable) {
            itemView.setBackground(selectionModeBackgroundDrawable);
        }
    }

    public void setSelectionModeStateListAnimator(StateListAnimator selectionModeStateListAnimator) {
        this.selectionModeStateListAnimator = selectionModeStateListAnimator;
        if (selectable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            itemView.setStateListAnimator(selectionModeStateListAnimator);
        }
    }

    /**
     * Swaps the item view's background (and animator) between selection mode and its own.
     */
    void setSelectable(boolean selectable) {
        if (this.selectable == selectable) {
            return;
        }
        this.selectable = selectable;
        itemView.setBackground(selectable ? selectionModeBackgroundDrawable : defaultBackgroundDrawable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            itemView.setStateListAnimator(
                    selectable ? selectionModeStateListAnimator : defaultStateListAnimator);
        }
    }
}
