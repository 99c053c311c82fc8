package com.branolix.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.branolix.adapter.AppListAdapter;
import com.branolix.events.NetworkExceptionEvent;
import com.branolix.manager.UserManager;
import com.branolix.starter.LoginActivity;
import com.branolix.starter.R;
import com.branolix.utils.Constants;
import com.branolix.utils.Log;
import com.branolix.utils.Utils;
import com.branolix.webservice.RequestManager;
import com.branolix.webservice.WebWrapper;
import com.branolix.webservice.WebWrapper.WSMyAppItem;
import com.branolix.webservice.WebWrapper.WSMyAppReq;
import com.branolix.webservice.WebWrapper.WSMyAppRsp;
import com.branolix.webservice.WebWrapper.WSPortalAllReq;
import com.branolix.webservice.WebWrapper.WSPortalAllRsp;
import com.branolix.webservice.WebWrapper.WSSsoGaiaReq;
import com.branolix.webservice.WebWrapper.WSSsoGaiaRsp;
import com.branolix.webservice.WebWrapper.WSWebMessageCountReq;
import com.branolix.webservice.WebWrapper.WSWebMessageCountRsp;
import com.xiaomi.mipush.sdk.MiPushMessage;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainActivity extends BaseActivity {

    private final static Log.ILogger L = new Log.ILogger() {
        @Override
        public String tag() {
            return "MainActivity";
        }

        @Override
        public int logLevel() {
            return Log.L_A;
        }
    };
    private static SharedPreferences mSharePre = null;
    private static Context mContext = null;
    private static View rootView = null;
    private static GridView mgv = null;
    private static Button btnReloading = null;
    private ProgressDialog mProgressDialog = null;
    private static WSMyAppRsp MyAppRsp = null;
    private AppListAdapter adp = null;
    private boolean isContinue = true;
    private List<MutliThread> badgeThreads = new ArrayList<MutliThread>();

    public class MutliThread extends Thread {
        private int ticket = 100;
        private String strParms = null;
        long times = 1000;
        public MutliThread() {

        }
        public MutliThread(String threadName,String strParms,long times) {
            super(threadName);
            this.strParms = strParms;
            this.times = times;
        }
        public void run() {
            while(isContinue) {

                Message message =new Message();
                message.obj = strParms;
                viewHandler.sendMessage(message);
                try{
                    sleep(times);
                }catch(InterruptedException e){
                    // interrupted by getMyApp: stop this polling thread
                    break;
                }

            }
        }
    }

    //handler
    private final Handler viewHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            String Index = "";
            String strUrl = "";
            if (message.obj != null && !TextUtils.isEmpty(message.obj.toString())) {
                Index = message.obj.toString().split(",")[0];
                strUrl =  message.obj.toString().split(",")[1];

                getWSWebMessageCount(strUrl, Integer.parseInt(Index));

            }

            super.handleMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); //重要代码：必须在 setContentView之前调用
        setContentView(R.layout.activity_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_head); //重要代码：在 setContentView之后调用
        mContext = MainActivity.this;

        EventBus.getDefault().register(MainActivity.this, "handleNetworkException", NetworkExceptionEvent.class);
        if (mSharePre == null) {
            mSharePre = getSharedPreferences(Constants.SHARE_NAME_GAIA_SETTING, MODE_APPEND);
        }

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
        updateTitle();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 需要显示的标题
     */
    @Override
    public void updateTitle() {
        String sTitle = mSharePre.getString(Constants.KEY_APP_CUSTOM_NAME, "");
        setTitle(sTitle);
        showBackKey(false, false);
        showRightKey(true, R.drawable.logout_white, "");

    }

    @Override
    public void showRightKey(boolean show, int resId, String title) {
        super.showRightKey(show, resId, title);
        Button btnRight = findViewById(R.id.main_head_right_button);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(title);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishToLogin();
            }
        });
    }

    public void finishToLogin() {
        SharedPreferences.Editor editor = mSharePre.edit();
        editor.putBoolean(Constants.KEY_IS_NOW_LOGIN, false);
        editor.commit();
        editor.clear();
        Intent in = new Intent(MainActivity.this,LoginActivity.class);
        startActivity(in);
        finish();

    }
    /**
     * A placeholder fragment containing a simple view.
     */
    @SuppressLint("ValidFragment")
    public static class PlaceholderFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
            btnReloading = rootView.findViewById(R.id.btn_reloading);
            btnReloading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ((MainActivity) getActivity()).getMyApp();
                }
            });
            mgv = rootView.findViewById(R.id.mygridview);

            return rootView;
        }
    }

    private void getMyApp() {
        mProgressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.pullrefresh_loading));
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    mProgressDialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        isContinue = false;
        // 停止指定线程
        int maxlength = badgeThreads.size();
        for(int i=0;i<maxlength;i++) {
            MutliThread tmp = badgeThreads.get(i);
            if(tmp!=null){
                tmp.interrupt();
            }
        }
        badgeThreads.clear();
        isContinue = true;
        WSMyAppReq req = new WSMyAppReq("1");
        WebWrapper.getWSMyApp(mContext, req, new WebWrapper.WSGetMyAppCb() {
            @Override
            public void onResponse(int returnCode, WSMyAppRsp response) {
                if(returnCode == UserManager.LOGIN_RESULT_OK){
                    if(response != null){
                        MyAppRsp = response;
                        if(MyAppRsp.Apps != null && MyAppRsp.Apps.size()>0 ){
                            initView();
                            for(int i=0;i<MyAppRsp.Apps.size();i++) {
                                WSMyAppItem app = MyAppRsp.Apps.get(i);

                                if (app != null && app.MessageServiceUrl != null && !TextUtils.isEmpty(app.RequestInterval)) {
                                    Log.I(L, "MessageServiceUrl" + app.MessageServiceUrl);
                                    String strParms = i+","+app.MessageServiceUrl;
                                    long lInterval = Long.parseLong(app.RequestInterval) * 1000;
                                    MutliThread tmp = new MutliThread(app.Name,strParms,lInterval);
                                    tmp.start();
                                    badgeThreads.add(tmp);
                                }
                            }

                            mgv.setVisibility(View.VISIBLE);
                            btnReloading.setVisibility(View.GONE);
                        }else{
                            Utils.showToast(getString(R.string.loading_nodata_msg));
                            btnReloading.setVisibility(View.VISIBLE);
                            mgv.setVisibility(View.GONE);
                        }
                        if(mProgressDialog != null){
                            mProgressDialog.dismiss();
                        }
                    }else{
                        Utils.showToast(getString(R.string.loading_nodata_msg));
                        btnReloading.setVisibility(View.VISIBLE);
                        mgv.setVisibility(View.GONE);
                        if(mProgressDialog != null){
                            mProgressDialog.dismiss();
                        }
                    }
                } else {
                    Utils.showToast(getString(R.string.loading_failure_msg));
                    btnReloading.setVisibility(View.VISIBLE);
                    mgv.setVisibility(View.GONE);
                    if(mProgressDialog != null){
                        mProgressDialog.dismiss();
                    }
                }
            }
        });
    }

    private void initView(){
        adp = new AppListAdapter(rootView.getContext(), MyAppRsp);
        mgv.setAdapter(adp);
        mgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String startupArgument = "";
                String messageServiceUrl = "";
                WSMyAppItem app = MyAppRsp.Apps.get(position);
                if(TextUtils.isEmpty(app.StartupArgument1)){
                    Utils.showToast(getString(R.string.no_startup_items));
                }else{
                    switch (Integer.parseInt(app.DevelopType)) {
                        case 2://H5
                            if(app.StartupArgument1.equals("message")){
                                String baseUrl = Utils.getUrl(mContext);
                                try {
                                    baseUrl = URLEncoder.encode(baseUrl, "utf-8");
                                    messageServiceUrl = URLEncoder.encode(app.Name, "utf-8");
                                    messageServiceUrl=messageServiceUrl.replace("+", "%20");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                String cultureCode = Utils.getCurrentSystemLanguage();
                                startupArgument = Constants.HTML_MESSAGE_URL + "?" + "baseurl=" + baseUrl + "&titlename=" + messageServiceUrl + "&culturecode=" + cultureCode;
                                StartMessageView(startupArgument, app.Name);
                            }else{
                                if (app.StartupArgument1.equals("portal")) {
                                    getWSPortalAll(app.Name);
                                }
                            }
                            break;
                        case 3://内嵌网页
                            if(TextUtils.isEmpty(app.SsoSystemName)){
                                Utils.showToast(getString(R.string.startup_items));
                            }else{
                                WSSsoGaiaReq req = new WSSsoGaiaReq();
                                getWSSsoGaia(req,app);
                            }
                            break;
                        case 4://native
                            if(TextUtils.isEmpty(app.SsoSystemName)){
                                Utils.showToast(getString(R.string.startup_items));
                                return;
                            }
                            Log.I(L,app.StartupArgument1);
                            Log.I(L,"length:"+app.StartupArgument1.split(",").length);
                            if(app.StartupArgument1.split(",").length>1){
                                //检查设备上是否安装指定appPackage
                                String appPackage = app.StartupArgument1.split(",")[0];
                                boolean isAppInstalled =isAvilible(mContext,appPackage);
                                if(!isAppInstalled){
                                    Utils.showToast(getString(R.string.MainActivity_noapp));
                                }else{
                                    WSSsoGaiaReq req = new WSSsoGaiaReq();
                                    getWSSsoGaia(req,app);
                                }
                            }else{
                                Utils.showToast(getString(R.string.startup_items));
                            }
                            break;
                        default://binary
                            StartLocalApp(app.StartupArgument1);
                            break;
                    }
                }
            }
        });
    }

    private void getWSWebMessageCount(String strUrl, int index) {
        WSWebMessageCountReq req = new WSWebMessageCountReq();
        req.MessageServiceUrl = strUrl;
        final WSMyAppRsp APPS = MyAppRsp;
        WebWrapper.getWSWebMessageCount(mContext, req, new WebWrapper.WSGetWebMessageCountCb() {
            @Override
            public void onResponse(int returnCode, WSWebMessageCountRsp response) {
                WSMyAppItem app = APPS.Apps.get(index);
                if (returnCode == UserManager.LOGIN_RESULT_OK) {
                    app.numCount = response.Count;
                    Log.I(L, "getWSWebMessageCount OK Count" + app.numCount);
                    if(adp != null)
                        adp.notifyDataSetChanged();
                }else{
                    app.numCount ="0";
                    Utils.showToast("MessageCount:"+getString(R.string.request_interface_error));
                    Log.I(L, "getWSWebMessageCount error:" + response.Message);
                }
            }
        });
    }

    private void getWSSsoGaia(WSSsoGaiaReq req,WSMyAppItem app){

        req.apiKey = "YOUR_API_KEY";
        req.sourceSystem = "GAIA.APP.FRAMEWORK";
        req.targetSystem = app.SsoSystemName;
        if(Integer.parseInt(app.IdentityMode)==1){
            req.sid = UserManager.getInstance().getAccount();
        }else{
            req.sid = UserManager.getInstance().getUserId();
        }
        req.targetUrl = "";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, 5);
        date = calendar.getTime();
        String strDate = df.format(date);
        try {
            strDate = URLEncoder.encode(strDate, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            strDate = "";
        }
        req.expiredTime = strDate;
        req.muid =  UserManager.getInstance().getMuid();
        mProgressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.pullrefresh_loading));
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    mProgressDialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        WebWrapper.getWSSsoGaia(mContext, req, new WebWrapper.WSGetWSSsoGaiaCb() {
            @Override
            public void onResponse(int returnCode, WSSsoGaiaRsp response) {
                if(mProgressDialog != null)
                    mProgressDialog.dismiss();
                if (returnCode == UserManager.LOGIN_RESULT_OK) {
                    switch (Integer.parseInt(app.DevelopType)) {
                        case 3://内嵌网页
                            if(app.StartupArgument2!=null&&app.StartupArgument2.equals("eHR")){
                                StartEhrView(response,app.StartupArgument1);
                            }else{
                                StartOutsideView(response,app.StartupArgument1,app.Name);
                            }
                            break;
                        case 4://native
                            StartSsoGaia(response, app.StartupArgument1);
                            break;
                    }

                } else {
                    Utils.showToast("Sso:"+getString(R.string.request_interface_error));
                    Log.I(L, "getWSSsoGaia error:" + response.ErrorMessage);
                }

            }
        });
    }
    private void StartMessageView(String url, String titleName) {
        Intent aIntent = new Intent(MainActivity.this, CordovaApp.class);
        Bundle bundle = new Bundle();
        bundle.putString("mUrl", url);
        bundle.putString("mTitleName", titleName);
        aIntent.putExtras(bundle);
        MainActivity.this.startActivity(aIntent);
    }

    private void StartInsideView(String url, String titleName, WSPortalAllRsp PortalAllRsp) {
        Intent aIntent = new Intent(MainActivity.this, InsideViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("mUrl", url);
        bundle.putString("mTitleName", titleName);
        bundle.putSerializable("PortalAllRsp",PortalAllRsp);
        aIntent.putExtras(bundle);
        MainActivity.this.startActivity(aIntent);
    }

    private void StartOutsideView(WSSsoGaiaRsp response,String host, String titleName) {
        Intent aIntent = new Intent(MainActivity.this, OutsideViewActivity.class);
        Bundle bundle = new Bundle();
        String data ="";
        if(!TextUtils.isEmpty(response.Data))
            data = response.Data.substring(response.Data.indexOf("?") + 1,response.Data.length()) ;
        String url = "";
        if(host.indexOf("?")==-1){
            url =  host+"?"+data;
        }else{
            if(host.substring(host.length()-1).equals("&")){
                url = host+data;
            }else{
                url = host+"&"+data;
            }
        }
        bundle.putString("mUrl",url);
        bundle.putString("mTitleName", titleName);
        aIntent.putExtras(bundle);
        MainActivity.this.startActivity(aIntent);
    }

    private void StartEhrView(WSSsoGaiaRsp response,String host) {
        Intent aIntent = new Intent(MainActivity.this, MessageViewActivity.class);
        Bundle bundle = new Bundle();
        String data ="";
        if(!TextUtils.isEmpty(response.Data))
            data = response.Data.substring(response.Data.indexOf("?") + 1,response.Data.length()) ;
        String url = "";
        if(host.indexOf("?")==-1){
            url =  host+"?"+data;
        }else{
            if(host.substring(host.length()-1).equals("&")){
                url = host+data;
            }else{
                url = host+"&"+data;
            }
        }
        bundle.putString("mUrl",url);
        aIntent.putExtras(bundle);
        MainActivity.this.startActivity(aIntent);
    }

    private void StartEhrView(String url) {
        Intent aIntent = new Intent(MainActivity.this, MessageViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("mUrl",url);
        aIntent.putExtras(bundle);
        MainActivity.this.startActivity(aIntent);
    }

    private void StartSsoGaia(WSSsoGaiaRsp response, String startupArgument) {
        String strPkg = null;
        String strClass = null;
        String strPars = null;
        if (startupArgument.split(",").length > 0)
            strPkg = startupArgument.split(",")[0];
        if (startupArgument.split(",").length > 1)
            strClass = startupArgument.split(",")[1];
        if (startupArgument.split(",").length > 2)
            strPars = startupArgument.split(",")[2];
        Intent gotoIntent = new Intent();

        gotoIntent.setComponent(new ComponentName(strPkg, strClass));
        Bundle bundle = new Bundle();
        String data = "";
        Log.I(L,response.Data);
        if (!TextUtils.isEmpty(response.Data))
            data = response.Data.substring(response.Data.indexOf("?") + 1, response.Data.length());
        if (!TextUtils.isEmpty(strPars))
            data +="&" +  strPars;
        bundle.putString("paras", data);
        gotoIntent.putExtras(bundle);//传递多个参数
        gotoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity.this.startActivity(gotoIntent);
    }

    private void StartLocalApp(String startupArgument) {
        String strPkg = null;
        String strClass = null;
        String strPars = null;
        if (startupArgument.split(",").length > 0)
            strPkg = startupArgument.split(",")[0];
        if (startupArgument.split(",").length > 1)
            strClass = startupArgument.split(",")[1];
        if (startupArgument.split(",").length > 2)
            strPars = startupArgument.split(",")[2];
        try {
            Intent gotoIntent = new Intent();
            //组件:
            gotoIntent.setComponent(new ComponentName(strPkg, strClass));
            Bundle bundle = new Bundle();
            String data = "";
            if (!TextUtils.isEmpty(strPars))
                data += "&" + strPars;
            bundle.putString("paras", data);
            gotoIntent.putExtras(bundle);//传递多个参数
            gotoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //跳转
            MainActivity.this.startActivity(gotoIntent);
        } catch (Exception e) {
            Utils.showToast(getString(R.string.startup_items));
        }
    }

    private boolean isAvilible(Context context, String packageName){
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名
        //从pinfo中将包名字逐一取出，压入pName list中
        if(pinfo != null){
            for(int i = 0; i < pinfo.size(); i++){
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);//判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }

    private void getWSPortalAll(final String Name){
        mProgressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.pullrefresh_loading));
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    mProgressDialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        WSPortalAllReq req = new WSPortalAllReq();
        WebWrapper.getWSPortalAll(mContext, req, new WebWrapper.WSGetPortalAllCb() {
            @Override
            public void onResponse(int returnCode, WSPortalAllRsp response) {
                if(mProgressDialog != null)
                    mProgressDialog.dismiss();
                if (returnCode == UserManager.LOGIN_RESULT_OK) {
                    String startupArgument = "";
                    String messageServiceUrl = "";
                    String baseUrl = Utils.getUrl(mContext);
                    try {
                        baseUrl = URLEncoder.encode(baseUrl, "utf-8");
                        messageServiceUrl = URLEncoder.encode(Name, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String cultureCode = Utils.getCurrentSystemLanguage();
                    startupArgument = Constants.HTML_PORTAL_URL + "?" + "baseurl=" + baseUrl + "&titlename=" + messageServiceUrl + "&culturecode=" + cultureCode+"&id=";
                    StartInsideView(startupArgument, Name, response);
                } else {
                    Utils.showToast("PortalAll:"+getString(R.string.request_interface_error));
                    Log.I(L, "getWSPortalAll error:" + response.Message);
                }
            }
        });
    }
    @Override
    public void handleNetworkException(NetworkExceptionEvent event) {
        Log.I(L,"handleNetworkException");
        if(mProgressDialog != null)
             mProgressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        isContinue = true;
        if(btnReloading != null) {
            btnReloading.performClick();

            MiPushMessage message = (MiPushMessage) getIntent().getSerializableExtra("key_message");
            if( message!= null ){
                if(message.getContent()!=null){
                    if(!message.getContent().isEmpty()){
                        String strUrl = message.getContent();
                        strUrl = URLDecoder.decode(strUrl);
                        StartEhrView(strUrl);
                    }
                }
                setIntent(new Intent());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissLoadingDialog();
        RequestManager.cancelAll(mContext);
        isContinue = false;
    }
    @Override
    protected void onDestroy() {
        isContinue = false;
        super.onDestroy();
    }
    private void dismissLoadingDialog(){
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
