// Stand-in backend (stubs/server): accounts, passwords and tokens in memory. Access tokens expire;
// refresh tokens rotate on every use, slide for 30 days within a 180-day cap, and a reused one
// revokes its whole family (refresh_token_reused). A new account is unpaid: no subscription, no
// traffic. Only StubServer's test-only methods change an account's paid state.
package com.cyvara.vpn.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val random = SecureRandom()

fun randomBytes(count: Int): ByteArray = ByteArray(count).also(random::nextBytes)

fun randomToken(bytes: Int = 32): String = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(bytes))

fun iso(epochMs: Long): String = Instant.ofEpochMilli(epochMs).toString()

class Grant(val source: String, val days: Long, val bytes: Long)

class Account(val id: String, val email: String, private val salt: ByteArray, private val hash: ByteArray) {
    val referralCode: String = randomToken(6).uppercase().filter { it.isLetterOrDigit() }.take(8)
    var status = "active"
    var subscriptionExpiresAtMs: Long? = null
    var subscriptionBytes = 0L
    var addonBytes = 0L
    val grants = mutableListOf<Grant>()
    /** device id -> the device credential issued to it. */
    val devices = mutableMapOf<String, String>()

    fun passwordMatches(password: String) = MessageDigest.isEqual(hash, hashPassword(password, salt))

    fun subscriptionActive(now: Long) = (subscriptionExpiresAtMs ?: 0L) > now

    fun subscriptionStatus(now: Long) = when {
        subscriptionExpiresAtMs == null -> "none"
        subscriptionActive(now) -> "active"
        else -> "expired"
    }

    fun subscriptionRemaining(now: Long) = if (subscriptionActive(now)) subscriptionBytes else 0L

    fun remaining(now: Long) = subscriptionRemaining(now) + addonBytes

    fun canConnect(now: Long) = status == "active" && subscriptionActive(now) && remaining(now) > 0

    /** Subscription bytes go first, then add-on bytes; neither drops below zero. */
    fun consume(bytes: Long, now: Long) {
        val fromSubscription = minOf(bytes, subscriptionRemaining(now))
        subscriptionBytes -= fromSubscription
        addonBytes = (addonBytes - (bytes - fromSubscription)).coerceAtLeast(0L)
    }
}

fun hashPassword(password: String, salt: ByteArray): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

class Accounts(private val now: () -> Long, private val limiter: RateLimiter) {
    private val accessTtlSeconds = 3600L

    private class AccessGrant(val account: Account, val family: String, val expiresAtMs: Long)
    private class RefreshGrant(val family: String, val expiresAtMs: Long, var used: Boolean = false)
    private class Family(val account: Account, val startedAtMs: Long, var revoked: Boolean = false)

    private val byEmail = mutableMapOf<String, Account>()
    private val access = mutableMapOf<String, AccessGrant>()
    private val refresh = mutableMapOf<String, RefreshGrant>()
    private val families = mutableMapOf<String, Family>()
    private var nextId = 1001

    fun find(email: String): Account =
        byEmail[email.trim().lowercase()] ?: throw IllegalArgumentException("no account $email")

    fun register(body: JsonObject): Reply {
        val email = body.required("email").lowercase()
        val password = (body["password"] as? JsonPrimitive)?.content.orEmpty()
        if (!EMAIL.matches(email)) throw HttpError(400, "invalid_email", "邮箱格式不正确")
        if (password.length < 8) throw HttpError(400, "weak_password", "密码至少 8 位")
        if (email in byEmail) throw HttpError(409, "email_taken", "该邮箱已注册")
        val salt = randomBytes(16)
        val account = Account((nextId++).toString(), email, salt, hashPassword(password, salt))
        byEmail[email] = account
        return Reply.json(buildJsonObject { put("id", account.id); put("email", email) }, 201)
    }

    fun login(body: JsonObject): Reply {
        val email = body.required("email").lowercase()
        limiter.check("auth/login", email)
        val password = (body["password"] as? JsonPrimitive)?.content.orEmpty()
        // 400, not 401: the client reads every 401 as an expired session.
        val account = byEmail[email]?.takeIf { it.passwordMatches(password) }
            ?: throw HttpError(400, "invalid_credentials", "邮箱或密码错误")
        val family = randomToken(12)
        families[family] = Family(account, now())
        return Reply.json(issue(account, family))
    }

    fun refresh(body: JsonObject): Reply {
        val token = body.text("refresh_token")
            ?: throw HttpError(401, "invalid_refresh_token", "refresh token 无效")
        val grant = refresh[token] ?: throw HttpError(401, "invalid_refresh_token", "refresh token 无效")
        val family = families.getValue(grant.family)
        if (family.revoked) throw HttpError(401, "invalid_refresh_token", "refresh token 已失效")
        if (grant.used) {
            revoke(grant.family)
            throw HttpError(401, "refresh_token_reused", "refresh token 已被使用，会话已撤销")
        }
        if (now() >= grant.expiresAtMs || now() >= family.startedAtMs + HARD_CAP_MS) {
            throw HttpError(401, "invalid_refresh_token", "refresh token 已过期")
        }
        grant.used = true
        return Reply.json(issue(family.account, grant.family))
    }

    fun logout(call: Call): Reply {
        val grant = call.bearer()?.let { access[it] } ?: throw unauthorized()
        revoke(grant.family)
        return Reply.json(buildJsonObject { put("ok", true) })
    }

    /** The account behind a live access token, else 401 unauthorized. */
    fun authenticate(call: Call): Account {
        val grant = call.bearer()?.let { access[it] }?.takeIf { now() < it.expiresAtMs } ?: throw unauthorized()
        return grant.account
    }

    private fun issue(account: Account, family: String): JsonObject {
        val now = now()
        val accessToken = randomToken()
        val refreshToken = randomToken()
        access[accessToken] = AccessGrant(account, family, now + accessTtlSeconds * 1000)
        val refreshExpires = minOf(now + SLIDING_MS, families.getValue(family).startedAtMs + HARD_CAP_MS)
        refresh[refreshToken] = RefreshGrant(family, refreshExpires)
        return buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "Bearer")
            put("expires_in", accessTtlSeconds)
            put("refresh_token", refreshToken)
            put("refresh_expires_in", (refreshExpires - now) / 1000)
        }
    }

    private fun revoke(family: String) {
        families[family]?.revoked = true
        access.values.removeAll { it.family == family }
    }

    fun me(a: Account): JsonObject = buildJsonObject {
        val now = now()
        put("id", a.id)
        put("email", a.email)
        put("status", a.status)
        put("traffic_bytes_remaining", a.remaining(now))
        put("subscription_status", a.subscriptionStatus(now))
        a.subscriptionExpiresAtMs?.let { put("subscription_expires_at", iso(it)) }
        put("subscription_bytes_remaining", a.subscriptionRemaining(now))
        put("addon_bytes_remaining", a.addonBytes)
        put("can_connect", a.canConnect(now))
    }

    fun entitlements(a: Account): JsonObject = buildJsonObject {
        val now = now()
        put("subscription_status", a.subscriptionStatus(now))
        a.subscriptionExpiresAtMs?.let { put("subscription_expires_at", iso(it)) }
        put("traffic_bytes_remaining", a.remaining(now))
        put("subscription_bytes_remaining", a.subscriptionRemaining(now))
        put("addon_bytes_remaining", a.addonBytes)
        val bySource = a.grants.groupBy { it.source }.map { (source, grants) ->
            buildJsonObject {
                put("source", source)
                put("credits", grants.size)
                put("duration_days", grants.sumOf { it.days })
                put("traffic_bytes", grants.sumOf { it.bytes })
            }
        }
        put("by_source", JsonArray(bySource))
    }

    /** The account's own referral card; this server has no sign-up codes, so nobody is invited yet. */
    fun referral(a: Account, linkBase: String): JsonObject = buildJsonObject {
        put("enabled", true)
        put("code", a.referralCode)
        put("link", "$linkBase/r/${a.referralCode}")
        put("email_verified", false)
        put("stats", buildJsonObject { put("code", a.referralCode); put("invited", 0); put("verified", 0) })
        put("points", buildJsonObject { put("balance", 0); put("enabled", false) })
        put("rules", buildJsonObject {})
    }

    private fun unauthorized() = HttpError(401, "unauthorized", "登录已失效，请重新登录", mapOf("WWW-Authenticate" to "Bearer"))

    private companion object {
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        const val SLIDING_MS = 30L * 24 * 3600 * 1000
        const val HARD_CAP_MS = 180L * 24 * 3600 * 1000
    }
}
