/*
 * Draws location markers on a Google map and, beside each one, a second marker whose icon is a
 * bitmap rendered from an inflated info-window layout. setData reads the map view's edges in a
 * posted runnable and then calls addMarkers. addMarkers creates both kinds of marker, stores a
 * MarkerInfo for each location keyed by its list index, moves the camera, and half a second later
 * places the info windows. onCameraMove and onCameraIdle set isCameraIdle and place them again;
 * only while idle are sides re-chosen and moves animated. setInfoWindowId must be called before
 * any info view is built, because every inflation uses that layout id.
 */
package com.torratec.lymouser.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMLocation

/**
 * mGoogleMap is nullable, but nearly every method dereferences it with !!. It must therefore be
 * non-null before markers are added or placed. Only setCurrentLocation checks it.
 */
class LMMapUtils(private val mContext: Context, private val mSupportMapFragment: SupportMapFragment?, private val mGoogleMap: GoogleMap?) {

    private var locations : List<LMLocation>? = null
    /**
     * Keys are positions in the list given to addMarkers, so the locationId arguments of the show,
     * hide and update methods are list indices.
     */
    private var markerInfos: MutableMap<Int, MarkerInfo>? = null

    /**
     * The map view's edges in its parent's coordinates, set by the runnable posted in setData;
     * updateMarkerPositions compares against mapLeft and mapRight.
     */
    private var mapLeft = 0
    private var mapRight = 0
    private var mapTop = 0
    private var mapBottom = 0
    /**
     * Stays false until onCameraIdle runs. If the camera has not gone idle, the delayed first
     * placement after addMarkers neither picks sides nor animates.
     */
    private var isCameraIdle = false

    /**
     * Layout resource id inflated for every info window; it is 0 until setInfoWindowId is called.
     */
    private var infoWindowId: Int = 0

    /**
     * Holds only location markers, which removeMarker removes; info-window markers are removed
     * through clearInfoWindows.
     */
    private val markers = ArrayList<Marker>()
    /**
     * Read only when an info-window marker is first created, so changing it later does not affect
     * markers that already exist.
     */
    var isShowInfoWindow: Boolean = true;

    fun setInfoWindowId(infoWindowId: Int) {
        this.infoWindowId = infoWindowId
    }

    // Places each info window beside its location marker, flipping it to the other side near the map edges.
    fun updateMarkerPositions() {
        if (markerInfos == null) return
        for (key in markerInfos!!.keys) {
            var mi = markerInfos!![key]
            if (mi == null || mi!!.infoWindowBitmap == null) continue
            var projection = mGoogleMap!!.getProjection();
            var p = projection.toScreenLocation(mi!!.locationMarker!!.position)

            // Offsets put the window's centre half a marker width plus half a window width away.
            // Example: x 300, bitmapWidth 60, window width 100 gives leftX = 300 - (30 + 50) = 220
            // and rightX = 380.
            mi!!.leftX = p.x - (mi!!.bitmapWidth / 2 + mi!!.infoWindowBitmap!!.width / 2)
            p.x += (mi!!.bitmapWidth / 2) + (mi!!.infoWindowBitmap!!.width / 2)
            mi!!.rightX = p.x

            if (isCameraIdle) {
                // Example: mapLeft 0, mapRight 1080, rightX 1000, window width 200 gives 1000 + 0
                // + 100 = 1100 >= 1080, so the window goes LEFT. If neither test holds, the
                // previous direction is kept.
                if (mi!!.rightX + mapLeft + mi!!.infoWindowBitmap!!.width / 2 >= mapRight) {
                    mi!!.direction = MAP_DIRECTION.LEFT
                } else if (mi!!.leftX - mi!!.infoWindowBitmap!!.width / 2 <= 0) {
                    mi!!.direction = MAP_DIRECTION.RIGHT
                }
            }

            // Raises the point by the full icon height, so the window sits level with the top of
            // the location marker rather than its anchor.
            p.y -= mi!!.bitmapHeight

            // Created only on the first pass, at the right-hand point; later passes only move it.
            if (mi!!.infoWindowMarker == null) {
                mi!!.infoWindowMarker = mGoogleMap!!.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(mi!!.infoWindowBitmap)).position(projection.fromScreenLocation(p!!)))
                mi!!.infoWindowMarker!!.isVisible = isShowInfoWindow
                if (mi!!.pickup && !isShowInfoWindow) {
                    mi!!.infoWindowMarker!!.isVisible = false
                }
            }

            // When direction is still null, p.x keeps rightX from the step above, so windows
            // default to the right side.
            var np: LatLng
            if (mi!!.direction == MAP_DIRECTION.LEFT) {
                p.x = mi!!.leftX
            } else if (mi!!.direction == MAP_DIRECTION.RIGHT) {
                p.x = mi!!.rightX
            }

            np = projection.fromScreenLocation(p)
            if (isCameraIdle) {
                // Animates only once the camera is idle. During a move the position is set
                // directly, so the window keeps up with each camera frame.
                MarkerAnimation.animateMarkerToGB(mi!!.infoWindowMarker!!, np, LatLngInterpolator.Linear())

            } else {
                mi!!.infoWindowMarker!!.setPosition(np)
            }


        }
    }

    /**
     * Removes the old info-window markers and replaces markerInfos, but old location markers stay
     * until removeMarker is called.
     */
    fun addMarkers(locations: List<LMLocation>?) {
        if (locations == null) return
        clearInfoWindows()
        var builder = LatLngBounds.Builder()
        markerInfos = HashMap<Int, MarkerInfo>()
        for (i in locations.indices) {
            var location = locations!![i]
            var mi = MarkerInfo()
            if (location != null) {
                // latitude, longitude and markerIcon must be non-null, or the !! throws.
                var lmtLatLng = LatLng(location.latitude!!, location.longitude!!)
                builder.include(lmtLatLng)

                mi.locationMarker = mGoogleMap!!.addMarker(MarkerOptions().position(lmtLatLng!!).icon(BitmapDescriptorFactory.fromResource(location.markerIcon!!)))

                // A non-empty item list fills several text views; otherwise eta is written into
                // tvMarker.
                if (location.isShowInfoWindow) {
                    if (location.infoWindowItems != null && location.infoWindowItems!!.isNotEmpty()) {
                        mi.infoWindowBitmap = createDrawableFromView(createInfoViewWithItems(location.infoWindowItems!!))
                    } else {
                        mi.infoWindowBitmap = createDrawableFromView(createInfoViewWithText(location.eta))
                    }
                    // Kept so that updateMarkerInfo with a viewId can edit one item's text and
                    // render the whole layout again.
                    mi.infoWindowItems = location.infoWindowItems
                }
                mi.pickup = location.isPickup
                mi.dropOff = location.isDropOff
                // The cast requires markerIcon to be a bitmap drawable.
                val bitmapdraw = ContextCompat.getDrawable(mContext, location.markerIcon!!) as BitmapDrawable
                mi.bitmapHeight = bitmapdraw.bitmap.height
                // The extra 10 pixels adds 5 on each side to the offset in updateMarkerPositions,
                // leaving a gap between marker and window.
                mi.bitmapWidth = bitmapdraw.bitmap.width + 10
                markers.add(mi.locationMarker!!)
                markerInfos!!.put(i, mi)
            }
        }
        // A single location is centred at the current zoom. Several locations are fitted inside
        // their bounds with 150 pixels of padding.
        if (locations!!.size > 0) {
            if (locations.size == 1) {
                mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(locations!!.get(0).latitude!!, locations!!.get(0).longitude!!)))
            } else {
                mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150))
            }
        }

        // Places the windows after a 500 ms delay, so the projection read in updateMarkerPositions
        // reflects the camera move above.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                updateMarkerPositions()
            }
        }, 500)
    }

    /**
     * Removes the markers from the map but leaves the MarkerInfo entries in place until addMarkers
     * replaces the map.
     */
    fun clearInfoWindows() {
        if (markerInfos == null) return
        for (key in markerInfos!!.keys) {
            var mi = markerInfos!![key]!!

            if (mi!!.infoWindowMarker != null) {
                mi!!.infoWindowMarker!!.remove()
            }
        }
    }

    /**
     * Measuring with UNSPECIFIED gives the view its natural size. It is laid out at that size and
     * drawn into an ARGB_8888 bitmap of the same dimensions.
     */
    fun createDrawableFromView(view: View): Bitmap {
        view!!.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        view!!.layout(0, 0, view!!.measuredWidth, view!!.measuredHeight)
        view!!.buildDrawingCache()
        var bitmap = Bitmap.createBitmap(view!!.measuredWidth, view!!.measuredHeight, Bitmap.Config.ARGB_8888)
        var canvas = Canvas(bitmap)
        view!!.draw(canvas)
        view!!.isDrawingCacheEnabled = true
        return bitmap
    }

    /**
     * A missing index or a null info-window marker throws inside the try, so the call only prints
     * a stack trace.
     */
    fun hideMarkerInfo(locationId: Int?) {
        if (markerInfos == null) return
        try {
            var mi = markerInfos!![locationId]!!
            mi!!.infoWindowMarker!!.isVisible = false
        } catch (exx: Exception) {
            exx.printStackTrace()
        }
    }

    fun showMarkerInfo(locationId: Int?) {
        try {
            var mi = markerInfos!![locationId]!!
            mi!!.infoWindowMarker!!.isVisible = true
        } catch (exx: Exception) {
            exx.printStackTrace()
        }
    }

    /**
     * Always renders the single-text layout into tvMarker, replacing any multi-item content.
     */
    fun updateMarkerInfo(locationId: Int?, titile: String) {
        if (markerInfos == null) return
        try {
            var mi = markerInfos!![locationId]!!


            mi!!.infoWindowBitmap = createDrawableFromView(createInfoViewWithText(titile))

            mi!!.infoWindowMarker!!.setIcon(BitmapDescriptorFactory.fromBitmap(mi!!.infoWindowBitmap))
            mi!!.infoWindowMarker!!.isVisible = true
        } catch (exx: Exception) {
            exx.printStackTrace()
        }
    }

    /**
     * Makes the marker visible, then animates its alpha property from 0 to 1 over fadeDuration
     * milliseconds.
     */
    fun showMarkerInfo(locationId: Int?, fadeDuration: Int) {
        if (markerInfos == null) return
        try {
            var mi = markerInfos!![locationId]!!
            if (mi!!.infoWindowMarker != null) {
                mi!!.infoWindowMarker!!.isVisible = true

                val objectAnimator = ObjectAnimator.ofFloat(mi!!.infoWindowMarker, "alpha", 0f, 1f)
                objectAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {}

                    override fun onAnimationEnd(animator: Animator) {}

                    override fun onAnimationCancel(animator: Animator) {}

                    override fun onAnimationRepeat(animator: Animator) {}
                })
                objectAnimator.setDuration(fadeDuration.toLong()).start()
            }


        } catch (exx: Exception) {
            exx.printStackTrace()
        }
    }

    /**
     * At the end of the fade the marker is hidden and its alpha reset to 1, so a later plain show
     * appears fully opaque.
     */
    fun hideMarkerInfo(locationId: Int?, fadeDuration: Int) {
        if (markerInfos == null) return
        try {
            var mi = markerInfos!![locationId]!!


            val objectAnimator = ObjectAnimator.ofFloat(mi!!.infoWindowMarker, "alpha", 1f, 0f)
            objectAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {
                    if (mi!!.infoWindowMarker != null) {
                        mi!!.infoWindowMarker!!.isVisible = false
                        mi!!.infoWindowMarker!!.alpha = 1f

                    }
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}
            })
            objectAnimator.setDuration(fadeDuration.toLong()).start()
        } catch (exx: Exception) {
            exx.printStackTrace()
        }
    }

    /**
     * With more than one item, the matching item's text changes and every item is rendered again,
     * truncation included. Otherwise only the view with viewId gets the text, and the other views
     * keep the layout's defaults.
     */
    fun updateMarkerInfo(locationId: Int?, viewId: Int, titile: String) {
        if (markerInfos == null) return
        try {
            var mi = markerInfos!![locationId]!!

            if (mi!!.infoWindowItems != null && mi!!.infoWindowItems!!.size > 1) {
                for (item in mi.infoWindowItems!!) {
                    if (item.textViewId != null && item.textViewId == viewId) {
                        item.text = titile;
                    }
                }
                mi!!.infoWindowBitmap = createDrawableFromView(createInfoViewWithItems(mi.infoWindowItems!!))
            } else {
                mi!!.infoWindowBitmap = createDrawableFromView(createInfoViewWithTextId(viewId, titile))
            }

            mi!!.infoWindowMarker!!.setIcon(BitmapDescriptorFactory.fromBitmap(mi!!.infoWindowBitmap))
            mi!!.infoWindowMarker!!.isVisible = true
        } catch (exx: Exception) {
            exx.printStackTrace()
        }
    }

    /**
     * Meant for the map's camera-idle callback; this pass may flip sides and animates.
     */
    fun onCameraIdle() {
        isCameraIdle = true
        updateMarkerPositions()
    }

    /**
     * Meant for the camera-move callback; this pass moves windows instantly, with no side changes.
     */
    fun onCameraMove() {
        isCameraIdle = false
        updateMarkerPositions()
    }


    /**
     * Per-location state shared by addMarkers, updateMarkerPositions and the show, hide and update
     * methods. direction stays null until an edge test picks a side.
     */
    class MarkerInfo {
        var infoWindowBitmap: Bitmap? = null
        var locationMarker: Marker? = null
        var infoWindowMarker: Marker? = null
        var bitmapHeight = 0
        var bitmapWidth = 0
        var direction: MAP_DIRECTION? = null
        var pickup = false
        var dropOff = false
        var leftX = 0
        var rightX = 0
        var infoWindowItems: List<LMLocation.InfoWindowItem>? = null
    }

    enum class MAP_DIRECTION {
        LEFT, RIGHT
    }

    private fun createInfoViewWithText(text: String): View {
        val iter = LayoutInflater.from(mContext).inflate(infoWindowId, null)
        (iter.findViewById<View>(R.id.tvMarker) as TextView).text = text
        return iter
    }

    /**
     * Stores the list even when the fragment has no view yet, but draws nothing in that case.
     * Edges are read in a runnable posted with a 1 ms delay.
     */
    fun setData(infoWindows: List<LMLocation>?) {
        if (infoWindows == null) {
            return
        }
        clearInfoWindows()
        locations = infoWindows
        if (mSupportMapFragment != null && mSupportMapFragment.view != null) {

            // Read the map view bounds once it has been laid out, then add the markers.
            mSupportMapFragment.view!!.postDelayed(object : Runnable {
                override fun run() {
                    mapLeft = mSupportMapFragment!!.view!!.left
                    mapRight = mSupportMapFragment!!.view!!.right
                    mapTop = mSupportMapFragment!!.view!!.top
                    mapBottom = mSupportMapFragment!!.view!!.bottom
                    addMarkers(locations)
                }

            }, 1)

        }
    }

    fun removeMarker() {
        for (marker in markers) {
            marker.remove()
        }
        markers.clear();
    }

    /**
     * Returns the new marker so the caller can move or remove it. It is not added to markers, so
     * removeMarker leaves it on the map.
     */
    fun setCurrentLocation(currentLocation: Location?, bitmap:Bitmap):Marker?{
        if (currentLocation != null && mGoogleMap != null) {
            return mGoogleMap!!.addMarker(MarkerOptions().position(LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())).icon(BitmapDescriptorFactory.fromBitmap(bitmap)))

        }
        return null;
    }

    fun setCurrentPosition(currentPosition: LMLocation){
        mGoogleMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(currentPosition.latitude!!, currentPosition.longitude!!)))
    }

    private fun createInfoViewWithTextId(viewId: Int, text: String): View {
        val iter = LayoutInflater.from(mContext).inflate(infoWindowId, null)
        (iter.findViewById<View>(viewId) as TextView).text = text
        return iter
    }

    // Texts longer than 18 characters are shortened with an ellipsis.
    private fun createInfoViewWithItems(items: List<LMLocation.InfoWindowItem>): View {
        val iter = LayoutInflater.from(mContext).inflate(infoWindowId, null)
        for (item in items) {
            // Each item needs a non-null textViewId that exists in the layout and non-null text;
            // otherwise this throws.
            val textView = iter.findViewById<View>(item.textViewId!!) as TextView
            var text = item.text!!
            if (text.length > 18) {
                text = text.substring(0, 18) + "..."
            }
            textView.text = text
        }
        return iter
    }

    companion object


}
