package model

/** The pending order alert that the in-app receiver reads back from the preferences. */
data class OrderAlertPayload(
    val orderId: String?,
    val uniqueOrderId: String?,
    val receivedAt: String?
)
