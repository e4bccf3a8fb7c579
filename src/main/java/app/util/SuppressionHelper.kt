/*
 * Adds a suppressed exception by calling Throwable.addSuppressed through reflection. The method is
 * looked up once, when MethodCache is first used, and if it is missing the call does nothing.
 */
package app.util

import java.lang.reflect.Method
import kotlin.random.Random

open class SuppressionHelper {

    private object MethodCache {

        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { method ->
            method.name == "addSuppressed" && method.parameterTypes.singleOrNull() == Throwable::class.java
        }

        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { method ->
            method.name == "getSuppressed"
        }
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        MethodCache.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Returns the shared default generator, and subclasses may override this to supply another.
     */
    open fun createStrategy(): Random {
        return Random.Default
    }
}
