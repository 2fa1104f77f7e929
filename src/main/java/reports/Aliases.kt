package reports
typealias DropReason = com.google.android.datatransport.runtime.firebase.transport.LogEventDropped.Reason
typealias ClientReport = com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
