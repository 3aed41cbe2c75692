/*
 * Keeps course folders under filesDir/courses. These are a bundled seed copy restored from the
 * seed.zip asset and downloaded release folders named by the SHA-256 of their archive. An
 * AtomicFile called "active" records which folder is current. Construction repairs the seed if
 * needed, loads the folder the pointer names or falls back to the seed, and promotes the bundled
 * seed once per bundled version. update fetches a manifest and a zip, verifies them, extracts into
 * a staging folder, renames it into place and only then moves the pointer. Construction, cleanup
 * and update all hold the same companion lock.
 */
package app.renrozo

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONObject

class ContentStore(
    context: Context,
    private val fetch: ((URI, Int) -> ByteArray)? = null,
) {
    private val context = context.applicationContext
    private val root = File(context.filesDir, "courses").apply { mkdirs() }
    /**
     * Holds only the name of the active folder; it is written by activate and read during init.
     */
    private val pointer = AtomicFile(File(root, "active"))

    @Volatile
    lateinit var course: Course
        private set

    companion object {
        private val processLock = Any()

        @Volatile
        private var instance: ContentStore? = null

        fun get(
            context: Context,
            fetch: ((URI, Int) -> ByteArray)? = null,
        ): ContentStore = synchronized(processLock) {
            val existing = instance
            // Reuses the instance only for the same application context; when it is reused, the
            // fetch argument of this call is ignored.
            if (existing != null && existing.context === context.applicationContext) {
                existing
            } else {
                ContentStore(context.applicationContext, fetch).also { instance = it }
            }
        }

        /**
         * Accepts only https with a host and no user info, query or fragment.
         */
        fun validateUrl(value: String): URI {
            val trimmed = value.trim()
            val raw = URI(trimmed)
            require(
                raw.scheme == "https" && !raw.host.isNullOrBlank() &&
                    raw.userInfo == null && raw.fragment == null && raw.query == null
            ) { "Укажи HTTPS-адрес папки с уроками" }
            return URI("${raw.toString().trimEnd('/')}/")
        }

        fun extract(input: InputStream, dir: File) {
            val names = linkedSetOf<String>()
            var total = 0L
            ZipInputStream(input).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name
                    // Only catalog.json or audio/<64 hex>.mp3|m4a are allowed, so no entry can
                    // name a path outside dir.
                    require(
                        !entry.isDirectory && (
                            name == "catalog.json" ||
                                name.matches(Regex("audio/[a-f0-9]{64}\\.(mp3|m4a)"))
                            )
                    ) { "Некорректный файл в курсе" }
                    // Rejects duplicate entries and archives with more than 10,000 files.
                    require(names.add(name) && names.size <= 10_000)
                    val target = File(dir, name)
                    target.parentFile!!.mkdirs()
                    var written = 0L
                    target.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = zip.read(buffer)
                            if (read < 0) break
                            written += read
                            total += read
                            // Checked before the chunk is written, so no file exceeds 20 MB and
                            // the archive never expands beyond 150 MB in total.
                            require(written <= 20_000_000 && total <= 150_000_000) {
                                "Курс слишком большой"
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                    // Audio files are named after the SHA-256 of their contents.
                    if (name.startsWith("audio/")) {
                        require(sha(target.readBytes()) == target.name.substringBefore('.')) {
                            "Повреждён звук"
                        }
                    }
                }
            }
            require("catalog.json" in names)
        }

        /**
         * Lowercase hex, 64 characters, the same form the name and revision regexes expect.
         */
        fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }

    private fun activate(name: String) {
        // AtomicFile writes a new copy and swaps it in; failWrite leaves the previous pointer
        // intact.
        val output = pointer.startWrite()
        try {
            output.write(name.toByteArray())
            pointer.finishWrite(output)
        } catch (e: Exception) {
            pointer.failWrite(output)
            throw e
        }
    }

    /**
     * Throws when catalog.json is missing or is not a JSON object; callers use this as their
     * validity test.
     */
    private fun read(dir: File) = Course(dir, JSONObject(File(dir, "catalog.json").readText()))

    init {
        synchronized(processLock) {
        val seed = File(root, "seed-v4")
        try {
            read(seed)
        } catch (e: Exception) {
            // Restore the bundled course from the APK assets.
            val staging = File(root, "staging-seed-${UUID.randomUUID()}").apply { mkdirs() }
            try {
                context.assets.open("seed.zip").use { extract(it, staging) }
                read(staging)
                seed.deleteRecursively()
                check(staging.renameTo(seed)) { "Не удалось восстановить начальный курс" }
            } finally {
                // After a successful rename, staging no longer exists. After a failure, this
                // removes the partial files.
                staging.deleteRecursively()
            }
        }
        course = try {
            val name = pointer.openRead().use { it.readBytes().decodeToString() }
            // The name must match a known folder pattern, so a damaged pointer cannot point
            // outside root.
            require(name.matches(Regex("seed-v[0-9]{1,8}")) || name.matches(Regex("release-[a-f0-9]{64}")))
            read(File(root, name))
        } catch (e: Exception) {
            // Any failure (no pointer, bad name, unreadable folder) falls back to the seed and
            // rewrites the pointer.
            read(seed).also { activate("seed-v4") }
        }
        // Once per bundled version, switch to the bundled course if it is newer or a seed is active.
        val prefs = context.getSharedPreferences("bundled-course", Context.MODE_PRIVATE)
        // Example: the stored value is 0, the active release has schema_version 1 and the seed has
        // 2, so the seed becomes active and 4 is stored, which stops this from running again.
        if (prefs.getInt("version", 0) < 4) {
            val bundled = read(seed)
            if (
                bundled.json.getInt("schema_version") > course.json.getInt("schema_version") ||
                course.folder.name.startsWith("seed-")
            ) {
                activate("seed-v4")
                course = bundled
            }
            // commit writes synchronously, so the flag is on disk before init returns.
            prefs.edit().putInt("version", 4).commit()
        }
        }
    }

    fun cleanup(pinned: String?): Unit = synchronized(processLock) {
        // The active, pinned and seed folders are never deleted; pinned may be null.
        val keep = setOf(course.folder.name, pinned, "seed-v4")
        root.listFiles().orEmpty()
            .filter { it.name.startsWith("release-") && it.name !in keep }
            .sortedByDescending { it.lastModified() }
            .drop(2)
            .forEach { it.deleteRecursively() }
        // Staging folders are leftovers from interrupted extractions. The lock ensures this
        // process has no extraction in progress.
        root.listFiles().orEmpty().filter { it.name.startsWith("staging-") }
            .forEach { it.deleteRecursively() }
    }

    private fun download(uri: URI, limit: Int): ByteArray {
        fetch?.let { return it(uri, limit).also { bytes -> require(bytes.size <= limit) } }
        val connection = uri.toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        // Redirects are not followed, so only the validated URL is fetched.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        return try {
            require(connection.responseCode == 200) { "Сервер ответил ${connection.responseCode}" }
            // An unknown length (-1) passes here; the streaming check below still enforces the
            // limit.
            require(connection.contentLengthLong <= limit)
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    require(output.size() + read <= limit) { "Файл слишком большой" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns false when that revision is already active and true after switching. Any failed
     * check throws and leaves the current course unchanged.
     */
    fun update(address: String): Boolean = synchronized(processLock) {
        val base = validateUrl(address)
        val manifest = JSONObject(
            download(base.resolve("manifest.json"), 64_000).decodeToString()
        )
        require(
            manifest.get("schema_version") == 1 &&
                manifest.get("min_app_version") is Int &&
                manifest.getInt("min_app_version") in 1..BuildConfig.VERSION_CODE
        ) { "Для курса нужна новая версия APK" }
        require(
            (manifest.get("bytes") is Int || manifest.get("bytes") is Long) &&
                manifest.getLong("bytes") in 1..40_000_000
        )
        val revision = manifest.getString("sha256")
        require(
            revision.matches(Regex("[a-f0-9]{64}")) &&
                manifest.getString("revision") == revision
        )
        val bundle = manifest.getString("bundle")
        require(bundle == "course-$revision.zip")
        val target = "release-$revision"
        if (course.folder.name == target) return false
        val archive = base.resolve(bundle)
        // The archive is downloaded only after the manifest passes its checks and names a revision
        // that differs from the active one.
        val bytes = download(archive, 40_000_000)
        // Size and hash are compared against the manifest before anything is extracted.
        require(bytes.size.toLong() == manifest.getLong("bytes") && sha(bytes) == revision) {
            "Не удалось проверить целостность курса"
        }
        val staging = File(root, "staging-${UUID.randomUUID()}").apply { mkdirs() }
        try {
            extract(bytes.inputStream(), staging)
            read(staging)
            val release = File(root, target)
            // An existing folder for the same revision is reused, and the fresh copy is discarded.
            if (!release.exists()) {
                require(staging.renameTo(release))
            } else {
                staging.deleteRecursively()
            }
            val updated = read(release)
            // While the current course is marked preview, an older-schema release is kept on disk
            // but not activated.
            require(!course.json.optBoolean("preview") || updated.json.getInt("schema_version") >= 2) {
                "На сервере пока прежний курс. Предварительные уроки сохранены."
            }
            // The pointer is written before the in-memory swap, so a failed write leaves the
            // current course unchanged.
            activate(target)
            course = updated
            return true
        } finally {
            staging.deleteRecursively()
        }
    }
}
