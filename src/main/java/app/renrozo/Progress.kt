/*
 * Keeps learner progress in SQLite: attempts holds every answer, mistakes tracks wrong card-mode
 * pairs until review successes clear them, completed lists finished lessons, and active_session
 * holds one unfinished session. record writes attempts and mistakes in one transaction, the query
 * methods read them back, and export, validateBackup and restoreBackup move the three progress
 * tables to and from JSON. Before a version 1 file is upgraded, init flushes its journal and keeps
 * a one-time copy.
 */
package app.renrozo

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Progress(context: Context) : SQLiteOpenHelper(context, "progress.db", null, 2) {
    init {
        val source = context.getDatabasePath("progress.db")
        // The lock is shared by all instances, so two helpers created at once do not checkpoint or
        // copy the file together; files at any version other than 1 are only opened and closed.
        if (source.isFile) synchronized(migrationLock) {
            val legacy = SQLiteDatabase.openDatabase(source.path, null, SQLiteDatabase.OPEN_READWRITE)
            val preV2 = legacy.version == 1
            try {
                // Перед копированием базы версии 1 журнал WAL сбрасывается в основной файл.
                if (preV2) require(legacy.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)
                    .use { it.moveToFirst() && it.getInt(0) == 0 }) { "Не удалось согласовать резервную копию" }
            } finally { legacy.close() }
            if (preV2) {
                val file = File(context.noBackupFilesDir, "progress-before-v2.sqlite")
                // The copy is made only if absent, so the first pre-upgrade copy is never
                // overwritten.
                if (!file.exists()) source.copyTo(file)
            }
        }
    }
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE attempts(id TEXT PRIMARY KEY,lesson TEXT,module TEXT,card TEXT,mode TEXT,answer TEXT,correct INTEGER,review INTEGER,assisted INTEGER,created INTEGER)")
        db.execSQL("CREATE TABLE mistakes(card TEXT,mode TEXT,module TEXT,successes INTEGER DEFAULT 0,PRIMARY KEY(card,mode))")
        db.execSQL("CREATE TABLE completed(lesson TEXT PRIMARY KEY,created INTEGER)")
        createSession(db)
    }
    private fun createSession(db: SQLiteDatabase) = db.execSQL("CREATE TABLE IF NOT EXISTS active_session(id INTEGER PRIMARY KEY CHECK(id=1), snapshot TEXT NOT NULL, state TEXT NOT NULL)")
    /**
     * Upgrading from version 1 only adds active_session and leaves the progress tables untouched.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) { if (old < 2) createSession(db) }
    /**
     * Commits only if action returns normally; if it throws, every write made through
     * writableDatabase inside it is rolled back.
     */
    fun transaction(action: () -> Unit) { val db = writableDatabase; db.beginTransaction(); try { action(); db.setTransactionSuccessful() } finally { db.endTransaction() } }
    /**
     * A non-null snapshot replaces the single row, which the CHECK pins to id 1; a null snapshot
     * only updates state and changes nothing if no row exists yet.
     */
    fun saveSession(snapshot: String?, state: String) {
        if (snapshot != null) writableDatabase.execSQL("INSERT OR REPLACE INTO active_session VALUES(1,?,?)", arrayOf(snapshot, state))
        else writableDatabase.execSQL("UPDATE active_session SET state=? WHERE id=1", arrayOf(state))
    }
    /**
     * State keys are laid over the snapshot, so snapshot {a:1,b:2} with state {b:3} yields
     * {a:1,b:3}; no stored row gives null.
     */
    fun session(): JSONObject? = readableDatabase.rawQuery("SELECT snapshot,state FROM active_session WHERE id=1", null).use { if (!it.moveToFirst()) null else JSONObject(it.getString(0)).also { s -> JSONObject(it.getString(1)).keys().forEach { k -> s.put(k, JSONObject(it.getString(1)).get(k)) } } }
    fun clearSession() { writableDatabase.delete("active_session", null, null) }
    // Неоконченная сессия в копию не входит.
    fun backup(): String = JSONObject(export()).put("format", "renrozo-android-backup").put("schema_version", 1).put("unfinished_session_included", false).toString(2)
    /**
     * Fails through require or a JSON exception at the first bad value and returns the parsed root
     * otherwise; rows must have exactly their table's columns, numbers must be whole and
     * non-negative, flags 0 or 1, and strings at most 1,000 characters and non-blank, except
     * answer.
     */
    fun validateBackup(text: String): JSONObject {
        require(text.toByteArray().size <= 20_000_000) { "Копия слишком большая" }; val root = JSONObject(text)
        require(root["format"] == "renrozo-android-backup" && root["schema_version"] == 1 && root["unfinished_session_included"] == false)
        val tables = mapOf("attempts" to listOf("id","lesson","module","card","mode","answer","correct","review","assisted","created"), "mistakes" to listOf("card","mode","module","successes"), "completed" to listOf("lesson","created"))
        val numbers = setOf("correct","review","assisted","created","successes")
        tables.forEach { (table, columns) ->
            val rows = root.getJSONArray(table); require(rows.length() <= 100_000); val keys = mutableSetOf<List<String>>()
            rows.objects().forEach { row ->
                require(row.keys().asSequence().toSet() == columns.toSet())
                columns.forEach { key -> val value = row.get(key)
                    if (key in numbers) { require(value is Int || value is Long); val number = (value as Number).toLong(); require(number >= 0); if (key in setOf("correct","review","assisted")) require(number in 0..1) }
                    else require(value is String && value.length <= 1_000 && (key == "answer" || value.isNotBlank())) }
                if ("mode" in columns) require(row.getString("mode") in authoredModes)
                // Duplicate primary keys are rejected here (id, card plus mode, lesson), so the
                // inserts in restoreBackup cannot conflict.
                require(keys.add(when (table) { "attempts" -> listOf(row.getString("id")); "mistakes" -> listOf(row.getString("card"), row.getString("mode")); else -> listOf(row.getString("lesson")) })) { "Повторяющийся идентификатор" }
            }
        }
        return root
    }
    /**
     * Everything is validated first; the three tables are then emptied, refilled and the session
     * cleared in one transaction, so a failed insert or afterTable call keeps the old data.
     */
    fun restoreBackup(text: String, afterTable: (() -> Unit)? = null) {
        val root = validateBackup(text)
        transaction { listOf("attempts", "mistakes", "completed").forEach { table -> writableDatabase.delete(table, null, null); root.getJSONArray(table).objects().forEach { row -> val values = ContentValues(); row.keys().forEach { key -> row.get(key).let { value -> if (value is Number) values.put(key, value.toLong()) else values.put(key, value as String) } }; writableDatabase.insertOrThrow(table, null, values) }; afterTable?.invoke() }; clearSession() }
    }

    // Для уже записанной попытки возвращает сохранённый результат и счётчики не меняет.
    fun record(q: Question, value: String, lesson: String, module: String, review: Boolean, assisted: Boolean): Boolean {
        require(!q.instructional)
        val ok = q.accepts(value)
        // The lookup and the writes share one transaction, so a repeated question id neither adds
        // a row nor changes mistakes.
        val db = writableDatabase; db.beginTransaction()
        try {
            db.rawQuery("SELECT correct FROM attempts WHERE id=?", arrayOf(q.id)).use { if (it.moveToFirst()) { db.setTransactionSuccessful(); return it.getInt(0) == 1 } }
            db.execSQL("INSERT INTO attempts VALUES(?,?,?,?,?,?,?,?,?,?)", arrayOf(q.id, lesson, module, q.cardId, q.mode, value, if (ok) 1 else 0, if (review) 1 else 0, if (assisted) 1 else 0, System.currentTimeMillis()))
            // A wrong answer resets the pair to 0 successes; only a correct, unassisted review
            // answer counts up, so wrong then two such reviews reach 2 and leave pending.
            if (!ok) db.execSQL("INSERT OR REPLACE INTO mistakes(card,mode,module,successes) VALUES(?,?,?,0)", arrayOf(q.cardId, q.mode, module))
            else if (review && !assisted) db.execSQL("UPDATE mistakes SET successes=successes+1 WHERE card=? AND mode=?", arrayOf(q.cardId, q.mode))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return ok
    }
    fun pending(module: String): Set<Pair<String, String>> = readableDatabase.rawQuery("SELECT card,mode FROM mistakes WHERE module=? AND successes<2", arrayOf(module)).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) } }
    fun completed(): Set<String> = readableDatabase.rawQuery("SELECT lesson FROM completed", null).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }
    fun complete(lesson: String) { writableDatabase.execSQL("INSERT OR REPLACE INTO completed VALUES(?,?)", arrayOf(lesson, System.currentTimeMillis())) }
    /**
     * Returns (attempt count, correct count); coalesce turns an empty table into (0, 0).
     */
    fun totals(): Pair<Int, Int> = readableDatabase.rawQuery("SELECT count(*),coalesce(sum(correct),0) FROM attempts", null).use { it.moveToFirst(); it.getInt(0) to it.getInt(1) }
    /**
     * One line per recorded mode, e.g. 3 correct of 5 with 1 assisted.
     */
    fun skills(): List<String> = readableDatabase.rawQuery("SELECT mode,count(*),sum(correct),sum(assisted) FROM attempts GROUP BY mode", null).use { c -> buildList { while (c.moveToNext()) add("${modeName(c.getString(0))}: ${c.getInt(2)} из ${c.getInt(1)} · с подсказкой ${c.getInt(3)}") } }

    // Выгружает все таблицы прогресса в JSON; на нём же строится резервная копия.
    fun export(): String { val root = JSONObject().put("schema_version", 1).put("exported_at", System.currentTimeMillis())
        listOf("attempts", "mistakes", "completed").forEach { table -> val rows = JSONArray()
            // Integer columns are written as numbers and all others as strings, the two types
            // validateBackup accepts.
            readableDatabase.rawQuery("SELECT * FROM $table", null).use { c -> while (c.moveToNext()) { val row = JSONObject(); for (i in 0 until c.columnCount) row.put(c.getColumnName(i), if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) c.getLong(i) else c.getString(i)); rows.put(row) } }
            root.put(table, rows) }
        return root.toString(2) }
    companion object { private val migrationLock = Any() }
}
