// Stands in for Tink's AesSivParameters (its constructor is private).
package w6

class d_2(@JvmField val keySizeBytes: Int, @JvmField val variant: c_2)
