/*
 * Scans QR codes with the camera and, when one matches the stamp-card string, registers a stamp
 * through a web API and refreshes the locally stored stamps and points. Each onResume builds a
 * BarcodeDetector and a CameraSource tied to the SurfaceView, and onPause releases them. Detected
 * frames reach receiveDetections, which matches the first code against the base string or a
 * numbered form, checks connectivity and starts executePutStamp. That task calls the stamp API,
 * and only on status "ok" does it fetch the stamp list and points and replace the rows in two
 * SQLite tables; onPostExecute then reports the result. putStampRunning is shared by the detector
 * thread and the task, so a new request cannot start while one is running. The activity finishes
 * after a mismatched code, a network problem or a completed request.
 */
package com.cyteto.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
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
 * スタンプカード獲得アクティビティ
 */
public class StampPutActivity extends AppBaseActivity {

    private static final String TAG = "ZXingTest";
    private SurfaceView mSurfaceView;
    private AlertDialog mDialog;
    /**
     * Static, so it is shared by every instance of this activity; while it is non-null, the
     * mismatch and result messages in this class are not shown again.
     */
    private static Toast mToast;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    /**
     * Upper bound of the numeric suffix tried in receiveDetections: codes ending in _1 through _50
     * are accepted, and a suffix of 51 or more is treated as a mismatch.
     */
    private static final int STAMP_QR_MAX = 50; // スタンプカードのQRコードMAX値
    /**
     * Last scanned QR text, written on the detector thread in receiveDetections and passed to each
     * executePutStamp at construction.
     */
    private String stringBarCode = "";
    /**
     * Sent as stamp_cnt by putStamp; set to the matched suffix in receiveDetections, and left at
     * its current value when the bare base string is scanned.
     */
    private int read_stamp_cnt = 0;
    // スタンプ獲得処理中フラグ（処理中に読み取ったQRコードは無視する）
    private volatile boolean putStampRunning = false;
    // SurfaceViewに紐付けたコールバック（onPauseで外す）
    private SurfaceHolder.Callback surfaceCallback;

    /**
     * Request code passed with the camera permission request made in surfaceCreated.
     */
    public final int REQUEST_CAMERA_PERMISSION = 20;

    /**
     * 画面起動時処理
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stamp_put);

        // Default count, used when the scanned code is the base string with no numeric suffix.
        read_stamp_cnt = 1;

        // ヘッダーの設定
        topicsInfoSetting();

        // mToast may still hold a toast from an earlier instance because it is static; clearing it
        // lets this instance show its first message.
        mToast = null;

        // サーフェスの設定
        mSurfaceView = (SurfaceView) findViewById(R.id.preview_view);

        // ダイアログの設定
        mDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setPositiveButton("Yes", null)
                .create();

        // フッターのスタンプボタンを選択状態にする
        ImageButton imageButton = (ImageButton) findViewById(R.id.footer_btn_stamp);
        imageButton.setImageResource(R.drawable.footer_btn_stamp_on);
    }

    /**
     * 画面再表示時処理
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // ヘッダーの表示情報を再読み込み
        topicsInfoSetting();
    }

    /**
     * 画面表示時処理
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Builds a new detector, camera source and surface callback on every resume; onPause
        // releases the camera and removes the callback, so the two methods must stay paired.
        initialiseCameraAndDetector();

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals GRANTED only when
        // both storage and camera permissions are granted; if either is denied the activity
        // closes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    /**
     * オプションメニューの表示処理
     * アプリ画面ではオプションメニューの表示は行わないようにする
     *
     * @param menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return false;
    }

    /**
     * カメラの設定
     */
    private void initialiseCameraAndDetector() {

        // QRコードをセット
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // ディスプレイのサイズを調べる
        DisplayMetrics metrics = new DisplayMetrics();
        Display d = getWindowManager().getDefaultDisplay();
        d.getMetrics(metrics);

        // サイズ取得
        final int height = metrics.heightPixels;
        final int width = metrics.widthPixels;

        // CameraSourceのセット
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(height, width)
                .setAutoFocusEnabled(true) // オートフォーカス：ON
                .build();


        // SurfaceViewにカメラを紐付け
        mSurfaceView.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback() {

            // The camera is started here because CameraSource.start needs the holder's surface to
            // exist; without camera permission a request is made instead and no scanning starts in
            // this pass.
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (ActivityCompat.checkSelfPermission(StampPutActivity.this, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        // If start throws IOException, the trace is only printed and no frames
                        // reach the detector.
                        cameraSource.start(mSurfaceView.getHolder());
                    } else {    // アプリがカメラを使う許可を取っていない場合の処理
                        ActivityCompat.requestPermissions(StampPutActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_CAMERA_PERMISSION);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops frame delivery when the surface goes away; the source itself is released
                // separately in onPause.
                cameraSource.stop();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        });

        // コードを検出するためのDetectorのセット
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            // Called by the detector for processed camera frames on its own processing thread
            // rather than the main thread, which is why every UI step below is posted to the
            // main-looper Handler.
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                // Frames with no QR code are ignored, and scanning continues. While a stamp request
                // runs every frame is ignored, so one scan adds its stamps once and the count read
                // by the request is not changed by a later frame.
                if (barcodes.size() != 0 && !putStampRunning) {
                    // QRコードを読み取れたら

                    stringBarCode = barcodes.valueAt(0).displayValue;

                    // スタンプカードのQRコードストリングをセット
                    String stampQrString = getString(R.string.stamp_qr_string);

                    // 非同期のためmainLooper
                    final Handler h = new Handler(getMainLooper());

                    // 連番をチェック
                    for (int i = 1; i <= STAMP_QR_MAX; i++) {
                        // Tries base_1 through base_50 in order. For a scan of base_7 the loop
                        // stops at i = 7, extends stampQrString to base_7 so the equality test
                        // below passes, and sets read_stamp_cnt to 7. A bare base string matches
                        // none of these and keeps the previous count.
                        if (stringBarCode.equals(stampQrString + "_" + i)) {
                            stampQrString += "_" + i;
                            read_stamp_cnt = i;
                            break;
                        }
                    }

                    // True for the base string or any accepted numbered form; any other text,
                    // including base_51, goes to the mismatch branch. Only the first detected
                    // code, valueAt(0), is compared.
                    if (stringBarCode.equals(stampQrString)) {
                        // 読み取ったQRコードがスタンプカードのQRコードと一致した場合

                        // ネットワーク接続状態をチェック
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        // A null active network means no network at all; isConnected below then
                        // separates a network that exists but is not connected.
                        NetworkInfo ni = cm.getActiveNetworkInfo();
                        if (ni == null) {
                            h.post(new Runnable() {
                                public void run() {
                                    // ネットワークが接続されていない場合

                                    // エラーメッセージを表示
                                    String msg = getString(R.string.no_network_message);
                                    Toast.makeText(StampPutActivity.this, msg + "!", Toast.LENGTH_LONG).show();
                                }
                            });

                            // finish is called here on the detector thread without waiting for the
                            // posted toast to run.
                            finish();
                        } else if (ni.isConnected()) {
                            // ネットワークが接続されている場合

                            try {
                                // Looper.prepare throws if the thread already has a Looper, so it
                                // is called only when myLooper returns null.
                                if(Looper.myLooper() == null){
                                    Looper.prepare();
                                }

                                // スタンプを非同期処理で獲得
                                putStampRunning = true;
                                // The flag is set before execute, so frames arriving while the
                                // task starts are already ignored; onPostExecute and onCancelled
                                // clear it. The task reads read_stamp_cnt later, in putStamp.
                                new executePutStamp(stringBarCode).execute();


                            } catch (Exception e) {
                                // Any exception while starting the task ends with the generic
                                // error message and the screen closing.
                                h.post(new Runnable() {
                                    public void run() {
                                        // APIエラーの場合

                                        // アプリエラーメッセージを表示
                                        String msg = getString(R.string.error_message);
                                        Toast.makeText(StampPutActivity.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });

                                finish();
                            }
                        } else {
                            // A network that is known but not connected is handled the same way as
                            // no network.
                            h.post(new Runnable() {
                                public void run() {
                                    // ネットワークが接続されていない場合

                                    // エラーメッセージを表示
                                    String msg = getString(R.string.no_network_message) + "!";
                                    Toast.makeText(StampPutActivity.this, msg, Toast.LENGTH_LONG).show();
                                }
                            });

                            finish();
                        }


                    } else {
                        // 読み取ったQRコードがスタンプカードのQRコードと一致しない場合

                        if (null == mToast) {

                            // エラーメッセージを表示
                            // 非同期のためmainLooper
                            h.post(new Runnable() {
                                // The toast is stored in the static mToast, so later mismatches
                                // show no further message until onCreate clears it again.
                                public void run() {
                                    String msg = getString(R.string.stamp_put_qr);
                                    mToast = Toast.makeText(StampPutActivity.this, msg, Toast.LENGTH_LONG);
                                    mToast.show();
                                }
                            });

                            // The activity finishes on any mismatch, whether or not the message is
                            // shown, so a wrong code ends scanning instead of retrying.
                            finish();

                        } else {

                            finish();

                        }
                    }

                }
            }

            // Left empty; the camera source is released in onPause.
            @Override
            public void release() {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Release is needed here because onResume creates a fresh CameraSource on every resume and
        // does not reuse the old one. Its surface callback goes too; onResume adds a new one.
        cameraSource.release();
        // If it stayed, each resume would add one more callback, and every one of them would start
        // and stop the current cameraSource field.
        mSurfaceView.getHolder().removeCallback(surfaceCallback);
    }

    /**
     * スタンプを非同期処理で獲得するクラス
     */
    public class executePutStamp extends AsyncTask<String, Void, String> {

        // UIスレッドで処理を行うため
        public Handler h = new Handler(getMainLooper());

        // 進捗ダイアログ
        public ProgressDialog m_ProgressDialog;

        private String errorMessage = "";

        private String stringBarCodeStr = "";
        /**
         * Set from response.status by putStamp. It stays empty when the call or parsing fails, and
         * only the exact value "ok" lets doInBackground fetch and save data and onPostExecute
         * report success.
         */
        private String stampStatus = "";
        /**
         * First of six parallel arrays filled together by setStampArray, one entry per stamp in
         * API order; doInBackground indexes all six with the same i, so they must keep equal
         * lengths. They stay null when the list could not be fetched.
         */
        private String[] stampNoArray;
        private String[] stampRowArray;
        private String[] stampColumnArray;
        private String[] stampGetFlagArray;
        private String[] stampUseFlagArray;
        private String[] stampUseDisplayArray;

        /**
         * Stays null when the point API returns no usable data, and tblAppManasysStampPoint then
         * keeps its stored value.
         */
        private String stampActivePoint = null;

        /**
         * コンストラクタ
         *
         * @param barCode
         */
        public executePutStamp(String barCode) {
            this.stringBarCodeStr = barCode;
        }

        /**
         * 事前準備処理
         */
        @Override
        protected void onPreExecute() {
            // 進捗ダイアログ表示

            // Handlerを使用してUIスレッドに処理を依頼する
            h.post(new Runnable() {
                public void run() {
                    // The dialog is created in a posted task, so m_ProgressDialog is null until
                    // that task runs; both dismiss steps check for null before using it.
                    m_ProgressDialog = new ProgressDialog(StampPutActivity.this);
                    String msg = getString(R.string.loading_message);
                    m_ProgressDialog.setMessage(msg);
                    m_ProgressDialog.show();
                }
            });
        }

        /**
         * 非同期処理
         *
         * @param   params 未使用
         * @return  null
         */
        @Override
        protected String doInBackground(String... params) {

            // スタンプ獲得APIを実行
            putStamp();

            // stampStatus is the only gate: on any other value, including the empty one left by a
            // failed call, nothing is fetched and no local table is written.
            if ("ok".equals(stampStatus)) {
                // API実行成功の場合、

                // スタンプカードデータを取得
                setStampArray();

                // 獲得ポイントを取得
                setStampPoint();

                // SQLiteDBに保存
                // インスタンスを取得
                SQLiteDatabase db = SQLiteDBHelper.getInstance(StampPutActivity.this)
                        .getWritableDatabase();

                // 現在日時を取得
                Date date = new Date();
                // One timestamp is used as register_date for every row written in this run, so the
                // stamp rows and the point row share the same value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String current_datetime = sdf.format(date);

                ContentValues values;

                int i;
                // stampNoArray stays null when the stamp list could not be fetched, and the stored
                // rows are then kept.
                if (stampNoArray != null) {
                    // 一旦ローカルDBのスタンプ情報を全部削除する
                    db.delete("tblAppManasysStampTable", "", null);

                    // DBへスタンプレコードを登録
                    for (i = 0; i < stampNoArray.length; i++) {

                        // Each row combines the i-th entry of the six parallel arrays; for three
                        // stamps returned, three rows are inserted with the same register_date.
                        values = new ContentValues();
                        values.put("stamp_no", stampNoArray[i]);
                        values.put("table_row", stampRowArray[i]);
                        values.put("table_column", stampColumnArray[i]);
                        values.put("get_flag", stampGetFlagArray[i]);
                        values.put("use_flag", stampUseFlagArray[i]);
                        values.put("use_display", stampUseDisplayArray[i]);
                        values.put("register_date", current_datetime);

                        // The table was emptied just above. If the stamp list came back empty,
                        // stampNoArray has length 0 and the table stays empty.
                        db.insert("tblAppManasysStampTable", null, values);
                    }
                }

                // stampActivePoint stays null when the point could not be fetched, and the stored
                // point is then kept.
                if (stampActivePoint != null) {
                    // 一旦ローカルDBの所有スタンプポイント情報を全部削除する
                    db.delete("tblAppManasysStampPoint", "", null);

                    // Only one point row is kept: the table is emptied and a single row with the
                    // latest value is inserted.
                    ContentValues point_value = new ContentValues();
                    point_value.put("stamp_point", stampActivePoint);
                    point_value.put("register_date", current_datetime);
                    db.insert("tblAppManasysStampPoint", null, point_value);
                }
            }

            // The result is unused; onPostExecute reads stampStatus from the task's fields
            // instead.
            return null;
        }

        /**
         * スタンプ保有のAPI実行メソッド
         *
         * @return  常にtrue
         */
        private boolean putStamp() {
            // Every API call in this task uses the same scheme, domain, path, shop_id and
            // device_type resources and differs only by module and extra parameters.
            String MODULE_NAME = "stamp_depression";

            // API取得に必要なデータを取得
            String http_scheme = getString(R.string.http_scheme);
            String jm_api_domain = getString(R.string.jm_api_domain);
            String jm_api_path = getString(R.string.jm_api_path);
            String shop_id = getString(R.string.shop_id);
            String device_type = getString(R.string.device_type);

            /* SQLiteからユーザーごとデバイストークン獲得 */
            String user_device_token = getUserDeviceToken();
            // With read_stamp_cnt = 3 the query ends in module=stamp_depression, then the token
            // and device type, then stamp_cnt=3, in append order; Uri.Builder percent-encodes each
            // value.
            String stamp_cnt_str = Integer.toString(read_stamp_cnt);

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(http_scheme);
            builder.authority(jm_api_domain);
            builder.path(jm_api_path);
            builder.appendQueryParameter("shop_id", shop_id);
            builder.appendQueryParameter("module", MODULE_NAME);
            builder.appendQueryParameter("device_token", user_device_token);
            builder.appendQueryParameter("device_type", device_type);
            builder.appendQueryParameter("stamp_cnt", stamp_cnt_str);

            // URL文字列を取得しWebAPIに接続
            String urlString = builder.toString();

            String stampResult = null;
            try {
                URL url = new URL(urlString);

                // When connect returns false, stampResult stays null and stampStatus keeps its
                // empty default.
                HttpGetObject httpGet = new HttpGetObject(url);

                if (httpGet.connect()) {

                    // 取得したデータをセットする
                    stampResult = httpGet.getString();
                } else {
                    // 接続エラー

                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e1) {

            }

            // JSONとして取得したデータを解析する
            if (stampResult != null) {
                try {
                    // stampStatus is set only when the body is JSON holding a response object with
                    // a status; a JSONException at any step leaves it empty.
                    JSONObject root = new JSONObject(stampResult);
                    JSONObject response_root = root.getJSONObject("response");
                    stampStatus = response_root.getString("status");

                } catch (JSONException e) {

                }
            }

            // doInBackground ignores this value and reads stampStatus instead.
            return true;
        }

        /**
         * ローカルDB（sqlite:DBHelper）よりユーザーごとのデバイストークン取得メソッド
         * @return デバイストークン（取得できない場合は空文字）
         */
        private String getUserDeviceToken() {
            // Returned unchanged, as empty, when the user table has no rows or the query fails
            // before a row is read.
            String us_dev_tkn = "";

            //sqlite操作のためのオブジェクト
            SQLiteDatabase db = null;

            Cursor result_user = null;

            try {
                // インスタンスを取得
                db = new SQLiteDBHelper(StampPutActivity.this)
                        .getReadableDatabase();

                // ユーザー定義データベースを取得
                result_user = db.query(
                        "tblAppManasysUser",
                        SQLiteDBHelper.COLUMN_LIST_USER,
                        "",
                        null, null, null, null);

                // userテーブル間の繰り返し文
                while (result_user.moveToNext()) {
                    // With several rows the loop overwrites the token each time, so the last row's
                    // column 1 is returned.
                    us_dev_tkn = new String(result_user.getString(1)); //ローカルDBのテーブル1カラム目　デバイストークン
                }
            } catch (Exception e) {
                // 取得できた分までを返す
            } finally {
                // The nested finally closes the database even if closing the cursor throws.
                try {
                    if (result_user != null) {
                        result_user.close();
                    }

                } catch (Exception e) {
                    // クローズ失敗は無視する
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }

            return us_dev_tkn;
        }

        /**
         * スタンプ一覧のAPI実行メソッド
         *
         * @return  取得できた場合true、取得失敗時は配列を更新せずfalse
         */
        private boolean setStampArray() {
            String MODULE_NAME = "stamp_table";

            // API取得に必要なデータを取得
            String http_scheme = getString(R.string.http_scheme);
            String jm_api_domain = getString(R.string.jm_api_domain);
            String jm_api_path = getString(R.string.jm_api_path);
            String shop_id = getString(R.string.shop_id);
            String device_type = getString(R.string.device_type);
            String user_device_token = getUserDeviceToken();

            // The row and column resources are sent as query parameters together with order=asc.
            String stamp_table_column = getString(R.string.stamp_table_column);
            String stamp_table_row = getString(R.string.stamp_table_row);

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(http_scheme);
            builder.authority(jm_api_domain);
            builder.path(jm_api_path);
            builder.appendQueryParameter("shop_id", shop_id);
            builder.appendQueryParameter("module", MODULE_NAME);
            builder.appendQueryParameter("device_token", user_device_token);
            builder.appendQueryParameter("device_type", device_type);
            builder.appendQueryParameter("column", stamp_table_column);
            builder.appendQueryParameter("row", stamp_table_row);
            builder.appendQueryParameter("order", "asc");


            // URL文字列を取得しWebAPIに接続
            String urlString = builder.toString();

            String stampResult = null;
            try {
                URL url = new URL(urlString);

                HttpGetObject httpGet = new HttpGetObject(url);

                if (httpGet.connect()) {

                    // 取得したデータをセットする
                    stampResult = httpGet.getString();
                } else {
                    // 接続エラー

                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e1) {

            }

            // Values collect in lists and are copied to the fields only at the end, so a failed
            // connection, a missing response or data key, or a bad escape leaves the fields as
            // they were, which is null on the first run.
            List<String> stampNoTmp = new ArrayList<String>();
            List<String> stampRowTmp = new ArrayList<String>();
            List<String> stampColumnTmp = new ArrayList<String>();
            List<String> stampGetFlagTmp = new ArrayList<String>();
            List<String> stampUseFlagTmp = new ArrayList<String>();
            List<String> stampUseDisplayTmp = new ArrayList<String>();

            // JSONとして取得したデータを解析する
            JSONObject[] data_arr = null;
            if (stampResult != null) {
                try {
                    JSONObject root = new JSONObject(stampResult);
                    JSONObject response_root = root.getJSONObject("response");

                    JSONArray detail_root = response_root.getJSONArray("data");
                    // data_arr becomes non-null only after response.data is read as an array, and
                    // the check below uses that to tell a usable response from a failure. An empty
                    // array gives length 0 and still counts as success.
                    data_arr = new JSONObject[detail_root.length()];

                    for (int i = 0 ; i < data_arr.length ; i++) {
                        data_arr[i] = detail_root.getJSONObject(i);
                    }

                    for(int i = 0; i < data_arr.length; i++) {
                        // スタンプ情報の取得
                        String stampNo = data_arr[i].getString("stamp_no");
                        String stampRow = data_arr[i].getString("row");
                        String stampColumn = data_arr[i].getString("column");
                        String stampGet = data_arr[i].getString("get_flag");
                        String stampUse = data_arr[i].getString("use_flag");
                        String stampDisplay = data_arr[i].getString("use_display");

                        try{
                            // stampNoのデコード
                            stampNo = URLDecoder.decode(stampNo, "utf-8");
                            stampNoTmp.add(new String(stampNo));

                            // stampRowのデコード
                            stampRow = URLDecoder.decode(stampRow, "utf-8");
                            stampRowTmp.add(new String(stampRow));

                            // stampColumnのデコード
                            stampColumn = URLDecoder.decode(stampColumn, "utf-8");
                            stampColumnTmp.add(new String(stampColumn));

                            // stampGetのデコード
                            stampGet = URLDecoder.decode(stampGet,"utf-8");
                            stampGetFlagTmp.add(new String(stampGet));

                            // stampUseのデコード
                            stampUse = URLDecoder.decode(stampUse,"utf-8");
                            stampUseFlagTmp.add(new String(stampUse));

                            // stampDisplayのデコード
                            stampDisplay = URLDecoder.decode(stampDisplay,"utf-8");
                            stampUseDisplayTmp.add(new String(stampDisplay));
                        }catch (UnsupportedEncodingException e){
                            // UTF-8 is a charset every Java platform must support, so this branch
                            // does not run in practice.
                            e.printStackTrace();
                        }catch (IllegalArgumentException e){
                            // 不正な%エスケープは取得失敗とし、配列を更新しない
                            return false;
                        }
                    }

                } catch (JSONException e) {

                }
            }
            // 接続エラー、またはresponse/dataがない場合は取得失敗
            if (data_arr == null) {
                return false;
            }

            // All six arrays are replaced together from lists that grew in step, so their lengths
            // stay equal.
            stampNoArray = stampNoTmp.toArray(new String[0]);
            stampRowArray = stampRowTmp.toArray(new String[0]);
            stampColumnArray = stampColumnTmp.toArray(new String[0]);
            stampGetFlagArray = stampGetFlagTmp.toArray(new String[0]);
            stampUseFlagArray = stampUseFlagTmp.toArray(new String[0]);
            stampUseDisplayArray = stampUseDisplayTmp.toArray(new String[0]);

            return true;
        }

        /**
         * スタンプポイント 一覧のAPI実行メソッド
         *
         * @return  常にtrue
         */
        private boolean setStampPoint() {
            // Same request shape as the other calls, with module stamp_points and no extra
            // parameters.
            String MODULE_NAME = "stamp_points";

            // API取得に必要なデータを取得
            String http_scheme = getString(R.string.http_scheme);
            String jm_api_domain = getString(R.string.jm_api_domain);
            String jm_api_path = getString(R.string.jm_api_path);
            String shop_id = getString(R.string.shop_id);
            String device_type = getString(R.string.device_type);

            /* SQLiteからユーザーごとデバイストークン獲得 */
            String user_device_token = getUserDeviceToken();


            Uri.Builder builder = new Uri.Builder();
            builder.scheme(http_scheme);
            builder.authority(jm_api_domain);
            builder.path(jm_api_path);
            builder.appendQueryParameter("shop_id", shop_id);
            builder.appendQueryParameter("module", MODULE_NAME);
            builder.appendQueryParameter("device_token", user_device_token);
            builder.appendQueryParameter("device_type", device_type);

            // URL文字列を取得しWebAPIに接続
            String urlString = builder.toString();

            String stampPointResult = null;
            try {
                URL url = new URL(urlString);

                HttpGetObject httpGet = new HttpGetObject(url);

                if (httpGet.connect()) {

                    // 取得したデータをセットする
                    stampPointResult = httpGet.getString();
                } else {
                    // 接続エラー

                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e1) {

            }

            // JSONとして取得したデータを解析する
            if (stampPointResult != null) {
                try {
                    JSONObject root = new JSONObject(stampPointResult);
                    JSONObject response_root = root.getJSONObject("response");

                    JSONArray detail_root = response_root.getJSONArray("data");
                    JSONObject[] data_arr = new JSONObject[detail_root.length()];

                    for (int i = 0 ; i < data_arr.length ; i++) {
                        data_arr[i] = detail_root.getJSONObject(i);
                    }

                    // When several entries are returned, the last one's stamp_points wins. With
                    // none, stampActivePoint stays null.
                    for(int i = 0; i < data_arr.length; i++) {
                        // スタンプポイントの取得
                        String stampPoint = data_arr[i].getString("stamp_points");

                        try{
                            // stampPointのデコード
                            stampPoint = URLDecoder.decode(stampPoint, "utf-8");
                            // Assigned per entry, so a bad escape in a later entry returns false
                            // but keeps the value decoded from an earlier entry, and
                            // doInBackground still saves that value.
                            stampActivePoint = stampPoint;
                        }catch (UnsupportedEncodingException e){
                            e.printStackTrace();
                        }catch (IllegalArgumentException e){
                            // 不正な%エスケープは取得失敗とし、ポイントを更新しない
                            return false;
                        }
                    }

                } catch (JSONException e) {

                }
            }

            // doInBackground ignores this value; what counts is whether stampActivePoint is
            // non-null.
            return true;
        }


        /**
         * 非同期処理終了後の処理
         *
         * @param result
         */
        @Override
        protected void onPostExecute(final String result) {

            // onPostExecute runs on the main thread, and the flag is cleared first so it is reset
            // after every completed request.
            putStampRunning = false;

            // Handlerを使用してUIスレッドに処理を依頼する
            h.post(new Runnable() {
                public void run() {

                    // 進捗ダイアログの終了
                    if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                        // Guarded for a dialog that was never created or is already closed.
                        m_ProgressDialog.dismiss();
                    }
                }
            });

            // アクティビティ終了
            finish();

            // スタンプ取得メッセージ表示、スタンプ一覧画面へ遷移
            if ("ok".equals(stampStatus)) {
                // APIの返り値が正常の場合

                if (null == mToast) {

                    // スタンプ獲得メッセージを表示
                    String msg = getString(R.string.stamp_put_ok);
                    // Success needs both stampStatus "ok" and a null mToast; if a toast is already
                    // held, neither the message nor the move to StampTableActivity happens.
                    mToast = Toast.makeText(StampPutActivity.this, msg, Toast.LENGTH_LONG);
                    mToast.show();

                    //スタンプ一覧画面へ遷移
                    Intent intent = new Intent(StampPutActivity.this, StampTableActivity.class);
                    startActivity(intent);
                }

            } else {
                // APIの返り値が異常の場合

                if (null == mToast) {
                    // スタンプ異常獲得メッセージを表示
                    String msg = getString(R.string.stamp_put_ng);
                    // Failure covers any status other than "ok", including the empty one left by a
                    // network or parse error.
                    mToast = Toast.makeText(StampPutActivity.this, msg, Toast.LENGTH_LONG);
                    mToast.show();

                    finish();
                }
            }
        }

        /**
         * 非同期処理途中キャンセル時の処理
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the flag and closes the dialog but, unlike onPostExecute, does not finish the
            // activity, so the screen stays open.
            putStampRunning = false;

            // Handlerを使用してUIスレッドに処理を依頼する
            h.post(new Runnable() {
                public void run() {

                    // 進捗ダイアログの終了
                    if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                        m_ProgressDialog.dismiss();
                    }
                }
            });
        }
    }
}
