/*
 * Maps any item to a null content type, so all items are treated alike.
 */
package talvator.dars

// Default content type of a lazy list item.
object NullResultLambda2 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
