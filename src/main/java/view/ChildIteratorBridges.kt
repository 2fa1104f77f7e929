/*
 * ChildIterator reads the size of an IndexedCollection through size(); kotlin's AbstractList has it as a property.
 */
package view

import collections.IndexedCollection

internal fun IndexedCollection.size(): Int = size
