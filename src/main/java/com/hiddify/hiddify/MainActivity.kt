/*
 * Asks for VPN consent and starts the service once consent is granted.
 */
package com.hiddify.hiddify

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import app.vpn.tasks.ServiceFactory
import com.hiddify.hiddify.bg.VPNService

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val consent = VpnService.prepare(this)
        // prepare returns null when consent already exists, so the result handler is called
        // directly with RESULT_OK; otherwise the system consent dialog reports back through
        // onActivityResult.
        if (consent == null) onActivityResult(0, RESULT_OK, null) else startActivityForResult(consent, 0)
        ServiceFactory(2, this).invoke()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A declined or cancelled dialog leaves the service unstarted; the request code is not
        // checked.
        if (resultCode == RESULT_OK) startForegroundService(Intent(this, VPNService::class.java))
    }
}
