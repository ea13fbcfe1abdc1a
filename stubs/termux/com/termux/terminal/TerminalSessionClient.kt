/* STAND-IN for the terminal emulator library's TerminalSessionClient: only the callbacks this app uses. */
package com.termux.terminal

interface TerminalSessionClient {
    fun onTextChanged(changedSession: TerminalSession)
    fun onSessionFinished(finishedSession: TerminalSession)
}
