package a2
typealias e_2 = app.meter.TransferMeter
