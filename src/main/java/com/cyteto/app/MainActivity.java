/*
 * Serves as the launch screen. When a network is up, it registers the device for push messages and
 * pulls coupons, news, top images, customer posts, stamp card, stamp points, attribute definitions
 * and the customer's own attributes from one JSON API. It stores all of that in SQLite, saves
 * coupon and top images as private files, then moves to the next screen. The inner getArticle task
 * does all network and database work in doInBackground, holding parsed results in parallel array
 * fields between the fetch phase and the write phase. The stored device token links the two
 * phases: registration writes it first, and later requests read it back.
 */
package com.cyteto.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each screen change here calls finish() right after startActivity, so this activity does not stay
 * on the back stack once the next screen opens.
 */
public class MainActivity extends Activity {

    /**
     * Application context stored in onCreate before the task starts; setRegisterId uses it to get
     * a GoogleCloudMessaging instance when gcm is still null.
     */
    private Context context;
    /**
     * Preferences file check_flag. isFirst (default true) gates the shortcut in onCreate, and
     * together with isSet (default false) it picks the next screen in onPostExecute.
     */
    private SharedPreferences checkPref;

	/**
	 *	サーバーからデータを取得してDBに保存する
	 */
	public class getArticle extends AsyncTask<String, Void, String> {
		/**
		 * Started in onPreExecute and ended in onPostExecute or onCancelled, which read it without
		 * a null check; AsyncTask runs onPreExecute before either of them.
		 */
		Animator animator;
		public ProgressDialog m_ProgressDialog;
		private boolean stopFlag = false;
		private String errorMessage = "";
		/**
		 * The coupon arrays are parallel: index i in each is the same coupon, in the order of the
		 * server's data array. They stay null until setArticleArray succeeds for coupons, and
		 * doInBackground uses a null couponTitleArray to keep the stored coupon rows.
		 */
		private String[] couponTitleArray;//クーポン
		private String[] couponContentArray;
		private String[] couponUseArray;
		private String[] couponSlugArray;
		private String[] couponIdArray;
		private String[] couponImageArray;
		private String[] couponPostDateArray;
		private String[] couponStartArray;
		private String[] couponEndArray;
		private String[] couponPostTitleArray;
		private String[] couponRepletionArray;
		/**
		 * Filled by the fallback branch of setArticleArray, which the topics type takes. They
		 * carry no use, list title or repletion values, so those columns are written as empty
		 * strings.
		 */
		private String[] newsTitleArray;//お知らせ
		private String[] newsContentArray;
		private String[] newsSlugArray;
		private String[] newsIdArray;
		private String[] newsImageArray;
		private String[] newsPostDateArray;
		private String[] newsStartArray;
		private String[] newsEndArray;
		/**
		 * Hold at most five entries, because setArticleArray stops after index 4 for this type;
		 * imageIdArray also names the PNG files saved for these images.
		 */
		private String[] imageTitleArray;//トップ画像
		private String[] imageContentArray;
		private String[] imageSlugArray;
		private String[] imageIdArray;
		private String[] imageImageArray;
		private String[] imagePostDateArray;
		private String[] imageStartArray;
		private String[] imageEndArray;
		/**
		 * Never empty after a successful fetch: when the server sends no items, setArticleArray
		 * puts one placeholder entry with id 1 into each of these.
		 */
		private String[] customerTitleArray;//会員情報
		private String[] customerContentArray;
        private String[] customerIdArray;
        private String[] customerImageArray;
        private String[] customerPostDateArray;
        private String[] customerStartArray;
        private String[] customerEndArray;
		/**
		 * The activity that created this task; onPostExecute starts the next screen from it and
		 * then finishes it.
		 */
		private MainActivity mainActivity;
        /**
         * One entry per stamp from setStampArray, parallel by index, written as one row each to
         * tblAppManasysStampTable.
         */
        private String[] stampNoArray;
        private String[] stampRowArray;
        private String[] stampColumnArray;
        private String[] stampGetFlagArray;
        private String[] stampUseFlagArray;
        private String[] stampUseDisplayArray;
        private String[] stampShopNoArray;
        private String stampActivePoint = null;
        /**
         * Attribute definitions from setAttributeInfo, one entry per attribute_list element,
         * parallel by index.
         */
        private String[] AttributeBaseIdArray;
        private String[] AttributeTypeArray;
        private String[] AttributeKeyArray;
        private String[] AttributeNameArray;
        /**
         * Options of all attributes, flattened into one list in response order. OptionKeyArray[i]
         * holds the attribute_key that the option itself carries, and that key is what ties a
         * stored option back to its attribute.
         */
        private String[] OptionNameArray;
        private String[] OptionKeyArray;
        private String[] OptionValueArray;
        private String customerInfoName;
        private String customerInfoSex;
        /**
         * Parallel arrays from setCustomerInfo. Whenever they hold anything, their first two
         * entries are the name and sex rows built in code, followed by the customer's
         * attribute_list entries.
         */
        private String[] customerAttributeValueArray;
        private String[] customerAttributeTypeArray;
        private String[] customerAttributeKeyArray;
        private String[] customerAttributeNameArray;
		private Drawable[] postImageDrawable;
		// 取得・解析の試行回数の上限
		private static final int RETRY_MAX = 3;

		/**
		 * onCreate passes this, so mainActivity and MainActivity.this are the same object.
		 */
		public getArticle(MainActivity mainActivity){
			super();
            this.mainActivity = mainActivity;
		}

		/**
		 * Runs on the UI thread before the background work. The rotating loading image is the only
		 * progress shown, and it keeps spinning until onPostExecute or onCancelled ends it.
		 */
		@Override
		protected void onPreExecute() {
			// 処理前
			ImageView animatorTarget = (ImageView)findViewById(R.id.loading_animator);
            //アニメーターリソースからアニメーターリソースを読み込み
            animator = AnimatorInflater.loadAnimator( MainActivity.this, R.animator.rotation_y);
            // アニメーションのターゲットを指定 いまの場合は ImageView
            animator.setTarget(animatorTarget);
            // アニメーション開始
            animator.start();
		}

		/**
		 * Works in three phases in a fixed order: register the device, fetch every data set into
		 * the fields, then write those fields to SQLite and download images. Registration goes
		 * first because the coupon, stamp and customer-info requests read the device token it
		 * stores. The params are ignored and the return value is always null, so onPostExecute
		 * cannot tell success from failure.
		 */
		@Override
		protected String doInBackground(String... params) {
            // Unlike the fetch loops below, this loop has no attempt limit: it calls setRegisterId
            // again for as long as that method throws. An IOException from registration is caught
            // inside setRegisterId, so that failure alone does not cause a repeat.
            Boolean registerFlg = true;
            while (registerFlg){
                try {
                    registerFlg = false;
                    setRegisterId();
                }catch (Exception e){
                    registerFlg = true;
                }
            }

            // The type is a resource string parsed to an int. A non-numeric value throws
            // NumberFormatException here, outside any retry loop. The same string later goes into
            // the delete clause.
            String exeTypeCoupon = getString(R.string.type_coupon);
            int typeCoupon = Integer.parseInt(exeTypeCoupon);
            Boolean couponFlg = true;
            int couponRetry = 0;
            // Another pass happens only when setArticleArray throws, for example an
            // IllegalArgumentException from URLDecoder on a malformed percent escape or a null
            // body when the server can't be reached, and at most RETRY_MAX attempts are made; when
            // all fail the arrays stay null. A JSONException is caught inside: without
            // response/data the method returns false and leaves the arrays null, otherwise it
            // returns with whatever items were collected.
            while (couponFlg){
                try {
                    couponFlg = false;
                    setArticleArray(typeCoupon);
                }catch (Exception e){
                    couponFlg = ++couponRetry < RETRY_MAX;
                }
            }

            // The parsed topics type selects the final else branch of setArticleArray, the same
            // branch that any type matching none of the four would take.
            String exeTypeTopics = getString(R.string.type_topics);
            int typeTopics = Integer.parseInt(exeTypeTopics);
            Boolean topicFlg = true;
            int topicRetry = 0;
            while (topicFlg){
                try {
                    topicFlg = false;
                    setArticleArray(typeTopics);
                }catch (Exception e){
                    topicFlg = ++topicRetry < RETRY_MAX;
                }
            }

            // Top images are fetched with the same loop; setArticleArray keeps only the first five
            // items of the answer.
            String exeTypeTopImage = getString(R.string.type_top_image);
            int typeTopImage = Integer.parseInt(exeTypeTopImage);
            Boolean topImageFlg = true;
            int topImageRetry = 0;
            while (topImageFlg){
                try {
                    topImageFlg = false;
                    setArticleArray(typeTopImage);
                }catch (Exception e){
                    topImageFlg = ++topImageRetry < RETRY_MAX;
                }
            }

            // When this fetch succeeds with no items, setArticleArray substitutes one placeholder
            // entry, so the customer rows are rewritten with that entry.
            String exeTypeCustomer = getString(R.string.type_customer);
            int typeCustomer = Integer.parseInt(exeTypeCustomer);
            Boolean customerFlg = true;
            int customerRetry = 0;
            while (customerFlg){
                try {
                    customerFlg = false;
                    setArticleArray(typeCustomer);
                }catch (Exception e){
                    customerFlg = ++customerRetry < RETRY_MAX;
                }
            }

            // setStampArray returns false for an answer without response/data. Only a thrown
            // exception leads to another attempt, so a false result is not retried and the stamp
            // arrays stay null.
            Boolean stampFlg = true;
            int stampRetry = 0;
            while (stampFlg){
                try {
                    stampFlg = false;
                    setStampArray();
                }catch (Exception e){
                    stampFlg = ++stampRetry < RETRY_MAX;
                }
            }

            // setStampPoint swallows JSONException and returns true, so only other exceptions,
            // such as a failed percent decode, bring another attempt.
            Boolean stampPointFlg = true;
            int stampPointRetry = 0;
            while (stampPointFlg){
                try {
                    stampPointFlg = false;
                    setStampPoint();
                }catch (Exception e){
                    stampPointFlg = ++stampPointRetry < RETRY_MAX;
                }
            }

            // The attribute query holds only shop_id and module, so this fetch does not depend on
            // the token stored by registration.
            Boolean attributeFlg = true;
            int attributeRetry = 0;
            while (attributeFlg){
                try {
                    attributeFlg = false;
                    setAttributeInfo();
                }catch (Exception e){
                    attributeFlg = ++attributeRetry < RETRY_MAX;
                }
            }

            // Reads only the first element of data. An empty data array throws JSONException after
            // the array was found, which counts as success with no entries; the customer info
            // write below then deletes and inserts nothing.
            Boolean customerInfoFlg = true;
            int customerInfoRetry = 0;
            while (customerInfoFlg){
                try {
                    customerInfoFlg = false;
                    setCustomerInfo();
                }catch (Exception e){
                    customerInfoFlg = ++customerInfoRetry < RETRY_MAX;
                }
            }


            // Uses the shared helper instance and leaves the database open. The writes below run
            // without an explicit transaction, so each delete and insert commits on its own, and a
            // failure partway leaves the earlier types already replaced.
            SQLiteDatabase db = SQLiteDBHelper.getInstance(MainActivity.this).getWritableDatabase();

            // Each type's rows are replaced as a whole, but only when its fetch succeeded: a failed
            // one leaves the arrays null and the stored rows stay. An empty answer deletes this
            // type's rows and inserts none.
            int couponItemCount = 0;
            if (couponTitleArray != null){
                // The type string is put straight into the where clause; parseInt above has
                // already accepted it as an integer, so the clause compares against a number.
                db.delete("tblAppManasys", "type = " + exeTypeCoupon, null);
                couponItemCount = couponTitleArray.length;
                for (int i = 0; i < couponItemCount; i++) {
                    ContentValues values = new ContentValues();
                    values.put("type", exeTypeCoupon);
                    // All coupon arrays are indexed by the title array's length. setArticleArray
                    // appends to every coupon list within one try block for each item, so whenever
                    // the arrays are assigned they share that length.
                    values.put("post_id", couponIdArray[i]);
                    values.put("post_title", couponTitleArray[i]);
                    values.put("post_content", couponContentArray[i]);
                    values.put("post_use", couponUseArray[i]);
                    values.put("post_slug", couponSlugArray[i]);
                    values.put("post_image", couponImageArray[i]);
                    values.put("post_date", couponPostDateArray[i]);
                    values.put("start", couponStartArray[i]);
                    values.put("end", couponEndArray[i]);
                    // list_title takes the decoded coupon_post_title and repletion the decoded
                    // repletion; only coupons carry these, so the other types write empty strings.
                    values.put("list_title", couponPostTitleArray[i]);
                    values.put("repletion", couponRepletionArray[i]);
                    db.insert("tblAppManasys", null, values);
                }
            }

            // Declared outside the loop and reused for every coupon; the finally block disconnects
            // whichever connection is current for that pass.
            HttpURLConnection connection = null;
            InputStream is = null;
            Bitmap image = null;
            // Runs over couponItemCount, which stays 0 when the coupon fetch failed. That keeps
            // this loop, which sits outside the null check above, from touching null arrays. Each
            // file is named after the coupon's post_id, e.g. post_id 42 gives 42.png, and replaces
            // the previous download of that name.
            for (int i = 0; i < couponItemCount; i++) {
                try
                {
                    // A string that is not a valid URL makes new URL throw MalformedURLException,
                    // an IOException, which the catch below logs before the loop moves on to the
                    // next coupon.
                    String imageUrl = couponImageArray[i];
                    URL urlImage  = new URL( imageUrl );
                    // 準備
                    connection = (HttpURLConnection)urlImage.openConnection();
                    connection.setDoInput(true);
                    // 接続
                    connection.connect();

                    // 301リダイレクションコードが帰ってきたとき、httpsのURLへ接続し直す
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                        connection.disconnect();
                        imageUrl = imageUrl.replace("http:", "https:");
                        urlImage  = new URL( imageUrl );

                        // 新しいURLに再接続
                        connection = (HttpURLConnection)urlImage.openConnection();
                        connection.setDoInput(true);
                        connection.connect();

                        // 再接続でも200が返らなければ画像の取得を中断
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            // break leaves the whole coupon loop, not just this image, so coupons
                            // after this one get no download in this run; the finally block still
                            // disconnects first.
                            break;
                        }
                    }

                    // 画像読み込み
                    is = connection.getInputStream();
                    image = BitmapFactory.decodeStream(is);
                    // saveImgLocalStorage throws IOException when the file can't be opened, and
                    // the catch below handles that like a failed download.
                    MainActivity.saveImgLocalStorage(couponIdArray[i] + ".png", image, MainActivity.this);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // 接続を閉じる（入力ストリームも閉じられる）
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            // Only the rows are replaced for news; their images are not downloaded here, and only
            // the URLs are stored in post_image.
            int topicItemCount = 0;
            if (newsTitleArray != null){
                db.delete("tblAppManasys", "type = " + exeTypeTopics, null);
                topicItemCount = newsTitleArray.length;
                for (int i = 0; i < topicItemCount; i++){
                    ContentValues values = new ContentValues();
                    values.put("type", exeTypeTopics);
                    values.put("post_id", newsIdArray[i]);
                    values.put("post_title", newsTitleArray[i]);
                    values.put("post_content", newsContentArray[i]);
                    values.put("post_use", "");
                    values.put("post_slug", newsSlugArray[i]);
                    values.put("post_image", newsImageArray[i]);
                    values.put("post_date", newsPostDateArray[i]);
                    values.put("start", newsStartArray[i]);
                    values.put("end", newsEndArray[i]);
                    values.put("list_title", "");
                    values.put("repletion", "");
                    db.insert("tblAppManasys", null, values);
                }
            }

            int topImageItemCount = 0;
            if (imageTitleArray != null){
                // Unlike the coupon downloads, the top-image download loop sits inside this null
                // check, so it runs only when the top-image fetch succeeded.
                db.delete("tblAppManasys", "type = " + exeTypeTopImage, null);
                topImageItemCount = imageTitleArray.length;
                for (int i = 0; i < topImageItemCount; i++){
                    ContentValues values = new ContentValues();
                    values.put("type", exeTypeTopImage);
                    values.put("post_id", imageIdArray[i]);
                    values.put("post_title", imageTitleArray[i]);
                    values.put("post_content", imageContentArray[i]);
                    values.put("post_use", "");
                    values.put("post_slug", imageSlugArray[i]);
                    values.put("post_image", imageImageArray[i]);
                    values.put("post_date", imagePostDateArray[i]);
                    values.put("start", imageStartArray[i]);
                    values.put("end", imageEndArray[i]);
                    values.put("list_title", "");
                    values.put("repletion", "");
                    db.insert("tblAppManasys", null, values);
                }

                HttpURLConnection httpUrlConnection = null;
                InputStream inputStream = null;
                Bitmap bitmap = null;
                // Uses the same redirect handling as the coupon loop with its own connection
                // variables; here too, a failed https retry ends all remaining top-image
                // downloads.
                for (int i = 0; i < topImageItemCount; i++) {
                    try
                    {
                        String imageUrl = imageImageArray[i];
                        URL url = new URL( imageUrl );
                        // 準備
                        httpUrlConnection = (HttpURLConnection)url.openConnection();
                        httpUrlConnection.setDoInput(true);
                        // 接続
                        httpUrlConnection.connect();

                        // 301リダイレクションコードが帰ってきたとき、httpsのURLへ接続し直す
                        if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                            httpUrlConnection.disconnect();
                            imageUrl = imageUrl.replace("http:", "https:");
                            url  = new URL( imageUrl );

                            // 新しいURLに再接続
                            httpUrlConnection = (HttpURLConnection)url.openConnection();
                            httpUrlConnection.setDoInput(true);
                            httpUrlConnection.connect();

                            // 再接続でも200が返らなければ画像の取得を中断
                            if (httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                break;
                            }
                        }

                        // 画像読み込み
                        inputStream = httpUrlConnection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        MainActivity.saveImgLocalStorage(imageIdArray[i] + ".png", bitmap, MainActivity.this);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // 接続を閉じる（入力ストリームも閉じられる）
                        if (httpUrlConnection != null) {
                            httpUrlConnection.disconnect();
                        }
                    }
                }
            }

            int customerItemCount = 0;
            // When set, customerTitleArray holds at least the placeholder entry, so a successful
            // customer fetch always leaves one or more customer rows.
            if (customerTitleArray != null){
                db.delete("tblAppManasys", "type = " + exeTypeCustomer, null);
                customerItemCount = customerTitleArray.length;
                for (int i = 0; i < customerItemCount; i++){
                    ContentValues values = new ContentValues();
                    values.put("type", exeTypeCustomer);
                    values.put("post_id", customerIdArray[i]);
                    values.put("post_title", customerTitleArray[i]);
                    values.put("post_content", customerContentArray[i]);
                    values.put("post_use", "");
                    // post_slug is written empty even though setArticleArray parses a slug for
                    // this type; no customer slug array is kept.
                    values.put("post_slug", "");
                    values.put("post_image", customerImageArray[i]);
                    values.put("post_date", customerPostDateArray[i]);
                    values.put("start", customerStartArray[i]);
                    values.put("end", customerEndArray[i]);
                    values.put("list_title", "");
                    values.put("repletion", "");
                    db.insert("tblAppManasys", null, values);
                }
            }

            //スタンプカードテーブル
            Date date = new Date();
            // One timestamp, in the device's default time zone, shared by every stamp row and by
            // the point row written in this run.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String dateAndTime = simpleDateFormat.format(date);
            int stampCount = 0;
            // An empty data array still yields non-null, zero-length stamp arrays, so this block
            // runs its delete with nothing to insert.
            if (stampNoArray != null){
                db.delete("tblAppManasysStampTable", "", null);
                stampCount = stampNoArray.length;
                for (int i = 0; i < stampCount; i++){
                    ContentValues values = new ContentValues();
                    values.put("stamp_no", stampNoArray[i]);
                    values.put("table_row", stampRowArray[i]);
                    values.put("table_column", stampColumnArray[i]);
                    values.put("get_flag", stampGetFlagArray[i]);
                    values.put("use_flag", stampUseFlagArray[i]);
                    values.put("use_display", stampUseDisplayArray[i]);
                    values.put("shop_no", stampShopNoArray[i]);
                    values.put("register_date", dateAndTime);
                    db.insert("tblAppManasysStampTable", null, values);
                }

                // The point table is rewritten only inside this block, and only when setStampPoint
                // found a value; otherwise stampActivePoint stays null and the stored point is kept.
                if (stampActivePoint != null) {
                    db.delete("tblAppManasysStampPoint", "", null);
                    ContentValues values = new ContentValues();
                    values.put("stamp_point", stampActivePoint);
                    values.put("register_date", dateAndTime);
                    db.insert("tblAppManasysStampPoint", null, values);
                }
            }

            //アトリビュート基本情報
            int attributeCount = 0;
            // Attribute rows and option rows are checked separately, but setAttributeInfo assigns
            // both sets of arrays together, so they are replaced in the same run or not at all.
            if (AttributeBaseIdArray != null){
                db.delete("tblAppManasysAttributeList", "", null);
                attributeCount = AttributeBaseIdArray.length;
                for (int i = 0; i < attributeCount; i++) {
                    ContentValues values = new ContentValues();
                    values.put("attribute_base_id", AttributeBaseIdArray[i]);
                    values.put("attribute_type", AttributeTypeArray[i]);
                    values.put("attribute_key", AttributeKeyArray[i]);
                    values.put("attribute_name", AttributeNameArray[i]);
                    db.insert("tblAppManasysAttributeList", null, values);
                }
            }

            //アトリビュートの選択肢
            int optionCount = 0;
            // One row per option across all attributes; option_value and option_name come from the
            // same option as the key, matched by index.
            if (OptionKeyArray != null){
                db.delete("tblAppManasysAttributeSelectOption", "", null);
                optionCount = OptionKeyArray.length;
                for (int i = 0; i < optionCount; i++) {
                    ContentValues values = new ContentValues();
                    values.put("attribute_key", OptionKeyArray[i]);
                    values.put("option_value", OptionValueArray[i]);
                    values.put("option_name", OptionNameArray[i]);
                    db.insert("tblAppManasysAttributeSelectOption", null, values);
                }
            }


            //カスタマー情報
            int CustomerAttributeCount = 0;
            // Rows are inserted in list order: name, sex, then the customer's attributes. The
            // first two use the fixed keys customer_name and sex with attribute types 0 and 1.
            if (customerAttributeKeyArray != null){
                db.delete("tblAppManasysCustomerInfo", "", null);
                CustomerAttributeCount = customerAttributeKeyArray.length;
                for (int i = 0; i < CustomerAttributeCount; i++) {
                    ContentValues values = new ContentValues();
                    values.put("attribute_key", customerAttributeKeyArray[i]);
                    values.put("attribute_value", customerAttributeValueArray[i]);
                    values.put("attribute_type", customerAttributeTypeArray[i]);
                    values.put("attribute_name", customerAttributeNameArray[i]);
                    db.insert("tblAppManasysCustomerInfo", null, values);
                }
            }

            // onPostExecute ignores this value and decides where to go from preferences alone.
            return null;
		}

		/**
		 * Registers with GCM, using the project number resource as sender, and reports the
		 * returned id to the API with the register module. It then replaces the stored user row
		 * with that id and the current time. An IOException from register skips both the report
		 * and the store, so the previously stored token is left for the later requests. Always
		 * returns true; doInBackground repeats it only when an exception escapes.
		 */
		private boolean setRegisterId(){
            String msg;
            try {
                // gcm is normally created in onCreate; when it is still null, an instance is taken
                // from the application context.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                String SENDER_ID = getString(R.string.project_number);
                // GoogleCloudMessaging.register blocks on the network and must not run on the main
                // thread; a failure throws the IOException handled at the end of this method.
                String regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID = " + regid;
                String exeScheme = getString(R.string.http_scheme);
                String exeDomain = getString(R.string.jm_api_domain);
                String exePath = getString(R.string.jm_api_path);
                String exeShopId = getString(R.string.shop_id);
                String exemodule = getString(R.string.module_register);
                String exeDeviceType = getString(R.string.device_type);

                Uri.Builder productBuilder = new Uri.Builder();
                productBuilder.scheme(exeScheme)
                        .authority(exeDomain)
                        .path(exePath)
                        .appendQueryParameter("shop_id", exeShopId)
                        .appendQueryParameter("module", exemodule)
                        .appendQueryParameter("device_token", regid)
                        .appendQueryParameter("device_type", exeDeviceType);
                String buildUrl = productBuilder.toString();
                try {
                    URL url = new URL(buildUrl);
                    HttpGetObject http = new HttpGetObject(url);
                    if (http.connect()) {
                        // The reply body is read and dropped. A failed connect is only logged, and
                        // the token is still stored locally below.
                        http.getString();
                    } else {
                        // デバイストークンを含むクエリはログに出さない
                        String errorMsg = "\u63a5\u7d9a\u30a8\u30e9\u30fcURL: " + url.getProtocol() + "://" + url.getAuthority() + url.getPath();
                        Log.d("http_connection_error", errorMsg);
                    }
                }
                catch (MalformedURLException e1) {
                }

                try {
                    SQLiteDatabase db = SQLiteDBHelper.getInstance(MainActivity.this)
                            .getWritableDatabase();
                    db.delete("tblAppManasysUser", "", null);

                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String timeStamp = sdf.format(date);

                    ContentValues values = new ContentValues();
                    values.put("device_token", regid);
                    values.put("register_date", timeStamp);

                    // Any failure in this database block is swallowed, so later requests may go
                    // out with an older token or with none.
                    db.insert("tblAppManasysUser", null, values);
                } catch (Exception e) {
                }
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            errorMessage = msg;
            return true;

        }

		/**
		 *	クーポン、お知らせ、トップ画像、会員情報データの取得
		 */
		private boolean setArticleArray(int exeType) {
			// The four type ids are re-read and parsed on each call so that exeType can be
			// compared against them. A type matching none of them is treated as topics, both in
			// the query and in the field assignment.
			int typeCoupon = Integer.parseInt(getString(R.string.type_coupon));
            int typeTopics = Integer.parseInt(getString(R.string.type_topics));
            int typeTopImage = Integer.parseInt(getString(R.string.type_top_image));
            int typeCustomer = Integer.parseInt(getString(R.string.type_customer));
			String exeScheme = getString(R.string.http_scheme);
			String exeDomain = getString(R.string.jm_api_domain);
			String exePath = getString(R.string.jm_api_path);
			String exeShopId = getString(R.string.shop_id);
			String exeDeviceType = getString(R.string.device_type);
			String exeCoupon = getString(R.string.module_coupon);
			String exeTopics = getString(R.string.module_topics);
			String exeTopImage = getString(R.string.module_top_image);
			String exeCustomer = getString(R.string.module_customer);
            // Read on every call but added to the query only for the customer type.
            String regId = getUserDeviceToken();

			Uri.Builder productBuilder = new Uri.Builder();
			productBuilder.scheme(exeScheme)
					.authority(exeDomain)
					.path(exePath)
					.appendQueryParameter("shop_id", exeShopId);
			// For coupons, top images and topics the query is shop_id plus module. For customer it
			// also adds device_token and device_type, giving shop_id, module, device_token and
			// device_type in that order.
			if (exeType == typeCoupon) {
                productBuilder.appendQueryParameter("module", exeCoupon);
            }else if (exeType == typeTopImage){
                    productBuilder.appendQueryParameter("module", exeTopImage);
			}else if (exeType == typeCustomer){
                productBuilder.appendQueryParameter("module", exeCustomer);
                productBuilder.appendQueryParameter("device_token", regId);
                productBuilder.appendQueryParameter("device_type", exeDeviceType);
            }else{
                productBuilder.appendQueryParameter("module", exeTopics);
            }
			String buildUrl = productBuilder.toString();

			// JSON取得
			String json = null;
			try {
				// URL生成
				URL url = new URL(buildUrl);
				// 接続テスト
				HttpGetObject http = new HttpGetObject(url);
				if (http.connect()) {
					// JSON取得
					json = http.getString();
				} else {
					// 接続エラー（デバイストークンを含むクエリはログに出さない）
					String errorMsg = "接続エラーURL: " + url.getProtocol() + "://" + url.getAuthority() + url.getPath();
					Log.d("http_connection_error", errorMsg);
				}
			}
			catch (MalformedURLException e1) {
			}

			// 検索結果リスト
			ArrayList<String> idList = new ArrayList<String>();
			ArrayList<String> titleList = new ArrayList<String>();
			ArrayList<String> contentList = new ArrayList<String>();
			ArrayList<String> useList = new ArrayList<String>();
			ArrayList<String> slugList = new ArrayList<String>();
			ArrayList<String> imageList = new ArrayList<String>();
			ArrayList<String> postDateList = new ArrayList<String>();
			ArrayList<String> startList = new ArrayList<String>();
			ArrayList<String> endList = new ArrayList<String>();
			ArrayList<String> postTitleList = new ArrayList<String>();
			ArrayList<String> repletionList = new ArrayList<String>();


			JSONObject[] articles = null;
			try {
				// サーバーに発行したクエリの結果が返却される
				JSONObject jsobj = new JSONObject(json);
				JSONObject startObj = jsobj.getJSONObject("response");
				JSONArray jsObjArray = startObj.getJSONArray("data");

				final int productCount = jsObjArray.length();
				articles = new JSONObject[productCount];

				// 記事の数だけデータを取得
				for (int i = 0; i < productCount; i++) {
					articles[i] = jsObjArray.getJSONObject(i);
				}
				// 記事情報を配列にセットしていく
				String post_id  = null;
				String post_title  = null;
				String post_content  = null;
				String use = "";
				String image = null;
				String slug = null;
				String post_date = null;
				String start = null;
				String end = null;
				String coupon_post_title = "";
				String repletion = "";

				for (int i = 0; i < articles.length; i++) {
						// トップ画像は5件まで
						if (exeType == typeTopImage && i >= 5){
							break;
						}
						String decodedId = null;
						String decodedTitle = null;
						String decodedContent = null;
						String decodedUse = "";
						String decodedSlug = null;
						String decodedImage = null;
						String decodedPostDate = null;
						String decodedStart = null;
						String decodedEnd = null;
						String decodedCouponPostTitle = "";
						String decodedRepletion = "";

					// getString throws JSONException for a missing key, which ends the whole
					// parse: items before this one are kept, and this one and later ones are lost.
					post_id= articles[i].getString("post_id");
					post_title= articles[i].getString("post_title");
					post_content= articles[i].getString("post_content");
					if (exeType == typeCoupon) {
						use = articles[i].getString("use");
					}
					slug = articles[i].getString("slug");
					image = articles[i].getString("post_image");
					post_date = articles[i].getString("post_date");
					start = articles[i].getString("start");
					end = articles[i].getString("end");
					if (exeType == typeCoupon) {
						coupon_post_title = articles[i].getString("coupon_post_title");
					}
					if (exeType == typeCoupon) {
						repletion = articles[i].getString("repletion");
					}

					try{
						// Each field is percent-decoded as UTF-8, so a + turns into a space, e.g.
						// a+b%21 decodes to a b!. UTF-8 is always supported in Java, so the
						// UnsupportedEncodingException catch does not run in practice.
						decodedId = URLDecoder.decode(post_id, "utf-8");
						idList.add(new String(decodedId));

						decodedTitle = URLDecoder.decode(post_title, "utf-8");
						titleList.add(new String(decodedTitle));

						decodedContent = URLDecoder.decode(post_content, "utf-8");
						contentList.add(new String(decodedContent));

						if (exeType == typeCoupon) {
							decodedUse = URLDecoder.decode(use, "utf-8");
							useList.add(new String(decodedUse));
						}

						decodedSlug = URLDecoder.decode(slug, "utf-8");
						slugList.add(new String(decodedSlug));

						decodedImage = URLDecoder.decode(image, "utf-8");
						imageList.add(new String(decodedImage));

						decodedPostDate = URLDecoder.decode(post_date, "utf-8");
						postDateList.add(new String(decodedPostDate));

						decodedStart = URLDecoder.decode(start, "utf-8");
						startList.add(new String(decodedStart));

						decodedEnd = URLDecoder.decode(end, "utf-8");
						endList.add(new String(decodedEnd));

						if (exeType == typeCoupon) {
							decodedCouponPostTitle = URLDecoder.decode(coupon_post_title, "utf-8");
							postTitleList.add(new String(decodedCouponPostTitle));
						}

						if (exeType == typeCoupon) {
							decodedRepletion = URLDecoder.decode(repletion, "utf-8");
							repletionList.add(new String(decodedRepletion));
						}

					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				// response/dataがない（エラー応答）場合は取得失敗とする
				if (articles == null) return false;
			}

			String[] idArray = idList.toArray(new String[0]);
			String[] titleArray = titleList.toArray(new String[0]);
			String[] contentArray = contentList.toArray(new String[0]);
			// Only the coupon branch below stores the use, list title and repletion arrays, and
			// only for coupons are these replaced with the parsed lists.
			String[] useArray = new String[15];
			if (exeType == typeCoupon) {
				useArray = useList.toArray(new String[0]);
			}
			String[] slugArray = slugList.toArray(new String[0]);
			String[] imageArray = imageList.toArray(new String[0]);
			String[] postDateArray = postDateList.toArray(new String[0]);
			String[] startArray = startList.toArray(new String[0]);
			String[] endArray = endList.toArray(new String[0]);
			String[] postTitleArray = new String[15];
			if (exeType == typeCoupon) {
				postTitleArray = postTitleList.toArray(new String[0]);
			}
			String[] repletionArray = new String[15];
			if (exeType == typeCoupon) {
				repletionArray = repletionList.toArray(new String[0]);
			}

			if (exeType == typeCoupon) {
					couponIdArray = idArray;
					couponTitleArray = titleArray;
					couponContentArray = contentArray;
					couponUseArray = useArray;
					couponSlugArray = slugArray;
					couponImageArray = imageArray;
					couponPostDateArray = postDateArray;
					couponStartArray = startArray;
					couponEndArray = endArray;
					couponPostTitleArray = postTitleArray;
					couponRepletionArray = repletionArray;

			}else if (exeType == typeTopImage){
                imageIdArray = idArray;
                imageTitleArray = titleArray;
                imageContentArray = contentArray;
                imageSlugArray = slugArray;
                imageImageArray = imageArray;
                imagePostDateArray = postDateArray;
                imageStartArray = startArray;
                imageEndArray = endArray;
            }else if (exeType == typeCustomer){
				// An empty customer answer is replaced by one placeholder item with id 1 and fixed
				// text, so doInBackground still writes a customer row. The slug array is left as
				// is because customer rows store no slug.
				if (idArray.length == 0){
					idArray = new String[1];
					idArray[0] = "1";
					titleArray = new String[1];
					titleArray[0] = "test";
					contentArray = new String[1];
					contentArray[0] = "test";
					imageArray = new String[1];
					imageArray[0] = "test";
					postDateArray = new String[1];
					postDateArray[0] = "2015.06.11";
					startArray = new String[1];
					startArray[0] = "2015.06.11";
					endArray = new String[1];
					endArray[0] = "2015.06.11";
				}
				customerIdArray = idArray;
				customerTitleArray = titleArray;
				customerContentArray = contentArray;
				customerImageArray = imageArray;
				customerPostDateArray = postDateArray;
				customerStartArray = startArray;
				customerEndArray = endArray;
			}else{
                newsIdArray = idArray;
                newsTitleArray = titleArray;
                newsContentArray = contentArray;
                newsSlugArray = slugArray;
                newsImageArray = imageArray;
                newsPostDateArray = postDateArray;
                newsStartArray = startArray;
                newsEndArray = endArray;
            }

			return true;
		}

        /**
         * Asks for this device's stamp card, passing the stamp_table_column and stamp_table_row
         * resource values and order asc. It stores each stamp's number, row, column, flags and
         * shop number in parallel arrays. An answer without response/data returns false and leaves
         * the arrays null, while a bad item later on keeps the stamps parsed before it.
         */
        private boolean setStampArray() {
            String exeScheme = getString(R.string.http_scheme);
            String exeDomain = getString(R.string.jm_api_domain);
            String exePath = getString(R.string.jm_api_path);
            String exeShopId = getString(R.string.shop_id);
            String exeDeviceType = getString(R.string.device_type);
            String regId = getUserDeviceToken();
            String column = getString(R.string.stamp_table_column);
            String row = getString(R.string.stamp_table_row);
            String exeStamp = getString(R.string.module_stamp_table);

            Uri.Builder productBuilder = new Uri.Builder();
            productBuilder.scheme(exeScheme)
                    .authority(exeDomain)
                    .path(exePath)
                    .appendQueryParameter("shop_id", exeShopId);
                    productBuilder.appendQueryParameter("module", exeStamp);
                    productBuilder.appendQueryParameter("device_token", regId);
                    productBuilder.appendQueryParameter("device_type", exeDeviceType);
                    productBuilder.appendQueryParameter("column", column);
                    productBuilder.appendQueryParameter("row", row);
                    productBuilder.appendQueryParameter("order", "asc");

            String buildUrl = productBuilder.toString();

            // JSON取得
            String json = null;
            try {
                // URL生成
                URL url = new URL(buildUrl);
                // 接続テスト
                HttpGetObject http = new HttpGetObject(url);
                if (http.connect()) {
                    // JSON取得
                    json = http.getString();
                } else {
                    // 接続エラー（デバイストークンを含むクエリはログに出さない）
                    String errorMsg = "接続エラーURL: " + url.getProtocol() + "://" + url.getAuthority() + url.getPath();
                    Log.d("http_connection_error", errorMsg);
                }
            }
            catch (MalformedURLException e1) {
            }

            // 検索結果リスト
            ArrayList<String> stampNoList = new ArrayList<String>();
            ArrayList<String> stampRowList = new ArrayList<String>();
            ArrayList<String> stampColumnList = new ArrayList<String>();
            ArrayList<String> stampGetFlagList = new ArrayList<String>();
            ArrayList<String> stampUseFlagList = new ArrayList<String>();
            ArrayList<String> stampUseDisplayList = new ArrayList<String>();
            ArrayList<String> stampShopNoList = new ArrayList<String>();

            JSONObject[] articles = null;
            try {
                // サーバーに発行したクエリの結果が返却される
                JSONObject jsobj = new JSONObject(json);
                JSONObject startObj = jsobj.getJSONObject("response");
                JSONArray jsObjArray = startObj.getJSONArray("data");

                final int productCount = jsObjArray.length();
                articles = new JSONObject[productCount];

                // スタンプの数だけデータを取得
                for (int i = 0; i < productCount; i++) {
                    articles[i] = jsObjArray.getJSONObject(i);
                }
                // スタンプ情報を配列にセットしていく
                String stampNo  = null;
                String stampRow  = null;
                String stampColumn  = null;
                String stampGetFlag  = null;
                String stampUseFlag = null;
                String stampUseDisplay = null;
                String stampShop = null;

                // Each stamp's seven fields are decoded in turn and appended together, so whenever
                // the seven arrays are assigned below they have equal length; a decode that throws
                // leaves the method before any assignment.
                for (int i = 0; i < articles.length; i++) {
                    String decodedStampNo = null;
                    String decodedStampRow = null;
                    String decodedStampColumn = null;
                    String decodedStampGetFlag = null;
                    String decodedStampUseFlag = "";
                    String decodedStampUseDisplay = null;
                    String decodedStampShop = null;

                    stampNo = articles[i].getString("stamp_no");
                    stampRow = articles[i].getString("row");
                    stampColumn = articles[i].getString("column");
                    stampGetFlag = articles[i].getString("get_flag");
                    stampUseFlag = articles[i].getString("use_flag");
                    stampUseDisplay= articles[i].getString("use_display");
                    stampShop = articles[i].getString("shop_no");

                    try{
                        decodedStampNo = URLDecoder.decode(stampNo, "utf-8");
                        stampNoList.add(new String(decodedStampNo));

                        decodedStampRow = URLDecoder.decode(stampRow, "utf-8");
                        stampRowList.add(new String(decodedStampRow));

                        decodedStampColumn = URLDecoder.decode(stampColumn, "utf-8");
                        stampColumnList.add(new String(decodedStampColumn));

                        decodedStampGetFlag = URLDecoder.decode(stampGetFlag, "utf-8");
                        stampGetFlagList.add(new String(decodedStampGetFlag));

                        decodedStampUseFlag = URLDecoder.decode(stampUseFlag, "utf-8");
                        stampUseFlagList.add(new String(decodedStampUseFlag));

                        decodedStampUseDisplay = URLDecoder.decode(stampUseDisplay, "utf-8");
                        stampUseDisplayList.add(new String(decodedStampUseDisplay));

                        decodedStampShop = URLDecoder.decode(stampShop, "utf-8");
                        stampShopNoList.add(new String(decodedStampShop));

                    }catch(UnsupportedEncodingException e){
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                // response/dataがない（エラー応答）場合は取得失敗とする
                if (articles == null) return false;
            }

            stampNoArray = stampNoList.toArray(new String[0]);
            stampRowArray = stampRowList.toArray(new String[0]);
            stampColumnArray = stampColumnList.toArray(new String[0]);
            stampGetFlagArray = stampGetFlagList.toArray(new String[0]);
            stampUseFlagArray = stampUseFlagList.toArray(new String[0]);
            stampUseDisplayArray = stampUseDisplayList.toArray(new String[0]);
            stampShopNoArray = stampShopNoList.toArray(new String[0]);

            return true;
        }

        /**
         * Opens its own helper rather than the shared instance and reads every row of
         * tblAppManasysUser. It returns column 1 of the last row, or the initial value when there
         * is no row or any exception occurs. Both the cursor and this database are closed in
         * finally, and each fetch method calls it again.
         */
        private String getUserDeviceToken(){
            SQLiteDatabase mDb = null;
            Cursor mData = null;
            String deviceToken = "";
            try {
                SQLiteDBHelper mHelper = new SQLiteDBHelper(MainActivity.this);
                mDb = mHelper.getReadableDatabase();
                mData = mDb.query("tblAppManasysUser",
                        SQLiteDBHelper.COLUMN_LIST_USER, "", null, null, null, null);
                while (mData.moveToNext()) {
                    // Column index 1 of SQLiteDBHelper.COLUMN_LIST_USER; the loop overwrites the
                    // value on each row, so the last row returned wins.
                    deviceToken = new String(mData.getString(1));
                }
            } catch (Exception e) {
            } finally {
                if (mData != null) {
                    mData.close();
                }
                if (mDb != null) {
                    mDb.close();
                }
            }
            return deviceToken;
        }

        /**
         * Each element overwrites stampActivePoint, so the last element in data wins. With an
         * empty array, bad JSON or a missing key, the value already held is kept; that is null if
         * nothing was set before, and the stored point then stays.
         */
        private boolean setStampPoint(){
            // The query names the stamp points module plus the device token and type; data must be
            // an array of objects, each holding stamp_points.
            String exeScheme = getString(R.string.http_scheme);
            String exeDomain = getString(R.string.jm_api_domain);
            String exePath = getString(R.string.jm_api_path);
            String exeShopId = getString(R.string.shop_id);
            String exeDeviceType = getString(R.string.device_type);
            String regId = getUserDeviceToken();
            String exeStamp = getString(R.string.module_stamp_points);

            Uri.Builder productBuilder = new Uri.Builder();
            productBuilder.scheme(exeScheme)
                    .authority(exeDomain)
                    .path(exePath)
                    .appendQueryParameter("shop_id", exeShopId);
                    productBuilder.appendQueryParameter("module", exeStamp);
                    productBuilder.appendQueryParameter("device_token", regId);
                    productBuilder.appendQueryParameter("device_type", exeDeviceType);

            String buildUrl = productBuilder.toString();

            // JSON取得
            String json = null;
            try {
                // URL生成
                URL url = new URL(buildUrl);
                // 接続テスト
                HttpGetObject http = new HttpGetObject(url);
                if (http.connect()) {
                    // JSON取得
                    json = http.getString();
                } else {
                    // 接続エラー（デバイストークンを含むクエリはログに出さない）
                    String errorMsg = "接続エラーURL: " + url.getProtocol() + "://" + url.getAuthority() + url.getPath();
                    Log.d("http_connection_error", errorMsg);
                }
            }
            catch (MalformedURLException e1) {
            }

            try {
                // サーバーに発行したクエリの結果が返却される
                JSONObject jsobj = new JSONObject(json);
                JSONObject startObj = jsobj.getJSONObject("response");
                JSONArray jsObjArray = startObj.getJSONArray("data");

                final int productCount = jsObjArray.length();
                JSONObject[] articles = new JSONObject[productCount];

                for (int i = 0; i < productCount; i++) {
                    articles[i] = jsObjArray.getJSONObject(i);
                }
                // 最後の要素のポイントが有効ポイントになる
                String stampPoint  = null;

                for (int i = 0; i < articles.length; i++) {
                    String decodedStampPoint = null;

                    stampPoint = articles[i].getString("stamp_points");

                    try{
                        decodedStampPoint = URLDecoder.decode(stampPoint, "utf-8");
                        stampActivePoint = decodedStampPoint;

                    }catch(UnsupportedEncodingException e){
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
            }
            return true;
        }

        /**
         * Fetches the shop's attribute definitions; here data is an object holding attribute_list,
         * not an array as in the other fetches. Each attribute adds one entry to the attribute
         * arrays and one entry per option to the option arrays. For example, two attributes with
         * three and zero options give two attribute rows and three option rows.
         */
        private boolean setAttributeInfo(){
            String exeScheme = getString(R.string.http_scheme);
            String exeDomain = getString(R.string.jm_api_domain);
            String exePath = getString(R.string.jm_api_path);
            String exeShopId = getString(R.string.shop_id);
            String exemodule = getString(R.string.module_shop_attribute_info);

            Uri.Builder productBuilder = new Uri.Builder();
            productBuilder.scheme(exeScheme)
                    .authority(exeDomain)
                    .path(exePath)
                    .appendQueryParameter("shop_id", exeShopId)
                    .appendQueryParameter("module", exemodule);

            String buildUrl = productBuilder.toString();

            String json = null;
            try {
                URL url = new URL(buildUrl);
                HttpGetObject http = new HttpGetObject(url);
                if (http.connect()) {
                    json = http.getString();
                } else {
                    // The full URL is logged here; its query holds only shop_id and module.
                    String errorMsg = "接続エラーURL: " + url;
                    Log.d("http_connection_error", errorMsg);
                }
            }
            catch (MalformedURLException e1) {
            }

            // 検索結果リスト
            ArrayList<String> AttributeBaseIdList = new ArrayList<String>();
            ArrayList<String> AttributeTypeList = new ArrayList<String>();
            ArrayList<String> AttributeKeyList = new ArrayList<String>();
            ArrayList<String> AttributeNameList = new ArrayList<String>();
            ArrayList<String> allOptionNameList = new ArrayList<String>();
            ArrayList<String> OptionKeyList = new ArrayList<String>();
            ArrayList<String> OptionValueList = new ArrayList<String>();
            JSONObject[] attribute = null;
            try {
                JSONObject jsobj = new JSONObject(json);
                JSONObject startObj = jsobj.getJSONObject("response");
                JSONObject dataObject = startObj.getJSONObject("data");
                JSONArray attributeArray = dataObject.getJSONArray("attribute_list");

                final int attributeCount = attributeArray.length();
                attribute = new JSONObject[attributeCount];
                for (int i = 0; i < attributeCount; i++){
                    attribute[i] = attributeArray.getJSONObject(i);
                }
                String AttributeBaseId = null;
                String AttributeType = null;
                String AttributeKey = null;
                String AttributeName = null;
                String OptionName = null;
                String OptionKey = null;
                String OptionValue = null;

                for (int i = 0; i < attribute.length; i++) {

                    String decodedAttributeBaseId = null;
                    String decodedAttributeType = null;
                    String decodedAttributeKey = null;
                    String decodedAttributeName = null;
                    String decodedOptionName = null;
                    String decodedOptionKey = null;
                    String decodedOptionValue = null;

                    AttributeBaseId = attribute[i].getString("attribute_base_id");
                    AttributeName = attribute[i].getString("attribute_name");
                    AttributeKey = attribute[i].getString("attribute_key");
                    AttributeType = attribute[i].getString("attribute_type");
                    // attribute_select_option is required on every attribute: an attribute without
                    // it throws JSONException and ends the parse, keeping only the attributes
                    // already finished.
                    JSONArray optionArray = attribute[i].getJSONArray("attribute_select_option");

                    final int optionCount = optionArray.length();
                    JSONObject[] option = new JSONObject[optionCount];
                    for (int j = 0; j < optionCount; j++) {
                        option[j] = optionArray.getJSONObject(j);
                    }


                    // Options are appended before the attribute's own fields, so a failure partway
                    // through one attribute's options can keep some of its options while that
                    // attribute itself is not stored.
                    for (int j = 0; j < option.length; j++){
                        OptionName = option[j].getString("option_name");
                        OptionKey = option[j].getString("attribute_key");
                        OptionValue = option[j].getString("option_value");

                        try {
                            decodedOptionName = URLDecoder.decode(OptionName, "utf-8");
                            allOptionNameList.add(new String(decodedOptionName));

                            decodedOptionKey = URLDecoder.decode(OptionKey, "utf-8");
                            OptionKeyList.add(new String(decodedOptionKey));

                            decodedOptionValue = URLDecoder.decode(OptionValue, "utf-8");
                            OptionValueList.add(new String(decodedOptionValue));

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        decodedAttributeBaseId = URLDecoder.decode(AttributeBaseId, "utf-8");
                        AttributeBaseIdList.add(new String(decodedAttributeBaseId));

                        decodedAttributeType = URLDecoder.decode(AttributeType, "utf-8");
                        AttributeTypeList.add(new String(decodedAttributeType));

                        decodedAttributeKey = URLDecoder.decode(AttributeKey, "utf-8");
                        AttributeKeyList.add(new String(decodedAttributeKey));

                        decodedAttributeName = URLDecoder.decode(AttributeName, "utf-8");
                        AttributeNameList.add(new String(decodedAttributeName));

                    }catch(UnsupportedEncodingException e){
                        e.printStackTrace();
                    }
                }

            }catch(JSONException e) {
                // response/dataがない（エラー応答）場合は取得失敗とする
                if (attribute == null) return false;

            }
            AttributeBaseIdArray = AttributeBaseIdList.toArray(new String[0]);
            AttributeTypeArray = AttributeTypeList.toArray(new String[0]);
            AttributeKeyArray = AttributeKeyList.toArray(new String[0]);
            AttributeNameArray = AttributeNameList.toArray(new String[0]);
            OptionKeyArray = OptionKeyList.toArray(new String[0]);
            OptionValueArray = OptionValueList.toArray(new String[0]);
            OptionNameArray = allOptionNameList.toArray(new String[0]);

            return true;
        }

        /**
         * Fetches this device's customer record and flattens it into key/value rows. First come
         * the name and the sex, built with fixed keys, display names and types, then one row per
         * attribute_list entry with its decoded key, name, type and value.
         */
        private boolean setCustomerInfo(){
            String exeScheme = getString(R.string.http_scheme);
            String exeDomain = getString(R.string.jm_api_domain);
            String exePath = getString(R.string.jm_api_path);
            String exeShopId = getString(R.string.shop_id);
            String exeDeviceType = getString(R.string.device_type);
            String regId = getUserDeviceToken();
            String exeModule = getString(R.string.module_customer_info);

            Uri.Builder productBuilder = new Uri.Builder();
            productBuilder.scheme(exeScheme)
                    .authority(exeDomain)
                    .path(exePath)
                    .appendQueryParameter("shop_id", exeShopId);
                    productBuilder.appendQueryParameter("module", exeModule);
                    productBuilder.appendQueryParameter("device_token", regId);
                    productBuilder.appendQueryParameter("device_type", exeDeviceType);

            String buildUrl = productBuilder.toString();

            String json = null;
            try {
                URL url = new URL(buildUrl);
                HttpGetObject http = new HttpGetObject(url);
                if (http.connect()) {
                    json = http.getString();
                } else {
                    // デバイストークンを含むクエリはログに出さない
                    String errorMsg = "接続エラーURL: " + url.getProtocol() + "://" + url.getAuthority() + url.getPath();
                    Log.d("http_connection_error", errorMsg);
                }
            }
            catch (MalformedURLException e1) {
            }

            ArrayList<String> AttributeBaseIdList = new ArrayList<String>();
            ArrayList<String> AttributeTypeList = new ArrayList<String>();
            ArrayList<String> AttributeKeyList = new ArrayList<String>();
            ArrayList<String> AttributeNameList = new ArrayList<String>();
            ArrayList<String> CustomerValueList = new ArrayList<String>();
            JSONArray jsObjArray = null;
            try {
                // A missing response or data leaves jsObjArray null and returns false. Once data
                // is found, a later JSONException keeps the rows already collected, e.g. a missing
                // attribute_list still yields the name and sex rows.
                JSONObject jsonInfo = new JSONObject(json);
                JSONObject startObj = jsonInfo.getJSONObject("response");
                jsObjArray = startObj.getJSONArray("data");

                // 先頭の会員情報のみを使う
                JSONObject arriveInfo = jsObjArray.getJSONObject(0);

                String CustomerName = null;
                String Sex = null;
                String AttributeBaseId = null;
                String AttributeType = null;
                String AttributeKey = null;
                String AttributeName = null;
                String AttributeValue = null;

                CustomerName = arriveInfo.getString("customer_name");
                Sex = arriveInfo.getString("sex");

                String decodedCustomerName = null;
                String decodedSex = null;
                try {
                    decodedCustomerName = URLDecoder.decode(CustomerName, "utf-8");

                    // Name and sex are stored as attribute types 0 and 1 under the keys
                    // customer_name and sex, with display names given in code.
                    AttributeBaseIdList.add(new String());
                    AttributeTypeList.add(new String("0"));
                    AttributeKeyList.add(new String("customer_name"));
                    AttributeNameList.add(new String("お名前"));
                    CustomerValueList.add(new String(decodedCustomerName));

                    decodedSex = URLDecoder.decode(Sex, "utf-8");

                    AttributeBaseIdList.add(new String());
                    AttributeTypeList.add(new String("1"));
                    AttributeKeyList.add(new String("sex"));
                    AttributeNameList.add(new String("性別"));
                    CustomerValueList.add(new String(decodedSex));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONArray attributeArray = arriveInfo.getJSONArray("attribute_list");

                final int attributeCount = attributeArray.length();
                JSONObject[] attribute = new JSONObject[attributeCount];
                for (int j = 0; j < attributeCount; j++) {
                    attribute[j] = attributeArray.getJSONObject(j);
                }

                for (int k = 0; k < attribute.length; k++){
                    String decodedAttributeBaseId = null;
                    String decodedAttributeType = null;
                    String decodedAttributeKey = null;
                    String decodedAttributeName = null;
                    String decodedAttributeValue = null;

                    AttributeBaseId = attribute[k].getString("attribute_base_id");
                    AttributeName = attribute[k].getString("attribute_name");
                    AttributeKey = attribute[k].getString("attribute_key");
                    AttributeType = attribute[k].getString("attribute_type");
                    AttributeValue = attribute[k].getString("attribute_value");

                    try {
                        decodedAttributeBaseId = URLDecoder.decode(AttributeBaseId, "utf-8");
                        AttributeBaseIdList.add(new String(decodedAttributeBaseId));

                        decodedAttributeType = URLDecoder.decode(AttributeType, "utf-8");
                        AttributeTypeList.add(new String(decodedAttributeType));

                        decodedAttributeKey = URLDecoder.decode(AttributeKey, "utf-8");
                        AttributeKeyList.add(new String(decodedAttributeKey));

                        decodedAttributeName = URLDecoder.decode(AttributeName, "utf-8");
                        AttributeNameList.add(new String(decodedAttributeName));

                        decodedAttributeValue = URLDecoder.decode(AttributeValue, "utf-8");
                        CustomerValueList.add(new String(decodedAttributeValue));

                    }catch(UnsupportedEncodingException e){
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                // response/dataがない（エラー応答）場合は取得失敗とする
                if (jsObjArray == null) return false;
            }

            customerAttributeValueArray = CustomerValueList.toArray(new String[0]);
            customerAttributeTypeArray = AttributeTypeList.toArray(new String[0]);
            customerAttributeKeyArray = AttributeKeyList.toArray(new String[0]);
            customerAttributeNameArray = AttributeNameList.toArray(new String[0]);

            return true;
        }

        /**
         * Runs on the UI thread after the background work, whatever its outcome. With
         * request_permission_enable equal to 0 it starts the next screen directly; otherwise it
         * goes through RequestPermission, which may wait for the user's answer. The next screen is
         * CustomerAttributeActivity on first run or when isSet is false. HomeTopActivity opens
         * only when isFirst is false and isSet is true.
         */
        @Override
        protected void onPostExecute(String result) {


            animator.end();
            String exeRequestPermission = getString(R.string.request_permission_enable);
            if (exeRequestPermission.equals("0")) {
                if (checkPref.getBoolean("isFirst", true)) {
                    Intent intent = new Intent(mainActivity, CustomerAttributeActivity.class);
                    // 「明示的インテント」でのActivity起動
                    mainActivity.startActivity(intent);
                    // 現在のActivityを終了します
                    mainActivity.finish();
                } else {
                    if (checkPref.getBoolean("isSet", false)) {

                        Intent intent = new Intent(mainActivity, HomeTopActivity.class);
                        mainActivity.startActivity(intent);
                        mainActivity.finish();
                    } else {
                        Intent intent = new Intent(mainActivity, CustomerAttributeActivity.class);
                        mainActivity.startActivity(intent);
                        mainActivity.finish();
                    }
                }
            } else {
                if (checkPref.getBoolean("isFirst", true)) {
                    mainActivity.RequestPermission("Customer");
                } else {
                    if (checkPref.getBoolean("isSet", false)) {
                        mainActivity.RequestPermission("Home");
                    } else {
                        mainActivity.RequestPermission("Customer");
                    }
                }
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so no next screen is
         * started and the activity stays on the loading view.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            animator.end();
        }
    }

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * learn which screen to open after the user answers.
     */
    public final int PERMISSION_REQUEST_HOME = 20;
    public final int PERMISSION_REQUEST_CUSTOMER = 30;

    /**
     * checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the two
     * results sum to 0 only when both storage write and camera are granted; e.g. 0 + -1 = -1 leads
     * to a request. When both are already held, the screen opens at once: Customer opens
     * CustomerAttributeActivity, and any other key opens HomeTopActivity.
     */
    private void RequestPermission(String locationKey){
        if((ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) + (ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.CAMERA)) != PackageManager.PERMISSION_GRANTED ){
            if (locationKey.equals("Customer")) {
                // Both permissions are requested together even when one is already held; the
                // request code records which screen follows.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_CUSTOMER);
            }else{
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_HOME);
            }

        }else{
            if (locationKey.equals("Customer")) {
                Intent intent = new Intent(MainActivity.this, CustomerAttributeActivity.class);
                // 「明示的インテント」でのActivity起動
                MainActivity.this.startActivity(intent);
                // 現在のActivityを終了します
                MainActivity.this.finish();
            }else {
                Intent intent = new Intent(MainActivity.this, HomeTopActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
            }
        }
    }

    /**
     * Grant results use the same 0 and -1 values, so the sum test again needs both permissions
     * granted; e.g. [0, -1] gives -1 and shows the reminder toast. An empty result array also
     * takes the else branch. Either way the screen chosen by the request code opens, so a refusal
     * only adds the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case PERMISSION_REQUEST_HOME:
                if (grantResults.length > 0 && (grantResults[0]+grantResults[1])==PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent(MainActivity.this, HomeTopActivity.class);
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.finish();
                }else{
                    Toast.makeText(MainActivity.this, getString(R.string.enable_permission_msg), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(MainActivity.this, HomeTopActivity.class);
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.finish();
                }
                break;
            case PERMISSION_REQUEST_CUSTOMER:
                if (grantResults.length > 0 && (grantResults[0]+grantResults[1])==PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent(MainActivity.this, CustomerAttributeActivity.class);
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.finish();
                }else{
                    Toast.makeText(MainActivity.this, getString(R.string.enable_permission_msg), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(MainActivity.this, CustomerAttributeActivity.class);
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.finish();
                }
                break;

        }
    }

    /**
     * Created in onCreate on the UI thread and read by setRegisterId on the background thread,
     * which creates one only if this is still null.
     */
    private GoogleCloudMessaging gcm;

    /**
     * Checks connectivity first. No active network, or one that is not connected, shows the
     * no-network message and finishes, with ! and !! telling the two cases apart. Only when
     * connected does it set context and gcm, create the default notification channel on Android O
     * and later, add the launcher shortcut on first run and start getArticle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        // Assigned before the network check, so it is set on every path; the task reads it only in
        // onPostExecute.
        checkPref = getSharedPreferences("check_flag", Context.MODE_PRIVATE);
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		final String noConnectMessage = getString(R.string.no_network_message);
		//ネットワークが接続されていない場合
		if (ni == null) {
			Toast.makeText(this, noConnectMessage + "!", Toast.LENGTH_LONG).show();
			finish();
		} else {
            //ネットワークが接続されている場合
            if (ni.isConnected()) {
                context = getApplicationContext();
                gcm = GoogleCloudMessaging.getInstance(this);
                //android.os.Build.VERSION_CODES.O以上はNotificationChannelの設定が必要
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                    // Creating a channel whose id already exists does not add a second one, so
                    // this runs on every connected launch without piling up channels.
                    NotificationChannel channel_default = new NotificationChannel(getString(R.string.channel_id_default), getString(R.string.channel_name_default), NotificationManager.IMPORTANCE_DEFAULT);
                    channel_default.enableLights(true);
                    channel_default.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(channel_default);
                }
                // 初回起動時のみホーム画面にショートカットを作る
                if (checkPref.getBoolean("isFirst", true)) {
                    makeShortCut();
                }
                // AsyncTask開始
                try {
                    // Any exception from creating or starting the task shows the generic error
                    // message and closes this screen instead.
                    new getArticle(this).execute();
                } catch (Exception e) {
                    final String errorMessage = getString(R.string.error_message);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            else
            {
                Toast.makeText(this, noConnectMessage + "!!", Toast.LENGTH_LONG).show();
                finish();
            }
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown at all, so the main menu
        // inflated above never appears.
        super.onPrepareOptionsMenu(menu);
        //メニューアイテム非表示
        return false;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}


    /**
     * Writes the bitmap as a PNG to the app's private files directory, overwriting any file with
     * the same name, and returns the result of compress. The caller's bitmap is left alone; only
     * the ARGB_8888 copy is recycled. PNG is lossless, so the quality 100 is ignored. An
     * IOException from opening the file reaches the caller, and errors on close are dropped. A
     * null bitmap (a download that did not decode as an image) is not saved, any file already
     * there is kept, and false is returned.
     */
    public static final boolean saveImgLocalStorage(String filename, Bitmap bitmap, Context context) throws IOException {
        BufferedOutputStream bos = null;
        Bitmap tmpBitmap = null;
        // 画像として読めなかった場合は保存しない
        if (bitmap == null) return false;
        try {
            // アプリ領域に保存(getFilesDir()にファイル指定)
            bos = new BufferedOutputStream(context.openFileOutput(filename, Activity.MODE_PRIVATE));
            tmpBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            return tmpBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

        } finally {
            if (tmpBitmap != null) {
                tmpBitmap.recycle();
                tmpBitmap = null;
            }
            // close flushes the buffered PNG bytes into the file, so the file is complete only
            // after this step.
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add a home screen icon named
     * by app_name_short, using the launcher mipmap, that reopens this activity. The extra
     * duplicate set to false asks for no second copy. Whether the icon appears depends on the
     * launcher handling that broadcast.
     */
    private void makeShortCut() {
        // ショートカットを作成するActivityを指定
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        shortcutIntent.setClassName(this, MainActivity.class.getName());

        // ショートカットを登録
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getResources().getString(R.string.app_name_short));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        this, R.mipmap.ic_launcher));
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra("duplicate", false);
        sendBroadcast(intent);
    }
}
