/*
 * Shows four swipeable intro pages in a ViewPager, with four dot images that mark the current
 * page. The skip button on each of the first three pages and the start button on the last one all
 * open Ecare_Hg_Login_serveActivity and finish this activity. onCreate runs initView first, which
 * inflates the pages, wires their buttons and builds the views list. initData runs second, because
 * it needs that list and the dot views to create the adapter, show page 0 and keep the dots in
 * step with page changes.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 引导页
 */
public class Ecaer_HG_GuideActivity extends Activity {
    private ViewPager viewPager = null;
    private ArrayList<View> views;
    private GuideViewPagerAdapter gvpAdapter;

    /**
     * Index of the page on screen; it is -1 until initData sets 0, and onPageSelected updates it.
     */
    private int currIndex = -1;

    /**
     * Dot indicators in page order; they belong to the activity layout, not to the pages.
     */
    private ImageView img1, img2, img3, img4;

    private TextView btn_start;
    private TextView btn_skip1;
    private TextView btn_skip2;
    private TextView btn_skip3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_start);

        // The order matters: initData reads views and the dot fields that initView fills in.
        initView();
        initData();
    }

    private void initView(){
        viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        views = new ArrayList<View>();

        img1 = (ImageView) findViewById(R.id.iv_icon_1);
        img2 = (ImageView) findViewById(R.id.iv_icon_2);
        img3 = (ImageView) findViewById(R.id.iv_icon_3);
        img4 = (ImageView) findViewById(R.id.iv_icon_4);

        //实例化布局文件
        LayoutInflater mLi = LayoutInflater.from(this);
        // Pages are inflated without a parent; the pager attaches them through its adapter.
        View view1 = mLi.inflate(R.layout.activity_ecare_hg_guide01, null);
        // Each skip button is looked up inside its own page view, since all three page layouts
        // reuse the id btn_skip.
        btn_skip1 = (TextView)view1.findViewById(R.id.btn_skip);
        btn_skip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Ecaer_HG_GuideActivity.this, Ecare_Hg_Login_serveActivity.class);
                startActivity(intent);
                // Finishing means Back from the next screen does not return to the guide.
                finish();
            }
        });

        View view2 = mLi.inflate(R.layout.activity_ecare_hg_guide02, null);
        btn_skip2 = (TextView)view2.findViewById(R.id.btn_skip);
        btn_skip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Ecaer_HG_GuideActivity.this, Ecare_Hg_Login_serveActivity.class);
                startActivity(intent);
                finish();
            }
        });

        View view3 = mLi.inflate(R.layout.activity_ecare_hg_guide03, null);
        btn_skip3 = (TextView)view3.findViewById(R.id.btn_skip);
        btn_skip3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Ecaer_HG_GuideActivity.this, Ecare_Hg_Login_serveActivity.class);
                startActivity(intent);
                finish();
            }
        });

        View view4 = mLi.inflate(R.layout.activity_ecare_hg_guide04, null);
        // The last page offers a start button in place of skip, with the same effect.
        btn_start = (TextView)view4.findViewById(R.id.btn_start);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Ecaer_HG_GuideActivity.this, Ecare_Hg_Login_serveActivity.class);
                startActivity(intent);
                finish();
            }
        });

        //添加View
        views = new ArrayList<View>();
        views.add(view1);
        views.add(view2);
        views.add(view3);
        views.add(view4);
    }

    private void initData(){
        gvpAdapter = new GuideViewPagerAdapter(views);
        viewPager.setAdapter(gvpAdapter);
        currIndex = 0;
        viewPager.setCurrentItem(currIndex);
        // The first dot is set directly, since the change listener is attached only after this
        // call; the other dots keep whatever image their layout gives them.
        img1.setImageResource(R.drawable.point);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each case repaints all four dots, so the result never depends on the previous
                // page; for example, selecting page 2 gives img3 the point drawable and makes the
                // other three white.
                switch (position) {
                    case 0:
                        img1.setImageResource(R.drawable.point);
                        img2.setImageResource(R.drawable.point_white);
                        img3.setImageResource(R.drawable.point_white);
                        img4.setImageResource(R.drawable.point_white);
                        break;
                    case 1:
                        img1.setImageResource(R.drawable.point_white);
                        img2.setImageResource(R.drawable.point);
                        img3.setImageResource(R.drawable.point_white);
                        img4.setImageResource(R.drawable.point_white);
                        break;
                    case 2:
                        img1.setImageResource(R.drawable.point_white);
                        img2.setImageResource(R.drawable.point_white);
                        img3.setImageResource(R.drawable.point);
                        img4.setImageResource(R.drawable.point_white);
                        break;
                    case 3:
                        img1.setImageResource(R.drawable.point_white);
                        img2.setImageResource(R.drawable.point_white);
                        img3.setImageResource(R.drawable.point_white);
                        img4.setImageResource(R.drawable.point);
                        break;
                    default:
                        break;
                }

                currIndex = position;
            }
        });
    }
}
