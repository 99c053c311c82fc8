/*
 * Gives static entry points that forward to the shared WebService instance, together with the
 * request, response and callback types each call uses. Request types extend
 * WebService.WSBaseRequest, whose culture code defaults to the system language. Response types are
 * plain field holders for the parsed JSON, and each abstract callback receives 0 for success or 1,
 * plus that parsed response. The owner passed to a getWS method is also the tag its request
 * carries, so the same object given to cancelAllRequest matches it.
 */
package com.branolix.webservice;

import android.content.Context;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.branolix.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class WebWrapper {

	public static void initWebService(Context context) {
		WebService.getWebService().initWebService(context);
	}

	public static void cacheSplashImage() {
	}

	public static void cancelAllRequest(Object tag) {
		WebService.getWebService().cancelAllRequest(tag);
	}

	/**
	 * Hands out the ImageLoader held by RequestManager.
	 */
	public static ImageLoader getImageLoader() {
		return RequestManager.getImageLoader();
	}

	/**
	 * Envelope from WSBaseResponse with the payload kept as a raw string.
	 */
	public static class WSCommonRsp extends WebService.WSBaseResponse {
		public String response;

		@Override
		public String toString() {
			return Utils.logObject(this);
		}
	}

	public static class LanguageType {
		public String Name;
		public String Language;
		public LanguageType(String n, String l) {
			Name = n;
			Language = l;
		}
		@Override
		public String toString() {
			// Only Name is returned, so list adapters that print items through toString show Name
			// rather than Language.
			return Name;
		}
	}

	public static class WSLogonConfigReq extends WebService.WSBaseRequest {
		public String Code;
		/**
		 * This field hides the inherited CultureCode. The constructor sets it and getWSLogonConfig
		 * reads it, so the system-language default on the base field is not what gets sent.
		 */
		public String CultureCode;
		/**
		 * Used to look up the installed version name for the logon config query.
		 */
		public Context Context;
		public WSLogonConfigReq(String code,  String cultureCode, Context context) {
			this.Code = code;
			this.CultureCode = cultureCode;
			this.Context = context;
		}

	}

	public static class WSLogonConfigRsp {
		/**
		 * Decides whether WSLogonConfigCb receives 0 or 1; the other fields are passed through
		 * unchanged.
		 */
		public boolean Flag;
		public boolean IsEncrypt;
		public String AppEncryptKey;
		public String AppCustomName;
		public String SiteCode;
		public String ServerVersion;
		public String VersionDetector;
		public String VersionMessage;
		public String OAuthProviders;
		public boolean IsAllowAutoLogon;
		public ArrayList<LanguageType> SupportLanguages;
	}

	public abstract static class WSLogonConfigCb extends WebService.WSBaseCallback {
		public abstract void onResponse(int isSuccessCode, WSLogonConfigRsp result);
		/**
		 * Called only when getWSLogonConfig gets errorHandle true; otherwise failures go to the
		 * default toast handling and this is never reached.
		 */
		public abstract void onErrorResponse(VolleyError error);
	}

	public static void getWSLogonConfig(Object owner, WSLogonConfigReq request, final WSLogonConfigCb cb, boolean errorHandle) {
		WebService.getWebService().getWSLogonConfig(owner, request, cb, errorHandle);
	}

	public static class WSLoginRsp {
		public boolean Flag;
		public String Account;
		public String UserId;
		public String Muid;
		public boolean NeedOtp;
		public String Message;
		public String ErrorCode;
		public String ReturnUrl;
		@Override
		public String toString() {
			return Utils.logObject(this);
		}
	}

	public static class WSLoginRspBody {
		public boolean Flag;
		public String Account;
		public String UserId;
		public String Muid;
		public boolean NeedOtp;
		public String Message;
	}

	public abstract static class WSLoginCb extends WebService.WSBaseCallback {
		public abstract void onResponse(int isSuccessCode, WSLoginRsp result);
	}

	public static class WSLoginReq extends WebService.WSBaseRequest {
		public String Account;
		public String Password;
		public boolean IsEncrypted;
		public String otpCode;
		public String DeviceToken;

		public WSLoginReq(String account,
						  String pass,
						  String otpCode,
						  boolean isEncrypted,
						  String deviceToken) {
			Account = account;
			Password = pass;
			IsEncrypted = isEncrypted;
			// Left null when no code is given.
			if (null != otpCode)
				this.otpCode = otpCode;
			DeviceToken = deviceToken;
		}

	}


	public static class WSMyAppItem {
		public String Name;
		public String IconFileId;
		public String Description;
		public String StartupArgument1;
		public String StartupArgument2;
		public String DevelopType;
		public String SsoSystemName;
		public String IdentityMode;
		public String RequestInterval;
		/**
		 * Either an absolute http(s) address or a path that getWSWebMessageCount joins to the base
		 * URL with a slash.
		 */
		public String MessageServiceUrl;
		public String numCount;
	}

	public static class WSMyAppReq extends WebService.WSBaseRequest{
		public String deviceType;
		public WSMyAppReq(String deviceType){
			this.deviceType = deviceType;
		}
	}


	public static class WSMyAppRsp{
		public boolean Flag;
		public String Message;
		public String ErrorCode;
		public ArrayList<WSMyAppItem> Apps;
	}

	public abstract static class WSGetMyAppCb extends WebService.WSBaseCallback {
		public abstract void onResponse(int isSuccessCode, WSMyAppRsp result);
	}

	public static void getWSMyApp(Object owner, WebWrapper.WSMyAppReq request,final WebWrapper.WSGetMyAppCb cb) {
		WebService.getWebService().getMyApp(owner,request,cb);
	}

	public static class WSWebMessageCountReq extends WebService.WSBaseRequest {
		/**
		 * Null or relative values are joined to the base URL, so null is sent as the path "/null".
		 */
		public String  MessageServiceUrl;
	}

	public static class WSWebMessageCountRsp {
		public boolean Flag;
		/**
		 * The count arrives as text and is not parsed into a number here.
		 */
		public String Count;
		public String Message;
		public String ErrorCode;
	}

	public abstract static class WSGetWebMessageCountCb extends WebService.WSBaseCallback {
		public abstract void onResponse(int isSuccessCode, WSWebMessageCountRsp result);
	}

	public static void getWSWebMessageCount(Object owner, WebWrapper.WSWebMessageCountReq request,final WebWrapper.WSGetWebMessageCountCb cb) {
		WebService.getWebService().getWSWebMessageCount(owner,request,cb);
	}

	public static class WSSsoGaiaReq extends WebService.WSBaseRequest {
		public String apiKey;
		public String sourceSystem;
		public String targetSystem;
		public String sid;
		public String targetUrl;
		/**
		 * The one field not URL-encoded when the query is built, so its text must already be safe
		 * inside a URL.
		 */
		public String expiredTime;
		public String muid;
	}

	public static class WSSsoGaiaRsp {
		/**
		 * Decides the code given to WSGetWSSsoGaiaCb: true gives 0, false gives 1.
		 */
		public boolean IsSuccessful;
		public String Data;
		public String ErrorMessage;
	}

	public abstract static class WSGetWSSsoGaiaCb extends WebService.WSBaseCallback {
		public abstract void onResponse(int isSuccessCode, WSSsoGaiaRsp result);
	}

	public static void getWSSsoGaia(Object owner, WebWrapper.WSSsoGaiaReq request,final WebWrapper.WSGetWSSsoGaiaCb cb) {
		WebService.getWebService().getWSSsoGaia(owner,request,cb);
	}


	/**
	 * Serializable, as is WSPortalAllRsp, which lets a result be stored in a Bundle or Intent as a
	 * Serializable.
	 */
	public static class WSPortalAllItem implements Serializable {
		public String id;
		public String name;
	}



	public static class WSPortalAllRsp implements Serializable {
		public boolean Flag;
		public String ErrorCode;
		public String Message;
		/**
		 * Paging values arrive as strings and are not converted to numbers here.
		 */
		public String PageSize;
		public String PageCount;
		public String PageIndex;
		public ArrayList<WSPortalAllItem> Records;
	}

	public static class WSPortalAllReq extends WebService.WSBaseRequest {
	}

	public abstract static class WSGetPortalAllCb extends WebService.WSBaseCallback {
		public abstract void onResponse(int isSuccessCode, WSPortalAllRsp result);
	}

	public static void getWSPortalAll(Object owner, WebWrapper.WSPortalAllReq request,final WebWrapper.WSGetPortalAllCb cb) {
		WebService.getWebService().getWSPortalAll(owner,request,cb);
	}
}
