/*
 * Open Serializable base, so any subclass such as DriverDetails is Serializable as well.
 */
package com.torratec.lymouser.models

import java.io.Serializable

open class LMBaseModel:Serializable
