/*
 * Sign-in progress: idle, waiting, done, or failed with a message.
 */
package com.pelbedex.phone.ui.login

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    object Success : LoginState()
    data class Error(val message: String) : LoginState()
}
