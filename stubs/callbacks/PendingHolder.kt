// Stands in for an unidentified library holder whose value a posted library runnable reads.
package callbacks

class PendingHolder {
    @JvmField var value: Any? = null
}
