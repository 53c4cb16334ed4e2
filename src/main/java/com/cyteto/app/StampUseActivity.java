/*
 * Lets the user key in a whole number of stamp points on a calculator-style pad and spend them
 * through the stamp API. onCreate loads the stored point balance from SQLite and shows it. Digit
 * keys build the number in the display. The equal key checks that the number is positive and opens
 * two confirmation dialogs, then a network check, and only then starts the executePutUse
 * background task. The task reads the balance from the server and calls the consume endpoint only
 * if the balance covers the request. After a successful spend it rewrites the local stamp-table
 * and point tables, then closes the screen with a toast.
 */
package com.cyteto.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click listener for all twelve keypad buttons. onClick finds the
 * pressed key by its index in mButton, which is filled in the same order as mId.
 */
public class StampUseActivity extends AppBaseActivity implements View.OnClickListener{

    /*
	 * ボタンを格納する配列。
	 */
	ImageButton mButton[];
    /*
     * LCD表示を行う部品
     */
	TextView mTextView;
    /**
     * リソースIDを格納する配列。
     */
    int mId[] = new int[]{
        R.id.button0,R.id.button1,R.id.button2,R.id.button3,R.id.button4,
        R.id.button5,R.id.button6,R.id.button7,R.id.button8,R.id.button9,R.id.buttonEqual,R.id.buttonClear
    };
    /**
     * The KEY constants are also indices into mId and mButton. Indices 0–9 are the digit buttons,
     * and each one's index is the digit it appends. Index 10 is buttonEqual and 11 is buttonClear,
     * so reordering mId changes which button acts as which key.
     */
    private final int KEY_0 = 0;
    private final int KEY_1 = 1;
    private final int KEY_2 = 2;
    private final int KEY_3 = 3;
    private final int KEY_4 = 4;
    private final int KEY_5 = 5;
    private final int KEY_6 = 6;
    private final int KEY_7 = 7;
    private final int KEY_8 = 8;
    private final int KEY_9 = 9;
    private final int KEY_EQUAL = 10;
    private final int KEY_CLEAR = 11;

    /**
     * 一つ前の状態を保持する。
     */
    int beforeStatus = KEY_0;
    /**
     * 合計値
     */
    int total = KEY_0;
    /**
     * Equalボタン押下時の表示値
     */
	String equalValue = "0";
	/**
	 * 実際の現在のスタンプのPT数を取得
	 */
	String stampActivePoint = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setStampActivePoint must run before the label text is built at the current_point step.
		// It overwrites stampActivePoint with the stored value, which otherwise stays at its
		// initial "0".
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stamp_use);

		topicsInfoSetting();

		// Reads the last row of the local point table. If the table is empty or the query throws,
		// stampActivePoint keeps "0".
		setStampActivePoint();

		mTextView = findViewById(R.id.display);

		//第1段階：リソースIDの保存
		mButton = new ImageButton[mId.length];
		for(int i=0; i<mId.length; i++){
			// mButton[i] holds the view for mId[i], so the index found in onClick maps straight
			// back to the KEY constants.
			mButton[i] = findViewById(mId[i]);
	        //第2段階：リスナーの登録
			mButton[i].setOnClickListener(this);
		}

		// 現在のスタンプポイントを表示
		TextView cPoint = findViewById(R.id.current_point);
		// Builds the balance label from the stored value, for example "pt / 120pt" when 120 points
		// are stored.
		String dispPoint = "pt / " + stampActivePoint + "pt";
		cPoint.setTypeface(Typeface.create(Typeface.SERIF,Typeface.NORMAL));
		cPoint.setText(dispPoint);

		// ボタンの設定
		ImageButton dispBack = findViewById(R.id.display_back);
		dispBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button only closes this screen; nothing is spent.
				StampUseActivity.this.finish();
			}
		});

		// フッターメニューのボタン
		ImageButton stampBtn = findViewById(R.id.footer_btn_stamp);
		// Shows the stamp footer button in its selected state on this screen.
		stampBtn.setImageResource(R.drawable.footer_btn_stamp_on);
	}

    @Override
    protected void onRestart() {
        // On restart only the inherited topics setup runs again. The balance label is not
        // reloaded, since setStampActivePoint is called from onCreate alone.
        super.onRestart();

        topicsInfoSetting();
        
    }


	/**
	 * 電卓ボタン押下時の処理
	 */
	@Override
	public void onClick(View v) {
		// Linear search for the pressed view among the keypad buttons. The break after a match
		// ends the loop, and a view that is not one of them does nothing.
		for(int i=0; i<mId.length; i++){
			if(v.equals(mButton[i])){
                if(i == KEY_CLEAR){
                    // Resetting the display to "0" matters because digit entry treats "0" as an
                    // empty display.
                    mTextView.setText("0");
                    total = KEY_0;
                    beforeStatus = KEY_CLEAR;
                }else if(i == KEY_EQUAL){
                    //equalを押下と同時に結果をダイアログ表示
                	String currentStatus = mTextView.getText().toString();
                    // beforeStatus and total are only written by the key handlers in this class.
                    beforeStatus = KEY_EQUAL;
					// 表示がnullのチェック
					if(currentStatus != null && currentStatus.length() != 0){
                    	// 0のチェック（intに収まらない桁数の値も0と同じくエラーとする）
                        int inputPoint = KEY_0;
                        try {
                            // The display holds only digits, but a long entry overflows int and
                            // throws. Examples: "250" parses to 250 and continues; "99999999999"
                            // leaves inputPoint at 0 and gets the same rejection toast as zero.
                            inputPoint = Integer.parseInt(currentStatus);
                        } catch (NumberFormatException e) {
                        }
                        // Only a strictly positive amount reaches the dialogs; zero or an
                        // unparseable entry shows stamp_use_ng_3 and keeps the entry.
                        if(inputPoint > KEY_0){
                        	// 代入
                            equalValue = currentStatus;
                            // This parse cannot fail, because the same string already parsed at
                            // the check above. It normalises the text shown in the dialog message,
                            // for example "250" becomes the message prefix "250".
                            String showValue = String.valueOf(Integer.parseInt(equalValue));
                            // The first dialog asks the user to confirm the amount. Its OK button
                            // opens a second dialog, and its cancel button just closes it and
                            // leaves the keyed amount in place.
                            AlertDialog.Builder ad1 = new AlertDialog.Builder(StampUseActivity.this);
                            ad1.setTitle(getString(R.string.app_name));
                            ad1.setMessage(showValue+getString(R.string.dialog_message_1));
                            String okStr = getString(R.string.dialog_ok);
                            String ngStr = getString(R.string.dialog_ng);

                            // ここからスタンプを使う処理
                            ad1.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                                // The second confirmation runs only after the first dialog's OK,
                                // so the spend always takes two positive answers.
                                public void onClick(DialogInterface dialog,int which) {
                                	// 確認ダイアログ表示
                                	AlertDialog.Builder ad2 = new AlertDialog.Builder(StampUseActivity.this);
                                    ad2.setTitle(getString(R.string.app_name));
                                    ad2.setMessage(getString(R.string.dialog_message_2));
                                    String okStr = getString(R.string.dialog_ok);
                                    String ngStr = getString(R.string.dialog_ng);
                                    ad2.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int which) {
                                        	// Checks connectivity right before starting the task.
                                        	// Having no active network and having one that is not
                                        	// connected both show a toast and close the screen;
                                        	// the "!" and "!!" suffixes tell the two cases apart.
                                        	NetworkInfo info = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();  
                        					String errorTitle = getString(R.string.no_network_message);
                        					if(info ==null){  
                        						Toast.makeText(StampUseActivity.this,errorTitle + "!", Toast.LENGTH_LONG).show();
                        						StampUseActivity.this.finish();
                        					}else{  
                        						if(info.isConnected()){    
                        							try{
		                        						// Reads the field equalValue at the moment the
		                        						// second OK is tapped. The field was set just before
		                        						// the first dialog was shown, so it holds the
		                        						// confirmed amount.
		                        						String usePoint = String.valueOf(Integer.parseInt(equalValue));
		
		                        						// 非同期タスクでスタンプを使う
		                        						new executePutUse(usePoint).execute();
	                        						}catch (Exception e) {
		                        						// Any exception while parsing the amount or starting
		                        						// the task shows a generic error and closes the
		                        						// screen.
		                        						String errorMessage = getString(R.string.error_message);
	                        							Toast.makeText(StampUseActivity.this, errorMessage, Toast.LENGTH_LONG).show();
		                        				        StampUseActivity.this.finish();
	                        						}
                        						}else{
                        							Toast.makeText(StampUseActivity.this, errorTitle + "!!", Toast.LENGTH_LONG).show();
                        							StampUseActivity.this.finish();
                        						}
                        					}        
                                        }
                                    });
                                    // Cancelling the second dialog returns to the keypad with the
                                    // amount still shown.
                                    ad2.setNegativeButton(ngStr, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int which) {
                                           //何もしない
                                        }
                                    });
                                    ad2.create().show();
                                }
                            });
                            ad1.setNegativeButton(ngStr, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int which) {
                                   //何もしない
                                }
                            });
                            ad1.create().show();
					   } else {
	                    	// 0ポイントはエラーとする
	                        Toast.makeText(StampUseActivity.this, getString(R.string.stamp_use_ng_3), Toast.LENGTH_LONG).show();
					   }
                    }else{
 						// nullの場合の処理
                         Toast.makeText(StampUseActivity.this, getString(R.string.stamp_use_ng_3), Toast.LENGTH_LONG).show();
                    }
                }else if(i < KEY_EQUAL){

                    // Digit entry treats a display of "0" as empty so the first digit replaces it.
                    // Example: display "0", press 4, giving "4", then press 2, giving "42".
                    // Pressing 0 on "0" leaves "0", so no leading zeros build up. There is no
                    // length limit, so very long entries are caught only by the parse on the equal
                    // key.
                    String data = mTextView.getText().toString();
                    if(data.equals("0")){
                        data = "";
                    }
                    // Appending the int index adds its decimal digit, because the index equals the
                    // digit for keys 0–9.
                    data += i;
                    mTextView.setText(data);
                    //Serif(明朝体)に設定
                    mTextView.setTypeface(Typeface.create(Typeface.SERIF,Typeface.NORMAL));
                    beforeStatus = i;
                }
                break;
			}
		}

	}

    /**
     * スタンプを使う非同期タスク
     */
    public class executePutUse extends AsyncTask<String, Void, String>{

        /**
         * Created in onPreExecute and dismissed in onPostExecute or onCancelled, whichever ends
         * the task.
         */
        public ProgressDialog m_ProgressDialog = null;

        //パラメータ
        private String[] stampNoArray; // stamp_no
        /**
         * These six arrays run in parallel: index i across all of them describes one stamp-table
         * row. They stay null until setStampArray finishes a fetch, and a null stampNoArray tells
         * doInBackground to keep the stored rows.
         */
        private String[] stampRowArray; // row
        private String[] stampColumnArray; // column
        private String[] stampGetFlagArray; // get_flag
        private String[] stampUseFlagArray; // use_flag
        private String[] stampUseDisplayArray; // use_display
        
        /**
         * Stays "ng" unless the consume response carries a status. Both doInBackground and
         * onPostExecute treat only "ok" as success.
         */
        private String stampStatus = "ng";
        private String errorMessage = "";
        private String stampUsePoint = "0";
        /**
         * Set when the request exceeds the server balance. onPostExecute uses it to show the
         * shortage message instead of the generic failure; it can never be true together with an
         * "ok" status, since useStamp is skipped in that case.
         */
        private Boolean lackFlag = false;

        /**
         * This field hides the activity field of the same name. It holds the balance fetched from
         * the server and is what gets written to the local point table; the activity's copy is not
         * changed by the task.
         */
        private String stampActivePoint = "0";


        /**
         * stampUsePoint is the decimal text of the points to spend, for example "30". It is sent
         * as the point query parameter and compared with the server balance.
         */
        public executePutUse(String stampUsePoint){
            this.stampUsePoint = stampUsePoint;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is already
            // showing while the network calls run.
            m_ProgressDialog = new ProgressDialog(StampUseActivity.this);
			String loadingTitle = getString(R.string.loading_message);
			m_ProgressDialog.setMessage(loadingTitle);
			m_ProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
        	// First balance fetch, made before any spend. If it fails the balance stays "0", so
        	// any positive request is treated as a shortage.
        	setStampPoint();
        	Integer stampUsePoint = Integer.parseInt(this.stampUsePoint);
	        Integer stampActivePoint = Integer.parseInt(this.stampActivePoint);
	        // Example: spending 30 against a balance of 120 calls the consume endpoint; spending
	        // 150 against 120 only sets lackFlag. Equal values, such as 120 against 120, are
	        // allowed.
	        if(stampUsePoint <= stampActivePoint){
	        	// The boolean result is ignored; success is judged only by stampStatus.
	        	useStamp();
		        if("ok".equals(stampStatus)){
					// After a successful spend the table and balance are fetched again, so the
					// local copies reflect the server's state after the spend. The second
					// setStampPoint overwrites this.stampActivePoint; if that fetch fails, the
					// value from the first fetch is what gets stored.
					setStampArray();
					setStampPoint();
		            // The database here comes from SQLiteDBHelper.getInstance, while the read
		            // helpers in this class create a new SQLiteDBHelper each time.
		            SQLiteDatabase stampWriteDb = SQLiteDBHelper.getInstance(StampUseActivity.this).getWritableDatabase();
		
		            Date date = new Date();
		            // The timestamp uses the device's default time zone, in the pattern
		            // year/month/day hour:minute:second.
		            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		            String registerDate = sdf.format(date);
		
		            // The local table is replaced wholesale, and every row gets the same
		            // register_date. If the table fetch failed the arrays stay null and the stored
		            // rows are kept.
		            if (stampNoArray != null) {
		                //テーブルの内容を削除する場合は以下のようにします。
		                stampWriteDb.delete("tblAppManasysStampTable", "", null );
		                // All six arrays have the same length because setStampArray appends to
		                // every list in each iteration and assigns the arrays only after the loop.
		                // An empty server list therefore deletes the stored rows and inserts none.
		                for (int i = 0; i < stampNoArray.length; i++) {
		                    ContentValues values = new ContentValues();
		                    // DBへの登録（insertメソッドを使ってのレコードの追加)
		                    values.put("stamp_no", stampNoArray[i]);
		                    values.put("table_row", stampRowArray[i]);
		                    values.put("table_column", stampColumnArray[i]);
		                    values.put("get_flag", stampGetFlagArray[i]);
		                    values.put("use_flag", stampUseFlagArray[i]);
		                    values.put("use_display", stampUseDisplayArray[i]);
		                    values.put("register_date", registerDate);
		
		                    stampWriteDb.insert("tblAppManasysStampTable", null, values);
		                }
		            }
		            // 現在のポイント更新
		            stampWriteDb.delete("tblAppManasysStampPoint", "", null );
		            ContentValues values = new ContentValues();
		            // DBへの登録（insertメソッドを使ってのレコードの追加)
		            values.put("stamp_point", this.stampActivePoint);
		            values.put("register_date", registerDate);
		            stampWriteDb.insert("tblAppManasysStampPoint", null, values);
		
		        }
	        } else {
	        	lackFlag = true;
	        }
            // The outcome travels through stampStatus and lackFlag, not through the result value.
            return null;
        }

        /**
         * スタンプを使う
         * @return　boolean
         */
        private boolean useStamp(){
            // The request URL is built from string resources: scheme, authority and path, plus
            // query parameters. Uri.Builder encodes each parameter value.
            String schemeStr = getString(R.string.http_scheme);
            String domainStr = getString(R.string.jm_api_domain);
            String pathStr = getString(R.string.jm_api_path);
			String shop_id = getString(R.string.shop_id);
			String device_type = getString(R.string.device_type);
			String device_token = getUserDeviceToken();
            // The module resource selects the consume operation on the shared API path; the other
            // two fetch methods reuse the same path with different modules.
            String module = getString(R.string.module_stamp_consume);
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(schemeStr);
            builder.authority(domainStr);
            builder.path(pathStr);
            // パラメータ
            builder.appendQueryParameter("shop_id", shop_id);
            builder.appendQueryParameter("module", module);
            builder.appendQueryParameter("device_token", device_token);
            builder.appendQueryParameter("device_type", device_type);
            builder.appendQueryParameter("point", this.stampUsePoint);

            String apiURLString = builder.toString();

            // JSONデータを受信
            URL url = null;
            String results = null;
            // A failed connect only logs the URL and leaves results null. A malformed URL is also
            // swallowed, with the same null result.
            try {
                url = new URL(apiURLString);
                HttpGetObject http = new HttpGetObject(url);
                if( http.connect() ){
                    results = http.getString();
                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }


            JSONObject json;
            try {
                // 受信失敗時は空文字として解析エラーにする
                json = new JSONObject(results == null ? "" : results);

                JSONObject response = json.getJSONObject("response");

                // The status comes from the nested response object. Any value other than "ok", or
                // a missing key, counts as a failed spend.
                this.stampStatus = response.getString("status");
            } catch (JSONException e) {
            }

            // Returns true on every path, including failures.
            return true;
        }

        /**
         * デバイストークン取得
         * @return　String
         */
        private String getUserDeviceToken(){
            // Returns column 1 of the last row of the user table. An empty table or any exception
            // gives "". Each call opens and closes its own database connection, and each of the
            // three API methods calls it once.
            String deviceToken = "";
            SQLiteDatabase userReadDb = null;
            Cursor cursor = null;
            try {
                userReadDb = new SQLiteDBHelper(StampUseActivity.this).getReadableDatabase();
                cursor = userReadDb.query("tblAppManasysUser", SQLiteDBHelper.COLUMN_LIST_USER,"",null,null,null,null);
                while(cursor.moveToNext()) {
                    deviceToken = new String(cursor.getString(1));
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (userReadDb != null) {
                    userReadDb.close();
                }
            }
            return deviceToken;
        }

        /**
         * Fills the six parallel arrays from the stamp-table endpoint. It returns false and leaves
         * them unchanged when nothing is received, when response or data is missing, or when any
         * value has an invalid percent escape.
         */
        private boolean setStampArray(){
            String schemeStr = getString(R.string.http_scheme);
            String domainStr = getString(R.string.jm_api_domain);
            String pathStr = getString(R.string.jm_api_path);

            // パラメータ
            String shop_id = getString(R.string.shop_id);
            String device_type = getString(R.string.device_type);
            String device_token = getUserDeviceToken();
			String column = getString(R.string.stamp_table_column);
			String row = getString(R.string.stamp_table_row);
            String module = getString(R.string.module_stamp_table);

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(schemeStr);
            builder.authority(domainStr);
            builder.path(pathStr);
            builder.appendQueryParameter("shop_id", shop_id);
            builder.appendQueryParameter("module", module);
            builder.appendQueryParameter("device_token", device_token);
            builder.appendQueryParameter("device_type", device_type);
            // 引数
            builder.appendQueryParameter("column", column);
            builder.appendQueryParameter("row", row);
            // Requests the rows in ascending order, and they are stored in the order received.
            builder.appendQueryParameter("order", "asc");

            String apiURLString = builder.toString();

            // JSONデータを受信
            URL url = null;
            String results = null;
            try {
                url = new URL(apiURLString);
                HttpGetObject http = new HttpGetObject(url);
                if( http.connect() ){
                    results = http.getString();
                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }

            List<String> stampNoStringList = new ArrayList<>(); // stamp_no
            List<String> stampRowStringList = new ArrayList<>(); // row
            List<String> stampColumnStringList = new ArrayList<>(); // column
            List<String> stampGetFlagStringList = new ArrayList<>(); // get_flag
            List<String> stampUseFlagStringList = new ArrayList<>(); // use_flag
            List<String> stampUseDisplayStringList = new ArrayList<>(); // use_display

            JSONObject json;
            // Stays null until data is read. The catch below uses that to tell a failure before
            // any row from a failure while reading rows.
            JSONObject[] result_objArray = null;
            try {
                // 受信失敗時は空文字として解析エラーにする
                json = new JSONObject(results == null ? "" : results);

                JSONObject response = json.getJSONObject("response");

                JSONArray jsonArray = response.getJSONArray("data");

                int arrayCount = jsonArray.length();
                result_objArray = new JSONObject[arrayCount];
                for(int i=0; i<arrayCount; ++i){
                    result_objArray[i] = jsonArray.getJSONObject(i);
                }

                final String stamp_no = "stamp_no";
                final String rowKey = "row";
                final String columnKey = "column";
                final String get_flag = "get_flag";
                final String use_flag = "use_flag";
                final String use_display = "use_display";

                // A missing key in some element throws JSONException. Because result_objArray is
                // already set, the catch falls through and the rows before it are kept. Example:
                // if the third element lacks use_flag, only the first two rows are stored.
                for (int i=0 ; i<result_objArray.length; i++){
                    String stamp_no_row = result_objArray[i].getString(stamp_no);
                    String row_row = result_objArray[i].getString(rowKey);
                    String column_row = result_objArray[i].getString(columnKey);
                    String get_flag_row = result_objArray[i].getString(get_flag);
                    String use_flag_row = result_objArray[i].getString(use_flag);
                    String use_display_row = result_objArray[i].getString(use_display);

                    try {
                        // URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters.
                        // A malformed escape throws IllegalArgumentException, which abandons the
                        // whole fetch.
                        stamp_no_row = URLDecoder.decode(stamp_no_row,"utf-8");
                        stampNoStringList.add(new String(stamp_no_row));
                        row_row = URLDecoder.decode(row_row,"utf-8");
                        stampRowStringList.add(new String(row_row));
                        column_row = URLDecoder.decode(column_row,"utf-8");
                        stampColumnStringList.add(new String(column_row));
                        get_flag_row = URLDecoder.decode(get_flag_row,"utf-8");
                        stampGetFlagStringList.add(new String(get_flag_row));
                        use_flag_row = URLDecoder.decode(use_flag_row,"utf-8");
                        stampUseFlagStringList.add(new String(use_flag_row));
                        use_display_row = URLDecoder.decode(use_display_row,"utf-8");
                        stampUseDisplayStringList.add(new String(use_display_row));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        // 不正な%エスケープは取得失敗とし、配列を更新しない
                        return false;
                    }

                }

            } catch (JSONException e) {
                // 受信失敗、またはresponse/dataがない場合は配列を更新しない
                if (result_objArray == null) {
                    // Only a failure before any element was read leaves the arrays untouched;
                    // errors after that point fall through to the assignment.
                    return false;
                }
            }

            //スタンプテーブル
            this.stampNoArray = stampNoStringList.toArray(new String[0]);
            this.stampRowArray = stampRowStringList.toArray(new String[0]);
            this.stampColumnArray = stampColumnStringList.toArray(new String[0]);
            this.stampGetFlagArray = stampGetFlagStringList.toArray(new String[0]);
            this.stampUseFlagArray = stampUseFlagStringList.toArray(new String[0]);
            this.stampUseDisplayArray = stampUseDisplayStringList.toArray(new String[0]);

            return true;
        }

        /**
         * Reads stamp_points from each element of response.data into this.stampActivePoint; with
         * several elements the last wins, and an empty list leaves the value unchanged. JSON
         * errors are swallowed and still return true. Only a bad percent escape returns false, and
         * doInBackground ignores the return value.
         */
        private boolean setStampPoint(){
            String schemeStr = getString(R.string.http_scheme);
            String domainStr = getString(R.string.jm_api_domain);
            String pathStr = getString(R.string.jm_api_path);

            // パラメータ
            String shop_id = getString(R.string.shop_id);
            String device_type = getString(R.string.device_type);
            String device_token = getUserDeviceToken();
            String module = getString(R.string.module_stamp_points);

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(schemeStr);
            builder.authority(domainStr);
            builder.path(pathStr);
            builder.appendQueryParameter("shop_id", shop_id);
            builder.appendQueryParameter("module", module);
            builder.appendQueryParameter("device_token", device_token);
            builder.appendQueryParameter("device_type", device_type);

            String apiURLString = builder.toString();

            // JSONデータを受信
            URL url = null;
            String results = null;
            try {
                url = new URL(apiURLString);
                HttpGetObject http = new HttpGetObject(url);
                if( http.connect() ){
                    results = http.getString();
                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }
		
            JSONObject json;
            try {
                // 受信失敗時は空文字として解析エラーにする
                json = new JSONObject(results == null ? "" : results);

                JSONObject response = json.getJSONObject("response");

                JSONArray jsonArray = response.getJSONArray("data");

                int arrayCount = jsonArray.length();
                JSONObject[] result_objArray = new JSONObject[arrayCount];
                for(int i=0; i<arrayCount; ++i){
                    result_objArray[i] = jsonArray.getJSONObject(i);
                }

                final String stamp_points = "stamp_points";

                for (int i=0 ; i<result_objArray.length; i++){
                    String stampPointString_temp = result_objArray[i].getString(stamp_points);
                    try {
                    	// Assigns the task's own field, which doInBackground parses and stores;
                    	// the activity's balance is not touched.
                    	stampActivePoint = URLDecoder.decode(stampPointString_temp,"utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        // 不正な%エスケープは取得失敗とし、ポイントを更新しない
                        return false;
                    }
                }

            } catch (JSONException e) {
            }

            return true;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground returns, so dismissing the dialog here is
            // allowed.
            if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                m_ProgressDialog.dismiss();
            }
            // The screen is closed in every outcome before the toast is shown; on success
            // StampTableActivity is started from the closing activity.
            StampUseActivity.this.finish();

	        // The branches are checked in order: an "ok" status wins, then a shortage, and
	        // everything else, including network or parse failures, gets the generic failure
	        // message.
	        if("ok".equals(stampStatus)){
	            // 使用したポイントを表示
				String useOK = getString(R.string.stamp_use_ok);
				// The toast starts with the spent amount, for example "30" followed by the
				// stamp_use_ok text.
				Toast.makeText(StampUseActivity.this, stampUsePoint+useOK, Toast.LENGTH_LONG).show();
	            // スタンプテーブルに遷移
	            Intent intent= new Intent(StampUseActivity.this, StampTableActivity.class);
	            StampUseActivity.this.startActivity(intent);
	
	        } else if (this.lackFlag) {
	            // ポイント不足
				String lack = getString(R.string.stamp_use_ng_2);
				Toast.makeText(StampUseActivity.this, lack, Toast.LENGTH_LONG).show();
	        } else {
	            // スタンプの使用に失敗
				String useError = getString(R.string.stamp_use_ng_1);
				Toast.makeText(StampUseActivity.this, useError, Toast.LENGTH_LONG).show();
			}
        }

        @Override
        protected void onCancelled() {
            // When the task is cancelled, onPostExecute does not run. Only the dialog is dismissed
            // here, so the screen stays open and no toast appears.
            super.onCancelled();
            if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                m_ProgressDialog.dismiss();
            }
        }

    }
    
    /**
     * DBから現在のポイントを取得
     */
    private void setStampActivePoint() {
        // Reads column 1 of every row in the local point table, so the last row wins. If the table
        // is empty or anything throws, stampActivePoint keeps its current value. The connection
        // and cursor are closed in finally.
        SQLiteDatabase pointReadDb = null;
        Cursor pointCursor = null;
        try {
        	pointReadDb = new SQLiteDBHelper(this).getReadableDatabase();
            pointCursor = pointReadDb.query("tblAppManasysStampPoint", SQLiteDBHelper.COLUMN_LIST_STAMP_POINT,"",null,null,null,null);
            while(pointCursor.moveToNext()) {
                stampActivePoint = new String(pointCursor.getString(1));
            }
        } catch (Exception e) {
        } finally {
            if (pointCursor != null) {
            	pointCursor.close();
            }
            if (pointReadDb != null) {
            	pointReadDb.close();
            }
        }
    }

}
