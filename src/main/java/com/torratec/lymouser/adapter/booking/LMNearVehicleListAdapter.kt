/*
 * Binds nearby drivers into RecyclerView rows that show vehicle name, fare and currency, minutes
 * to pickup or to destination, a job-completion badge, rating and feature icons. setIsDestination
 * can reorder driverList in place, records which time the rows show, and then rebinds every row.
 * onBindViewHolder picks one of three colour styles, fills the row, starts a Glide image load, and
 * wires two click handlers that pass the row's driver and current position to the registered
 * OnItemClickListener. Because rows are recycled, bind sets each view's visibility, colour and
 * image in both branches rather than relying on the inflated defaults.
 */
package com.torratec.lymouser.adapter.booking

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torratec.lymouser.R
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMDriver
import com.torratec.lymouser.utils.LMUtils.getColor
import com.torratec.lymouser.utils.LMUtils.getDrawable
import com.torratec.lymouser.utils.LMUtils.isAvailable
import com.torratec.lymouser.utils.LMUtils.roundOneDecimals
import com.torratec.lymouser.utils.LMUtils.roundTwoDecimals
import com.torratec.lymouser.utils.LMUtils.setValueToView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Collections

class LMNearVehicleListAdapter(private val context: Context,
                               private var driverList: ArrayList<LMDriver>,
                               private val isPremium: Boolean) : RecyclerView.Adapter<LMNearVehicleListAdapter.NearVehicleHolder>() {
    /**
     * Chooses what the time field shows: pickup ETA only when false, or traffic duration plus ETA
     * when true.
     */
    private var isDestination = false
    private var isUserCancelled = false
    var noAcceptedDrivers: ArrayList<DriverDetails>? = ArrayList()
        private set
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * When cheapest is true the list keeps its current order and only the mode changes. Otherwise
     * destination mode sorts by tripDuration and pickup mode by ETAinSEC, both ascending, and
     * notifyDataSetChanged redraws all rows in the new order.
     */
    fun setIsDestination(isDestination: Boolean, cheapest: Boolean) {
        if (!cheapest) {
            if (isDestination) {
                if (driverList.size > 1) {
                    // Collections.sort is stable, so drivers with equal durations keep their
                    // relative order. A null tripDuration on any driver throws from
                    // getTripDurationSeconds and stops the sort. The key is tripDuration, a
                    // different field from the durationTrafficSeconds plus ETA that each row
                    // displays.
                    Collections.sort(driverList) { o1, o2 -> getTripDurationSeconds(o1).compareTo(getTripDurationSeconds(o2)) }
                }
            } else {
                if (driverList.size > 1) {
                    Collections.sort(driverList) { o1, o2 -> getEtaInSeconds(o1).compareTo(getEtaInSeconds(o2)) }
                }
            }
        }
        this.isDestination = isDestination
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NearVehicleHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's root params resolve.
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.list_item_near_car, parent, false)
        return NearVehicleHolder(itemView)
    }

    override fun onBindViewHolder(holder: NearVehicleHolder, position: Int) {
        val driver = driverList[position]

        // A taxi flag of 1 wins over isPremium; null or any other value falls through to the
        // premium or theme style.
        if (driver.isTaxi != null && 1 == driver.isTaxi) {
            applyTaxiStyle(holder)
        } else if (isPremium) {
            applyBlueStyle(holder)
        } else {
            applyThemeStyle(holder)
        }

        // The text is make, one space, model, two spaces, year.
        setValueToView(holder.itemView.findViewById<LMGothamRoundedBookTextView>(R.id.carName), driver.vehicleMakeName + " " + driver.vehicleModelName + "  " + driver.vehicleYear)
        setValueToView(holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRate), driver.amount)

        if (isDestination) {
            // Both fields must be non-null in destination mode, or the !! throws a
            // NullPointerException during binding.
            val totalSecondsToDest = driver.durationTrafficSeconds!!.toLong() + driver.ETAinSEC!!

            val bdTotalSecond = BigDecimal(totalSecondsToDest)
            // The quotient keeps two decimal places, so the ceiling rounds up any part of a
            // minute. For example, 840 s gives 14, and 870 s gives 14.50, which shows 15.
            val bdMinutes = bdTotalSecond.divide(BigDecimal(60.0), 2, RoundingMode.HALF_EVEN)

            setValueToView(holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTime), "" + Math.ceil(bdMinutes.toDouble()).toInt())
            // The label follows the unrounded quotient. For 60 s, 1.00 is not above 1, so it shows
            // "1 min". For 61 s, 1.02 gives "2 mins". A total of 0 s shows "0 min".
            if (bdMinutes > BigDecimal(1.0)) {
                setValueToView(holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMins), context.resources.getString(R.string.mins))
            } else {
                setValueToView(holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMins), context.resources.getString(R.string.min))
            }
        } else {
            // Any ETA under a minute, including 0, is shown as "1 min" without dividing, so pickup
            // mode never shows 0.
            if (driver.ETAinSEC!! < 60) {
                setValueToView(holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTime), "1")
                setValueToView(holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMins), context.resources.getString(R.string.min))
            } else {
                // roundTwoDecimals may return a comma decimal separator, depending on the
                // context's locale. BigDecimal's String constructor accepts only a dot, so the
                // comma is replaced to avoid a NumberFormatException.
                val durationValue = roundTwoDecimals(context, driver.ETAinSEC!!.toDouble()).replace(",", ".")

                val bdTotalMinutes = BigDecimal(durationValue)
                // This divide overload keeps the dividend's scale. For example, "150.00" / 60.00
                // gives 2.50, and the ceiling then shows 3 mins.
                val bdMinutes = bdTotalMinutes.divide(BigDecimal("60.00"), RoundingMode.HALF_EVEN)

                setValueToView(holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTime), "" + Math.ceil(bdMinutes.toDouble()).toInt())
                setValueToView(holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMins), context.resources.getString(R.string.mins))
            }
        }

        // A null percentage counts as 0, and 0 or any negative value hides the badge.
        val progress = driver.completionPercentage ?: 0
        var progresstext = ""
        if (progress > 0) {
            holder.itemView.findViewById<LinearLayout>(R.id.driverJobProgressLayout)?.visibility = View.VISIBLE

            progresstext = "$progress%"
            setValueToView(holder.itemView.findViewById<View>(R.id.driverJobProgress),  progresstext)

            // Below 50 the badge is red, 50 through 66 inclusive white, and above 66 green. So 49
            // is red, 66 is white and 67 is green.
            if (progress < 50) {
                holder.itemView.findViewById<LinearLayout>(R.id.driverJobProgressLayout)?.background = getDrawable(context, R.drawable.button_solid_red_small)
            } else if (50 <= progress && 66 >= progress) {
                holder.itemView.findViewById<LinearLayout>(R.id.driverJobProgressLayout)?.background = getDrawable(context, R.drawable.button_solid_white_small)
            } else {
                holder.itemView.findViewById<LinearLayout>(R.id.driverJobProgressLayout)?.background = getDrawable(context, R.drawable.button_solid_green_small)
            }
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.driverJobProgressLayout)?.visibility = View.GONE
        }

        setValueToView(holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRateCurrency), driver.currency)

        // Any allowRating other than true shows the "not rated" text and hides the whole rating
        // block.
        if (driver.allowRating == true) {
            holder.itemView.findViewById<LinearLayout>(R.id.rateItemLayout).visibility = View.VISIBLE
            holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.notRated).visibility = View.GONE
            // A zero rating uses INVISIBLE rather than GONE, so the rating layout still takes up
            // its space and the row keeps its alignment.
            if (driver.rating > 0) {
                holder.itemView.findViewById<LinearLayout>(R.id.rateLayout).visibility = View.VISIBLE
                setValueToView(holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.driverRating), roundOneDecimals(context, driver.rating))
            } else {
                holder.itemView.findViewById<LinearLayout>(R.id.rateLayout).visibility = View.INVISIBLE
            }
        } else {
            holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.notRated).visibility = View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.rateItemLayout).visibility = View.GONE
        }

        if (driver.wifiEnabled) {
            holder.itemView.findViewById<ImageView>(R.id.wifiEnabled).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.wifiEnabled).visibility = View.GONE
        }

        if (1 == driver.isEcoFriendly) {
            holder.itemView.findViewById<ImageView>(R.id.echoFriendly).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.echoFriendly).visibility = View.GONE
        }

        // This layout is hidden on every bind, whatever the driver data.
        holder.itemView.findViewById<LinearLayout>(R.id.topDriverLayout).visibility = View.GONE

        val mContext = context

        // No image request is made when isAvailable is false or vehicleImage is null. The row
        // starts from the standard car image so a recycled row does not keep the previous one.
        val carImageView = holder.itemView.findViewById<ImageView>(R.id.carImage)
        // Clearing cancels any load still pending for this view from an earlier bind, so a late
        // image for another driver cannot land in this row.
        Glide.with(mContext).clear(carImageView)
        carImageView.setImageResource(R.drawable.standard_car)
        if (isAvailable(mContext)) {
            val vehicleImage = driver.vehicleImage
            if (vehicleImage != null) {
                Glide.with(mContext).load(vehicleImage)
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            // Returning false lets Glide put the loaded drawable into the target
                            // itself.
                            return false
                        }

                        // The standard car image is set here on failure. Returning true keeps
                        // Glide's own failure handling from replacing it.
                        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            holder.itemView.findViewById<ImageView>(R.id.carImage).setImageResource(R.drawable.standard_car)
                            return true
                        }
                    })
                    .into(holder.itemView.findViewById<ImageView>(R.id.carImage))
            }
        }

        // Undefined vehicles swap the car image for the undefined label and dim the name block to
        // 40% opacity. The else branch restores both, because a recycled row may carry the dimmed
        // state.
        if (driver.isUndefined) {
            holder.itemView.findViewById<ImageView>(R.id.carImage).visibility = View.GONE
            holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.undefinedCar).visibility = View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.driverNameLayout).alpha = 0.4f
        } else {
            holder.itemView.findViewById<ImageView>(R.id.carImage).visibility = View.VISIBLE
            holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.undefinedCar).visibility = View.GONE
            holder.itemView.findViewById<LinearLayout>(R.id.driverNameLayout).alpha = 1f
        }

        // Item Click Listener
        holder.itemView.findViewById<RelativeLayout>(R.id.itemLayout).setOnClickListener {
            // The listener must be registered through setOnItemClickListener before any row is
            // clicked, because the !! throws otherwise. adapterPosition is read at click time and
            // can differ from the bound position if items moved, but driver is the object captured
            // when the row was bound.
            isUserCancelled = false
            onItemClickListener!!.onStartRequest(holder.adapterPosition, driver)
        }

        // Tapping the close icon marks the request as cancelled by the user before the listener is
        // told.
        holder.itemView.findViewById<ImageView>(R.id.closeRequesting).setOnClickListener {
            isUserCancelled = true
            onItemClickListener!!.onCancelRequest(holder.adapterPosition, driver)
        }
    }

    override fun getItemCount(): Int {
        return driverList.size
    }

    /**
     * All three style methods set the same background, taxi-icon visibility and seven text
     * colours. That way, switching style on a recycled row overwrites everything the previous
     * style changed.
     */
    fun applyBlueStyle(holder: NearVehicleHolder) {
        holder.itemView.findViewById<RelativeLayout>(R.id.itemLayout).background = getDrawable(context, R.drawable.button_solid_blue)

        holder.itemView.findViewById<ImageView>(R.id.isTaxi).visibility = View.GONE

        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTime).setTextColor(getColor(context, R.color.white))
        holder.itemView.findViewById<LMGothamRoundedBookTextView>(R.id.carName).setTextColor(getColor(context, R.color.white))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMins).setTextColor(getColor(context, R.color.white))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.driverRating).setTextColor(getColor(context, R.color.white))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRate).setTextColor(getColor(context, R.color.white))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRateCurrency).setTextColor(getColor(context, R.color.white))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.ratingText).setTextColor(getColor(context, R.color.white))
    }

    /**
     * Used when isTaxi is 1. It shows the taxi icon and uses medium blue text, the only style that
     * does not use white.
     */
    fun applyTaxiStyle(holder: NearVehicleHolder) {
        holder.itemView.findViewById<RelativeLayout>(R.id.itemLayout).background = getDrawable(context, R.drawable.button_solid_taxi)

        holder.itemView.findViewById<ImageView>(R.id.isTaxi).visibility = View.VISIBLE

        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTime).setTextColor(getColor(context, R.color.medium_blue))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMins).setTextColor(getColor(context, R.color.medium_blue))
        holder.itemView.findViewById<LMGothamRoundedBookTextView>(R.id.carName).setTextColor(getColor(context, R.color.medium_blue))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.driverRating).setTextColor(getColor(context, R.color.medium_blue))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRate).setTextColor(getColor(context, R.color.medium_blue))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRateCurrency).setTextColor(getColor(context, R.color.medium_blue))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.ratingText).setTextColor(getColor(context, R.color.medium_blue))
    }

    fun applyThemeStyle(holder: NearVehicleHolder) {
        holder.itemView.findViewById<RelativeLayout>(R.id.itemLayout).background = getDrawable(context, R.drawable.button_solid_theme)

        holder.itemView.findViewById<ImageView>(R.id.isTaxi).visibility = View.GONE

        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTime).setTextColor(getColor(context, R.color.white))
        holder.itemView.findViewById<LMGothamRoundedBookTextView>(R.id.carName).setTextColor(getColor(context, R.color.white))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMins).setTextColor(getColor(context, R.color.white))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.driverRating).setTextColor(getColor(context, R.color.white))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRate).setTextColor(getColor(context, R.color.white))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRateCurrency).setTextColor(getColor(context, R.color.white))
        holder.itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.ratingText).setTextColor(getColor(context, R.color.white))
    }

    /**
     * Used as a sort key in destination mode. A null tripDuration throws a NullPointerException.
     */
    fun getTripDurationSeconds(driver: LMDriver): Long {
        return driver.tripDuration!!
    }

    /**
     * Used as a sort key in pickup mode. A null ETAinSEC throws a NullPointerException.
     */
    fun getEtaInSeconds(driver: LMDriver): Long {
        return driver.ETAinSEC!!
    }

    fun noDriverFound() {

    }

    /**
     * Rows report clicks through onStartRequest and onCancelRequest, each with the adapter
     * position and the driver.
     */
    interface OnItemClickListener {
        fun onStartRequest(position: Int, driver: LMDriver)
        fun onCancelRequest(position: Int, driver: LMDriver)
        fun onRequestStatusChanged(isRequesting: Boolean)
        fun refreshVehicleListLayout()
    }

    /**
     * The holder caches no child views, so every bind looks each view up again with findViewById.
     */
    class NearVehicleHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
