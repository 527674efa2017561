package expo.modules.passagetunnel

/** The tunnel settings that the host app hands to startTunnel. */
data class TunnelConfigRecord(
  val engine: String = "wireguard",
  val address: String = "",
  val privateKey: String = "",
  val serverPublic: String = "",
  val endpoint: String = "",
  val address6: String? = null,
  val allowLan: Boolean = false,
  val excludedApps: List<String>? = null,
  val xrayOutbound: String? = null,
)
