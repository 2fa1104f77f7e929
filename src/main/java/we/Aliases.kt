package we
typealias a_2 = () -> Unit
typealias l_2 = (Any?) -> Any?
