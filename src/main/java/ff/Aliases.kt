package ff
typealias a0_2 = kotlinx.coroutines.CoroutineScope
