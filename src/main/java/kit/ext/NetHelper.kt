/*
 * Tracks the device's default network and publishes a snapshot of it as a State through
 * networkData. startListen takes one snapshot, registers this object as the default-network
 * callback, and starts a loop on mainScope that takes a new snapshot every second. Every callback
 * override just calls updateState, which reads the active network and chooses Loss, Wifi, Cellular
 * or Other. loopJob serves as the listening flag, so startListen and stopListen each do nothing
 * when called twice in a row. The query helpers read the system services on demand and work
 * whether or not listening has started.
 */
package kit.ext

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.*
import androidx.lifecycle.LiveData
import kit.livedata.StateLiveData
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/****************************************************************************************************
 * Description:    网络变化辅助类                                                                        *
 ****************************************************************************************************/
@SuppressLint("MissingPermission")
object NetHelper : ConnectivityManager.NetworkCallback() {

  /**
   * Only updateState writes this holder; observers see it through networkData.
   */
  private val _networkData = StateLiveData<State>()
  val networkData: LiveData<StateLiveData.State<State>> get() = _networkData.asLiveData()
  /**
   * For Wifi, Cellular and Other, isAvailable is the INTERNET-and-VALIDATED result from
   * updateState, so a connected network without validated internet still reports false.
   */
  sealed class State(val isAvailable: Boolean) {
    /**
     * [Network]、[NetworkCapabilities]、[LinkProperties] 将使用手机上默认的网络。
     * 要监听特定的网络，使用 [ConnectivityManager.registerNetworkCallback]，
     * 并将得到一个 [Network] 对象，之后可以使用 [ConnectivityManager.getNetworkCapabilities]、
     * [ConnectivityManager.getLinkProperties]，但在监听返回时需要过滤网络。
     */
    class Wifi(
      isAvailable: Boolean,
      val network: Network,
      val capabilities: NetworkCapabilities?,
      val linkProperties: LinkProperties?,
      val wifiInfo: WifiInfo,
      val currentSignalLevel: Int,
      val minSignalLevel: Int,
      val maxSignalLevel: Int,
    ) : State(isAvailable)

    class Cellular(
      isAvailable: Boolean,
      val network: Network,
      val capabilities: NetworkCapabilities?,
      val linkProperties: LinkProperties?,
    ) : State(isAvailable)

    class Other(
      isAvailable: Boolean,
      val network: Network,
      val capabilities: NetworkCapabilities?,
      val linkProperties: LinkProperties?,
    ) : State(isAvailable)

    // Emitted only when there is no active network at all.
    data object Loss : State(false)
  }

  /**
   * type keeps the raw TelephonyManager constant, so callers can still tell HSDPA from UMTS inside
   * Cellular3G.
   */
  sealed class CellularType(val type: Int) {
    class Cellular2G(type: Int) : CellularType(type) // 2G
    class Cellular3G(type: Int) : CellularType(type) // 3G[HSDPA]
    class Cellular4G(type: Int) : CellularType(type) // 4G
    class Cellular5G(type: Int) : CellularType(type) // 5G
    class CellularOther(type: Int) : CellularType(type) // Other
  }

  /**
   * Lazy, so app is first read only when a query or listener needs the service.
   */
  private val connectivityManager by lazy {
    app.getSystemService(
      Context.CONNECTIVITY_SERVICE
    ) as ConnectivityManager
  }

  private val wifiManager by lazy { app.getSystemService(Context.WIFI_SERVICE) as WifiManager }
  private val telephonyManager by lazy { app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
  /**
   * Non-null exactly while listening is active.
   */
  private var loopJob: Job? = null
  /**
   * 开始监听
   * 每秒获取一次信号强度
   */
  fun startListen() {
    // Keeps a second call from registering the callback again and starting a second loop.
    if (loopJob != null) return
    // Publishes a first value right away instead of waiting for a callback or the first loop tick.
    updateState()
    connectivityManager.registerDefaultNetworkCallback(this)
    loopJob = mainScope.launch {
      while (isActive) {
        // The delay comes first, so the first polled update lands one second after start; polling
        // picks up signal-level changes between callbacks.
        delay(1_000L)
        updateState()
      }
    }
  }

  /**
   * 停止监听
   */
  fun stopListen() {
    // The loop is cancelled before the callback is unregistered, and loopJob is cleared so
    // startListen can run again.
    if (loopJob == null) return
    loopJob?.cancel()
    loopJob = null
    connectivityManager.unregisterNetworkCallback(this)
  }

  /**
   * 网络是否付费
   */
  fun isActiveNetworkMetered() = connectivityManager.isActiveNetworkMetered

  /**
   * 网络功能
   */
  fun getNetworkCapabilities() =
    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

  /**
   * Null capabilities count as not having the transport.
   */
  fun hasTransport(transportType: Int, capabilities: NetworkCapabilities?) =
    capabilities?.hasTransport(transportType) ?: false

  fun hasCapability(capability: Int, capabilities: NetworkCapabilities?) =
    capabilities?.hasCapability(capability) ?: false

  /**
   * Always false below API 33, where hasEnterpriseId does not exist, and when there is no active
   * network.
   */
  fun hasEnterpriseId(enterpriseId: Int): Boolean {
    val network = connectivityManager.activeNetwork
    val info = connectivityManager.getNetworkCapabilities(network)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      info?.hasEnterpriseId(enterpriseId) ?: false
    } else
      false
  }

  /**
   * Maps the raw data network type to a generation, e.g. NETWORK_TYPE_HSPAP gives Cellular3G and
   * NETWORK_TYPE_IWLAN is grouped with 4G; unknown and unlisted types give CellularOther.
   */
  fun cellularType(): CellularType {
    val type = telephonyManager.dataNetworkType
    return when (type) {
      NETWORK_TYPE_UNKNOWN -> CellularType.CellularOther(type)
      NETWORK_TYPE_GPRS, NETWORK_TYPE_EDGE, NETWORK_TYPE_CDMA, NETWORK_TYPE_1xRTT, NETWORK_TYPE_IDEN, NETWORK_TYPE_GSM -> CellularType.Cellular2G(
        type
      )
      NETWORK_TYPE_UMTS, NETWORK_TYPE_EVDO_0, NETWORK_TYPE_EVDO_A, NETWORK_TYPE_HSDPA, NETWORK_TYPE_HSUPA, NETWORK_TYPE_HSPA, NETWORK_TYPE_EVDO_B, NETWORK_TYPE_EHRPD, NETWORK_TYPE_HSPAP, NETWORK_TYPE_TD_SCDMA -> CellularType.Cellular3G(
        type
      )
      NETWORK_TYPE_LTE, NETWORK_TYPE_IWLAN -> CellularType.Cellular4G(type)
      NETWORK_TYPE_NR -> CellularType.Cellular5G(type)
      else -> CellularType.CellularOther(type)
    }
  }

  /**
   * The callback arguments are ignored; updateState always re-reads the current active network.
   */
  override fun onAvailable(network: Network) {
    super.onAvailable(network)
    updateState()
  }

  override fun onLosing(network: Network, maxMsToLive: Int) {
    super.onLosing(network, maxMsToLive)
    updateState()
  }

  override fun onLost(network: Network) {
    super.onLost(network)
    updateState()
  }

  override fun onUnavailable() {
    super.onUnavailable()
    updateState()
  }

  override fun onCapabilitiesChanged(
    network: Network, networkCapabilities: NetworkCapabilities
  ) {
    super.onCapabilitiesChanged(network, networkCapabilities)
    updateState()
  }

  override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
    super.onLinkPropertiesChanged(network, linkProperties)
    updateState()
  }

  override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
    super.onBlockedStatusChanged(network, blocked)
    updateState()
  }

  fun updateState() {
    val network = connectivityManager.activeNetwork
    val capabilities = connectivityManager.getNetworkCapabilities(network)
    val linkProperties = connectivityManager.getLinkProperties(network)
    // Capabilities and link properties were already queried for a null network; that case is
    // reported as Loss here.
    if (network == null) {
      _networkData.success(State.Loss)
      return
    }
    // Example: Wi-Fi behind a captive portal has INTERNET but not VALIDATED, so the state is
    // published with isAvailable false.
    val isValidated = hasCapability(
      NetworkCapabilities.NET_CAPABILITY_INTERNET, capabilities
    )
        && hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED, capabilities)
    // Wi-Fi is tested before cellular, so a network with both transports is reported as Wifi.
    if (hasTransport(NetworkCapabilities.TRANSPORT_WIFI, capabilities)) {
      // From Q the WifiInfo comes from the capabilities' transportInfo, falling back to
      // wifiManager.connectionInfo when that is null or not a WifiInfo.
      val wifiInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        capabilities?.transportInfo?.let {
          it as? WifiInfo
        } ?: wifiManager.connectionInfo
      else
        wifiManager.connectionInfo
      // Without a WifiInfo no signal level can be computed, so the network is reported as Other.
      if (wifiInfo == null) {
        _networkData.success(State.Other(isValidated, network, capabilities, linkProperties))
        return
      }
      val rssi = wifiInfo.rssi
      // Before R the maximum is fixed at 4, and calculateSignalLevel gets 5 levels, giving results
      // 0..4 that match minSignalLevel 0.
      val maxSignalLevel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        wifiManager.maxSignalLevel
      else
        4
      val calculateSignalLevel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        wifiManager.calculateSignalLevel(rssi)
      else
        WifiManager.calculateSignalLevel(rssi, maxSignalLevel + 1)
      val minSignalLevel = 0
      _networkData.success(
        State.Wifi(
          isValidated,
          network,
          capabilities,
          linkProperties,
          wifiInfo,
          calculateSignalLevel,
          minSignalLevel,
          maxSignalLevel
        )
      )
    } else if (hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR, capabilities)) {
      // Cellular states carry no signal level; cellularType gives the generation separately.
      _networkData.success(State.Cellular(isValidated, network, capabilities, linkProperties))
    } else {
      _networkData.success(State.Other(isValidated, network, capabilities, linkProperties))
    }
  }
}
