package com.almevia.prebidadapter

import kotlin.reflect.KClass

/**
 * Needs an accessible no-argument constructor. Returns null when the class is missing, cannot be
 * instantiated or the constructor is not accessible. Exceptions thrown by the constructor itself
 * are not caught.
 */
fun createInstance(className: String): Any? {
    return try {
        val clazz = Class.forName(className)
        clazz.newInstance()
    } catch (e: ClassNotFoundException) {
        // Handle if the class is not found
        null
    } catch (e: InstantiationException) {
        // Handle if the class cannot be instantiated
        null
    } catch (e: IllegalAccessException) {
        null
        // Handle if the constructor is not accessible
    }
}

inline fun <reified T : Any> createInstanceWithParameters(kClass: KClass<T>, vararg args: Any): T? {
    // Only the parameter count is matched, not the types. Returns null when no constructor takes
    // args.size parameters.
    val constructor = kClass.constructors.firstOrNull { it.parameters.size == args.size }
    return constructor?.call(*args)
}
