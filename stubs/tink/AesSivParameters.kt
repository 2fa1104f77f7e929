// Stands in for Tink's AesSivParameters (its constructor is private).
package tink

class AesSivParameters(@JvmField val keySizeBytes: Int, @JvmField val variant: com.google.crypto.tink.daead.AesSivParameters.Variant)
