/*
 * Links one purchasable item id to the lens ids it unlocks.
 */
package co.talnotec.rica.analytics

class PurchaseItem constructor(val itemId: String, val lensIds: Array<String>, private val type: PurchaseItem.PurchaseType) {

    enum class PurchaseType {
        INSTAGRAM, EMAIL_OR_MESSAGE, PURCHASE
    }
}
