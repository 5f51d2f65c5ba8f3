/*
 * Wraps the app's REST backend in a lazily created singleton built on Retrofit, OkHttp and a
 * shared Gson, keeping the first Context it is given for resources, UserPrefs and the local
 * database adapters. Every public method enqueues an asynchronous call and answers through a
 * Callback, either with data or with a user-facing message produced by getError and mapError.
 * Login runs getToken, then saveUser, getUserLicense and saveLicense before the caller hears
 * success, while sendUsageData uploads and then deletes stored probe usage alongside.
 * Authenticated calls first compare the stored token expiry with the clock and, when it has
 * passed, go through getNewAccessToken before retrying. isTokenExpired, getToken and
 * getNewAccessToken read the logged-in user from UserPrefs, so a user must have been saved there
 * by saveUser first.
 */
package com.ixrovo.android.webservices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.ixrovo.android.Constants;
import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.LicenseDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeUsageDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.RoleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.UserDatabaseAdapter;
import com.ixrovo.android.models.ProbeUsage;
import com.ixrovo.android.models.Role;
import com.ixrovo.android.models.User;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.Callback;
import com.ixrovo.android.utils.Installation;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.webservices.cmn.CalibrationCertificateRequest;
import com.ixrovo.android.webservices.cmn.ChangePasswordRequest;
import com.ixrovo.android.webservices.cmn.ErrorResponse;
import com.ixrovo.android.webservices.cmn.ForgotPasswordRequest;
import com.ixrovo.android.webservices.cmn.GetLicenseResponse;
import com.ixrovo.android.webservices.cmn.GetUserProfileResponse;
import com.ixrovo.android.webservices.cmn.License;
import com.ixrovo.android.webservices.cmn.ModifyProfileRequest;
import com.ixrovo.android.webservices.cmn.ProbeUsageData;
import com.ixrovo.android.webservices.cmn.RegistrationRequest;
import com.ixrovo.android.webservices.cmn.RegistrationResponse;
import com.ixrovo.android.webservices.cmn.RolesResponse;
import com.ixrovo.android.webservices.cmn.SendUsageRequest;
import com.ixrovo.android.webservices.cmn.SendUsageResponse;
import com.ixrovo.android.webservices.cmn.TokenResponse;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import retrofit.Call;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Wrapper class for all the Web Services related calls.
 */
public class Wrapper {

    /**
     * Values for the grant_type form field of the Token endpoint: login sends the password grant
     * with credentials, getNewAccessToken sends the refresh grant with the stored refresh token.
     */
    public static final String LOGIN_GRANT_TYPE = "password";
    public static final String REFRESH_TOKEN_GRANT_TYPE = "refresh_token";

    private static final String TAG = "Wrapper";

    /**
     * Server error texts recognised by mapError and getError; ERROR_INVALID_GRANT and
     * ERROR_NOT_FOUND must match exactly in mapError, while most others only need to appear
     * somewhere inside the server message.
     */
    public static final String ERROR_INVALID_GRANT = "invalid_grant";
    public static final String ERROR_THE_USER_NAME_OR_PASSWORD_IS_INCORRECT = "The user name or password is incorrect";
    public static final String ERROR_THIS_EMAIL_ADDRESS_IS_ALREADY_REGISTERED = "This email address is already registered";
    public static final String ERROR_YOU_HAVE_TO_LOG_IN_IN_ORDER_TO_USE_THE_API = "You have to log in in order to use the api";
    public static final String ERROR_INVALID_EMAIL = "Invalid email";

    /**
     * getError passes this text through unchanged when it is the HTTP reason phrase, so that
     * mapError can then replace it with the localized unrecognized_device_token string.
     */
    public static final String ERROR_UNRECOGNIZED_DEVICE_TOKEN = "Unrecognized device token";

    public static final String ERROR_DEVICE_LIMIT_REACHED = "Device limit reached";

    public static final String ERROR_PASSWORD_MUST_BE = "Password must be";
    public static final String ERROR_INCORRECT_PASSWORD = "Incorrect password";
    public static final String ERROR_INTERNAL_SERVER_ERROR = "Internal Server Error";
    public static final String ERROR_NOT_FOUND = "Not Found";

    /**
     * Lazily created by getInstance, which is synchronized so concurrent first calls cannot build
     * two instances.
     */
    private static Wrapper self;

    /**
     * Filled by the first getInstance call that passes a non-null context and never replaced
     * afterwards; used for string resources, UserPrefs and every database adapter.
     */
    private Context context;

    /**
     * Shared by the Retrofit converter and getError, so error bodies are parsed with the same
     * rules as normal replies; the naming policy maps a Java field such as accessToken to the JSON
     * key access_token.
     */
    private Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(ProbeUsageData.class, new ProbeUsageAdapter())
            .registerTypeAdapter(CalibrationCertificateRequest.class, new CertificateTypeAdapter())
            .registerTypeAdapter(Date.class, new CustomDateAdapter())
            .create();

    // Interface containing the available calls.
    private interface Services {

        /**
         * Password grant sent as an HTML form; the device manufacturer, model and guid travel with
         * the credentials on every login.
         */
        @FormUrlEncoded
        @POST("Token")
        Call<TokenResponse> getToken(@Field("username") String username,
                                     @Field("password") String password,
                                     @Field("grant_type") String grantType,
                                     @Field("manufacturer") String manufacturer,
                                     @Field("model") String model,
                                     @Field("guid") String guid);

        /**
         * Same Token endpoint as getToken, but it exchanges a stored refresh token for a new token
         * pair.
         */
        @FormUrlEncoded
        @POST("Token")
        Call<TokenResponse> getNewAccessToken(@Field("refresh_token") String refreshToken,
                                              @Field("grant_type") String grantType);

        @GET("api/roles")
        Call<RolesResponse> getRoles();

        @POST("api/register")
        Call<RegistrationResponse> register(@Body RegistrationRequest registrationRequest);

        @POST("api/forgottenpassword")
        Call<Void> forgotPassword(@Body ForgotPasswordRequest forgotPasswordRequest);

        /**
         * getLicense and checkLicense share one path; checkLicense only adds the guid query
         * parameter. Authorization values come from getToken as "bearer <token>".
         */
        @GET("api/checklicense")
        Call<GetLicenseResponse> getLicense(@Header("Authorization") String authorization);

        @GET("api/checklicense")
        Call<GetLicenseResponse> checkLicense(@Header("Authorization") String authorization,
                                              @Query("guid") String guid);

        /**
         * Uploads the locally recorded probe usage together with the installation id;
         * sendUsageData builds the request.
         */
        @POST("api/probeusage")
        Call<SendUsageResponse> sendUsageInformation(@Header("Authorization") String authorization,
                                                     @Body SendUsageRequest sendUsageRequest);

        @GET("api/GetProfile")
        Call<GetUserProfileResponse> getUserProfile(@Header("Authorization") String authorization);

        @POST("api/updateProfile")
        Call<Void> modifyProfile(@Header("Authorization") String accessToken,
                                 @Body ModifyProfileRequest modifyProfileRequest);

        @POST("api/SendCalibrationCertificate")
        Call<Void> requestCalibrationCertificate(@Header("Authorization") String authorization,
                                                 @Body CalibrationCertificateRequest sendCalibrationCertificateRequest);

        @POST("api/changePassword")
        Call<Void> changePassword(@Header("Authorization") String authorization,
                                  @Body ChangePasswordRequest changePasswordRequest);
    }

    // Retrofit implementation of the previous interface.
    private Services services;

    // Use private constructor, we don't want multiple instances of this class.
    private Wrapper() {
        // The client is configured fully before it is handed to Retrofit.
        OkHttpClient httpClient = new OkHttpClient();

        // Time out timers.
        httpClient.setConnectTimeout(30L, TimeUnit.SECONDS);
        // Each phase may take at most 30 seconds; a timeout reaches onFailure, and mapError turns
        // a message containing TimeoutException or java.net into connection_error.
        httpClient.setReadTimeout(30L, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(30L, TimeUnit.SECONDS);

        // And now initialize retrofit.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.ENV.getApiUrl())
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // One generated implementation of Services serves every call of this singleton.
        services = retrofit.create(Services.class);
    }

    /**
     * Adds a network interceptor that logs each request body and the response body under the
     * "NetworkLog" tag.
     */
    private void enableRequestLogging(OkHttpClient httpClient) {

        httpClient.networkInterceptors().add(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {

                Request request = chain.request();

                // Get request body and log it along with the request url.
                Buffer buffer = new Buffer();
                // Requests without a body, such as the GET calls, are not logged at all.
                if (request.body() != null) {
                    request.body().writeTo(buffer);
                    Log.i("NetworkLog", "Request to " + request.urlString() + "\n" + buffer.readUtf8());
                }

                // Proceed with the request.
                Response response = chain.proceed(request);

                // Get response body.
                String responseText = response.body().string();
                // string() reads the whole response into memory and consumes the body, which is
                // why a new body is built from responseText below.
                Log.i("NetworkLog", String.format("Response from %s\n%s",
                        response.request().urlString(), responseText));

                // Return new response created with the same response body. Otherwise we destroyed
                // the response that's originally returned from this interceptor.
                return response.newBuilder()
                        .body(ResponseBody.create(response.body().contentType(), responseText)).build();
            }
        });
    }

    /**
     * Gets the singleton instance.
     *
     * @return The singleton instance of the class.
     */
    public static synchronized Wrapper getInstance(Context context) {

        // Built only once; later calls return the same instance regardless of the context they
        // pass.
        if (self == null)
            self = new Wrapper();

        // A later context is ignored once one is stored, so methods always resolve strings and
        // databases through the first one.
        if (self.context == null)
            self.context = context;

        return self;
    }

    /**
     * Gets a set of context generated error messages.
     *
     * @param fromError The error from which a new one will be built or discarded.
     * @return The context's error message or the passed one.
     */
    @NonNull
    public String mapError(String fromError) {

        // Branches are tried in order and the first match wins; for example
        // "java.net.ConnectException: failed to connect" becomes connection_error. Expects a
        // non-null message, since equals is called on it directly.
        if (fromError.equals(ERROR_NOT_FOUND)) {
            fromError = context.getString(R.string.operation_cannot_be_performed_at_this_time);

        } else if (fromError.equals(ERROR_INVALID_GRANT)
                || fromError.contains(ERROR_THE_USER_NAME_OR_PASSWORD_IS_INCORRECT)) {
            // invalid_grant is what the Token endpoint answers for bad credentials, so both forms
            // map to the same localized message.
            fromError = context.getString(R.string.incorrect_username_or_password);

        } else if (fromError.contains("ConnectException")
                || fromError.contains("TimeoutException")
                || fromError.contains("java.net") || fromError.contains("java.io.IOException")
                || fromError.contains("Connection error")) {
            // onFailure handlers pass t.toString(), which starts with the exception class name, so
            // a message such as "java.net.UnknownHostException: ..." lands here.
            fromError = context.getString(R.string.connection_error);

        } else if (fromError.contains(ERROR_PASSWORD_MUST_BE)
                || fromError.contains("java.net")) {
            // Matches the server's password-rule text, which begins with "Password must be".
            fromError = context.getString(R.string.incorrect_password_format);

        } else if (fromError.contains(ERROR_THIS_EMAIL_ADDRESS_IS_ALREADY_REGISTERED)) {
            fromError = context.getString(R.string.email_already_registered);

        } else if (fromError.contains(ERROR_YOU_HAVE_TO_LOG_IN_IN_ORDER_TO_USE_THE_API)) {
            fromError = context.getString(R.string.access_denied);

        } else if (fromError.contains(ERROR_INVALID_EMAIL)) {
            fromError = context.getString(R.string.invalid_email);

        } else if (fromError.contains(ERROR_INCORRECT_PASSWORD)) {
            fromError = context.getString(R.string.incorrect_password);

        } else if (fromError.contains(ERROR_UNRECOGNIZED_DEVICE_TOKEN)) {
            fromError = context.getString(R.string.unrecognized_device_token);

        } else if (fromError.contains(ERROR_DEVICE_LIMIT_REACHED)) {
            fromError = context.getString(R.string.device_limit_reached);

        } else {
            // Unknown messages are logged and returned unchanged, so the raw server text reaches
            // the user.
            Log.e(TAG, "No trap for error: " + fromError);
        }

        return fromError;
    }

    /**
     * Login call.
     *
     * @param userEmail     The user's email.
     * @param userPassword  The user's password.
     * @param callback      The callback triggered upon success or error.
     */
    public void login(final String userEmail,
                      String userPassword,
                      final String manufacturer,
                      final String model,
                      final String guid,
                      final Callback<Void> callback) {

        // Success stores the user and loads the license before the caller's callback fires; an
        // HTTP error goes through getError, and a network failure through mapError of the
        // exception text.
        services.getToken(
                userEmail,
                userPassword,
                LOGIN_GRANT_TYPE,
                manufacturer,
                model,
                guid).enqueue(new retrofit.Callback<TokenResponse>() {
                    @Override
                    public void onResponse(retrofit.Response<TokenResponse> response) {
                        // The callback is wrapped in signOutOnError here, so a failure anywhere in
                        // the license chain also clears the login that saveUser has just stored.
                        if (response.isSuccess())
                            saveUser(userEmail, response.body(), signOutOnError(callback));
                        else
                            callback.onError(getError(response));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "Login error.", t);
                        callback.onError(mapError(t.toString()));
                    }
                });
    }

    /**
     * saveUser signs the user in ("loggedInUser") before the license fetch, which needs the token.
     * A login whose fetch fails signs the user out again, or the next start would walk past the
     * license check.
     */
    private Callback<Void> signOutOnError(final Callback<Void> callback) {
        // Passes success straight through; only the error path adds behaviour.
        return new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String errorMessage) {
                // Signing out happens before the caller is told, so the caller already sees the
                // signed-out state when onError runs.
                UserPrefs.logOut(context);
                callback.onError(errorMessage);
            }
        };
    }

    /**
     * Builds a display message for a non-2xx reply: the parsed errors value first, then the error
     * value, then the HTTP reason phrase; for example a body whose errors are empty and whose
     * error is invalid_grant becomes incorrect_username_or_password after mapError.
     */
    private String getError(retrofit.Response<?> response) {

        String errorMessage;

        try {
            // An error body can be read only once, so it is kept in a string and parsed twice from
            // there.
            String error = response.errorBody().string();
            errorMessage = gson.fromJson(error, ErrorResponse.class).getErrors();

            // A null or empty errors value falls back to the single error value of the same body.
            if (errorMessage == null || errorMessage.length() < 1)
                errorMessage = gson.fromJson(error, ErrorResponse.class).getError();

            // When the body carries neither value, only three reason phrases are recognised; for
            // any other phrase errorMessage stays null.
            if (errorMessage == null) {
                if (response.message().equals(ERROR_INTERNAL_SERVER_ERROR)) {
                    Log.e(TAG, ERROR_INTERNAL_SERVER_ERROR);
                    errorMessage = context.getString(R.string.general_connection_error);

                } else if (response.message().equals(ERROR_UNRECOGNIZED_DEVICE_TOKEN)) {
                    Log.e(TAG, ERROR_UNRECOGNIZED_DEVICE_TOKEN);
                    errorMessage = ERROR_UNRECOGNIZED_DEVICE_TOKEN;

                } else if (response.message().equals(ERROR_DEVICE_LIMIT_REACHED)) {
                    Log.e(TAG, ERROR_DEVICE_LIMIT_REACHED);
                    errorMessage = ERROR_DEVICE_LIMIT_REACHED;
                }
            }
        } catch (IOException e) {
            // Any failure to read or parse the body becomes the generic connection_error text
            // instead of an exception.
            Log.e(TAG, "Error while getting error:", e);
            errorMessage = context.getString(R.string.connection_error);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException - Error while getting error:", e);
            errorMessage = context.getString(R.string.connection_error);
        } catch (Exception e) {
            Log.e(TAG, "Not mapped exception", e);
            errorMessage = context.getString(R.string.connection_error);
        }

        // Every result, including the localized fallbacks, passes through mapError before it
        // reaches a caller.
        return mapError(errorMessage);
    }

    /**
     * Stores the tokens for email and signs the user in, then continues to getUserLicense, which
     * ends by calling callback.onSuccess(null) or onError. It runs both after login and after a
     * token refresh, so a refresh also reloads the license and triggers sendUsageData. After a
     * login, a failed license fetch signs the user out again (signOutOnError).
     */
    private void saveUser(final String email,
                          final TokenResponse response,
                          final Callback<?> callback) {

        // The database work runs off the main thread on the serial executor, and onPostExecute
        // continues on the main thread.
        new AsyncTask<Void, Void, User>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Clears the cached user before the stored one is rewritten below.
                UserPrefs.clearUser();
            }

            @Override
            protected User doInBackground(Void... voids) {

                UserDatabaseAdapter adapter = new UserDatabaseAdapter(context);

                // A user already stored under this email is updated in place, so repeated logins
                // never create a second row.
                User user = adapter.findByEmail(email);

                if (user == null) {
                    // The expiry Date is kept as epoch milliseconds, which isTokenExpired compares
                    // with System.currentTimeMillis().
                    user = new User(email,
                            response.getAccessToken(),
                            response.getRefreshToken(),
                            response.getExpires().getTime(),
                            response.getAccountLevel());
                    adapter.insert(user);
                    // Must be saved as logged in before getUserLicense runs, because getToken and
                    // isTokenExpired read the user from UserPrefs.
                    UserPrefs.saveUserAsLoggedIn(context, user);
                } else {
                    user.setAccessToken(response.getAccessToken());
                    user.setRefreshToken(response.getRefreshToken());
                    user.setAccessTokenExpires(response.getExpires().getTime());
                    user.setLicenseTypeId(response.getAccountLevel());
                    adapter.update(user);
                    UserPrefs.saveUserAsLoggedIn(context, user);
                }
                return user;
            }

            @Override
            protected void onPostExecute(User loggeduser) {
                super.onPostExecute(loggeduser);

                // Chains straight into the license fetch; the caller's callback fires only when
                // that chain ends.
                getUserLicense(callback, loggeduser);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Get roles.
     */
    public void getRoles(final Callback<List<Role>> callback) {

        // Successful roles are written to the database first and only then handed to the callback.
        services.getRoles().enqueue(new retrofit.Callback<RolesResponse>() {
            @Override
            public void onResponse(retrofit.Response<RolesResponse> response) {
                if (response.isSuccess())
                    saveRoles(response.body().getRoles(), callback);
                else
                    callback.onError(getError(response));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Get Roles error.", t);
                callback.onError(mapError(t.toString()));
            }
        });
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void saveRoles(final List<Role> roles, final Callback<List<Role>> callback) {

        // Inserts each role in the background, then gives the same list to the callback on the
        // main thread.
        new AutoAsyncTask(true){

            @Override
            protected Void doInBackground(Void... params) {

                RoleDatabaseAdapter adapter = new RoleDatabaseAdapter(context);

                for (Role role : roles)
                    adapter.insert(role);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                callback.onSuccess(roles);
            }
        };
    }

    /**
     * Performs the registration call to the web services.
     */
    public void register(final String email,
                         final String password,
                         String firstName,
                         String lastName,
                         String businessName,
                         String phoneNumber,
                         int role,
                         final String manufacturer,
                         final String model,
                         final String mobileId,
                         final Callback<Void> callback) {

        // Successful registration logs in immediately with the same credentials and device data,
        // so the caller's callback receives the login result rather than the registration reply.
        services.register(new RegistrationRequest(email,
                password, firstName, lastName, businessName, phoneNumber, role,
                manufacturer,
                model,
                mobileId)).enqueue(new retrofit.Callback<RegistrationResponse>() {
                    @Override
                    public void onResponse(retrofit.Response<RegistrationResponse> response) {
                        if (response.isSuccess())
                            login(email, password, manufacturer, model, mobileId, callback);
                        else
                            callback.onError(getError(response));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "Registration error.", t);
                        callback.onError(mapError(t.toString()));
                    }
                });
    }

    /**
     * Performs the forgot password  call to the web services.
     */
    public void forgotPassword(String email, final Callback<Void> callback){

        // The reply has no body; only the HTTP status decides between success and error.
        services.forgotPassword(new ForgotPasswordRequest(email)).enqueue(new retrofit.Callback<Void>() {
            @Override
            public void onResponse(retrofit.Response<Void> response) {
                if (response.isSuccess())
                    callback.onSuccess(null);
                else
                    callback.onError(getError(response));

            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "forgotPassword error.", t);
                callback.onError(mapError(t.toString()));
            }
        });

    }

    /**
     * Performs the get user's license call to the web service.
     */
    private void getUserLicense(final Callback<?> loginCallback,
                                final User loggedUser) {

        // With an expired token the license is requested only after the refresh finishes; that
        // refresh runs saveUser, which fetches the license once by itself before onSuccess below
        // fires.
        if (!isTokenExpired())
            services
                    .getLicense(getToken())
                    .enqueue(getLicenseResponseCallback(loginCallback, loggedUser));
        else
            getNewAccessToken(new Callback<TokenResponse>() {
                @Override
                public void onSuccess(TokenResponse data) {

                    // getToken now returns the refreshed token, because saveUser stored it in
                    // UserPrefs before this callback ran.
                    services.getLicense(getToken())
                            .enqueue(getLicenseResponseCallback(loginCallback, loggedUser));
                }

                @Override
                public void onError(String error) {
                    // A failed refresh is passed straight to the caller, already mapped by
                    // getError or mapError.
                    loginCallback.onError(error);
                }
            });
    }

    @NonNull
    private retrofit.Callback<GetLicenseResponse> getLicenseResponseCallback(
            final Callback<?> loginCallback, final User loggedUser) {

        return new retrofit.Callback<GetLicenseResponse>() {
            @Override
            public void onResponse(retrofit.Response<GetLicenseResponse> response) {

                // The usage upload starts together with the license storage; it does not wait for
                // saveLicense, and its result never reaches loginCallback.
                if (response.isSuccess()) {
                    saveLicense(response.body(), loginCallback, loggedUser);
                    sendUsageData();
                } else
                    loginCallback.onError(getError(response));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Get License error.", t);
                loginCallback.onError(mapError(t.toString()));
            }
        };
    }

    /**
     * Updates the user's license fields, replaces the whole license table with the server's list,
     * selects the current license, then reports success on the main thread.
     */
    private void saveLicense(final GetLicenseResponse body,
                             final Callback<?> loginCallback,
                             final User loggedUser) {

        new AutoAsyncTask(true) {
            @Override
            @SuppressLint("SimpleDateFormat")
            protected Void doInBackground(Void... voids) {

                UserDatabaseAdapter userAdapter = new UserDatabaseAdapter(context);
                // loggedUser can be null when licenseCheck finds nobody in UserPrefs; then only
                // the license table and prefs are rebuilt.
                if (loggedUser != null) {

                    // The license id from this reply overrides the account level that saveUser
                    // stored from the token reply.
                    loggedUser.setLicenseTypeId(body.getData().getUserLicenseId());

                    Date activationDate = null, expirationDate = null;
                    // A parse failure skips the remaining parse, so a bad activation date also
                    // leaves the expiration date unset.
                    try {
                        String date = body.getData().getActivationDate();
                        if (date != null)
                            activationDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.sss")
                                    .parse(date);

                        date = body.getData().getExpirationDate();
                        if (date != null)
                            expirationDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.sss")
                                    .parse(date);
                    } catch (ParseException e) {
                        Log.e(TAG, "Error parsing license date", e);
                    }

                    // A missing or unparsable date is stored as 0 milliseconds.
                    loggedUser.setLicenseActivationDateMillis(
                            activationDate == null ? 0 : activationDate.getTime());

                    loggedUser.setLicenseExpirationDateMillis(
                            expirationDate == null ? 0 : expirationDate.getTime());

                    userAdapter.update(loggedUser);

                    UserPrefs.saveUserAsLoggedIn(context, loggedUser);
                }

                // Clear all the license table and user preference
                LicenseDatabaseAdapter adapter = new LicenseDatabaseAdapter(context);
                // Clearing the table and the cached license first means licenses no longer
                // returned by the server disappear locally.
                adapter.clearTable();
                UserPrefs.clearLicense();

                // Insert the new list of licenses..
                for (License license : body.getData().getLicenses()) {

                    com.ixrovo.android.models.License l = new com.ixrovo.android.models.License(license);

                    // A maximum of 0 connected probes is stored as 1.
                    if (l.getMaxConnectedProbes() == 0)
                        l.setMaxConnectedProbes(1);

                    adapter.insert(l);
                    // ...set the license used by the user as the one on the app's sharedPreferences.
                    if (loggedUser != null && loggedUser.getLicenseTypeId() == l.getLicenseType())
                        UserPrefs.saveCurrentLicense(context, l);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Success is reported only after all database and preference writes have finished.
                loginCallback.onSuccess(null);
            }
        };
    }

    /**
     * Same flow as getUserLicense, but the request carries the device guid and the user is read
     * from UserPrefs when the reply arrives.
     */
    public void licenseCheck(final String guid,
                             final Callback<?> setLastUsedDeviceCallback) {

        if (!isTokenExpired())
            services
                    .checkLicense(getToken(), guid)
                    .enqueue(getUpdateLastUsedDeviceCallback(setLastUsedDeviceCallback));
        else
            getNewAccessToken(new Callback<TokenResponse>() {
                @Override
                public void onSuccess(TokenResponse data) {
                    services
                            .checkLicense(getToken(), guid)
                            .enqueue(getUpdateLastUsedDeviceCallback(setLastUsedDeviceCallback));
                }

                @Override
                public void onError(String error) {
                    setLastUsedDeviceCallback.onError(error);
                }
            });
    }

    @NonNull
    private retrofit.Callback<GetLicenseResponse> getUpdateLastUsedDeviceCallback(
            final Callback<?> setLastUsedDeviceCallback) {

        return new retrofit.Callback<GetLicenseResponse>() {
            @Override
            public void onResponse(retrofit.Response<GetLicenseResponse> response) {
                if (response.isSuccess()) {
                    // The user is read when the reply arrives, so a refresh in between is already
                    // reflected.
                    User user = UserPrefs.getLoggedInUser(context);
                    saveLicense(response.body(), setLastUsedDeviceCallback, user);
                    sendUsageData();
                } else
                    setLastUsedDeviceCallback.onError(getError(response));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Update last used device error.", t);
                setLastUsedDeviceCallback.onError(mapError(t.toString()));
            }
        };
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void sendUsageData() {

        // Reads all stored usage rows in the background, then uploads them from the main thread
        // with the installation id.
        new AutoAsyncTask(true) {

            List<ProbeUsage> probeUsages;

            @Override
            protected Void doInBackground(Void... params) {

                ProbeUsageDatabaseAdapter adapter = new ProbeUsageDatabaseAdapter(context);
                probeUsages = adapter.findAll(null);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Nothing is sent when the table is empty.
                if (probeUsages != null && probeUsages.size() > 0) {

                    // The Authorization header is read at send time from the current logged-in
                    // user.
                    services.sendUsageInformation(getToken(),
                            new SendUsageRequest(Installation.id(context), probeUsages))
                            .enqueue(getSendUsageCallback());
                }
            }
        };
    }

    /**
     * Usage rows are deleted only when the server accepts the upload; on an error status or a
     * network failure they stay for the next attempt.
     */
    private retrofit.Callback<SendUsageResponse> getSendUsageCallback() {

        return new retrofit.Callback<SendUsageResponse>() {
            @Override
            public void onResponse(retrofit.Response<SendUsageResponse> response) {

                if (response.isSuccess()) {
                    Log.i(TAG, "Sending usage info to server succeeded. Deleting usage db.");
                    ProbeUsageDatabaseAdapter adapter = new ProbeUsageDatabaseAdapter(context);
                    adapter.deleteAll();
                } else
                    Log.i(TAG, "Sending usage info to server was not success:");
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Sending usage info to server failed.", t);
            }
        };
    }

    /**
     * Performs get user's profile call to the web service.
     */
    public void getUserProfile(final Callback<GetUserProfileResponse> callback){

        // Same expiry check and refresh-then-retry pattern as the other authenticated calls.
        if (!isTokenExpired())
            services.getUserProfile(getToken())
                    .enqueue(getUserProfileCallback(callback));
        else
            getNewAccessToken(new Callback<TokenResponse>() {
                @Override
                public void onSuccess(TokenResponse data) {
                    services.getUserProfile(getToken())
                            .enqueue(getUserProfileCallback(callback));
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
    }

    @NonNull
    private retrofit.Callback<GetUserProfileResponse> getUserProfileCallback(
            final Callback<GetUserProfileResponse> callback) {

        return new retrofit.Callback<GetUserProfileResponse>() {
            @Override
            public void onResponse(retrofit.Response<GetUserProfileResponse> response) {
                if (response.isSuccess())
                    callback.onSuccess(response.body());
                else
                    callback.onError(getError(response));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "get UserProfile error.", t);
                callback.onError(mapError(t.toString()));
            }
        };
    }

    /**
     * Needs a logged-in user in UserPrefs for the refresh token. On success saveUser stores the
     * tokens and reloads the license, and the callback's onSuccess receives null, so callers read
     * the new token through getToken.
     */
    private void getNewAccessToken(final Callback<TokenResponse> callback) {

        String refreshToken = UserPrefs.getLoggedInUser(context).getRefreshToken();

        Log.e(TAG, "Refreshing access token.");

        services.getNewAccessToken(refreshToken, REFRESH_TOKEN_GRANT_TYPE)
                .enqueue(new retrofit.Callback<TokenResponse>() {
                    @Override
                    public void onResponse(retrofit.Response<TokenResponse> response) {
                        if (response.isSuccess())
                            saveUser(UserPrefs.getLoggedInUser(context).getEmail(),
                                    response.body(), callback);
                        else
                            callback.onError(getError(response));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "Get new access token error.", t);
                        callback.onError(mapError(t.toString()));
                    }
                });
    }

    /**
     * Performs modify user's profile call to the web service.
     */
    public void modifyUserProfile(final String password,
                                  final String firstName,
                                  final String lastName,
                                  final String businessName,
                                  final String phoneNumber,
                                  final int roleId,
                                  final Callback<Void> callback) {

        // The request object is rebuilt for the retry because the first call is never made when
        // the token has expired.
        if (!isTokenExpired())
            services.modifyProfile(getToken(), new ModifyProfileRequest(
                    password, firstName, lastName, businessName, phoneNumber, roleId))
                    .enqueue(getModifyUserProfileCallback(callback));
        else
            getNewAccessToken(new Callback<TokenResponse>() {
                @Override
                public void onSuccess(TokenResponse data) {
                    services.modifyProfile(getToken(), new ModifyProfileRequest(
                            password, firstName, lastName, businessName, phoneNumber, roleId))
                            .enqueue(getModifyUserProfileCallback(callback));
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
    }

    /**
     * Performs call to the web service to send a request for an email to be sent containing
     * the certificate file.
     */
    public void requestCalibrationCertificate(final String email,
                                              final String handleSerialNumber,
                                              final String serialNumber,
                                              final int languageCode,
                                              final Callback<Void> callback) {

        // The direct path trims both serial numbers before building the request.
        if (!isTokenExpired())
            services.requestCalibrationCertificate(
                    getToken(),
                    new CalibrationCertificateRequest(
                            serialNumber.trim(), handleSerialNumber.trim(), email, languageCode))
                    .enqueue(getRequestCalibrationCertificateCallback(callback));
        else
            getNewAccessToken(new Callback<TokenResponse>() {
                @Override
                public void onSuccess(TokenResponse data) {
                    services
                            .requestCalibrationCertificate(getToken(), new CalibrationCertificateRequest(
                                    serialNumber, handleSerialNumber, email, languageCode))
                            .enqueue(getRequestCalibrationCertificateCallback(callback));
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
    }

    /**
     * Maps the status of the body-less reply to success or a mapped error.
     */
    @NonNull
    private retrofit.Callback<Void> getModifyUserProfileCallback(final Callback<Void> callback) {

        return new retrofit.Callback<Void>() {
            @Override
            public void onResponse(retrofit.Response<Void> response) {
                if (response.isSuccess())
                    callback.onSuccess(null);
                else
                    callback.onError(getError(response));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Modify user error.", t);
                callback.onError(mapError(t.toString()));
            }
        };
    }

    /**
     * Same status mapping as the profile callback, with its own log message.
     */
    @NonNull
    private retrofit.Callback<Void> getRequestCalibrationCertificateCallback(
            final Callback<Void> callback) {

        return new retrofit.Callback<Void>() {
            @Override
            public void onResponse(retrofit.Response<Void> response) {
                if (response.isSuccess())
                    callback.onSuccess(null);
                else
                    callback.onError(getError(response));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Calibration certificate request error.", t);
                callback.onError(mapError(t.toString()));
            }
        };
    }

    /**
     * Change user's password.
     */
    public void changePassword(
            final String currentPassword, final String newPassword, final Callback<Void> callback) {

        // Same expiry check and refresh-then-retry pattern as the other authenticated calls.
        if (!isTokenExpired())
            services.changePassword(getToken(), new ChangePasswordRequest(
                    currentPassword, newPassword)).enqueue(getChangePasswordCallBack(callback));
        else
            getNewAccessToken(new Callback<TokenResponse>() {
                @Override
                public void onSuccess(TokenResponse data) {
                    services.changePassword(getToken(), new ChangePasswordRequest(
                            currentPassword, newPassword)).enqueue(getChangePasswordCallBack(callback));
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
    }

    /**
     * Maps the status of the body-less reply to success or a mapped error for changePassword.
     */
    private retrofit.Callback<Void> getChangePasswordCallBack(final Callback<Void> callback) {

        return new retrofit.Callback<Void>() {
            @Override
            public void onResponse(retrofit.Response<Void> response) {
                if (response.isSuccess())
                    callback.onSuccess(null);
                else
                    callback.onError(getError(response));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Change password error.", t);
                callback.onError(mapError(t.toString()));
            }
        };
    }

    /**
     * Expired only when the clock is strictly past the stored expiry: with an expiry of 1000 ms, a
     * time of 1000 counts as valid and 1001 as expired.
     */
    private boolean isTokenExpired() {

        User loggedInUser = UserPrefs.getLoggedInUser(context);
        long accessTokenExpires = loggedInUser.getAccessTokenExpires();

        boolean isExpired = System.currentTimeMillis() > accessTokenExpires;

        Log.d(TAG, "isTokenExpired = " + isExpired);
        return isExpired;
    }

    private String getToken() {
        String accessToken = UserPrefs.getLoggedInUser(context).getAccessToken();
        // The stored token gets the "bearer " prefix for the Authorization header, so the token
        // abc is sent as "bearer abc".
        return "bearer " + accessToken;
    }
}
