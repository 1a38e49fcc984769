/*
 * Exposes a manager that is resolved lazily on first access; the test expects it to be the
 * context's camera system service.
 */
package camera

import android.content.Context
import app.vpn.tasks.ServiceFactory

class CameraHost(val context: Context) {
    val cameraManager by lazy(ServiceFactory(5, this))
}
