/*
 * Wraps a Play BillingClient in a process-wide singleton that connects to the billing service,
 * launches subscription purchase flows and passes purchase results to a listener the caller
 * supplies. startDataSourceConnections must run first, because it builds the client that every
 * other method uses. Each billing call goes through RetryPolicies, which runs the call on a
 * background coroutine and first starts a connection if the client is not ready. The client
 * reports connection and purchase events back to this same object, which is registered as its
 * state, purchase and SKU-details listener.
 */
package app.lorlavo.vpn.free.purchase.google

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BillingRepository private constructor(private val application: Application) :
    BillingClientStateListener, PurchasesUpdatedListener, SkuDetailsResponseListener {

    /**
     * Set by each launchBillingFlow call and read by onPurchasesUpdated, so a launch must come
     * before any purchase update arrives.
     */
    private lateinit var purchaseListener: OnPurchaseFinishedListener

    // Billing client and connection state
    private lateinit var playStoreBillingClient: BillingClient
    private val BILLING_PROCESS_INIT = 1
    private val BILLING_AVAILABLE = 2
    private val BILLING_UNAVAILABLE = 3
    private var BILLING_DEFAULT = 0
    /**
     * Moves to BILLING_PROCESS_INIT when a connection starts. It moves to BILLING_AVAILABLE or
     * BILLING_UNAVAILABLE from the setup result, or to BILLING_AVAILABLE when the client is
     * already ready.
     */
    private var mBillingStatus = BILLING_DEFAULT

    fun startDataSourceConnections() {
        Log.d(LOG_TAG, "startDataSourceConnections")

        instantiateAndConnectToPlayBillingService()
    }

    private fun instantiateAndConnectToPlayBillingService() {
        // Replaces any earlier client. This repository is the purchases-updated listener, so every
        // purchase result comes back through onPurchasesUpdated.
        playStoreBillingClient = BillingClient
            .newBuilder(application.applicationContext)
            .setListener(this).build()
        connectToPlayBillingService()
    }

    /**
     * Returns true when a new connection was started, with its result arriving later in
     * onBillingSetupFinished, and false when the client was already ready.
     */
    private fun connectToPlayBillingService(): Boolean {
        Log.d(LOG_TAG, "connectToPlayBillingService")
        if (!playStoreBillingClient.isReady()) {
            mBillingStatus = BILLING_PROCESS_INIT
            playStoreBillingClient.startConnection(this)
            return true
        } else {
            mBillingStatus = BILLING_AVAILABLE
        }
        return false
    }

    /**
     * Receives the result of [querySkuDetailsAsync]; the result is not used.
     */
    override fun onSkuDetailsResponse(
        responseCode: Int,
        skuDetails: MutableList<SkuDetails>?
    ) {
    }

    /**
     * Queries the details of the given SKUs; the result arrives in [onSkuDetailsResponse].
     *
     * @param skuType the SKU type passed to the query
     * @param skus the list of SKU string ids (also called product or entitlement id)
     */
    private fun querySkuDetailsAsync(skuType: String, skus: List<String>) {
        val params = SkuDetailsParams
            .newBuilder().apply {
                setSkusList(skus).setType(skuType)
            }
        BillingRepository.RetryPolicies.taskExecutionRetryPolicy(
            playStoreBillingClient,
            this
        ) {
            Log.d(LOG_TAG, "querySkuDetailsAsync for $skuType")
            playStoreBillingClient.querySkuDetailsAsync(
                params.build(),
                this
            )
        }
    }

    /**
     * Starts a subscription purchase for a SKU id, and the outcome reaches listener through
     * onPurchasesUpdated.
     */
    fun launchBillingFlow(
        activity: Activity,
        sku: String,
        listener: OnPurchaseFinishedListener
    ) {
        purchaseListener = listener
        val purchaseParams = BillingFlowParams
            .newBuilder()
            .apply {
                // Tags the purchase with the signed-in Firebase user's uid, or with null when no
                // user is signed in.
                setAccountId(
                    FirebaseAuth.getInstance().currentUser?.uid
                )
                setSku(sku)
                setType("subs")
            }.build()
        BillingRepository.RetryPolicies.taskExecutionRetryPolicy(
            playStoreBillingClient,
            this
        ) {
            playStoreBillingClient.launchBillingFlow(activity, purchaseParams)
        }
    }


    /**
     * Runs the same flow as the SKU-id overload, but the product is given as SkuDetails and no
     * account id is set.
     */
    fun launchBillingFlow(
        activity: Activity,
        skuDetails: SkuDetails,
        listener: OnPurchaseFinishedListener
    ) {
        purchaseListener = listener
        val purchaseParams = BillingFlowParams
            .newBuilder()
            .apply { setSkuDetails(skuDetails) }
            .build()
        BillingRepository.RetryPolicies.taskExecutionRetryPolicy(
            playStoreBillingClient,
            this
        ) {
            playStoreBillingClient.launchBillingFlow(activity, purchaseParams)
        }
    }

    /**
     * Schedules a reconnect with backoff. The attempt count is shared across disconnects until a
     * successful setup resets it.
     */
    override fun onBillingServiceDisconnected() {
        BillingRepository.RetryPolicies.connectionRetryPolicy {
            connectToPlayBillingService()
        }
    }

    @SuppressLint("SwitchIntDef")
    override fun onBillingSetupFinished(responseCode: Int) {
        // Codes other than 0 and 3 leave mBillingStatus unchanged.
        when (responseCode) {
            // OK
            0 -> {
                mBillingStatus = BILLING_AVAILABLE
                // Resetting here gives later disconnects a fresh set of retries.
                BillingRepository.RetryPolicies.resetConnectionRetryPolicyCounter()
            }
            // Billing unavailable
            3 ->
                mBillingStatus = BILLING_UNAVAILABLE
        }
    }

    @SuppressLint("SwitchIntDef")
    override fun onPurchasesUpdated(
        responseCode: Int,
        purchases: MutableList<Purchase>?
    ) {
        purchaseListener.onPurchaseFinished(responseCode, purchases)
    }


    interface OnPurchaseFinishedListener {
        fun onPurchaseFinished(
            responseCode: Int,
            purchases: MutableList<Purchase>?
        )
    }

    /**
     * Because this is an object, its state is shared by the whole process, so retryCounter counts
     * reconnect attempts from every caller.
     */
    private object RetryPolicies {
        private var maxRetry = 3
        private var retryCounter = AtomicInteger(1)
        private var baseDelayMillis = 500
        private var taskDelay = 1000L * 2

        fun resetConnectionRetryPolicyCounter() {
            retryCounter.set(1)
        }

        /**
         * Retries the billing service connection with exponential backoff, at most
         * [maxRetry] times until the counter is reset.
         */
        fun connectionRetryPolicy(
            block: () -> Unit
        ) {
            Log.d("BillingRepository", "connectionRetryPolicy")
            // A new scope is made for each call and is not tied to any lifecycle, so the delayed
            // block runs even if the caller is gone.
            val coroutineScope =
                CoroutineScope(Job() + Dispatchers.Default)
            coroutineScope.launch {
                // The counter starts at 1 and maxRetry is 3, so only counters 1 and 2 retry, after
                // 500 × 2^1 = 1000 ms and then 500 × 2^2 = 2000 ms. From the third disconnect on,
                // nothing is scheduled until a reset.
                val counter = retryCounter.getAndIncrement()
                if (counter < maxRetry) {
                    delay(
                        ((baseDelayMillis *
                                2F.pow(counter)).toLong())
                    )
                    block()
                }
            }
        }

        /**
         * Runs the task; if the client isn't ready, first starts the connection and
         * waits [taskDelay] milliseconds.
         */
        fun taskExecutionRetryPolicy(
            billingClient: BillingClient,
            listener: BillingRepository,
            task: () -> Unit
        ) {
            val coroutineScope =
                CoroutineScope(Job() + Dispatchers.Default)
            coroutineScope.launch {
                // Waits a fixed 2000 ms after starting the connection, then runs the task whether
                // or not setup has finished by then.
                if(!billingClient.isReady()){
                    Log.d("BillingRepository", "taskExecutionRetryPolicy billing not ready")
                    billingClient.startConnection(listener)
                    delay(taskDelay)
                }

                // The task runs on Dispatchers.Default, not on the main thread.
                task()

            }
        }
    }

    companion object {
        private const val LOG_TAG = "BillingRepository"

        // For Singleton instantiation
        @Volatile
        private var INSTANCE: BillingRepository? =
            null

        /**
         * Uses double-checked locking. The volatile read skips the lock once INSTANCE is set, and
         * the second check inside synchronized stops two threads from both creating an instance.
         * Later calls return the first instance and ignore their application argument.
         */
        fun getInstance(
            application: Application
        ) =
            INSTANCE
                ?: synchronized(this) {
                INSTANCE
                    ?: BillingRepository(
                        application
                    ).also {
                        INSTANCE =
                            it
                    }
            }
    }
}
