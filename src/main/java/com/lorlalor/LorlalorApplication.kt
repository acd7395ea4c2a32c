/*
 * Creates the one AppContainer when the process starts and publishes, as a read-only StateFlow,
 * whether any activity is currently started.
 */
package com.lorlalor

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LorlalorApplication : Application() {
    /**
     * Assigned once in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    private val activityVisibleState = MutableStateFlow(false)
    val activityVisible: StateFlow<Boolean> = activityVisibleState.asStateFlow()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        registerActivityLifecycleCallbacks(
            object : ActivityLifecycleCallbacks {
                // Counts activities between onStart and onStop, so visibility stays true while one
                // activity hands over to another.
                private var startedActivities = 0

                override fun onActivityStarted(activity: Activity) {
                    startedActivities += 1
                    activityVisibleState.value = true
                }

                override fun onActivityStopped(activity: Activity) {
                    // Clamped at zero so that an unmatched stop cannot drive the count negative.
                    // For example, count 1 → stop → 0 and not visible; a second stop leaves it at
                    // 0.
                    startedActivities = (startedActivities - 1).coerceAtLeast(0)
                    activityVisibleState.value = startedActivities > 0
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

                override fun onActivityResumed(activity: Activity) = Unit

                override fun onActivityPaused(activity: Activity) = Unit

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

                override fun onActivityDestroyed(activity: Activity) = Unit
            },
        )
    }
}
