/*
 * Feeds a fixed list of prebuilt views to a ViewPager. instantiateItem adds the view at a position
 * to the container and returns that view as its key, destroyItem removes it, and isViewFromObject
 * matches by identity.
 */
package hg.eht.com.serve;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/** The pages of the first-run guide, one view each. */
public class GuideViewPagerAdapter extends PagerAdapter {

	private final ArrayList<View> views;

	public GuideViewPagerAdapter(ArrayList<View> views) {
		// The list is kept as given; getCount reads its current size.
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
