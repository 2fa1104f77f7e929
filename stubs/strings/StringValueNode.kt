// Stands in for Guava MoreObjects.ToStringHelper's private UnconditionalValueHolder.
package strings

import nodes.ValueNode

class StringValueNode(flags: Int) : ValueNode(flags)
