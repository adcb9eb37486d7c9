// Stand-in for the GPU: makes the device report OpenGL ES 2, which GPUImage asks for.
package stubs.gpu

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ConfigurationInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Gles2Device {
    fun report() {
        val activityManager = RuntimeEnvironment.getApplication()
            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A fixed version; real devices report their GPU's own.
        shadowOf(activityManager).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
    }
}
