/*
 * Login screen that reads a username and password, rejects blank input with a toast, then calls
 * ApiClient.login on the IO dispatcher. On success it stores the token and username via
 * Session.save, opens HomeActivity and finishes itself. While the request runs the button is
 * disabled and a progress indicator is shown.
 */
package com.raltarel.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.raltarel.app.databinding.ActivityLoginBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnLogin.setOnClickListener { doLogin() }
        // Returning true consumes the keyboard action, so it submits the same way the button does.
        binding.inputPass.setOnEditorActionListener { _, _, _ -> doLogin(); true }
    }

    private fun doLogin() {
        // Only the username is trimmed; spaces in the password are kept as typed.
        val user = binding.inputUser.text?.toString()?.trim().orEmpty()
        val pass = binding.inputPass.text?.toString().orEmpty()
        if (user.isBlank() || pass.isBlank()) {
            Toast.makeText(this, "Usuario y contraseña", Toast.LENGTH_SHORT).show()
            return
        }
        binding.btnLogin.isEnabled = false
        binding.progress.visibility = View.VISIBLE
        binding.errorBox.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val token = withContext(Dispatchers.IO) { ApiClient.login(user, pass) }
                Session.save(this@LoginActivity, token, user)
                startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
                finish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                binding.errorBox.visibility = View.VISIBLE
                binding.errorBox.text = e.message ?: "Error de acceso"
            } finally {
                binding.btnLogin.isEnabled = true
                binding.progress.visibility = View.GONE
            }
        }
    }
}
