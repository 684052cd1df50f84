// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper, not served
// here): the view CropImageActivity shows, with the Guidelines and CropShape options the app sets.
// The crop window is fixed: the largest centred rectangle of the asked aspect ratio (or the whole
// image when the ratio is free).
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the bitmap scaled to fit the view and centred, dims everything outside a crop window and
 * outlines that window. In this stub no touch is handled, so the window can't be moved or resized:
 * it always sits as the largest centred rectangle of the set ratio, or covers the whole image when
 * the ratio isn't fixed. The library instead lets the user drag and resize the window.
 */
public class CropImageView extends View {

    /** When the rule-of-thirds lines are drawn over the crop window. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    /** Shape of the crop window. */
    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    private Bitmap mBitmap;
    private Guidelines mGuidelines = Guidelines.ON_TOUCH;
    private CropShape mCropShape = CropShape.RECTANGLE;
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    private boolean mFixAspectRatio = false;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mBackgroundPaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGuidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mImageRect = new RectF();
    private final RectF mWindowRect = new RectF();
    private final Path mPath = new Path();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mBackgroundPaint.setColor(Color.argb(119, 0, 0, 0));
        mBorderPaint.setColor(Color.argb(170, 255, 255, 255));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(3 * density);
        mGuidelinePaint.setColor(Color.argb(170, 255, 255, 255));
        mGuidelinePaint.setStyle(Paint.Style.STROKE);
        mGuidelinePaint.setStrokeWidth(1 * density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setGuidelines(Guidelines guidelines) {
        mGuidelines = guidelines;
        invalidate();
    }

    public Guidelines getGuidelines() {
        return mGuidelines;
    }

    public void setCropShape(CropShape cropShape) {
        mCropShape = cropShape;
        invalidate();
    }

    public CropShape getCropShape() {
        return mCropShape;
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        mFixAspectRatio = true;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        mFixAspectRatio = fixAspectRatio;
        invalidate();
    }

    /** The crop window in the bitmap's pixels, or null when there is no bitmap. */
    public Rect getCropRect() {
        if (mBitmap == null) {
            return null;
        }
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        if (!mFixAspectRatio) {
            return new Rect(0, 0, width, height);
        }
        // Largest rectangle of ratio x:y fitting the image, centred.
        int cropWidth = width;
        int cropHeight = (int) ((long) width * mAspectRatioY / mAspectRatioX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * mAspectRatioX / mAspectRatioY);
        }
        cropWidth = Math.max(1, Math.min(cropWidth, width));
        cropHeight = Math.max(1, Math.min(cropHeight, height));
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    /** The part of the bitmap inside the crop window, or null when there is no bitmap. */
    public Bitmap getCroppedImage() {
        Rect rect = getCropRect();
        if (rect == null) {
            return null;
        }
        return Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Fit the bitmap inside the view, centred.
        float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        float drawnWidth = mBitmap.getWidth() * scale;
        float drawnHeight = mBitmap.getHeight() * scale;
        mImageRect.set((getWidth() - drawnWidth) / 2f, (getHeight() - drawnHeight) / 2f,
                (getWidth() + drawnWidth) / 2f, (getHeight() + drawnHeight) / 2f);
        canvas.drawBitmap(mBitmap, null, mImageRect, mBitmapPaint);

        Rect crop = getCropRect();
        mWindowRect.set(mImageRect.left + crop.left * scale, mImageRect.top + crop.top * scale,
                mImageRect.left + crop.right * scale, mImageRect.top + crop.bottom * scale);

        // Dim everything outside the window.
        mPath.reset();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(mImageRect, Path.Direction.CW);
        if (mCropShape == CropShape.OVAL) {
            mPath.addOval(mWindowRect, Path.Direction.CW);
        } else {
            mPath.addRect(mWindowRect, Path.Direction.CW);
        }
        canvas.drawPath(mPath, mBackgroundPaint);

        // Only ON draws the thirds here. In the library, ON_TOUCH (the default) shows them while
        // the window is being touched, but with no touch handling it draws no lines in this stub.
        if (mGuidelines == Guidelines.ON) {
            float thirdWidth = mWindowRect.width() / 3f;
            float thirdHeight = mWindowRect.height() / 3f;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(mWindowRect.left + thirdWidth * i, mWindowRect.top,
                        mWindowRect.left + thirdWidth * i, mWindowRect.bottom, mGuidelinePaint);
                canvas.drawLine(mWindowRect.left, mWindowRect.top + thirdHeight * i,
                        mWindowRect.right, mWindowRect.top + thirdHeight * i, mGuidelinePaint);
            }
        }
        if (mCropShape == CropShape.OVAL) {
            canvas.drawOval(mWindowRect, mBorderPaint);
        } else {
            canvas.drawRect(mWindowRect, mBorderPaint);
        }
    }
}
