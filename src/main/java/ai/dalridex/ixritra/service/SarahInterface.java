/*
 * Declares the Retrofit HTTP endpoints for startup data, designs, templates, order initialisation
 * and shares. Each call sends the service id in the X-Asp-Service-Id header, and Retrofit builds
 * the implementation from these annotations.
 */
package ai.dalridex.ixritra.service;

import ai.dalridex.ixritra.service.request.OrdersInitRequest;
import ai.dalridex.ixritra.service.response.DesignsResponse;
import ai.dalridex.ixritra.service.response.ShareResponse;
import ai.dalridex.ixritra.service.response.StartUpResponse;
import ai.dalridex.ixritra.service.response.TemplatesResponse;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface SarahInterface {
    @GET("/api/v3/ixritra/startup")
    Call<StartUpResponse> startUp(@Header("X-Asp-Service-Id") int serviceId);

    @GET("/api/v3/ixritra/designs")
    Call<List<DesignsResponse>> designs(@Header("X-Asp-Service-Id") int serviceId);

    /**
     * The type, code and size values go in the query string; Retrofit leaves out any parameter
     * passed as null.
     */
    @GET("/api/v3/ixritra/templates")
    Call<List<TemplatesResponse>> templates(@Header("X-Asp-Service-Id") int serviceId,
                                            @Query("type") String type,
                                            @Query("code") String code,
                                            @Query("size") String size);

    /**
     * The body is serialised by the converter configured on the Retrofit instance; the reply comes
     * back as a raw ResponseBody for the caller to read and close.
     */
    @POST("/api/v3/common/orders/init")
    Call<ResponseBody> ordersInit(@Header("X-Asp-Service-Id") int serviceId,
                                  @Body OrdersInitRequest initRequest);

    /**
     * The Authorization value is sent exactly as passed, so the caller must supply any scheme
     * prefix.
     */
    @GET("/api/v3/common/shares")
    Call<ShareResponse> shares(@Header("X-Asp-Service-Id") int serviceId,
                               @Header("Authorization") String authorization,
                               @Query("type") String type,
                               @Query("order_number") String order_number

    );
}
