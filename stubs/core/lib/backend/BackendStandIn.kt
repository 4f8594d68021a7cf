// Stand-in for the app's backend (remote config, encrypted server list, account, subscription and
// card-token calls): a local HTTP server on 127.0.0.1 that serves only what its test gives it.
package core.lib.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lorlavo.comm.utils.AppConstants
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import core.lib.ser.pojo.Product
import core.lib.ser.pojo.Version
import core.lib.ser.pojo.stripe.Customer
import core.lib.ser.pojo.stripe.Subscription
import core.lib.subscription.StripeSubscriptionService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Calendar
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class BackendStandIn {
    /** One server instance as ServerConfigParser maps it onto VpnServer. */
    class Instance(val ip: String, val port: Int, val protocol: String, val load: Int, val configure: String? = null)
    class Region(val premium: Boolean, val region_id: String, val alias: String, val country: String, val instances: List<Instance>)

    private val gson = Gson()
    private var server: HttpServer? = null
    private var products: List<Product> = emptyList()
    private var version: Version? = null
    private var serverConfig: String? = null   // JSON text, served encrypted
    private val subscriptions = HashMap<String, Subscription>()
    private val playPurchases = HashMap<String, String>()   // purchase token -> sku
    private val cardTokens = HashSet<String>()
    private var cardSubscriptionsAllowed = false

    val url: String get() = "http://127.0.0.1:" + server!!.address.port

    /** Starts on a free port and points AppConstants.BASE_URL here (through its property). */
    fun start(): BackendStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        System.setProperty(AppConstants.BACKEND_URL_PROPERTY, url)
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty(AppConstants.BACKEND_URL_PROPERTY)
    }

    @Synchronized fun setProducts(products: List<Product>) { this.products = products }
    @Synchronized fun setVersion(version: Version?) { this.version = version }
    @Synchronized fun setRegions(regions: List<Region>, maxAge: Long, testPort: Int) {
        serverConfig = gson.toJson(mapOf("max_age" to maxAge, "test_port" to testPort, "servers" to regions))
    }
    /** Serves this text (encrypted) as the server config, e.g. an empty or malformed one. */
    @Synchronized fun setServerConfigText(text: String) { serverConfig = text }
    /** Sets (or with null removes) the subscription of a user. */
    @Synchronized fun setSubscription(uid: String, subscription: Subscription?) {
        if (subscription == null) subscriptions.remove(uid) else subscriptions[uid] = subscription
    }
    @Synchronized fun getSubscription(uid: String): Subscription? = subscriptions[uid]
    /** Lets attachPlaySubscription accept this Play purchase. */
    @Synchronized fun allowPlayPurchase(purchaseToken: String, sku: String) { playPurchases[purchaseToken] = sku }
    @Synchronized fun allowCardSubscriptions(allow: Boolean) { cardSubscriptionsAllowed = allow }

    private fun handle(ex: HttpExchange) {
        val answer = try {
            val auth = (ex.requestHeaders.getFirst("Authorization") ?: "").split(" ")
            val agent = ex.requestHeaders.getFirst("User-Agent")
            if (auth.size < 2 || auth[0] != "Bearer:" || auth[1] != AppConstants.TOKEN ||
                agent.isNullOrBlank() || agent != AppConstants.USER_AGENT) {
                401 to error("UNAUTHENTICATED")
            } else {
                val uid = auth.drop(2).joinToString(" ").trim()
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                synchronized(this) { route(ex.requestMethod, ex.requestURI.path, uid, body) }
            }
        } catch (e: Exception) {
            500 to error("INTERNAL")
        }
        val bytes = answer.second.toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(answer.first, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, uid: String, body: String): Pair<Int, String> {
        if (method == "GET" && path == "/requestRemoteConfig")
            return 200 to GsonBuilder().serializeNulls().create()
                .toJson(mapOf("subscription_products" to products, "latest_version" to version))
        if (method == "GET" && path == "/requestConfig")
            return serverConfig?.let { 200 to encrypt(it) } ?: (404 to error("NOT_FOUND"))
        if (method != "POST") return 404 to error("NOT_FOUND")
        if (uid.isEmpty()) return 401 to error("UNAUTHENTICATED")
        val args = gson.fromJson(body, Map::class.java) ?: emptyMap<String, Any>()
        return when (path) {
            "/login" -> {
                val sub = subscriptions[uid]
                200 to gson.toJson(mapOf("user" to Customer("", "", "", uid, "", "", sub != null), "subscription" to sub))
            }
            "/querySubscription" -> 200 to gson.toJson(subscriptions[uid])
            "/cancelSubscription" ->
                subscriptions.remove(uid)?.let { 200 to gson.toJson(it.order_id) } ?: (404 to error("NOT_FOUND"))
            "/attachPlaySubscription" -> {
                val sku = args["sku"] as String?
                val token = args["purchase_token"] as String?
                val product = products.firstOrNull { it.play_sku == sku }
                if (sku == null || playPurchases[token] != sku || product == null) return 404 to error("NOT_FOUND")
                val sub = subscribe(uid, product, "google_play", token!!, sku, args["order_id"] as String? ?: "")
                200 to gson.toJson(sub)
            }
            "/createCardToken" -> {
                if (!gson.fromJson(body, StripeSubscriptionService.Card::class.java).isValid())
                    return 400 to error("INVALID_ARGUMENT")
                val token = "tok_" + UUID.randomUUID().toString().replace("-", "")
                cardTokens.add(token)
                200 to gson.toJson(token)
            }
            "/createSubscription" -> {
                val token = args["token"] as String?
                val plan = args["plan_id"] as String?
                val product = products.firstOrNull { it.stripe_plan == plan }
                when {
                    token == null || token !in cardTokens -> 400 to error("INVALID_ARGUMENT")
                    !cardSubscriptionsAllowed -> 402 to error("CARD_DECLINED")
                    subscriptions.containsKey(uid) -> 409 to error("ALREADY_EXISTS")
                    product == null -> 404 to error("NOT_FOUND")
                    else -> {
                        cardTokens.remove(token)
                        200 to gson.toJson(subscribe(uid, product, "stripe", token, plan!!, "sub_" + UUID.randomUUID()))
                    }
                }
            }
            else -> 404 to error("NOT_FOUND")
        }
    }

    /** Records a subscription priced and timed from the product; times in epoch seconds, as the app reads them. */
    private fun subscribe(uid: String, product: Product, type: String, credential: String, sku: String, orderId: String): Subscription {
        val start = Calendar.getInstance()
        val end = (start.clone() as Calendar).apply { add(Calendar.MONTH, product.interval_month) }
        val sub = Subscription(start.timeInMillis / 1000, uid, Math.round(product.pricing * 100).toInt(), credential,
            product.currecy, type, sku, end.timeInMillis / 1000, orderId)
        subscriptions[uid] = sub
        return sub
    }

    private fun error(name: String) = gson.toJson(mapOf("error" to name))

    /** Base64 of AES/ECB/PKCS5Padding with the shared key (the app decrypts it with AESUtil). */
    private fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(AppConstants.CONFIG_AES_KEY.toByteArray(Charsets.UTF_8), "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }
}
