/*
 * Supplies a content-type function that maps every item to null.
 */
package ma.bipassistance.mobile

object PaymentsPanelNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
