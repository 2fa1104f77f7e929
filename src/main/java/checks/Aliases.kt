package checks
typealias Checks = com.google.android.gms.common.internal.Preconditions
