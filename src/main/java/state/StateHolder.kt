/*
 * A kind and a flag that MainActivity holds; nothing in the app reads them.
 */
package state

class StateHolder(val kind: Int, var flag: Boolean)
