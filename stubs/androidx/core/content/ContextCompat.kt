// Stand-in for androidx.core's ContextCompat (not served here): the framework's own check.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
