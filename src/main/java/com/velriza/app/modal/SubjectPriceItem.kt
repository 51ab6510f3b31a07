/*
 * Gson maps the subscription_plan_id, subject_id and price JSON keys onto these fields, and price
 * is an Int.
 */
package com.velriza.app.modal

import com.google.gson.annotations.SerializedName

class SubjectPriceItem : BaseModel(){
    @SerializedName("subscription_plan_id")
    var subscriptionPlanId: Int= 0
    @SerializedName("subject_id")
    var subjectId: Int= 0
    @SerializedName("price")
    var price: Int= 0
}
