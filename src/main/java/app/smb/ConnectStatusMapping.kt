/*
 * Groups the NT status of a failed connect by NtStatus ordinal: 1 to 4 are logon failures, 5 and 6
 * are refused access, 0 is anything else.
 */
package app.smb

import com.hierynomus.mserref.NtStatus

object ConnectStatusMapping {
    val byOrdinal = IntArray(NtStatus.values().size).also {
        it[NtStatus.STATUS_LOGON_FAILURE.ordinal] = 1
        it[NtStatus.STATUS_PASSWORD_EXPIRED.ordinal] = 2
        it[NtStatus.STATUS_ACCOUNT_DISABLED.ordinal] = 3
        it[NtStatus.STATUS_LOGON_TYPE_NOT_GRANTED.ordinal] = 4
        it[NtStatus.STATUS_ACCESS_DENIED.ordinal] = 5
        it[NtStatus.STATUS_PRIVILEGE_NOT_HELD.ordinal] = 6
    }
}
