// Stands in for merged suspend lambdas: datastore's migration initializer (kind 6) and the settings edit block (kind 10).
package aa

class DataStoreBlock(@JvmField val a: Any?, @JvmField val b: Any?, @JvmField val c: Any?, @JvmField val kind: Int) {
    constructor(a: Any?, continuation: Any?, kind: Int) : this(a, null, continuation, kind)
}
