/*
 * Stores the login token and user name in one private SharedPreferences file. save writes both
 * values together, the getters return null until then, and clear erases everything in that file.
 */
package com.raltarel.app

import android.content.Context

/** Persistencia simple de sesión (token + usuario). */
object Session {
    private const val PREF = "codex_native"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER = "user"

    fun save(ctx: Context, token: String, user: String) {
        // apply writes to disk asynchronously, but later reads in the same process already see the
        // new values.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_TOKEN, token).putString(KEY_USER, user).apply()
    }
    fun token(ctx: Context): String? = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)
    fun user(ctx: Context): String? = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_USER, null)
    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
