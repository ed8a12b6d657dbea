package com.raltarel.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Servicio de reproducción en segundo plano; NativePlayer lo detiene al pausar o liberar. */
class PlaybackService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun stop(context: Context) {
            context.stopService(Intent(context, PlaybackService::class.java))
        }
    }
}
