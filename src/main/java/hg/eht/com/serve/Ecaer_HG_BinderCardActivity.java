package hg.eht.com.serve;

import android.os.Bundle;

import ui.MainDiaLogPopupwindow;

/**
 * 绑定银行卡: the bank-card form of Ecaer_HG_QueryCardStatusActivity for an account with no card
 * yet. Its loading popup is made here, so the parent's first-focus card query never runs; saving
 * creates the card of the stored user and opens the success page.
 */
public class Ecaer_HG_BinderCardActivity extends Ecaer_HG_QueryCardStatusActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dialog = new MainDiaLogPopupwindow(this);
	}
}
