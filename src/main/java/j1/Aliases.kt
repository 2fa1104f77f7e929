package j1
typealias y = androidx.media3.datasource.TransferListener
typealias c_2 = androidx.media3.datasource.DataSource
typealias k_2 = androidx.media3.datasource.DataSpec
typealias t_2 = androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
