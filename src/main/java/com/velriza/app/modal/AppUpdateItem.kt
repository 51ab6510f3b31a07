/*
 * Gson-mapped update record that adds a numeric version code and a release-notes text to
 * BaseModel.
 */
package com.velriza.app.modal

import com.google.gson.annotations.SerializedName

class AppUpdateItem : BaseModel() {

    @SerializedName("version_code")
    var versionCode = 0.0

    @SerializedName("release_notes")
    var releaseNotes = ""
}
