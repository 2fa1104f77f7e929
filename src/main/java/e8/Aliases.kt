package e8
typealias ConnectionProbe = picker.ConnectionProbe
