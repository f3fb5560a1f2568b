/*
 * Second step of the in-service certification wizard. On creation it writes step "2" into the
 * stored approval record, binds the form and calls the inherited showTaken with "z". Tapping the
 * card area sets the inherited type to "z" and starts the inherited image capture; the picture
 * comes back through shown(). 下一步 moves on to practicing_requirementsFragment only once img1 holds
 * a drawable. The help link opens the certificate illustration page in the web activity.
 */
package fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.ApproveSqliteCRUD;
import factory.Approveinfo;

import fragment.ParentsFragment.E_caer_Hg_PhotoFragment;

import hg.eht.com.serve.E_care_HG_SLTWebActivity;
import hg.eht.com.serve.R;

/**
 * 专业技术执照认证, the second page of the in-service certification wizard: the tab form of
 * Ecare_HG_ProfessionalActivity. Its certificate photo (data_photo_z) is kept for the last page;
 * then the wizard goes on to practicing_requirementsFragment.
 */
public class professionalFragment extends E_caer_Hg_PhotoFragment implements View.OnClickListener {

    /**
     * Root inflated in onCreateView, which runs before onActivityCreated, so init can look up
     * every child from it.
     */
    View view;
    private RelativeLayout back_button;
    private RelativeLayout identity_card;
    private TextView identity_ph;
    private TextView submit_bnt;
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
        // init runs before showTaken so that img1 and the two hint texts that shown() touches are
        // already bound.
        init();
        showTaken("z");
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
        // The layout's button text is replaced because this page is a middle step, not the final
        // submit.
        submit_bnt.setText("下一步");
        submit_bnt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_bnt:
                // img1 is filled through shown(); while it has no drawable the step is refused
                // with a toast.
                if (img1.getDrawable() != null) {
                    // replace on android.R.id.content swaps the whole activity content for the
                    // next step. No back-stack entry is added, so Back stays with the host's
                    // onKeyDown, as the back button also uses.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(android.R.id.content, new practicing_requirementsFragment()).commit();
                } else {
                    Toast.makeText(getActivity(), "请上传图片资料", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.identity_card:
                // Set before takeimage so the inherited capture runs with key "z", the same key
                // passed to showTaken.
                type = "z";
                takeimage(v);
                break;
            case R.id.identity_ph:
                // The web page opens with isLoad true so it loads the given url directly.
                Intent intent = new Intent(getActivity(), E_care_HG_SLTWebActivity.class);
                intent.putExtra("title", "专业技术资格证书");
                intent.putExtra("isLoad", true);
                intent.putExtra("url", "http://www.nursing-app.example/mobile/illustration/index3.html");
                startActivity(intent);
                break;
        }
    }

    /**
     * Shows the certificate photo.
     */
    @Override
    protected void shown(Bitmap bitmap) {
        // Hides the two placeholder hints and clears the background so only the bitmap is seen.
        zc_text1.setVisibility(View.GONE);
        zc_text2.setVisibility(View.GONE);
        img1.setImageBitmap(bitmap);
        img1.setBackgroundColor(Color.TRANSPARENT);
    }
}
