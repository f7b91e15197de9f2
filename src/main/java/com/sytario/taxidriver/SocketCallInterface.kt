package com.sytario.taxidriver

interface SocketCallInterface {
    /** Returns the last GPS position as a string for the web page. */
    fun getLastGpsJson(): String
    /** Called from the web page when the user logs out. */
    fun logout()
    fun saveURL(url: String)
    /** Called from the web page when the driver changes status. */
    fun setDriverStatus(code: Int)
    /**
     * Receives the token the web page passes in to open the socket.
     */
    fun startSocket(token: String)
}
