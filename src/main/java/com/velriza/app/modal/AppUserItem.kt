package com.velriza.app.modal

import com.google.gson.annotations.SerializedName

/**
 * A registered user as returned by the registration and vendor-code requests; id comes from
 * BaseModel.
 */
class AppUserItem : BaseModel() {

    @SerializedName("username")
    var username: String? = null

    @SerializedName("mobile_number")
    var mobileNumber: String? = null
}
