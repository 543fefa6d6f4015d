/*
 * Shows the photos passed in the launching intent in a grid and uploads them to a scenic spot when
 * the finish button is tapped. Each photo is resized and rotated into a new JPEG unless the
 * original-image box is checked, then sent as its own multipart upload. Every successful response
 * appends the returned URL to the cached ScenicData for the scenic id under the spot id, the same
 * cache PersonalLetterActivity reads. pendingCount and uploadFailed, reset at the start of each
 * round, decide when the progress dialog closes, which result toast shows and whether the activity
 * finishes.
 */
package com.midevio.travel.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.midevio.travel.R;
import com.midevio.travel.api.ApiClient;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.bean.Msg;
import com.midevio.travel.bean.ScenicData;
import com.midevio.travel.bean.SpotData;
import com.midevio.travel.ui.widget.LoadingDialog;
import com.midevio.travel.utils.CacheStore;
import com.midevio.travel.utils.ImageUtils;
import com.midevio.travel.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadIMGActivity extends BaseActivity{
    private TextView finishButton;
    private ImageView backButton;
    private CheckBox originalImgCheck;
    private GridView gridView;
    /**
     * Paths from the intent's photoList extra; both the grid and the upload read it, and it stays
     * null when the extra is absent.
     */
    private List<String> photoList;
    private PhotoGridAdapter adapter;
    /**
     * token, spotId and scenicId come from the intent and are sent unchanged with every upload;
     * scenicId also keys the cache.
     */
    private String token;
    private String spotId;
    private String scenicId;
    private Dialog progressDialog;
    /**
     * 待上传的图片数量，每张图片上传结束或准备失败后减1，减为0时关闭进度框并提示用户上传结果.
     */
    private int pendingCount;
    /**
     * 本轮是否有图片失败；有则结果提示为失败.
     */
    private boolean uploadFailed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_img);

        // Extras are read first and views found next, because the listeners set in
        // setListeners need the views to be non-null.
        readExtras();
        findViews();
        setListeners();
    }

    private void setListeners() {
        // Back closes the screen without uploading; the finish button starts an upload round.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        originalImgCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                originalImgCheck.setChecked(isChecked);
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPhotos();
            }
        });
    }

    private void readExtras() {
        Intent intent = getIntent();
        // A null intent leaves every extra-based field null.
        if (intent == null) return;

        token = intent.getStringExtra("token");
        spotId = intent.getStringExtra("spotId");
        scenicId = intent.getStringExtra("scenicId");
        photoList = intent.getStringArrayListExtra("photoList");

        Logger.debug("token:"+token);
        Logger.debug("spotId:"+spotId);
        Logger.debug("scenicId:"+scenicId);
        Logger.debug("photoList:"+(photoList != null? photoList.toString():"null"));

    }

    private void findViews() {
        originalImgCheck = findViewOf(R.id.original_img);
        backButton = findViewOf(R.id.back);
        finishButton = findViewOf(R.id.tvFinish);
        gridView = findViewOf(R.id.grid_view);

        // The adapter reads photoList only when the grid asks for rows.
        adapter  = new PhotoGridAdapter();
        gridView.setAdapter(adapter);
    }


    /**
     * Each photo is prepared and enqueued in turn on the main thread; only the network calls run
     * asynchronously, so the loop ends before any response arrives.
     */
    private void uploadPhotos() {
        if (progressDialog == null){
            // The dialog is created on the first tap and the same object is used on later taps.
            progressDialog = LoadingDialog.show(this,"上传中...");
        }

        // The count is set to the full size before any callback can run. With 3 photos, it
        // reaches 0 on the third response, failure or photo that could not be prepared.
        pendingCount = photoList.size();
        uploadFailed = false;
        for (String path : photoList){
            File file = new File(path);
            try{
                File newFile = file;
                // With the box unchecked, the photo is reduced by getThumbnail with 600, turned by
                // the degree ImageUtils reads from the file and saved in the app files directory
                // as <millis>.jpg, and that copy is sent. With the box checked the original file
                // is sent.
                if (!originalImgCheck.isChecked()){
                    long time = System.currentTimeMillis();
                    String newFileName = time +".jpg";

                    Bitmap bitmap = getThumbnail(Uri.fromFile(file),600);
                    int degree= ImageUtils.readPictureDegree(path);
                    bitmap = ImageUtils.rotate(bitmap,degree);
                    newFile = ImageUtils.saveBitmap(bitmap,getFilesDir().getPath(),newFileName);
                }

                Map<String, RequestBody> params = new HashMap<>();
                // The key places a filename attribute after the part name file; for IMG_1.jpg it
                // reads file";filename="IMG_1.jpg, naming the original file even when the resized
                // copy is the body.
                params.put("file\";filename=\"" + file.getName(),
                        RequestBody.create(MediaType.parse("image/png"), newFile));

                Logger.debug("token:" + token);
                Logger.debug("spotId:" + spotId);
                Logger.debug("sid:" + scenicId);
                Logger.debug("params:" + params.toString());
                // Retrofit on Android runs these callbacks on the main thread, so pendingCount and
                // uploadFailed only change on that one thread, like in the catch below.
                ApiClient.getService().uploadPicture(token,"uploadPic",spotId,scenicId,params).enqueue(new Callback<Msg>() {
                    @Override
                    public void onResponse(Call<Msg> call, Response<Msg> response) {
                        if (response.isSuccessful()){
                            Msg msg = response.body();
                            // A successful response with no body saves nothing but still counts as
                            // a finished photo without setting uploadFailed.
                            if (msg != null){
                                // The returned URL is added to the cache keyed
                                // "ScenicData"+scenicId, which is loaded and saved again for every
                                // response, so each photo's URL is written on top of the previous
                                // save.
                                String qiniuUrl = msg.getData().getUrl();
                                Logger.debug("qiniuUrl:"+qiniuUrl);
                                CacheStore cacheStore = new CacheStore(UploadIMGActivity.this,"ScenicData"+scenicId);
                                ScenicData scenicData = (ScenicData) cacheStore.load();
                                // No cache yet: a new ScenicData is built holding only this spot
                                // with this one URL.
                                if (scenicData == null){
                                    Logger.debug("scenicData == null");
                                    scenicData = new ScenicData();
                                    scenicData.setScenicId(scenicId);
                                    Map<String, SpotData> dataMap = new HashMap<>();
                                    SpotData spotData = new SpotData();
                                    List<String> imgs = new ArrayList<>();
                                    imgs.add(qiniuUrl);
                                    spotData.setImgs(imgs);
                                    dataMap.put(spotId,spotData);
                                    scenicData.setDataMap(dataMap);
                                    cacheStore.save(scenicData);

                                }
                                else{
                                    Logger.debug("scenicData != null");
                                    // Existing cache: a missing map, spot or image list is created
                                    // on the way, then the URL is appended and the whole object
                                    // saved, so other spots keep their images.
                                    Map<String,SpotData> dataMap = scenicData.getDataMap();
                                    SpotData spotData;
                                    if (dataMap != null){
                                        spotData = dataMap.get(spotId);
                                        if (spotData == null){
                                            spotData = new SpotData();
                                        }

                                    }
                                    else{
                                        dataMap = new HashMap<>();
                                        spotData = new SpotData();
                                    }

                                    List<String> imgs = spotData.getImgs();
                                    if (imgs == null){
                                        imgs = new ArrayList<>();
                                    }
                                    imgs.add(qiniuUrl);
                                    spotData.setImgs(imgs);
                                    dataMap.put(spotId,spotData);
                                    scenicData.setDataMap(dataMap);

                                    cacheStore.save(scenicData);


                                }

                            }

                            // The response that brings the count to zero tells the result. Only
                            // when no photo failed is it a success that also finishes the activity.
                            pendingCount--;
                            // Example with 3 photos where the second gets an error status: that
                            // response sets uploadFailed, and whichever of the three ends last
                            // shows the failure toast and leaves the activity open.
                            if (pendingCount < 1){
                                LoadingDialog.dismiss(progressDialog);
                                Toast.makeText(UploadIMGActivity.this,uploadFailed ? "上传失败" : "上传成功",Toast.LENGTH_SHORT).show();
                                if (!uploadFailed) finish();
                            }

                        }
                        else {
                            Logger.debug("response" + response.toString());
                            // An HTTP error counts as a finished photo and marks the whole round
                            // as failed.
                            uploadFailed = true;
                            pendingCount--;
                            if (pendingCount < 1){
                                LoadingDialog.dismiss(progressDialog);
                                Toast.makeText(UploadIMGActivity.this,"上传失败",Toast.LENGTH_SHORT).show();
                            }


                        }
                    }

                    @Override
                    public void onFailure(Call<Msg> call, Throwable t) {
                        // A network failure is counted the same way as an HTTP error.
                        uploadFailed = true;
                        pendingCount--;
                        if (pendingCount < 1){
                            LoadingDialog.dismiss(progressDialog);
                            Toast.makeText(UploadIMGActivity.this,"上传失败",Toast.LENGTH_SHORT).show();
                        }
                        Logger.error("t:" + t.toString());
                    }
                });


            }catch (Exception e){
                Logger.error("exception:"+e.toString());
                e.printStackTrace();
                // A photo that fails while being prepared or enqueued is counted here, so the
                // round can still reach zero.
                uploadFailed = true;
                pendingCount--;
                if (pendingCount < 1){
                    LoadingDialog.dismiss(progressDialog);
                    Toast.makeText(UploadIMGActivity.this,"上传失败",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class PhotoGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One grid cell per path; an empty list gives no cells.
            return photoList.size() > 0 ? photoList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Item i is the path string at position i.
            return photoList.size() > 0 ? photoList.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // New rows are inflated once and keep their ImageView in a ViewHolder tag; recycled
            // rows reuse it without another lookup.
            if (view == null) {
                view = LayoutInflater.from(getBaseContext()).inflate(R.layout.img_item, null);
                holder = new ViewHolder();
                holder.imageView = view.findViewById(R.id.img_view_item);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Glide loads the local path, shows the placeholder until it is decoded and crops the
            // image to fill the cell.
            Glide.with(UploadIMGActivity.this)
                    .load(photoList.get(i))
                    .placeholder(R.mipmap.gallery_pick_photo)
                    .centerCrop()
                    .into(holder.imageView);

            return view;
        }

        class ViewHolder {
            ImageView imageView;
        }
    }
}
