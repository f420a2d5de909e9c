/*
 * Gives each of the three environments a vault API root, a monitoring API root and a label. All
 * three properties are internal, so callers outside the module can pick an environment but cannot
 * read these values.
 */
package eu.garvenia.securefields.config

public enum class VaultEnvironment(
    internal val apiRoot: String,
    internal val monitoringApiRoot: String,
    internal val envLabel: String
) {
    TEST(
        apiRoot = "https://api.vault.acme-test.example",
        monitoringApiRoot = "https://api.acme-test.example",
        envLabel = "test"
    ),
    SANDBOX(
        apiRoot = "https://api.vault.acme-sandbox.example",
        monitoringApiRoot = "https://api.acme-sandbox.example",
        envLabel = "sandbox"
    ),
    PRODUCTION(
        apiRoot = "https://api.vault.acme-secure.example",
        monitoringApiRoot = "https://api.acme-secure.example",
        envLabel = "production"
    )
}
