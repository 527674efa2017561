/*
 * Drives startTunnel through a Robolectric host activity and checks what reaches each engine. Each
 * test calls start, which launches startTunnel, answers the VPN prompt if one opened, and then
 * awaits the result. The assertions then read the backend's config, XrayCore's recorded inputs and
 * the module's activeEngine.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import com.wireguard.config.InetNetwork
import expo.modules.passagetunnel.TunnelConfigRecord
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.WireGuardBackend
import stubs.XrayCore

/** The host app's activity. */
class HostActivity : Activity() {
  val backend = WireGuardBackend()
  /**
   * Passing this backend makes the module's init hand it to VpnController, so host.backend.config
   * shows what the tunnel went UP with.
   */
  val module = TunnelModule(this, backend)

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    module.onActivityResult(requestCode, resultCode)
  }
}

@RunWith(RobolectricTestRunner::class)
class TunnelModuleTest {
  private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
  /**
   * 43 base64 characters plus padding decode to 32 bytes, the length a WireGuard key must have.
   */
  private val key = "A".repeat(43) + "="
  private val wireGuard = TunnelConfigRecord(
    address = "10.8.0.7/24",
    privateKey = key,
    serverPublic = key,
    endpoint = "127.0.0.1:51820",
  )

  private fun start(record: TunnelConfigRecord, result: Int = Activity.RESULT_OK) = runBlocking {
    // UNDISPATCHED runs startTunnel at once until it suspends on the permission prompt, so the
    // prompt is already recorded on the next line.
    val started = async(start = CoroutineStart.UNDISPATCHED) { host.module.startTunnel(record) }
    // This is null when VpnService.prepare finds the permission already held, and then no result
    // is sent.
    val prompt = shadowOf(host).nextStartedActivityForResult
    prompt?.let { shadowOf(host).receiveResult(it.intent, result, null) }
    started.await()
  }

  @Test
  fun startsWireGuard() {
    val own = host.packageName
    // The blank entry and the uninstalled package must be dropped, leaving only the app's own
    // package.
    start(wireGuard.copy(allowLan = true, excludedApps = listOf(" ", "not.installed", own)))
    val config = host.backend.config!!
    println(config.toWgQuickString())
    assertEquals(setOf(own), config.`interface`.excludedApplications)
    // The /24 address must become /32, and its last octet 7 must reappear in fd66::7.
    val addresses = setOf(InetNetwork.parse("10.8.0.7/32"), InetNetwork.parse("fd66::7/128"))
    assertEquals(addresses, config.`interface`.addresses)
    val lan = VpnController.lanNetworks.map(InetNetwork::parse).toSet()
    assertEquals(lan, config.peers[0].allowedIps)
    assertEquals("wireguard", host.module.activeEngine)
  }

  @Test
  fun startsXrayAfterWireGuard() {
    start(wireGuard)
    start(TunnelConfigRecord(engine = "xray", xrayOutbound = """{"tag":"proxy","protocol":"vless"}"""))
    // Starting Xray must first take WireGuard DOWN, which clears the recorded config.
    assertNull(host.backend.config)
    assertEquals("proxy", XrayCore.config!!.getJSONArray("outbounds").getJSONObject(0)["tag"])
    assertEquals(listOf("0.0.0.0/0", "::/0"), XrayCore.routes)
    assertEquals("xray", host.module.activeEngine)
  }

  @Test
  fun refusesBadConfigs() {
    // Each record must fail with invalid-config: an unknown engine, malformed JSON, an outbound
    // not tagged proxy, an IPv6-only address, or a bad key.
    listOf(
      TunnelConfigRecord(engine = "openvpn"),
      TunnelConfigRecord(engine = "xray", xrayOutbound = "{"),
      TunnelConfigRecord(engine = "xray", xrayOutbound = """{"tag":"direct","protocol":"vless"}"""),
      wireGuard.copy(address = "fd00::2"),
      wireGuard.copy(privateKey = "not a key"),
    ).forEach { record ->
      assertEquals("invalid-config", assertThrows(TunnelException::class.java) { start(record) }.code)
    }
  }

  @Test
  fun refusesWithoutPermission() {
    val e = assertThrows(TunnelException::class.java) { start(wireGuard, Activity.RESULT_CANCELED) }
    assertEquals("permission-denied", e.code)
    assertNull(host.backend.config)
  }
}
