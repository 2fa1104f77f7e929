// Stands in for Guava MoreObjects.ToStringHelper's private ValueHolder list node.
package nodes

open class ValueNode(flags: Int) {
    @JvmField var next: ValueNode? = null
    @JvmField var value: Any? = null
    @JvmField var name: String? = null
}
