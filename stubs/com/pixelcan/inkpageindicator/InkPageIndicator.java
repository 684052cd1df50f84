// Stand-in for InkPageIndicator (com.pixelcan:inkpageindicator, not served here), following an
// androidx ViewPager: one dot per page, the current page's dot drawn in the selected colour and
// sliding between dots while the pager scrolls. Optional XML attributes (declared in the app's
// values_uilib.xml, read by name): ipi_dotDiameter, ipi_dotGap (dimension),
// ipi_animationDuration (integer, unused: the dot follows the scroll), ipi_pageIndicatorColor,
// ipi_currentPageIndicatorColor (color).
package com.pixelcan.inkpageindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class InkPageIndicator extends View implements ViewPager.OnPageChangeListener,
        ViewPager.OnAdapterChangeListener {

    private static final int DEFAULT_DOT_SIZE_DP = 8;
    private static final int DEFAULT_GAP_DP = 12;
    private static final int DEFAULT_UNSELECTED_COLOUR = 0x80ffffff;
    private static final int DEFAULT_SELECTED_COLOUR = 0xffffffff;

    private int dotDiameter;
    private int gap;
    private long animDuration;
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager viewPager;
    private PagerAdapter observedAdapter;
    private int pageCount;
    private int currentPage;
    /** Position of the selected dot, in pages (currentPage + scroll offset). */
    private float selectedDotPosition;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updatePageCount();
        }
    };

    public InkPageIndicator(Context context) {
        this(context, null);
    }

    public InkPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InkPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        dotDiameter = readDimension(context, attrs, "ipi_dotDiameter", (int) (DEFAULT_DOT_SIZE_DP * density));
        gap = readDimension(context, attrs, "ipi_dotGap", (int) (DEFAULT_GAP_DP * density));
        animDuration = readInt(context, attrs, "ipi_animationDuration", 400);
        unselectedPaint.setColor(readColor(context, attrs, "ipi_pageIndicatorColor", DEFAULT_UNSELECTED_COLOUR));
        selectedPaint.setColor(readColor(context, attrs, "ipi_currentPageIndicatorColor", DEFAULT_SELECTED_COLOUR));
    }

    /** Follows this pager: its adapter's page count, its current item and its scrolling. */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
            this.viewPager.removeOnAdapterChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        viewPager.addOnAdapterChangeListener(this);
        observeAdapter(viewPager.getAdapter());
        currentPage = viewPager.getCurrentItem();
        selectedDotPosition = currentPage;
        updatePageCount();
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getSelectedColour() {
        return selectedPaint.getColor();
    }

    public int getUnselectedColour() {
        return unselectedPaint.getColor();
    }

    private void observeAdapter(PagerAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
    }

    private void updatePageCount() {
        pageCount = observedAdapter == null ? 0 : observedAdapter.getCount();
        if (currentPage >= pageCount) {
            currentPage = Math.max(0, pageCount - 1);
            selectedDotPosition = currentPage;
        }
        requestLayout();
        invalidate();
    }

    @Override
    public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter,
                                 @Nullable PagerAdapter newAdapter) {
        observeAdapter(newAdapter);
        updatePageCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        selectedDotPosition = position + positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        if (viewPager == null || viewPager.getAdapter() == null) {
            selectedDotPosition = position;
        }
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            selectedDotPosition = currentPage;
            invalidate();
        }
    }

    private int getRequiredWidth() {
        return pageCount <= 0 ? 0 : pageCount * dotDiameter + (pageCount - 1) * gap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getPaddingLeft() + getRequiredWidth() + getPaddingRight();
        int desiredHeight = getPaddingTop() + dotDiameter + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    /**
     * Draws plain circles, with the selected dot moved in a straight line by the scroll offset.
     * The library draws an animated ink path joining the dots as the page changes.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        float radius = dotDiameter / 2f;
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft() + (contentWidth - getRequiredWidth()) / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(left + radius + i * (dotDiameter + gap), centerY, radius, unselectedPaint);
        }
        float selectedX = left + radius + selectedDotPosition * (dotDiameter + gap);
        canvas.drawCircle(selectedX, centerY, radius, selectedPaint);
    }

    // XML attributes are looked up by name in the app's resources, so this class needs no R.

    private static int attrId(Context context, String name) {
        return context.getResources().getIdentifier(name, "attr", context.getPackageName());
    }

    private static int readDimension(Context context, AttributeSet attrs, String name, int defValue) {
        int id = attrId(context, name);
        if (attrs == null || id == 0) {
            return defValue;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{id});
        try {
            return a.getDimensionPixelSize(0, defValue);
        } finally {
            a.recycle();
        }
    }

    private static int readInt(Context context, AttributeSet attrs, String name, int defValue) {
        int id = attrId(context, name);
        if (attrs == null || id == 0) {
            return defValue;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{id});
        try {
            return a.getInt(0, defValue);
        } finally {
            a.recycle();
        }
    }

    private static int readColor(Context context, AttributeSet attrs, String name, int defValue) {
        int id = attrId(context, name);
        if (attrs == null || id == 0) {
            return defValue;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{id});
        try {
            return a.getColor(0, defValue);
        } finally {
            a.recycle();
        }
    }
}
