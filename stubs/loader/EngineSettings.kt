// Stands in for the Flutter embedding's loader setting for software rendering (not served).
package loader

class EngineSettings {
    @JvmField var softwareRenderingDefault = false
}
