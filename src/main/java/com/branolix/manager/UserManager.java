/*
 * Keeps the logged-in user's state in static fields behind a lazily created singleton, and makes
 * the login call. login stores the credentials and listener, builds the request and passes it to
 * loginBranoLix, which queues a Volley POST through RequestManager. The response callback updates
 * the login flag and user identifiers, turns the outcome into a result code and reports it to the
 * stored listener. Network failures go to an error listener that shows a toast and posts a
 * NetworkExceptionEvent on the default EventBus. Because the listener is static, each new login
 * call replaces the listener that an earlier pending request would report to.
 */
package com.branolix.manager;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.branolix.events.NetworkExceptionEvent;
import com.branolix.starter.R;
import com.branolix.utils.Constants;
import com.branolix.utils.Log;
import com.branolix.utils.Utils;
import com.branolix.webservice.LoginRequest;
import com.branolix.webservice.RequestManager;
import com.branolix.webservice.WebWrapper;

import de.greenrobot.event.EventBus;

public class UserManager {

    private static final Log.ILogger L = new Log.ILogger() {
        public String tag() {
            return "UserManager";
        }

        public int logLevel() {
            return Log.L_A;
        }
    };

    private static UserManager mLoginManager = null;
    private static String mDeviceId = null;
    private static String mLoginUserName = null;
    private static String mPassword = null;
    private static String UserId;
    private static String Muid;
    private static String account;
    private static boolean mLogined = false;

    public static int LOGIN_RESULT_OK = 0;
    public static int LOGIN_RESULT_USER_PASSWORD_ERROR = 1;


    public enum TOKEN_STATUS {
        TOKEN_NONE,
        TOKEN_OK,
        TOKEN_FAIL,
        TOKEN_EXPIRED,
        TOKEN_GETTING
    }


    private UserManager() {
    }
    
    public String getUserId(){
    	return this.UserId;
    }
    
    public String getMuid(){
    	return this.Muid;
    }

    public String getAccount(){
        return this.account;
    }


    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static UserManager getInstance() {
        if (mLoginManager == null) {
            synchronized (UserManager.class) {
                if (mLoginManager == null) {
                    mLoginManager = new UserManager();
                    Log.I(L, "new UserManager instance");
                }
            }
        }

        return mLoginManager;
    }

    /**
     * Static, so all callers see a single status. In this class only setTokenStatus changes it,
     * and it locks on the singleton while doing so.
     */
    private static TOKEN_STATUS mTokenStatus = TOKEN_STATUS.TOKEN_NONE;

    public TOKEN_STATUS getTokenStatus() {
        return mTokenStatus;
    }

    public void setTokenStatus(TOKEN_STATUS status) {
    	synchronized (this) {
    	       
    	       mTokenStatus = status;
    	     }
    }

    public void login(Object context, String emailorphone, String password, String otpCode, boolean isforcelogin,
                      boolean isEncrypted, String deviceToken, String cultureCode, final OnLoginListener listener) {
        mLoginUserName = emailorphone;
        mPassword = password;
        mListener = listener;
        WebWrapper.WSLoginReq loginReq = new WebWrapper.WSLoginReq(emailorphone, password, otpCode, isEncrypted, deviceToken);
        loginReq.CultureCode = cultureCode;
        loginBranoLix(context, loginReq, new WebWrapper.WSLoginCb() {
            @Override
            public void onResponse(int statusCode, WebWrapper.WSLoginRsp rsp) {
                // Result codes: 0 on success, 1 on a failed login, and 1002 when NeedOtp is set
                // with error code "20". Example: Flag false, NeedOtp true and ErrorCode "20" give
                // 1002, while the same response with "21" gives 1.
                int result = LOGIN_RESULT_OK;
                if (rsp.Flag) {
                    mLogined = true;
                    UserId = rsp.UserId;
                    Muid = rsp.Muid;
                    account = rsp.Account;
                } else {
                    // On failure, UserId, Muid and account keep the values from the last
                    // successful login.
                    mLogined = false;
                }
                if (mListener != null) {
                	if(!mLogined){	        	
	                	result = LOGIN_RESULT_USER_PASSWORD_ERROR;
            		    Log.I(L,rsp.ErrorCode);
            		    // error code "20" with NeedOtp means an OTP code is required
            		    if(rsp.NeedOtp && rsp.ErrorCode.equals("20")){
            		    	result = 1002;
            		    }
            		    
                	}
                	
        			mListener.onLogin(result,rsp);
        		}
            }
        });
    }

    public interface OnLoginListener {
    	
        public void onLogin(int result,WebWrapper.WSLoginRsp rsp);
    }

    private static OnLoginListener mListener = null;

    private void loginBranoLix(final Object context, WebWrapper.WSLoginReq loginReq, final WebWrapper.WSLoginCb cb) {
    	
    	// context is typed Object but must be a Context here, or the cast throws.
    	String url  =Utils.getUrl((Context)context) + Constants.WEBAPI_URL_LOGIN;
    	android.util.Log.i("0",url);
        LoginRequest<WebWrapper.WSLoginRsp> loginRequest
                = new LoginRequest<WebWrapper.WSLoginRsp>(
                Request.Method.POST,
                url,
                Utils.getEncodingParamsString(loginReq),
                WebWrapper.WSLoginRsp.class,
                context,
                null,
                new Response.Listener<WebWrapper.WSLoginRsp>() {

                    @Override
                    public void onResponse(WebWrapper.WSLoginRsp response) {
                    	        
                    	      android.util.Log.i("0","fanhui");
                    	    	
                            if (cb != null) {
                            	     android.util.Log.i("0",Integer.toString(response.Flag ? 0 : 1));
                                // The status passed on comes only from Flag: 0 for success, 1
                                // otherwise. The HTTP status is not forwarded.
                                cb.onResponse(response.Flag ? 0 : 1, response);
                            }
                    }
                },
                errorListener(true));

        // Uses a 10000 ms timeout and 0 retries, so each login is sent once and never re-sent
        // after a timeout.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.addRequest(loginRequest, context);
    }

    /**
     * With eventBusEnable false, errors are only logged. Login passes true, so the user sees a
     * toast and subscribers receive a NetworkExceptionEvent.
     */
    protected Response.ErrorListener errorListener(final boolean eventBusEnable) {

        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.E(L, error.toString());

                if ( eventBusEnable ) {

                    Utils.showToast(R.string.server_error);
                    EventBus.getDefault().post(new NetworkExceptionEvent());
                }
            }
        };
    }
}
