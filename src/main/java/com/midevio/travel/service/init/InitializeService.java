/*
 * Runs one-time app setup on the IntentService worker thread, off the main thread. start() sends
 * an intent tagged ACTION_INIT. onHandleIntent sets up the logger, the SDK manager and the image
 * picker only for that action. The image picker gets a Glide loader, a camera button, no cropping
 * and a nine-image limit.
 */
package com.midevio.travel.service.init;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.SdkManager;
import com.midevio.travel.utils.loader.GlideImageLoader;
import com.lzy.imagepicker.ImagePicker;

public class InitializeService extends IntentService {

    private static final String ACTION_INIT = "com.midevio.travel.service.init.action.INIT";

    public InitializeService() {
        super("InitializeService");
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, InitializeService.class);
        // onHandleIntent checks this action tag, so intents without it are ignored.
        intent.setAction(ACTION_INIT);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_INIT.equals(action)) {
                initAll();
            }
        }
    }

    private void initAll() {
        // logger
        Logger.init(this);

        SdkManager.getInstance().init(getApplicationContext());

        // image picker
        setupImagePicker();
    }

    private void setupImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);                      //显示拍照按钮
        imagePicker.setCrop(false);                     //允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(true);                     //是否按矩形区域保存
        // At most 9 images can be picked in one selection.
        imagePicker.setSelectLimit(9);
        imagePicker.setFocusWidth(800);                       //裁剪框宽度。Px
        imagePicker.setFocusHeight(800);                      //裁剪框高度。Px
        imagePicker.setOutPutX(1000);                    //保存文件的宽度。Px
        imagePicker.setOutPutY(1000);
    }
}
