package unnamed

import stubs.XrayCore

/** Runs the Xray engine through its core. */
internal object XrayController {
  var state = TunnelState.DOWN

  /** Starts the core with the config, the routes of its VPN and the excluded apps. */
  fun startXray(config: String, allowLan: Boolean, excluded: Set<String>) {
    val routes = if (allowLan) VpnController.lanNetworks else listOf("0.0.0.0/0", "::/0")
    XrayCore.start(config, routes, excluded)
    state = TunnelState.UP
  }

  /** Stops the core. */
  suspend fun awaitStopped() {
    XrayCore.stop()
    state = TunnelState.DOWN
  }
}
