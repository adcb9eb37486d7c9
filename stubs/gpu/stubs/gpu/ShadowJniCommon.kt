// Stand-in for WebRTC's native byte-buffer allocation, whose library is built for phones.
package stubs.gpu

import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "org.webrtc.JniCommon", isInAndroidSdk = false)
class ShadowJniCommon {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeAllocateByteBuffer(size: Int): ByteBuffer = ByteBuffer.allocateDirect(size)
    }
}
