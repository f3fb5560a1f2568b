package fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.ApproveSqliteCRUD;
import factory.Approveinfo;
import factory.ImageFactory;
import factory.PictureUtil;

import fragment.ParentsFragment.E_caer_Hg_Fragment;

import hg.eht.com.serve.E_care_HG_SLTWebActivity;
import hg.eht.com.serve.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 专业技术执照认证, the second page of the in-service certification wizard: the tab form of
 * Ecare_HG_ProfessionalActivity. Its certificate photo (data_photo_z) is kept for the last page;
 * then the wizard goes on to practicing_requirementsFragment.
 */
public class professionalFragment extends E_caer_Hg_Fragment implements View.OnClickListener {

    View view;
    private RelativeLayout back_button;
    private RelativeLayout identity_card;
    private TextView identity_ph;
    private TextView submit_bnt;
    private PopupWindow DialogPopupWindow = null;
    private String mUrl = "data_photo";
    private File outFile = null;
    private String picturePath = null;
    private String type;
    TextView zc_text1;
    TextView zc_text2;
    private ImageView img1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.professional_activity, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 记录当前步骤
        ApproveSqliteCRUD approveSqliteCRUD = new ApproveSqliteCRUD(getActivity());
        Approveinfo approveinfo = approveSqliteCRUD.query();
        approveinfo.setStarts("2");
        approveSqliteCRUD.update(approveinfo);
        init();
        autonymFragment.showPhoto(img1, zc_text1, "z");
        zc_text2.setVisibility(zc_text1.getVisibility());
    }

    private void init() {
        zc_text1 = (TextView) view.findViewById(R.id.zc_text1);
        zc_text2 = (TextView) view.findViewById(R.id.zc_text2);
        identity_ph = (TextView) view.findViewById(R.id.identity_ph);
        identity_ph.setOnClickListener(this);
        back_button = (RelativeLayout) view.findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 与返回键相同：由宿主按步骤返回
                getActivity().onKeyDown(KeyEvent.KEYCODE_BACK,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
        img1 = (ImageView) view.findViewById(R.id.img1);
        identity_card = (RelativeLayout) view.findViewById(R.id.identity_card);
        identity_card.setOnClickListener(this);
        submit_bnt = (TextView) view.findViewById(R.id.submit_bnt);
        submit_bnt.setText("下一步");
        submit_bnt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_bnt:
                if (img1.getDrawable() != null) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(android.R.id.content, new practicing_requirementsFragment()).commit();
                } else {
                    Toast.makeText(getActivity(), "请上传图片资料", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.identity_card:
                type = "z";
                takeimage(v);
                break;
            case R.id.identity_ph:
                Intent intent = new Intent(getActivity(), E_care_HG_SLTWebActivity.class);
                intent.putExtra("title", "专业技术资格证书");
                intent.putExtra("isLoad", true);
                intent.putExtra("url", "http://www.nursing-app.example/mobile/illustration/index3.html");
                startActivity(intent);
                break;
        }
    }

    public void takeimage(View v) {
        if (DialogPopupWindow == null || !DialogPopupWindow.isShowing()) {
            View popupWindow_view = LayoutInflater.from(getActivity()).inflate(R.layout.takephotos, null, false);
            DialogPopupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
            DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            popupWindow_view.setFocusable(true);
            popupWindow_view.setFocusableInTouchMode(true);
            DialogPopupWindow.setFocusable(true);
            final WindowManager.LayoutParams wl = getActivity().getWindow().getAttributes();
            wl.alpha = 0.4f;
            getActivity().getWindow().setAttributes(wl);
            popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean state = false;
                    if (keyCode == 4 && DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                        closePopup();
                        state = true;
                    }
                    return state;
                }
            });
            popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup();
                }
            });
            popupWindow_view.findViewById(R.id.btn_headphoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup();
                    File photos = new File("" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                    if (!photos.exists()) {
                        photos.mkdir();
                    }
                    // 调用相机拍照
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            + "/" + mUrl + "_" + type + ".jpg")));
                    startActivityForResult(intent, 1);
                }
            });
            popupWindow_view.findViewById(R.id.btn_selector_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup();
                    // 调用相册
                    Intent picture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(picture, 2);
                }
            });
        }
    }

    private void closePopup() {
        if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
            DialogPopupWindow.dismiss();
            DialogPopupWindow = null;
            WindowManager.LayoutParams whl = getActivity().getWindow().getAttributes();
            whl.alpha = 1f;
            getActivity().getWindow().setAttributes(whl);
        }
    }

    // 拍照完成后，在此方法中处理获得的图片
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        File outDir = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else {
            outDir = getActivity().getFilesDir();
        }
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                Bitmap bitmap = ImageFactory.createThumbnail(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        + "/" + mUrl + "_" + type + ".jpg", 10);
                outFile = new File(outDir, mUrl + "_" + type + ".jpg");
                FileOutputStream fos = new FileOutputStream(outFile);
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)) {
                    Bitmap mhk = PictureUtil.getSmallBitmap(outFile.getAbsolutePath());
                    zc_text1.setVisibility(View.GONE);
                    zc_text2.setVisibility(View.GONE);
                    img1.setImageBitmap(mhk);
                    img1.setBackgroundColor(0);
                } else {
                    Toast.makeText(getActivity(), "图片保存失败!", Toast.LENGTH_SHORT).show();
                }
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else if (requestCode == 2 && data != null && resultCode == Activity.RESULT_OK) {// 系统相册
            try {
                Uri uri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath, newOpts);
                if (bitmap == null) {// 读取下来为空,链接被删除
                    Toast.makeText(getActivity(), "该图片已经损坏可能无法使用", Toast.LENGTH_SHORT).show();
                } else {
                    bitmap = ImageFactory.ratio(bitmap, 500, 500);
                    outFile = new File(outDir, mUrl + "_" + type + ".jpg");
                    FileOutputStream fos = new FileOutputStream(outFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    zc_text1.setVisibility(View.GONE);
                    zc_text2.setVisibility(View.GONE);
                    img1.setImageBitmap(bitmap);
                    img1.setBackgroundColor(0);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
