/*
 * Holds one course, subject and board combination as parsed from JSON by Gson, with ids and names
 * for the parent subject too. Every annotated field is nullable and stays null when its key is
 * absent.
 */
package com.velriza.app.modal

import com.google.gson.annotations.SerializedName

class CourseSubjectPurchaseBundleItem : BaseModel() {
    @SerializedName("parent_subject_id")
    var parentSubjectId: Int? = null

    @SerializedName("parent_subject_name")
    var parentSubjectName: String? = null

    @SerializedName("subject_id")
    var subjectId: Int? = null

    @SerializedName("subject_name")
    var subjectName: String? = null

    @SerializedName("course_id")
    var courseId: Int? = null

    @SerializedName("course_name")
    var courseName: String? = null

    @SerializedName("price")
    var price: Float? = null

    @SerializedName("board_id")
    var boardId: Int? = null

    @SerializedName("board_name")
    var boardName: String? = null

    /**
     * Not annotated, so it binds only to a JSON key spelled addedToCart and otherwise stays false
     * until set in code.
     */
    var addedToCart = false
}
