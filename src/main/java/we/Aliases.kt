package we
typealias l_2 = (Any?) -> Any?
