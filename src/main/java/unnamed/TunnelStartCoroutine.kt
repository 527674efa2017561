/*
 * Starts a VPN tunnel with one of two engines, chosen by record.engine. For "xray", it parses the
 * supplied outbound JSON and embeds it in a generated config: a tun inbound, the proxy outbound
 * plus a "direct" freedom outbound, and one rule routing tun traffic to "proxy". For "wireguard",
 * it checks the addresses, keys and endpoint and builds a library Config. Both paths then keep
 * only excluded apps that are installed, request VPN permission, wait for the other engine to
 * stop, record activeEngine and start the engine on the IO dispatcher.
 */
package unnamed

import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import expo.modules.passagetunnel.TunnelConfigRecord
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun TunnelModule.startTunnel(record: TunnelConfigRecord) {
  if (record.engine == "xray") {
    val rawOutbound = record.xrayOutbound
      ?: throw TunnelException("invalid-config", "xrayOutbound is required")
    val outbound = try {
      JSONObject(rawOutbound)
    } catch (e: Exception) {
      throw TunnelException("invalid-config", "xrayOutbound is not JSON", e)
    }
    val protocol = outbound.optString("protocol")
    // The tag must be exactly "proxy" because the routing rule below names outboundTag "proxy".
    // Any other tag or protocol is rejected before anything starts.
    if (outbound.optString("tag") != "proxy" || protocol !in listOf("hysteria", "vless")) {
      throw TunnelException(
        "invalid-config",
        "xrayOutbound must be the hysteria or vless \"proxy\" outbound"
      )
    }
    val xrayConfig = JSONObject()
      .put("log", JSONObject().put("loglevel", "warning"))
      .put(
        "inbounds",
        JSONArray().put(
          JSONObject()
            .put("tag", "tun")
            .put("protocol", "tun")
            .put(
              "settings",
              JSONObject()
                .put("name", "xray0")
                .put("mtu", 1500),
            )
            .put(
              "sniffing",
              JSONObject()
                .put("enabled", true)
                .put("destOverride", JSONArray().put("http").put("tls").put("quic"))
                .put("routeOnly", true),
            ),
        ),
      )
      .put(
        "outbounds",
        JSONArray()
          .put(outbound)
          .put(JSONObject().put("tag", "direct").put("protocol", "freedom")),
      )
      .put(
        "routing",
        JSONObject()
          .put("domainStrategy", "AsIs")
          .put(
            "rules",
            JSONArray().put(
              JSONObject()
                .put("type", "field")
                .put("inboundTag", JSONArray().put("tun"))
                .put("outboundTag", "proxy"),
            ),
          ),
      )
    // Each entry is trimmed, blanks are dropped, and any package the package manager cannot
    // resolve is silently skipped. The set also collapses duplicates.
    val excluded = (record.excludedApps ?: emptyList())
      .map { it.trim() }
      .filter { pkg ->
        pkg.isNotEmpty() &&
          context().packageManager.let { pm -> runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess }
      }
      .toSet()
    // Permission is asked only after the config has been built, so a malformed record fails
    // without showing a prompt.
    val granted = requestVpnPermission()
    if (!granted) {
      throw TunnelException("permission-denied", "VPN permission refused")
    }
    // Stop the WireGuard engine before starting Xray.
    if (VpnController.state != TunnelState.DOWN) {
      VpnController.awaitStopped()
    }
    // This is set before the start call, so it already names the new engine while that engine is
    // starting.
    activeEngine = "xray"
    withContext(Dispatchers.IO) {
      XrayController.startXray(xrayConfig.toString(), record.allowLan, excluded)
    }
    return
  }
  if (record.engine != "wireguard") {
    throw TunnelException("invalid-config", "engine must be wireguard or xray")
  }
  val pm = context().packageManager
  val config: Config
  val address4 = record.address.trim().substringBefore('/')
  if (!VpnController.ipv4Regex.matches(address4)) {
    throw TunnelException("invalid-config", "address must be an IPv4 address")
  }
  if (record.privateKey.isBlank() || record.serverPublic.isBlank() ||
    record.endpoint.isBlank()
  ) {
    throw TunnelException("invalid-config", "privateKey, serverPublic and endpoint are required")
  }
  val address6 = record.address6?.trim()?.substringBefore('/')?.takeIf { it.isNotEmpty() }
    ?: ("fd66::" + (address4.substringAfterLast('.').toIntOrNull() ?: 2))
  val excluded = (record.excludedApps ?: emptyList())
    .map { it.trim() }
    .filter { pkg -> pkg.isNotEmpty() && runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess }
    .toSet()
  // Parse errors from the library (private key, public key, endpoint, CIDR) are rewrapped as
  // "invalid-config" with the original message. A TunnelException passes through unchanged.
  try {
    val iface = Interface.Builder()
      .parsePrivateKey(record.privateKey.trim())
      .addAddress(InetNetwork.parse("$address4/32"))
      .addAddress(InetNetwork.parse("$address6/128"))
      .addDnsServer(InetAddress.getByName("1.1.1.1"))
      .setMtu(1380)
      .excludeApplications(excluded)
      .build()
    val peerBuilder = Peer.Builder()
      .parsePublicKey(record.serverPublic.trim())
      .setEndpoint(InetEndpoint.parse(record.endpoint.trim()))
    // With allowLan, only the lanNetworks entries become allowed IPs. Otherwise the IPv4 and IPv6
    // defaults send all traffic to the peer.
    if (record.allowLan) {
      VpnController.lanNetworks.forEach { cidr -> peerBuilder.addAllowedIp(InetNetwork.parse(cidr)) }
    } else {
      peerBuilder.addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
      peerBuilder.addAllowedIp(InetNetwork.parse("::/0"))
    }
    // The persistent keepalive is 25 seconds. Exactly one peer is added.
    config = Config.Builder()
      .setInterface(iface)
      .addPeer(peerBuilder.setPersistentKeepalive(25).build())
      .build()
  } catch (e: TunnelException) {
    throw e
  } catch (e: Exception) {
    throw TunnelException("invalid-config", e.message ?: e.javaClass.simpleName, e)
  }
  val granted = requestVpnPermission()
  if (!granted) {
    throw TunnelException("permission-denied", "VPN permission refused")
  }
  // Stop the Xray engine before starting WireGuard.
  if (XrayController.state != TunnelState.DOWN) {
    XrayController.awaitStopped()
  }
  activeEngine = "wireguard"
  // The start call runs on the IO dispatcher so the caller's context is not blocked while
  // WireGuard comes up.
  withContext(Dispatchers.IO) {
    VpnController.startWireGuard(config)
  }
}
