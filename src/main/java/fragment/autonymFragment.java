/*
 * Collects the real name, the ID number and the front and back ID card photos on one page of the
 * certification wizard. onActivityCreated records step "1" in the local approval record and fills
 * the fields from that record. It then restores photos already on disk through showTaken. Tapping
 * a card area sets type to "a" or "b" and opens the parent's photo chooser, and the result comes
 * back through shown. The submit button checks the name, the ID number and both photos before
 * calling next. next saves the text to the local record and replaces the page with
 * professionalFragment; subclasses override next to submit instead.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.ApproveSqliteCRUD;
import factory.Approveinfo;
import factory.StringUtils;

import fragment.ParentsFragment.E_caer_Hg_PhotoFragment;

import hg.eht.com.serve.E_care_HG_SLTWebActivity;
import hg.eht.com.serve.R;

/**
 * 实名认证, the first page of the in-service certification wizard (Ecare_HG_Approve_fragment): the
 * tab form of Ecare_HG_AutonymActivity. Its name, ID number and ID card photos (data_photo_a/_b)
 * are kept for the last page, which submits them; then the wizard goes on to professionalFragment.
 */
public class autonymFragment extends E_caer_Hg_PhotoFragment implements View.OnClickListener {

	/**
	 * Root of the inflated layout; init looks up every child view in it, so onCreateView must have
	 * run first.
	 */
	View view;
	/**
	 * Protected so subclasses can read the entered values when they submit.
	 */
	protected EditText dentity_card_text, autonymfragmentname_text;
	private TextView identity_ph1;
	private TextView identity_ph2;
	private RelativeLayout identity_card_z;
	private RelativeLayout identity_card_f;
	/**
	 * A non-null drawable here is how the submit check knows a photo was taken.
	 */
	protected ImageView img1;
	protected ImageView img2;
	protected TextView submit_bnt;
	TextView sfz_text1, sfz_text2;
	private RelativeLayout back_button;
	/**
	 * Local store of the wizard's step and entered data; created in onActivityCreated and reused
	 * by next.
	 */
	protected ApproveSqliteCRUD approveSqliteCRUD;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.autony_again, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 记录当前步骤
		approveSqliteCRUD = new ApproveSqliteCRUD(getActivity());
		Approveinfo approveinfo = approveSqliteCRUD.query();
		// Step "1" marks this page as the current one in the stored record.
		approveinfo.setStarts("1");
		approveSqliteCRUD.update(approveinfo);
		// init must run before the fields are filled and before showTaken, because both use the
		// views it looks up.
		init();
		autonymfragmentname_text.setText(approveinfo.getRealName());
		dentity_card_text.setText(approveinfo.getIdCard());
		// Photos left from an earlier visit are shown again, so the user need not retake them.
		showTaken("a");
		showTaken("b");
	}

	private void init() {
		sfz_text1 = (TextView) view.findViewById(R.id.sfz_text1);
		sfz_text2 = (TextView) view.findViewById(R.id.sfz_text2);
		identity_ph1 = (TextView) view.findViewById(R.id.identity_ph1);
		identity_ph1.setOnClickListener(this);
		identity_ph2 = (TextView) view.findViewById(R.id.identity_ph2);
		identity_ph2.setOnClickListener(this);
		img1 = (ImageView) view.findViewById(R.id.img1);
		img2 = (ImageView) view.findViewById(R.id.img2);
		back_button = (RelativeLayout) view.findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 与返回键相同：由宿主按步骤返回
				getActivity().onKeyDown(KeyEvent.KEYCODE_BACK,
						new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		});
		dentity_card_text = (EditText) view.findViewById(R.id.dentity_card_text);
		autonymfragmentname_text = (EditText) view.findViewById(R.id.autonymfragmentname_text);
		submit_bnt = (TextView) view.findViewById(R.id.submit_bnt);
		submit_bnt.setText("下一步");
		submit_bnt.setOnClickListener(this);
		identity_card_f = (RelativeLayout) view.findViewById(R.id.identity_card_f);
		identity_card_z = (RelativeLayout) view.findViewById(R.id.identity_card_z);
		identity_card_z.setOnClickListener(this);
		identity_card_f.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.identity_card_z:
			// type is set before takeimage because the camera path and the later result both build
			// the file name from it.
			type = "a";
			takeimage(v);
			break;
		case R.id.identity_card_f:
			type = "b";
			takeimage(v);
			break;
		case R.id.submit_bnt:
			// The check below treats a null result as a valid ID number.
			String info = StringUtils.IDCardValidate(dentity_card_text.getText()
					.toString());
			if (!autonymfragmentname_text.getText().toString().equals("") && info==null) {
				// Both photos must be showing; an empty name or a non-null ID check result gives
				// the general message instead.
				if (img1.getDrawable() != null && img2.getDrawable() != null) {
					next();
				} else {
					Toast.makeText(getActivity(), "请上传身份证资料", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "请上传认证资料", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.identity_ph1:
			Intent intent2 = new Intent(getActivity(), E_care_HG_SLTWebActivity.class);
			intent2.putExtra("title", "身份证正面");
			intent2.putExtra("isLoad", true);
			intent2.putExtra("url","http://www.service-portal.example/mobile/illustration/index1.html");
			startActivity(intent2);
			break;
		case R.id.identity_ph2:
			Intent intent3 = new Intent(getActivity(), E_care_HG_SLTWebActivity.class);
			intent3.putExtra("title", "身份证反面");
			intent3.putExtra("isLoad", true);
			intent3.putExtra("url","http://www.service-portal.example/mobile/illustration/index2.html");
			startActivity(intent3);
			break;
		default:
			break;
		}
	}

	/**
	 * 本页资料齐全：保存姓名和身份证号，进入下一页
	 */
	protected void next() {
		// Re-reads the record so fields saved by other pages are kept, then overwrites only the
		// name and the ID number.
		Approveinfo approveinfo = approveSqliteCRUD.query();
		approveinfo.setRealName(autonymfragmentname_text.getText().toString());
		approveinfo.setIdCard(dentity_card_text.getText().toString());
		approveSqliteCRUD.update(approveinfo);
		// Replaces whatever fills the activity's content view with the next page; no back-stack
		// entry is added.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, new professionalFragment()).commit();
	}

	/**
	 * Shows the ID card photo of the current type.
	 */
	@Override
	protected void shown(Bitmap bitmap) {
		// Type "a" maps to the front (sfz_text1, img1); any other type maps to the back
		// (sfz_text2, img2).
		TextView text = type.equals("a") ? sfz_text1 : sfz_text2;
		ImageView img = type.equals("a") ? img1 : img2;
		// Hides the placeholder text and clears the background so only the photo shows.
		text.setVisibility(View.GONE);
		img.setImageBitmap(bitmap);
		img.setBackgroundColor(Color.TRANSPARENT);
	}
}
