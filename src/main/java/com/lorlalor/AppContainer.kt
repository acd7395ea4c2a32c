/*
 * Builds and holds the app's shared services: ad and config objects are built as fields, then the
 * init block initializes the preference and download singletons, asks for a config refresh and
 * starts the ad manager. Kotlin runs field initializers before init, so AdManager is built before
 * UserPreferences.init runs.
 */
package com.lorlalor

import android.content.Context
import com.lorlalor.ad.AdManager
import com.lorlalor.data.UserPreferences
import com.lorlalor.data.ad.AppAdApi
import com.lorlalor.data.ad.AppAdPreferences
import com.lorlalor.data.download.DownloadManager
import com.lorlalor.data.remote.RemoteConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppContainer(context: Context) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the rest of this scope,
     * which is passed only to DownloadManager here.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val remoteConfigManager: RemoteConfigManager = RemoteConfigManager()
    private val appAdPreferences = AppAdPreferences(context)
    private val appAdApi = AppAdApi()
    private val adManager = AdManager(
        context.applicationContext as android.app.Application,
        remoteConfigManager,
        appAdApi,
        appAdPreferences,
    )

    init {
        UserPreferences.init(context)
        DownloadManager.init(context, applicationScope)
        remoteConfigManager.refresh()
        adManager.initialize()
    }

    fun getAdManager(): AdManager = adManager
}
