/*
 * Holds a coupon code and its discount amount as Gson reads them.
 */
package com.velriza.app.modal

import com.google.gson.annotations.SerializedName

class CouponCodeItem : BaseModel() {

    @SerializedName("code")
    var code: String = ""

    @SerializedName("discount_amount")
    var discountAmount: Double = 0.0

}
