package flipboard.service

/** The app's settings that the content server sends with the user. */
class AppConfig(val playerAutoPlayCountDownSeconds: Int = 5)

/** The server's config once the user has loaded, else the defaults. */
object ServiceHub {
    @JvmStatic
    fun current(): AppConfig = FlipboardManager.instance.user.config ?: AppConfig()
}
