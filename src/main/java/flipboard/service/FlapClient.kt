/*
 * Declares the content server's REST endpoints as a Retrofit interface and builds the client that
 * implements it. FlapClient wires Gson parsing and an RxJava 3 adapter that subscribes every call
 * on the IO scheduler, so each Observable makes its request when subscribed and delivers on a
 * background thread. The response classes here are filled by Gson from the JSON, and
 * SectionService is a thin wrapper over the same api instance.
 */
package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.MagazineContributorsResponse
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.NearbyLocationResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The content server's endpoints. */
interface FlapApi {
    @GET("v1/user")
    fun getUser(@Query("uid") uid: String): Observable<UserResponse>

    @GET("v1/feed")
    fun getFeed(@Query("sectionid") sectionId: String, @Query("limit") limit: Int): Observable<FeedResponse>

    /**
     * Retrofit leaves out a query parameter whose value is null, so fromUserId is sent only when
     * set.
     */
    @POST("v1/follow")
    fun follow(@Query("uid") uid: String, @Query("sectionid") sectionId: String, @Query("follow") follow: Boolean, @Query("nav_from") navFrom: String, @Query("from_user_id") fromUserId: String?, @Query("from_invite") fromInvite: Boolean): Observable<FlipboardBaseResponse>

    /**
     * JvmSuppressWildcards keeps the parameter typed as a plain Map of String to Any, since
     * Retrofit refuses parameter types that contain wildcards; Gson writes the map as the JSON
     * body.
     */
    @POST("v1/usage")
    fun submitUsage(@Body event: Map<String, @JvmSuppressWildcards Any?>): Observable<FlipboardBaseResponse>

    @GET("v1/checkUsernameAvailability")
    fun checkUsernameAvailability(@Query("username") username: String): Observable<CheckUsernameResponse>

    @GET("v1/boards")
    fun getBoards(@Query("sectionid") sectionId: String): Observable<BoardsResponse>

    @POST("v1/boards/add")
    fun addBoardSource(@Query("sectionid") sectionId: String, @Query("remoteid") remoteid: String, @Query("version") version: Int): Observable<BoardsResponse>

    @POST("v1/boards/remove")
    fun removeBoardSource(@Query("sectionid") sectionId: String, @Query("remoteid") remoteid: String, @Query("version") version: Int): Observable<BoardsResponse>

    @GET("v1/contentGuide")
    fun getContentGuide(@Query("sectionid") sectionId: String): Observable<ContentGuideResponse>

    @GET("v1/magazine/contributors")
    fun magazineContributors(@Query("sectionid") sectionId: String): Observable<MagazineContributorsResponse>

    @GET("v1/sidebar")
    fun getSidebar(@Query("sectionid") sectionId: String): Observable<SidebarResponse>
    @POST("v1/social/like")
    fun like(@Query("uid") uid: String, @Query("oid") itemId: String, @Query("sectionid") sectionId: String, @Query("like") like: Boolean): Observable<CommentaryResponse>

    @POST("v1/social/flip")
    fun flip(@Query("uid") uid: String, @Query("oid") itemId: String, @Query("target") magazineId: String): Observable<CommentaryResponse>
    @GET("v1/nearby")
    fun getNearbyLocations(@Query("lat") latitude: Double, @Query("lon") longitude: Double): Observable<NearbyLocationResponse>

    /**
     * Each nullable parameter left null is omitted from the query, leaving only the ones given and
     * the type.
     */
    @POST("v1/social/flagItem")
    fun flagItem(@Query("oid") socialActivityId: String?, @Query("section") sectionId: String?, @Query("url") url: String?, @Query("type") reason: String): Observable<FlipboardBaseResponse>

    /** Mutes the comma-separated domains for the user, or unmutes them. */
    @POST("v1/user/mute")
    fun muteSources(@Query("uid") uid: String, @Query("domains") domains: String, @Query("mute") mute: Boolean): Observable<FlipboardBaseResponse>

    @GET("v1/social/commentary")
    fun getCommentary(@Query("oid") itemId: String): Observable<CommentaryResponse>
}

class UserResponse(val uid: String, val name: String?, val sections: List<Section>?, val username: String?, val image: Image?, val magazines: List<User.Magazine>, val readOnly: Boolean, val services: List<ConfigService>?, val config: AppConfig?)

class FeedResponse(val section: Section?, val items: List<FeedItem>?)

/** The API client, pointed at the content server by its base URL. */
class FlapClient(baseUrl: String) {
    /**
     * Built once per FlapClient; Retrofit accepts the baseUrl only if it ends in a slash, and
     * relative paths such as v1/user resolve under it.
     */
    val api: FlapApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .create(FlapApi::class.java)
}

/**
 * The sidebar reply: Section reads its groups and metrics, and FlipboardManager.fetchCommentary
 * reads its metrics.
 */
class SidebarResponse(val groups: List<SidebarGroup>, val metrics: List<Metric>)

/** The content server's section endpoints. */
class SectionService(private val api: FlapApi) {
    /**
     * Requests the boards by the section's remote id; each subscription makes a new request.
     */
    fun getBoards(section: Section): Observable<BoardsResponse> = api.getBoards(section.remoteId)

    /** The content guide, contributors and board edits, on the same client. */
    fun getContentGuideApi(): FlapApi = api
}
/** An item's commentary after a social action. */
class CommentaryResponse(val commentary: FeedItem.Commentary?)
