/*
 * Bundles progress data behind accessors that return the stored values unchanged.
 */
package app.renrozo

data class ProgressSummary(
    val completedIds: Set<String>,
    val pendingIds: Map<String, Set<Pair<String, String>>>,
    val counts: Pair<Int, Int>,
    val skillRows: List<String>
) {
    fun completed() = completedIds
    /**
     * An unknown module yields an empty set, not null.
     */
    fun pending(module: String) = pendingIds[module].orEmpty()
    fun totals() = counts
    fun skills() = skillRows
}
