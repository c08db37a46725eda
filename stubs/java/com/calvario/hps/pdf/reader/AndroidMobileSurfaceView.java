/*
 * STAND-IN: the Java side of the native 3D renderer's surface view, which cannot be had here.
 * It draws nothing. It keeps the native surface pointer, tells its callback that the surface is
 * bound once the view is attached to its window, and hands a tap to the stand-in native library
 * (stubs/native/pdf_reader.c), which reports the tapped part.
 */
package com.calvario.hps.pdf.reader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.atomic.AtomicLong;

public class AndroidMobileSurfaceView extends View {

    public interface Callback {
        void onSurfaceBind(boolean bindRet);
    }

    private static final AtomicLong sNextSurfacePointer = new AtomicLong();

    protected long mSurfacePointer;
    private final Callback mCallback;

    public AndroidMobileSurfaceView(Context context) {
        this(context, null, 0, 0);
    }

    public AndroidMobileSurfaceView(Context context, Callback callback, int rid, long surfacePointer) {
        super(context);
        mCallback = callback;
        // A saved surface is reused; otherwise a new one is made.
        mSurfacePointer = surfacePointer != 0 ? surfacePointer : sNextSurfacePointer.incrementAndGet();
    }

    public long getSurfacePointer() {
        return mSurfacePointer;
    }

    public void signalActivityIsPaused() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mCallback != null) {
            mCallback.onSurfaceBind(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            tapV(mSurfacePointer);
        }
        return true;
    }

    private static native void tapV(long sptr);
}
