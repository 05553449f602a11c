/*
 * Collects string constants, grouped by area: loading persisted items, reading files and assets,
 * the message queue controller, WebView and browser handling, fullscreen views, card scanning,
 * experiments, OSM, lifecycle broadcasts, and config fetching and updating. Most values are
 * exactly the text of their own identifier. Each one is a const val inside an object, so it is a
 * compile-time constant that Kotlin inlines at every use site. A changed value therefore takes
 * effect only where callers are recompiled. The object holds no state and needs no initialization
 * order.
 */
package com.selviren.mobile.sdk.errors

internal object ErrorMessages {

    const val performingMethodBeforeSdkInitialized = "performingMethodBeforeSdkInitialized"
    /**
     * The persisted-load group gives each of five items (config, init script, KpWrapper, message
     * bridge and post purchase wrapper) a plain name and a Precondition name, so ten names in all.
     */
    const val failedToLoadPersistedConfig = "failedToLoadPersistedConfig"
    const val failedToLoadPersistedConfigPrecondition = "failedToLoadPersistedConfigPrecondition"
    const val failedToLoadPersistedInitScript = "failedToLoadPersistedInitScript"
    const val failedToLoadPersistedInitScriptPrecondition =
        "failedToLoadPersistedInitScriptPrecondition"
    const val failedToLoadPersistedKpWrapper = "failedToLoadPersistedKpWrapper"
    const val failedToLoadPersistedKpWrapperPrecondition = "failedToLoadPersistedKpWrapperPrecondition"
    const val failedToLoadPersistedMessageBridge = "failedToLoadPersistedMessageBridge"
    const val failedToLoadPersistedMessageBridgePrecondition =
        "failedToLoadPersistedMessageBridgePrecondition"
    const val failedToLoadPersistedPostPurchaseWrapper = "failedToLoadPersistedPostPurchaseWrapper"
    const val failedToLoadPersistedPostPurchaseWrapperPrecondition =
        "failedToLoadPersistedPostPurchaseWrapperPrecondition"
    /**
     * The file-read group covers the same five items in the same order. Its second name for each
     * item ends in PreconditionsFile rather than Precondition, so these strings never equal the
     * persisted-load ones.
     */
    const val failedToReadConfigFile = "failedToReadConfigFile"
    const val failedToReadConfigPreconditionsFile = "failedToReadConfigPreconditionsFile"
    const val failedToReadInitScriptFile = "failedToReadInitScriptFile"
    const val failedToReadInitScriptPreconditionsFile = "failedToReadInitScriptPreconditionsFile"
    const val failedToReadKpWrapperFile = "failedToReadKpWrapperFile"
    const val failedToReadKpWrapperPreconditionsFile = "failedToReadKpWrapperPreconditionsFile"
    const val failedToReadMessageBridgeFile = "failedToReadMessageBridgeFile"
    const val failedToReadMessageBridgePreconditionsFile =
        "failedToReadMessageBridgePreconditionsFile"
    const val failedToReadPostPurchaseWrapperFile = "failedToReadPostPurchaseWrapperFile"
    const val failedToReadPostPurchaseWrapperPreconditionsFile =
        "failedToReadPostPurchaseWrapperPreconditionsFile"
    /**
     * The asset-read group again pairs each of the five items, this time with Asset and
     * PreconditionsAsset names, but it starts with KpWrapper instead of config. The order of
     * declarations in the object has no runtime effect.
     */
    const val failedToReadKpWrapperAsset = "failedToReadKpWrapperAsset"
    const val failedToReadKpWrapperPreconditionsAsset = "failedToReadKpWrapperPreconditionsAsset"
    const val failedToReadConfigAsset = "failedToReadConfigAsset"
    const val failedToReadConfigPreconditionsAsset = "failedToReadConfigPreconditionsAsset"
    const val failedToReadInitScriptAsset = "failedToReadInitScriptAsset"
    const val failedToReadInitScriptPreconditionsAsset = "failedToReadInitScriptPreconditionsAsset"
    const val failedToReadMessageBridgeAsset = "failedToReadMessageBridgeAsset"
    const val failedToReadMessageBridgePreconditionsAsset =
        "failedToReadMessageBridgePreconditionsAsset"
    const val failedToReadPostPurchaseWrapperAsset = "failedToReadPostPurchaseWrapperAsset"
    const val failedToReadPostPurchaseWrapperPreconditionsAsset =
        "failedToReadPostPurchaseWrapperPreconditionsAsset"

    /**
     * The message queue controller names cover three operations in turn: adding a receiver,
     * removing a receiver, and posting a message from a target.
     */
    const val sdkNotAvailable = "sdkNotAvailable"
    const val failedToAddReceiverToMessageQueueController =
        "failedToAddReceiverToMessageQueueController"
    const val failedToRemoveReceiverFromMessageQueueController =
        "failedToRemoveReceiverFromMessageQueueController"
    const val failedToPostMessageFromTargetInMessageQueueController =
        "failedToPostMessageFromTargetInMessageQueueController"
    const val failedToResolveFullscreenUrl = "failedToResolveFullscreenUrl"
    const val externalActivityNotFound = "externalActivityNotFound"
    const val appMarketUriSyntaxException = "appMarketUriSyntaxException"

    const val failedToReplaceOverlay = "failedToReplaceOverlay"
    const val failedToAddScreenshotToPaymentView = "failedToAddScreenshotToPaymentView"

    /**
     * Creating and showing the fullscreen dialog have separate names, so a failure while building
     * the dialog can be told apart from a failure while displaying it.
     */
    const val failedToCreateFullscreenDialog = "failedToCreateFullscreenDialog"
    const val failedToShowFullscreenDialog = "failedToShowFullscreenDialog"

    const val failedToRestoreWebView = "failedToRestoreWebView"
    const val incorrectMovingFullscreenTransition = "incorrectMovingFullscreenTransition"
    const val failedToMoveWebView = "failedToMoveWebView"
    const val failedToChangeHeight = "failedToChangeHeight"
    const val failedToVerifyUrlForInternalBrowser = "failedToVerifyUrlForInternalBrowser"
    const val internalBrowserUriSyntaxException = "internalBrowserUriSyntaxException"
    const val internalBrowserUriSyntaxExceptionAlt = "internalBrowserUriSyntaxException"
    const val internalBrowserRenderProcessFailed = "internalBrowserRenderProcessFailed"
    const val externalBrowserUriSyntaxException = "externalBrowserUriSyntaxException"
    const val tryingToOpenInAppBrowserTwice = "tryingToOpenInAppBrowserTwice"
    const val failedToFindHandlerForAction = "failedToFindHandlerForAction"

    /**
     * More separate-fullscreen names, for URL loading, HTML loading and animation, appear near the
     * end of the object.
     */
    const val tryingToShowSeparateFullscreenTwice = "tryingToShowSeparateFullscreenTwice"
    const val missingMessageQueueController = "missingMessageQueueController"
    const val failedToShowSeparateFullscreen = "failedToShowSeparateFullscreen"
    const val unhandledWebViewBridgeMessage = "unhandledWebViewBridgeMessage"
    const val invalidWebViewBridgeMessage = "invalidWebViewBridgeMessage"
    const val failedToSendWebViewMessage = "failedToSendWebViewMessage"
    const val failedToParseWebViewMessageToWrapper = "failedToParseWebViewMessageToWrapper"
    const val webViewNotAvailable = "webViewNotAvailable"
    const val newPageWillLoadFailed = "newPageWillLoadFailed"
    /**
     * Together with the config, init script and message bridge names further down, each of the
     * five items gets a fetch name, an update name and an update-preconditions name. Only config
     * also has a parse name.
     */
    const val failedToFetchKpWrapper = "failedToFetchKpWrapper"
    const val failedToUpdateKpWrapper = "failedToUpdateKpWrapper"
    const val failedToUpdateKpWrapperPreconditions = "failedToUpdateKpWrapperPreconditions"
    const val failedToFetchPostPurchaseWrapper = "failedToFetchPostPurchaseWrapper"
    const val failedToUpdatePostPurchaseWrapper = "failedToUpdatePostPurchaseWrapper"
    const val failedToUpdatePostPurchaseWrapperPreconditions =
        "failedToUpdatePostPurchaseWrapperPreconditions"
    const val fullscreenLoadUriSyntaxException = "fullscreenLoadUriSyntaxException"
    const val webViewRenderProcessFailed = "webViewRenderProcessFailed"
    const val failedToShowDialog = "failedToShowDialog"
    /**
     * The four card scanning names cover the support check, processing, parsing the origin, and
     * setting up the view.
     */
    const val failedToCheckIfCardScanningIsSupported = "failedToCheckIfCardScanningIsSupported"
    const val failedToProcessCardScanning = "failedToProcessCardScanning"
    const val failedToParseOriginCardScanning = "failedToParseOriginCardScanning"
    const val failedToSetupCardScanningView = "failedToSetupCardScanningView"

    /**
     * Reading experiments from parameters and initializing them are named separately from handling
     * a single experiment.
     */
    const val failedToReadExperimentsFromParameters = "failedToReadExperimentsFromParameters"
    const val failedToInitExperiments = "failedToInitExperiments"
    const val failedToHandleExperiment = "failedToHandleExperiment"
    const val failedToRespondToGetApiFeatures = "failedToRespondToGetApiFeatures"

    /* OSM */
    const val osmInvalidClientParams = "osmInvalidClientParams"
    /**
     * This group uses an osm prefix in place of the failedTo prefix used by most other names, so a
     * search for failedTo will not find it.
     */
    const val osmFailedToFetchEndpointConfig = "osmFailedToFetchEndpointConfig"
    const val osmFailedToFetchPlacement = "osmFailedToFetchPlacement"
    const val osmFetchedInvalidPlacement = "osmFetchedInvalidPlacement"
    const val osmFailedToSendImpression = "osmFailedToSendImpression"
    const val osmFailedToOpenUrl = "osmFailedToOpenUrl"

    /**
     * The foreground and background names are a symmetric pair. A rename of one usually calls for
     * a matching rename of the other.
     */
    const val failedToBroadcastApplicationForegrounded = "failedToBroadcastApplicationForegrounded"
    const val failedToBroadcastApplicationBackgrounded = "failedToBroadcastApplicationBackgrounded"

    const val failedToShowSandboxedInternalBrowser = "failedToShowSandboxedInternalBrowser"
    const val failedToResolveSandboxedInternalBrowserUrl = "failedToResolveSandboxedInternalBrowserUrl"

    /**
     * Config, init script and message bridge follow the fetch, update and update-preconditions
     * pattern that the KpWrapper and post purchase wrapper names use above.
     */
    const val failedToParseConfig = "failedToParseConfig"
    const val failedToFetchConfig = "failedToFetchConfig"
    const val failedToFetchInitScript = "failedToFetchInitScript"
    const val failedToFetchMessageBridge = "failedToFetchMessageBridge"
    const val failedToUpdateConfig = "failedToUpdateConfig"
    const val failedToUpdateConfigPreconditions = "failedToUpdateConfigPreconditions"
    const val failedToUpdateInitScript = "failedToUpdateInitScript"
    const val failedToUpdateInitScriptPreconditions = "failedToUpdateInitScriptPreconditions"
    const val failedToUpdateMessageBridge = "failedToUpdateMessageBridge"
    const val failedToUpdateMessageBridgePreconditions = "failedToUpdateMessageBridgePreconditions"

    const val failedToApplyConfigOverrides = "failedToApplyConfigOverrides"
    const val failedToOverrideAnalytics = "failedToOverrideAnalytics"
    /**
     * Unlike the failedTo names, this name states an expectation that was broken rather than an
     * action that failed.
     */
    const val isAvailableCanNotBecomeTrueOnceBecomeFalse = "isAvailableCanNotBecomeTrueOnceBecomeFalse"
    const val missingCategory = "missingCategory"
    const val noCallbackRegistered = "noCallbackRegistered"
    const val failedToParseSessionData = "failedToParseSessionData"
    const val failedToLoadSeparateFullscreenUrl = "failedToLoadSeparateFullscreenUrl"
    const val failedToLoadSeparateFullscreenHtml = "failedToLoadSeparateFullscreenHtml"
    const val failedToAnimateSeparateFullscreen = "failedToAnimateSeparateFullscreen"
    const val updateHooksFailed = "updateHooksFailed"
    /**
     * The object closes with this name, whose text, like most others, is copied exactly from its
     * identifier.
     */
    const val jsInitScriptMissing = "jsInitScriptMissing"


}
