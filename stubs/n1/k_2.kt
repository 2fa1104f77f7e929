// Stand-in for an unidentified media3 analytics listener event (merged lambda class).
package n1

class k_2(@JvmField val kind: Int)
