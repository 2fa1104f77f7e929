package jf
typealias e_2 = kotlinx.coroutines.flow.Flow<Any?>
typealias f_2 = kotlinx.coroutines.flow.FlowCollector<Any?>
