package com.miverel.esafeme.menu.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Overlay badge drawn straight into the WindowManager, above other apps, built through Builder; x
 * and y track the last dragged position.
 */
public class FloatingBadge {

    private final Context context;
    private final String title;
    private final ImageView imageView;
    private final WindowManager.LayoutParams layoutParams;
    private WindowManager wm;
    private int x;
    private int y;
    private String onDoubleClickBroadcast;
    private String onLongClickBroadcast;
    private long lastPressTime;

    private FloatingBadge(Builder builder) {
        context = builder.context;
        imageView = builder.imageView;
        title = builder.title;
        x = builder.x;
        y = builder.y;

        // TYPE_APPLICATION_OVERLAY is required from API 26; older releases fall back to
        // TYPE_SYSTEM_ERROR. FLAG_NOT_FOCUSABLE lets key input reach the window beneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
        }

        // Only horizontal gravity is set, so layoutParams.x counts from the start edge while y is
        // measured from the vertical centre.
        layoutParams.gravity = Gravity.START;

        layoutParams.x = x;
        layoutParams.y = y;
        // Builder height and width default to WRAP_CONTENT when never set.
        layoutParams.height = builder.height;
        layoutParams.width = builder.width;

        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Adds View to the WindowManager
     */
    public void show() {
        // Calling show twice adds the same view twice, and remove before show, or remove twice,
        // asks the WindowManager to drop a view it does not hold.
        if (wm != null) {
            wm.addView(imageView, layoutParams);
        }
    }

    /**
     * Removes View from the WindowManager
     */
    public void remove() {
        if (wm != null) {
            wm.removeView(imageView);
        }
    }

    /**
     * Returns X Position of the view
     *
     * @return int
     */
    public int getX() {
        return x;
    }

    /**
     * Returns Y Position of the view
     *
     * @return int
     */
    public int getY() {
        return y;
    }

    /**
     * Sets onTouchListener which allows to move view around screen.
     */
    public void setOnMoveListener() {
        try {
            // Drag moves the window by the raw finger offset since ACTION_DOWN. Example: down at
            // raw 100 with x 20, move to raw 130, x becomes 50.
            imageView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = layoutParams.x;
                            initialY = layoutParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            // The release of a drag ends as a cancel, so the drag is not also
                            // taken as a click.
                            if (layoutParams.x != initialX || layoutParams.y != initialY) {
                                event.setAction(MotionEvent.ACTION_CANCEL);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                            layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                            wm.updateViewLayout(imageView, layoutParams);
                            // The new position is copied back to x and y so getX and getY can be
                            // saved after a drag.
                            x = layoutParams.x;
                            y = layoutParams.y;
                            break;
                    }
                    // A badge that takes no clicks consumes the touch, so it still gets the moves
                    // of a drag; a clickable one leaves it to the click and long click listeners.
                    return !v.isClickable();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * An empty or null broadcast leaves any earlier listener in place. Two clicks no more than 300
     * ms apart show the title, send the broadcast, with data as its "data" extra when set, and
     * vibrate for 600 ms.
     */
    public void setOnDoubleClickListener(String broadcast, final String data) {

        if (TextUtils.isEmpty(broadcast)) {
            return;
        }

        onDoubleClickBroadcast = broadcast;

        try {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    long pressTime = System.currentTimeMillis();

                    if (pressTime - lastPressTime <= 300) {
                        Toast.makeText(context, title, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(onDoubleClickBroadcast);
                        if (!TextUtils.isEmpty(data)) {
                            intent.putExtra("data", data);
                        }
                        context.sendBroadcast(intent);
                        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(600);
                    }

                    // Updated on every click, so a third quick click counts as another double
                    // click against the second.
                    lastPressTime = pressTime;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or null broadcast is ignored. Otherwise a long press sends an Intent with this
     * action and returns true, consuming the press so no click follows.
     */
    public void setOnLongClickListener(String broadcast) {

        if (TextUtils.isEmpty(broadcast)) {
            return;
        }

        onLongClickBroadcast = broadcast;

        try {
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    context.sendBroadcast(new Intent(onLongClickBroadcast));
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class Builder {

        private final Context context;
        private final String title;
        private final ImageView imageView;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int x;
        private int y;

        /**
         * The ImageView is created here with the Builder's context, so that context must be able
         * to create views.
         */
        public Builder(Context context, String title, Bitmap image) {
            this.context = context;
            this.title = title;
            imageView = new ImageView(context);

            imageView.setImageBitmap(image);
        }

        /**
         * Set X Position of the view.
         *
         * @param x int
         * @return instance of builder
         */
        public Builder x(int x) {
            this.x = x;
            return this;
        }

        /**
         * Set Y Position of the view.
         *
         * @param y int
         * @return instance of builder
         */
        public Builder y(int y) {
            this.y = y;
            return this;
        }

        /**
         * Set height of the view.
         *
         * @param height int
         * @return instance of builder
         */
        public Builder height(int height) {
            this.height = height;
            return this;
        }

        /**
         * Set width of the view.
         *
         * @param width int
         * @return instance of builder
         */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        /**
         * Return FloatingBadge with the properties of Builder
         *
         * @return instance of FloatingBadge
         */
        public FloatingBadge build() {
            return new FloatingBadge(this);
        }
    }

}
