/*
 * One shared single-thread executor, so storage jobs run in submission order.
 */
package app.renrozo

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object StorageQueue {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
}
