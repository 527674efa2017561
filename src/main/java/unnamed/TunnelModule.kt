package unnamed

import android.app.Activity
import android.content.Context
import android.net.VpnService
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import kotlinx.coroutines.CompletableDeferred

private const val VPN_REQUEST_CODE = 1

/** Thrown by startTunnel with a code for the host app. */
class TunnelException(val code: String, message: String, cause: Throwable? = null) :
  Exception(message, cause)

/** The state of an engine. */
enum class TunnelState { DOWN, UP }

/** The module that the host app creates with its activity. */
class TunnelModule(
  private val activity: Activity,
  wireGuard: Backend = GoBackend(activity.applicationContext),
) {
  internal var activeEngine: String? = null
  private var permission = CompletableDeferred<Boolean>()

  init {
    VpnController.backend = wireGuard
  }

  internal fun context(): Context = activity.applicationContext

  /** Asks for the VPN permission unless it is held, and returns whether it is granted. */
  internal suspend fun requestVpnPermission(): Boolean {
    val intent = VpnService.prepare(context()) ?: return true
    permission = CompletableDeferred()
    activity.startActivityForResult(intent, VPN_REQUEST_CODE)
    return permission.await()
  }

  /** Takes the answer to the VPN prompt from the host activity. */
  fun onActivityResult(requestCode: Int, resultCode: Int) {
    if (requestCode == VPN_REQUEST_CODE) {
      permission.complete(resultCode == Activity.RESULT_OK)
    }
  }
}
