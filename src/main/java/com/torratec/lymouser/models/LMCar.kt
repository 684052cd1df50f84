/*
 * Vehicle details built on LMBaseModel; year is non-null and reads 0 when unset, while isTaxi
 * stays null.
 */
package com.torratec.lymouser.models

class LMCar : LMBaseModel() {
    var plateNumber: String? = null
    var vehicleTypeName: String? = null
    var vehicleTypeImage: String? = null
    var vehicleCategoryName: String? = null
    var vehicleModel: String? = null
    var vehicleMakeName: String? = null
    var year: Int = 0
    var isTaxi: Int? = null
}
