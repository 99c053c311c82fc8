/*
 * Volley request that sends an optional string body as JSON and turns the response bytes into an
 * instance of a given class with Gson, handing it to a listener. The constructor fixes the method,
 * URL, extra headers, body and retry policy. Volley then calls getHeaders and getBody to send the
 * request, parseNetworkResponse on a worker thread, and deliverResponse with the parsed object.
 * When setCookies(true) is set, getHeaders builds a Cookie header from three values in shared
 * preferences, under the same keys LoginRequest writes. The values read are left in static fields
 * shared by all instances.
 */
package com.branolix.webservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.branolix.utils.Constants;
import com.branolix.utils.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * 把json数据转为对应的对象
 *
 * <T> 数据对应的类型
 */

public class GsonRequest<T> extends Request<T> {
    /**
     * Built once per request in the constructor with the Date adapter below, so date strings in
     * the response become Date values.
     */
    private final Gson mGson;
    private final Class<T> mClazz;
    /**
     * Extra headers copied from the constructor argument. getHeaders returns this map itself
     * unless a Cookie header is added, in which case it returns a copy.
     */
    private final Map<String, String> mHeaders = new HashMap<String, String>(1);
    private final Response.Listener<T> mListener;
    private String mBody;
    private Object mReqTag;
    private boolean mIsResendRequest;
    private final DateDeserializer mDS = new DateDeserializer();

    private static final Log.ILogger LOGGER = new Log.ILogger() {
        @Override
        public String tag() {
            return "GsonRequest";
        }

        @Override
        public int logLevel() {
            return Log.L_A;
        }
    };

    /*** Default charset for JSON request. */
    private static final String PROTOCOL_CHARSET = "utf-8";
    /*** Content type for request. */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json;charset=%s", PROTOCOL_CHARSET);
    /*** cookies */
    private boolean IsCookie;
    /*** android上下文*/
    private Context mContext;

    /**
     * Filled by getCookies on each cookie-enabled send. Because these are static, every instance
     * sees the last values read, and the next request overwrites them.
     */
    public static String sDeviceID;
    public static String sCookieLoginId;
    public static String sCookieCurtureCode;
    /**
     * Last Cookie header value built by getHeaders; volatile so a write from one network thread is
     * seen by other threads.
     */
    public static volatile String cookies;

    /**
     * 创建GsonRequest
     *
     * @param url           url 地址
     * @param clazz         T 的类型
     * @param listener      请求返回类型
     * @param errorListener 错误监听
     */
    public GsonRequest(String url, Class<T> clazz, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        // GET with no body, no extra headers and no context, so setCookies(true) would still send
        // no Cookie header.
        this(Method.GET, url, null, clazz, null, null, listener, errorListener);
    }

    public GsonRequest(int method, String url, String body, Class<T> clazz, Object context, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        Log.I(LOGGER, "send: Request");
        // The context is taken as Object and cast here. Null is allowed and turns off cookie
        // lookup; any non-Context object throws ClassCastException.
        this.mContext = (Context) context;
        this.mClazz = clazz;
        this.mListener = listener;
        this.mBody = body;
        if (headers != null) {
            mHeaders.putAll(headers);
        }

        mIsResendRequest = true; // 请求默认为重发请求

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, mDS);
        mGson = builder.serializeNulls().create();

        Log.I(LOGGER, "send:" + url);

        // Timeout and retry count come from Constants; the backoff multiplier is Volley's default,
        // which scales the timeout after each retry.
        setRetryPolicy(new DefaultRetryPolicy(Constants.CONN_DEFAULT_TIMEOUT, Constants.REQUEST_MAX_RETRIES_COUNT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public GsonRequest(int method, String url, Class<T> clazz, Object context, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        // Same as the full constructor with no body and no extra headers.
        this(method, url, null, clazz, context, null, listener, errorListener);
    }

    /**
     * 定义发送请求的标签
     *
     * @param tag
     */
    public void setRequestTag(Object tag) {
        mReqTag = tag;
    }

    public Object getRequestTag() {
        return mReqTag;
    }

    /**
     * 定义产送请求的重发标志
     *
     * @param isResend
     */
    public void setResendFlag(boolean isResend) {
        mIsResendRequest = isResend;
    }

    public boolean getResendFlag() {
        return mIsResendRequest;
    }

    public void setCookies(boolean param) {
        IsCookie = param;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The Cookie header, when sent, is added to the headers given to the constructor.
        if (IsCookie) {
            cookies = getCookies();
            // Without a context getCookies returns "" and no Cookie header is sent. With a context the
            // result is at least ";;", so the header is always sent.
            if (cookies != null && cookies.length() > 0) {
                Log.I(LOGGER, "设置cookies");
                // Copy, so the Cookie entry does not stay in mHeaders for later calls.
                HashMap<String, String> temp = new HashMap<String, String>(mHeaders);
                temp.put("Cookie", cookies);
                return temp;
            }
        }
        return mHeaders;
    }


    /**
     * Joins the stored login id, culture code and device id with semicolons, with missing keys
     * read as empty. Each part is the whole cookie text LoginRequest saved, e.g. a stored "a=1;
     * path=/" with the other two unset gives "a=1; path=/;;".
     */
    protected String getCookies() {
        if (mContext == null) {
            return "";
        }
        SharedPreferences sp = mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, Context.MODE_PRIVATE);
        sCookieLoginId = sp.getString(Constants.KEY_SHARE_COOKIE_LOGINID, "");
        sCookieCurtureCode = sp.getString(Constants.KEY_SHARE_COOKIE_CULTURE_CODE, "");
        sDeviceID = sp.getString(Constants.KEY_SHARE_COOKIE_DEVICE_ID, "");
        return sCookieLoginId + ";" + sCookieCurtureCode + ";" + sDeviceID;
    }


    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A given body is encoded with the platform default charset. With no body, Volley's
        // getBody encodes getParams, which is null by default, so no body is sent.
        return mBody == null ? super.getBody() : mBody.getBytes();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return super.getParams();
    }

    @Override
    protected String getParamsEncoding() {
        return super.getParamsEncoding();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response Content-Type; Volley falls back to ISO-8859-1
            // when it names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            Log.I(LOGGER, "Response type:" + mClazz.getName() + "Parsed Json Buffer: " + json);
            Log.I(LOGGER, "Response start fromjson");
            // Gson maps the whole text to mClazz. Malformed JSON raises JsonSyntaxException, which
            // is caught below and reported to the error listener as a ParseError.
            T obj = mGson.fromJson(json, mClazz);
            Log.I(LOGGER, "Response start endjson");
            // Cache metadata is taken from the response headers so Volley can cache the entry.
            return Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            Log.I(LOGGER, "response parse error:" + mClazz.getName());
            Log.E(LOGGER, "response parse error:" + mClazz.getName());
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            Log.E(LOGGER, "response parse error:" + mClazz.getName());
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Queues this same object again under its request tag, through the connectivity check in
     * RequestManager.addRequest.
     */
    private void reSendRequest() {
        RequestManager.addRequest(this, this.mReqTag);
    }

    // dotnet sever
    public class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT,
                                JsonDeserializationContext context)
                throws JsonParseException {

            // The element must be a JSON primitive; its value is read as text even when it is a
            // bare number.
            String jsonString = json.getAsJsonPrimitive().getAsString();
            // Reduces "/Date(1234+0800)/" or "/Date(1234-0800)/" to "1234" and drops the offset.
            // A string without the wrapper passes through unchanged.
            Pattern pattern = Pattern.compile("\\/(Date\\((-?\\d+)([+-].*)?\\))\\/");
            Matcher matcher = pattern.matcher(jsonString);
            jsonString = matcher.replaceAll("$2");

            // The remaining text is parsed as epoch milliseconds, e.g. "/Date(-5000)/" becomes
            // "-5000", a Date five seconds before the epoch.
            return new Date(new Long(jsonString));
        }
    }
}
