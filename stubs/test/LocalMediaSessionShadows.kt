/* Stand-in for Android's media session service: Robolectric drops session metadata and transport
 * controls, these shadows route them. bindMediaService() binds a new MediaService2. */
package radio.online.romania

import android.content.*
import android.media.MediaMetadata
import android.media.session.*
import android.os.*
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import com.appgeneration.ituner.media.service2.MediaService2
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

object LocalMediaRouter {
    var session: MediaSession? = null
    val controllers = mutableListOf<MediaController>()

    fun dispatch(name: String, vararg args: Any?) {
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)
        stub.javaClass.methods.first { it.name == name && it.parameterCount == args.size + 3 }
            .invoke(stub, "radio.online.romania", Process.myPid(), Process.myUid(), *args)
    }
}

@Implements(MediaSession::class)
class LocalMediaSession : ShadowMediaSession() {
    /**
     * Hands the metadata straight to every controller created in the process, unlike Android,
     * which delivers it only to this session's controllers.
     */
    @Implementation fun setMetadata(metadata: MediaMetadata?) {
        LocalMediaRouter.controllers.forEach { shadowOf(it).executeOnMetadataChanged(metadata) }
    }
}

@Implements(MediaController::class)
class LocalMediaController : ShadowMediaController() {
    @RealObject lateinit var real: MediaController

    @Implementation override fun __constructor__(context: Context?, token: MediaSession.Token?) {
        super.__constructor__(context, token)
        LocalMediaRouter.controllers += real
    }
}

@Implements(className = "android.media.session.MediaController\$TransportControls")
class LocalTransportControls {
    /**
     * Calls the last bound session's callback directly, whatever session these controls target,
     * unlike Android, which routes the command through the system.
     */
    @Implementation fun playFromMediaId(mediaId: String?, extras: Bundle?) = LocalMediaRouter.dispatch("onPlayFromMediaId", mediaId, extras)
}

fun bindMediaService() {
    LocalMediaRouter.controllers.clear()
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    val app = RuntimeEnvironment.getApplication()
    val component = ComponentName(app, MediaService2::class.java)
    val service = Robolectric.buildService(MediaService2::class.java).create().get()
    val session = MediaService2::class.java.getDeclaredField("session").apply { isAccessible = true }.get(service)
    LocalMediaRouter.session = (session as MediaSessionCompat).mediaSession as MediaSession
    shadowOf(app).setComponentNameAndServiceForBindService(component,
        service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)))
}
