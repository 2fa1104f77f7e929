// Stands in for Firebase App Check's FirebaseAppCheckRegistrar (not served): makes the client a component of the FirebaseApp.
package appcheck

import com.google.firebase.FirebaseApp
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency

class AppCheckRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> = listOf(
        Component.builder(AppCheckClient::class.java)
            .add(Dependency.required(FirebaseApp::class.java))
            .factory { AppCheckClient(it.get(FirebaseApp::class.java)) }
            .build(),
    )
}
