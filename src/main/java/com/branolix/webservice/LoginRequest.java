/*
 * Volley request like GsonRequest that also carries the app's login cookies in both directions.
 * When a context is given, getHeaders reads a stored user agent and three stored cookie values
 * from shared preferences and sends them on every call. parseNetworkResponse collects the
 * response's Set-Cookie headers and keeps those matching three cookie-name prefixes. It writes
 * them back to the same preferences, then parses the body with Gson into the target class. The
 * cookie values pass through static fields, so this class's instances share them, and GsonRequest
 * reads the saved keys on its own requests.
 */
package com.branolix.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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
 * <T> 数据对应的类型
 */
public class LoginRequest<T> extends Request<T> {
    private final Gson mGson;
    private final Class<T> mClazz;
    /**
     * Constructor headers. When preferences are available, getHeaders copies them into a new map
     * on each call, so the added user-agent and Cookie entries never enter this map.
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
    /*** android上下文*/
    private Context mContext;
    /**
     * Static cookie values. getHeaders refreshes them from preferences and parseNetworkResponse
     * replaces them from Set-Cookie before writing them back. Every instance reads and overwrites
     * the same fields.
     */
    public static String sDeviceID;
    public static String sCookieLoginId;
    public static String sCookieCurtureCode;
    public static volatile String cookies;
    private static boolean mIsRelogining = false;
    /**
     * Opened lazily on the first getHeaders call that has a context, then reused on this request's
     * later calls.
     */
    private SharedPreferences mSharePre;

    public LoginRequest(String url, Class<T> clazz, Response.Listener<T> listener,
                        Response.ErrorListener errorListener) {
        // No context, so no user-agent or cookies are sent and nothing is stored from the
        // response.
        this(Method.GET, url, null, clazz, null, null, listener, errorListener);
    }

    public LoginRequest(int method, String url, String body, Class<T> clazz, Object context, Map<String, String> headers,
                        Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        Log.I(LOGGER, "send: Request");
        // A non-Context object throws ClassCastException here; null turns off all preference reads
        // and writes.
        this.mContext = (Context) context;
        this.mClazz = clazz;
        this.mListener = listener;
        this.mBody = body;
        if (headers != null) {
            mHeaders.putAll(headers);
        }

        mIsResendRequest = true;

        // 请求默认为重发请求
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, mDS);
        mGson = builder.serializeNulls().create();
        Log.I(LOGGER, "send:" + url);
        setRetryPolicy(new DefaultRetryPolicy(Constants.CONN_DEFAULT_TIMEOUT, Constants.REQUEST_MAX_RETRIES_COUNT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public LoginRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // Also passes no context, so this request sends only the given method and URL with no
        // cookie handling.
        this(method, url, null, clazz, null, null, listener, errorListener);
    }

    /**
     * 定义发送请求的标签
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
     * @param isResend
     */
    public void setResendFlag(boolean isResend) {
        mIsResendRequest = isResend;
    }

    public boolean getResendFlag() {
        return mIsResendRequest;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (mSharePre == null && mContext != null) {
            mSharePre = mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, Context.MODE_PRIVATE);
        }
        if (mSharePre != null) {
            // A fixed app suffix is appended to the stored user agent; with none stored, the
            // header is just that suffix with a leading space.
            String userAgent = mSharePre.getString(Constants.KEY_SHARE_UA, "");
            HashMap<String, String> temp = new HashMap<String, String>(mHeaders);
            temp.put("user-agent", userAgent + " GaiaApp/1.0");
            sCookieLoginId = mSharePre.getString(Constants.KEY_SHARE_COOKIE_LOGINID, "");
            sCookieCurtureCode = mSharePre.getString(Constants.KEY_SHARE_COOKIE_CULTURE_CODE, "");
            sDeviceID = mSharePre.getString(Constants.KEY_SHARE_COOKIE_DEVICE_ID, "");
            // The joined string always contains two semicolons, so the check below is always true
            // and a Cookie header is always sent, e.g. ";;" when all three are unset.
            cookies = sCookieLoginId + ";" + sCookieCurtureCode + ";" + sDeviceID;
            if (cookies != null && cookies.length() > 0)
                temp.put("Cookie", cookies);
            return temp;
        } else
            return mHeaders;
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

    /**
     * Returns the text between the first occurrence of start and the next end after it. For
     * example, substring("a=1;b=2", "a=", ";") gives indexStart 2, indexEnd 3 and "1". A null or
     * empty start means index 0. If end does not occur from indexStart on, indexOf gives -1 and
     * String.substring throws.
     */
    public static String substring(String str, String start, String end) {
        int indexStart = 0;
        if (start != null && start.length() > 0) {
            indexStart = str.indexOf(start) + start.length();
        }
        int indexEnd = str.indexOf(end, indexStart);
        return str.substring(indexStart, indexEnd);
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return super.getRetryPolicy();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Joins every Set-Cookie header with newlines, then splits them again, one cookie per
            // line.
            String cookie = null;
            // For example, two headers "A=1; path=/" and "B=2" give "A=1; path=/\nB=2".
            for (Header header : response.allHeaders) {
                if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                    cookie = cookie == null ? header.getValue() : cookie + "\n" + header.getValue();
                }
            }
            if (cookie != null) {
                // These are reset only when Set-Cookie is present, and cookies missing from that
                // response end up null and are not stored. Without the header, the values last read
                // in getHeaders are written back unchanged.
                sDeviceID = null;
                sCookieLoginId = null;
                sCookieCurtureCode = null;
                cookies = "";
                String[] cookieArray = cookie.split("\n");
                android.util.Log.i("0", "length:" + Integer.toString(cookieArray.length));
                for (int i = 0; i < cookieArray.length; i++) {
                    String tempCookie = cookieArray[i];
                    if (TextUtils.isEmpty(tempCookie))
                        continue;
                    // Each line is matched by prefix and kept whole, attributes included. When
                    // several lines share a prefix the last one wins, and a line matching more
                    // than one prefix is assigned to each of them.
                    if (tempCookie.startsWith(Constants.COOKIE_DEVICE_ID)) {
                        sDeviceID = tempCookie;
                    }
                    if (tempCookie.startsWith(Constants.COOKIE_USERID)) {
                        sCookieLoginId = tempCookie;
                    }
                    if (tempCookie.startsWith(Constants.COOKIE_CULTURE_CODE)) {
                        sCookieCurtureCode = tempCookie;
                    }
                }
            }
            // The update time below is written on every response that reaches here with a context,
            // whether or not any cookie changed.
            if (mContext != null) {
                SharedPreferences sp = mContext.getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                android.util.Log.e("0", "sDeviceID set:" + !TextUtils.isEmpty(sDeviceID));
                android.util.Log.i("0", "sCookieCurtureCode set:" + !TextUtils.isEmpty(sCookieCurtureCode));
                android.util.Log.i("0", "sCookieLoginId set:" + !TextUtils.isEmpty(sCookieLoginId));
                // A stored cookie survives responses that lack it.
                if (!TextUtils.isEmpty(sDeviceID)) {
                    editor.putString(Constants.KEY_SHARE_COOKIE_DEVICE_ID, sDeviceID);
                }
                if (!TextUtils.isEmpty(sCookieLoginId)) {
                    editor.putString(Constants.KEY_SHARE_COOKIE_LOGINID, sCookieLoginId);
                }
                if (!TextUtils.isEmpty(sCookieCurtureCode)) {
                    editor.putString(Constants.KEY_SHARE_COOKIE_CULTURE_CODE, sCookieCurtureCode);
                }
                editor.putLong(Constants.KEY_SHARE_COOKIE_UPDATE_TIME, System.currentTimeMillis());
                // commit writes synchronously on the parsing thread and blocks until the
                // preferences file is saved.
                editor.commit();
                editor.clear();
            }
            // Cookies are saved before the body is parsed, so they are kept even when the JSON
            // parse below fails.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            Log.I(LOGGER, "Response type:" + mClazz.getName()
                    + "Parsed Json Buffer: " + json);
            Log.I(LOGGER, "Response start fromjson");
            // Same parsing as GsonRequest: malformed JSON becomes a ParseError for the error
            // listener.
            T obj = mGson.fromJson(json, mClazz);
            Log.I(LOGGER, "Response start endjson");
            return Response.success(obj,
                    HttpHeaderParser.parseCacheHeaders(response));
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
            String jsonString = json.getAsJsonPrimitive().getAsString();
            // Reduces "/Date(1234+0800)/" or "/Date(1234-0800)/" to "1234" and drops the offset.
            // Text that is not a decimal long then throws NumberFormatException.
            Pattern pattern = Pattern
                    .compile("\\/(Date\\((-?\\d+)([+-].*)?\\))\\/");
            Matcher matcher = pattern.matcher(jsonString);
            jsonString = matcher.replaceAll("$2");
            // For example, "/Date(86400000+0800)/" becomes "86400000", one day after the epoch;
            // text the pattern does not match is parsed as it is.
            return new Date(new Long(jsonString));
        }
    }
}
