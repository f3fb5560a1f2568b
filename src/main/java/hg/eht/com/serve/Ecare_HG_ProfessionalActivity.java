/*
 * Lets the user attach one photo of a professional qualification certificate, taken with the
 * camera or picked from the gallery, and submits it in two network steps. The picture is stored as
 * data_photo_z.jpg and previewed in img1. The submit button starts uploadImageRunnable, which
 * posts the file as multipart form data and passes the raw reply through resultStr to fileHandler
 * on the main thread. fileHandler pulls the first returned path into certificate and starts
 * saveThread, which posts it with the authId extra and reports the outcome to mHandler as code 1,
 * 2 or 3. Code 1 returns to Ecaer_HG_Selected_QC and deletes the local file.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.NetUtil;
import factory.PictureUtil;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专业技术执照认证
 */
public class Ecare_HG_ProfessionalActivity extends Ecare_HG_EditView implements View.OnClickListener {

    private RelativeLayout back_button;
    private RelativeLayout identity_card;
    private TextView identity_ph;
    private TextView submit_bnt;
    /**
     * Non-null only while the photo-source popup is open; every dismissal path resets it to null
     * so that takeimage can build a new one.
     */
    private PopupWindow DialogPopupWindow = null;
    private JSONExchange jsonExchange;
    /**
     * Base of the local image file name; with type "z" it gives data_photo_z.jpg, the name the
     * camera writes to, onActivityResult saves under, and uploadImageRunnable and delet read or
     * remove.
     */
    private String mUrl = "data_photo";
    /**
     * File that onActivityResult last wrote the chosen picture to.
     */
    private File outFile = null;
    private String picturePath = null;
    private String imgUrl = "";
    /**
     * Raw upload reply, written on the upload thread and parsed by fileHandler; it is reset to
     * empty at the start of each upload, so a failed request reaches the parser as an empty
     * string.
     */
    private String resultStr = "";
    /**
     * Picture slot suffix; onClick sets it to "z" before opening the popup, and it is used both in
     * the file name and to decide whether onActivityResult updates img1.
     */
    private String type;
    private String urlpath;
    private String urlpath1;
    private UserClass userClass;
    /**
     * First server path from the upload reply; fileHandler sets it before starting saveThread,
     * which sends it.
     */
    private String certificate;
    TextView zc_text1;
    TextView zc_text2;
    /**
     * Preview image; a non-null drawable here is the only condition the submit button checks
     * before uploading.
     */
    private ImageView img1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.professional_activity);
        // Loads the stored user record; its paramedic id is later sent as the uploader field.
        serveSqliteCRUD crud = new serveSqliteCRUD(getApplication());
        userClass = crud.query();
        init();
    }

    private void init() {
        try {
            zc_text1 = (TextView) this.findViewById(R.id.zc_text1);
            zc_text2 = (TextView) this.findViewById(R.id.zc_text2);
            identity_ph = (TextView) this.findViewById(R.id.identity_ph);
            identity_ph.setOnClickListener(this);
            back_button = (RelativeLayout) findViewById(R.id.back_button);
            back_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back goes to the selection screen and finishes this activity, so it is not
                    // left on the stack.
                    Intent intent = new Intent(getApplicationContext(), Ecaer_HG_Selected_QC.class);
                    startActivity(intent);
                    finish();
                }
            });
            img1 = (ImageView) this.findViewById(R.id.img1);
            identity_card = (RelativeLayout) this.findViewById(R.id.identity_card);
            identity_card.setOnClickListener(this);
            submit_bnt = (TextView) this.findViewById(R.id.submit_bnt);
            submit_bnt.setOnClickListener(this);
            // Runs on the main thread and turns saveThread's result codes into UI: 1 for success,
            // 2 for a rejection carrying jsonExchange.ErrorMessage, and 3 for a failed request or
            // an exception.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 1:
                            // Returns to Ecaer_HG_Selected_QC, clearing the activities above it in
                            // the task, then removes the uploaded local picture.
                            Intent intent = new Intent();
                            intent.setClass(getApplication(), Ecaer_HG_Selected_QC.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            delet();
                            Toast.makeText(getApplication(), "图片上传成功", Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            // jsonExchange was assigned by saveThread before it sent this message.
                            Toast.makeText(getApplication(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(getApplication(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_bnt:
                // The upload reads the saved file, not the drawable; the drawable check only
                // confirms that a picture was chosen.
                if (img1.getDrawable() != null) {
                    new Thread(uploadImageRunnable).start();
                } else {
                    Toast.makeText(this, "请上传图片资料", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.identity_card:
                // Fixes the slot before takeimage, because the camera output name and the later
                // onActivityResult branch both depend on type.
                type = "z";
                takeimage(v);
                break;
            case R.id.identity_ph:
                // Opens an in-app web page showing an example certificate, passing the title, the
                // load flag and the page address as extras.
                Intent intent = new Intent(Ecare_HG_ProfessionalActivity.this, E_care_HG_SLTWebActivity.class);
                intent.putExtra("title", "专业技术资格证书");
                intent.putExtra("isLoad", true);
                intent.putExtra("url", "http://www.nursing-app.example/mobile/illustration/index3.html");
                startActivity(intent);
                break;
        }
    }


    /**
     * Shows a full-screen popup offering camera, gallery or cancel, and dims the activity window
     * to 40% opacity while it is open. If a popup is already showing, the call does nothing. Every
     * dismissal below restores full opacity and clears DialogPopupWindow.
     */
    public void takeimage(View v) {
        if (DialogPopupWindow == null || !DialogPopupWindow.isShowing()) {
            View popupWindow_view = LayoutInflater.from(Ecare_HG_ProfessionalActivity.this).inflate(R.layout.takephotos, null, false);
            DialogPopupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
            DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
            DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            // The view and the popup must be focusable for the key listener below to receive the
            // back key.
            popupWindow_view.setFocusable(true);
            popupWindow_view.setFocusableInTouchMode(true);
            DialogPopupWindow.setFocusable(true);
            final WindowManager.LayoutParams wl = getWindow().getAttributes();
            wl.alpha = 0.4f;
            getWindow().setAttributes(wl);
            popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean state = false;
                    // Back closes the popup and returns true to consume the key; other keys return
                    // false and pass on.
                    if (keyCode == KeyEvent.KEYCODE_BACK && DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                        DialogPopupWindow.dismiss();
                        DialogPopupWindow = null;
                        WindowManager.LayoutParams whl = getWindow().getAttributes();
                        whl.alpha = 1f;
                        getWindow().setAttributes(whl);
                        state = true;
                    }
                    return state;
                }
            });
            popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                        DialogPopupWindow.dismiss();
                        DialogPopupWindow = null;
                        WindowManager.LayoutParams whl = getWindow().getAttributes();
                        whl.alpha = 1f;
                        getWindow().setAttributes(whl);
                    }


                }
            });
            popupWindow_view.findViewById(R.id.btn_headphoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                        DialogPopupWindow.dismiss();
                        DialogPopupWindow = null;
                        WindowManager.LayoutParams whl = getWindow().getAttributes();
                        whl.alpha = 1f;
                        getWindow().setAttributes(whl);
                    }
                    // Makes sure the public Pictures directory exists before the camera is told to
                    // write there; mkdir creates only that last directory level.
                    File photos = new File("" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                    if (!photos.exists()) {
                        photos.mkdir();
                    }
                    // 调用相机拍照
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full-size image directly to data_photo_<type>.jpg in
                    // public Pictures; request code 1 selects the camera branch of
                    // onActivityResult.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            + "/" + mUrl + "_" + type + ".jpg")));
                    startActivityForResult(intent, 1);

                }
            });
            popupWindow_view.findViewById(R.id.btn_selector_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                        DialogPopupWindow.dismiss();
                        DialogPopupWindow = null;
                        WindowManager.LayoutParams whl = getWindow().getAttributes();
                        whl.alpha = 1f;
                        getWindow().setAttributes(whl);
                    }
                    // 调用相册
                    Intent picture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Request code 2 selects the gallery branch of onActivityResult.
                    startActivityForResult(picture, 2);

                }
            });
        }
    }

    // 拍照完成后，在此方法中处理获得的图片
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Chooses where the processed picture is saved: the public Pictures directory when
        // external storage is mounted, otherwise the app's internal files directory.
        File outDir = null;
        String state = Environment.getExternalStorageState();
        // 存在SD卡则使用公共图片目录
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else if (this != null) {
            // 使用当前Activity的getFilesDir先获取到应用的路径
            outDir = this.getFilesDir();
        }

        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        // Bounds used only by ImageFactory.ratio in the gallery branch.
        int w = 500;
        int h = 500;
        // 判断当前requestCode是哪个选择图片方式返回，两个处理方式有一部分代码不同，所以用requestCode区分
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // Reads back the camera's full-size file and shrinks it with
                // ImageFactory.createThumbnail. When outDir is the public Pictures directory, the
                // JPEG written at quality 75 replaces that same file.
                Bitmap bitmap = ImageFactory.createThumbnail(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        + "/" + mUrl + "_" + type + ".jpg", 10);
                outFile = new File(outDir, mUrl + "_" + type + ".jpg");
                // 给定要保存图片的文件流
                FileOutputStream fos = new FileOutputStream(outFile);
                // 压缩后的bitmap输出到文件输出流中
                boolean state1 = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                // 如果压缩成功
                if (state1) {
                    // Decodes the saved file again for ImageFactory.readBitMapHttp, while the
                    // preview uses a separately scaled copy from PictureUtil.getSmallBitmap.
                    String picturePath = outFile.getAbsolutePath();
                    Bitmap savedBitmap = BitmapFactory.decodeFile(picturePath);
                    ImageFactory.readBitMapHttp(savedBitmap);
                    Bitmap smallBitmap = PictureUtil.getSmallBitmap(picturePath);
                    // Hides the two placeholder texts and shows the preview on a transparent
                    // background.
                    if (type.equals("z")) {
                        zc_text1.setVisibility(View.GONE);
                        zc_text2.setVisibility(View.GONE);
                        img1.setImageBitmap(smallBitmap);
                        img1.setBackgroundColor(Color.TRANSPARENT);
                    }
                } else {
                    Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
                }
            } catch (FileNotFoundException e) {
                Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2 && data != null && resultCode == RESULT_OK) {// 系统相册
            try {
                // 只能选择一张图片
                Uri uri = data.getData();
                // 根据Uri找到数据库中查找到图片
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Resolves the picked content Uri to a file path through the MediaStore DATA
                // column; the cursor is closed in finally whether or not the read succeeds.
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                try {
                    cursor.moveToFirst();
                    // 找到存储的地址
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // 获取到图片的地址
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    // 关闭游标
                    if (cursor != null) cursor.close();
                }
                // 以节省内存的方式解码图片
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, so a 4000 by 3000
                // photo decodes into about 24 MB instead of 48 MB.
                newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                newOpts.inPurgeable = true;
                newOpts.inInputShareable = true;
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath, newOpts);
                // decodeFile returns null when the path no longer points to a decodable image.
                if (bitmap == null) {// 读取下来为空,链接被删除
                    Toast.makeText(getApplication(), "该图片已经损坏可能无法使用", Toast.LENGTH_SHORT).show();
                } else {
                    // Scales to the 500 by 500 bounds and writes a quality-100 JPEG under the same
                    // file name as the camera branch; here the preview shows the scaled bitmap
                    // itself.
                    bitmap = ImageFactory.ratio(bitmap, w, h);
                    outFile = new File(outDir, mUrl + "_" + type + ".jpg");
                    FileOutputStream fos = new FileOutputStream(outFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    String picturePath = outFile.getAbsolutePath();
                    Bitmap savedBitmap = BitmapFactory.decodeFile(picturePath);
                    ImageFactory.readBitMapHttp(savedBitmap);
                    if (type.equals("z")) {
                        zc_text1.setVisibility(View.GONE);
                        zc_text2.setVisibility(View.GONE);
                        img1.setImageBitmap(bitmap);
                        img1.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            } catch (Exception e) {
                // Any exception in the gallery branch shows the same message as an undecodable
                // file.
                Toast.makeText(getApplication(), "该图片已经损坏可能无法使用", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Runs on a worker thread. It posts data_photo_z.jpg from the public Pictures directory as
     * multipart form data, together with the pictureTypes and filenames arrays and the uploader
     * id. It always ends by sending message 0 to fileHandler, which parses resultStr on the main
     * thread.
     */
    Runnable uploadImageRunnable = new Runnable() {
        @Override
        public void run() {
            resultStr = "";
            try {
                Map<String, String> ps = new HashMap<>();
                Map<String, String[]> pa = new HashMap<>();
                List<File> files = new ArrayList<>();
                // The path always uses the _z suffix, whatever type currently holds.
                urlpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_z.jpg";
                File file1 = new File(urlpath);
                files.add(file1);
                imgUrl = getResources().getString(R.string.ehutong_url) + "service/upload/multy1";
                URL uri = new URL(imgUrl);
                Map<String, String[]> stringArrayParams = new HashMap<>();
                Map<String, String> params = new HashMap<>();
                params.put("uploader", userClass.getParamedicId());
                String[] pictureTypes = {"4"};
                stringArrayParams.put("pictureTypes", pictureTypes);
                String[] filenames = {"4.jpg"};
                stringArrayParams.put("filenames", filenames);
                HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
                // The 5000 ms limit applies only to connecting; no read timeout is set.
                conn.setConnectTimeout(5000);
                conn.setDoOutput(true);// 允许输出
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setRequestProperty("ser-Agent", "Fiddler");
                // The boundary in this header must match the one NetUtil writes between the parts.
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + NetUtil.BOUNDARY);
                OutputStream os = conn.getOutputStream();
                DataOutputStream ds = new DataOutputStream(os);
                // Writes the file parts, then the string-array parts, then the plain string parts,
                // and finally the closing boundary; paramsEnd must come last, or the body is left
                // unterminated.
                NetUtil.writeFileParams2(files, ds);
                NetUtil.writeStringArrayParams(stringArrayParams, ds);
                NetUtil.writeStringParams(params, ds);
                NetUtil.paramsEnd(ds);
                os.close();

                // getResponseCode completes the request and waits for the reply; resultStr is
                // filled only on HTTP 200.
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    resultStr = NetUtil.readString(inputStream);
                } else {
                    Toast.makeText(getApplication(), "请求URL失败！", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This is sent after failures too. resultStr is then empty, new JSONObject("") throws
            // JSONException, and fileHandler shows the network error message.
            fileHandler.sendEmptyMessage(0);
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so its callback runs there. It
     * returns false, so Handler's own handleMessage is also called.
     */
    Handler fileHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        JSONObject jsonObject = new JSONObject(resultStr);
                        if (jsonObject.optString("errorCode").equals("0")) {
                            // Flattens the result into a comma-separated list. For example, a
                            // result of ["up\/a.jpg","up\/b.jpg"] becomes up/a.jpg,up/b.jpg once
                            // backslashes, brackets and quotes are removed, and certificate takes
                            // up/a.jpg.
                            String mingpian = jsonObject.optString("result").replace("\\", "").replace("]", "").replace("[", "").replace("\"", "");// 获得服务器返回的json信息
                            String mingpians[] = mingpian.split(",");// 将图片的路径放到数组里面；
                            certificate = mingpians[0];
                            new Thread(saveThread).start();
                        } else {
                            // Any errorCode other than "0" shows the server's errorMessage, and
                            // saveThread is not started.
                            Toast.makeText(getApplication(), jsonObject.optString("errorMessage"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplication(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Second network step, on a worker thread. It posts a JSON body with the authId intent extra
     * and certificate through JsonObjectFactory.HttpPostData. It reports 1 when State is true and
     * ErrorCode is 0, 2 when State is true with another code, and 3 when State is false or an
     * exception is thrown.
     */
    Runnable saveThread = new Runnable() {

        @Override
        public void run() {

            try {
                JSONObject jsonObject = new JSONObject();
                // If the extra is missing, getStringExtra returns null and JSONObject.put with a
                // null value leaves id out of the body.
                jsonObject.put("id", getIntent().getStringExtra("authId"));
                jsonObject.put("certificate", certificate);
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/paramedic/auth/certificate/again", jsonObject);
                if (jsonExchange.State) {// Json返回正常就进行判断是否保存成功
                    if (jsonExchange.ErrorCode == 0) {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    }
                } else if (!jsonExchange.State) {// 若是没有取到数据，就提示用户
                    Message msg = new Message();
                    msg.what = 3;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 3;
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Removes data_photo_z.jpg from the public Pictures directory after a successful save; if the
     * file is missing, nothing happens.
     */
    public void delet() {
        String urlpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_z.jpg";
        File file1 = new File(urlpath);
        if (file1.exists()) {
            file1.delete();
        }
    }
}
