/*
 * Turns a sign-in code into tokens and reports progress through state. On success it saves the
 * tokens, then sends them to connected watches, and only then publishes Success. On a repository
 * error only the message is published and storage is left as it was.
 */
package com.pelbedex.phone.ui.login

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.pelbedex.phone.data.TokenStorage
import com.pelbedex.phone.data.WearSyncManager
import com.pelbedex.shared.repository.Result
import com.pelbedex.shared.repository.TeslaRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LoginViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = TeslaRepository()
    private val storage = TokenStorage(app)
    private val wearSync = WearSyncManager(app)

    private val _state = MutableStateFlow<LoginState>(LoginState.Idle)
    val state: StateFlow<LoginState> = _state

    /**
     * Returns the launched Job, so a caller can wait for or cancel the exchange.
     */
    fun exchangeCode(code: String): Job = viewModelScope.launch {
        _state.value = LoginState.Loading
        when (val result = repo.exchangeCode(code)) {
            is Result.Success -> {
                // Commits synchronously, so once Success is set, a successful commit can already
                // be read through any TokenStorage.
                storage.save(result.data)
                // Success waits for this sync, which catches its own send and node-list errors.
                wearSync.syncToken(result.data.accessToken, result.data.refreshToken)
                _state.value = LoginState.Success
            }
            is Result.Error -> _state.value = LoginState.Error(result.message)
        }
    }
}
