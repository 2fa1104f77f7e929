// Stand-in for an unidentified media3 listener event value (decoder statistics event).
package stats

class DecoderStats(@JvmField val value: Any?)
