package eu.garvenia.securefields.internal

import kotlin.time.Duration

/**
 * Centralized timeout defaults for HTTP operations in the SDK.
 */
internal object VaultTimeouts {

    // -- Tokenizer --
    val TOKENIZER_CONNECT = Duration.parse("5s")
    /**
     * Tokenization gets the longest read budget; logging uses the shortest.
     */
    val TOKENIZER_READ = Duration.parse("30s")

    // -- BIN Lookup --
    val BIN_LOOKUP_CONNECT = Duration.parse("5s")
    val BIN_LOOKUP_READ = Duration.parse("10s")

    // -- Remote Logger --
    val REMOTE_LOG_CONNECT = Duration.parse("3s")
    /**
     * Kept short so a slow log endpoint cannot hold a worker for long.
     */
    val REMOTE_LOG_READ = Duration.parse("5s")
}
