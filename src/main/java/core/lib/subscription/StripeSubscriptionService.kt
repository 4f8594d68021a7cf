package core.lib.subscription

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.lorlavo.comm.AppGlobals
import com.lorlavo.comm.utils.AppConstants
import core.lib.ser.pojo.stripe.SignInfo
import core.lib.ser.pojo.stripe.Subscription
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Calendar

/**
 * Client of the app's account and subscription backend. Every call carries the signed-in user's id
 * and the app token; bodies and answers are JSON, an error answer is {"error": NAME}. Listeners are
 * called on the main thread.
 */
object StripeSubscriptionService {

    interface ResultListener<T> {
        fun onSuccess(t: T?)
        fun onFailed(message: String)
    }

    /** Card data as sent to the backend for a card token. */
    class Card(
        val number: String, val exp_month: Int, val exp_year: Int, val cvc: String, val name: String,
        val address_line1: String, val address_line2: String, val address_city: String,
        val address_state: String, val address_zip: String, val address_country: String,
        val description: String?, val metadata: Map<String, String>?
    ) {
        /** Luhn-valid 12..19 digit number, a month 1..12 not in the past, a 3..4 digit CVC. */
        fun isValid(): Boolean {
            val digits = number.filter { it != ' ' && it != '-' }
            if (digits.length !in 12..19 || !digits.all { it in '0'..'9' }) return false
            val sum = digits.reversed().mapIndexed { i, c ->
                val d = (c - '0') * (if (i % 2 == 1) 2 else 1)
                if (d > 9) d - 9 else d
            }.sum()
            val year = if (exp_year < 100) exp_year + 2000 else exp_year
            val now = Calendar.getInstance()
            val notExpired = year * 12 + exp_month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
            return sum % 10 == 0 && exp_month in 1..12 && notExpired &&
                cvc.length in 3..4 && cvc.all { it in '0'..'9' }
        }
    }

    private val client = OkHttpClient()
    private val gson = Gson()
    private val JSON = MediaType.get("application/json; charset=utf-8")

    fun loginUser(listener: ResultListener<SignInfo>) =
        call("/login", emptyMap<String, String>(), listener) { gson.fromJson(it, SignInfo::class.java) }

    /** Success with null when the account has no subscription. */
    fun querySubscription(listener: ResultListener<Subscription>) =
        call("/querySubscription", emptyMap<String, String>(), listener) { gson.fromJson(it, Subscription::class.java) }

    fun cancelSubscription(listener: ResultListener<String?>) =
        call("/cancelSubscription", emptyMap<String, String>(), listener) { gson.fromJson(it, String::class.java) }

    fun attachPlaySubscription(sku: String, purchaseToken: String, orderId: String, listener: ResultListener<Subscription?>) =
        call("/attachPlaySubscription", mapOf("sku" to sku, "purchase_token" to purchaseToken, "order_id" to orderId), listener) {
            gson.fromJson(it, Subscription::class.java)
        }

    /** Null when the card data does not pass the local check. */
    fun createCard(
        number: String, expMonth: Int, expYear: Int, cvc: String, name: String, addressLine1: String,
        addressLine2: String, city: String, state: String, zip: String, country: String,
        description: String?, metadata: Map<String, String>?
    ): Card? = Card(number, expMonth, expYear, cvc, name, addressLine1, addressLine2, city, state, zip,
        country, description, metadata).takeIf { it.isValid() }

    /** The backend issues a token for the card. */
    fun createStripeToken(context: Context, card: Card, listener: ResultListener<String>) =
        call("/createCardToken", card, listener) { gson.fromJson(it, String::class.java) }

    fun createStripeSubscription(token: String, planId: String, listener: ResultListener<Subscription>) =
        call("/createSubscription", mapOf("token" to token, "plan_id" to planId), listener) {
            gson.fromJson(it, Subscription::class.java)
        }

    /** The encrypted server config text, as ConfigNetRequester gets it. */
    fun fetchServerList(listener: ResultListener<String>) = call("/requestConfig", null, listener) { it }

    /** GET when body is null, else POST of body as JSON. */
    private fun <T> call(path: String, body: Any?, listener: ResultListener<T>, parse: (String) -> T?) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        val builder = Request.Builder().url(AppConstants.BASE_URL + path)
            .addHeader("Authorization", "Bearer: " + AppConstants.TOKEN + " " + uid)
            .header("User-Agent", AppConstants.USER_AGENT)
        if (body != null) builder.post(RequestBody.create(JSON, gson.toJson(body)))
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AppGlobals.mainHandler.post { listener.onFailed(e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                val text = response.use { it.body()?.string() ?: "" }
                if (!response.isSuccessful) {
                    val name = try {
                        gson.fromJson(text, Map::class.java)?.get("error") as String?
                    } catch (e: Exception) {
                        null
                    }
                    AppGlobals.mainHandler.post { listener.onFailed(name ?: "HTTP ${response.code()}") }
                    return
                }
                val result = try {
                    parse(text)
                } catch (e: Exception) {
                    AppGlobals.mainHandler.post { listener.onFailed(e.toString()) }
                    return
                }
                AppGlobals.mainHandler.post { listener.onSuccess(result) }
            }
        })
    }
}
