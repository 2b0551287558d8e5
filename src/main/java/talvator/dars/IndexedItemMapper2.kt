/*
 * Applies transform to items[index]; unlike the key variant, a null result is allowed here.
 */
package talvator.dars

// Maps an item index to the content type of the item at that index.
class IndexedItemMapper2(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(items[index])
    }
}
