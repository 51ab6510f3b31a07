/*
 * Gson target for a JSON object with float keys sub_2 through sub_10 plus sub_else, each bound to
 * its own field. All ten fields default to 0f, so any key missing from the JSON reads as zero
 * rather than null.
 */
package com.velriza.app.modal

import com.google.gson.annotations.SerializedName

class IncrementalDiscountItem : BaseModel() {

    @SerializedName("sub_2")
    var sub2 = 0f

    @SerializedName("sub_3")
    var sub3 = 0f

    @SerializedName("sub_4")
    var sub4 = 0f

    @SerializedName("sub_5")
    var sub5 = 0f

    @SerializedName("sub_6")
    var sub6 = 0f

    @SerializedName("sub_7")
    var sub7 = 0f

    @SerializedName("sub_8")
    var sub8 = 0f

    @SerializedName("sub_9")
    var sub9 = 0f

    @SerializedName("sub_10")
    var sub10 = 0f

    @SerializedName("sub_else")
    var subElse = 0f
}
