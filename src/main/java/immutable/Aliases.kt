package immutable
typealias FixedList = com.google.common.collect.ImmutableList
