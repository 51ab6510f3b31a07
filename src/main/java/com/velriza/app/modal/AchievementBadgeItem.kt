/*
 * A badge record whose name is the only field that can change; it also holds an image resource id,
 * a level and a score.
 */
package com.velriza.app.modal

class AchievementBadgeItem(val resId: Int, var name: String, private val level: Int, val score: Int)
