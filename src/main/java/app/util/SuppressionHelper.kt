package app.util

import app.strategy.DefaultStrategy
import app.strategy.Strategy
import java.lang.reflect.Method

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

    open fun createStrategy(): Strategy {
        return DefaultStrategy()
    }
}
