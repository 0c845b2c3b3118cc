/*
 * Media3 library service that lazily builds one ExoPlayer and one MediaLibrarySession around it,
 * and gives that single session to every controller. onCreatePlayer sets music audio attributes
 * with audio-focus handling and a default track selector. When a Cronet engine can be built, it
 * also installs a Cronet-backed data source. The lazy wrapper then attaches an EventLogger.
 * Creating the session reads player, so the first onGetSession call builds both. onDestroy
 * releases the player and then the session.
 */
package kit.player.session

import android.annotation.SuppressLint
import android.app.PendingIntent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.datasource.cronet.CronetUtil
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import java.util.concurrent.Executors

/**
 * 后台播放Service实现
 *
 */
abstract class ExoPlayerMediaService : MediaLibraryService(), MediaLibraryService.MediaLibrarySession.Callback {

    /**
     * The suppression targets the lazy delegate, where the unstable-API EventLogger is used.
     */
    @delegate:SuppressLint("UnsafeOptInUsageError")
    val player: ExoPlayer by lazy {
        onCreatePlayer().also {
            @OptIn(UnstableApi::class)
            it.addAnalyticsListener(EventLogger("===="))
        }
    }

    /**
     * 创建播放器实例
     *
     * @return ExoPlayer
     *
     */
    @SuppressLint("UnsafeOptInUsageError")
    @OptIn(UnstableApi::class)
    open fun onCreatePlayer(): ExoPlayer {

        val appContext = applicationContext
        // The true flag makes the player handle audio focus itself.
        val builder = ExoPlayer.Builder(appContext).setAudioAttributes(
            AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA).build(), true
        )

        // The track selector uses default parameters built from the service context.
        builder.setTrackSelector(DefaultTrackSelector(this).apply {
            setParameters(DefaultTrackSelector.Parameters.Builder(this@ExoPlayerMediaService).build())
        })

        // 采用Cronet实现基础网络
        CronetUtil.buildCronetEngine(appContext)?.let {
            // This runs only when buildCronetEngine returns non-null; otherwise the builder keeps
            // its default media source factory. DefaultDataSource.Factory sends network URIs
            // through Cronet and still handles local schemes. Each call creates its own
            // single-thread executor for Cronet.
            builder.setMediaSourceFactory(
                DefaultMediaSourceFactory(appContext).setDataSourceFactory(
                    DefaultDataSource.Factory(
                        appContext, CronetDataSource.Factory(it, Executors.newSingleThreadExecutor())
                    )
                )
            )
        }
        return builder.build()
    }

    /** 媒体库会话 */
    val mediaLibrarySession: MediaLibraryService.MediaLibrarySession by lazy {
        // The pending-intent hook is called once, on first access to the session.
        onCreateMediaLibrarySession(onCreateActivityPendingIntent())
    }

    /**
     * 创建媒体库会话
     *
     * @param pendingIntent PendingIntent?
     * @return MediaLibrarySession
     */
    open fun onCreateMediaLibrarySession(
        pendingIntent: PendingIntent?,
    ): MediaLibraryService.MediaLibrarySession {
        // The service is passed twice: as the session's context and as its library callback.
        return MediaLibraryService.MediaLibrarySession.Builder(this, player, this).apply {
            // A null intent leaves the session activity unset.
            pendingIntent?.let { setSessionActivity(it) }
        }.build()
    }

    /**
     * 创建通知栏跳转的设置
     *
     * @return PendingIntent?
     */
    open fun onCreateActivityPendingIntent(): PendingIntent? {
        return null
    }

    /**
     * Every controller gets the same session, whatever its ControllerInfo.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibraryService.MediaLibrarySession? = mediaLibrarySession

    /** 释放数据资源 */
    override fun onDestroy() {
        // Because player and mediaLibrarySession are lazy, touching them here creates them if they
        // were never used before release.
        player.release()
        mediaLibrarySession.release()
        super.onDestroy()
    }
}
