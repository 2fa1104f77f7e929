package ua
typealias a_2 = com.hierynomus.msfscc.FileAttributes
