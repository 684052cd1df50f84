// Stand-in for the app's backend (a dispatch server that can't be had here): the map providers'
// place search, geocoding, reverse geocoding and distance matrix (Google- and HERE-style replies),
// computed from the input over a small list of places the stand-in knows, distances straight-line.
package standin.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

class Place(
    val id: String,
    val name: String,
    val street: String,
    val city: String,
    val countryCode: String,
    val country: String,
    val lat: Double,
    val lng: Double,
    val airport: Boolean = false,
) {
    val address: String get() = "$street, $city, $country"
}

internal class Places(private val b: StandInBackend) {

    /** The places the stand-in knows; a run may add more. */
    val known = mutableListOf(
        Place("p1", "Zürich HB", "Bahnhofplatz 1", "Zürich", "CH", "Switzerland", 47.3779, 8.5403),
        Place("p2", "Bahnhofstrasse 50", "Bahnhofstrasse 50", "Zürich", "CH", "Switzerland", 47.3717, 8.5390),
        Place("p3", "ETH Zürich", "Rämistrasse 101", "Zürich", "CH", "Switzerland", 47.3763, 8.5476),
        Place("p4", "Zürich Airport", "Flughafenstrasse", "Kloten", "CH", "Switzerland", 47.4582, 8.5555, airport = true),
        Place("p5", "Opernhaus Zürich", "Falkenstrasse 1", "Zürich", "CH", "Switzerland", 47.3653, 8.5466),
        Place("p6", "Genève Cornavin", "Place de Cornavin 7", "Genève", "CH", "Switzerland", 46.2102, 6.1426),
        Place("p7", "Geneva Airport", "Route de l'Aéroport 21", "Le Grand-Saconnex", "CH", "Switzerland", 46.2381, 6.1090, airport = true),
        Place("p8", "Bern Bundesplatz", "Bundesplatz 3", "Bern", "CH", "Switzerland", 46.9466, 7.4440),
        Place("p9", "Basel SBB", "Centralbahnstrasse 10", "Basel", "CH", "Switzerland", 47.5476, 7.5896),
        Place("p10", "Dubai Mall", "Financial Centre Road", "Dubai", "AE", "United Arab Emirates", 25.1972, 55.2796),
    )

    /** Lower case without accents, so "zur" finds "Zürich". */
    private fun fold(s: String) = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").lowercase()

    fun search(text: String, near: Pair<Double, Double>?): List<Place> {
        val q = fold(text.trim())
        if (q.isEmpty()) return emptyList()
        val words = q.split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        val hits = known.filter { p ->
            val hay = fold(p.name + " " + p.address)
            words.all { hay.contains(it) }
        }
        return if (near == null) hits else hits.sortedBy { km(near.first, near.second, it.lat, it.lng) }
    }

    fun nearest(lat: Double, lng: Double): Place? = known.minByOrNull { km(lat, lng, it.lat, it.lng) }

    private fun latLng(s: String?): Pair<Double, Double>? {
        val p = s?.split(",")?.map { it.trim().toDoubleOrNull() } ?: return null
        if (p.size < 2 || p[0] == null || p[1] == null) return null
        return p[0]!! to p[1]!!
    }

    fun handle(c: StandInBackend.Call): JsonObject? = when (c.path) {
        "maps/api/place/queryautocomplete/json", "maps/api/place/autocomplete/json" -> {
            val hits = search(c.query["input"] ?: "", latLng(c.query["location"]))
            val preds = JsonArray()
            for (p in hits) preds.add(jobj(
                "description" to "${p.name}, ${p.address}",
                "place_id" to p.id,
                "reference" to p.id,
                "types" to listOf(if (p.airport) "airport" else "establishment"),
                "structured_formatting" to jobj("main_text" to p.name, "secondary_text" to p.address),
            ))
            jobj("status" to if (hits.isEmpty()) "ZERO_RESULTS" else "OK", "predictions" to preds)
        }
        "maps/api/geocode/json" -> {
            val ll = latLng(c.query["latlng"])
            val hits = if (ll != null) listOfNotNull(nearest(ll.first, ll.second))
            else search(c.query["address"] ?: "", null).ifEmpty { search(firstWords(c.query["address"]), null) }
            val results = JsonArray()
            // At most one result is returned, where Google's geocoder may list several.
            for (p in hits.take(1)) results.add(googleResult(p))
            jobj("status" to if (hits.isEmpty()) "ZERO_RESULTS" else "OK", "results" to results)
        }
        "distancematrix", "maps/api/distancematrix/json" -> distanceMatrix(c)
        "v1/autosuggest" -> {
            val hits = search(c.query["query"] ?: c.query["q"] ?: "", latLng(c.query["at"]))
            jobj("items" to JsonArray().also { a -> hits.forEach { a.add(hereItem(it, latLng(c.query["at"]))) } })
        }
        "v1/geocode" -> {
            val q = c.query["q"] ?: ""
            val hits = search(q, null).ifEmpty { search(firstWords(q), null) }
            jobj("items" to JsonArray().also { a -> hits.take(1).forEach { a.add(hereItem(it, null)) } })
        }
        "v1/revgeocode" -> {
            val ll = latLng(c.query["at"])
            // Reverse geocoding gives the nearest of the known places at any distance, rather than
            // the address found at that point as HERE does.
            val p = ll?.let { nearest(it.first, it.second) }
            jobj("items" to JsonArray().also { a -> if (p != null) a.add(hereItem(p, ll)) })
        }
        else -> null
    }

    /** "Zürich HB, Bahnhofplatz 1, ..." -> "Zürich HB", so a description sent back finds its place. */
    private fun firstWords(s: String?): String = s?.substringBefore(",") ?: ""

    private fun googleResult(p: Place) = jobj(
        "formatted_address" to p.address,
        "place_id" to p.id,
        "types" to listOf(if (p.airport) "airport" else "street_address"),
        "geometry" to jobj("location" to jobj("lat" to p.lat, "lng" to p.lng)),
        "address_components" to JsonArray().also { a ->
            a.add(jobj("long_name" to p.name, "short_name" to p.name, "types" to listOf("point_of_interest", "establishment")))
            a.add(jobj("long_name" to p.street, "short_name" to p.street, "types" to listOf("route")))
            a.add(jobj("long_name" to p.city, "short_name" to p.city, "types" to listOf("locality", "political")))
            a.add(jobj("long_name" to p.country, "short_name" to p.countryCode, "types" to listOf("country", "political")))
        },
    )

    private fun hereItem(p: Place, at: Pair<Double, Double>?) = jobj(
        "title" to p.name,
        "id" to "here:${p.id}",
        "resultType" to "place",
        "address" to jobj(
            "label" to "${p.name}, ${p.address}", "countryCode" to p.countryCode, "countryName" to p.country,
            "city" to p.city, "street" to p.street,
        ),
        "position" to jobj("lat" to p.lat, "lng" to p.lng),
        "distance" to at?.let { (km(it.first, it.second, p.lat, p.lng) * 1000).roundToInt() },
    )

    /**
     * Distances and times here are straight-line great-circle figures driven at a fixed 30 km/h,
     * not road routes as Google's Distance Matrix gives. duration_in_traffic just repeats
     * duration, and origin_addresses and destination_addresses echo "lat,lng" rather than
     * formatted addresses.
     */
    private fun distanceMatrix(c: StandInBackend.Call): JsonObject {
        // Only "lat,lng" pairs parse, so origins or destinations given as addresses or place ids
        // are silently dropped, whereas Google accepts addresses.
        val origins = (c.query["origins"] ?: "").split("|").mapNotNull { latLng(it) }
        val dests = (c.query["destinations"] ?: "").split("|").mapNotNull { latLng(it) }
        val rows = JsonArray()
        for (o in origins) {
            val els = JsonArray()
            for (d in dests) {
                val m = km(o.first, o.second, d.first, d.second) * 1000
                val s = seconds(m)
                els.add(jobj(
                    "status" to "OK",
                    "distance" to jobj("text" to String.format(java.util.Locale.US, "%.1f km", m / 1000), "value" to m.roundToLong()),
                    "duration" to jobj("text" to "${(s + 59) / 60} mins", "value" to s),
                    "duration_in_traffic" to jobj("text" to "${(s + 59) / 60} mins", "value" to s),
                ))
            }
            rows.add(jobj("elements" to els))
        }
        return jobj(
            "status" to if (origins.isEmpty() || dests.isEmpty()) "INVALID_REQUEST" else "OK",
            "origin_addresses" to origins.map { "${it.first},${it.second}" },
            "destination_addresses" to dests.map { "${it.first},${it.second}" },
            "rows" to rows,
        )
    }

    companion object {
        /** Straight-line distance in km. */
        fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val r = 6371.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
            return 2 * r * asin(sqrt(a))
        }

        /** Driving time in whole seconds for a straight-line distance, at 30 km/h. */
        fun seconds(meters: Double): Long = (meters / (30_000.0 / 3600)).roundToLong()
    }
}
