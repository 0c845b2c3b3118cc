/*
 * Opens a full-screen ExoPlayer playback screen for a media URI delivered in a VIEW intent. The
 * companion's start builds that intent, stripping the tag prefix from download ids. initUi
 * validates the intent and hands its data to startPlay. startPlay configures the view, installs a
 * PlayerRootLayout, binds the view, lifecycle and download helpers, and starts the tick. It holds
 * back actual playback until the root view is attached to the window. The model from
 * createPlayerModel tags the URI as the media id and serializes the URI and title as the media
 * extra.
 */
package kit.player.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.annotation.Keep
import androidx.media3.common.MediaItem
import kit.R
import kit.activity.KitActivity
import kit.ext.app
import kit.ext.bindDownloadHelper
import kit.ext.bindLifecycleHelper
import kit.ext.bindPlayerView
import kit.ext.finishSelf
import kit.ext.fullScreen
import kit.ext.playModel
import kit.ext.toJson
import kit.ext.toast
import kit.player.IPlayer
import kit.player.downloader.IPlayerDownloader
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.PlayerRootLayout
import kit.player.ui.config.IPlayerViewConfig
import kit.player.ui.config.impl.ExoPlayerViewConfigImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.parcelize.Parcelize

class PlayerActivity : KitActivity() {

    companion object {
        //下载器
        var downloader: IPlayerDownloader<MediaItem> = IPlayerDownloader.exoPlayerDownload(app)

        private const val PLAYER_ID_TAG = "PlayerActivity:"

        fun start(context: Context, mediaId: String, title: String?, position: Long? = 0L) {
            // A tagged id such as "PlayerActivity:abc" becomes "abc", so the intent Uri always
            // holds the untagged value.
            val newMediaId = if (isDownloadMediaId(mediaId)) {
                formatMediaId(mediaId)
            } else {
                mediaId
            }
            context.startActivity(Intent(context, PlayerActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(newMediaId)
                putExtra(Intent.EXTRA_TITLE, title)
                // A null position is stored as 0, matching the default read back in initUi.
                putExtra(Intent.EXTRA_INDEX, position ?: 0L)
            })
        }

        fun toMediaId(url: String): String {
            return PLAYER_ID_TAG + url
        }

        /**
         * Drops the first PLAYER_ID_TAG.length characters without checking them, so start calls it
         * only after isDownloadMediaId succeeds.
         */
        fun formatMediaId(url: String): String {
            return url.substring(PLAYER_ID_TAG.length, url.length)
        }

        fun isDownloadMediaId(mediaId: String): Boolean {
            return mediaId.startsWith(PLAYER_ID_TAG)
        }
    }

    /**
     * 为了方便序列化
     */
    @Keep
    @Parcelize
    open class DownloadExtract(var mediaId: String, var title: String?) : Parcelable

    /**
     * Lazy, so the player is first created when startPlay reaches config, which wraps it.
     */
    private val player: IPlayer<MediaItem, IExoPlayerMode> by lazy { IPlayer.exoPlayer(this) }
    private val config: ExoPlayerViewConfigImpl<IExoPlayerMode> by lazy {
        ExoPlayerViewConfigImpl(player)
    }

    override fun initUi(savedInstanceState: Bundle?) {
        super.initUi(savedInstanceState)
        // Playback needs both the VIEW action and a non-blank data string; otherwise the user gets
        // a toast, and the return stops startPlay from running on a finishing activity.
        if (intent?.action != Intent.ACTION_VIEW || intent?.dataString.isNullOrBlank()) {
            toast(R.string.player_no_play_video)
            finishSelf()
            return
        }
        // The title comes from the string extra, then from the extras bundle; the position
        // defaults to 0.
        startPlay(
            intent?.dataString!!,
            intent?.getStringExtra(Intent.EXTRA_TITLE)
                ?: intent?.extras?.getString(Intent.EXTRA_TITLE),
            intent?.getLongExtra(Intent.EXTRA_INDEX, 0) ?: 0
        )
    }

    private fun startPlay(
        data: String,
        title: String?,
        position: Long
    ) {
        //配置
        config.updateConfig(
            IPlayerViewConfig.Config(onlyFullModel = true, enableDoubleClick = false, enableHistory = true, enableDownload = true)
        )
        //全屏
        config.fullScreen(true)
        //显示或隐藏
        config.showOrHide(true)
        //创建
        val root = PlayerRootLayout(this).also { setContentView(it) }
        //显示
        player.bindPlayerView(root, config)
        //生命周期
        player.bindLifecycleHelper(lifecycle)
        //下载
        player.bindDownloadHelper(PlayerActivity.downloader)
        //全屏
        window.fullScreen(true)
        //开启定时器
        player.startTick()
        //真正的播放
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Playback waits for window attachment, so the view and helpers are bound before the
            // model plays. Each reattach replays from the original position.
            override fun onViewAttachedToWindow(v: View) {
                player.playModel(
                    createPlayerModel(data, title),
                    false,
                    position
                )
            }

            // Detaching stops the player, so nothing keeps playing once the root leaves the
            // window.
            override fun onViewDetachedFromWindow(v: View) {
                player.stop()
            }
        })
    }

    /**
     * 创建播放器数据
     */
    private fun createPlayerModel(data: String, title: String?) = object : IExoPlayerMode {

        //获取到媒体id
        override suspend fun getMediaId(
            scope: CoroutineScope,
            player: IPlayer<MediaItem, *>
        ) = toMediaId(data)

        //获取到媒体资源
        override suspend fun getMedia(
            scope: CoroutineScope,
            player: IPlayer<MediaItem, *>,
            mediaId: String
        ): MediaItem = MediaItem.Builder().setMediaId(mediaId).setUri(data).build()

        // getMediaId re-adds the tag to the data, so ids from this model pass isDownloadMediaId.
        // The full and short titles are both the passed title, which may be null.
        override suspend fun getTitle(scope: CoroutineScope, player: IPlayer<MediaItem, *>) =
            title

        override suspend fun getShortTitle(scope: CoroutineScope, player: IPlayer<MediaItem, *>) =
            title

        // The extra holds the untagged data and the title as UTF-8 JSON, not the tagged media id.
        override suspend fun getMediaExtra(
            scope: CoroutineScope,
            player: IPlayer<MediaItem, *>,
            mediaId: String
        ) = DownloadExtract(data, title).toJson().toByteArray(Charsets.UTF_8)

    }
}
