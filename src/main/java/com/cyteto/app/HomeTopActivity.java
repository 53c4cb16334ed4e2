/*
 * Builds the home screen: a user ID taken from the first stored customer title, buttons that open
 * web pages, coupons, reservation and customer settings, share buttons, a collapsible user menu,
 * and an auto-advancing image slider with page dots. onCreate and onRestart both call initSetting,
 * which picks slide images from locally saved PNGs or bundled drawables, attaches a fresh adapter
 * and dot row, and starts a Handler timer that turns the page every ten seconds. The inner adapter
 * reads imageBitmapArray and intImageArray, which initSetting fills, and keeps the last inflated
 * ImageView in topMain. onStop clears topMain, recycles the loaded bitmaps and removes the timer,
 * so each restart rebuilds them. Reservation opens only once the "isSet" flag in the "check_flag"
 * preferences is true; otherwise a dialog offers customer settings first.
 */
package com.cyteto.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class HomeTopActivity extends AppBaseActivity{

	/**
	 * Replaced by a new instance on every initSetting call, so it always matches the latest slide
	 * count.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	WrapContentViewPager mViewPager;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread and may touch the pager.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Self-reposting slide timer built in setAutoSlider; onStop removes it so no page turns happen
	 * while the screen is hidden.
	 */
	private Runnable updateSlider;
	/**
	 * Delay in milliseconds between automatic page turns, 10000 ms being ten seconds.
	 */
	final int sliderInterval = 10000;
	/**
	 * Assigned by the SectionsPagerAdapter constructor and used by instantiateItem to inflate each
	 * page.
	 */
	private LayoutInflater inflater = null;
	private DrawerLayout mDrawerLayout;
	/**
	 * One dot per slide, index i matching pager position i; left empty when there is only one
	 * slide.
	 */
	List<ImageView> pageControl = new ArrayList<ImageView>();
	private SharedPreferences checkPref;
	/**
	 * Set by the first back press on the task root and reset two seconds later by a delayed
	 * runnable.
	 */
	boolean doubleBackToExitPressedOnce = false;
	/**
	 * Holds the ImageView of the most recently instantiated page; onStop clears its drawable
	 * before recycling bitmaps.
	 */
	ImageView topMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_top);

		/** 設定保存先作成　一覧から選択済みかの判定用
		 *  KEY値　isSet ｜　true→選択済み　false→未選択 **/
		checkPref = getSharedPreferences("check_flag",MODE_PRIVATE);

		/** ローカルtopics **/
		initSetting();
		// The type value comes from a string resource parsed as an int; a non-numeric resource
		// throws here, outside the query's try block.
		setArticleCustomerArray(Integer.parseInt(getString(R.string.type_customer)));

		// customerTitleArray stays null when the query throws, because setArticleCustomerArray
		// swallows the exception, and is empty when no customer row is stored yet. The first title
		// is shown as the user ID.
		if(customerTitleArray == null || customerTitleArray.length == 0){
			Toast.makeText(this, getString(R.string.no_topics_message),Toast.LENGTH_LONG).show();
		}else{
			/** customer_id **/
			TextView customer_id = (TextView) findViewById(R.id.customer_id);


			customer_id.setText("ユーザーID：" + customerTitleArray[0]);
		}


		/** setOnClickListener **/

		/** button **/
		ImageButton button_top_middle_btn_menu= (ImageButton) this.findViewById(R.id.top_middle_btn_menu);
		// Each web-page button passes its URL and its own "active" code ("1" here, "5", "2" and
		// "0" below) to the same HomePageActivity.
		button_top_middle_btn_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeTopActivity.this, HomePageActivity.class);
				intent.putExtra("url", getString(R.string.webview_url_menu));
				intent.putExtra("active", "1");
				startActivity(intent);
			}
		});

		ImageButton button_top_middle_btn_coupon= (ImageButton) this.findViewById(R.id.top_middle_btn_coupon);
		button_top_middle_btn_coupon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeTopActivity.this, CouponActivity.class);
				startActivity(intent);
			}
		});

		/** button **/
		ImageButton button_top_middle_btn_gallery= (ImageButton) this.findViewById(R.id.top_middle_btn_gallery);
		button_top_middle_btn_gallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeTopActivity.this, HomePageActivity.class);
				intent.putExtra("url", getString(R.string.webview_url_gallery));
				intent.putExtra("active", "5");
				startActivity(intent);
			}
		});

//		ネイティブ　上部ボタン「予約」タップ時処理
		ImageButton button_top_middle_btn_reservation= (ImageButton) this.findViewById(R.id.top_middle_btn_reservation);
		button_top_middle_btn_reservation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getBoolean returns the false default when "isSet" was never written, so a
				// first-time user always sees the dialog.
				if(checkPref.getBoolean("isSet",false) == false){
					//ダイアログ表示
					AlertDialog.Builder builder = new AlertDialog.Builder(HomeTopActivity.this);
					builder.setTitle(getString(R.string.app_name));
					builder.setMessage(getString(R.string.dialog_message_custom));

					String okText = getString(R.string.dialog_ok);
					String ngText = getString(R.string.dialog_ng);

					builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(HomeTopActivity.this, CustomerAttributeActivity.class);
							// Started for a result with request code 0, unlike the plain
							// customer-settings button further down.
							startActivityForResult(intent,  0 );
						}
					});
					builder.setNegativeButton(ngText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

//						ダイアログ表示　キャンセル文言
							Toast.makeText(getApplicationContext(),getString(R.string.dialog_message_reserve_toast),
									Toast.LENGTH_LONG).show();
						}
					});
					builder.create().show();
					// Returning here means reservation is not opened from this tap even if the
					// user accepts the dialog.
					return;

				}else{
					Intent intent = new Intent(HomeTopActivity.this, ReserveTopActivity.class);
					startActivity(intent);
				}
			}

		});

		/** button **/
		ImageButton button_top_middle_btn_instagram = (ImageButton) this.findViewById(R.id.top_middle_btn_instagram);
		button_top_middle_btn_instagram.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeTopActivity.this, HomePageActivity.class);
				intent.putExtra("url", getString(R.string.webview_url_instagram));
				intent.putExtra("active", "2");
				startActivity(intent);
			}
		});

		/** button **/
		ImageButton button_top_middle_btn_line = (ImageButton) this.findViewById(R.id.top_middle_btn_line);
		button_top_middle_btn_line.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openWeb(getString(R.string.webview_url_line));
			}
		});

		/** button **/
		ImageButton button_top_middle_btn_website = (ImageButton) this.findViewById(R.id.top_middle_btn_website);
		button_top_middle_btn_website.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeTopActivity.this, HomePageActivity.class);
				intent.putExtra("url", getString(R.string.webview_url_homepage));
				intent.putExtra("active", "0");
				startActivity(intent);
			}
		});


//		ネイティブ　お客様情報へのボタン「お客様情報へ」タップ時処理
		Button button_customer_attribute= (Button) this.findViewById(R.id.customer_attribute);
		button_customer_attribute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeTopActivity.this, CustomerAttributeActivity.class);
				startActivity(intent);
			}
		});


		/** button **/
		TextView textView_privacy_link = (TextView) this.findViewById(R.id.privacy_link);
		textView_privacy_link.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String shopId = getString(R.string.shop_id);
				// When privacy_shop_id_flag is "1" the shop id is appended: a policy URL ending
				// "?a=b" with shop id "12" becomes "?a=b&id=12"; any other flag value uses the URL
				// unchanged.
				String url_privacy_policy = (getString(R.string.privacy_shop_id_flag).equals("1")) ? getString(R.string.privacy_policy_url) + "&id=" + shopId : getString(R.string.privacy_policy_url);

				openWeb(url_privacy_policy );
			}
		});


//		ネイティブ　LINE　タップ時処理
		ImageButton button_friend_bn_line= (ImageButton) this.findViewById(R.id.friend_bn_line);
		button_friend_bn_line.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareOnLine();
			}
		});


		//Facebook
		ImageButton button_bn_facebook= (ImageButton) this.findViewById(R.id.friend_bn_facebook);
		button_bn_facebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareOnFacebook();
			}
		});


		//Twitter
		ImageButton button_bn_twitter= (ImageButton) this.findViewById(R.id.friend_bn_twitter);
		button_bn_twitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareOnTwitter();
			}
		});


		//Mail
		ImageButton button_bn_mail= (ImageButton) this.findViewById(R.id.friend_bn_mail);
		button_bn_mail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareOnMail();
			}
		});

//		ネイティブ　「ユーザーメニュー」タップ時処理（開閉切替）
		Button button_user_menu= (Button) this.findViewById(R.id.user_menu_btn);
		button_user_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				final LinearLayout internalLayout = (LinearLayout) findViewById(R.id.user_menu_layout);

				// isShown is true only when this layout and all its ancestors are visible, so it
				// acts as the open/closed state of the menu.
				if (internalLayout.isShown()){
					internalLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.yajirushi)).setImageResource(R.drawable.yajirushi_mark_shita);
				} else {
					internalLayout.setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.yajirushi)).setImageResource(R.drawable.yajirushi_mark_ue);
					final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the newly visible menu has been laid
					// out; scrolling immediately would use the old content height and stop short
					// of the menu.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						} 
					});
				}
			}
		});

		//ボタン連打防止
		ImageButton footer_btn_home = (ImageButton) HomeTopActivity.this.findViewById(R.id.footer_btn_home);
		// This screen is the home screen, so its own footer button is shown in the "on" image and
		// cannot start it again.
		footer_btn_home.setEnabled(false);
		footer_btn_home.setImageResource(R.drawable.footer_btn_home_on);
	}

	@Override
	public void onBackPressed() {
		// Only when this activity is the task root does leaving need two presses; otherwise finish
		// simply returns to the activity beneath.
		if (isTaskRoot()) {
			if (doubleBackToExitPressedOnce) {
				super.onBackPressed();
				return;
			}
			doubleBackToExitPressedOnce = true;
			Toast.makeText(this, getString(R.string.app_close_message), Toast.LENGTH_SHORT).show();
			// Two presses within 2000 ms call super.onBackPressed and close the screen; after that
			// window the flag resets and the first-press toast shows again.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		} else {
			finish();
		}
	}


	@Override
	protected void onRestart() {
		// initSetting is repeated because onStop recycled the bitmaps and removed the timer;
		// onCreate's other setup is not repeated.
		super.onRestart();
		// 開設時に必要な処理を行う

		initSetting();

		return;
		}
	/**
	 * カスタマーイメージ記事抽出
	 */
	String[] customerTitleArray;
	String[] customerContentArray;
	String[] customerImageArray;
	String[] customerPostDateArray;
	String[] customerStartArray;
	String[] customerEndArray;
	/**
	 * Reads every tblAppManasys row of the given type, taking columns 3, 4, 7, 8, 9 and 10 of
	 * COLUMN_LIST in that order. The arrays are assigned only after all rows are read, so any
	 * exception leaves them at their previous values, which is null on the first call.
	 */
	private void setArticleCustomerArray(int type) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<String> title = new ArrayList<String>();
		List<String> content = new ArrayList<String>();
		List<String> image = new ArrayList<String>();
		List<String> postDate = new ArrayList<String>();
		List<String> start = new ArrayList<String>();
		List<String> end = new ArrayList<String>();
		try{
			SQLiteDBHelper helper =
					new SQLiteDBHelper(this);

			db = helper.getReadableDatabase();
			String tableName = "tblAppManasys";

			String[] columns = SQLiteDBHelper.COLUMN_LIST;

			String whereClause="type=?";

			String[] whereArgs = {
					String.valueOf(type)
					};

			cursor = db.query(tableName, columns, whereClause,
					whereArgs, null, null, null);

			// A null value in any of the six columns makes new String throw, ending the whole read
			// and leaving the arrays unassigned.
			while (cursor.moveToNext()){
				title.add(new String(cursor.getString(3)));
				content.add(new String(cursor.getString(4)));
				image.add(new String(cursor.getString(7)));
				postDate.add(new String(cursor.getString(8)));
				start.add(new String(cursor.getString(9)));
				end.add(new String(cursor.getString(10)));
			}


			customerTitleArray = title.toArray(new String[0]);
			customerContentArray = content.toArray(new String[0]);
			customerImageArray = image.toArray(new String[0]);
			customerPostDateArray = postDate.toArray(new String[0]);
			customerStartArray = start.toArray(new String[0]);
			customerEndArray = end.toArray(new String[0]);

		}catch(Exception e){

		}finally{
			// Cursor and database are closed in separate try blocks so a failure closing one still
			// lets the other close.
			try{
				if(cursor!=null)cursor.close();
			}catch(Exception e2){}
			try{
				if(db!=null) db.close();
			}catch(Exception e2){}
		}
	}

	/**
	 * Starts at "0" and keeps that value when the table is empty or the query fails.
	 */
	String stampActivePoint = "0";
	private void setStampActivePoint() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			SQLiteDBHelper helper =
					new SQLiteDBHelper(this);

			db = helper.getReadableDatabase();

			String tableName = "tblAppManasysStampPoint";

			String[] columns = SQLiteDBHelper.COLUMN_LIST_STAMP_POINT;

			// An empty where clause with null arguments selects all rows; the loop overwrites the
			// value each time, so the last row returned wins.
			String whereClause = "";
			String[] whereArgs = null;

			cursor = db.query(tableName, columns, whereClause,
					whereArgs, null, null, null);

			while (cursor.moveToNext()){
				stampActivePoint = new String(cursor.getString(1));
			}

		}catch(Exception e){

		}finally{
			try{
				if(cursor!=null)cursor.close();
			}catch(Exception e2){}
			try{
				if(db!=null) db.close();
			}catch(Exception e2){}
		}
	}

	/**
	 * トップ画像スライダー用のアダプタ
	 */

	public class SectionsPagerAdapter extends PagerAdapter {
		/**
		 * Ten pages until setPagerTotal is called; initSetting always sets it right after
		 * construction.
		 */
		private Integer pagerTotal = 10;

		public SectionsPagerAdapter(Context context) {
	        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
		public void setPagerTotal(Integer _pagerTotal) {
	        pagerTotal = _pagerTotal;
		}
	    @Override
	    public int getCount() {
	        return pagerTotal;
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {

			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.home_top_page, null);

	    	// 最初にビューを追加する
	    	container.addView(layout);

	    	topMain = (ImageView) layout.findViewById(R.id.top_main);
			// Loaded bitmaps take priority; when any exist, initSetting set the page count to
			// their number, so position stays within the array. Otherwise a bundled image is used
			// only where the entry equals 1: with local_image_cnt 3, intImageArray is {1, 2, 3}
			// and only position 0 gets top_main_01, the rest keep the layout's own image.
			if (imageBitmapArray != null && imageBitmapArray.length > 0) {
				topMain.setImageBitmap(imageBitmapArray[position]);
			} else {
				if (intImageArray != null && intImageArray[position] == 1) {
					topMain.setImageResource(R.drawable.top_main_01);
				}
			}
	  	    return layout;

	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View) object);
	    }
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // Each page object returned by instantiateItem is the inflated layout itself, so a
	        // page matches a view by equality.
	        return view.equals(object);
	    }

	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// The drawable is cleared before the bitmaps are recycled so the view no longer
			// references them.
			topMain.setImageDrawable(null);
			topMain=null;
			// When bundled images were used the array is null and reading its length throws; the
			// exception is swallowed and the timer is still removed below.
			if (imageBitmapArray.length > 0) {
				for (int i=0; i<imageBitmapArray.length; i++){
					imageBitmapArray[i].recycle();
				}
			}
			imageBitmapArray=null;
		}catch(Exception ignored){}

		// Kept outside the try so the slide timer is removed even when the bitmap cleanup fails.
		mHandler.removeCallbacks(updateSlider);
	}
	/**
	 * 画像のローカル保存先から抽出
	 */
	Bitmap[] imageBitmapArray;
	/**
	 * Holds 1 to local_image_cnt in order, filled by initSetting.
	 */
	Integer[] intImageArray;
	/**
	 * Opens the file from the app's private files directory and decodes it; a missing file throws
	 * to the caller. If opening failed, closing the null stream throws and is ignored, so only the
	 * open error propagates.
	 */
	public static final Bitmap loadBitmapLocalStorage(String strFileName,Context cObj) throws IOException, FileNotFoundException{
		//変数宣言
		Bitmap bmpImg=null;
		BufferedInputStream bsInput=null;
		try{
			//イメージファイル読込
			bsInput = new BufferedInputStream(cObj.openFileInput(strFileName));
			bmpImg = BitmapFactory.decodeStream(bsInput);
		}finally{
			//ストリームクローズ
			try{
				bsInput.close();
			}catch(Exception e2){}
		}
		return bmpImg;
	}
	private void setAutoSlider() {
	    // Auto start of viewpager
	    updateSlider = new Runnable() {
	        public void run() {
	        	int SLIDE_NUM = 1;
			// 下記のように配列にした場合は、配列の数を取得する
			if (imageBitmapArray != null && imageBitmapArray.length > 0){
				SLIDE_NUM = imageBitmapArray.length;
			} else {
				SLIDE_NUM = intImageArray.length;
			}

	            int page = mViewPager.getCurrentItem() + 1;
	            // Wraps to the first page: with 3 slides, page 2 plus one is 3, which is not less
	            // than 3, so it becomes 0.
	            page = page >= SLIDE_NUM ? 0 : page;
	            mViewPager.setCurrentItem(page, true);
		        // refresh again after sliderInterval
		        mHandler.removeCallbacks(updateSlider);
		        mHandler.postDelayed(updateSlider, sliderInterval);
	        }
	    };
	    // Posts the first run; each run then reposts itself, so the timer continues until
	    // removeCallbacks.
	    mHandler.postDelayed(updateSlider, sliderInterval);

	    //スライダースピード調整
        try {
            Field mScroller;
            // Swaps ViewPager's private scroller for FixedSpeedScroller through reflection so
            // every page change animates in 300 ms; if the field is absent or inaccessible the
            // exception is ignored and the default speed stays.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
              Interpolator sInterpolator = new AccelerateInterpolator();
              FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(),sInterpolator);
            mScroller.set(mViewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }
	/**
	 * Picks the slide source and count, then rebuilds the adapter, dot row, timer and page
	 * listener; it runs from both onCreate and onRestart.
	 */
	private void initSetting() {
		topicsInfoSetting();
		setArticleArray(2);

		Integer SLIDE_NUM = 0;
		// 下記のように配列にした場合は、配列の数を取得する
		int local_image_cnt = Integer.parseInt(getString(R.string.local_image_cnt));

		List<Integer> tmpImageList = new ArrayList<Integer>();
		for (int i=0; i<local_image_cnt; i++){
			tmpImageList.add(i+1);
		}
		intImageArray = tmpImageList.toArray(new Integer[0]);

		// Only when wp_image_enable is "1" are images saved under imageIdArray's ids considered;
		// any other value uses bundled images.
		boolean imageFlag = getString(R.string.wp_image_enable).equals("1");
		if (imageFlag) {
			// imageIdArray is read after topicsInfoSetting and setArticleArray(2) have run above;
			// when it is null a toast shows and bundled images are counted.
			if(imageIdArray == null){
				Toast.makeText(this, getString(R.string.no_topics_message),Toast.LENGTH_LONG).show();
				SLIDE_NUM = intImageArray.length;
			} else {
				if (imageIdArray.length > 0) {
				// ローカル保存画像の読込
				SLIDE_NUM = imageIdArray.length;

					try {
						List<Bitmap> tmpList = new ArrayList<Bitmap>();
						for (int i = 0; i < SLIDE_NUM; i++) {
							// Entries whose image field is empty or the text "null" are skipped,
							// so fewer bitmaps than ids can load. With 5 ids and 2 skipped,
							// SLIDE_NUM becomes 3; with all skipped the bundled images are counted.
							if (imageImageArray[i].equals("null") || imageImageArray[i].length() == 0) {
							} else {
								// Each file is named by the id plus ".png"; a single missing or
								// unreadable file jumps to the catch, which drops every bitmap and
								// falls back to the bundled count.
								tmpList.add(loadBitmapLocalStorage(imageIdArray[i] + ".png", this));
							}
						}
						imageBitmapArray = tmpList.toArray(new Bitmap[0]);
						SLIDE_NUM = imageBitmapArray.length > 0 ? imageBitmapArray.length : intImageArray.length;
					} catch (Exception e) {
						imageBitmapArray = null;
						SLIDE_NUM = intImageArray.length;
					}
				} else {
					SLIDE_NUM = intImageArray.length;
				}
			}
		} else {
			SLIDE_NUM = intImageArray.length;
		}


	    // A new adapter each time means pages built from recycled bitmaps are not reused after a
	    // restart.
	    mSectionsPagerAdapter = new SectionsPagerAdapter(this);
	    mSectionsPagerAdapter.setPagerTotal(SLIDE_NUM);

	    mViewPager = (WrapContentViewPager) findViewById(R.id.pager);
	    mViewPager.setAdapter(mSectionsPagerAdapter);
	    // The dot row is sized to the same count as the adapter.
	    addPageControls(SLIDE_NUM);

	    // Auto start of viewpager
	    setAutoSlider();

	    // initSetting runs again from onRestart; the listener added last time is dropped first
	    mViewPager.clearOnPageChangeListeners();
	    // Highlights the dot at the selected position and dims all others.
	    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	        public void onPageScrollStateChanged(int arg0) {

	        }
	        public void onPageScrolled(int arg0, float arg1, int arg2) {

	        }
	        public void onPageSelected(int pos) {
	            // With one slide pageControl is empty, so nothing changes on selection.
	            for (int i = 0; i < pageControl.size(); i++) {
	                ImageView control = pageControl.get(i);
	                if (i == pos) {
						control.setImageResource(R.drawable.top_ctl_active);
	                } else {
						control.setImageResource(R.drawable.top_ctl_passive);
	                    }
	                }

	        }
	    });

	}

    /**
     * Rebuilds the dot row from scratch each call; a count of 1 leaves it empty and a count of 0
     * adds nothing.
     */
    private void addPageControls(int count) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.pagecontrol);
        layout.removeAllViews();
        layout.setVisibility(View.VISIBLE);
        pageControl.clear();
        if (count == 1) {
            return;
            }
        for (int i = 0; i < count; i++) {
            ImageView control = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The same dimension-resource margin is applied on all four sides of every dot.
            int margin = getResources().getDimensionPixelSize(
                    R.dimen.pagenation_margin);
            params.setMargins(margin, margin, margin, margin);
            control.setLayoutParams(params);

            // 最初の画像を選択状態にする
            if(i == 0){
				control.setImageResource(R.drawable.top_ctl_active);
            } else {
				control.setImageResource(R.drawable.top_ctl_passive);
            }

            pageControl.add(control);
            layout.addView(control);
        }
    }

    /**
     * Scroller whose animations always last mDuration, whatever duration the caller passes.
     */
    private class FixedSpeedScroller extends Scroller {


        /**
         * Length of every page-change animation, in milliseconds.
         */
        private static final int mDuration = 300;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy,
                int duration) {
            // The duration argument is ignored and replaced by mDuration.
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }


}
