package flipboard.service

import flipboard.model.FeedItem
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

    @POST("v1/follow")
    fun follow(@Query("uid") uid: String, @Query("sectionid") sectionId: String, @Query("follow") follow: Boolean, @Query("nav_from") navFrom: String, @Query("from_user_id") fromUserId: String?, @Query("from_invite") fromInvite: Boolean): Observable<FlipboardBaseResponse>

    @POST("v1/usage")
    fun submitUsage(@Body event: Map<String, @JvmSuppressWildcards Any?>): Observable<FlipboardBaseResponse>

    @GET("v1/nearby")
    fun getNearbyLocations(@Query("lat") latitude: Double, @Query("lon") longitude: Double): Observable<NearbyLocationResponse>
}

class UserResponse(val uid: String, val name: String?, val sections: List<Section>?)

class FeedResponse(val section: Section?, val items: List<FeedItem>?)

/** The API client, pointed at the content server by its base URL. */
class FlapClient(baseUrl: String) {
    val api: FlapApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .create(FlapApi::class.java)
}
