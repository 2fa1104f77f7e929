// Stands in for the Flutter embedding's HiddenLifecycleReference (not served).
package io.flutter.embedding.engine.plugins.lifecycle

import androidx.lifecycle.Lifecycle

class HiddenLifecycleReference(val lifecycle: Lifecycle?)
