/*
 * Draws four suit strips on a SurfaceView and lets the user drag one to a new slot, which reorders
 * Common.instance.baseOrder. The screen is fitted to a 480×320 logical area through a static scale
 * and offsets, and the toScreen and toLogical helpers convert between the two. Touch handling on
 * the UI thread and drawing on a SuitOrderDrawThread share the static draggedIndex. The thread is
 * started when the surface is created and stopped when it is destroyed.
 */
package com.aldebex.sol3dtabpro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aldebex.sol3dtabpro.database.Logger;
import com.aldebex.sol3dtabpro.database.SuitStrip;

public class SuitOrderView extends SurfaceView implements SurfaceHolder.Callback {
    private SuitOrderDrawThread renderThread = null;
    /**
     * The array position is the slot and each strip knows its suit. updateLayout builds strip i
     * from baseOrder[i] in slot i, and saveSuitOrder reads them back in slot order.
     */
    SuitStrip[] suitStrips = new SuitStrip[4];

    /**
     * -1 means no strip is being dragged. It is static and read by onDraw on the draw thread.
     */
    public static int draggedIndex = -1;
    public static float scale = 1.0f;
    public static int offsetX;
    public static int offsetY;

    public SuitOrderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateLayout();
    }

    public SuitOrderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuitOrderView(Context context) {
        super(context);
        updateLayout();
    }

    public void updateLayout() {
        // Fits 480×320 into the screen while keeping its aspect ratio and centres it along the
        // longer axis. For example 1920×1080 gives hor 4 and ver 3.375, so scale is 3.375 and
        // offsetX is (1920 − 1620) / 2 = 150. Only the offset of the branch taken is written; the
        // other keeps its earlier static value.
        float hor = Common.screenWidth / 480.0f;
        float ver = Common.screenHeight / 320.0f;
        if (hor == ver) {
            scale = hor;
        }
        if (hor > ver) {
            scale = ver;
            offsetX = (int) ((Common.screenWidth - scale * 480.0f) / 2.0f);
        }
        if (hor < ver) {
            scale = hor;
            offsetY = (int) ((Common.screenHeight - scale * 320.0f) / 2.0f);
        }
        // The thread is only created here; surfaceCreated starts it. The strips are built from
        // baseOrder as it is when the view is constructed.
        this.renderThread = new SuitOrderDrawThread(this, getHolder(), this);
        getHolder().addCallback(this);
        setFocusable(true);

        for (int i = 0; i < 4; ++i) {
            suitStrips[i] = new SuitStrip(Common.instance.baseOrder[i], i);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) {
            return;
        }

        // Clears each frame to a dark green before drawing the strips.
        canvas.drawColor(0xff001800);

        // Draw every strip except the dragged one, which is drawn last so it stays on top. The
        // index is read once, as a touch on the UI thread may clear it meanwhile.
        int dragged = draggedIndex;
        for (int i = 0; i < 4; ++i) {
            // Stops drawing if the strips are not built yet.
            if (suitStrips[i] == null) {
                return;
            }
            if (i != dragged) {
                suitStrips[i].draw(canvas);
            }
        }
        if (dragged >= 0 && dragged < 4) {
            suitStrips[dragged].draw(canvas);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int curX = (int) event.getX();
        int curY = (int) event.getY();

        // A new drag can only begin on touch-down when no drag is active and suit sorting is on.
        if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
            if (draggedIndex == -1) {
                if (Common.instance.sortBases) {
                    draggedIndex = SuitStrip.findIndexAt(curX, curY);
                }
            }
        }

        // Clears any index of 4 or more so it is never used to index suitStrips.
        if (draggedIndex >= 4) {
            draggedIndex = -1;
        }

        // Every event of an active drag, including the down and up events themselves, moves the
        // strip under the finger.
        if (draggedIndex != -1) {
            suitStrips[draggedIndex].dragTo(curX, curY);
        }

        if (event.getAction() == (MotionEvent.ACTION_UP)) {
            int dropIndex;
            // The drop slot is looked up from the touch x, with y passed as -1. When no slot is
            // found the dragged slot is used, so the strip returns to its own place.
            dropIndex = SuitStrip.findIndexAt(curX, -1);

            if (dropIndex == -1 || dropIndex >= 4) {
                dropIndex = draggedIndex;
            }

            if (dropIndex > -1 && draggedIndex > -1) {
                SuitStrip tmp;
                // Only one of the two loops runs, moving the strip one slot at a time so the
                // strips between shift by one. For example [A,B,C,D] with B dropped on slot 3
                // becomes [A,C,D,B].
                for (int i = draggedIndex; i < dropIndex; ++i) {
                    tmp = suitStrips[i];
                    suitStrips[i] = suitStrips[i + 1];
                    suitStrips[i + 1] = tmp;
                }
                for (int i = draggedIndex; i > dropIndex; --i) {
                    tmp = suitStrips[i];
                    suitStrips[i] = suitStrips[i - 1];
                    suitStrips[i - 1] = tmp;
                }
                // Every strip is sent to the position of its new slot, and the order is written to
                // baseOrder at once.
                for (int i = 0; i < 4; ++i) {
                    suitStrips[i].moveTo(SuitStrip.slotX(i), SuitStrip.slotY(i));
                }
                saveSuitOrder();
            }

            // Every touch-up ends the drag, whether or not anything moved.
            draggedIndex = -1;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public static int toScreenX(int xx) {
        // Logical to screen coordinates. With scale 3.375 and offsetX 150, logical x 100 becomes
        // 150 + 337 = 487.
        return offsetX + (int) (xx * scale);
    }

    public static int toScreenY(int yy) {
        return offsetY + (int) (yy * scale);
    }

    public static int toLogicalX(int xx) {
        // Screen to logical coordinates, truncated toward zero: 487 becomes (487 − 150) / 3.375 =
        // 99.85, which gives 99.
        return (int) ((xx - offsetX) / scale);
    }

    public static int toLogicalY(int yy) {
        return (int) ((yy - offsetY) / scale);
    }

    /**
     * Called from SuitOrder.onResume.
     */
    public void resetStrips() {
        for (int i = 0; i < 4; ++i) {
            suitStrips[i].reset();
        }
    }

    /**
     * Writes the suit in each slot, in slot order, into baseOrder. Both onTouchEvent and
     * SuitOrder.onStop call this.
     */
    public void saveSuitOrder() {
        for (int i = 0; i < 4; ++i) {
            Common.instance.baseOrder[i] = suitStrips[i].getSuit();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Thread.start may only be called once per thread object: the thread created in
        // updateLayout serves the first surface, a new one each surface after it.
        if (renderThread.getState() != Thread.State.NEW) {
            renderThread = new SuitOrderDrawThread(this, getHolder(), this);
        }
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (this.renderThread != null) {
            try {
                // Clears the running flag and waits for the thread to finish its frame.
                this.renderThread.setRunning(false);
                this.renderThread.join();
            } catch (Exception | Error e) {
                Logger.error("SuitOrderView", "surfaceDestroyed()", e);
            }
        }
    }
}
