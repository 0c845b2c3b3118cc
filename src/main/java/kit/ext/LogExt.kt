/*
 * Sends messages through SLF4J to logback and rebuilds logback's output at runtime. log and
 * logToFile build the text, which is a stack trace when asked, and get a Logger from getLog.
 * startLog then writes it at the chosen level. getLog rebuilds the output only when the requested
 * file name changes: configureLogback stops the context, adds a rolling file appender in per-day
 * folders for a non-blank name, and always adds a logcat appender. checkLog splits long text into
 * chunks by line and length.
 */
package kit.ext

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.Appender
import ch.qos.logback.core.Context
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy
import ch.qos.logback.core.util.FileSize
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kit.KitConfig
import kotlin.math.min
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The file name logback was last set up for, compared and changed inside logLock.
 */
@Volatile
private var logFileName: String? = null
private val logLock = Any()

/**
 * log 工具
 * @param msg 日志
 * @param tag 日志的 tag，前面会加上用 [] 括起来的版本名
 */
fun Any.log(
    msg: String?,
    tag: String = javaClass.name,
    fileName: String? = null,
    maxFileSize: String = "500mb",
    printStack: Boolean = false,
    lever: LogLever = LogLever.INFO
) {
    // The trace is built here, so it starts at this call and shows who called log.
    val message =
        if (printStack) Throwable(msg ?: "null").stackTraceToString() else msg

    startLog(
        getLog(tag = tag, fileName = fileName, maxFileSize = maxFileSize),
        message, lever
    )
}

fun Any.logToFile(
    msg: String?,
    tag: String = javaClass.name,
    printStack: Boolean = false,
    lever: LogLever = LogLever.INFO
) {
    val message =
        if (printStack) Throwable(msg ?: "null").stackTraceToString() else msg

    // The file is named after the version with 1gb parts. Each switch between this and a log call
    // with another fileName rebuilds the appenders.
    startLog(getLog(tag, "[${app.versionName}].log", "1gb"), message, lever)
}

private fun startLog(
    log: Logger,
    message: String?,
    lever: LogLever
) {
    if (lever == LogLever.OFF) return
    // Null, empty or whitespace-only text is written as "null".
    val msg = if (message.isNullOrBlank()) "null" else message
    when (lever) {
        LogLever.WARNING -> log.warn(msg)
        LogLever.ERROR -> log.error(msg)
        LogLever.INFO -> log.info(msg)
        LogLever.Debug -> log.debug(msg)
        LogLever.OFF -> Unit
    }
}

fun Any.getLog(
    tag: String = javaClass.name,
    fileName: String? = null,
    maxFileSize: String = "200mb"
): Logger {
    // Logback is reset only when the name changes, so a new maxFileSize for the same name is
    // ignored. A first call with null matches the start value, so logback keeps its default setup.
    // The check and the reconfigure run under one lock, so two threads never rebuild the appenders
    // at once.
    synchronized(logLock) {
        if (fileName != logFileName) {
            logFileName = fileName
            configureLogback(fileName, maxFileSize)
        }
    }

    // Example: version 1.2 and tag Foo give the logger name "[1.2] Foo".
    return LoggerFactory.getLogger("[${app.versionName}] $tag")
}

/**
 * 动态配置 logback：文件名不为空时按版本和日期目录添加滚动文件输出，并总是添加 logcat 输出
 *
 * @param fileName 日志文件名
 * @param maxFileSize 滚动文件每个的大小
 */
private fun configureLogback(
    fileName: String?,
    maxFileSize: String
) {

    val lc = LoggerFactory.getILoggerFactory() as LoggerContext
    // 清除默认的配置
    lc.stop()

    // 获取 Logback 的 ROOT logger
    val root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger


    // A blank but non-null name still becomes logFileName, so only logcat output is set up for it.
    if (!fileName.isNullOrBlank()) {
        // 配置 RollingFileAppender
        val fileAppender = RollingFileAppender<ILoggingEvent>()
        fileAppender.isAppend = true

        //分天存储 并配置文件路径的主要代码
        val timeDir =
            SimpleDateFormat("yyyy${File.separatorChar}MM${File.separatorChar}dd", Locale.getDefault())
                .format(currentTimeMillis)

        // The date folder is fixed here, so writing stays in that folder until the next rebuild.
        val logDir = KitConfig.logDir.appendWithSeparator(app.versionName.toString()).appendWithSeparator(timeDir)

        fileAppender.file = logDir.appendWithSeparator(fileName)

        val rollingPolicy = SizeAndTimeBasedRollingPolicy<ILoggingEvent>()
        // Logback zips each rolled file because of the .zip suffix, and %i counts parts within one
        // day once a file passes maxFileSize.
        rollingPolicy.fileNamePattern = logDir.appendWithSeparator("${fileName}_%d{yyyyMMdd}_%i.zip")
        rollingPolicy.setMaxFileSize(FileSize.valueOf(maxFileSize))
        rollingPolicy.setTotalSizeCap(FileSize.valueOf("5gb"))
        rollingPolicy.setParent(fileAppender)

        // Keeps up to 100 days of archives, further limited by the 5gb total cap.
        rollingPolicy.setMaxHistory(100)
        rollingPolicy.context = lc
        rollingPolicy.start()
        fileAppender.rollingPolicy = rollingPolicy


        addLogAppender(
            lc = lc,
            root = root,
            pattern = "%d{yyyy-MM-dd HH:mm:ss.SSS} %logger{36}: %msg%n",
            appender = fileAppender,
            block = {
                fileAppender.encoder = it
            }
        )
    }

    val logcatAppender = LogcatAppender()
    addLogAppender(
        lc = lc,
        root = root,
        pattern = "[%thread] %msg%n",
        appender = logcatAppender,
        block = {
            logcatAppender.encoder = it
        }
    )

}

/**
 * The encoder is attached through block before the encoder and the appender start, so the appender
 * starts with its encoder set. Adding it to ROOT lets every logger write to it.
 */
private fun addLogAppender(
    lc: Context,
    root: ch.qos.logback.classic.Logger,
    pattern: String,
    appender: Appender<ILoggingEvent>,
    block: (PatternLayoutEncoder) -> Unit
) {
    val encoder = PatternLayoutEncoder()
    encoder.context = lc
    encoder.pattern = pattern
    block(encoder)
    encoder.start()
    appender.context = lc
    appender.start()

    // 将 appender 添加到 ROOT logger
    root.addAppender(appender)
}

/**
 * Calls action for each piece of at most maxLogLength characters and breaks at every newline,
 * which is dropped. Example with max 4: "abcdef\ngh" gives "abcd", "ef", "gh". An empty line gives
 * an empty piece, while a trailing newline and an empty string give none.
 */
inline fun String.checkLog(maxLogLength: Int = 4000, action: (String) -> Unit) {
    val logMessage = this
    val length = logMessage.length
    var offset = 0
    while (offset < length) {
        var newLineIndex = logMessage.indexOf('\n', offset)
        if (newLineIndex == -1) newLineIndex = length

        do {
            val end = min(newLineIndex, offset + maxLogLength)
            action(logMessage.substring(offset, end))
            offset = end
        } while (offset < newLineIndex)
        // Steps past the newline, or past the end on the last line.
        offset++
    }
}
