package com.lorlalor.data.ad

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/**
 * The reward-ad progress of this device: the day's watch count and unlock date, the transactions
 * still to verify, and the transIds already counted.
 */
class AppAdPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("app_ad", Context.MODE_PRIVATE)

    /**
     * Made once on first use and kept, so the reward server sees the same device on every start.
     */
    val deviceId: String by lazy {
        preferences.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("deviceId", it).apply()
        }
    }

    fun adWatchDate(): String? = preferences.getString("adWatchDate", null)
    fun adWatchCount(): Int = preferences.getInt("adWatchCount", 0)
    fun adUnlockedDate(): String? = preferences.getString("adUnlockedDate", null)
    fun markAdUnlocked(date: String) { preferences.edit().putString("adUnlockedDate", date).apply() }

    fun lastRewardSyncMs(): Long = preferences.getLong("lastRewardSyncMs", 0L)
    fun saveLastRewardSyncMs(value: Long) { preferences.edit().putLong("lastRewardSyncMs", value).apply() }

    /**
     * Counts a transId at most once. Returns the day's new count, or null when it was already
     * counted; reaching [required] marks the day unlocked.
     */
    fun grantRewardOnce(transId: String, date: String, required: Int): Int? {
        val granted = preferences.getStringSet("grantedTransIds", emptySet()).orEmpty()
        if (transId in granted) return null
        // A count from another day starts again at 1.
        val count = (if (adWatchDate() == date) adWatchCount() else 0) + 1
        preferences.edit()
            .putStringSet("grantedTransIds", granted + transId)
            .putString("adWatchDate", date)
            .putInt("adWatchCount", count)
            .apply()
        if (count >= required) markAdUnlocked(date)
        return count
    }

    fun pendingRewardTransactions(): List<PendingRewardTransaction> {
        val pending = pending()
        return pending.keys().asSequence().map { transId ->
            val item = pending.getJSONObject(transId)
            PendingRewardTransaction(
                transId = transId,
                deviceId = item.optString("deviceId"),
                placementId = item.optString("placementId"),
                createdAtMillis = item.optLong("createdAtMillis"),
                provider = item.optString("provider"),
            )
        }.toList()
    }

    fun savePendingRewardTransaction(transaction: PendingRewardTransaction) {
        val item = JSONObject()
            .put("deviceId", transaction.deviceId)
            .put("placementId", transaction.placementId)
            .put("createdAtMillis", transaction.createdAtMillis)
            .put("provider", transaction.provider)
        savePending(pending().put(transaction.transId, item))
    }

    fun removePendingRewardTransaction(transId: String) {
        savePending(pending().apply { remove(transId) })
    }

    private fun pending(): JSONObject = JSONObject(preferences.getString("pendingRewards", null) ?: "{}")

    private fun savePending(pending: JSONObject) {
        preferences.edit().putString("pendingRewards", pending.toString()).apply()
    }
}
