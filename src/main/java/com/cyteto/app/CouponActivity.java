/*
 * Shows the unused coupons as pages of a ViewPager and lets the user mark one as used. onCreate
 * calls couponSetup, which loads the coupon arrays through the inherited setArticleArray and keeps
 * only coupons not recorded in the used_coupon preferences. It builds two lists that share one
 * index: the coupon field maps and their bitmaps. The inner SectionsPagerAdapter renders page i
 * from map i and bitmap i. Tapping the header logo starts ArticleReloadAsyncTask for coupons, and
 * confirming a coupon's use twice records it; both paths restart this activity, so the pages are
 * rebuilt.
 */
package com.cyteto.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouponActivity extends AppBaseActivity {
    private SharedPreferences checkPref;
    /**
     * This screen's pager, set in couponSetup.
     */
    WrapContentViewPager mViewPager;
    /**
     * Its page count is set from couponList's size in couponSetup, and it reads couponList and
     * couponBitmapArray by the same position.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * couponList and bitmapList grow together, one entry each per unused coupon, so their indexes
     * line up; couponBitmapArray is bitmapList copied into an array for the adapter.
     */
    List<Map<String, String>> couponList = new ArrayList<Map<String,String>>();
    List<Bitmap> bitmapList = new ArrayList<Bitmap>();
    Bitmap[] couponBitmapArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon);

        checkPref = getSharedPreferences("check_flag", MODE_PRIVATE);

        this.topicsInfoSetting();

        // Must run after setContentView, because it looks up the pager, the arrow buttons and the
        // coupon views.
        this.couponSetup();

        // ヘッダー部イベントリスナー（clickイベント）
        ImageView iv_header_logo = (ImageView) findViewById(R.id.header_logo);
        // ロゴ画像クリック時
        iv_header_logo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /** ネットワーク接続状態 */
                ConnectivityManager connectMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when there is no active network. The "!" and
                // "!!" suffixes tell that case apart from a network that exists but is not
                // connected.
                NetworkInfo ni = connectMgr.getActiveNetworkInfo();
                String networkMessage = getString(R.string.no_network_message);
                String messageCoupon = "";
                if(ni == null) {
                    // ネットワークにつながっていない
                    messageCoupon = networkMessage + "!";
                    Toast.makeText(CouponActivity.this, messageCoupon, Toast.LENGTH_LONG).show();
                    // 終了
                    finish();
                } else if(ni.isConnected()){
                    // The task shows a progress dialog, rewrites the coupon rows, and then
                    // finishes and restarts this activity. Any exception while parsing the type or
                    // starting the task shows the error message and closes the screen instead.
                    try {
                        // モードを設定
                        int module_type = Integer.parseInt(getString(R.string.type_coupon));
                        // 再読み込み
                        new ArticleReloadAsyncTask(CouponActivity.this , module_type)
                              .execute();
                    } catch (Exception e) {
                        String errorMessage = getString(R.string.error_message);
                        Toast.makeText(CouponActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        // 終了
                        finish();
                    }
                } else {
                    messageCoupon = networkMessage + "!!";
                    Toast.makeText(CouponActivity.this, messageCoupon, Toast.LENGTH_LONG).show();
                    // 終了
                    finish();
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only topicsInfoSetting runs again on restart; the coupon pages built in onCreate are not
        // rebuilt here.
        this.topicsInfoSetting();
    }

    /**
     * Reads fileName from the app's private file storage through openFileInput, which throws
     * FileNotFoundException when the file is absent. BitmapFactory.decodeStream returns null for
     * data it cannot decode, and that null goes back to the caller. The stream is closed in
     * finally, and errors from close are ignored.
     */
    public static final Bitmap loadBitmapLocalStorage(String fileName, Context context) throws IOException, FileNotFoundException {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(context.openFileInput(fileName));
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                if(in != null)in.close();
            } catch (Exception ignore) {}
        }
    }

    protected void couponSetup() {
            // moduleクーポン取得
            int module_type = Integer.parseInt(getString(R.string.type_coupon));
            // The call is repeated until it returns without throwing. The coupon*Array fields it
            // fills are read below at the same index i, so each must be at least as long as
            // couponIdArray.
            Boolean retry = true;
            while(retry) {
                try {
                    retry = false;
                    setArticleArray(module_type);
                } catch (Exception e) {
                    retry = true;
                }
            }
            for ( int i = 0; i < couponIdArray.length; i++) {
            // used_coupon stores 1 under a coupon's id once the user confirms its use in the
            // adapter's dialog. A missing key defaults to 0, meaning unused.
            int couponNumber = getSharedPreferences("used_coupon", MODE_PRIVATE).getInt(couponIdArray[i], 0);

            // 未使用クーポンのみ処理
            if (couponNumber == 0) {

                // These keys are the ones instantiateItem reads back, so renaming one needs the
                // same change there.
                Map<String, String> item = new HashMap<String, String>();
                item.put("id", couponIdArray[i]);
                item.put("title", couponTitleArray[i]);
                item.put("content", couponContentArray[i]);
                item.put("use", couponUseArray[i]);
                item.put("slug", couponSlugArray[i]);
                item.put("image", couponImageArray[i]);
                item.put("post", couponPostDateArray[i]);
                item.put("start", couponStartArray[i]);
                item.put("end", couponEndArray[i]);
                item.put("posttitle", couponPostTitleArray[i]);
                item.put("repletion", couponRepletionArray[i]);
                couponList.add(item);

                try {
                    String couponImage = couponImageArray[i];
                    // A coupon without an image, either empty or the text "null", gets a blank
                    // 432x432 ARGB_8888 bitmap. So does a coupon whose file cannot be read. Either
                    // way bitmapList gains one entry for each coupon added to couponList.
                    if (couponImage.equals("null") || couponImage.length() == 0){
                    	Bitmap emptyBitmap = Bitmap.createBitmap(432, 432, Bitmap.Config.ARGB_8888);
                    	bitmapList.add(emptyBitmap);
                    }else{
                        // Images are looked up as "<coupon id>.png" in private storage. A file
                        // that exists but does not decode adds null, which instantiateItem skips.
                        String filename = couponIdArray[i] + ".png";
                        Bitmap bitmap = loadBitmapLocalStorage(filename, this);
                        bitmapList.add(bitmap);
                    }
                }catch(Exception e){
                    // 画像を読み込めない場合
                    Bitmap emptyBitmap = Bitmap.createBitmap(432, 432, Bitmap.Config.ARGB_8888);
                    bitmapList.add(emptyBitmap);
                }

            }
        }
        couponBitmapArray = bitmapList.toArray(new Bitmap[0]);
        if(couponList == null){
            String messageCoupon = getString(R.string.no_coupon_message);
            Toast.makeText(this, messageCoupon, Toast.LENGTH_LONG).show();
        }

        mSectionsPagerAdapter = new SectionsPagerAdapter(this);
        // With no unused coupons the pager gets zero pages, and the coupon view is swapped for the
        // used_coupon text.
        if ( couponList != null && couponList.size() > 0) {
            mSectionsPagerAdapter.setPagerTotal(couponList.size());
        } else {
            mSectionsPagerAdapter.setPagerTotal(0);
            LinearLayout couponLayout = (LinearLayout) findViewById(R.id.coupon_view);
            couponLayout.setVisibility(View.GONE);
            TextView couponUsedtext = (TextView) findViewById(R.id.used_coupon);
            couponUsedtext.setVisibility(View.VISIBLE);
        }

        // The adapter keeps this same list reference rather than a copy, and it notifies the
        // pager.
        mSectionsPagerAdapter.setSelectData(couponList);

        mViewPager = (WrapContentViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With zero or one page there is nowhere to move, so both arrows are hidden from the
        // start.
        if(mSectionsPagerAdapter.getCount() <= 1){
            ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
            ImageButton nextButton = (ImageButton)findViewById(R.id.next);
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
               int pageCount = mSectionsPagerAdapter.getCount();
               ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
               ImageButton nextButton = (ImageButton)findViewById(R.id.next);
               // Example with three pages: position 0 hides prev, position 2 hides next, and
               // position 1 shows both.
               if(position == 0){
                   prevButton.setVisibility(View.INVISIBLE);
                   nextButton.setVisibility(View.VISIBLE);
               }else if(position == pageCount-1){
                   prevButton.setVisibility(View.VISIBLE);
                   nextButton.setVisibility(View.INVISIBLE);
               }else{
                   prevButton.setVisibility(View.VISIBLE);
                   nextButton.setVisibility(View.VISIBLE);
               }
            }
        });

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // arrowScroll with FOCUS_LEFT or FOCUS_RIGHT moves the pager one page in that
                // direction.
                mViewPager.arrowScroll(View.FOCUS_LEFT);
            }
        });
        ImageButton next = (ImageButton) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.arrowScroll(View.FOCUS_RIGHT);
            }
        });
    }
    /** クーポンページ用アダプター */
    public class SectionsPagerAdapter extends PagerAdapter {
        /**
         * Holds the list passed to setSelectData. Pager position p is index p here and in
         * couponBitmapArray.
         */
        private List<Map<String, String>> couponDataList = new ArrayList<Map<String, String>>();
        /**
         * The default of 10 is replaced by couponSetup before the adapter is attached. getCount
         * must never exceed couponDataList's size, because instantiateItem indexes the list by
         * position.
         */
        private Integer pagerTotal = 10;
        private LayoutInflater inflater = null;
        public SectionsPagerAdapter(Context context) {
            super();
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        /**
         * 表示枚数を指定する
         *
         * @param pagerTotal 表示枚数
         */
        public void setPagerTotal(Integer pagerTotal) {
            this.pagerTotal = pagerTotal;
        }
        /* (非 Javadoc)
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public int getCount() {
            return pagerTotal;
        }
        /* (非 Javadoc)
         * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // Inflated without a parent and added to the container by hand. The view itself is
            // returned as the page key, which isViewFromObject compares and destroyItem removes.
            LinearLayout itemView = (LinearLayout)inflater.inflate(R.layout.coupon_page, null);
            container.addView(itemView);

            final Map<String, String> couponData = couponDataList.get(position);
            final String couponId = couponData.get("id");
            final String couponTitle = couponData.get("title");
            final String couponContent = couponData.get("content");
            final String couponUse = couponData.get("use");
            final String couponSlug = couponData.get("slug");
            final String couponImage = couponData.get("image");
            final String couponPost = couponData.get("post");
            final String couponStart = couponData.get("start");
            final String couponEnd = couponData.get("end");
            final String couponPostTitle = couponData.get("posttitle");
            final String couponRepletion = couponData.get("repletion");

            TextView title = (TextView) itemView.findViewById(R.id.coupon_title);
            title.setText(couponTitle);

            TextView start = (TextView) itemView.findViewById(R.id.start);
            start.setText(couponStart);
            TextView kara = (TextView) itemView.findViewById(R.id.kara);
            kara.setText(R.string.kara);
            TextView end = (TextView) itemView.findViewById(R.id.end);
            end.setText(couponEnd);

            TextView content = (TextView) itemView.findViewById(R.id.coupon_content);
            content.setText(couponContent);

            TextView use = (TextView) itemView.findViewById(R.id.use);
            use.setText(couponUse);

            ImageView couponImgView = (ImageView)itemView.findViewById(R.id.coupon_img);
            // A null bitmap, from an image file that did not decode, leaves the layout's own image
            // in place.
            if(couponBitmapArray[position] != null){
                couponImgView.setImageBitmap(couponBitmapArray[position]);
            }

            ImageButton couponUsedBtn = (ImageButton) itemView.findViewById(R.id.coupon_used_btn);
            couponUsedBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Two confirmation dialogs run in a row, and only the second one's positive
                    // button records the use.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(CouponActivity.this);
                    dialog.setTitle(getString(R.string.app_name));
                    dialog.setMessage(getString(R.string.dialog_coupon_msg));
                    String yesText = getString(R.string.dialog_ok);
                    String noText = getString(R.string.dialog_ng);
                    dialog.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 確認ダイアログ（2回目）
                            AlertDialog.Builder reDialog = new AlertDialog.Builder(CouponActivity.this);
                            reDialog.setTitle(getString(R.string.app_name));
                            reDialog.setMessage(getString(R.string.dialog_coupon_msg2));
                            String yesText = getString(R.string.dialog_ok);
                            String noText = getString(R.string.dialog_ng);
                            reDialog.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // 使用済みとして記録
                                    SharedPreferences.Editor myPref = getSharedPreferences("used_coupon", MODE_PRIVATE).edit();
                                    myPref.putInt(couponId, 1);
                                    myPref.commit();

                                    finish();
                                    // The application context keeps the toast showing after this
                                    // activity has finished.
                                    Toast.makeText(getApplicationContext(), getString(R.string.coupon_used), Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(CouponActivity.this, CouponActivity.class);
                                    startActivityForResult(intent, 0);
                                }
                            });
                            reDialog.setNegativeButton(noText, new DialogInterface.OnClickListener() {
                                // Declining the second dialog changes nothing, and the coupon
                                // stays unused.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            AlertDialog alertDialog2 = reDialog.create();
                            alertDialog2.show();
                           }
                    });
                    dialog.setNegativeButton(noText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    });
                    // 作成＆表示
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();
                }
            });

            return itemView;
        }
        /* (非 Javadoc)
         * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
        /* (非 Javadoc)
         * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
         */
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view.equals(obj);
        }
        /** 登録されたデータを設定する */
        public void setSelectData(List<Map<String, String>> couponDataList) {
            // Replaces the list by reference and tells the pager to refresh. The page count still
            // comes from pagerTotal, which the caller must set separately.
            this.couponDataList = couponDataList;
            notifyDataSetChanged();
        }
        /** 登録されたデータを取得する */
        public Map<String, String> getSelectData(int position) {
            // Returns the coupon map shown at position; a position outside the list throws
            // IndexOutOfBoundsException.
            return couponDataList.get(position);
        }
    }
}
