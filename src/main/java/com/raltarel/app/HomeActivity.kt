/*
 * Shows the signed-in user a strip of categories and a grid of channels, and sends them to
 * LoginActivity when no token is stored or the catalog fails to load with an authorization-like
 * error. onCreate checks Session, sets up both layout managers and calls load, which fetches the
 * catalog off the main thread. bindCategories and filterChannels each install a new adapter that
 * reads the activity's list fields. Tapping a category stores selectedCat and rebuilds the channel
 * adapter. Choosing a channel starts PlayerActivity with its id, name and number.
 */
package com.raltarel.app

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.raltarel.app.databinding.ActivityHomeBinding

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeActivity : AppCompatActivity() {
    private lateinit var binding: ActivityHomeBinding
    private var categories = listOf<ApiClient.Category>()
    private var allChannels = listOf<ApiClient.Channel>()
    private var filtered = listOf<ApiClient.Channel>()
    private var selectedCat: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val token = Session.token(this)
        if (token.isNullOrBlank()) {
            // With no token, the activity goes to login and returns, so no views are set up and no
            // catalog request is made.
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        binding.userLabel.text = Session.user(this) ?: "Usuario"
        binding.btnLogout.setOnClickListener {
            Session.clear(this); startActivity(Intent(this, LoginActivity::class.java)); finish()
        }
        // The column count is worked out once, when the activity is created.
        binding.channelGrid.layoutManager = GridLayoutManager(this, spanCount())
        binding.categoryList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        load(token)
    }

    private fun spanCount(): Int {
        val dm = resources.displayMetrics
        // This gives the width in density-independent units: for example, 1920 px at density 2.0
        // gives 960, which picks 4 columns.
        val w = dm.widthPixels / dm.density
        return when {
            w >= 1200 -> 5
            w >= 900 -> 4
            w >= 600 -> 3
            else -> 2
        }
    }

    private fun load(token: String) {
        binding.progress.visibility = View.VISIBLE
        // Because it runs in lifecycleScope, the request is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { ApiClient.loadCatalog(token) }
                categories = listOf(ApiClient.Category(0, "Todos")) + res.first
                allChannels = res.second.sortedBy { it.number }
                bindCategories()
                filterChannels(null)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is not caught below and shown as an error
                // toast.
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@HomeActivity, e.message, Toast.LENGTH_LONG).show()
                // The session is cleared only when the message contains "autoriz" (any case) or
                // "401"; any other failure shows the toast and leaves the screen as it is.
                if (e.message.orEmpty().let { it.contains("autoriz", true) || it.contains("401") }) {
                    Session.clear(this@HomeActivity)
                    startActivity(Intent(this@HomeActivity, LoginActivity::class.java)); finish()
                }
            } finally { binding.progress.visibility = View.GONE }
        }
    }

    private fun bindCategories() {
        binding.categoryList.adapter = object : RecyclerView.Adapter<CatVH>() {
            override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
                CatVH(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))
            override fun getItemCount() = categories.size
            override fun onBindViewHolder(holder: CatVH, pos: Int) {
                val c = categories[pos]
                holder.label.text = c.name
                holder.itemView.isSelected = (selectedCat ?: 0) == c.id
                holder.itemView.setOnClickListener {
                    selectedCat = if (c.id == 0) null else c.id
                    // The whole strip is rebound so that the chip selected before loses its
                    // highlight.
                    notifyDataSetChanged()
                    filterChannels(selectedCat)
                }
                holder.itemView.isFocusable = true
                holder.itemView.isFocusableInTouchMode = true
            }
        }
    }

    private fun filterChannels(catId: Int?) {
        // Filtering keeps the order of allChannels, so the grid stays sorted by channel number.
        filtered = if (catId == null) allChannels else allChannels.filter { it.categoryId == catId }
        binding.empty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        // A new adapter is built on each change of filter instead of updating the one in place.
        binding.channelGrid.adapter = object : RecyclerView.Adapter<ChVH>() {
            override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
                ChVH(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false))
            override fun getItemCount() = filtered.size
            override fun onBindViewHolder(holder: ChVH, pos: Int) {
                val ch = filtered[pos]
                holder.num.text = ch.number.toString()
                holder.name.text = ch.name
                holder.itemView.setOnClickListener { openPlayer(ch) }
                // D-pad center and Enter open the player only on key release; returning true
                // consumes that event.
                holder.itemView.setOnKeyListener { _, k, e ->
                    if (e.action == KeyEvent.ACTION_UP && (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER)) {
                        openPlayer(ch); true
                    } else false
                }
                holder.itemView.isFocusable = true
                holder.itemView.isFocusableInTouchMode = true
            }
        }
    }

    private fun openPlayer(ch: ApiClient.Channel) {
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("channel_id", ch.id)
            .putExtra("channel_name", ch.name)
            .putExtra("channel_number", ch.number))
    }

    /**
     * Each holder looks up its text views once, when its item layout is inflated.
     */
    class ChVH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.chNum)
        val name: TextView = v.findViewById(R.id.chName)
    }
    class CatVH(v: View) : RecyclerView.ViewHolder(v) {
        val label: TextView = v.findViewById(R.id.catLabel)
    }
}
