package gmsresult
typealias ConnectionOutcome = com.google.android.gms.common.ConnectionResult
