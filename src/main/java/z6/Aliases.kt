package z6
typealias b0_2 = app.smb.SmbDataSourceFactory
