/*
 * Returns null for any item, giving every item the same content type.
 */
package talvator.dars

// Default content type of a lazy list item.
object NullResultLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
