/*
 * A shared list of activities: add appends even duplicates, and remove drops only the first equal
 * entry.
 */
package com.bribebex.iot.utils

import android.app.Activity

/**
 * 应用内打开的Activity
 */
object AppManager {
    private val activities = mutableListOf<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }
}
