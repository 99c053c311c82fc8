/*
 * Base for the app's activities that share a custom header and a loading overlay. The header
 * methods look up the title, back, close and right views by id, and do nothing when the current
 * layout lacks them or gives them another type. showLoading lays an overlay over a content
 * container and switches it to an error state once handleNetworkException has recorded an event.
 * That handler is registered on the EventBus in onResume and removed in onPause, so events reach
 * only the resumed activity. StartAttachmentView opens AttachmentViewActivity with the "mUrl" and
 * "mTitleName" extras it reads.
 */
package com.branolix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.branolix.events.NetworkExceptionEvent;
import com.branolix.starter.R;
import com.branolix.utils.Log;

import de.greenrobot.event.EventBus;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * Tracks the overlay state so that repeated showLoading calls with the same value do nothing.
     */
    private boolean mShowLoading = false;
    private boolean mShowErrorTips = false;

    /**
     * Id of the FrameLayout that receives the overlay; 0 selects R.id.tab_content.
     */
    private int mShowLoadingContentId = 0;
    /**
     * Last network event received; set only through setNetworkException and not reset in this
     * class, so once set the overlay keeps the error state for this instance.
     */
    private NetworkExceptionEvent mExceptionEvent;
    static private Context mContext = null;

    private boolean isActive = true;

    public BaseActivity()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * An overload taking String, not an override of Activity.setTitle(CharSequence); it writes the
     * header text and leaves the window title alone.
     */
    public void setTitle( String text )
    {
        View view = findViewById(R.id.head_titleName);
        if( view != null && view instanceof TextView )
        {
            TextView txtView = (TextView)view;

            txtView.setText( text );
        }
    }

    /**
     * With ignoreForFragment true the button is shown but its click does nothing, so a fragment
     * can handle back itself; with show false the button is hidden but keeps its space.
     */
    public void showBackKey(boolean show, final boolean ignoreForFragment)
    {
        View view = findViewById(R.id.main_head_left_return_button);
        if( view != null && view instanceof Button )
        {
            Button backBtn = (Button)view;
            if( show ) {
                backBtn.setVisibility(View.VISIBLE);

                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!ignoreForFragment)
                          BaseActivity.this.finish();
                    }
                });
            }
            else {
                backBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same rules as showBackKey, applied to the close button.
     */
    public void showCloseKey(boolean show, final boolean ignoreForFragment)
    {
        View view = findViewById(R.id.main_head_left_Close_button);
        if( view != null && view instanceof Button )
        {
            Button closeBtn = (Button)view;
            if( show ) {
                closeBtn.setVisibility(View.VISIBLE);

                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!ignoreForFragment) {
                            BaseActivity.this.finish();
                        }
                    }
                });
            }
            else {
                closeBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Passing resid 0 clears the background, as setBackgroundResource documents.
     */
    public void showRightKey(boolean show, int resid, String text)
    {
        View view = findViewById(R.id.main_head_right_button);
        if( view != null && view instanceof Button )
        {
            Button rightBtn = (Button)view;
            if( show ) {
                rightBtn.setText(text);
                rightBtn.setBackgroundResource(resid);
                rightBtn.setVisibility(View.VISIBLE);
            }
            else {
                rightBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Default for subclasses that do not set their own header: logs an error naming the activity
     * and hides all three header buttons.
     */
    public void updateTitle(){
        Log.E(L, "MUST override updateTitle function on your class:" + this.toString());

        showBackKey(false, true);
        showCloseKey(false, true);
        showRightKey(false, 0, "");
    }

    @Override
    protected void onPause(){
        // Matches the registration in onResume so that events are not delivered while paused.
        EventBus.getDefault().unregister(this, NetworkExceptionEvent.class);


        super.onPause();

        Log.I(L, "onPause" + this.toString() );
    }


    @Override
    public void onConfigurationChanged(Configuration _newConfig) {
        super.onConfigurationChanged(_newConfig);

        Log.I(L, "onConfigurationChanged");
    }

    private static final Log.ILogger L= new Log.ILogger() {

        public String tag() {
            return "BaseActivity";
        }

        public int logLevel() {
            return Log.L_A;
        }
    };

    public void setShowErrorTips(boolean show) {
        mShowErrorTips = show;
    }

    public boolean isShowErrorTips() {
        return mShowErrorTips;
    }

    public void setShowLoadingViewId( int viewId ){
        mShowLoadingContentId = viewId;
    }

    public void showLoading(boolean show) {
        // Returns early when the state is unchanged. The flag is updated before the window and
        // container checks, so a call that finds no container still records the new state.
        if(mShowLoading==show){
            return;
        }

        mShowLoading = show;

        int contentId = mShowLoadingContentId==0 ? R.id.tab_content: mShowLoadingContentId;
        if(getWindow()==null){
            return;
        }
        FrameLayout view;
        // The view under contentId must be a FrameLayout; a view of another type makes this
        // assignment's cast throw.
        view = getWindow().getDecorView().findViewById(contentId);

        if(view==null){
            return;
        }

        if (show) {
            LayoutInflater layoutInflater = getLayoutInflater();
            View loadingView = layoutInflater.inflate(R.layout.fragment_loading, null);

            if(loadingView!=null){


                // With a recorded event the spinner is hidden and, when error tips are enabled,
                // the error tip is shown; otherwise the spinner shows and the tip is hidden.
                if(mExceptionEvent !=null){
                    loadingView.findViewById(R.id.loading_progress).setVisibility(View.INVISIBLE);
                    if(mShowErrorTips==true){
                        loadingView.findViewById(R.id.loading_error_tip).setVisibility(View.VISIBLE);
                    }
                }
                else {
                    loadingView.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
                    if(mShowErrorTips==true){
                        loadingView.findViewById(R.id.loading_error_tip).setVisibility(View.INVISIBLE);
                    }
                }


                view.addView(loadingView);

                // The listener returns true, so every touch on the overlay is consumed and the
                // content below gets none. A press while an event is recorded removes the overlay
                // and, with error tips enabled, calls reloadActionAfterClicked.
                loadingView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN&&mExceptionEvent!=null) {
                            showLoading(false);

                            if(mShowErrorTips){
                                reloadActionAfterClicked();
                            }
                        }
                        return true;
                    }
                });
            }



            // The container is disabled while the overlay covers it and enabled again when the
            // overlay is removed.
            view.setClickable(false);
            view.setEnabled(false);
        }
        else {
            // Removal finds the overlay by R.id.fragment_loading, so the root of that layout must
            // carry that id.
            View loadingView = view.findViewById(R.id
                    .fragment_loading);

            if (loadingView != null) {
                view.removeView(loadingView);
            }
            view.setClickable(true);
            view.setEnabled(true);
        }
    }

    /**
     * Hook for subclasses, called when the user taps the error overlay; empty by default.
     */
    public void reloadActionAfterClicked(){}

    public void handleNetworkException(NetworkExceptionEvent event) {
        Log.I(L, "handleNetworkException");

        setNetworkException(event);

        // Hiding first is needed because showLoading(true) returns early while an overlay is
        // already shown; the rebuilt overlay then shows the error state.
        if (mShowErrorTips) {
            showLoading(false);
            showLoading(true);
        }
    }

    private void setNetworkException(NetworkExceptionEvent event) {
        mExceptionEvent = event;

    }

    @Override
    public void onResume(){
        super.onResume();
        // Unregistering first keeps a second register call from adding the handler twice; the
        // handler is the method named handleNetworkException.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this, NetworkExceptionEvent.class);
        EventBus.getDefault().register(this,"handleNetworkException",NetworkExceptionEvent.class);

    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }

    /**
     * Takes a context for the intent, but starts the activity from this one.
     */
    public void StartAttachmentView( Context context,String mUrl, String mTitleName ){

        Intent intent = new Intent(context, AttachmentViewActivity.class);

        Bundle bundleBackward = new Bundle();
        bundleBackward.putString("mUrl", mUrl);
        bundleBackward.putString("mTitleName", mTitleName);
        intent.putExtras(bundleBackward);

        startActivity(intent);
    }
}
