/*
 * Gson target for a help entry. contentId, noOfSlides and isDesktopMode are non-null Ints
 * defaulting to 0, so absent keys read as 0. The name, picture URL and folder names stay null when
 * absent.
 */
package com.velriza.app.modal

import com.google.gson.annotations.SerializedName

class HelpItem : BaseModel() {
    @SerializedName("content_id")
    var contentId = 0

    @SerializedName("pic_url")
    var picUrl: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("no_of_slides")
    var noOfSlides = 0

    @SerializedName("content_folder_name")
    var contentFolderName: String? = null

    @SerializedName("original_folder_name")
    var originalFolderName: String? = null

    @SerializedName("is_desktop_mode")
    var isDesktopMode = 0
}
