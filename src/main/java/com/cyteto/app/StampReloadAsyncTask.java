/*
 * Fetches a stamp card list and a held stamp count from a web API on a worker thread, stores them
 * in local SQLite tables, and then restarts the calling activity. onPreExecute shows a progress
 * dialog. doInBackground then calls setStampArray and setStampPoint, each retried when it throws,
 * and those methods leave their results in instance fields. doInBackground copies the fields into
 * tblAppManasysStampTable and tblAppManasysStampPoint. Both fetches build their request from
 * string resources plus a device token read by getUserDeviceToken. onPostExecute or onCancelled
 * closes the dialog.
 */
package com.cyteto.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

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

// スタンプ情報取得
public class StampReloadAsyncTask extends AsyncTask<String, Void, String> {

    // 取得の最大試行回数
    private static final int RETRY_MAX = 3;
    /**
     * Holds the decoded stamp_points value; only a successful setStampPoint parse sets it.
     */
    private String stampActivePoint = null;
    private String errorMessage = "";
    /**
     * Seven parallel arrays where the same index describes one stamp; setStampArray assigns all
     * seven together from lists filled in step, so they always have equal length.
     */
    private String[] stampNoArray;
    private String[] stampRowArray;
    private String[] stampColumnArray;
    private String[] stampGetFlagArray;
    private String[] stampUseFlagArray;
    private String[] stampUseDisplayArray;
    private String[] stampShopNoArray;
    private String registerUri = "";
    /**
     * Supplies string resources, the database helper and the dialog's context, and is the activity
     * finished and relaunched when the task ends.
     */
    private Activity activity;

    /**
     * Created in onPreExecute; both onPostExecute and onCancelled check it for null before
     * dismissing it.
     */
    public ProgressDialog m_ProgressDialog;

    public StampReloadAsyncTask(Activity activity) {
        // コンテキストの取得
        this.activity = activity;
    }

    /**
     * Runs on the UI thread before doInBackground, so the dialog is visible while the network and
     * database work runs.
     */
    protected void onPreExecute() {
        // プログレスダイアログの生成
        m_ProgressDialog = new ProgressDialog(this.activity);
        // ローディングメッセージ設定
        String loadingMessage = activity.getString(R.string.loading_message);
        m_ProgressDialog.setMessage(loadingMessage);
        // ProgressDialog表示
        m_ProgressDialog.show();
    }

    /**
     * Runs off the UI thread and does all network and SQLite work; it reads no params and always
     * returns null.
     */
    @Override
    protected String doInBackground(String... params) {
        // スタンプ情報設定（例外発生時は再試行）
        Boolean retry_get_stamp_result = true;
        int retryCount = 0;
        // Repeats until setStampArray returns without throwing, at most RETRY_MAX times; the
        // flag is cleared before the call so a normal return ends the loop.
        while (retry_get_stamp_result) {
            try {
                retry_get_stamp_result = false;
                setStampArray();
            } catch (Exception e) {
                // Trace: attempt 1 throws, count 1 < 3, retry; attempt 2 throws, 2 < 3, retry;
                // attempt 3 throws, 3 < 3 is false, loop ends after three attempts. A false return
                // from setStampArray throws nothing and is not retried.
                retry_get_stamp_result = ++retryCount < RETRY_MAX;
            }
        }

        // スタンプ保有数取得（例外発生時は再試行）
        Boolean retry_get_active_point = true;
        retryCount = 0;
        // Same bounded retry as above, for the held stamp count.
        while (retry_get_active_point) {
            try {
                retry_get_active_point = false;
                setStampPoint();
            } catch (Exception e) {
                retry_get_active_point = ++retryCount < RETRY_MAX;
            }
        }

        // スタンプ情報一覧をローカルストレージに保存（上書き）
        SQLiteDatabase db = SQLiteDBHelper
                .getInstance(activity).getWritableDatabase();
        String where = "";

        // 登録日設定
        Date date = new Date();
        // Formats the current local time in 24-hour form; one value is shared by every row written
        // in this run.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String registerDate = sdf.format(date);

        // The arrays stay null when every attempt failed or the answer had no response/data, and
        // the stored rows are then kept; an empty list still leaves the stamp table emptied.
        if (stampNoArray != null) {
            // Deleting before inserting makes the table hold only this run's list, not a merge
            // with older rows.
            db.delete("tblAppManasysStampTable", where, null);

            // Bounded by stampNoArray alone, which is enough because the other six arrays have the
            // same length.
            for (int i=0; i < stampNoArray.length; i++) {
                ContentValues values = new ContentValues();
                values.put("stamp_no", stampNoArray[i]);
                values.put("table_row", stampRowArray[i]);
                values.put("table_column", stampColumnArray[i]);
                values.put("get_flag", stampGetFlagArray[i]);
                values.put("use_flag", stampUseFlagArray[i]);
                values.put("use_display", stampUseDisplayArray[i]);
                values.put("shop_no", stampShopNoArray[i]);
                values.put("register_date", registerDate);
                db.insert("tblAppManasysStampTable", null, values);
            }

            // 有効スタンプ数更新
            where = "";
            // The point table keeps only a single row, rewritten on each run; a count that could
            // not be fetched stays null and the stored row is kept.
            if (stampActivePoint != null) {
                // Nested inside the stamp list check, so a count that was fetched while the stamp
                // list failed is not written.
                db.delete("tblAppManasysStampPoint", where, null);
                ContentValues activePoint = new ContentValues();
                activePoint.put("stamp_point", stampActivePoint);
                activePoint.put("register_date", registerDate);
                db.insert("tblAppManasysStampPoint", null, activePoint);
            }
        }

        // onPostExecute receives this null and does not read it.
        return null;
    }

    /**
     * スタンプ情報一覧の取得
     * @return boolean 取得できた場合true、response/dataがない場合は配列を更新せずfalse
     **/
    private boolean setStampArray() {
        // Stays null if the URL is malformed or the connection fails; parsing then throws and the
        // caller retries.
        String resultString = null;

        // Every retry rebuilds the URL from resources and reads the device token from the database
        // again.
        String scheme = this.activity.getString(R.string.http_scheme);
        String authority = this.activity.getString(R.string.jm_api_domain);
        String path = this.activity.getString(R.string.jm_api_path);
        String shopId = this.activity.getString(R.string.shop_id);
        String deviceType = this.activity.getString(R.string.device_type);
        // Is an empty string when no user row exists, and the request is still sent with it.
        String deviceToken = getUserDeviceToken();
        String column = this.activity.getString(R.string.stamp_table_column);
        String row = this.activity.getString(R.string.stamp_table_row);
        String module = this.activity.getString(R.string.module_stamp_table);

        // Uri.Builder percent-encodes each query value, so resource text and the token can contain
        // reserved characters.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(scheme);
        uriBuilder.authority(authority);
        uriBuilder.path(path);
        uriBuilder.appendQueryParameter("shop_id", shopId);
        uriBuilder.appendQueryParameter("module", module);
        uriBuilder.appendQueryParameter("device_token", deviceToken);
        uriBuilder.appendQueryParameter("device_type", deviceType);
        uriBuilder.appendQueryParameter("column", column);
        uriBuilder.appendQueryParameter("row", row);
        uriBuilder.appendQueryParameter("order", "asc");
        String apiUrl = uriBuilder.toString();

        try {
            URL url = new URL(apiUrl);
            HttpGetObject httpGetObject = new HttpGetObject(url);

            // A false connect leaves resultString null and only logs the URL.
            if (httpGetObject.connect()) {
                resultString = httpGetObject.getString();
            } else {
                Log.d("http_connection_error", "接続エラーURL: " + url);
            }
        } catch (MalformedURLException e) {
            /** ignore **/
        }

        List<String> stamp_no_list = new ArrayList<>();
        List<String> table_row_list = new ArrayList<>();
        List<String> table_column_list = new ArrayList<>();
        List<String> get_flag_list = new ArrayList<>();
        List<String> use_flag_list = new ArrayList<>();
        List<String> use_display_list = new ArrayList<>();
        List<String> shop_no_list = new ArrayList<>();

        // Stays null until the data array has been read, so the catch below can tell a missing
        // response/data (null) from a bad element found later (non-null).
        JSONObject[] jsonObject = null;
        try {
            JSONObject rootObject = new JSONObject(resultString);
            JSONObject responseObject = rootObject.getJSONObject("response");
            JSONArray dataArray = responseObject.getJSONArray("data");

            jsonObject = new JSONObject[dataArray.length()];
            for (int i = 0; i < jsonObject.length; i++) {
                jsonObject[i] = dataArray.getJSONObject(i);
            }

            for (int i = 0; i < jsonObject.length; i++) {
                String get_stamp_no;
                String get_table_row;
                String get_table_column;
                String get_get_flag;
                String get_use_flag;
                String get_use_display;
                String get_shop_no;

                // All seven getString calls run before any list grows, so an element missing a key
                // throws before any of its values are added and the lists stay equal in length.
                String encodedStampNo = jsonObject[i].getString("stamp_no");
                String encodedTableRow = jsonObject[i].getString("row");
                String encodedTableColumn = jsonObject[i].getString("column");
                String encodedGetFlag = jsonObject[i].getString("get_flag");
                String encodedUseFlag = jsonObject[i].getString("use_flag");
                String encodedUseDisplay = jsonObject[i].getString("use_display");
                String encodedShopNo = jsonObject[i].getString("shop_no");

                try {
                    // get_stamp_no
                    get_stamp_no = URLDecoder.decode(encodedStampNo, "utf-8");
                    stamp_no_list.add(new String(get_stamp_no));
                    // get_table_row
                    get_table_row = URLDecoder.decode(encodedTableRow, "utf-8");
                    table_row_list.add(new String(get_table_row));
                    // get_table_column
                    get_table_column = URLDecoder.decode(encodedTableColumn, "utf-8");
                    table_column_list.add(new String(get_table_column));
                    // get_get_flag
                    get_get_flag = URLDecoder.decode(encodedGetFlag, "utf-8");
                    get_flag_list.add(new String(get_get_flag));
                    // get_use_flag
                    get_use_flag = URLDecoder.decode(encodedUseFlag, "utf-8");
                    use_flag_list.add(new String(get_use_flag));
                    // get_use_display
                    get_use_display = URLDecoder.decode(encodedUseDisplay, "utf-8");
                    use_display_list.add(new String(get_use_display));
                    // get_shop_no
                    get_shop_no = URLDecoder.decode(encodedShopNo, "utf-8");
                    shop_no_list.add(new String(get_shop_no));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // response/dataがない場合は取得失敗
            if (jsonObject == null) {
                // Example: data has 5 elements and index 2 lacks shop_no. jsonObject is not null,
                // so control falls through, the arrays get 2 entries each, and the method returns
                // true.
                return false;
            }
        }

        // toArray with a zero-length array returns a new array sized to the list, so an empty data
        // array gives empty, non-null arrays.
        stampNoArray = stamp_no_list.toArray(new String[0]);
        stampRowArray = table_row_list.toArray(new String[0]);
        stampColumnArray = table_column_list.toArray(new String[0]);
        stampGetFlagArray = get_flag_list.toArray(new String[0]);
        stampUseFlagArray = use_flag_list.toArray(new String[0]);
        stampUseDisplayArray = use_display_list.toArray(new String[0]);
        stampShopNoArray = shop_no_list.toArray(new String[0]);

        return true;
    }

    /**
     * ユーザ識別IDの取得
     * @return String ユーザ識別ID
     */
    private String getUserDeviceToken() {
        // Starting these at null lets the finally block close only what was actually opened.
        Cursor cursor = null;
        SQLiteDBHelper helper = null;
        SQLiteDatabase db = null;
        String result = "";

        try {
            helper = new SQLiteDBHelper(this.activity);
            db = helper.getReadableDatabase();
            String where = "";
            // No selection is given, so every user row is read.
            cursor = db.query("tblAppManasysUser", SQLiteDBHelper.COLUMN_LIST_USER,
                    where, null, null, null, null);

            while (cursor.moveToNext()) {
                // Takes the column at index 1 of the COLUMN_LIST_USER projection, and the loop
                // keeps the last row's value. If that column is null, new String throws, the catch
                // swallows it, and result keeps the earlier value.
                String tmpDeviceToken = cursor.getString(1);
                result = new String(tmpDeviceToken);
            }
        } catch(Exception e) {
            /** ignore **/
        } finally {
            if (cursor != null) cursor.close();
            // The helper is a new instance on each call, and its database is closed before
            // returning.
            if (db != null) db.close();
        }

        // Returns an empty string when the table is empty or the query fails.
        return result;
    }

    /**
     * スタンプ保有数の取得
     * @return boolean 常にtrue
     **/
    private boolean setStampPoint() {
        // As in setStampArray, a failed fetch leaves this null and parsing throws.
        String resultString = null;

        String scheme = this.activity.getString(R.string.http_scheme);
        String authority = this.activity.getString(R.string.jm_api_domain);
        String path = this.activity.getString(R.string.jm_api_path);
        String shopId = this.activity.getString(R.string.shop_id);
        String deviceType = this.activity.getString(R.string.device_type);
        String deviceToken = getUserDeviceToken();
        // Calls the same endpoint with a different module and without the column, row and order
        // parameters.
        String module = this.activity.getString(R.string.module_stamp_points);

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(scheme);
        uriBuilder.authority(authority);
        uriBuilder.path(path);
        uriBuilder.appendQueryParameter("shop_id", shopId);
        uriBuilder.appendQueryParameter("module", module);
        uriBuilder.appendQueryParameter("device_token", deviceToken);
        uriBuilder.appendQueryParameter("device_type", deviceType);
        String apiUrl = uriBuilder.toString();

        try {
            URL url = new URL(apiUrl);
            HttpGetObject httpGetObject = new HttpGetObject(url);

            if (httpGetObject.connect()) {
                resultString = httpGetObject.getString();
            } else {
                Log.d("http_connection_error", "接続エラーURL: " + url);
            }
        } catch (MalformedURLException e) {
            /** ignore **/
        }

        try {
            // A JSONException is swallowed here, so a missing response, data or stamp_points ends
            // the method normally and no retry happens. Only other exceptions reach the retry
            // loop.
            JSONObject rootObject = new JSONObject(resultString);
            JSONObject responseObject = rootObject.getJSONObject("response");
            JSONArray dataArray = responseObject.getJSONArray("data");

            JSONObject[] jsonObject = new JSONObject[dataArray.length()];
            for (int i = 0; i < jsonObject.length; i++) {
                jsonObject[i] = dataArray.getJSONObject(i);
            }

            // Only the last element's stamp_points is kept; with no elements stampActivePoint
            // keeps its current value, which starts as null.
            for (int i = 0; i < jsonObject.length; i++) {
                // An element without stamp_points throws out of the loop, and any value set from
                // earlier elements stays.
                String encodedStampPoint = jsonObject[i].getString("stamp_points");
                try {
                    // stamp_points
                    stampActivePoint = URLDecoder.decode(encodedStampPoint, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            /** ignore **/
        }

        // doInBackground never reads this value.
        return true;
    }

    /**
     * Runs on the UI thread after doInBackground completes, but not when the task was cancelled.
     */
    protected void onPostExecute(String result) {
        // プログレスバー消去
        if (m_ProgressDialog != null) {
            if (m_ProgressDialog.isShowing()) {
                m_ProgressDialog.dismiss();
            }
        }

        // 画面再読み込み
        activity.finish();
        // The new instance is started with the same intent, so it gets the same extras as the one
        // just finished.
        activity.startActivity(activity.getIntent());
    }

    @Override
    protected void onCancelled() {
        // Only the dialog is closed and no relaunch happens. doInBackground never checks
        // isCancelled, so its database writes may still take place.
        super.onCancelled();

        // キャンセル時にダイアログ消去
        if (m_ProgressDialog != null) {
            if (m_ProgressDialog.isShowing()) {
                m_ProgressDialog.dismiss();
            }
        }
    }
}
