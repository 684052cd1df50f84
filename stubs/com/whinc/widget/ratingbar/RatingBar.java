// Stand-in for com.whinc:ratingbar (not served here): a row of maxCount stars of which the first
// `count` are filled. Tapping star i sets the count to i + 1 (when click rating is on); dragging
// across the row sets it to the star under the finger (when touch rating is on). Every change of
// the count is reported to the OnRatingChangeListener. Optional XML attributes (declared in the
// app's values_uilib.xml, read by name): rb_max_count, rb_count (integer), rb_fill, rb_empty
// (drawable or colour), rb_space (dimension), rb_click_rating, rb_touch_rating (boolean).
package com.whinc.widget.ratingbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class RatingBar extends LinearLayout {

    /** Told of every change of the number of filled stars. */
    public interface OnRatingChangeListener {
        void onChange(RatingBar ratingBar, int preCount, int curCount);
    }

    private static final int DEFAULT_FILL_COLOUR = 0xffffc107;
    private static final int DEFAULT_EMPTY_COLOUR = 0xffbdbdbd;

    private int mMaxCount = 5;
    private int mCount = 0;
    private int mSpace;
    private boolean mClickRating = true;
    private boolean mTouchRating = false;
    private Drawable mFillDrawable;
    private Drawable mEmptyDrawable;
    private OnRatingChangeListener mListener;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        mSpace = (int) (4 * density);
        if (attrs != null) {
            mMaxCount = Math.max(0, readInt(attrs, "rb_max_count", mMaxCount));
            mCount = readInt(attrs, "rb_count", mCount);
            mSpace = readDimension(attrs, "rb_space", mSpace);
            mClickRating = readBoolean(attrs, "rb_click_rating", mClickRating);
            mTouchRating = readBoolean(attrs, "rb_touch_rating", mTouchRating);
            mFillDrawable = readDrawable(attrs, "rb_fill");
            mEmptyDrawable = readDrawable(attrs, "rb_empty");
        }
        mCount = clamp(mCount);
        buildStars();
    }

    public int getMaxCount() {
        return mMaxCount;
    }

    public void setMaxCount(int maxCount) {
        mMaxCount = Math.max(0, maxCount);
        int old = mCount;
        mCount = clamp(mCount);
        buildStars();
        notifyChange(old);
    }

    /** Number of filled stars. */
    public int getCount() {
        return mCount;
    }

    /** Sets the number of filled stars (clamped to 0..maxCount) and tells the listener. */
    public void setCount(int count) {
        int old = mCount;
        mCount = clamp(count);
        updateStars();
        notifyChange(old);
    }

    public boolean isClickRating() {
        return mClickRating;
    }

    /** Whether tapping a star sets the count. */
    public void setClickRating(boolean clickRating) {
        mClickRating = clickRating;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setClickable(clickRating);
        }
    }

    public boolean isTouchRating() {
        return mTouchRating;
    }

    /** Whether dragging across the stars sets the count. */
    public void setTouchRating(boolean touchRating) {
        mTouchRating = touchRating;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        mListener = listener;
    }

    public void setFillDrawable(Drawable drawable) {
        mFillDrawable = drawable;
        updateStars();
    }

    public void setEmptyDrawable(Drawable drawable) {
        mEmptyDrawable = drawable;
        updateStars();
    }

    private int clamp(int count) {
        return Math.max(0, Math.min(count, mMaxCount));
    }

    private void notifyChange(int old) {
        if (old != mCount && mListener != null) {
            mListener.onChange(this, old, mCount);
        }
    }

    private void buildStars() {
        removeAllViews();
        for (int i = 0; i < mMaxCount; i++) {
            ImageView star = new ImageView(getContext());
            final int starCount = i + 1;
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickRating) {
                        setCount(starCount);
                    }
                }
            });
            star.setClickable(mClickRating);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                params.leftMargin = mSpace;
            }
            addView(star, params);
        }
        updateStars();
    }

    private void updateStars() {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView star = (ImageView) getChildAt(i);
            boolean filled = i < mCount;
            Drawable drawable = filled ? mFillDrawable : mEmptyDrawable;
            if (drawable == null) {
                drawable = new StarDrawable(filled ? DEFAULT_FILL_COLOUR : DEFAULT_EMPTY_COLOUR,
                        getResources().getDisplayMetrics().density);
            } else if (drawable.getConstantState() != null) {
                drawable = drawable.getConstantState().newDrawable(getResources()).mutate();
            }
            star.setImageDrawable(drawable);
            star.setSelected(filled);
        }
    }

    // Dragging: a move over the row is taken from the stars and sets the count to the star under
    // the finger; plain taps still reach the stars.

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mTouchRating && ev.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchRating) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int count = countAt(event.getX());
                if (count >= 0) {
                    setCount(count);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Stars up to and including the one at x (0 left of the first star), -1 if there are none. */
    private int countAt(float x) {
        if (getChildCount() == 0) {
            return -1;
        }
        if (x < getChildAt(0).getLeft()) {
            return 0;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (x <= getChildAt(i).getRight()) {
                return i + 1;
            }
        }
        return getChildCount();
    }

    // XML attributes are looked up by name in the app's resources, so this class needs no R.

    private TypedArray obtain(AttributeSet attrs, String name) {
        Context context = getContext();
        int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        return id == 0 ? null : context.obtainStyledAttributes(attrs, new int[]{id});
    }

    private int readInt(AttributeSet attrs, String name, int defValue) {
        TypedArray a = obtain(attrs, name);
        if (a == null) {
            return defValue;
        }
        try {
            return a.getInt(0, defValue);
        } finally {
            a.recycle();
        }
    }

    private boolean readBoolean(AttributeSet attrs, String name, boolean defValue) {
        TypedArray a = obtain(attrs, name);
        if (a == null) {
            return defValue;
        }
        try {
            return a.getBoolean(0, defValue);
        } finally {
            a.recycle();
        }
    }

    private int readDimension(AttributeSet attrs, String name, int defValue) {
        TypedArray a = obtain(attrs, name);
        if (a == null) {
            return defValue;
        }
        try {
            return a.getDimensionPixelSize(0, defValue);
        } finally {
            a.recycle();
        }
    }

    /** A drawable reference as is; a colour as a star of that colour; null when not set. */
    private Drawable readDrawable(AttributeSet attrs, String name) {
        TypedArray a = obtain(attrs, name);
        if (a == null) {
            return null;
        }
        try {
            TypedValue value = a.peekValue(0);
            if (value == null || value.type == TypedValue.TYPE_NULL) {
                return null;
            }
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return new StarDrawable(value.data, getResources().getDisplayMetrics().density);
            }
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    /** A five-pointed star filled with one colour, 24dp square. */
    static final class StarDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final int mSize;

        StarDrawable(int colour, float density) {
            mPaint.setColor(colour);
            mPaint.setStyle(Paint.Style.FILL);
            mSize = (int) (24 * density);
        }

        int getColour() {
            return mPaint.getColor();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            mPath.reset();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            float outer = Math.min(bounds.width(), bounds.height()) / 2f;
            float inner = outer * 0.4f;
            for (int i = 0; i < 10; i++) {
                double angle = Math.PI / 5 * i - Math.PI / 2;
                float r = i % 2 == 0 ? outer : inner;
                float x = cx + (float) (r * Math.cos(angle));
                float y = cy + (float) (r * Math.sin(angle));
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            mPath.close();
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return mSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
