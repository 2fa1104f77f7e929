package app.guava
typealias ImmutableSequence = com.google.common.collect.ImmutableList<*>
typealias ListBuilder = com.google.common.collect.ImmutableList.Builder<Any?>
