package com.eltenix.push.internal.utils

/**
 * Holds different constants of the messaging module
 */
class ConfigData {
    /**
     * These keys and channel names are read back from intents and stored data, so changing a value
     * breaks anything saved or sent under the old one.
     */
    companion object {

        /**
         * Used for logs
         */
        internal val elteNixTag: String = "|ElteNix messaging|"

        /**
         * Message bundle key
         */
        internal val MESSAGE_BUNDLE = "com.eltenix.android.MESSAGE_BUNDLE"

        /**
         * Button id bundle key
         */
        internal val BUTTON_ID_BUNDLE = "com.eltenix.android.BUTTON_ID"

        /**
         * Default notification channel name
         * not null or empty string
         * It should start with '_' symbol
         * not same as MUTE_CHANNEL
         */
        internal val DEFAULT_CHANNEL = "_eltenix"

        /**
         * Mute channel name
         * not null or empty string
         * It should start with '_' symbol
         * not same as DEFAULT_CHANNEL
         */
        internal val MUTE_CHANNEL = "_eltenix_mute"
    }
}
