package com.midevio.travel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.midevio.travel.base.BaseFragment;
import com.midevio.travel.ui.activity.MainActivity;
import com.midevio.travel.ui.fragment.Tab1Fragment;
import com.midevio.travel.ui.fragment.Tab2Fragment;
import com.midevio.travel.ui.fragment.Tab3Fragment;
import com.midevio.travel.ui.fragment.Tab4Fragment;
import com.midevio.travel.ui.fragment.Tab5Fragment;
import com.midevio.travel.utils.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startGoesThroughTheGuideToMainWithTheFiveTabPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity welcome = Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ((ViewPager) welcome.findViewById(R.id.viewpager)).setCurrentItem(2);
        welcome.findViewById(R.id.inter).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Host.launch(next);
        String store = AppInfo.getDeviceId(app);
        String host = "https://app.tourguide.example/";
        assertEquals(host + "index.html?store=" + store + "&userid=0", page(main, Tab1Fragment.class));
        assertEquals(host + "pay/pay_vip.html?store=" + store + "&userid=0&back=0", page(main, Tab2Fragment.class));
        assertEquals(host + "nearby.html?back=0&store=" + store + "&userid=0", page(main, Tab3Fragment.class));
        assertEquals(host + "uunote/notes.html?userid=0", page(main, Tab4Fragment.class));
        assertEquals(host + "user/center.html?store=" + store + "&userid=0", page(main, Tab5Fragment.class));
    }

    private static String page(MainActivity main, Class<?> tab) {
        BaseFragment fragment = (BaseFragment) main.getSupportFragmentManager().findFragmentByTag(tab.getName());
        return fragment.getWebView().getUrl();
    }
}
