package jsonsettings
typealias JsonSettings = kotlinx.serialization.json.JsonConfiguration
