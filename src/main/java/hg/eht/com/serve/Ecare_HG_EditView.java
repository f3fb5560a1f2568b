/*
 * Screen that hides the soft keyboard when a touch begins and ImageFactory.isShouldHideInput
 * returns true for the focused view and that touch.
 */
package hg.eht.com.serve;

import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;

import factory.ImageFactory;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

public class Ecare_HG_EditView  extends E_caer_Hg_Activity{
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// The check runs once per touch, at its start.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			View focusedView = getCurrentFocus();
			IBinder binder;
			if (ImageFactory.isShouldHideInput(focusedView, event))
			{
				binder = focusedView.getWindowToken();
				Object inputManager = getSystemService(INPUT_METHOD_SERVICE);
				ImageFactory.hideSoftInput(binder, inputManager);
			}
		}
		// The event is passed on whether or not the keyboard was hidden, so the touched view still
		// handles it.
		return super.dispatchTouchEvent(event);
	}
}
