/*
 * Builds a full-size overlay that stacks a content layout under a draggable floating button, which
 * can be dragged, snaps to the nearest side edge, and opens a fan of four menu icons with name
 * tags. The outer class inflates every view and holds the menu state, while the inner FrameLayout
 * runs the ViewDragHelper, touch handling and animations. The button position is stored in a
 * shared preferences file: it is written on every move and read back on each layout. When a
 * release begins settling, a process-wide Observable tells every registered instance to lay its
 * button out again from the same stored position, which keeps the instances in sync. Two delayed
 * runnables collapse an open menu after 3 s and swap the button image to a left- or right-facing
 * animation after 3 s of rest.
 */
package com.midevio.travel.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.ViewDragHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.midevio.travel.App;
import com.midevio.travel.R;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.utils.DensityUtils;
import com.midevio.travel.utils.Logger;

import java.util.Observable;
import java.util.Observer;

public class FloatingDragger implements Observer {

    private Context context;
    /**
     * One shared instance for all FloatingDragger objects; this object joins it in the constructor
     * and leaves it when the drag view detaches.
     */
    private StateObservable stateObservable = StateObservable.getInstance();

    private FloatingDraggedView draggerView;
    private View draggedContainer;


    /**
     * Hosts the content at index 0, any open menu views in the middle and the floating button
     * container last, so the button draws on top.
     */
    public class FloatingDraggedView extends FrameLayout {

        ImageView floatImage;
        ViewDragHelper dragHelper;

        /**
         * Time of the last accepted click, in milliseconds; collapseMenu pushes it 100 ms into the
         * future so that clicks right after a collapse are ignored.
         */
        long lastClickTime;

        /**
         * Opened under the same file name from every instance, so all instances read and write one
         * stored position.
         */
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        private float downRawX;
        private float downRawY;
        private DirectionRunnable directionRunnable;
        private CollapseRunnable collapseRunnable;
        private int edgeOffset = 100;


        public FloatingDraggedView(Context context) {
            super(context);
            prefs = getContext().getSharedPreferences("FloatingDraggedView", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            directionRunnable = new DirectionRunnable();
            collapseRunnable = new CollapseRunnable();

            lastClickTime = System.currentTimeMillis();

            initDragHelper();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            layoutFloatImage();
        }

        void initDragHelper() {
            // A sensitivity of 1 is the helper's normal touch slop; the callback allows only
            // floatImage to move and keeps it inside this view.
            dragHelper = ViewDragHelper.create(this, 1, new ViewDragHelper.Callback() {

                @Override
                public boolean tryCaptureView(View child, int pointerId) {
                    log("tryCaptureView:" + child + "," + pointerId);
                    // Any touch that could start a drag closes an open menu first, even when the
                    // touched child is not the button.
                    collapseMenu();
                    return child == floatImage;
                }

                @Override
                public int clampViewPositionVertical(View child, int top, int dy) {
                    log("clampViewPositionVertical:" + child + "," + top + "," + dy);
                    // Keeps the top edge within [0, height - childHeight]; for example, height
                    // 1920 and child 220 allow 0..1700.
                    if (top > getHeight()-child.getMeasuredHeight()) {
                        top = getHeight()-child.getMeasuredHeight();
                    } else if (top < 0) {
                        top = 0;
                    }
                    return top;
                }

                @Override
                public int clampViewPositionHorizontal(View child, int left, int dx) {
                    log("clampViewPositionHorizontal:" + child + "," + left + dx);
                    if (left > getWidth()-child.getMeasuredWidth()) {
                        left = getWidth()-child.getMeasuredWidth();
                    } else if (left < 0) {
                        left = 0;
                    }
                    return left;
                }

                @Override
                public int getViewVerticalDragRange(View child) {
                    log("getViewVerticalDragRange:" + child);
                    // ViewDragHelper starts a drag past touch slop only when the view has a
                    // nonzero drag range, so these ranges are what let a drag win over the click
                    // listener on floatImage.
                    return getMeasuredHeight() - child.getMeasuredHeight();
                }

                @Override
                public int getViewHorizontalDragRange(View child) {
                    log("getViewHorizontalDragRange:" + child);
                    return getMeasuredWidth() - child.getMeasuredWidth();
                }

                @Override
                public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                    log("onViewPositionChanged:" + changedView + "," + left + "," + top + "," + dx + "," + dy);
                    super.onViewPositionChanged(changedView, left, top, dx, dy);
                    // Stores every intermediate position, and commit writes it synchronously, so
                    // the stored value always matches the last drawn position.
                    saveFloatPosition();
                }

                @Override
                public void onViewDragStateChanged(int state) {
                    log("onViewDragStateChanged:" + state);
                    super.onViewDragStateChanged(state);
                    // Every drag state change removes the menu views and clears the expanded flag.
                    resetExpandedState();
                    if (state == ViewDragHelper.STATE_SETTLING){
                        // Settling starts after a release, so other instances lay their buttons
                        // out from the just-saved position.
                        stateObservable.notifyChanged();
                    }
                }

                @Override
                public void onViewReleased(View releasedChild, float xVel, float yVel) {
                    log("onViewReleased:" + releasedChild + "," + xVel + "," + yVel);
                    super.onViewReleased(releasedChild, xVel, yVel);
                    if (releasedChild == floatImage) {
                        float x = floatImage.getX();
                        float y = floatImage.getY();
                        float curX = 0;
                        // Compares the left edge with the horizontal midpoint minus half the
                        // child; for example, width 1080 and child 220 give 430, so x = 300 snaps
                        // to the left edge.
                        if (x < getMeasuredWidth() / 2.0f - releasedChild.getMeasuredWidth() / 2.0f) {
                            curX = 0;
                            // Within two button heights of the top, y becomes 120 dp; within two
                            // heights of the bottom, it becomes 100 dp above the lowest allowed
                            // position. Anything in between is kept.
                            if (y < releasedChild.getMeasuredHeight() * 2) {
                                y = DensityUtils.dpToPx(120);
                            } else if (y > getMeasuredHeight() - releasedChild.getMeasuredHeight() * 2) {
                                y = getMeasuredHeight() - releasedChild.getMeasuredHeight() - DensityUtils.dpToPx(100);
                            }
                        } else {
                            curX = getMeasuredWidth() - releasedChild.getMeasuredWidth();
                            if (y < releasedChild.getMeasuredHeight() * 2) {
                                y = DensityUtils.dpToPx(120);
                            } else if (y > getMeasuredHeight() - releasedChild.getMeasuredHeight() * 2) {
                                y = getMeasuredHeight() - releasedChild.getMeasuredHeight() - DensityUtils.dpToPx(100);
                            }
                        }
                        // Only starts the slide; computeScroll moves the view one frame at a time
                        // after this invalidate.
                        dragHelper.smoothSlideViewTo(releasedChild, (int) curX, (int) y);
                        invalidate();

                        // After resting for 3 s the button shows the side-facing image.
                        postDelayed(directionRunnable, 3000);
                    }
                }

                @Override
                public void onViewCaptured(View capturedChild, int activePointerId) {
                    log("onViewCaptured:" + capturedChild + "," + activePointerId);
                    super.onViewCaptured(capturedChild, activePointerId);
                }

                @Override
                public void onEdgeTouched(int edgeFlags, int pointerId) {
                    log("onEdgeTouched:" + edgeFlags + "," + pointerId);
                    super.onEdgeTouched(edgeFlags, pointerId);
                }

                @Override
                public boolean onEdgeLock(int edgeFlags) {
                    log("onEdgeLock:" + edgeFlags);
                    return super.onEdgeLock(edgeFlags);
                }

                @Override
                public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                    log("onEdgeDragStarted:" + edgeFlags + "," + pointerId);
                    super.onEdgeDragStarted(edgeFlags, pointerId);
                }

                @Override
                public int getOrderedChildIndex(int index) {
                    log("getOrderedChildIndex:" + index);
                    return super.getOrderedChildIndex(index);
                }
            });
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Saves the last position before the view leaves the window.
            saveFloatPosition();
            stateObservable.deleteObserver(FloatingDragger.this);
        }

        void saveFloatPosition() {
            float x = floatImage.getX();
            float y = floatImage.getY();
            prefsEditor.putFloat("KEY_FLOATING_X", x);
            prefsEditor.putFloat("KEY_FLOATING_Y", y);
            prefsEditor.commit();
        }

        @Override
        protected void onAttachedToWindow() {
            log("onAttachedToWindow");
            super.onAttachedToWindow();
            // floatImage is set only here, so methods that use it need the view to be attached
            // first.
            floatImage = (ImageView) findViewById(R.id.float_img);

            ((AnimationDrawable) floatImage.getDrawable()).start();

            floatImage.setOnClickListener(view -> onFloatClick());
        }

        public void onFloatClick() {
            // Clicks less than 600 ms after the last accepted click, or before the pushed-forward
            // time set by collapseMenu, are dropped.
            if (System.currentTimeMillis() - lastClickTime > 600) {
                lastClickTime = System.currentTimeMillis();
                if (!expanded) {
                    expandMenu();
                } else {
                    collapseMenu();
                }
            }
        }

        /**
         * Removes menu views at once, with no animation; removeView on a view that is not a child
         * does nothing, so repeated calls are harmless.
         */
        private void resetExpandedState() {
            expanded = false;
            draggerView.removeView(orderButton);
            draggerView.removeView(editButton);
            draggerView.removeView(letterButton);
            draggerView.removeView(positionButton);
            draggerView.removeView(orderNameTag);
            draggerView.removeView(editNameTag);
            draggerView.removeView(letterNameTag);
            draggerView.removeView(positionNameTag);
        }

        private void collapseMenu() {
            lastClickTime = System.currentTimeMillis() + 100;
            // Cancels the pending auto-collapse and schedules the side-facing image swap.
            removeCallbacks(collapseRunnable);
            postDelayed(directionRunnable, 3000);
            expanded = false;
            for (int i = 1; i <= menuItemCount; i++) {
                float x = floatImage.getX();
                float y = floatImage.getY();

                int viewW = draggerView.getWidth();
                int viewH = draggerView.getHeight();

                float origAngle = 45;
                // Uses the same angles as expandMenu, so each icon starts its return from the spot
                // it reached when opening.
                float angle = x < viewW / 2 ? (origAngle * i - origAngle / 2) : (360 - (origAngle * i - origAngle / 2));
                // x 方向用 sin、y 方向用 cos，x 方向半径取 3/4
                float fromX = (float) Math.sin(angle * Math.PI / 180) * radius*3/4;
                float fromY = (float) Math.cos(angle * Math.PI / 180) * radius;

                //中位偏移
                float blockOffset = (buttonSize - dpToPx(context, 60)) / 2;
                x = x + blockOffset;
                y = y + blockOffset;

                View iconView;
                View nameTagView;
                long delay;
                // These delays are the reverse of the expand order, so the last icon to open is
                // the first to close.
                if (i == 1) {
                    iconView = orderButton;
                    nameTagView = orderNameTag;
                    delay = 0;
                } else if (i == 2) {
                    iconView = editButton;
                    nameTagView = editNameTag;
                    delay = 200;
                } else if (i == 3) {
                    iconView = letterButton;
                    nameTagView = letterNameTag;
                    delay = 300;
                } else {
                    iconView = positionButton;
                    nameTagView = positionNameTag;
                    delay = 100;
                }

                float toX = fromX;
                float toY = fromY;

                log("toX:" + toX);
                log("toY:" + toY);

                AnimatorSet set = new AnimatorSet();
                // Runs from the fanned-out spot back to the button centre, with an anticipate
                // interpolator so the icon pulls outward slightly before it returns.
                ObjectAnimator xAnim = ObjectAnimator.ofFloat(iconView, "X", x + toX, x);
                xAnim.setInterpolator(new AnticipateInterpolator());
                xAnim.setDuration(300);

                ObjectAnimator yAnim = ObjectAnimator.ofFloat(iconView, "Y", y + toY, y);
                yAnim.setInterpolator(new AnticipateInterpolator());
                yAnim.setDuration(300);

                ObjectAnimator nameTagAlphaAnim = ObjectAnimator.ofFloat(nameTagView, "alpha", 1f, 0f);
                nameTagAlphaAnim.setDuration(300);

                set.setStartDelay(delay);
                set.play(xAnim).with(yAnim).with(nameTagAlphaAnim);
                set.start();

                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Icons leave the hierarchy only after their animation ends, so they stay
                        // visible while they fly back.
                        draggerView.removeView(iconView);
                        draggerView.removeView(nameTagView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }

        private void expandMenu() {
            // Shows the centred image and cancels the side-image swap, so the button faces forward
            // while the menu is open.
            setFloatImage(R.drawable.float_btn);

            removeCallbacks(directionRunnable);

            expanded = true;

            // Clears views left over from an earlier expansion before they are added again; adding
            // a view that still has a parent would throw.
            draggerView.removeView(orderButton);
            draggerView.removeView(editButton);
            draggerView.removeView(letterButton);
            draggerView.removeView(positionButton);
            draggerView.removeView(orderNameTag);
            draggerView.removeView(editNameTag);
            draggerView.removeView(letterNameTag);
            draggerView.removeView(positionNameTag);

            for (int i = 1; i <= menuItemCount; i++) {
                float x = floatImage.getX();
                float y = floatImage.getY();

                int viewW = draggerView.getWidth();
                int viewH = draggerView.getHeight();

                float origAngle = 45;
                float angle;
                // Picks angles that fan the icons toward the screen interior. On the left side i =
                // 1..4 gives 22.5, 67.5, 112.5 and 157.5 degrees, and on the right side these are
                // mirrored to 337.5 down to 202.5. For i = 1 on the left, sin 22.5 ≈ 0.383 and cos
                // 22.5 ≈ 0.924, so with radius 100 dp the icon moves about 29 dp right and 92 dp
                // down.
                if (x < viewW / 2) {
                    angle = origAngle * i - origAngle / 2;
                } else {
                    angle = 360 - (origAngle * i - origAngle / 2);
                }
                // x 方向用 sin、y 方向用 cos，x 方向半径取 3/4
                float fromX = (float) Math.sin(angle * Math.PI / 180) * radius*3/4;
                float fromY = (float) Math.cos(angle * Math.PI / 180) * radius;

                //中位偏移
                float blockOffset = (buttonSize - dpToPx(context, 60)) / 2;

                float nameTagX;
                // The name tag sits 60 dp to the right of the icon's final spot on the left side,
                // or 65 dp to its left on the right side, so it never points off screen.
                if (x < viewW / 2) {
                    nameTagX = x + blockOffset + fromX + dpToPx(context, 60);
                } else {
                    nameTagX = x + blockOffset + fromX - dpToPx(context, 65);
                }

                x = x + blockOffset;
                y = y + blockOffset;


                // Vertically centres a 20.5 dp tag on the 60 dp icon; the difference is halved
                // with integer division.
                float nameTagY = y + fromY + ((dpToPx(context, 60) - dpToPx(context, 20.5f)) / 2);

                View iconView;
                View nameTagView;
                long delay;
                if (i == 1) {
                    iconView = orderButton;
                    nameTagView = orderNameTag;
                    // Each icon passes its own index, from 3 down to 0, to a script in the current
                    // activity's web view and then closes the menu.
                    iconView.setOnClickListener(v -> {
                        ((BaseActivity) App.getInstance().getCurrentActivity()).getX5WebView().callJs("IUU.popViewButtonClick(3);");
                        collapseMenu();
                    });
                    delay = 300;
                } else if (i == 2) {
                    iconView = editButton;
                    nameTagView = editNameTag;
                    iconView.setOnClickListener(v -> {
                        ((BaseActivity) App.getInstance().getCurrentActivity()).getX5WebView().callJs("IUU.popViewButtonClick(2);");
                        collapseMenu();
                    });
                    delay = 100;
                } else if (i == 3) {
                    iconView = letterButton;
                    nameTagView = letterNameTag;
                    iconView.setOnClickListener(v -> {
                        ((BaseActivity) App.getInstance().getCurrentActivity()).getX5WebView().callJs("IUU.popViewButtonClick(1);");
                        collapseMenu();
                    });
                    delay = 0;
                } else {
                    iconView = positionButton;
                    nameTagView = positionNameTag;
                    iconView.setOnClickListener(v -> {
                        ((BaseActivity) App.getInstance().getCurrentActivity()).getX5WebView().callJs("IUU.popViewButtonClick(0);");
                        collapseMenu();
                    });
                    delay = 200;
                }

                // Icons start at the button centre and their tags start at their final spot; the
                // tags only fade in.
                iconView.setX(x);
                iconView.setY(y);
                nameTagView.setX(nameTagX);
                nameTagView.setY(nameTagY);

                float toX = fromX;
                float toY = fromY;

                // Index 1 keeps the menu above the content and below the button container. Each
                // later insert pushes earlier ones up, so the container stays last.
                draggerView.addView(iconView, 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                draggerView.addView(nameTagView, 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                Logger.debug("toX:" + toX);
                Logger.debug("toY:" + toY);
                Logger.debug("nameTagToX:" + nameTagX);
                Logger.debug("nameTagToY:" + nameTagY);

                AnimatorSet set = new AnimatorSet();
                // Runs from the centre out to the offset, with an overshoot interpolator; the
                // per-item start delays stagger the fan.
                ObjectAnimator xAnim = ObjectAnimator.ofFloat(iconView, "X", x, x + toX);
                xAnim.setInterpolator(new OvershootInterpolator());
                xAnim.setDuration(300);

                ObjectAnimator yAnim = ObjectAnimator.ofFloat(iconView, "Y", y, y + toY);
                yAnim.setInterpolator(new OvershootInterpolator());
                yAnim.setDuration(300);

                ObjectAnimator nameTagAlphaAnim = ObjectAnimator.ofFloat(nameTagView, "alpha", 0f, 1f);
                nameTagAlphaAnim.setDuration(300);

                set.setStartDelay(delay);
                set.play(xAnim).with(yAnim).with(nameTagAlphaAnim);
                set.start();
            }

            // The menu closes by itself after 3 s unless a click or drag has closed it earlier.
            postDelayed(collapseRunnable, 3000);
        }

        public void layoutFloatImage() {
            // -1 for both coordinates means nothing has been stored yet. The default is the right
            // edge at two thirds of the height; for example, width 1080, image 220 and height 1920
            // give (860, 1280).
            float x = prefs.getFloat("KEY_FLOATING_X", -1f);
            float y = prefs.getFloat("KEY_FLOATING_Y", -1f);

            if (x == -1 && y == -1) {
                x = getMeasuredWidth() - floatImage.getMeasuredWidth();
                y = getMeasuredHeight() * 2 / 3;
            }

            // Runs after FrameLayout's own layout in onLayout and replaces the position
            // FrameLayout gave the button.
            floatImage.layout((int) x, (int) y, (int) x + floatImage.getMeasuredWidth(), (int) y + floatImage.getMeasuredHeight());
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            super.onInterceptTouchEvent(ev);
            // The parent's result is ignored; the drag helper alone decides whether to take the
            // gesture from the children.
            return dragHelper.shouldInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Feeds every event to the helper so that it can track and move a captured view.
            dragHelper.processTouchEvent(event);
            return super.onTouchEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            log("dispatchTouchEvent");
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = ev.getRawX();
                    downRawY = ev.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Touching the button during a move cancels the side-image swap and shows the
                    // centred image.
                    if (isTouchingFloatImage(ev)) {
                        removeCallbacks(directionRunnable);
                        setFloatImage(R.drawable.float_btn);
                    }
                    float curRawX = ev.getRawX();
                    float curRawY = ev.getRawY();

                    int dX = (int) (curRawX - downRawX);
                    int dY = (int) (curRawY - downRawY);
                    // Compares signed deltas, so only a move of more than 10 px to the right or
                    // downward from the down point closes the menu.
                    if (dX > 10 || dY > 10) {
                        collapseMenu();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Every release or cancel schedules the side-image swap 3 s later.
                    postDelayed(directionRunnable, 3000);
                    break;
            }
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public void computeScroll() {
            // Advances the slide started by smoothSlideViewTo and keeps redrawing until it reports
            // that it is finished.
            if (dragHelper.continueSettling(true)) {
                invalidate();
            }
        }

        private boolean isTouchingFloatImage(MotionEvent ev) {

            if (floatImage == null || floatImage.getVisibility() != VISIBLE) {
                return false;
            }

            Rect viewRect = new Rect();
            floatImage.getGlobalVisibleRect(viewRect);
            // The rectangle is in window coordinates, so the touch point is moved there too.
            int[] origin = new int[2];
            getLocationInWindow(origin);
            int touchX = (int) ev.getX() + origin[0];
            int touchY = (int) ev.getY() + origin[1];
            return viewRect.contains(touchX, touchY);
        }

        /**
         * Replaces the image and restarts it; the resource must be an animation list, or the cast
         * throws.
         */
        public void setFloatImage(int resId) {
            floatImage.setImageResource(resId);
            ((AnimationDrawable) floatImage.getDrawable()).start();
        }


        private class CollapseRunnable implements Runnable {

            @Override
            public void run() {
                // A collapse that already happened makes this a no-op.
                if (expanded) {
                    collapseMenu();
                }
            }
        }


        private class DirectionRunnable implements Runnable {

            @Override
            public void run() {
                // The image does not change while the menu is open.
                if (!expanded) {
                    if (isOnLeftSide()) {
                        setFloatImage(R.drawable.float_btn_left);
                    } else {
                        setFloatImage(R.drawable.float_btn_right);
                    }
                }
            }
        }

        private boolean isOnLeftSide() {
            int[] location = new int[2];
            floatImage.getLocationOnScreen(location);
            // Compares the button centre on screen with half of this view's width; a centre
            // exactly on the midpoint counts as the left side.
            return location[0] + floatImage.getWidth() / 2 <= getMeasuredWidth() / 2;
        }

        private void log(String message) {
        }
    }

    /**
     * Shared by the outer and inner classes; set by expandMenu and cleared by both collapse paths.
     */
    private boolean expanded = false;
    /**
     * Read by both menu loops; each index above 3 reuses the position button and its tag.
     */
    private int menuItemCount = 4;
    private int radius = DensityUtils.dpToPx(100);
    private View orderButton;
    private View editButton;
    private View letterButton;
    private View positionButton;
    /**
     * Edge of the floating button container, 80 dp; both menu loops derive their centring offset
     * from it.
     */
    private int buttonSize;
    private View orderNameTag;
    private View editNameTag;
    private View letterNameTag;
    private View positionNameTag;

    public FloatingDragger(Context context, @LayoutRes int layoutRes) {
        this.context=context;
        // Builds the drag view and posts its first image swap before any menu view is inflated.
        // Menu views are only touched later, by expandMenu, collapseMenu or a drag-state change.
        buttonSize = dpToPx(context, 80);
        View itemView = LayoutInflater.from(context).inflate(layoutRes, null);
        draggedContainer = LayoutInflater.from(context).inflate(R.layout.layout_floating_dragged, null);

        draggerView = new FloatingDraggedView(context);
        draggerView.addView(itemView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the content so the button container draws on top, at a fixed buttonSize
        // square.
        draggerView.addView(draggedContainer, new FrameLayout.LayoutParams(buttonSize, buttonSize));
        draggerView.postDelayed(draggerView.directionRunnable, 3000);

        orderButton = LayoutInflater.from(context).inflate(R.layout.float_btn, null);
        editButton = LayoutInflater.from(context).inflate(R.layout.float_btn, null);
        letterButton = LayoutInflater.from(context).inflate(R.layout.float_btn, null);
        positionButton = LayoutInflater.from(context).inflate(R.layout.float_btn, null);
        orderNameTag = LayoutInflater.from(context).inflate(R.layout.name_tag, null);
        editNameTag = LayoutInflater.from(context).inflate(R.layout.name_tag, null);
        letterNameTag = LayoutInflater.from(context).inflate(R.layout.name_tag, null);
        positionNameTag = LayoutInflater.from(context).inflate(R.layout.name_tag, null);


        ((ImageView) orderButton.findViewById(R.id.menu_item_img)).setImageResource(R.mipmap.icon_float_order);
        ((ImageView) editButton.findViewById(R.id.menu_item_img)).setImageResource(R.mipmap.icon_float_edit);
        ((ImageView) letterButton.findViewById(R.id.menu_item_img)).setImageResource(R.mipmap.icon_float_letter);
        ((ImageView) positionButton.findViewById(R.id.menu_item_img)).setImageResource(R.mipmap.icon_float_position);

        ((ImageView) orderNameTag.findViewById(R.id.name_tag)).setImageResource(R.mipmap.icon_float_order_name);
        ((ImageView) editNameTag.findViewById(R.id.name_tag)).setImageResource(R.mipmap.icon_float_edit_name);
        ((ImageView) letterNameTag.findViewById(R.id.name_tag)).setImageResource(R.mipmap.icon_float_letter_name);
        ((ImageView) positionNameTag.findViewById(R.id.name_tag)).setImageResource(R.mipmap.icon_float_position_name);

        // Registers for position broadcasts; detaching the drag view removes the registration.
        stateObservable.addObserver(this);
    }

    /**
     * Also removes the button container, which hides the floating button until restoreFloatButton
     * runs.
     */
    public void removeMenuViews() {
        draggerView.removeView(orderButton);
        draggerView.removeView(editButton);
        draggerView.removeView(letterButton);
        draggerView.removeView(positionButton);
        draggerView.removeView(orderNameTag);
        draggerView.removeView(editNameTag);
        draggerView.removeView(letterNameTag);
        draggerView.removeView(positionNameTag);
        draggerView.removeView(draggedContainer);
    }

    public void restoreFloatButton() {
        // Acts only while the container is not shown, so a visible button is never added twice.
        if (!draggedContainer.isShown()) {
            removeMenuViews();
            draggerView.setFloatImage(R.drawable.float_btn);
            draggerView.addView(draggedContainer, new FrameLayout.LayoutParams(buttonSize, buttonSize));
            draggerView.postDelayed(draggerView.directionRunnable, 3000);
        }
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; for example, 20.5 dp at density 1.5 gives 30.75 + 0.5,
        // which truncates to 31.
        return (int) (dp * scale + 0.5f);
    }

    public View getDraggerView() {
        return draggerView;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Reads the stored position again, so this instance's button jumps to where another
        // instance's button was released.
        if (null != draggerView) {
            draggerView.layoutFloatImage();
        }
    }

    private static class StateObservable extends Observable {
        static StateObservable instance;

        public static StateObservable getInstance() {
            if (instance == null) {
                instance = new StateObservable();
            }

            return instance;
        }

        void notifyChanged() {
            // Observable.notifyObservers does nothing unless the changed flag is set first, so
            // setChanged must come first.
            setChanged();
            notifyObservers();
        }
    }
}
