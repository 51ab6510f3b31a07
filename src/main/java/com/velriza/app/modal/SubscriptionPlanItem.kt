/*
 * Holds one subscription plan as read from JSON, with each field bound to its key by a
 * SerializedName annotation, and moves it between Android components as a Parcel. writeToParcel
 * flattens the whole object, nested lists included, into one Gson JSON string after a marker int.
 * The nested Creator reads that marker and parses the string back. Because subjects holds items of
 * this same class, a plan and its whole subject tree travel in that single string.
 */
package com.velriza.app.modal

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class SubscriptionPlanItem : BaseModel(), Parcelable {

    @SerializedName("content_id")
    var contentId: Int = 0
    @SerializedName("content_parent_id")
    var contentParentId: Int = 0
    @SerializedName("content_name")
    var contentName: String? = null
    var type: String? = null
    @SerializedName("content_parent_name")
    var contentParentName: String? = null
    @SerializedName("course_name")
    var courseName: String? = null
    @SerializedName("board_name")
    var boardName: String? = null
    @SerializedName("subscription_plan_name")
    var name: String? = null
    @SerializedName("subscription_plan_description")
    var description: String? = null
    @SerializedName("subscription_plan_pic_url")
    var picUrl: String? = null
    @SerializedName("subscription_plan_pos")
    var pos: Int = 0
    @SerializedName("price")
    var price: Double? = null
    /**
     * With no SerializedName, Gson matches this field by its own name, incrementalDiscountItem.
     * The private setter leaves Gson's reflection as the only writer from outside the class.
     */
    var incrementalDiscountItem: List<IncrementalDiscountItem>? = null
        private set
    @SerializedName("no_of_days")
    var noOfDays: Int = 0
    @SerializedName("subjects")
    var subjects: List<SubscriptionPlanItem>? = null
        private set
    @SerializedName("course_subject_purchase_bundle")
    var courseSubjectPurchaseBundles: List<CourseSubjectPurchaseBundleItem>? = null
        private set

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The marker 1, then the item's fields as JSON under their SerializedName keys.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
        parcel.writeString(Gson().toJson(this))
    }

    class Creator : Parcelable.Creator<SubscriptionPlanItem> {
        override fun createFromParcel(`in`: Parcel): SubscriptionPlanItem? {
            // A marker of 0 yields null. Any other value yields the item read back from its JSON.
            return if (`in`.readInt() != 0) Gson().fromJson(`in`.readString(), SubscriptionPlanItem::class.java) else null
        }

        override fun newArray(size: Int): Array<SubscriptionPlanItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SubscriptionPlanItem> = Creator()
    }
}
