// Stand-in for the in-app billing helper's other names of one purchase and one inventory class.
package com.hawk.android.googleplay.util

typealias IabPurchase = Purchase
typealias IabInventory = Inventory
