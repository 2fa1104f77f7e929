// Stands in for merged suspend lambdas: datastore's migration initializer (kind 6) and the settings edit block (kind 10).
package datastore

class DataStoreBlock(@JvmField val target: Any?, @JvmField val argument: Any?, @JvmField val continuation: Any?, @JvmField val kind: Int) {
    constructor(target: Any?, continuation: Any?, kind: Int) : this(target, null, continuation, kind)
}
