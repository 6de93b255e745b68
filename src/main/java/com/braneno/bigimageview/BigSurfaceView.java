package com.braneno.bigimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Pans (drag) and zooms (pinch) a large image file. A small preview of the whole image is drawn at
 * once; a render thread then decodes the visible region at the sample size the zoom needs with a
 * BitmapRegionDecoder. With selection enabled a fixed frame of the requested wallpaper aspect
 * ratio is drawn in the middle and the image moves under it.
 */
public class BigSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Handler.Callback {
    private static final int MSG_DRAW = 1;
    private static final int MSG_DECODE = 2;
    private static final int PREVIEW_SIZE = 1024;

    private final Handler renderHandler;
    private final ScaleGestureDetector scaleDetector;
    // Held while the decoder is in use, so pauseAndGetDecoder waits for a running decode.
    private final Object decodeLock = new Object();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint();
    private final Matrix matrix = new Matrix();

    private BitmapRegionDecoder decoder;
    private File file;
    private Bitmap preview;
    private int previewSample;
    private Bitmap detail;
    private final Rect detailRect = new Rect();
    private int detailSample;

    // Screen position = image position * scale + offset.
    private float scale;
    private float offX;
    private float offY;
    private float lastX;
    private float lastY;
    private int requestedW;
    private int requestedH;
    private boolean selectEnabled;
    private boolean paused;
    private boolean surfaceReady;

    public BigSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        HandlerThread thread = new HandlerThread("BigSurfaceView");
        thread.start();
        renderHandler = new Handler(thread.getLooper(), this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                synchronized (BigSurfaceView.this) {
                    zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2);
    }

    // The wallpaper size; the selection frame keeps its aspect ratio.
    public synchronized void setSelectionRequestedSizes(int width, int height) {
        requestedW = width;
        requestedH = height;
        requestRender();
    }

    /**
     * Opens the file for region decoding and shows it whole. Safe from any thread.
     */
    public void setBitmapFile(File f) throws IOException {
        BitmapRegionDecoder d = BitmapRegionDecoder.newInstance(f.getAbsolutePath(), false);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (Math.max(d.getWidth(), d.getHeight()) / opts.inSampleSize > PREVIEW_SIZE) {
            opts.inSampleSize *= 2;
        }
        Bitmap p = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        if (p == null) {
            d.recycle();
            throw new IOException("can not decode " + f);
        }
        synchronized (decodeLock) {
            synchronized (this) {
                if (decoder != null) {
                    decoder.recycle();
                    preview.recycle();
                }
                dropDetail();
                decoder = d;
                file = f;
                preview = p;
                previewSample = opts.inSampleSize;
                fit();
            }
        }
        requestRender();
    }

    public synchronized void setSelectEnabled(boolean enabled) {
        selectEnabled = enabled;
        requestRender();
    }

    /**
     * "1:1": zooms about the frame centre so that the selection covers exactly the requested
     * wallpaper size in image pixels, and applying needs no rescaling.
     */
    public synchronized void scaleToSelection() {
        if (scale > 0) {
            RectF frame = frame();
            zoom(frame.width() / requestedWidth() / scale, frame.centerX(), frame.centerY());
            requestRender();
        }
    }

    // The shown file, null until one is set.
    public synchronized File getFile() {
        return file;
    }

    /**
     * The selection frame in image pixels; it may reach outside the image. Null without an image.
     */
    public synchronized Rect getSelectionRect() {
        if (decoder == null || scale <= 0) {
            return null;
        }
        RectF f = frame();
        return new Rect(Math.round((f.left - offX) / scale), Math.round((f.top - offY) / scale),
                Math.round((f.right - offX) / scale), Math.round((f.bottom - offY) / scale));
    }

    /**
     * Stops decoding and frees the decoded region, so the caller has the decoder to itself until
     * resumeFromPause().
     */
    public BitmapRegionDecoder pauseAndGetDecoder() {
        synchronized (decodeLock) {
            synchronized (this) {
                paused = true;
                dropDetail();
                return decoder;
            }
        }
    }

    public synchronized void resumeFromPause() {
        paused = false;
        requestRender();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Pans with the centre of the pointers that stay down.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0;
        float y = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
                n++;
            }
        }
        x /= n;
        y /= n;
        if (action == MotionEvent.ACTION_MOVE) {
            synchronized (this) {
                offX += x - lastX;
                offY += y - lastY;
            }
        }
        lastX = x;
        lastY = y;
        requestRender();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (this) {
            fit();
        }
        requestRender();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        renderHandler.getLooper().quit();
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        requestRender();
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_DRAW) {
            draw();
        } else {
            decodeDetail();
        }
        return true;
    }

    // Draws now and decodes the detail once the view has been still for a moment.
    private void requestRender() {
        renderHandler.removeMessages(MSG_DECODE);
        if (!renderHandler.hasMessages(MSG_DRAW)) {
            renderHandler.sendEmptyMessage(MSG_DRAW);
        }
        renderHandler.sendEmptyMessageDelayed(MSG_DECODE, 200);
    }

    // Shows the whole image centred in the view.
    private void fit() {
        if (decoder == null || getWidth() == 0) {
            return;
        }
        scale = Math.min((float) getWidth() / decoder.getWidth(), (float) getHeight() / decoder.getHeight());
        offX = (getWidth() - decoder.getWidth() * scale) / 2;
        offY = (getHeight() - decoder.getHeight() * scale) / 2;
    }

    private void zoom(float factor, float focusX, float focusY) {
        offX = focusX - (focusX - offX) * factor;
        offY = focusY - (focusY - offY) * factor;
        scale *= factor;
    }

    private void dropDetail() {
        if (detail != null) {
            detail.recycle();
            detail = null;
        }
    }

    // A size of 0 or less (no wallpaper preference) falls back to the view's own.
    private float requestedWidth() {
        return requestedW > 0 ? requestedW : getWidth();
    }

    private float requestedHeight() {
        return requestedH > 0 ? requestedH : getHeight();
    }

    // The largest frame of the requested aspect ratio within 90% of the view, centred.
    private RectF frame() {
        float k = 0.9f * Math.min(getWidth() / requestedWidth(), getHeight() / requestedHeight());
        float w = requestedWidth() * k;
        float h = requestedHeight() * k;
        return new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    private synchronized void draw() {
        if (!surfaceReady) {
            return;
        }
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            if (preview != null) {
                matrix.setScale(scale * previewSample, scale * previewSample);
                matrix.postTranslate(offX, offY);
                canvas.drawBitmap(preview, matrix, paint);
            }
            if (detail != null) {
                matrix.setScale(scale * detailSample, scale * detailSample);
                matrix.postTranslate(offX + detailRect.left * scale, offY + detailRect.top * scale);
                canvas.drawBitmap(detail, matrix, paint);
            }
            if (selectEnabled) {
                RectF frame = frame();
                canvas.save();
                canvas.clipRect(frame, Region.Op.DIFFERENCE);
                canvas.drawColor(0x80000000);
                canvas.restore();
                canvas.drawRect(frame, framePaint);
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Decodes the visible part of the image at the largest power-of-two sample that still gives at
     * least one decoded pixel per screen pixel. Nothing is decoded where the preview is as sharp.
     */
    private void decodeDetail() {
        synchronized (decodeLock) {
            BitmapRegionDecoder d;
            Rect r;
            int sample = 1;
            synchronized (this) {
                if (decoder == null || paused || scale <= 0) {
                    return;
                }
                while (sample * 2 * scale <= 1) {
                    sample *= 2;
                }
                if (sample >= previewSample) {
                    dropDetail();
                    return;
                }
                r = new Rect((int) (-offX / scale), (int) (-offY / scale),
                        (int) Math.ceil((getWidth() - offX) / scale), (int) Math.ceil((getHeight() - offY) / scale));
                if (!r.intersect(0, 0, decoder.getWidth(), decoder.getHeight())
                        || (detail != null && detailSample == sample && detailRect.equals(r))) {
                    return;
                }
                d = decoder;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap b = d.decodeRegion(r, opts);
            if (b == null) {
                Utils.log("BigSurfaceView: region not decoded " + r);
                return;
            }
            synchronized (this) {
                dropDetail();
                detail = b;
                detailRect.set(r);
                detailSample = sample;
            }
        }
        draw();
    }
}
