/*
 * Returns transform applied to items[index]; an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package talvator.dars

// Maps an item index to the key of the item at that index.
class IndexedItemMapper(private val transform: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return transform(items[index])
    }
}
