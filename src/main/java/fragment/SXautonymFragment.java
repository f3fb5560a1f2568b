package fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import hg.eht.com.serve.Ecaer_HG_Selected_QC;
import hg.eht.com.serve.R;

/**
 * 实名认证 of the intern wizard (Ecare_HG_SXApprove_fragment): the same page as autonymFragment,
 * and its last page, so it submits as Ecare_HG_AutonymActivity does: uploads the ID card photos,
 * then saves them with the name and ID number (the wizard's authId extra names the record).
 */
public class SXautonymFragment extends autonymFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		submit_bnt.setText("提交");
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 3:
					// 上传成功
					Intent intent = new Intent();
					intent.setClass(getActivity(), Ecaer_HG_Selected_QC.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					Toast.makeText(getActivity(), "图片上传成功",
							Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(getActivity(), (String) msg.obj,
							Toast.LENGTH_SHORT).show();
					break;
				case 5:
					Toast.makeText(getActivity(),
							getResources().getString(R.string.ehutong_http_error),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 最后一页：上传并提交
	 */
	@Override
	protected void next() {
		new Thread(new practicing_requirementsFragment.Submit(getActivity(), mHandler,
				getActivity().getIntent().getStringExtra("authId"),
				autonymfragmentname_text.getText().toString(),
				dentity_card_text.getText().toString(), "a", "b")).start();
	}
}
