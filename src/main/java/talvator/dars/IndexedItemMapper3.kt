/*
 * Returns transform(items[index]) as the item key; duplicate keys within one list make Compose
 * throw.
 */
package talvator.dars

// Maps an item index to the key of the item at that index.
class IndexedItemMapper3(private val transform: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return transform(items[index])
    }
}
