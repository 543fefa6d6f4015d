/*
 * Crop editor for the image path in the "imagePath" extra. The image is decoded at a sample size
 * fitted to the screen and rotated by ImageUtils.readPictureDegree before being shown in a
 * CropImageView. The user can rotate in 90-degree steps, choose another single image, or fix the
 * aspect ratio with the checkbox. OK crops and saves to the app files directory; on a successful
 * save the absolute path returns as "EDITOR_RESULT" with RESULT_OK. Leaving through back returns
 * result code 1004 with no data.
 */
package com.midevio.travel.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.midevio.travel.R;
import com.midevio.travel.utils.ImageUtils;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.util.ArrayList;

public class ImageEditorActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, CropImageView.OnBitmapSaveCompleteListener {


    private CropImageView cropImageView;
    private CheckBox avatarCheckBox;
    /**
     * Latest decoded bitmap before rotation. It is replaced on each load or rotate and recycled in
     * onDestroy.
     */
    private Bitmap sourceBitmap;

    private String imagePath;
    /**
     * Cumulative rotation in degrees. It starts at the degree read for the file, grows by 90 per
     * rotate tap, and resets when a new image is chosen.
     */
    private int rotation;
    public static final int REQUEST_CODE_SELECT = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_editor);

        findViewById(R.id.btn_back).setOnClickListener(this);
        Button okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setText(getString(R.string.ip_complete));
        okButton.setOnClickListener(this);

        TextView descText = (TextView) findViewById(R.id.tv_des);
        descText.setText(getString(R.string.ip_photo_crop));
        cropImageView = (CropImageView) findViewById(R.id.cv_crop_image);
        cropImageView.setOnBitmapSaveCompleteListener(this);

        imagePath = getIntent().getStringExtra("imagePath");
        rotation = ImageUtils.readPictureDegree(imagePath);
        loadImage(imagePath);

        findViewById(R.id.change_image).setOnClickListener(this);
        findViewById(R.id.rotate_image).setOnClickListener(this);

        avatarCheckBox = (CheckBox) findViewById(R.id.is_avatar);
        avatarCheckBox.setOnCheckedChangeListener(this);

    }

    /**
     * Two-pass decode. The first pass reads only bounds into outWidth and outHeight without
     * allocating pixels; the second decodes using the computed sample size. The angle applied here
     * is read again from the file, not taken from the rotation field.
     */
    private void loadImage(String photoPath) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, opts);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int scale = calculateInSampleSize(opts, displayMetrics.widthPixels, displayMetrics.heightPixels);//计算获取新的采样率
        opts.inSampleSize = scale;
        opts.inJustDecodeBounds = false;
        //根据新的采样率加载图片
        sourceBitmap = BitmapFactory.decodeFile(photoPath, opts);
        Bitmap bitmap = cropImageView.rotate(sourceBitmap, ImageUtils.readPictureDegree(photoPath));
        cropImageView.setImageBitmap(bitmap);
    }

    /**
     * 计算获取新的采样率
     */
    public int calculateInSampleSize(BitmapFactory.Options options,
                                     int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = width / reqWidth;
            } else {
                inSampleSize = height / reqHeight;
            }
        }
        return inSampleSize;
    }

    @Override
    public void onBackPressed() {
        // 1004 tells the caller the edit was abandoned.
        setResult(1004);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: //退出
                setResult(1004);
                finish();
                break;
            case R.id.btn_ok: //完成
                Bitmap bitmap = cropImageView.getCroppedImage();  //获取剪切的图片
                // The outcome arrives through onBitmapSaveSuccess or onBitmapSaveError. Only
                // success closes the screen.
                cropImageView.saveBitmapToFile(getFilesDir(), bitmap);
                break;
            case R.id.change_image:
                // Limited to one image because onActivityResult accepts only a single-item result.
                ImagePicker.getInstance().setSelectLimit(1);
                startActivityForResult(new Intent(this, ImageGridActivity.class), REQUEST_CODE_SELECT);
                break;
            case R.id.rotate_image:
                // The file is decoded afresh on each tap and rotated by the running total.
                // Example: a read degree of 90 plus two taps gives 270.
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, opts);
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int scale = calculateInSampleSize(opts, displayMetrics.widthPixels, displayMetrics.heightPixels);//计算获取新的采样率
                    opts.inSampleSize = scale;
                    opts.inJustDecodeBounds = false;
                    //根据新的采样率加载图片
                    sourceBitmap = BitmapFactory.decodeFile(imagePath, opts);
                    rotation += 90;
                    Bitmap rotatedBitmap = cropImageView.rotate(sourceBitmap, rotation);
                    cropImageView.setImageBitmap(rotatedBitmap);
                } catch (Exception e) {
                    // A decode or rotate failure is only logged, and the previous image stays on
                    // screen.
                    Log.e("TAG", "mCropImageView:" + e.toString());
                }
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data == null) {
                return;
            }

            if (requestCode == REQUEST_CODE_SELECT) {
                //原图路径
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                // Any count other than one leaves the current image and rotation unchanged.
                if(images.size() == 1){
                    imagePath = images.get(0).path;
                    rotation = ImageUtils.readPictureDegree(imagePath);
                    loadImage(imagePath);
                }

            }
        }
    }

    @Override
    public void onBitmapSaveSuccess(File file) {
        Log.e("TAG", file.toString());
        Intent intent = new Intent();
        intent.putExtra("EDITOR_RESULT", file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBitmapSaveError(File file) {
        Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is detached and the last source bitmap is freed so the destroyed activity
        // no longer holds them.
        cropImageView.setOnBitmapSaveCompleteListener(null);
        if(sourceBitmap != null && !sourceBitmap.isRecycled()){
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            avatarCheckBox.setButtonDrawable(R.mipmap.checkbox_checked);
        } else {
            avatarCheckBox.setButtonDrawable(R.mipmap.checkbox_normal);
        }
        // Checked locks the crop frame to a fixed aspect ratio. The button drawable is swapped by
        // hand to match.
        cropImageView.setFixedAspectRatio(isChecked);
    }
}
