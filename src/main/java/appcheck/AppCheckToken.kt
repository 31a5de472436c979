package appcheck

import org.json.JSONException
import org.json.JSONObject
import java.util.Base64

class AppCheckToken(
    @JvmField val token: String,
    @JvmField val receivedAt: Long,
    @JvmField val expiresIn: Long
) {
    companion object {
        // Reads the JSON that type 11 writes; null where the text is not that JSON.
        @JvmStatic
        fun fromJson(json: String): AppCheckToken? = try {
            val o = JSONObject(json)
            AppCheckToken(o.getString("token"), o.getLong("receivedAt"), o.getLong("expiresIn"))
        } catch (e: JSONException) {
            null
        }

        // A raw token is a JWT whose middle part holds iat and exp in seconds.
        @JvmStatic
        fun fromRawToken(raw: String): AppCheckToken {
            val parts = raw.split('.')
            require(parts.size == 3) { "Not a JWT" }
            try {
                // Uses the URL-safe alphabet; a malformed Base64 part throws
                // IllegalArgumentException from the decoder.
                val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
                val issuedAt = claims.getLong("iat")
                // Example: iat 100 and exp 160 give receivedAt 100000 ms and expiresIn 60000 ms.
                return AppCheckToken(raw, issuedAt * 1000, (claims.getLong("exp") - issuedAt) * 1000)
            } catch (e: JSONException) {
                // Missing or non-numeric claims fail with the same exception type as a malformed
                // token.
                throw IllegalArgumentException(e.message, e)
            }
        }
    }
}
