/*
 * Attaches a suppressed exception either directly with Throwable.addSuppressed or through the
 * reflective base helper, choosing by an SDK level read once by reflection.
 */
package app.compat

import app.util.SuppressionHelper

open class SdkSuppressionHelper : SuppressionHelper() {

    private object SdkVersion {

        // SDK level read by reflection; null when unavailable or not positive
        val sdkInt: Int? = run {
            val sdkInt = runCatching { Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int }.getOrNull()
            if (sdkInt != null && sdkInt > 0) sdkInt else null
        }
    }

    private fun isSdkAtLeast(minSdk: Int): Boolean {
        val mSdkInt = SdkVersion.sdkInt
        // An unreadable level counts as new enough, so with no Build class the direct call is
        // used.
        return mSdkInt == null || mSdkInt >= minSdk
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }
}
