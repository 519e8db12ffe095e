package com.meldaro.diaries.services.billing

/**
 * Implemented by the screen that owns the billing stand-in: purchase starts buying a product, and the
 * billing side answers through onPurchaseStateChanged and onPurchaseMessage.
 */
interface PurchaseCallback {

    fun purchase(sku: String)

    fun onPurchaseMessage(message: String?)

    fun onPurchaseStateChanged(hasPurchased: Boolean)
}
