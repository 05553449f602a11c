package com.selviren.mobile.sdk.component

/**
 * A root [Component]: it has no parent and ignores attempts to set one.
 */
internal interface SdkComponent : Component {

    /**
     * Assignments are discarded silently, so a root never reports a parent.
     */
    override var parentComponent: Component?
        get() = null
        set(value) = Unit
}
