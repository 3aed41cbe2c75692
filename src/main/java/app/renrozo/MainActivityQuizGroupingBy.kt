/*
 * Groups strings by their own value, so grouping operations such as eachCount tally how often each
 * string occurs.
 */
package app.renrozo

import kotlin.collections.Grouping

class MainActivityQuizGroupingBy(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
