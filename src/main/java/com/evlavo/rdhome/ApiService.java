/*
 * Declares the app's HTTP contract for Retrofit, which generates the implementation. Each method
 * maps to one PHP script under api/, and Retrofit turns the arguments into query strings, form
 * fields or multipart parts, then parses the reply into the declared type. Reads use GET with
 * query parameters, most writes use form-encoded POST, and reservation submission uses multipart
 * so an image can travel with the text fields. Several scripts are reached through overloads that
 * differ only in which optional parameters they send. A returned Call sends nothing until execute
 * or enqueue is called, and each Call can run only once.
 */
package com.evlavo.rdhome;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL the instance is
 * built with; a base URL with a path segment must end in a slash, or that last segment is
 * replaced.
 */
public interface ApiService {

    @GET("api/get_categories.php")
    Call<List<Category>> getCategories();

    /**
     * Form encoding puts the credentials in the request body as URL-encoded email and password
     * pairs rather than in the URL.
     */
    @POST("api/login.php")
    @FormUrlEncoded
    Call<AuthResponse> login(@Field("email") String email, @Field("password") String password);

    @POST("api/signup.php")
    @FormUrlEncoded
    Call<AuthResponse> signup(
            @Field("email") String email, 
            @Field("password") String password,
            @Field("name") String name, 
            @Field("phone") String phone, 
            @Field("address") String address
    );

    @POST("api/google_login.php")
    @FormUrlEncoded
    Call<AuthResponse> googleLogin(
            @Field("id_token") String idToken,
            @Field("email") String email,
            @Field("name") String name
    );

    @POST("api/verify_otp.php")
    @FormUrlEncoded
    Call<AuthResponse> verifyOtp(
            @Field("email") String email,
            @Field("otp_code") String otpCode
    );

    @POST("api/resend_otp.php")
    @FormUrlEncoded
    Call<AuthResponse> resendOtp(
            @Field("email") String email
    );

    /**
     * getProducts, getProductsByCategory, getNewArrivals and getDealsProducts all hit
     * get_products.php and differ only in the query parameters they append; for example,
     * getNewArrivals(1, 10) requests api/get_products.php?new_arrivals=1&limit=10.
     */
    @GET("api/get_products.php")
    Call<List<Product>> getProducts();

    @GET("api/get_products.php")
    Call<List<Product>> getProductsByCategory(@Query("category_id") int categoryId);

    @GET("api/get_product_detail.php")
    Call<ProductDetail> getProductDetail(@Query("id") int productId);

    /**
     * userId is a boxed Integer, so passing null makes Retrofit omit the userid parameter,
     * producing the same request as the one-argument overload.
     */
    @GET("api/get_product_detail.php")
    Call<ProductDetail> getProductDetail(@Query("id") int productId, @Query("userid") Integer userId);

    @GET("api/get_product_colors.php")
    Call<List<ProductColor>> getProductColors(@Query("productid") int productId);

    /**
     * Each RequestBody becomes a form-data part named by its annotation, so the caller builds each
     * one with a text media type. The image part has no name in its annotation and must carry its
     * own name and filename, typically via MultipartBody.Part.createFormData. A null argument for
     * any part is skipped rather than sent empty.
     */
    @Multipart
    @POST("api/submit_reservation.php")
    Call<ReservationResponse> submitReservation(
            @Part("userid") RequestBody userid,
            @Part("productid") RequestBody productid,
            @Part("variantid") RequestBody variantid,
            @Part("color") RequestBody color,
            @Part("quantity") RequestBody quantity,
            @Part("address") RequestBody address,
            @Part("claim_method") RequestBody claimMethod,
            @Part("claim_date") RequestBody claimDate,
            @Part("hold_id") RequestBody holdId,
            @Part MultipartBody.Part image
    );

    /**
     * Posts to the same script as submitReservation, but the per-item product, variant, color and
     * quantity parts are replaced by a single items_json part holding the serialized item list.
     */
    @Multipart
    @POST("api/submit_reservation.php")
    Call<ReservationResponse> submitCartReservation(
            @Part("userid") RequestBody userid,
            @Part("address") RequestBody address,
            @Part("items_json") RequestBody itemsJson,
            @Part("claim_method") RequestBody claimMethod,
            @Part("claim_date") RequestBody claimDate,
            @Part("hold_id") RequestBody holdId,
            @Part MultipartBody.Part image
    );

    /**
     * Both fields are ints and cannot be null, so Retrofit always includes them in the form body.
     */
    @FormUrlEncoded
    @POST("api/expire_hold.php")
    Call<ExpireHoldResponse> expireHold(
            @Field("hold_id") int holdId,
            @Field("userid") int userId
    );

    @GET("api/get_announcements.php")
    Call<List<Announcement>> getAnnouncements();

    @GET("api/get_user_status.php")
    Call<UserStatusResponse> getUserStatus(@Query("userid") int userId);

    /**
     * The reply is read as a plain map of string keys to string values rather than as a dedicated
     * response class.
     */
    @GET("api/get_policy.php")
    Call<Map<String, String>> getPolicy();

    @GET("api/get_terms.php")
    Call<TermsResponse> getTerms();

    @GET("api/get_user_reservations.php")
    Call<List<UserReservation>> getUserReservations(@Query("userid") int userId);

    @FormUrlEncoded
    @POST("api/cancel_reservation.php")
    Call<ApiResponse> cancelReservation(@Field("reservationid") int reservationId, @Field("userid") int userId);

    @GET("api/get_inquiry_categories.php")
    Call<List<InquiryCategory>> getInquiryCategories();

    @FormUrlEncoded
    @POST("api/submit_inquiry.php")
    Call<InquiryResponse> submitInquiry(
            @Field("userid") int userid,
            @Field("contactname") String contactname,
            @Field("contactnum") String contactnum,
            @Field("productid") int productid,
            @Field("inquirycategoryid") int inquirycategoryid,
            @Field("message") String message
    );

    @GET("api/get_user_inquiries.php")
    Call<List<UserInquiry>> getUserInquiries(@Query("userid") int userId);

    @GET("api/get_products.php")
    Call<List<Product>> getNewArrivals(@Query("new_arrivals") int newArrivals,@Query("limit") int limit);

    @GET("api/get_products.php")
    Call<List<Product>> getDealsProducts(@Query("deals_only") int deals);

    @POST("api/send_reservation_message.php")
    Call<Map<String, Object>> sendReservationMessage(@Body Map<String, Object> params);

    @GET("api/get_reservation_messages.php")
    Call<List<Message>> getReservationMessages(@Query("reservationid") int reservationId);

    @GET("api/get_inquiry_messages.php")
    Call<List<Message>> getInquiryMessages(@Query("inquiryid") int inquiryId);

    @POST("api/send_inquiry_message.php")
    Call<Map<String, Object>> sendInquiryMessage(@Body Map<String, Object> params);

    /**
     * check_unread_messages.php is reached by three methods, each sending exactly one of
     * inquiryid, reservationid or userid, so the caller picks the scope by choosing the method.
     */
    @GET("api/check_unread_messages.php")
    Call<UnreadResponse> checkUnreadMessagesByInquiry(@Query("inquiryid") int inquiryId);

    @GET("api/check_unread_messages.php")
    Call<UnreadResponse> checkUnreadMessagesByReservation(@Query("reservationid") int reservationId);

    @GET("api/check_unread_messages.php")
    Call<UnreadResponse> checkUnreadMessages(@Query("userid") int userId);

    @FormUrlEncoded
    @POST("api/request_reset_otp.php")
    Call<ApiResponse> requestResetOtp(@Field("email") String email);

    @FormUrlEncoded
    @POST("api/verify_reset_otp.php")
    Call<ApiResponse> verifyResetOtp(@Field("email") String email, @Field("otp_code") String otpCode);

    /**
     * The otp_code goes out again alongside new_password, so the caller must keep the code it
     * passed to verifyResetOtp.
     */
    @FormUrlEncoded
    @POST("api/reset_password.php")
    Call<ApiResponse> resetPassword(@Field("email") String email, @Field("otp_code") String otpCode, @Field("new_password") String newPassword);

    @GET("api/get_recommendations.php")
    Call<List<Product>> getRecommendations(
            @Query("userid") int userid,
            @Query("limit") int limit
    );

    @FormUrlEncoded
    @POST("api/update_fcm_token.php")
    Call<ApiResponse> updateFcmToken(@Field("userid") int userId, @Field("fcm_token") String fcmToken);

    /**
     * Two overloads target update_profile.php. This one leaves address out of the body entirely,
     * and the next one adds it.
     */
    @FormUrlEncoded
    @POST("api/update_profile.php")
    Call<ApiResponse> updateProfile(
            @Field("userid") int userId,
            @Field("name") String name,
            @Field("phone") String phone
    );

    @FormUrlEncoded
    @POST("api/update_profile.php")
    Call<ApiResponse> updateProfile(
            @Field("userid") int userId,
            @Field("name") String name,
            @Field("phone") String phone,
            @Field("address") String address
    );

    /**
     * This overload sends no variantid; the three-argument checkSaved, saveItem and unsaveItem
     * overloads further down add it for the same scripts.
     */
    @GET("api/check_saved.php")
    Call<CheckSavedResponse> checkSaved(@Query("userid") int userId, @Query("productid") int productId);

    @FormUrlEncoded
    @POST("api/save_item.php")
    Call<ApiResponse> saveItem(@Field("userid") int userId, @Field("productid") int productId);

    @FormUrlEncoded
    @POST("api/unsave_item.php")
    Call<ApiResponse> unsaveItem(@Field("userid") int userId, @Field("productid") int productId);

    @GET("api/get_saved_items.php")
    Call<List<SavedProduct>> getSavedItems(@Query("userid") int userId);

    @GET("api/get_showcase_groups.php")
    Call<List<ShowcaseGroup>> getShowcaseGroups();

    @GET("api/get_product_model.php")
    Call<ProductModelResponse> getProductModel(
            @Query("productid") int productId,
            @Query("color") String color
    );

    @FormUrlEncoded
    @POST("api/add_to_cart.php")
    Call<CartResponse> addToCart(
            @Field("userid") int userId,
            @Field("productid") int productId,
            @Field("variantid") int variantId,
            @Field("color") String color,
            @Field("quantity") int quantity
    );

    @GET("api/get_cart.php")
    Call<CartResponse> getCart(@Query("userid") int userId);

    /**
     * Cart lines are addressed by cartid together with userid, not by product and variant.
     */
    @FormUrlEncoded
    @POST("api/update_cart_quantity.php")
    Call<CartResponse> updateCartQuantity(
            @Field("userid") int userId,
            @Field("cartid") int cartId,
            @Field("quantity") int quantity
    );

    @FormUrlEncoded
    @POST("api/remove_from_cart.php")
    Call<CartResponse> removeFromCart(
            @Field("userid") int userId,
            @Field("cartid") int cartId
    );

    @FormUrlEncoded
    @POST("api/clear_cart.php")
    Call<ApiResponse> clearCart(@Field("userid") int userId);


    /**
     * holdCartReservation and both holdReservation overloads post to the same script. The cart
     * version sends the whole item list as one items_json string field, while the single-item
     * versions send product, variant, color and an optional quantity as separate fields.
     */
    @FormUrlEncoded
    @POST("api/hold_reservation.php")
    Call<HoldResponse> holdCartReservation(
            @Field("userid") int userId,
            @Field("items_json") String itemsJson
    );

    @GET("api/check_saved.php")
    Call<CheckSavedResponse> checkSaved(
            @Query("userid") int userId,
            @Query("productid") int productId,
            @Query("variantid") int variantId
    );

    @FormUrlEncoded
    @POST("api/save_item.php")
    Call<ApiResponse> saveItem(
            @Field("userid") int userId,
            @Field("productid") int productId,
            @Field("variantid") int variantId
    );

    @FormUrlEncoded
    @POST("api/unsave_item.php")
    Call<ApiResponse> unsaveItem(
            @Field("userid") int userId,
            @Field("productid") int productId,
            @Field("variantid") int variantId
    );

    @GET("api/get_payment_settings.php")
    Call<PaymentSettingsResponse> getPaymentSettings();

    @FormUrlEncoded
    @POST("api/hold_reservation.php")
    Call<HoldResponse> holdReservation(
            @Field("userid") int userId,
            @Field("productid") int productId,
            @Field("variantid") int variantId,
            @Field("color") String color
    );

    /**
     * Identical to the previous overload except that it adds the quantity field; the four-argument
     * form sends no quantity at all.
     */
    @FormUrlEncoded
    @POST("api/hold_reservation.php")
    Call<HoldResponse> holdReservation(
            @Field("userid") int userId,
            @Field("productid") int productId,
            @Field("variantid") int variantId,
            @Field("color") String color,
            @Field("quantity") int quantity
    );

    /**
     * Unlike expireHold, this call also sends variantid alongside hold_id and userid.
     */
    @FormUrlEncoded
    @POST("api/release_hold.php")
    Call<ApiResponse> releaseHold(
            @Field("hold_id") int holdId,
            @Field("userid") int userId,
            @Field("variantid") int variantId
    );

    /**
     * The argument order here is productid then userid, the reverse of most calls above, so
     * swapped ints still compile and send silently.
     */
    @FormUrlEncoded
    @POST("api/record_view.php")
    Call<ApiResponse> recordView(
            @Field("productid") int productId,
            @Field("userid") int userId
    );

}
