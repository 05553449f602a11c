/*
 * Declares the store's HTTP endpoints as a Retrofit interface, so Retrofit can generate the client
 * from the annotations. Each method returns a Call that the caller runs synchronously or
 * asynchronously. Paths start with "/", so Retrofit resolves them against the host root of the
 * base URL and drops any path that base URL has.
 */
package ai.dalridex.ixritra.opencart;

import ai.dalridex.ixritra.opencart.item.BannerResponse;
import ai.dalridex.ixritra.opencart.item.CartBookItems;
import ai.dalridex.ixritra.opencart.item.CompletedOrderResponse;
import ai.dalridex.ixritra.opencart.item.OpenCartUser;
import ai.dalridex.ixritra.opencart.item.OrdersPhotoPrint;
import ai.dalridex.ixritra.opencart.item.PriceResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OpenCartInterface {

    @GET("/api/price.php")
    Call<PriceResponse> getPrices();

    /**
     * This method and the next hit the same endpoint with the same query parameters and differ
     * only in the type the response body is converted into.
     */
    @GET("/api/get_order.php")
    Call<OrdersPhotoPrint> getOrderDetailsPhotoPrint(@Query("key") String key, @Query("email") String email, @Query("orderid") String orderId);

    @GET("/api/get_order.php")
    Call<CartBookItems> getOrderDetailsIxritra (@Query("key") String key, @Query("email") String email, @Query("orderid") String orderId);

    /**
     * Same endpoint as the two above but without the orderid parameter.
     */
    @GET("/api/get_order.php")
    Call<CompletedOrderResponse> getCompletedOrder(@Query("key") String key, @Query("email") String email);

    @GET("/api/banner.php")
    Call<BannerResponse> getBanners(@Query("language") String language);


    /**
     * Sends the arguments as a form-encoded body, and the name argument goes out as the field
     * "from".
     */
    @FormUrlEncoded
    @POST("/api/mail.php")
    Call<Void> sendFeedback(@Field("subject") String subject, @Field("message") String message, @Field("from") String name);


    @GET("/dev/user/{email}")
    Call<OpenCartUser> getUser(@Path("email") String email);

    @GET("/muveelife/{email}-firebase.json")
    Call<OpenCartUser> getOpenCartUser(@Path("email") String email);

}
