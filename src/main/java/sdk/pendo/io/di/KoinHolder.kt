package sdk.pendo.io.di

import sdk.pendo.io.h5.Koin
import sdk.pendo.io.h5.KoinApplication
import sdk.pendo.io.t5.koinApplication

/**
 * Holds a Koin application private to the SDK, built once with all of its modules.
 */
object KoinHolder {

    /**
     * Built once, on first access to KoinHolder, as a standalone application rather than a
     * globally started one.
     */
    private val koinApplication: KoinApplication = koinApplication {
        modules(
            contextModule,
            storageModule,
            eventModule,
            serviceModule,
            repositoryModule,
            dataModule
        )
    }

    private val koin: Koin = koinApplication.koin

    fun getKoin(): Koin = koin
}
