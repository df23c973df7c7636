package flipboard.service

/** The app's config, as the content server sends it with the signed-in user. */
object ConfigService {
    @JvmStatic
    var config = AppConfig(null, null)
}

/** Where the legal pages are. */
class AppConfig(val copyrightUrl: String?, val trademarkUrl: String?)
