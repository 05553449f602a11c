/*
 * Declares the store endpoints for Retrofit; OpenCartManagerV2 creates the single implementation,
 * whose Gson converter turns request objects and answers into JSON and whose callbacks arrive on
 * the main thread. Each method only builds a Call: nothing is sent until execute or enqueue, and a
 * Call runs once, so a retry needs clone. Besides the JSON and form methods, the payment key and
 * the banners are GET requests whose arguments go in the query string.
 */
package ai.ixritra.aibooks.checkout.opencart;

import ai.ixritra.aibooks.checkout.opencart.request.AddCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.CreateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.request.CreateStripePaymentRequest;
import ai.ixritra.aibooks.checkout.opencart.request.DeleteCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.DeleteCustomerRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetAddressRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCartProductsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCartTotalRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCartVariationsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCountriesRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCustomerRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetDefaultProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetETARequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetMarketsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetNearestStoresRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetOrderListRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetRegionsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetShippingMethodsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetStaticPagesRequest;
import ai.ixritra.aibooks.checkout.opencart.request.ListProductsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.OrderHistoryRequest;
import ai.ixritra.aibooks.checkout.opencart.request.OrderStatusRequest;
import ai.ixritra.aibooks.checkout.opencart.request.PaymentPostBackRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateMarketRequest;
import ai.ixritra.aibooks.checkout.opencart.response.AddCartProductResponse;
import ai.ixritra.aibooks.checkout.opencart.response.CreateCartResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetAddressResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCartProductsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCartTotalResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCartVariationsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCountriesResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCustomerResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetDefaultProductResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetETAResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetMarketsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetNearestStoresResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetOrderListResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetRegionsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetShippingMethodsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetStaticPagesResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetStripeKeyResponse;
import ai.ixritra.aibooks.checkout.opencart.response.ListProductsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.OrderHistoryResponse;
import ai.ixritra.aibooks.checkout.opencart.response.OrderStatusResponse;
import ai.ixritra.aibooks.checkout.opencart.response.PaymentPostBackResponse;
import ai.ixritra.aibooks.checkout.opencart.response.RegisterUserResponse;
import ai.ixritra.aibooks.checkout.opencart.response.StripePaymentResponse;
import ai.ixritra.aibooks.checkout.opencart.response.UpdateCartResponse;
import ai.ixritra.aibooks.checkout.opencart.response.UpdateMarketResponse;
import ai.dalridex.ixritra.opencart.item.BannerResponse;
import ai.dalridex.ixritra.opencart.item.GetReferralRequest;
import ai.dalridex.ixritra.opencart.item.ResponseGetReferral;
import ai.dalridex.ixritra.opencart.templates.request.GetTemplateRequest;
import ai.dalridex.ixritra.opencart.templates.request.ListTemplatesRequest;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.opencart.templates.response.ListTemplatesResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit service of the store API (version 2). Paths are relative, so they resolve under the
 * path of the base URL. Request objects travel as JSON bodies; the account forms as form fields.
 */
public interface OpenCartInterfaceV2 {

    // cart

    @POST("api/v2/cart/create")
    Call<CreateCartResponse> createCart(@Body CreateCartRequest request);

    /**
     * The request object is serialized whole by Gson, so any null field is left out of the body.
     */
    @POST("api/v2/cart/add")
    Call<AddCartProductResponse> addCartProduct(@Body AddCartProductRequest request);

    /**
     * Parsed into the same response type as adding a product, so both answers share one shape on
     * the client.
     */
    @POST("api/v2/cart/update")
    Call<AddCartProductResponse> updateCartProduct(@Body UpdateCartProductRequest request);

    /**
     * The answer is not converted; whoever receives the raw ResponseBody must close it to free the
     * connection.
     */
    @POST("api/v2/cart/delete")
    Call<ResponseBody> deleteCartProduct(@Body DeleteCartProductRequest request);

    /**
     * A POST with a JSON body even though it only reads the cart, like the other cart reads.
     */
    @POST("api/v2/cart/products")
    Call<GetCartProductsResponse> getCartProducts(@Body GetCartProductsRequest request);

    @POST("api/v2/cart/total")
    Call<GetCartTotalResponse> getCartTotal(@Body GetCartTotalRequest request);

    @POST("api/v2/cart/variations")
    Call<GetCartVariationsResponse> getCartVariations(@Body GetCartVariationsRequest request);

    @POST("api/v2/cart/shipping-methods")
    Call<GetShippingMethodsResponse> getShippingMethods(@Body GetShippingMethodsRequest request);

    /**
     * The path says finalize while the types are UpdateCartRequest and UpdateCartResponse; the
     * path is what decides which server action runs.
     */
    @POST("api/v2/cart/finalize")
    Call<UpdateCartResponse> finalizeCart(@Body UpdateCartRequest request);

    @POST("api/v2/cart/payment-postback")
    Call<PaymentPostBackResponse> paymentPostBack(@Body PaymentPostBackRequest request);

    /**
     * A GET without a body: key and marketId become query parameters, for example key "k" and
     * market 3 give api/v2/payment/stripe-key?key=k&marketId=3. A null key is dropped from the
     * URL, while the int marketId is always sent.
     */
    @GET("api/v2/payment/stripe-key")
    Call<GetStripeKeyResponse> getStripeKey(@Query("key") String key, @Query("marketId") int marketId);

    @POST("api/v2/payment/stripe")
    Call<StripePaymentResponse> createStripePayment(@Body CreateStripePaymentRequest request);

    /**
     * The referral request and answer types come from the other opencart package, but the call
     * goes through the same client and base URL.
     */
    @POST("api/v2/referral")
    Call<ResponseGetReferral> getReferral(@Body GetReferralRequest request);

    // orders

    @POST("api/v2/order/eta")
    Call<GetETAResponse> getETA(@Body GetETARequest request);

    @POST("api/v2/orders")
    Call<GetOrderListResponse> getOrderList(@Body GetOrderListRequest request);

    @POST("api/v2/orders/history")
    Call<OrderHistoryResponse> getOrderHistory(@Body OrderHistoryRequest request);

    @POST("api/v2/orders/status")
    Call<OrderStatusResponse> getOrderStatus(@Body OrderStatusRequest request);

    // stores, addresses and countries

    @POST("api/v2/stores/nearest")
    Call<GetNearestStoresResponse> getNearestStores(@Body GetNearestStoresRequest request);

    /**
     * Listing addresses takes a JSON body, while adding, editing and deleting them below send form
     * fields.
     */
    @POST("api/v2/address/list")
    Call<GetAddressResponse> getAddresses(@Body GetAddressRequest request);

    @FormUrlEncoded
    @POST("api/v2/address/add")
    Call<GetAddressResponse> addNewAddress(@Field("key") String key, @Field("email") String email,
                                           @Field("firstname") String firstName, @Field("lastname") String lastName,
                                           @Field("company") String company, @Field("address_1") String address1,
                                           @Field("address_2") String address2, @Field("postcode") String postcode,
                                           @Field("city") String city, @Field("country_id") int countryId,
                                           @Field("zone_id") int zoneId, @Field("telephone") String telephone);

    /**
     * Same path as addNewAddress but without the zone_id field, so the server receives no zone at
     * all instead of a zone of 0.
     */
    @FormUrlEncoded
    @POST("api/v2/address/add")
    Call<GetAddressResponse> addNewAddressWithoutRegion(@Field("key") String key, @Field("email") String email,
                                                        @Field("firstname") String firstName, @Field("lastname") String lastName,
                                                        @Field("company") String company, @Field("address_1") String address1,
                                                        @Field("address_2") String address2, @Field("postcode") String postcode,
                                                        @Field("city") String city, @Field("country_id") int countryId,
                                                        @Field("telephone") String telephone);

    /**
     * address_id selects the address to change; the other fields match addNewAddress.
     */
    @FormUrlEncoded
    @POST("api/v2/address/edit")
    Call<GetAddressResponse> editAddress(@Field("address_id") int addressId, @Field("key") String key,
                                         @Field("email") String email,
                                         @Field("firstname") String firstName, @Field("lastname") String lastName,
                                         @Field("company") String company, @Field("address_1") String address1,
                                         @Field("address_2") String address2, @Field("postcode") String postcode,
                                         @Field("city") String city, @Field("country_id") int countryId,
                                         @Field("zone_id") int zoneId, @Field("telephone") String telephone);

    /**
     * The edit counterpart of addNewAddressWithoutRegion: zone_id is absent from the form.
     */
    @FormUrlEncoded
    @POST("api/v2/address/edit")
    Call<GetAddressResponse> editAddressWithoutRegion(@Field("address_id") int addressId, @Field("key") String key,
                                                      @Field("email") String email,
                                                      @Field("firstname") String firstName, @Field("lastname") String lastName,
                                                      @Field("company") String company, @Field("address_1") String address1,
                                                      @Field("address_2") String address2, @Field("postcode") String postcode,
                                                      @Field("city") String city, @Field("country_id") int countryId,
                                                      @Field("telephone") String telephone);

    /**
     * Identifies the address by id together with key and email; the answer is a raw body the
     * caller has to close.
     */
    @FormUrlEncoded
    @POST("api/v2/address/delete")
    Call<ResponseBody> deleteAddress(@Field("address_id") int addressId, @Field("key") String key,
                                     @Field("email") String email);

    @POST("api/v2/countries")
    Call<GetCountriesResponse> getCountries(@Body GetCountriesRequest request);

    @POST("api/v2/regions")
    Call<GetRegionsResponse> getRegions(@Body GetRegionsRequest request);

    // customer and market

    @POST("api/v2/customer")
    Call<GetCustomerResponse> getCustomer(@Body GetCustomerRequest request);

    /**
     * Only the five named fields are sent; a null one is left out of the form rather than sent
     * empty.
     */
    @FormUrlEncoded
    @POST("api/v2/customer/edit")
    Call<GetCustomerResponse> updateUser(@Field("key") String key, @Field("email") String email,
                                         @Field("firstname") String firstName, @Field("lastname") String lastName,
                                         @Field("telephone") String telephone);

    /**
     * Password and confirm are sent as given; this method does not compare them.
     */
    @FormUrlEncoded
    @POST("api/v2/customer/password")
    Call<GetCustomerResponse> changePassword(@Field("key") String key, @Field("email") String email,
                                             @Field("password") String password, @Field("confirm") String confirm);

    /**
     * newsletter is an int field, so it goes out as a number; birthdate is passed through as text
     * in whatever format the caller built.
     */
    @FormUrlEncoded
    @POST("api/v2/customer/register")
    Call<RegisterUserResponse> registerUser(@Field("key") String key, @Field("firstname") String firstName,
                                            @Field("lastname") String lastName, @Field("email") String email,
                                            @Field("password") String password, @Field("confirm") String confirm,
                                            @Field("newsletter") int newsletter, @Field("birthdate") String birthdate);

    /**
     * The answer is not parsed; the caller gets the raw body and must close it.
     */
    @FormUrlEncoded
    @POST("api/v2/customer/forgotten")
    Call<ResponseBody> forgotPassword(@Field("key") String key, @Field("email") String email);

    /**
     * Unlike the form-based account calls, this one posts a JSON body, and its answer is a raw
     * body to be closed.
     */
    @POST("api/v2/customer/delete")
    Call<ResponseBody> deleteCustomer(@Body DeleteCustomerRequest request);

    @POST("api/v2/customer/market")
    Call<UpdateMarketResponse> updateMarket(@Body UpdateMarketRequest request);

    @POST("api/v2/markets")
    Call<GetMarketsResponse> getMarkets(@Body GetMarketsRequest request);

    // catalogue and content

    @POST("api/v2/products")
    Call<ListProductsResponse> listProducts(@Body ListProductsRequest request);

    /**
     * Takes and returns the same types as listProducts; only the path differs.
     */
    @POST("api/v2/categories")
    Call<ListProductsResponse> listCategories(@Body ListProductsRequest request);

    @POST("api/v2/products/default")
    Call<GetDefaultProductResponse> getDefaultProduct(@Body GetDefaultProductRequest request);

    @POST("api/v2/static-pages")
    Call<GetStaticPagesResponse> getStaticPages(@Body GetStaticPagesRequest request);

    /**
     * A GET whose language and market id go into the query string; a null language is dropped from
     * the URL.
     */
    @GET("api/v2/banners")
    Call<BannerResponse> getBanners(@Query("language") String language, @Query("marketId") int marketId);

    /**
     * The template types come from the other opencart package; listing and fetching one template
     * use separate paths.
     */
    @POST("api/v2/templates")
    Call<ListTemplatesResponse> listTemplates(@Body ListTemplatesRequest request);

    @POST("api/v2/templates/get")
    Call<GetTemplateResponse> getTemplate(@Body GetTemplateRequest request);
}
