/*
 * Top-level ETA result: a status, origin and destination address lists, and rows of elements,
 * matched to JSON keys by field name.
 */
package com.torratec.lymouser.api.response.eta

import java.io.Serializable

class ETAResponse : Serializable {
    var status: String? = null
    var destination_addresses: Array<String>? = null
    var origin_addresses: Array<String>? = null
    var rows: Array<Row>? = null
    override fun toString(): String {
        return "ClassPojo [status = $status, destination_addresses = $destination_addresses, origin_addresses = $origin_addresses, rows = $rows]"
    }
}
