// Stands in for an unidentified library holder of a deferred action.
package actions

class ActionRef {
    @JvmField var action: Any? = null
}
