package jsonformat
typealias JsonFormat = kotlinx.serialization.json.Json
typealias DiscriminatorMode = kotlinx.serialization.json.ClassDiscriminatorMode
typealias ClassDiscriminator = kotlinx.serialization.json.JsonClassDiscriminator
