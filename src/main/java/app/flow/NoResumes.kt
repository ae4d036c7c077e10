/*
 * One shared zero-length array for slots with nothing to resume.
 */
package app.flow

import kotlin.coroutines.Continuation

internal object NoResumes {
    @JvmField
    val EMPTY_RESUMES: Array<Continuation<Unit>?> = arrayOfNulls(0)
}
