// Stand-in for Google Play services' tasks: a task that is already done, with its result.
package com.google.android.gms.tasks

class Task<TResult>(val result: TResult)

/** Work that runs on a finished task. */
interface Continuation<TResult, TContinuationResult> {
    fun then(task: Task<TResult>): TContinuationResult
}
