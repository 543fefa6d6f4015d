/*
 * Plays a bundled welcome video full screen, with the music stream muted at start, and then lets
 * the user enter the app. onResume decides what happens next. If the stored "welcome_flag" differs
 * from the version code, or the "param" extra is "hind_start_btn", it wires the replay, music and
 * enter controls and sends statistics; otherwise it goes straight to MainActivity. Entering
 * requires a login state read from preferences. Without it, LoginActivity is started for a result
 * and onActivityResult completes the entry. AudioState.volume holds the music volume saved on
 * mute, which unmute restores.
 */
package com.midevio.travel.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevio.travel.AudioState;
import com.midevio.travel.R;
import com.midevio.travel.api.ApiClient;
import com.midevio.travel.ui.widget.CustomVideoView;
import com.midevio.travel.utils.AppInfo;
import com.midevio.travel.utils.LocationUtils;
import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.PrefsUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WelcomeVideoActivity extends AppCompatActivity {
    /**
     * Read once in onCreate from the "param" extra and may stay null, so every comparison checks
     * for null first.
     */
    private String param;

    private CustomVideoView videoView;

    /**
     * Tracks what the music button shows; muteMusic, unmuteMusic and the volume keys in onKeyDown
     * set it.
     */
    private boolean musicOn = true;
    private ImageView musicButton;
    private TextView enterText;
    private LinearLayout replayLayout;
    private AudioManager audioManager;

    private Uri videoUri;

    private int defaultVolume = 0x10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome_video);

        Intent intent = getIntent();
        if (null != intent) {
            param = intent.getStringExtra("param");
        }
        Logger.info("param:" + param);

        videoView = (CustomVideoView) findViewById(R.id.welcomeVideo);
        musicButton = (ImageView) findViewById(R.id.musicBtn);
        enterText = (TextView) findViewById(R.id.enter);
        replayLayout = (LinearLayout) findViewById(R.id.replay);

        // The mute at the end of onCreate runs once per creation. muteMusic saves the current
        // level before zeroing it, for unmuteMusic to restore.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Resource URI of the raw video. onStart loads it again each time, so playback restarts
        // when the activity returns to the foreground.
        videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.welcome);
        // 静音
        muteMusic();
    }

    @Override
    protected void onStart() {
        super.onStart();
        videoView.loadVideo(videoUri);
        videoView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no stored flag the default 0 is compared. For example, stored 12 against version
        // code 12 gives false, so unless param is "hind_start_btn" onResume goes straight to
        // MainActivity.
        boolean isFirst = (Integer) PrefsUtils.get(this, "welcome_flag", 0) != AppInfo.getVersionCode(this);

        if (isFirst || (null != param && param.equals("hind_start_btn"))) {
            // The enter text appears after 3000 ms unless param is "hind_start_btn". onPause hides
            // it, and the next onResume posts this again.
            new Handler().postDelayed(() -> {
                if (null != param && param.equals("hind_start_btn")) {
                    enterText.setVisibility(View.GONE);
                } else {
                    enterText.setVisibility(View.VISIBLE);
                }
            }, 3000);

            // The listeners are set again on each qualifying onResume, and each new setting
            // replaces the previous one.
            videoView.setOnCompletionListener(mp -> replayLayout.setVisibility(View.VISIBLE));

            // Toggles on musicOn. For example, a volume of 9 at launch is saved and zeroed by the
            // mute in onCreate, and one tap restores 9.
            musicButton.setOnClickListener(v -> {
                if (musicOn) {
                    musicButton.setImageResource(R.mipmap.ic_music_off);
                    muteMusic();
                } else {
                    musicButton.setImageResource(R.mipmap.ic_music_on);
                    unmuteMusic();
                }
            });

            // Replay hides both controls, restarts the video and schedules the same 3000 ms reveal
            // as onResume.
            replayLayout.setOnClickListener(v -> {
                enterText.setVisibility(View.GONE);
                replayLayout.setVisibility(View.GONE);
                videoView.start();
                new Handler().postDelayed(() -> {
                    if (null != param && param.equals("hind_start_btn")) {
                        enterText.setVisibility(View.GONE);
                    } else {
                        enterText.setVisibility(View.VISIBLE);
                    }
                }, 3000);
            });

            enterText.setOnClickListener(v -> onEnterClicked());

            reportStatistics();
        } else {
            enterMain();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Saves the level before the key applies, overwriting any level saved by muteMusic, so
        // unmuteMusic restores this value.
        AudioState.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch (keyCode) {
            // The system applies the key after this call, so the level it leaves is one step from
            // the level read above.
            case KeyEvent.KEYCODE_VOLUME_UP: // 音量调大
                // getStreamVolume returns at least 0, so volume up always switches the icon to on.
                if (AudioState.volume + 1 > 0) {
                    musicButton.setImageResource(R.mipmap.ic_music_on);
                    musicOn = true;
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN: // 音量调小
                // Volume down switches to off only when the level read is 0 or 1. For example, 1
                // goes to 0 and the icon shows off, while 5 only drops to 4.
                if (AudioState.volume - 1 <= 0) {
                    musicButton.setImageResource(R.mipmap.ic_music_off);
                    musicOn = false;
                }
                break;
        }

        // Returning the superclass result leaves the volume key to the system, so the stream
        // volume still changes.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onStart reloads and restarts the video, and onResume schedules the enter text again, so
        // hiding both controls here does not strand the user.
        videoView.pause();

        replayLayout.setVisibility(View.GONE);
        enterText.setVisibility(View.GONE);
    }

    /**
     * Records the current music volume in AudioState.volume, then zeroes the stream. Flag 0 shows
     * no system volume UI.
     */
    private void muteMusic() {
        musicOn = false;
        AudioState.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    /**
     * A saved level of 0 would leave the stream silent, so the fallback level of 6 is used then;
     * any other saved level is restored as is.
     */
    private void unmuteMusic() {
        musicOn = true;
        if (AudioState.volume == 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, AudioState.volume, 0);
        }
    }

    /**
     * The request runs asynchronously, and its result is only logged.
     */
    private void reportStatistics() {
        String statisticStr = AppInfo.getStatisticsParams(this);
        Call<String> statistic = ApiClient.getService().sendStatistics(statisticStr);
        statistic.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                if (response.isSuccessful()) {
                    Logger.info("statistics:" + response.body());
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                Logger.error("statistics:" + t.toString());
            }
        });
    }

    /**
     * When logged in, the version code is stored so later launches skip the video, and
     * MainActivity opens. Otherwise LoginActivity opens with request 100 and a URL carrying the
     * LOGIN_TIMES count, which defaults to 1.
     */
    private void onEnterClicked() {
        if (isLoggedIn()) {
            PrefsUtils.put(this, "welcome_flag", AppInfo.getVersionCode(this));
            enterMain();
        } else {
            int times = (int) PrefsUtils.get(this, "LOGIN_TIMES", 1);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("url", "https://app.travel-guide.example/user/login.html?first=" + times);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 1 is handled. A grant shows the music button and the replay layout. A
        // denial or empty results shows a dialog that touching outside cannot dismiss; its button
        // opens the system application settings.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationUtils.setPermissionGranted(true);
                musicButton.setVisibility(View.VISIBLE);
                replayLayout.setVisibility(View.VISIBLE);
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("权限申请");
                alertDialog.setMessage("在设置-应用-权限中开启权限，以正常使用");
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "前往设置",
                        (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_SETTINGS);
                            startActivityForResult(intent, 0);
                        });

                alertDialog.show();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        Color.parseColor("#1ca7ff"));
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                        Color.parseColor("#55666666"));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the login started in onEnterClicked. Result codes other than OK and
        // CANCELED leave the screen as it is.
        if (requestCode == 100) {
            Logger.info("requestCode:" + requestCode);
            switch (resultCode) {
                // A cancelled login still enters if the login state is set.
                case RESULT_OK:
                    Logger.info("resultCode:" + resultCode);
                    PrefsUtils.put(this, "welcome_flag", AppInfo.getVersionCode(this));
                    enterMain();
                    break;

                case RESULT_CANCELED:
                    Logger.info("resultCode:" + resultCode);
                    if (isLoggedIn()) {
                        PrefsUtils.put(this, "welcome_flag", AppInfo.getVersionCode(this));
                        enterMain();
                    }
                    break;
            }
        }
        Logger.info("data:" + data);
    }

    private boolean isLoggedIn() {
        // A missing key defaults to false, which counts as not logged in.
        return (boolean) PrefsUtils.get(this, "isLogin", false);
    }

    /**
     * Finishing removes this screen, so Back from MainActivity does not return to the video.
     */
    private void enterMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != videoView) {
            // Stops playback when the activity is destroyed.
            videoView.stopPlayback();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless param is "hind_start_btn", so a first-run user leaves only
        // through the enter path.
        if (null != param && param.equals("hind_start_btn")) {
            super.onBackPressed();
        }
    }
}
