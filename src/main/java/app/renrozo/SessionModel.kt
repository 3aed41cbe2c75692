/*
 * Holds the state of one lesson session for the screens and saves it through the shared storage
 * thread. Init opens Progress and ContentStore, moves any session kept in preferences into the
 * database, restores the saved session, builds the summary, and then posts ready or error. save
 * writes position and input, while answer and advanceInstruction record progress in the background
 * and return results on the main looper. answerInFlight blocks overlapping calls and saves while
 * such a job is pending.
 */
package app.renrozo

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class SessionModel(application: Application) : AndroidViewModel(application) {
    val ready = MutableLiveData<Boolean>()
    val error = MutableLiveData<String>()
    var page = "home"
    var sessionCourse: Course? = null
    lateinit var database: Progress
        private set
    lateinit var store: ContentStore
    var questions: List<Question> = emptyList()
    var lessonId = ""
    var moduleId = ""
    var reviewing = false
    var value = ""
    /**
     * Null means the current question has not been checked yet; otherwise it holds the last
     * result.
     */
    var checked: Boolean? = null
    var listened = false
    var assisted = false
    var score = 0
    var position = 0
    lateinit var summary: ProgressSummary
    var answerInFlight = false
        private set
    /**
     * Id of the first question in the last snapshot written, so save can skip rewriting an
     * unchanged question list.
     */
    private var savedQuestionId: String? = null

    init {
        // This job is queued at construction, so every later job on the same single-thread
        // executor sees database and store already set.
        StorageQueue.executor.execute {
            try {
                database = Progress(application)
                store = ContentStore.get(application)
                // Move a session kept in shared preferences into the database
                val preferences = application.getSharedPreferences("renrozo", Context.MODE_PRIVATE)
                val legacy = preferences.getString("session", null)
                // An existing database session wins over the preferences copy, and removing the
                // key afterwards makes the move happen once.
                if (database.session() == null && legacy != null) {
                    val stored = JSONObject(legacy)
                    database.saveSession(stored.toString(), "{}")
                    preferences.edit().remove("session").commit()
                }
                restore()
                refresh()
                // Passes the restored course folder, or null when nothing was restored.
                store.cleanup(sessionCourse?.folder?.name)
                ready.postValue(true)
            } catch (exception: Exception) {
                // On failure ready is never posted.
                error.postValue("Не удалось загрузить данные. Закрой и открой приложение.")
            }
        }
    }

    fun refresh() {
        val completed = database.completed()
        // Holds one entry per module id; a repeated id keeps the last value.
        val pending = store.course.modules.associate { it.id to database.pending(it.id) }
        summary = ProgressSummary(completed, pending, database.totals(), database.skills())
    }

    /**
     * A null checked is stored as JSONObject.NULL so restore can tell an unchecked question apart
     * from a wrong answer.
     */
    private fun state() = JSONObject()
        .put("position", position)
        .put("value", value)
        .put("listened", listened)
        .put("assisted", assisted)
        .put("checked", checked ?: JSONObject.NULL)
        .put("score", score)

    private fun snapshot() = JSONObject()
        .put("folder", sessionCourse!!.folder.name)
        .put("lesson", lessonId)
        .put("module", moduleId)
        .put("review", reviewing)
        .put("questions", JSONArray(questions.map { it.json() }))

    /**
     * If the list still starts with the same question id, null replaces the snapshot. For example,
     * the first save after q1 loads sends the snapshot plus state, and the next sends only state.
     * Saves are skipped while an answer job runs, because that job writes its own state.
     */
    fun save() {
        if (questions.isEmpty() || answerInFlight) return
        val questionId = questions.first().id
        val session = if (savedQuestionId != questionId) snapshot().toString() else null
        savedQuestionId = questionId
        // Serialized here on the calling thread, so the job writes values as of this call.
        val stateJSON = state().toString()
        StorageQueue.executor.execute {
            try {
                database.saveSession(session, stateJSON)
            } catch (exception: Exception) {
                error.postValue("Не удалось сохранить занятие")
            }
        }
    }

    fun clear() {
        questions = emptyList()
        sessionCourse = null
        // Resetting this makes the next save write a full snapshot.
        savedQuestionId = null
        StorageQueue.executor.execute { database.clearSession() }
    }

    fun advanceInstruction(done: () -> Unit) {
        if (answerInFlight) return
        require(questions[position].instructional)
        answerInFlight = true
        // With five questions, position 4 sets finish; a lesson is completed only then and only
        // outside review.
        val finish = position == questions.lastIndex
        val lesson = lessonId
        StorageQueue.executor.execute {
            try {
                if (finish && !reviewing) database.complete(lesson)
                refresh()
                Handler(Looper.getMainLooper()).post {
                    answerInFlight = false
                    done()
                }
            } catch (exception: Exception) {
                Handler(Looper.getMainLooper()).post {
                    answerInFlight = false
                    error.value = "Не удалось сохранить занятие"
                }
            }
        }
    }

    fun answer(done: (Boolean?) -> Unit) {
        if (answerInFlight) return
        answerInFlight = true
        val question = questions[position]
        require(!question.instructional)
        val response = value
        val lesson = lessonId
        val module = moduleId
        val review = reviewing
        val verifiedSupport = assisted || question.support.isNotEmpty()
        val complete = position == questions.lastIndex
        // Copies the current state, then overwrites checked and score. For example, previousScore
        // 3 with a correct result stores 4.
        val nextState = state()
        val previousScore = score
        StorageQueue.executor.execute {
            try {
                var result = false
                // Recording, completion and the state write share one transaction call.
                database.transaction {
                    result = database.record(question, response, lesson, module, review, verifiedSupport)
                    if (complete && !review) database.complete(lesson)
                    nextState.put("checked", result).put("score", previousScore + if (result) 1 else 0)
                    database.saveSession(null, nextState.toString())
                }
                refresh()
                Handler(Looper.getMainLooper()).post {
                    answerInFlight = false
                    // Results are applied only if the same question is still current, so a cleared
                    // or moved session drops them and done is not called.
                    if (questions.getOrNull(position)?.id == question.id) {
                        checked = result
                        score = nextState.getInt("score")
                        done(result)
                    }
                }
            } catch (exception: Exception) {
                Handler(Looper.getMainLooper()).post {
                    answerInFlight = false
                    // checked and score stay unchanged.
                    done(null)
                }
            }
        }
    }

    private fun restore() {
        try {
            val data = database.session() ?: return
            val folder = data.getString("folder")
            // Both patterns exclude path separators, so root stays directly under courses.
            require(folder.matches(Regex("seed-v[0-9]{1,8}")) || folder.matches(Regex("release-[a-f0-9]{64}")))
            val root = File(getApplication<Application>().filesDir, "courses/$folder")
            sessionCourse = Course(root, JSONObject(File(root, "catalog.json").readText()))
            questions = data.getJSONArray("questions").objects().map { Question.from(it) }
            position = data.getInt("position")
            // This also rejects an empty question list.
            require(position in questions.indices)
            lessonId = data.getString("lesson")
            moduleId = data.getString("module")
            reviewing = data.getBoolean("review")
            value = data.getString("value")
            listened = data.getBoolean("listened")
            assisted = data.getBoolean("assisted")
            checked = if (data.isNull("checked")) null else data.getBoolean("checked")
            score = data.getInt("score")
            savedQuestionId = questions.first().id
        } catch (exception: Exception) {
            questions = emptyList()
            sessionCourse = null
            database.clearSession()
        }
    }

    override fun onCleared() {
        // Queued behind pending saves, so they run before close; the guard covers an init that
        // failed before Progress was created.
        StorageQueue.executor.execute { if (::database.isInitialized) database.close() }
        super.onCleared()
    }
}
