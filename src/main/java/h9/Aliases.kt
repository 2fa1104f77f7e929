package h9
typealias u_2 = androidx.media3.datasource.DefaultHttpDataSource.Factory
