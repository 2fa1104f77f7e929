package app.network

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import app.casting.ReceiverServer

// A new default network restarts a stopped receiver; changed addresses rebuild it on the current one.
class NetworkCallbackHandler(val server: ReceiverServer, val kind: Int) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        server.mainHandler.post { server.restartIfStopped() }
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        server.mainHandler.removeCallbacks(server.restartTask)
        server.mainHandler.post(server.restartTask)
    }
}
