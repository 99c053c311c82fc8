/*
 * Sends the app's GET calls to its web API through Volley and hands the parsed results to typed
 * callbacks. Each public get method builds a URL from Utils.getUrl on the owner, which must be a
 * Context or the cast throws, wraps it in a GsonRequest tagged with the owner and with cookies on,
 * and queues it through RequestManager. On success the listener turns the response's success field
 * into 0 for success or 1 otherwise and passes it, with the body, to the callback. Failures mostly
 * go to the shared listener from errorListener, which shows a toast and posts a
 * NetworkExceptionEvent. One lazily built instance is shared through getWebService.
 */
package com.branolix.webservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.branolix.events.NetworkExceptionEvent;
import com.branolix.starter.R;
import com.branolix.utils.Constants;
import com.branolix.utils.Log;
import com.branolix.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class WebService {

	/**
	 * Supplies the tag and level that Log uses for every message written from this class.
	 */
	private final static Log.ILogger L = new Log.ILogger() {
		@Override
		public int logLevel() {
			return Log.L_A;
		}
	
		@Override
		public String tag() {
			return "WebService";
		}
	};

	/**
	 * CultureCode is filled with the device's system language when the object is built, so a
	 * subclass sends that value unless it overwrites it or declares its own field.
	 */
	public static class WSBaseRequest {
		public String CultureCode = Utils.getCurrentSystemLanguage();
		@Override
		public String toString() {
			return Utils.logObject(this);
		}
	}

	public static class WSRspMessage {
		public String ResultCode;
		public String Content;
		@Override
		public String toString() {
			return Utils.logObject(this);
		}
	}

	/**
	 * Shared envelope shape: a status flag plus a message carrying a result code and text.
	 */
	public static class WSBaseResponse {
		public WSRspMessage message;
		public boolean status;
		@Override
		public String toString() {
			return Utils.logObject(this);
		}
	}

	public static class WSResponse<T> extends WSBaseResponse {
		public T response;
		@Override
		public String toString() {
			return "";
		}
	}

	public static class WSBaseConcreteResponse<T> extends WSBaseResponse {
		public T response;
		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * Created on the first getWebService call and reused after that.
	 */
	private static WebService sWebService;

	public static WebService getWebService() {
		if (null == sWebService) {
			sWebService = new WebService();
		}
		return sWebService;
	}

	/**
	 * Empty base that every callback type derives from.
	 */
	public static class WSBaseCallback {
	}



	/**
	 * The get methods below queue their requests through RequestManager, which is given the
	 * context here.
	 */
	public void initWebService(Context context) {
		RequestManager.init(context);
	}

	/**
	 * Each get method tags its request with its owner, so that same owner is the tag to pass here.
	 */
	public void cancelAllRequest(Object tag) {
		RequestManager.cancelAll(tag);
	}

	/**
	 * Builds the shared failure listener. The error is always logged; only when errorHandle is
	 * true does it pick a toast from the HTTP status and post a NetworkExceptionEvent for
	 * subscribers. With no networkResponse, as when no HTTP reply arrived, it falls back to the
	 * generic server error toast.
	 */
	protected Response.ErrorListener errorListener(final boolean errorHandle){
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.E(L, error.toString());

				NetworkResponse response = error.networkResponse;
				if (errorHandle){
					if (response != null) {
						Log.I(L, Integer.toString(response.statusCode));
						switch (response.statusCode) {
							// For 401 and 422 the body is read as a flat JSON object. Its "error"
							// value becomes the toast, falling back to the Volley message when the
							// key is absent, and to the server error text when there is neither.
							case 401:
							case 422:
								// A body such as {"error":"Invalid token"} toasts "Invalid token";
								// a body that is not JSON of string values throws inside Gson,
								// lands in the catch and shows the generic server error.
								try {
									Map<String, String> errorResponse = new Gson().fromJson(new String(response.data), new TypeToken<Map<String, String>>() {
									}.getType());
									if (errorResponse == null || !errorResponse.containsKey("error")) {
										if (error.getMessage() == null) {
											Utils.showToast(R.string.server_error);
										} else {
											Utils.showToast(error.getMessage());
										}
									} else {
										String errorMessage = errorResponse.get("error").toString();
										Utils.showToast(errorMessage);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Utils.showToast(R.string.server_error);
								}
								break;
							case 404:
								Utils.showToast(R.string.error_url_notfound);
								break;
							case 408:
								Utils.showToast(R.string.network_error_timeout);
								break;
							// Any other status, 500 for example, gets the generic toast and its
							// message logged.
							default:
								Utils.showToast(R.string.server_error);
								Log.E(L, error.getMessage());
								break;
						}
						// Posted once for every status handled above, after its toast.
						EventBus.getDefault().post(new NetworkExceptionEvent());
					} else {
						Utils.showToast(R.string.server_error);
						EventBus.getDefault().post(new NetworkExceptionEvent());
					}
				}
			}
		};
	}


	public void getMyApp(final Object owner, final WebWrapper.WSMyAppReq request, final WebWrapper.WSGetMyAppCb cb){
		// deviceType is appended to the path as given, without URL encoding, so it must already be
		// URL-safe.
		String url = Utils.getUrl((Context) owner) + Constants.WEBAPI_URL_MYAPP + request.deviceType;

		GsonRequest<WebWrapper.WSMyAppRsp> gson = new GsonRequest<WebWrapper.WSMyAppRsp>(Request.Method.GET, url, WebWrapper.WSMyAppRsp.class, owner, new Response.Listener<WebWrapper.WSMyAppRsp>() {
			@Override
			public void onResponse(WebWrapper.WSMyAppRsp rsp) {
				Log.I(L, "BranoLix getMyApp  onResponse " );

				if (null != cb) {
					// Flag true maps to 0 and false to 1; when cb is null the result is dropped,
					// but errors still toast through errorListener(true).
					cb.onResponse(rsp.Flag ? 0 : 1, rsp);
				}
			}
		}, errorListener(true));
		gson.setRequestTag(owner);
		gson.setCookies(true);
		RequestManager.addRequest(gson, owner);
	}

	public void getWSLogonConfig(Object owner, WebWrapper.WSLogonConfigReq request, final WebWrapper.WSLogonConfigCb cb, boolean errorHandle) {
		// Stays empty if the package lookup fails, so the query then carries an empty version
		// value.
		String versionName = "";
		try {
			PackageInfo pi = request.Context.getPackageManager().getPackageInfo(request.Context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// App code, version and culture go into the query string unencoded.
		String url = Utils.getUrl((Context) owner) + Constants.WEBAPI_URL_CONFIG + "?code=" + Constants.APP_CODE + "&version=" + versionName + "&cultureCode=" + request.CultureCode;
		Response.Listener<WebWrapper.WSLogonConfigRsp> listener = new Response.Listener<WebWrapper.WSLogonConfigRsp>() {
			@Override
			public void onResponse(WebWrapper.WSLogonConfigRsp response) {
				if (null != cb) {
					cb.onResponse(response.Flag ? 0 : 1, response);
				}
			}
		};

		// when set, errors go to the callback instead of the default handling
		Response.ErrorListener errorListener = null;
		if (errorHandle) {
			errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (null != cb) {
						cb.onErrorResponse(error);
					}
				}
			};
		} else {
			errorListener = errorListener(true);
		}

		GsonRequest<WebWrapper.WSLogonConfigRsp> gson = new GsonRequest<WebWrapper.WSLogonConfigRsp>(Request.Method.GET, url, WebWrapper.WSLogonConfigRsp.class, owner, listener, errorListener);
		// 10 second timeout and zero retries, so a slow server fails after one attempt instead of
		// being asked again.
		gson.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		gson.setRequestTag(owner);
		gson.setCookies(true);
		RequestManager.addRequest(gson, owner);
	}

	public void getWSWebMessageCount(Object owner, final WebWrapper.WSWebMessageCountReq request, final WebWrapper.WSGetWebMessageCountCb cb){
		String url = Utils.getUrl((Context) owner);
		String serviceUrl;
		if(request.MessageServiceUrl!=null&&(request.MessageServiceUrl.startsWith("http://")||request.MessageServiceUrl.startsWith("https://")))
			serviceUrl = request.MessageServiceUrl;
		else
			serviceUrl = url+"/"+request.MessageServiceUrl;

		GsonRequest<WebWrapper.WSWebMessageCountRsp> gson = new GsonRequest<WebWrapper.WSWebMessageCountRsp>(Request.Method.GET, serviceUrl, WebWrapper.WSWebMessageCountRsp.class, owner, new Response.Listener<WebWrapper.WSWebMessageCountRsp>() {
			@Override
			public void onResponse(WebWrapper.WSWebMessageCountRsp rsp) {
				Log.I(L, "BranoLix getWSWebMessageCount  onResponse " );
				if (null != cb) {
					Log.I(L, "BranoLix getMyApp  onResponse " +  Integer.toString(rsp.Flag ? 0 : 1));
					cb.onResponse(rsp.Flag ? 0 : 1, rsp);
				}
			}
		}, errorListener(true));
		gson.setRequestTag(owner);
		gson.setCookies(true);
		RequestManager.addRequest(gson, owner);
	}

	public void getWSSsoGaia(Object owner, final WebWrapper.WSSsoGaiaReq request, final WebWrapper.WSGetWSSsoGaiaCb cb){
		String url = Utils.getUrl((Context) owner);

		// Each field but expiredTime, which the caller encodes, is URL-encoded into the query; a
		// null field appears as the text "null".
		String serviceUrl =url + Constants.WEBAPI_URL_SSOGAIA + "?apiKey="+encode(request.apiKey)+
				"&sourceSystem="+encode(request.sourceSystem)+"&targetSystem="+encode(request.targetSystem)+"&sid="+encode(request.sid)+
				"&cultureCode="+encode(request.CultureCode)+"&targetUrl="+encode(request.targetUrl)+"&expiredTime="+request.expiredTime+
				"&muid="+encode(request.muid);

		GsonRequest<WebWrapper.WSSsoGaiaRsp> gson = new GsonRequest<WebWrapper.WSSsoGaiaRsp>(Request.Method.GET, serviceUrl, WebWrapper.WSSsoGaiaRsp.class, owner, new Response.Listener<WebWrapper.WSSsoGaiaRsp>() {
			@Override
			public void onResponse(WebWrapper.WSSsoGaiaRsp rsp) {
				Log.I(L, "BranoLix getWSSsoGaia  onResponse " );
				if (null != cb) {
					// The success code comes from IsSuccessful rather than a Flag field: true
					// gives 0, false gives 1.
					cb.onResponse(rsp.IsSuccessful ? 0 : 1, rsp);
				}
			}
		}, errorListener(true));
		gson.setRequestTag(owner);
		gson.setCookies(true);
		RequestManager.addRequest(gson, owner);
	}

	/**
	 * Encodes as UTF-8 form encoding, so a space becomes + and & becomes %26. String.valueOf turns
	 * null into "null" before encoding. The catch returns the raw text, though UTF-8 is a charset
	 * every Java runtime must support.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "utf-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	public void getWSPortalAll(Object owner, final WebWrapper.WSPortalAllReq request, final WebWrapper.WSGetPortalAllCb cb) {
		// Fixed path with default error handling; the callback gets 0 when Flag is true, else 1.
		String url = Utils.getUrl((Context) owner) + Constants.WEBAPI_URL_PORTALALL;

		GsonRequest<WebWrapper.WSPortalAllRsp> gson = new GsonRequest<WebWrapper.WSPortalAllRsp>(Request.Method.GET, url, WebWrapper.WSPortalAllRsp.class, owner, new Response.Listener<WebWrapper.WSPortalAllRsp>() {
			@Override
			public void onResponse(WebWrapper.WSPortalAllRsp rsp) {
				Log.I(L, "BranoLix getMyApp  onResponse ");

				if (null != cb) {
					cb.onResponse(rsp.Flag ? 0 : 1, rsp);
				}
			}
		}, errorListener(true));
		gson.setRequestTag(owner);
		gson.setCookies(true);
		RequestManager.addRequest(gson, owner);
	}


}
