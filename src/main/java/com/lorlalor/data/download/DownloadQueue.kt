/*
 * Keeps a saved list of track downloads and runs at most two HTTP transfers at a time into a
 * folder, resuming partial files with Range requests. A startup job loads the saved tasks and sets
 * unfinished ones back to paused with their partial size, and every public suspend function waits
 * for that job first. Commands take the commands mutex, change the task list under stateLock, and
 * then save it. Each started job gets a Run that is registered in runs, and transfer and update
 * write only while that Run is still the registered one. A finished part file is renamed to the id
 * plus an audio extension.
 */
package com.lorlalor.data.download

import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.AudioQuality
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class DownloadQueue(
    private val scope: CoroutineScope,
    private val directory: () -> File,
    private val resolveUrl: suspend (PlayableTrack, AudioQuality) -> String?,
    private val load: () -> List<DownloadTask>,
    private val save: (List<DownloadTask>) -> Unit,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Assigned only inside the ready job, so partFor and fileFor must not run before ready has
     * completed.
     */
    private lateinit var folder: File
    private val stateLock = Any()
    private val persistenceLock = Any()
    private val commands = Mutex()
    /**
     * Launched jobs wait here, still QUEUED, until one of the two permits is free.
     */
    private val slots = Semaphore(2)
    /**
     * Maps a task id to its current Run. Identity checks against this map decide whether a job may
     * still write task state.
     */
    private val runs = mutableMapOf<String, Run>()
    private val _tasks = MutableStateFlow<List<DownloadTask>>(emptyList())
    val tasks = _tasks.asStateFlow()
    private val _isLoading = MutableStateFlow(true)
    val isLoading = _isLoading.asStateFlow()
    /**
     * Ids that were active when the list was last saved. resumeInterrupted consumes them, and
     * pause and remove drop them.
     */
    private val interruptedIds = mutableSetOf<String>()
    private val ready = scope.async(ioDispatcher) {
        folder = directory()
        val loaded = load().map { task ->
            val file = task.takeIf { it.status == DownloadStatus.COMPLETED }?.fileFor()
            if (task.isActive) interruptedIds += task.id
            // Anything not fully saved comes back paused (or stays failed) with the partial size
            if (file == null || !file.isFile || file.length() <= 0L) {
                // A DOWNLOADING task with a 1200-byte part file comes back PAUSED with bytesDone
                // 1200. Clearing fileName makes fileFor point back at the part file.
                task.copy(status = if (task.status == DownloadStatus.FAILED) DownloadStatus.FAILED else DownloadStatus.PAUSED, bytesDone = partFor(task.id).length(), fileName = "")
            } else {
                task
            }
        }
        synchronized(stateLock) {
            _tasks.value = loaded
        }
        _isLoading.value = false
    }

    suspend fun resumeInterrupted() {
        ready.await()
        // The ids are taken and cleared under the lock, so a second call cannot resume the same
        // ids again. Each resume then takes the commands mutex on its own.
        val resumable = synchronized(stateLock) {
            val ids = interruptedIds.toList()
            interruptedIds.clear()
            ids
        }
        resumable.forEach { resume(it) }
    }

    suspend fun hasInterrupted(): Boolean =
        ready.await().let { synchronized(stateLock) { interruptedIds.isNotEmpty() } }

    suspend fun enqueue(track: PlayableTrack, quality: AudioQuality): DownloadRequestResult {
        return withContext(ioDispatcher) {
            ready.await()
            if (track.songMid.isNullOrBlank()) return@withContext DownloadRequestResult.UNAVAILABLE
            commands.withLock {
                // A non-empty completed file of the same song at any quality blocks a new
                // download.
                if (_tasks.value.any { it.track.songMid == track.songMid && it.status == DownloadStatus.COMPLETED && it.fileFor().let { file -> file.isFile && file.length() > 0L } }) {
                    return@withLock DownloadRequestResult.ALREADY_DOWNLOADED
                }
                // A task with the same song and quality is reused with its progress fields, so
                // transfer can continue its part file. If that task is active, the request is
                // reported as a duplicate.
                val existing = _tasks.value.firstOrNull { it.track.songMid == track.songMid && it.quality == quality }
                if (existing?.isActive == true) return@withLock DownloadRequestResult.DUPLICATE
                // The id is a stable hash of song and quality
                val task = existing?.copy(track = track, status = DownloadStatus.QUEUED, message = "") ?: DownloadTask(
                    id = MessageDigest.getInstance("SHA-256")
                    .digest("${track.songMid}:${quality.sourceValue}".toByteArray())
                    .joinToString("") { "%02x".format(it) },
                    track = track,
                    quality = quality,
                    status = DownloadStatus.QUEUED,
                    addedAt = System.currentTimeMillis()
                )
                // Puts the task first in the list and replaces any entry with the same id.
                synchronized(stateLock) { _tasks.value = listOf(task) + _tasks.value.filterNot { it.id == task.id } }
                // Saves before starting, so the QUEUED status is stored even if the process dies
                // before the job runs.
                persist()
                start(task.id)
                DownloadRequestResult.STARTED
            }
        }
    }

    suspend fun pause(ids: Collection<String>) {
        withContext(ioDispatcher) {
            ready.await()
            commands.withLock {
                // Removing the ids keeps resumeInterrupted from restarting downloads the user has
                // paused.
                synchronized(stateLock) { interruptedIds.removeAll(ids.toSet()) }
                val paused = _tasks.value.filter { it.id in ids && it.isActive }
                // Stopping joins the jobs first, so no transfer can overwrite the PAUSED status or
                // the part length read below.
                stop(paused.map { it.id })
                val pausedIds = paused.map { it.id }.toHashSet()
                synchronized(stateLock) {
                    _tasks.value = _tasks.value.map {
                        // A transfer that renamed its file before being stopped stays COMPLETED.
                        if (it.id in pausedIds && it.status != DownloadStatus.COMPLETED) {
                            it.copy(status = DownloadStatus.PAUSED, bytesDone = partFor(it.id).length(), message = "")
                        } else it
                    }
                }
                persist()
            }
        }
    }

    suspend fun resume(id: String) {
        withContext(ioDispatcher) {
            ready.await()
            commands.withLock {
                val task = _tasks.value.firstOrNull { it.id == id } ?: return@withLock
                // Ids that are unknown, active or completed are ignored. Paused and failed tasks
                // are queued again.
                if (!task.isActive && task.status != DownloadStatus.COMPLETED) {
                    synchronized(stateLock) { _tasks.value = _tasks.value.map { if (it.id == id) it.copy(status = DownloadStatus.QUEUED, message = "") else it } }
                    persist()
                    start(id)
                }
            }
        }
    }

    suspend fun remove(ids: Collection<String>) {
        withContext(ioDispatcher) {
            ready.await()
            commands.withLock {
                synchronized(stateLock) { interruptedIds.removeAll(ids.toSet()) }
                // Jobs are stopped before files are deleted, so nothing is still writing the part
                // file.
                stop(ids)
                val removed = _tasks.value.filter { it.id in ids }
                val deleteFailed = removed.filter { task ->
                    listOf(task.fileFor(), partFor(task.id)).distinct().any { it.exists() && !it.delete() }
                }.map { it.id }.toHashSet()
                // Tasks whose files could not be deleted stay listed as failed
                synchronized(stateLock) {
                    _tasks.value = _tasks.value.mapNotNull { task ->
                        when {
                            task.id !in ids -> task
                            // A task whose final or part file could not be deleted stays in the
                            // list as FAILED with a message, so removal can be tried again.
                            // distinct avoids checking the part file twice when fileName is blank.
                            task.id in deleteFailed -> task.copy(status = DownloadStatus.FAILED, message = "文件删除失败，请重试")
                            else -> null
                        }
                    }
                }
                persist()
            }
        }
    }

    /**
     * Returns the newest completed download with a non-empty file as a file URI string. A null
     * quality matches any quality.
     */
    suspend fun completedFilePath(track: PlayableTrack, quality: AudioQuality?): String? = withContext(ioDispatcher) {
        ready.await()
        _tasks.value.asSequence()
            .filter {
                it.track.songMid == track.songMid &&
                    it.status == DownloadStatus.COMPLETED &&
                    (quality == null || it.quality == quality)
            }
            .sortedByDescending { it.completedAt }
            .map { it.fileFor() }
            .firstOrNull { it.isFile && it.length() > 0L }
            ?.toURI()
            ?.toString()
    }

    private suspend fun stop(ids: Collection<String>) {
        // Removing the Runs under stateLock comes first, so later update calls and the completion
        // rename see a different Run and skip their writes.
        val running = synchronized(stateLock) { ids.mapNotNull { runs.remove(it) } }
        running.forEach { it.job.cancel() }
        // Disconnecting closes the connection, which can end a blocking read that coroutine
        // cancellation alone cannot reach. The join then waits for each job's finally blocks.
        running.forEach { runCatching { it.connection?.disconnect() } }
        running.forEach { it.job.cancelAndJoin() }
    }

    private fun start(id: String) {
        val run = Run()
        // The job is lazy so that run.job is set and the Run is registered in runs before
        // transfer's first update checks runs[id].
        run.job = scope.launch(ioDispatcher, start = CoroutineStart.LAZY) {
            try {
                slots.withPermit { transfer(id, run) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so the persist call below runs only after normal
                // completion or a failure.
                throw e
            } catch (e: Exception) {
                // Any other error marks the task failed, but only if this Run is still registered.
                update(id, run) { it.failedStart() }
            } finally {
                // Unregisters only its own Run, because a newer start may already have replaced
                // it.
                synchronized(stateLock) { if (runs[id] === run) runs.remove(id) }
            }
            persist()
        }
        synchronized(stateLock) { runs[id] = run }
        run.job.start()
    }

    private suspend fun transfer(id: String, run: Run) {
        // Returns quietly if the task was removed before the job got a permit.
        val requestedTask = _tasks.value.firstOrNull { it.id == id } ?: return
        update(id, run) {
            it.copy(
                status = DownloadStatus.DOWNLOADING,
                message = ""
            )
        }
        val requestedUrl = resolveUrl(requestedTask.track, requestedTask.quality)
        // resolveUrl suspends, so the job checks for cancellation before it touches files.
        currentCoroutineContext().ensureActive()
        if (requestedUrl.isNullOrBlank()) {
            update(id, run) { it.copy(status = DownloadStatus.FAILED, message = "暂时无法下载，点击重试") }
            return
        }
        folder.mkdirs()
        val file = partFor(id)
        // A partial file from another source can only be kept when it can be validated
        if (requestedTask.sourceUrl != requestedUrl && requestedTask.validator.isNullOrBlank()) file.delete()
        // A second attempt happens only after a 416 on the first attempt. A 416 on the second
        // attempt fails with HTTP 416.
        repeat(2) { attempt ->
            currentCoroutineContext().ensureActive()
            // The start offset is the current part length, which is 0 again after a 416 deletion.
            val requestedStart = file.length()
            val connection = (URL(requestedUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Referer", "https://y.qq.com/")
                setRequestProperty("Accept-Encoding", "identity")
                if (requestedStart > 0L) {
                    setRequestProperty("Range", "bytes=$requestedStart-")
                    if (!requestedTask.validator.isNullOrBlank()) setRequestProperty("If-Range", requestedTask.validator)
                }
            }
            run.connection = connection
            try {
                currentCoroutineContext().ensureActive()
                // Reading responseCode sends the request and waits for the reply.
                val code = connection.responseCode
                // Range not satisfiable: drop the partial file and retry once from scratch
                if (code == 416 && attempt == 0) {
                    file.delete()
                    return@repeat
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) throw java.io.IOException("HTTP $code")
                val mime = connection.contentType.orEmpty().lowercase()
                if ("html" in mime || "json" in mime || mime.startsWith("text/")) throw java.io.IOException("Not audio")
                // If a 200 reply comes back, for example after If-Range failed, the file is
                // rewritten from byte 0 instead of being appended to.
                val appended = code == HttpURLConnection.HTTP_PARTIAL && requestedStart > 0L
                val contentRange = connection.getHeaderField("Content-Range")
                val rangeMatch = contentRange?.let { Regex("""bytes (\d+)-(\d+)/(\d+|\*)""").matchEntire(it.trim()) }
                val rangeStart = rangeMatch?.groupValues?.get(1)?.toLongOrNull()
                // A 206 reply must start at the requested offset. With a 5000-byte part file, the
                // header bytes 5000-9999/10000 is accepted.
                if (code == HttpURLConnection.HTTP_PARTIAL && (rangeMatch == null || rangeStart != requestedStart)) {
                    throw java.io.IOException("Invalid range")
                }
                val start = if (appended) requestedStart else 0L
                val length = connection.getHeaderFieldLong("Content-Length", -1L)
                // bytes 5000-9999/10000 gives a total of 10000. A 200 reply with Content-Length
                // 8000 gives 8000. A total of * falls back to start plus Content-Length, or -1
                // when the length is unknown.
                val total = rangeMatch?.groupValues?.get(3)?.toLongOrNull() ?: if (length > 0L) start + length else -1L
                // Weak ETags are skipped, and Last-Modified or an empty string is used instead.
                val validator = connection.getHeaderField("ETag")?.takeIf { !it.startsWith("W/") } ?: connection.getHeaderField("Last-Modified").orEmpty()
                update(id, run) { it.copy(sourceUrl = requestedUrl, validator = validator, bytesDone = start, bytesTotal = total) }
                // The validator and URL are saved before the body arrives, so a later restart can
                // resume with If-Range.
                persist()
                var downloaded = start
                var reported = start
                var reportedAt = 0L
                connection.inputStream.use { input -> outputStream(file, appended).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        currentCoroutineContext().ensureActive()
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        val now = System.nanoTime()
                        // Progress is reported at most every 400 ms, and the first report has
                        // speed 0. For example, 655360 bytes in 0.4 s gives 1,638,400 bytes per
                        // second.
                        if (now - reportedAt >= 400_000_000) {
                            val speed = if (reportedAt == 0L) 0L else ((downloaded - reported) * 1e9 / (now - reportedAt)).toLong()
                            reported = downloaded
                            reportedAt = now
                            update(id, run) { it.copy(bytesDone = downloaded, bytesPerSecond = speed) }
                        }
                    }
                } }
                currentCoroutineContext().ensureActive()
                // Fails if nothing arrived or the byte count differs from a known total.
                if (downloaded <= 0L || (total > 0L && downloaded != total)) throw java.io.IOException("Incomplete download")
                // The extension comes from the MIME type, then from the URL path suffix if that
                // suffix is a known audio type, and otherwise defaults to mp3.
                val extension = when {
                    "flac" in mime -> "flac"
                    "mp4" in mime || "m4a" in mime -> "m4a"
                    "ogg" in mime -> "ogg"
                    "aac" in mime -> "aac"
                    else -> URL(requestedUrl).path.substringAfterLast('.').lowercase()
                        .takeIf { it in setOf("mp3", "m4a", "flac", "ogg", "opus", "wav", "aac") } ?: "mp3"
                }
                val final = File(folder, "$id.$extension")
                synchronized(stateLock) {
                    // The rename and the COMPLETED write happen under the same lock stop uses. A
                    // stopped job therefore returns here and leaves its part file in place.
                    if (runs[id] !== run) return
                    if (!file.renameTo(final)) throw java.io.IOException("Cannot save file")
                    _tasks.value = _tasks.value.map { it.takeIf { task -> task.id == id }?.copy(status = DownloadStatus.COMPLETED, bytesDone = downloaded, bytesTotal = downloaded, fileName = final.name, completedAt = System.currentTimeMillis()) ?: it }
                }
                return
            } finally {
                // Each attempt's connection is closed here, and clearing run.connection stops stop
                // from disconnecting a connection that is already finished.
                connection.disconnect()
                run.connection = null
            }
        }
        throw java.io.IOException("Invalid range")
    }

    private fun update(id: String, run: Run, change: (DownloadTask) -> DownloadTask) = synchronized(stateLock) {
        // Writes from a stopped or replaced Run are dropped.
        if (runs[id] !== run) return@synchronized
        _tasks.value = _tasks.value.map { if (it.id == id) change(it) else it }
    }

    /**
     * Serializes saves and reads the list inside the lock, so saves are never interleaved.
     */
    private fun persist() = synchronized(persistenceLock) {
        save(_tasks.value)
    }

    private fun partFor(id: String) = File(folder, "$id.part")

    /**
     * A blank fileName means the download is unfinished, so the part file stands in for it.
     */
    private fun DownloadTask.fileFor() = if (fileName.isNullOrBlank()) partFor(id) else File(folder, fileName)

    private fun outputStream(file: File, append: Boolean) = FileOutputStream(file, append)

    private class Run {
        lateinit var job: Job
        @Volatile
        var connection: HttpURLConnection? = null
    }

    private companion object {
        const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36 Edg/126.0.0.0"
    }
}
