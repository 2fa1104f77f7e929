package payloads
typealias BatchPayload = com.google.android.datatransport.cct.internal.BatchedLogRequest
typealias ServerReply = com.google.android.datatransport.cct.internal.LogResponse
