package com.selviren.mobile.sdk.logging

import android.util.Log
import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.api.KlarnaLoggingLevel
import com.selviren.mobile.sdk.core.io.configuration.AccessLevel
import com.selviren.mobile.sdk.core.io.configuration.model.ConfigFile
import com.selviren.mobile.sdk.core.io.configuration.model.config.toKlarnaAccessLevel
import com.selviren.mobile.sdk.core.io.configuration.model.config.toKlarnaLoggingLevel
import com.selviren.mobile.sdk.internal.io.assets.base.loadAsset
import com.selviren.mobile.sdk.internal.io.assets.config.locations.ConfigLocations

/**
 * SDK logger
 */
internal class KlarnaLogger {

    /**
     * All of the different logging levels
     */
    enum class LogLevel {
        Off, Error, Verbose
    }

    /**
     * Holds the logging state and writes the logs
     */
    companion object LogWriter {

        const val TAG = "KlarnaMobileSDK"

        /**
         * The mutable access level property
         */
        private var accessLevel = AccessLevel.Private

        /**
         * The mutable logging level property
         */
        var loggingLevel = KlarnaLoggingLevel.Off
            private set

        /**
         * Update config from config file
         */
        fun updateFromConfig() {
            // Any failure is logged and leaves the current levels unchanged. That log is dropped
            // when the level is Off.
            runCatching {
                val configAsset = ConfigLocations.resolve(ConfigLocations.CONFIG).loadAsset<ConfigFile>()
                // Each setting applies only when the config has it. Absent values keep the current
                // level.
                configAsset?.configuration?.debugToggles?.console?.level?.toKlarnaLoggingLevel()?.let(::setLoggingLevel)
                configAsset?.configuration?.debugToggles?.console?.privacy?.toKlarnaAccessLevel()?.let(::setAccessLevel)
            }.onFailure { error ->
                logError("Failed to update config file, error: ${error.message}")
            }
        }

        /**
         * Log warning to logcat
         */
        fun warn(from: Any, message: String): String {
            // Warnings print at every level except Off. An empty string means the message was
            // suppressed.
            if (loggingLevel == KlarnaLoggingLevel.Off) return ""
            Log.w(TAG, from.formatLogMessage(message))
            // The returned text carries the access level and the raw message, without the class
            // prefix.
            return "warning, ${accessLevel.name}, $message"
        }

        /**
         * Update access level of all logs
         */
        fun setAccessLevel(accessLevel: AccessLevel) {
            this.accessLevel = accessLevel
        }

        /**
         * Update logging level
         */
        fun setLoggingLevel(loggingLevel: KlarnaLoggingLevel) {
            this.loggingLevel = loggingLevel
        }

        /**
         * Log debug message to logcat, only in debug mode with verbose logging
         */
        fun debug(from: Any, message: String): String {
            // Debug output needs debug mode and Verbose together. The Error level alone suppresses
            // it.
            if (!DebugManager.isDebugMode || loggingLevel != KlarnaLoggingLevel.Verbose) {
                return ""
            }
            Log.d(TAG, from.formatLogMessage(message))
            return "debug, ${accessLevel.name}, $message"
        }

        /**
         * Log error to logcat
         */
        @JvmStatic
        fun error(from: Any, message: String): String {
            // Errors print at Error and Verbose, the same as warnings.
            if (loggingLevel == KlarnaLoggingLevel.Off) return ""
            Log.e(TAG, from.formatLogMessage(message))
            return "error, ${accessLevel.name}, $message"
        }
    }
}
