/*
 * Shared Gson base that maps the id, timestamp and creator keys from JSON. Outside this class only
 * id and createdAt can be read, and createdAt is only set here or by Gson.
 */
package com.velriza.app.modal

import com.google.gson.annotations.SerializedName

open class BaseModel {
    @SerializedName("created_at")
    var createdAt: String? = null
        private set

    @SerializedName("updated_at")
    private var updatedAt: String? = null

    @SerializedName("deleted_at")
    private var deletedAt: String? = null

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("added_by")
    private var addedBy: String? = null
}
