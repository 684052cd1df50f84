// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// not a class of the real library: the plain view SupportMapFragment shows. It paints a flat
// background, the polylines and the marker icons at their projected places (so a screenshot shows
// where things are), and holds two child views with ids 1 and 2, siblings like the real map's
// control container and my-location button (shown when setMyLocationEnabled switches the layer
// on, hidden when off), which the app finds by these numbers and hides.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.List;

final class MapCanvasView extends FrameLayout {
    private static final int BACKGROUND = 0xFFE8E4DC;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final View myLocationButton;
    private GoogleMap map;

    MapCanvasView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(BACKGROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        pinPaint.setColor(0xFFEA4335);

        float density = getResources().getDisplayMetrics().density;
        View controls = new FrameLayout(context);
        controls.setId(1);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        myLocationButton = new View(context);
        myLocationButton.setId(2);
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setBackgroundColor(0xFFFFFFFF);
        int size = (int) (40 * density);
        LayoutParams lp = new LayoutParams(size, size, Gravity.TOP | Gravity.END);
        lp.setMargins(0, (int) (12 * density), (int) (12 * density), 0);
        addView(myLocationButton, lp);
    }

    void setMap(GoogleMap map) {
        this.map = map;
        showMyLocationButton(map != null && map.isMyLocationEnabled());
        invalidate();
    }

    /** Like the real map: the button shows when the my-location layer is switched on or off. */
    void showMyLocationButton(boolean shown) {
        myLocationButton.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null || map.getMapType() == GoogleMap.MAP_TYPE_NONE) return;
        Projection projection = map.getProjection();
        List<Polyline> lines = new ArrayList<>(map.polylinesForDrawing());
        for (Polyline line : lines) {
            if (!line.isVisible()) continue;
            List<LatLng> points = line.getPoints();
            if (points.size() < 2) continue;
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            linePaint.setColor(line.getColor());
            linePaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, linePaint);
        }
        List<Marker> markers = new ArrayList<>(map.markersForDrawing());
        float density = getResources().getDisplayMetrics().density;
        for (Marker marker : markers) {
            if (!marker.isVisible()) continue;
            Point p = projection.toScreenLocation(marker.getPosition());
            int alpha = Math.round(255 * Math.max(0f, Math.min(1f, marker.getAlpha())));
            BitmapDescriptor icon = marker.getIcon();
            Bitmap bitmap = icon != null ? icon.toBitmap(getResources()) : null;
            canvas.save();
            canvas.rotate(marker.getRotation(), p.x, p.y);
            if (bitmap != null) {
                iconPaint.setAlpha(alpha);
                canvas.drawBitmap(bitmap, p.x - marker.getAnchorU() * bitmap.getWidth(),
                        p.y - marker.getAnchorV() * bitmap.getHeight(), iconPaint);
            } else {
                pinPaint.setAlpha(alpha);
                canvas.drawCircle(p.x, p.y - 12 * density, 8 * density, pinPaint);
            }
            canvas.restore();
        }
    }
}
