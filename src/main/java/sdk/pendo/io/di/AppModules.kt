/*
 * Defines six Koin modules, each binding one singleton type for the SDK's container. The Context,
 * EventTracker and CoreService bindings return instances owned elsewhere in the SDK.
 */
package sdk.pendo.io.di

import android.content.Context
import sdk.pendo.io.PendoInternal
import sdk.pendo.io.guide.ContextHolder
import sdk.pendo.io.o5.Module
import sdk.pendo.io.screendata.EventTracker
import sdk.pendo.io.services.CacheService
import sdk.pendo.io.services.CoreService
import sdk.pendo.io.services.DataService
import sdk.pendo.io.t5.module

val contextModule: Module = module {
    single<Context> {
        PendoInternal.getContext()
    }
}

val storageModule: Module = module {
    single {
        // get() pulls the Context bound in contextModule, so both modules must be loaded into the
        // same container.
        ContextHolder(get())
    }
}

val eventModule: Module = module {
    single<EventTracker> {
        PendoInternal.getEventTracker()
    }
}

val serviceModule: Module = module {
    single {
        CoreService.instance()
    }
}

val repositoryModule: Module = module {
    single {
        CacheService()
    }
}

val dataModule: Module = module {
    single {
        DataService()
    }
}
