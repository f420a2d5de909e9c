/*
 * Holds one monitoring log entry as an immutable record and turns it into a JSON object whose keys
 * match the property names.
 */
package eu.garvenia.securefields.internal.monitoring

import org.json.JSONObject

data class SecureFieldsLog(
    val tenantId: String,
    val instanceId: String,
    val version: String,
    val date: String,
    val env: String,
    val level: LogLevel,
    val code: String,
    val payload: JSONObject,
    val platform: String = "android",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("tenantId", tenantId)
        put("instanceId", instanceId)
        put("version", version)
        put("date", date)
        put("env", env)
        // The level goes out as its wireValue string, not the enum constant name.
        put("level", level.wireValue)
        put("code", code)
        put("payload", payload)
        put("platform", platform)
    }
}
