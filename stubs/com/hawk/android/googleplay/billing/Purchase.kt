// Stand-in for the in-app billing helper's billing.Purchase: the same class as util.Purchase.
package com.hawk.android.googleplay.billing

typealias Purchase = com.hawk.android.googleplay.util.Purchase
