/*
 * Loads the account's first vehicle, fetches its data when it is online, wakes it by polling, and
 * sends commands to it, publishing all results through one VehicleUiState flow. Every public
 * action launches a coroutine in viewModelScope and changes only some fields of the current state
 * through copy. The token is re-read from storage on each call, so once tryRefreshToken saves new
 * tokens, later calls use them. wake and sendCommand do nothing until load has stored a vehicle.
 */
package com.pelbedex.phone.ui.vehicle

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelbedex.phone.data.TokenStorage
import com.pelbedex.shared.repository.Result
import com.pelbedex.shared.repository.TeslaCommand
import com.pelbedex.shared.repository.TeslaRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VehicleViewModel(app: Application) : AndroidViewModel(app) {
    private val repo    = TeslaRepository()
    private val storage = TokenStorage(app)

    /**
     * The relay URL is restored from storage when the view model is created, and a missing value
     * becomes an empty string.
     */
    private val _ui = MutableStateFlow(VehicleUiState(commandRelayUrl = storage.getCommandRelayUrl() ?: ""))
    val ui: StateFlow<VehicleUiState> = _ui

    /**
     * This getter reads storage on every access, so a retry made after tryRefreshToken picks up
     * the refreshed access token.
     */
    private val token get() = storage.getAccessToken() ?: ""

    /** Counts the command messages shown, so a command's timer clears only its own message. */
    private var commandMessageCount = 0

    // ── Load vehicle + data ──────────────────────────────────

    fun load(): Job = viewModelScope.launch {
        _ui.value = _ui.value.copy(
            isLoading = true,
            errorMessage = null,
            requiresRelogin = false,
        )

        // Only the first vehicle in the list is used; an empty list leaves vehicle null and skips
        // fetchData.
        when (val result = repo.getVehicles(token)) {
            is Result.Success -> {
                val v = result.data.firstOrNull()
                _ui.value = _ui.value.copy(vehicle = v, isLoading = false)
                // Data is fetched only for an online vehicle, and it arrives in a separate job
                // after isLoading has already been cleared.
                if (v != null && v.state == "online") fetchData(v.id)
            }
            is Result.Error -> {
                var errorMessage = result.message
                // Any error, not only an auth error, causes one refresh and one retry. If the
                // refresh fails, the first error message is kept; otherwise the retry's message
                // replaces it.
                if (tryRefreshToken()) {
                    // 새 토큰으로 재시도
                    when (val retry = repo.getVehicles(token)) {
                        is Result.Success -> {
                            val v2 = retry.data.firstOrNull()
                            _ui.value = _ui.value.copy(vehicle = v2, isLoading = false)
                            if (v2 != null && v2.state == "online") fetchData(v2.id)
                            // Returning here skips the error update below, which would otherwise
                            // clear the vehicle just loaded.
                            return@launch
                        }
                        is Result.Error -> errorMessage = retry.message
                    }
                }
                _ui.value = _ui.value.copy(
                    isLoading = false,
                    errorMessage = errorMessage,
                )
            }
        }
    }

    /** 리프레시 토큰으로 액세스 토큰을 갱신합니다. 성공 시 true 반환 */
    private suspend fun tryRefreshToken(): Boolean {
        // Without a stored refresh token, no network call is made and the caller keeps its
        // original error.
        val refresh = storage.getRefreshToken() ?: return false
        return when (val r = repo.refreshToken(refresh)) {
            is Result.Success -> { storage.save(r.data); true }
            is Result.Error   -> false
        }
    }

    /**
     * isLoading is not set here; this job only clears it when it finishes.
     */
    private fun fetchData(id: Long): Job = viewModelScope.launch {
        val result = repo.getVehicleData(token, id)
        // When the refresh succeeds, the retry's outcome replaces the first result, so the when
        // below only handles results for which no refresh was done or the refresh failed.
        if (result is Result.Error && tryRefreshToken()) {
            when (val retry = repo.getVehicleData(token, id)) {
                is Result.Success -> {
                    _ui.value = _ui.value.copy(
                        vehicleData = retry.data,
                        isLoading = false,
                        errorMessage = null,
                        requiresRelogin = false,
                    )
                }
                is Result.Error -> {
                    // The check is a substring test: a message containing "HTTP 403" sets
                    // requiresRelogin and shows the fixed re-login text, while any other message
                    // is shown as is.
                    val requiresRelogin = retry.message.contains("HTTP 403")
                    _ui.value = _ui.value.copy(
                        isLoading = false,
                        errorMessage = if (requiresRelogin) {
                            "데이터 로드 실패: 저장된 토큰 권한이 오래되었을 수 있습니다. 다시 로그인해 주세요."
                        } else {
                            "데이터 로드 실패: ${retry.message}"
                        },
                        requiresRelogin = requiresRelogin,
                    )
                }
            }
            return@launch
        }
        when (result) {
            is Result.Success -> {
                _ui.value = _ui.value.copy(
                    vehicleData = result.data,
                    isLoading = false,
                    errorMessage = null,
                    requiresRelogin = false,
                )
            }
            is Result.Error -> {
                val requiresRelogin = result.message.contains("HTTP 403")
                _ui.value = _ui.value.copy(
                    isLoading = false,
                    errorMessage = if (requiresRelogin) {
                        "데이터 로드 실패: 저장된 토큰 권한이 오래되었을 수 있습니다. 다시 로그인해 주세요."
                    } else {
                        "데이터 로드 실패: ${result.message}"
                    },
                    requiresRelogin = requiresRelogin,
                )
            }
        }
    }

    // ── Wake up ──────────────────────────────────────────────

    fun wake(): Job = viewModelScope.launch {
        val v = _ui.value.vehicle ?: return@launch
        _ui.value = _ui.value.copy(isWaking = true)
        // The wake-up result is ignored; only the polling below decides whether the wake
        // succeeded.
        repo.wakeUp(token, v.id)
        // Up to 12 polls 5 s apart give the vehicle about 60 s to come online.
        repeat(12) {
            delay(5_000)
            val check = repo.getVehicles(token)
            if (check is Result.Success) {
                // The vehicle is matched by id instead of taking the first entry, so a reordered
                // list still finds it.
                val updated = check.data.firstOrNull { it.id == v.id }
                if (updated != null && updated.state == "online") {
                    _ui.value = _ui.value.copy(vehicle = updated, isWaking = false)
                    fetchData(updated.id)
                    return@launch
                }
            }
        }
        // This is reached when all 12 polls fail or the vehicle stays offline; the stored vehicle
        // is left unchanged.
        _ui.value = _ui.value.copy(isWaking = false)
    }

    // ── Commands ─────────────────────────────────────────────

    fun sendCommand(cmd: TeslaCommand): Job = viewModelScope.launch {
        val v = _ui.value.vehicle ?: return@launch
        when (val result = repo.sendCommand(token, v, cmd, _ui.value.commandRelayUrl)) {
            is Result.Success -> {
                _ui.value = _ui.value.copy(
                    commandMessage = if (result.data.result) "완료" else result.data.reason,
                    requiresVehicleKeyPairing = false,
                )
                // Data is refreshed only when the vehicle reports result true; otherwise its
                // reason is shown instead.
                if (result.data.result) fetchData(v.id)
            }
            is Result.Error -> {
                // This flag comes from a substring test on the error message.
                val requiresVehicleKeyPairing = result.message.contains("Tesla Vehicle Command Protocol required")
                val msg = if (requiresVehicleKeyPairing) {
                    "실패: 이 차량 제어는 Tesla 앱의 차량 등록과 서명 프록시가 모두 필요합니다."
                } else {
                    "실패: ${result.message}"
                }
                _ui.value = _ui.value.copy(commandMessage = msg, requiresVehicleKeyPairing = requiresVehicleKeyPairing)
            }
        }
        // Clears the message after 4 s, unless a later command has shown its own message since.
        val shown = ++commandMessageCount
        // Example: command A shows its message as count 1, and command B ends 2 s later as count
        // 2. At 4 s A sees 1 ≠ 2 and leaves B's message, which B clears at 6 s.
        delay(4_000)
        if (shown == commandMessageCount) _ui.value = _ui.value.copy(commandMessage = null)
    }

    fun updateCommandRelayUrl(url: String) {
        // trimEnd removes every trailing slash, so "  host/api//  " becomes "host/api".
        val normalized = url.trim().trimEnd('/')
        storage.saveCommandRelayUrl(normalized)
        _ui.value = _ui.value.copy(
            commandRelayUrl = normalized,
            commandMessage = if (normalized.isBlank()) {
                "제어 서버 주소를 지웠습니다. 이제 직접 Fleet REST만 사용합니다."
            } else {
                "제어 서버 주소를 저장했습니다."
            },
        )
    }

    fun relogin() {
        storage.clear()
        // The whole state is replaced, which drops the vehicle, its data and all flags. The relay
        // URL is read back after clear(), so the state keeps whatever storage still holds.
        _ui.value = VehicleUiState(commandRelayUrl = storage.getCommandRelayUrl() ?: "")
    }
}
