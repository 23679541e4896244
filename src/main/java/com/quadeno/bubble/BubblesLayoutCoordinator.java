package com.quadeno.bubble;

import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

/**
 * Joins a bubble and the trash target: the target shows while the bubble is dragged, draws the
 * bubble to it when they overlap, and a release over it removes the bubble.
 */
public class BubblesLayoutCoordinator {
    private final WindowManager windowManager;
    private final View trashView;
    private final Runnable onBubbleTrashed;

    /**
     * @param trashView       the target, already in the window manager and hidden
     * @param onBubbleTrashed what the owner does once a bubble is dropped on the target
     */
    public BubblesLayoutCoordinator(WindowManager windowManager, View trashView, Runnable onBubbleTrashed) {
        this.windowManager = windowManager;
        this.trashView = trashView;
        this.onBubbleTrashed = onBubbleTrashed;
    }

    public boolean checkVisibleTrashView() {
        return trashView.getVisibility() == View.VISIBLE;
    }

    public void notifyBubblePositionChanged(BubbleLayout bubble, int x, int y) {
        trashView.setVisibility(View.VISIBLE);
        Rect trash = trashRect();
        if (isOverTrash(bubble)) {
            // magnetism: the bubble's centre goes to the target's centre
            bubble.getViewParams().x = trash.centerX() - bubble.getWidth() / 2;
            bubble.getViewParams().y = trash.centerY() - bubble.getHeight() / 2;
            windowManager.updateViewLayout(bubble, bubble.getViewParams());
        }
    }

    public void notifyBubbleRelease(BubbleLayout bubble) {
        bubble.setBubbleOnHold(false);
        boolean trashed = checkVisibleTrashView() && isOverTrash(bubble);
        trashView.setVisibility(View.GONE);
        if (trashed) {
            bubble.notifyBubbleRemoved();
            onBubbleTrashed.run();
        }
    }

    /** Takes the trash target out of the window manager, when its bubble goes. */
    public void removeTrash(BubbleLayout bubble) {
        if (trashView.getParent() != null) {
            windowManager.removeView(trashView);
        }
    }

    private Rect trashRect() {
        int[] location = new int[2];
        trashView.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + trashView.getWidth(), location[1] + trashView.getHeight());
    }

    private boolean isOverTrash(BubbleLayout bubble) {
        WindowManager.LayoutParams params = bubble.getViewParams();
        Rect trash = trashRect();
        return !trash.isEmpty() && trash.intersects(params.x, params.y, params.x + bubble.getWidth(), params.y + bubble.getHeight());
    }
}
