package app.headers

object HeaderMaps {
    /** Turns the channel's "httpHeaders" argument into request headers; entries with a null key or value are dropped. */
    @JvmStatic
    fun toHeaderMap(value: Any?): Map<String, String> {
        val map = value as? Map<*, *> ?: return emptyMap()
        val headers = LinkedHashMap<String, String>()
        for ((key, header) in map) {
            if (key != null && header != null) headers[key.toString()] = header.toString()
        }
        return headers
    }
}
