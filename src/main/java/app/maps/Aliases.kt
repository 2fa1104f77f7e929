package app.maps
typealias ResultMap = java.util.HashMap<String, Any?>
