/*
 * Holds one login and password pair in memory; setCredentials replaces both, and each getter
 * returns null until it is first called.
 */
package app.auth

object Credentials {
    private var login: String? = null
    private var password: String? = null

    fun getLogin(): String? {
        return login
    }

    fun getPassword(): String? {
        return password
    }

    fun setCredentials(baseUrl: String, login: String, password: String) {
        Credentials.login = login
        Credentials.password = password
    }
}
