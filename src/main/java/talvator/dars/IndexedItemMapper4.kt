/*
 * Applies transform to items[index], which may return null; an index beyond the end of items
 * throws.
 */
package talvator.dars

// Maps an item index to the content type of the item at that index.
class IndexedItemMapper4(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(items[index])
    }
}
