package collections

typealias IndexedCollection = kotlin.collections.AbstractList<Any?>
