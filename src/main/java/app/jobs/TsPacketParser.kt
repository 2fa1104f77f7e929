/*
 * MPEG-TS packet inspector for the recorder: the packet role of StreamingJsonEncoder with its two
 * section assemblers (PAT on pid 0, PMT on the pid the PAT names) in place, read back under the
 * names the recorder uses. pts is the last 33-bit clock reference of the PCR pid, discontinuity
 * the flag of the last packet, and patPackets/pmtPackets the raw packets of the last complete
 * tables, which start every new file.
 */
package app.jobs

class TsPacketParser {
  val packets = StreamingJsonEncoder().apply {
    jsonConfig = TsSectionAssembler()
    pendingDiscriminator = TsSectionAssembler()
  }

  fun parsePacket(packet: ByteArray) = packets.parsePacket(packet)

  val pts: Long? get() = packets.pendingTypeName as Long?
  val discontinuity: Boolean get() = packets.writingKey
  @Suppress("UNCHECKED_CAST")
  val patPackets: List<ByteArray> get() = packets.composer as List<ByteArray>? ?: emptyList()
  @Suppress("UNCHECKED_CAST")
  val pmtPackets: List<ByteArray> get() = packets.config as List<ByteArray>? ?: emptyList()
}

/**
 * Collects one PSI section of a pid from its packets: a packet with payload_unit_start begins a
 * section after its pointer field, and the section is complete once section_length bytes past
 * the 3-byte header are in. collect returns the finished section once, with copies of the packets
 * that carried it, and null otherwise.
 */
class TsSectionAssembler {
  class Section(val payload: ByteArray, val items: List<ByteArray>)

  private var buffer = java.io.ByteArrayOutputStream()
  private var carriers = ArrayList<ByteArray>()
  private var collecting = false

  fun collect(offset: Int, payloadStart: Boolean, packet: ByteArray): Section? {
    var start = offset
    if (payloadStart) {
      start += 1 + (packet[offset].toInt() and 255)
      if (start >= packet.size) return null
      buffer = java.io.ByteArrayOutputStream()
      carriers = ArrayList()
      collecting = true
    } else if (!collecting) {
      return null
    }
    carriers += packet.copyOf()
    buffer.write(packet, start, packet.size - start)
    val bytes = buffer.toByteArray()
    if (bytes.size < 3) return null
    val length = 3 + ((bytes[1].toInt() and 15) shl 8 or (bytes[2].toInt() and 255))
    if (bytes.size < length) return null
    collecting = false
    return Section(bytes.copyOf(length), carriers)
  }
}
