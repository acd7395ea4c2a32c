package com.lorlalor.data.music

import com.lorlalor.data.singer.QQSingerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends named operations to u.y.qq.com/cgi-bin/musicu.fcg in one request, in the form
 * QQSingerRepository builds by hand; each operation's answer comes back under its name.
 */
object QQOfficialClient {
    suspend fun text(url: String): String = withContext(Dispatchers.IO) { QQMusicRepository.requestText(url) }

    fun operation(module: String, method: String, param: JSONObject): JSONObject =
        JSONObject().put("module", module).put("method", method).put("param", param)

    suspend fun call(
        operations: Map<String, JSONObject>,
        comm: JSONObject = JSONObject().put("ct", 24).put("cv", 0),
    ): JSONObject = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("comm", comm)
        operations.forEach { (name, operation) -> payload.put(name, operation) }
        QQSingerRepository.request(payload)
    }

    /** The operation's data; throws when it is missing or its code is not 0. */
    fun payload(response: JSONObject, key: String): JSONObject = with(QQSingerRepository) { response.payload(key) }
}
