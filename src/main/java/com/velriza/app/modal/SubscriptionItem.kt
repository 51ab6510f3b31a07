/*
 * A plain field holder without Gson annotations that ties an app user to a purchase, course,
 * subject and subscription plan.
 */
package com.velriza.app.modal

class SubscriptionItem : BaseModel() {
    var appUserId: Int = 0
    var purchaseType: String?= null
    var courseId: Int = 0
    var subjectId: Int = 0
    var purchaseId: Int = 0
    var lastDate: String?= null
    var subscriptionPlanId: Int = 0
}
