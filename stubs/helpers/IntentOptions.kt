// Stands in for androidx.browser's CustomTabColorSchemeParams.Builder as the custom-tabs intent builder holds it.
package helpers

class IntentOptions(flags: Int)
