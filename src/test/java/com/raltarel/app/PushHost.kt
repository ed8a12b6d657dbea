/*
 * Stands in for the Firebase instance-id provider in Robolectric tests and hands out one fixed
 * token. start adds Registrar to the discovery service's meta-data, then initializes the default
 * FirebaseApp, so the component Registrar supplies resolves FirebaseInstanceIdInternal to this
 * object.
 */
package com.raltarel.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentDiscoveryService
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import org.robolectric.Shadows.shadowOf

/**
 * The push service's part, played by a test: its configuration for FirebaseApp and the install's
 * token, handed to FirebaseMessaging through the instance-id interop component.
 */
object PushHost : FirebaseInstanceIdInternal {
    /**
     * An 11-character prefix plus 100 digits gives a 111-character token that never changes.
     */
    val TOKEN = "host-token-" + "0123456789".repeat(10)

    class Registrar : ComponentRegistrar {
        override fun getComponents(): List<Component<*>> =
            listOf(Component.builder(FirebaseInstanceIdInternal::class.java).factory { PushHost }.build())
    }

    fun start(context: Context) {
        val pm = context.packageManager
        val discovery = pm.getServiceInfo(ComponentName(context, ComponentDiscoveryService::class.java), PackageManager.GET_META_DATA)
        // Firebase discovers registrars through meta-data keys named
        // com.google.firebase.components: plus the class name, and the value names the
        // ComponentRegistrar interface.
        discovery.metaData.putString("com.google.firebase.components:" + Registrar::class.java.name, ComponentRegistrar::class.java.name)
        shadowOf(pm).addOrUpdateService(discovery)
        // This comes after the shadow update because registrars are read when the app is
        // initialized.
        FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
            .setApplicationId("1:1000:android:c0de").setProjectId("codex-stub").setApiKey("stub-key").setGcmSenderId("1000").build())
    }

    override fun getId() = "codex-stub-install"
    override fun getToken() = TOKEN
    override fun getTokenTask(): Task<String> = Tasks.forResult(TOKEN)
    override fun deleteToken(senderId: String, scope: String) {}
    override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {}
}
