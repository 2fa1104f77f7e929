// Stands in for kotlin.sequences.TransformingSequence (kotlin-stdlib internal; its fields are private).
package app.viewtree

class MappedSequence(val sequence: Sequence<Any?>, val transformer: (Any?) -> Any?)
