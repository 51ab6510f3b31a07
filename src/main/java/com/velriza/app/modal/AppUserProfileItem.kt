package com.velriza.app.modal

import com.google.gson.annotations.SerializedName

/**
 * The user's profile. The Int fields keep their defaults when their keys are missing from the
 * JSON; a daily task target of -1 means no goal is known.
 */
class AppUserProfileItem : BaseModel() {

    @SerializedName("name")
    var name: String? = null

    @SerializedName("age")
    var age: Int = 0

    @SerializedName("contact")
    var contact: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("daily_task_target")
    var dailyTaskTarget: Int = -1
}
