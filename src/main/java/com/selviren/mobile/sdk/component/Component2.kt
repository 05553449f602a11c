/*
 * Declares a tree of components in which each service property resolves by recursing up the
 * parentComponent chain until some ancestor overrides it. The lookup runs again on every access,
 * with nothing cached, so it only ends at a node that has no parent or that overrides the
 * property.
 */
package com.selviren.mobile.sdk.component

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.api.component.KlarnaComponent
import com.selviren.mobile.sdk.errors.AnalyticsManager
import com.selviren.mobile.sdk.common.io.assets.config.manager.ConfigLocations
import com.selviren.mobile.sdk.common.io.assets.controller.AssetsController
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController

/**
 * A component in a tree of components.
 *
 * Unless overridden, each of the services below is taken from [parentComponent],
 * or is null when there is no parent.
 */
internal interface Component {

    /**
     * For a chain A to B to C where only C overrides this, reading it on A returns C's value.
     */
    val klarnaComponent: KlarnaComponent?
        get() = parentComponent?.klarnaComponent

    val assetsController: AssetsController?
        get() = parentComponent?.assetsController

    val configManager: ConfigLocations?
        get() = parentComponent?.configManager

    val analyticsManager: AnalyticsManager?
        get() = parentComponent?.analyticsManager

    val optionsController: OptionsController?
        get() = parentComponent?.optionsController

    val permissionsController: PermissionsController?
        get() = parentComponent?.permissionsController

    val apiFeaturesManager: ApiFeaturesManager?
        get() = parentComponent?.apiFeaturesManager

    val experimentsManager: ExperimentsManager?
        get() = parentComponent?.experimentsManager

    val debugManager: DebugManager?
        get() = parentComponent?.debugManager

    /**
     * This is the only member without a default, so implementers must supply it. Reassigning it
     * changes every service that is not overridden.
     */
    var parentComponent: Component?
}
