// Stand-ins for WireGuard's GoBackend and the Xray core, whose native code runs only on a device.
package stubs

import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.json.JSONObject

/** Keeps the Config that the tunnel is UP with. */
class WireGuardBackend : Backend {
  var config: Config? = null

  override fun getState(tunnel: Tunnel) = Tunnel.State.of(config != null)

  override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
    this.config = config.takeIf { state == Tunnel.State.UP }
    return getState(tunnel)
  }

  override fun getRunningTunnelNames() = TODO()
  override fun getStatistics(tunnel: Tunnel) = TODO()
  override fun getVersion() = TODO()
  override fun isAlwaysOn() = TODO()
  override fun isLockdownEnabled() = TODO()
}

/** Keeps the config, routes and excluded apps that it was started with. */
object XrayCore {
  var config: JSONObject? = null
  var routes = emptyList<String>()
  var excluded = emptySet<String>()

  fun start(config: String, routes: List<String>, excluded: Set<String>) {
    this.config = JSONObject(config)
    this.routes = routes
    this.excluded = excluded
  }

  fun stop() {
    config = null
  }
}
