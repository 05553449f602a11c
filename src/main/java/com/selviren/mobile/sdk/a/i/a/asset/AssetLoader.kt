package com.selviren.mobile.sdk.a.i.a.asset

import com.selviren.mobile.sdk.core.analytics.events.AnalyticsEvent
import com.selviren.mobile.sdk.component.CoroutineDispatchers
import com.selviren.mobile.sdk.core.di.SdkComponent
import com.selviren.mobile.sdk.core.di.logEvent
import com.selviren.mobile.sdk.core.di.newErrorEventBuilder
import com.selviren.mobile.sdk.core.di.newEventBuilder
import com.selviren.mobile.sdk.core.io.assets.network.AssetNetworkSource
import com.selviren.mobile.sdk.core.io.assets.persistence.AssetPersistenceSource
import com.selviren.mobile.sdk.core.io.assets.storage.AssetStorage
import com.selviren.mobile.sdk.core.logging.logError
import com.selviren.mobile.sdk.core.util.ComponentReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * This class can handle contents of an asset, on its network source, in a persisted version and cached variant.
 */
internal abstract class AssetLoader<T>(component: SdkComponent?) : SdkComponent, CoroutineScope {

    /**
     * Parent component of this asset loader
     */
    override var parentComponent: SdkComponent? by ComponentReference(component)

    private var job: Job = Job()

    /**
     * Coroutines started by this loader, such as the background store in saveAsset, run under this
     * job on the io dispatcher.
     */
    override val coroutineContext: CoroutineContext = CoroutineDispatchers.io() + job

    /**
     * The current top level asset file contents
     */
    var currentAsset: AssetHolder<T>? = null
        @Synchronized get
        /**
         * Runs onAssetChanged inside the same lock on every assignment, including null from
         * clearAsset or a failed load.
         */
        @Synchronized set(value) {
            field = value
            onAssetChanged(value)
        }

    /**
     * Called when the content of the [currentAsset] has loaded or changed
     */
    open fun onAssetChanged(asset: AssetHolder<T>?) = Unit

    /**
     * The data holder for content of the top level file in the asset
     */
    protected abstract var persistenceSource: AssetPersistenceSource<T>

    /**
     * The network source for content of the top level file in the asset
     */
    abstract var networkSource: AssetNetworkSource<T>

    /**
     * The asset store for content of the top level file in the asset
     */
    protected abstract var storage: AssetStorage<T>

    /**
     * The data holder for the meta information file of the asset
     */
    abstract var info: AssetInfo

    /**
     * The name of the asset, used when reporting a load failure
     */
    protected abstract fun getAssetName(): String

    /**
     * The analytics event sent when the asset is loaded from persistence
     */
    protected abstract fun getAnalyticsEvent(): AnalyticsEvent

    /**
     * Send a log event for the asset
     */
    private fun sendAnalyticsEvent() {
        getAnalyticsEvent().let { event -> logEvent(newEventBuilder(event)) }
    }

    /**
     * Loads the content of the asset, initiates the loading if data is not already loaded.
     */
    open fun loadAsset(forceReload: Boolean = false): T? = loadAssetData(forceReload)?.asset

    /**
     * Loads the content of the asset, initiates the loading if data is not already loaded
     *
     * @param forceReload if true, forces a new reading of the asset cache/fetches new asset from endpoint.
     * @return asset holder if asset was successfully loaded, null otherwise
     */
    @Suppress("ComplexMethod")
    fun loadAssetData(forceReload: Boolean = false): AssetHolder<T>? = try {
        // forceReload skips only the in-memory copy; the persisted cache is still read before the
        // stored asset.
        val cache = if (forceReload) null else currentAsset
        when {
            cache != null -> cache
            else -> {
                // Lookup order is memory, then persisted cache, then stored asset. Only the cached
                // path sends the analytics event.
                when (val cachedAsset = persistenceSource.getCachedAsset()) {
                    null -> {
                        // Load from stored asset if available and save it; otherwise the current asset becomes null
                        currentAsset = persistenceSource.getStoredAsset()?.also { storedAsset ->
                            saveAsset(storedAsset)
                        }
                        // If no stored asset exists, currentAsset is now null and onAssetChanged
                        // received null.
                        currentAsset
                    }
                    else -> {
                        // Load from cached asset
                        currentAsset = cachedAsset
                        sendAnalyticsEvent()
                        currentAsset
                    }
                }
            }
        }
    } catch (e: Throwable) {
        // Any throwable, including one thrown from onAssetChanged, is reported and turns the
        // result into null.
        reportLoadFailure(e.message)
        null
    }

    /**
     * Clear local cache of the asset
     */
    open fun clearAsset() {
        currentAsset = null
    }

    /**
     * Save the content of the asset
     */
    open fun saveAsset(asset: AssetHolder<T>?) {
        // A null asset is ignored and leaves currentAsset unchanged.
        if (asset != null) {
            // This try covers only the assignment and the launch; errors thrown by store inside
            // the coroutine are outside it.
            try {
                currentAsset = asset
                // Persist the asset in the background
                launch(CoroutineDispatchers.io()) {
                    storage.store(asset)
                }
            } catch (e: Throwable) {
                // noop
            }
        }
    }

    /**
     * Report a failure for loading the asset
     */
    private fun reportLoadFailure(loadFailureMessage: String?) {
        logError("Failed to load $info, error: $loadFailureMessage")
        logEvent(newErrorEventBuilder(getAssetName(), "Failed to load ${info.name} from persistence, error: $loadFailureMessage"))
    }

    /**
     * Loads the content of the asset without forcing a reload
     */
    fun getAsset(): T? = loadAsset()

}
