/*
 * Runs the app's main screen: a bottom bar of five tabs that switch fragments inside one
 * container, plus a web view that loads a start page when the activity is created. onCreate looks
 * up the views, registers the listeners and starts location updates. Only the first successful fix
 * is saved to prefs and posted to the handler. onStart then sets up the web view, once per
 * instance. Each tab click records the visible fragment's tag, shows that tab's fragment and
 * restyles all five tab buttons. The back key closes the screen only on a second press within two
 * seconds, through super.finish, because finish itself is overridden to do nothing.
 */
package com.midevio.travel.ui.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.midevio.travel.AudioState;
import com.midevio.travel.R;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.bean.Point;
import com.midevio.travel.listener.WebAppInterface;
import com.midevio.travel.ui.fragment.Tab1Fragment;
import com.midevio.travel.ui.fragment.Tab2Fragment;
import com.midevio.travel.ui.fragment.Tab3Fragment;
import com.midevio.travel.ui.fragment.Tab4Fragment;
import com.midevio.travel.ui.fragment.Tab5Fragment;
import com.midevio.travel.ui.widget.DialogUtils;
import com.midevio.travel.utils.AppInitializer;
import com.midevio.travel.utils.CacheStore;
import com.midevio.travel.utils.LocationUtils;
import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.AppManager;
import com.midevio.travel.utils.PrefsUtils;
import com.midevio.travel.utils.StatusBarUtils;
import com.midevio.travel.utils.WebViewHelper;
import com.lzy.imagepicker.util.Utils;

import org.json.JSONArray;

import java.util.List;

/**
 * Acts as its own click, long-click and editor-action listener, so each handler tells the views
 * apart by id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener,TextView.OnEditorActionListener {

    private LinearLayout tab1Layout;
    private LinearLayout tab2Layout;
    private LinearLayout guessLayout;
    private LinearLayout tab4Layout;
    private LinearLayout tab5Layout;
    private ImageView tab1Img;
    private ImageView tab2Img;
    private ImageView centerImg;
    private ImageView tab4Img;
    private ImageView tab5Img;
    private TextView tab1Text;
    private TextView tab2Text;
    private TextView tab3Text;
    private TextView tab4Text;
    private TextView tab5Text;

    private Tab1Fragment tab1Fragment;
    private Tab2Fragment tab2Fragment;
    private Tab3Fragment tab3Fragment;
    private Tab4Fragment tab4Fragment;
    private Tab5Fragment tab5Fragment;
    /**
     * Time in ms of the last back press that showed the goodbye dialog. Starting at 0 makes the
     * first press always count as more than 2000 ms later.
     */
    private long lastBackPressTime = 0;
    /**
     * Tag of the last non-hidden fragment found in onClick; it stays null until the first tab
     * click.
     */
    private String currentFragmentTag = null;
    private ImageView hotTipsImg;
    /**
     * Click count for the guess tab, persisted under "homePageClickTimes"; it decides whether the
     * hint image is shown at start.
     */
    private int homePageClickTimes;
    private EditText urlEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtils.setStatusBarMode(this,false);
        initViews();
        initListeners();


        // Writes false under "isFloatShow" each time the activity is created.
        PrefsUtils.put(this, "isFloatShow",false);

        AppManager.addActivity(this);

        //高德定位初始化
        LocationUtils.init(getApplicationContext(), aMapLocation -> {
                    // A callback with any error code other than success is dropped, so the
                    // coordinates and the cache change only on a good fix.
                    if (aMapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                        return;
                    }
                    longitude = aMapLocation.getLongitude();//经度
                    latitude = aMapLocation.getLatitude();//纬度
                    Logger.debug(longitude+","+latitude+","+aMapLocation.getErrorCode());

                    // Every successful fix overwrites the cached Point under "point", including
                    // fixes after the first one has been posted.
                    CacheStore pointStore = new CacheStore(this,"point");
                    pointStore.save(new Point(longitude,latitude));
                    //定位成功回调信息，设置相关消息
                    if (!locationLoaded) {
                        locationLoaded=true;
                        Message message = new Message();
                        message.what = msgLocation;
                        Bundle bundle = new Bundle();
                        // The coordinates are stored as strings by concatenation, so 116.4 is
                        // saved as "116.4"; the bundle carries them as serialized doubles.
                        PrefsUtils.put(getApplicationContext(), "longitude", longitude + "");
                        PrefsUtils.put(getApplicationContext(), "latitude", latitude + "");
                        bundle.putSerializable("longitude", longitude);
                        bundle.putSerializable("latitude", latitude);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                }
        );
        AppInitializer.init(this);
        //删除3小时以前的缓存
        clearCacheOut3Hour();
        // The start page is loaded here in onCreate, while WebViewHelper.setup runs later, in
        // onStart.
        getX5WebView().loadUrl("https://app.tripguide.example/");
    }
    /**
     * Set on the first successful fix and never cleared in this class, so each new instance posts
     * its own first fix.
     */
    private boolean locationLoaded;
    /**
     * Makes onStart configure the web view only on its first call, not every time the activity
     * returns to the foreground.
     */
    private boolean webViewLoaded;
    @Override
    protected void onStart() {
        super.onStart();
        if(!webViewLoaded){
            WebViewHelper.setup(this, getX5WebView());
            webViewLoaded = true;
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        // Multiplies by density and adds 0.5 before the int cast to round to the nearest pixel.
        // For example, 120 dp at density 2.75 gives 330 + 0.5 = 330.5, which becomes 330; 10.3 dp
        // at density 1.5 gives 15.45 + 0.5 = 15.95, which becomes 15.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // An attached fragment is stored only if its field is already non-null. Because initViews
        // fills all five fields, an attached instance of a matching type replaces the one created
        // there, but a null field is never filled.
        if (tab1Fragment != null && fragment instanceof Tab1Fragment) {
            tab1Fragment = (Tab1Fragment) fragment;

        } else if (tab2Fragment != null && fragment instanceof Tab2Fragment) {
            tab2Fragment = (Tab2Fragment) fragment;

        } else if (tab3Fragment != null && fragment instanceof Tab3Fragment) {
            tab3Fragment = (Tab3Fragment) fragment;

        } else if (tab4Fragment != null && fragment instanceof Tab4Fragment) {
            tab4Fragment = (Tab4Fragment) fragment;

        } else if (tab5Fragment != null && fragment instanceof Tab5Fragment) {
            tab5Fragment = (Tab5Fragment) fragment;
        }
    }

    /**
     * Must run after initViews, because it uses the views that method finds. Only the first tab
     * gets a long-click listener.
     */
    private void initListeners() {
        tab1Layout.setOnClickListener(this);
        tab2Layout.setOnClickListener(this);
        guessLayout.setOnClickListener(this);
        tab4Layout.setOnClickListener(this);
        tab5Layout.setOnClickListener(this);
        tab1Layout.setOnLongClickListener(this);
        urlEdit.setOnEditorActionListener(this);
    }

    private void initViews() {

        tab1Layout=findViewOf(R.id.tab1);
        tab2Layout=findViewOf(R.id.tab2);
        guessLayout=findViewOf(R.id.guess);
        tab4Layout=findViewOf(R.id.tab4);
        tab5Layout=findViewOf(R.id.tab5);

        tab1Img=findViewOf(R.id.tab1_img);
        tab2Img=findViewOf(R.id.tab2_img);
        centerImg=findViewOf(R.id.center_img);
        ((AnimationDrawable) centerImg.getDrawable()).start();
        tab4Img=findViewOf(R.id.tab4_img);
        tab5Img=findViewOf(R.id.tab5_img);

        tab1Text=findViewOf(R.id.tab1_tv);
        tab2Text=findViewOf(R.id.tab2_tv);
        tab3Text=findViewOf(R.id.tab3_tv);
        tab4Text=findViewOf(R.id.tab4_tv);
        tab5Text=findViewOf(R.id.tab5_tv);
        urlEdit=findViewOf(R.id.et_url);
        // All five fragments are created up front, so showDefaultFragments has an instance for
        // every tab.
        tab1Fragment=new Tab1Fragment();
        tab2Fragment=new Tab2Fragment();
        tab3Fragment=new Tab3Fragment();
        tab4Fragment=new Tab4Fragment();
        tab5Fragment=new Tab5Fragment();
        hotTipsImg = findViewOf(R.id.hot_tips);
        // Read with a default of 1, so on a first launch the hint is shown. The cast expects the
        // stored value to be an int.
        homePageClickTimes = (int) PrefsUtils.get(this, "homePageClickTimes",1);
        // The hint shows only while the count is 1 or 2. Trace: the first launch reads 1 and shows
        // it; a guess click leaves it shown and stores 2. The next launch reads 2 and shows it; a
        // click hides it and stores 3. After that it no longer appears.
        if(homePageClickTimes<=2){
            int screenHeight = Utils.getScreenPix(this).heightPixels;
            hotTipsImg.setVisibility(View.VISIBLE);
            // This bounces the tip's Y between the screen height minus 120dp and minus 130dp.
            // Each leg takes one second and reverses forever.
            ObjectAnimator animator = ObjectAnimator.ofFloat(hotTipsImg, "Y",screenHeight-dip2px(this,120), screenHeight-dip2px(this,130));
            animator.setDuration(1000);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }
        showDefaultFragments();
    }

    /**
     * Calls showFragment for tab 5 down to tab 1, so tab 1 is the last one passed. Each fragment
     * is tagged with its class name, and onClick and onActivityResult look fragments up by that
     * tag.
     */
    private void showDefaultFragments() {
        showFragment(R.id.container, tab5Fragment, Tab5Fragment.class.getName());
        showFragment(R.id.container, tab4Fragment, Tab4Fragment.class.getName());
        showFragment(R.id.container, tab3Fragment,Tab3Fragment.class.getName());
        showFragment(R.id.container, tab2Fragment, Tab2Fragment.class.getName());
        showFragment(R.id.container, tab1Fragment, Tab1Fragment.class.getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location updates when the activity is destroyed.
        closeFloatBall();
        LocationUtils.stop();
    }

    @Override
    public void onClick(View v) {
        // Every tab except the first sets the status bar mode to true; the first tab leaves the
        // mode as it was, which onCreate set to false.
        if(v.getId()!=R.id.tab1){
            StatusBarUtils.setStatusBarMode(this,true);
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        // This records the tag of each fragment that is not hidden. If several match, the last
        // one in the list wins, and that tag is persisted as "currentFragment".
        for (Fragment fragment : fragments) {
            if (!fragment.isHidden()) {
                currentFragmentTag = fragment.getTag();
                PrefsUtils.put(this, "currentFragment", currentFragmentTag);
                Logger.debug("tag:" + currentFragmentTag);
            }
        }

        // Each case shows its own fragment, gives its icon and text the pressed style and resets
        // the other tabs. The center image gets a new drawable each time and is started again,
        // since a newly set drawable does not run by itself.
        switch (v.getId()) {
            case R.id.tab1:
                String fragmentTagName1= Tab1Fragment.class.getName();
                // A new Tab1Fragment replaces the field when the class name contains the tag just
                // recorded, for example when tab 1 was the visible one; otherwise the existing
                // instance is shown again.
                if(tab1Fragment==null||fragmentTagName1.contains(currentFragmentTag)){
                    tab1Fragment=new Tab1Fragment();
                }
                showFragment(R.id.container, tab1Fragment, fragmentTagName1);
                tab1Img.setImageResource(R.mipmap.icon_discover_press);
                tab1Text.setTextColor(getResources().getColor(R.color.tab_text_press_color));
                tab2Img.setImageResource(R.mipmap.icon_vip);
                tab2Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                centerImg.setImageResource(R.drawable.uu_nearby);
                ((AnimationDrawable) centerImg.getDrawable()).start();
                tab3Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                tab4Img.setImageResource(R.mipmap.icon_letter);
                tab4Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                tab5Img.setImageResource(R.mipmap.icon_user);
                tab5Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                break;
            case R.id.tab2:
                String fragmentTagName2= Tab2Fragment.class.getName();
                if(tab2Fragment==null||fragmentTagName2.contains(currentFragmentTag)){
                    tab2Fragment=new Tab2Fragment();
                }
                showFragment(R.id.container, tab2Fragment, fragmentTagName2);
                tab2Img.setImageResource(R.mipmap.icon_vip_press);
                tab2Text.setTextColor(getResources().getColor(R.color.tab_text_press_color));
                tab1Img.setImageResource(R.mipmap.icon_discover);
                tab1Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                centerImg.setImageResource(R.drawable.uu_nearby);
                ((AnimationDrawable) centerImg.getDrawable()).start();
                tab3Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                tab4Img.setImageResource(R.mipmap.icon_letter);
                tab4Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                tab5Img.setImageResource(R.mipmap.icon_user);
                tab5Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                break;
            case R.id.tab4:
                String fragmentTagName4= Tab4Fragment.class.getName();
                if(tab4Fragment==null||fragmentTagName4.contains(currentFragmentTag)){
                    tab4Fragment=new Tab4Fragment();
                }
                showFragment(R.id.container, tab4Fragment, fragmentTagName4);
                tab4Img.setImageResource(R.mipmap.icon_letter_press);
                tab4Text.setTextColor(getResources().getColor(R.color.tab_text_press_color));
                tab1Img.setImageResource(R.mipmap.icon_discover);
                tab1Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                tab2Img.setImageResource(R.mipmap.icon_vip);
                tab2Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                centerImg.setImageResource(R.drawable.uu_nearby);
                ((AnimationDrawable) centerImg.getDrawable()).start();
                tab3Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                tab5Img.setImageResource(R.mipmap.icon_user);
                tab5Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                break;
            case R.id.tab5:
                String fragmentTagName5= Tab5Fragment.class.getName();
                if(tab5Fragment==null||fragmentTagName5.contains(currentFragmentTag)){
                    tab5Fragment=new Tab5Fragment();
                }
                showFragment(R.id.container, tab5Fragment, fragmentTagName5);
                tab5Img.setImageResource(R.mipmap.icon_user_press);
                tab5Text.setTextColor(getResources().getColor(R.color.tab_text_press_color));
                tab1Img.setImageResource(R.mipmap.icon_discover);
                tab1Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                tab2Img.setImageResource(R.mipmap.icon_vip);
                tab2Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                centerImg.setImageResource(R.drawable.uu_nearby);
                ((AnimationDrawable) centerImg.getDrawable()).start();
                tab3Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                tab4Img.setImageResource(R.mipmap.icon_letter);
                tab4Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                break;
            case R.id.guess:
                // Hides the hint from the second click on; see the trace at the count check in
                // initViews.
                if(homePageClickTimes>=2){
                    hotTipsImg.setVisibility(View.GONE);
                }
                // The pre-increment stores the new count, not the old one.
                PrefsUtils.put(this, "homePageClickTimes", ++homePageClickTimes);
                String fragmentTagName= Tab3Fragment.class.getName();
                Logger.debug("fragmentTagName:" + fragmentTagName);
                if(tab3Fragment==null||fragmentTagName.contains(currentFragmentTag)){
                    tab3Fragment=new Tab3Fragment();
                }
                showFragment(R.id.container, tab3Fragment,fragmentTagName);
                centerImg.setImageResource(R.drawable.uu_nearby_press);
                ((AnimationDrawable) centerImg.getDrawable()).start();
                tab3Text.setTextColor(getResources().getColor(R.color.tab_text_press_color));
                tab1Img.setImageResource(R.mipmap.icon_discover);
                tab1Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                tab2Img.setImageResource(R.mipmap.icon_vip);
                tab2Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                tab4Img.setImageResource(R.mipmap.icon_letter);
                tab4Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                tab5Img.setImageResource(R.mipmap.icon_user);
                tab5Text.setTextColor(getResources().getColor(R.color.tab_text_color));
                break;
        }
    }

    /**
     * Called when a view has been clicked and held.
     *
     * @param v The view that was clicked and held.
     * @return true if the callback consumed the long click, false otherwise.
     */
    @Override
    public boolean onLongClick(View v) {
        // The URL field toggles only for the first tab and only when channel contains "test". The
        // method returns true in every case, so any long press is consumed.
        if (v.getId() == R.id.tab1) {
            if(channel.contains("test")){
                urlEdit.setVisibility(urlEdit.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                urlEdit.requestFocus();
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Focus is requested first so that the soft keyboard opens for the URL field.
                manager.showSoftInput(urlEdit, 0);
            }

        }
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass result is ignored. Only a first back key event (repeat count 0) reaches
        // handleBackPress and is consumed; repeats and other keys return false.
        super.onKeyDown(keyCode,event);//可以不调用 否则拦截底层的onkeyDown
        //判断点击的是返回键并且点击一次的时候
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handleBackPress();          //处理返回标识
            return true;
        }
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results reach only the fragments found under these four tags, the class names that
        // showFragment adds them under. Tab4Fragment is never looked up.
        Fragment fragment1 = getSupportFragmentManager().findFragmentByTag(Tab1Fragment.class.getName());
        Fragment fragment2 = getSupportFragmentManager().findFragmentByTag(Tab2Fragment.class.getName());
        Fragment fragment3 = getSupportFragmentManager().findFragmentByTag(Tab3Fragment.class.getName());
        Fragment fragment5 = getSupportFragmentManager().findFragmentByTag(Tab5Fragment.class.getName());
        // Each fragment found receives the same request code, result code and data; nothing is
        // filtered by request code.
        if (fragment1 != null) {
            fragment1.onActivityResult(requestCode, resultCode, data);
        }
        if (fragment2 != null) {
            fragment2.onActivityResult(requestCode, resultCode, data);
        }
        if (fragment3 != null) {
            fragment3.onActivityResult(requestCode, resultCode, data);
        }
        if (fragment5!=null){
            fragment5.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 处理返回标识
     */
    private void handleBackPress() {
        long currentBackPressTime = System.currentTimeMillis();
        // A first press, or one more than 2000 ms after the last dialog, shows the dialog and
        // starts a new window; a press within 2000 ms closes the screen. Example: presses at 10000
        // and 11500 ms show the dialog, then finish, because the gap is 1500.
        if (currentBackPressTime - lastBackPressTime > 2000) {
            // Math.random() lies in [0, 1), so position runs from 0 to 9, and the goodbye text
            // array needs at least ten entries.
            int position = (int) (Math.random() * 10);
            DialogUtils.show(this, R.mipmap.goodbye, AudioState.getGoodbyeTexts(this)[position]);

            lastBackPressTime = currentBackPressTime;
        } else {
            // super.finish is needed because this class's own finish override is empty.
            super.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, and only the first entry in the results is checked; any
        // other permissions in the arrays are ignored.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationUtils.setPermissionGranted(true);
            } else {
                Toast.makeText(this, "未授权，可能影响部分功能使用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 只由返回键处理关闭页面
     */
    @Override
    public void finish() {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts the IME send action or any key event carrying the Enter key code. The null check
        // is needed because event is null when the callback comes from a plain IME action.
        if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
            String url = urlEdit.getText().toString().trim();
            // Shows the trimmed input in a toast before acting on it.
            Toast.makeText(this, "" + url, Toast.LENGTH_SHORT).show();
            // Input containing "http" anywhere opens as entered. Empty input opens the fixed test
            // page. Anything else calls appShowLaunchMovie with an empty JSON array instead of
            // opening a page.
            if (url.contains("http")) {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            } else if (url.equals("")) {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", "https://testapi.tripguide.example/app_html_test/");
                startActivity(intent);
            }else {
                WebAppInterface appInterface = new WebAppInterface(this);
                appInterface.appShowLaunchMovie(new JSONArray());
            }
            // Returns true for handled actions so the editor skips its default handling; all other
            // actions return false.
            return true;
        }
        return false;
    }

}
