package services

import timber.log.Timber

/**
 * Process-wide registry of services, keyed by their class.
 */
class ServiceLocator private constructor() {
    val services: MutableMap<Class<*>, Any> = HashMap()

    fun onRegistered() {
        Timber.d("Services registered: %s", services.keys)
    }

    fun onStarted() {
        Timber.d("Services started")
    }

    companion object {
        val instance = ServiceLocator()
    }
}
