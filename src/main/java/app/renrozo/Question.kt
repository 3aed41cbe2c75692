/*
 * Models one exercise question and converts it to and from org.json objects. json() writes every
 * field under its property name, and from() reads them back, applying the same defaults as the
 * constructor to optional keys, so a round trip keeps the values.
 */
package app.renrozo

import org.json.JSONArray
import org.json.JSONObject

data class Question(
    val id: String,
    val cardId: String,
    val mode: String,
    val prompt: String,
    val answer: String,
    val choices: List<String>,
    val support: String,
    val keyboard: List<String>,
    val solution: String,
    val accepted: List<String> = emptyList(),
    val audioId: String = cardId,
    val passage: String = "",
    val audioRequired: Boolean = mode == "listening",
    val tokens: List<String> = emptyList(),
    val hintText: String = ""
) {
    val instructional: Boolean get() = mode == "explanation"
    /**
     * The answer is always checked along with the accepted alternatives, each compared after
     * normalizing both sides.
     */
    fun accepts(value: String) = (accepted + answer).any { Exercises.normalize(it) == Exercises.normalize(value) }
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("cardId", cardId)
        .put("mode", mode)
        .put("prompt", prompt)
        .put("answer", answer)
        .put("choices", JSONArray(choices))
        .put("support", support)
        .put("keyboard", JSONArray(keyboard))
        .put("solution", solution)
        .put("accepted", JSONArray(accepted))
        .put("audioId", audioId)
        .put("passage", passage)
        .put("audioRequired", audioRequired)
        .put("tokens", JSONArray(tokens))
        .put("hintText", hintText)

    companion object {
        // Core keys such as id, choices and keyboard are read with get methods, so a missing one
        // throws JSONException.
        fun from(j: JSONObject) = Question(
            j.getString("id"), j.getString("cardId"), j.getString("mode"), j.getString("prompt"),
            j.getString("answer"), j.getJSONArray("choices").strings(), j.getString("support"),
            j.getJSONArray("keyboard").strings(), j.getString("solution"),
            j.optJSONArray("accepted")?.strings().orEmpty(),
            j.optString("audioId", j.getString("cardId")),
            j.optString("passage"),
            j.optBoolean("audioRequired", j.getString("mode") == "listening"),
            j.optJSONArray("tokens")?.strings().orEmpty(),
            j.optString("hintText")
        )
    }
}
