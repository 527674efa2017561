package unnamed

import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val OCTET = "(25[0-5]|2[0-4]\\d|1?\\d?\\d)"

/** Runs the WireGuard engine through its backend's one tunnel. */
internal object VpnController {
  val ipv4Regex = Regex("($OCTET\\.){3}$OCTET")

  /** Every IPv4 address but the private ranges, then all of IPv6. */
  val lanNetworks = (
    "0.0.0.0/5 8.0.0.0/7 11.0.0.0/8 12.0.0.0/6 16.0.0.0/4 32.0.0.0/3 64.0.0.0/2 128.0.0.0/3 " +
      "160.0.0.0/5 168.0.0.0/6 172.0.0.0/12 172.32.0.0/11 172.64.0.0/10 172.128.0.0/9 " +
      "173.0.0.0/8 174.0.0.0/7 176.0.0.0/4 192.0.0.0/9 192.128.0.0/11 192.160.0.0/13 " +
      "192.169.0.0/16 192.170.0.0/15 192.172.0.0/14 192.176.0.0/12 192.192.0.0/10 193.0.0.0/8 " +
      "194.0.0.0/7 196.0.0.0/6 200.0.0.0/5 208.0.0.0/4 224.0.0.0/3 ::/0"
    ).split(" ")

  lateinit var backend: Backend
  var state = TunnelState.DOWN

  private val tunnel = object : Tunnel {
    override fun getName() = "wg0"

    override fun onStateChange(newState: Tunnel.State) {
      state = TunnelState.valueOf(newState.name)
    }
  }

  /** Sets the tunnel UP with the config and blocks until it is. */
  fun startWireGuard(config: Config) {
    tunnel.onStateChange(backend.setState(tunnel, Tunnel.State.UP, config))
  }

  /** Sets the tunnel DOWN and returns once it is. */
  suspend fun awaitStopped() = withContext(Dispatchers.IO) {
    tunnel.onStateChange(backend.setState(tunnel, Tunnel.State.DOWN, null))
  }
}
