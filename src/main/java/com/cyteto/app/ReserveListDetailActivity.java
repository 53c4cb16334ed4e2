/*
 * Shows one reservation and lets the user cancel it. onCreate takes the reservation number from
 * the launching intent and requests that reservation through ReserveJsonTask. setReserveDetailData
 * then writes the parsed fields into fixed views. The cancel button asks for confirmation, then
 * reservationCancel sends the cancel request behind a progress dialog that cannot be dismissed.
 * Two seconds after the reply it either shows a toast and finishes, or offers a retry. The
 * reservation_number field set in onCreate feeds the detail request, the cancel request and both
 * retry dialogs.
 */
package com.cyteto.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveListDetailActivity extends AppBaseActivity {

    // 前画面からの引数を格納
    private String reservation_number;

    // アクティビティ起動イベントを捕捉
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // 予約詳細レイアウトを設定する
        setContentView(R.layout.reserve_list_detail);

        topicsInfoSetting();

        ImageView img = (ImageView)findViewById(R.id.reserve_caption);
        img.setImageResource(R.drawable.reserve_list_txt_top);

        // 一覧画面からの引数から予約番号を取得
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent. The cancel button checks for that,
        // but createReserveDetail receives the value unchanged.
        reservation_number = intent.getStringExtra("reservation_number");

        // 詳細データリクエストのリクエストを発行
        createReserveDetail(reservation_number);


        ImageButton btn_cancel = (ImageButton) findViewById(R.id.reserve_btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null or empty number skips the confirmation, so the tap has no effect.
                if(reservation_number != null && reservation_number.length() > 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReserveListDetailActivity.this);
                    builder.setMessage(getString(R.string.reserve_cancel_alert));
                    String ok_label = getString(R.string.dialog_ok);
                    String ng_label = getString(R.string.dialog_ng);

                    // Only this button sends the cancel request; either button closes the dialog.
                    builder.setPositiveButton(ok_label, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            reservationCancel(reservation_number);
                        }
                    });

                    builder.setNegativeButton(ng_label, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 何もしない
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

            }
        });

        //　戻るボタンを押下時の処理
        ImageButton btn_back = (ImageButton) findViewById(R.id.reserve_btn_back);
        // Finishing returns to the screen that started this one; ReserveListActivity fetches its
        // list again in onRestart.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 前画面に戻る
                finish();
            }
        });


        // Same footer setup as the list screen: the reservation button is disabled and drawn with
        // its _on image.
        ImageButton btn_footer_reserve = (ImageButton)findViewById(R.id.footer_btn_reservation);
        btn_footer_reserve.setEnabled(false);
        btn_footer_reserve.setImageResource(R.drawable.footer_btn_reservation_on);
    }


    // アクティビティ再開イベントを捕捉
    @Override
    protected void onRestart() {
        super.onRestart();

        // Unlike the list screen, the detail is not fetched again on restart; the views keep what
        // was last bound.
        topicsInfoSetting();
    }


    //オプションメニュー削除処理
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returning false keeps the options menu from being displayed.
        return false;
    }


    /**
     * Uses the same path and module_list as the list screen, plus reservation_number. The
     * parameter shadows the field, but every caller passes the field.
     */
    private void createReserveDetail(String reservation_number){

        // Scheme, Domain, Path
        String scheme = getString(R.string.http_scheme);
        String domain = getString(R.string.jm_api_domain);
        String path   = getString(R.string.jm_api_path_reserve);

        // QueryString
        String shop_id      = getString(R.string.shop_id);
        String module       = getString(R.string.module_list);
        String device_token = getUserDeviceToken();
        String device_type  = getString(R.string.device_type);
        String app_type     = getString(R.string.app_type);

        //URLを組み立てる
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(domain);
        builder.path(path);
        builder.appendQueryParameter("shop_id", shop_id);
        builder.appendQueryParameter("module", module);
        builder.appendQueryParameter("device_token", device_token);
        builder.appendQueryParameter("device_type", device_type);
        builder.appendQueryParameter("app_type", app_type);
        builder.appendQueryParameter("reservation_number", reservation_number);
        String url = builder.toString();

        Log.d("RESERVE", "url:" + url);

        // A new task on every call, including retries, since an AsyncTask runs once. The callbacks
        // run on the UI thread, so they can open dialogs and set views directly.
        new ReserveJsonTask(new ReserveJsonTask.AsyncCallback() {
            @Override
            public void preExecute() {
            }

            @Override
            public void progressUpdate(int progress) {
            }

            @Override
            public void postExecute(String result) {

                // Null (malformed URL or failed connection) or an empty body opens the retry
                // dialog, which repeats this request with the field's number.
                if(result == null || result.length() == 0){
                    recreateDialog();
                    return;
                }

                // 予約結果のリスト統合
                List<HashMap<String, String>> roots = new ArrayList<HashMap<String, String>>();

                // Rows go into a fresh list first, so setReserveDetailData runs only after the
                // whole reply parses.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject = jsonObject.getJSONObject("response");
                    // Each data row has the list screen's fields, plus "price" inside menu and an
                    // "options" array of {"name","price"} objects. Any missing key throws
                    // JSONException.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    for(int i=0; i<jsonArray.length();i++){

                        JSONObject rowObject = jsonArray.getJSONObject(i);

                        HashMap<String, String> root = new HashMap<String, String>();

                        // 予約番号
                        String reservation_number = rowObject.getString("reservation_number");

                        // 予約日時
                        String reserved_at = rowObject.getString("reserved_at");

                        // スタッフ
                        String staff_name = "";
                        JSONObject objStf = rowObject.getJSONObject("staff");
                        staff_name = objStf.getString("name");

                        // メニュー
                        String menu_name  = "";
                        String menu_price = "";
                        JSONObject objMnu = rowObject.getJSONObject("menu");
                        menu_name  = objMnu.getString("mname");
                        menu_price = objMnu.getString("price");

                        // オプション
                        String option_names  = "";
                        String option_prices = "";
                        // options must be present as an array, possibly empty, and each element
                        // needs both name and price.
                        JSONArray optionsArray = rowObject.getJSONArray("options");
                        for(int i2=0; i2 < optionsArray.length(); i2++){
                            JSONObject optionObject = optionsArray.getJSONObject(i2);

                            String oname  = optionObject.getString("name");
                            String oprice = optionObject.getString("price");

                            // Names and prices are joined with ### as a separator, which
                            // setReserveDetailData later splits on. For options A/100 and B/200
                            // the loop builds A###B### and 100###200###.
                            option_names  += oname + "###";
                            option_prices += oprice + "###";
                        }

                        // データの整形
                        option_names  = option_names.replaceAll("###$", "");
                        // Both strings lose only their trailing ###, since $ anchors the pattern
                        // at the end. 100###200### becomes 100###200; with no options both stay
                        // empty.
                        option_prices = option_prices.replaceAll("###$", "");

                        // データの統合
                        root.put("reservation_number", reservation_number);
                        root.put("reserved_at", reserved_at);
                        root.put("staff_name", staff_name);
                        root.put("menu_name", menu_name);
                        root.put("menu_price", menu_price);
                        root.put("option_names", option_names);
                        root.put("option_prices", option_prices);

                        roots.add(root);
                    }
                }catch(JSONException e){
                    // A missing key or wrong type anywhere drops every row parsed so far and opens
                    // the retry dialog, leaving the views as they were.
                    recreateDialog();
                    return;
                }

                // An empty list leaves the views unchanged.
                setReserveDetailData(roots);
            }

            @Override
            public void cancel() {

            }
        }).execute(url);
    }


    // リトライのダイアログを作成
    private void recreateDialog(){
        // ダイアログ部品
        String msg;
        String retry_label;
        String back_label;

        // ダイアログ部品の文字列セット
        msg         = getString(R.string.reserve_connection_alert);
        retry_label = getString(R.string.reserve_connection_alert_btn_retry);
        back_label  = getString(R.string.reserve_connection_alert_btn_back);

        // ダイアログビルダーの作成
        AlertDialog.Builder builder = new AlertDialog.Builder(ReserveListDetailActivity.this);

        // ダイアログのメッセージ文字列セット
        builder.setMessage(msg);

        // [リトライ] [戻る]　ボタンと動作設計
        builder.setPositiveButton(retry_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Retry repeats the detail request with the field that onCreate set from the
                // intent; back finishes this screen.
                createReserveDetail(reservation_number);
            }
        });

        builder.setNegativeButton(back_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //　戻るボタン押下時の処理
                finish();
            }
        });

        // ダイアログ作成・表示
        AlertDialog alertDialog = builder.create();
        // The back key dismisses this dialog without retrying or finishing.
        alertDialog.show();
    }


    /**
     * Every row writes into the same views found in reserve_list_detail, so if data holds several
     * rows, the last one stays visible.
     */
    private void setReserveDetailData(List<HashMap<String,String>> result){

        for(int i=0; i < result.size(); i++){
            HashMap<String, String> root = result.get(i);

            String reservation_number = root.get("reservation_number");
            String menu_name          = root.get("menu_name");

            // オプションの処理
            String option_names = "";
            String list_code    = "\n";
            // Turns the ### separator into line breaks. A###B splits into A and B and builds
            // A\nB\n. An empty option string splits into one empty element, so it builds just \n.
            String[] onm = root.get("option_names").split("###");
            for(int k=0; k < onm.length; k++){
                option_names += onm[k];
                option_names += list_code;
            }
            // \n$ removes only the final newline the loop added: A\nB\n becomes A\nB, and \n
            // becomes empty text.
            option_names = option_names.replaceAll("\n$", "");

            String staff_name         = root.get("staff_name");
            String reserved_at        = root.get("reserved_at");

            TextView rd_number  = (TextView) findViewById(R.id.reserve_number);
            TextView rd_menu    = (TextView) findViewById(R.id.reserve_menu);
            TextView rd_option  = (TextView) findViewById(R.id.reserve_option);
            TextView rd_staff   = (TextView) findViewById(R.id.reserve_staff);
            TextView rd_date    = (TextView) findViewById(R.id.reserve_date);
            ImageView rd_cmp    = (ImageView) findViewById(R.id.reserve_complete_txt);

            rd_number.setText(reservation_number);
            rd_menu.setText(menu_name);
            rd_option.setText(option_names);
            rd_staff.setText(staff_name);
            rd_date.setText(reserved_at);
            // GONE hides the reserve_complete_txt image and removes its space from the layout each
            // time data is bound.
            rd_cmp.setVisibility(View.GONE);
        }
    }


    // 予約キャンセルリクエスト処理
    private void reservationCancel(String reservation_number){

        // Scheme, Domain, Path
        String scheme = getString(R.string.http_scheme);
        String domain = getString(R.string.jm_api_domain);
        String path   = getString(R.string.jm_api_path_reserve);

        // QueryString
        String shop_id            = getString(R.string.shop_id);
        // The cancel request differs from the detail request by this module value; the
        // reservation_number parameter added below names the reservation.
        String module             = getString(R.string.module_cancel);
        String device_token       = getUserDeviceToken();
        String device_type        = getString(R.string.device_type);
        String app_type           = getString(R.string.app_type);

        // URL情報の作成（レスポンス情報取得用）
        Uri.Builder getParamBuilder = new Uri.Builder();

        // QueryStringの作成
        getParamBuilder.scheme(scheme);
        getParamBuilder.authority(domain);
        getParamBuilder.path(path);
        getParamBuilder.appendQueryParameter("shop_id", shop_id);
        getParamBuilder.appendQueryParameter("module", module);
        getParamBuilder.appendQueryParameter("device_token", device_token);
        getParamBuilder.appendQueryParameter("device_type", device_type);
        getParamBuilder.appendQueryParameter("app_type", app_type);
        getParamBuilder.appendQueryParameter("reservation_number", reservation_number);
        String cancelRequestUrl = getParamBuilder.toString();

        Log.d("RESERVE", "url:" + cancelRequestUrl);

        // Each attempt, including retries from cancelRetryDialog, creates its own task and
        // callback, and so its own progress dialog.
        new ReserveJsonTask(new ReserveJsonTask.AsyncCallback() {

            // プログレスダイアログ準備
            public ProgressDialog m_ProgressDialog;

            // The dialog is kept in a field of this callback, so both the delayed runnable in
            // postExecute and cancel can dismiss it.
            @Override
            public void preExecute() {
                // プログレスダイアログを表示
                m_ProgressDialog = new ProgressDialog(ReserveListDetailActivity.this);
                String progress_message = getString(R.string.reserve_progress);
                m_ProgressDialog.setMessage(progress_message);
                // Not cancelable, so the back key cannot close it; only the delayed runnable or
                // cancel dismisses it.
                m_ProgressDialog.setCancelable(false);
                m_ProgressDialog.show();
            }

            @Override
            public void progressUpdate(int progress) {
            }

            @Override
            public void postExecute(String getApiResponse) {

                // プログレスダイアログを遅延処理し阻止する
                Handler handler = new Handler();
                // The Handler is created in postExecute, which runs on the UI thread, so the
                // runnable runs there too and may touch dialogs and finish the activity. The
                // progress dialog therefore stays up for 2000 ms after the reply, whatever the
                // outcome.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // プログレスダイアログ終了
                        if (m_ProgressDialog != null && m_ProgressDialog.isShowing() ) {
                            m_ProgressDialog.dismiss() ;
                        }

                        // Errorダイアログ
                        if(getApiResponse == null || getApiResponse.length() == 0){
                            cancelRetryDialog();
                            return;
                        }

                        // キャンセル結果の表示
                        String status = "";
                        // A reply that cannot be parsed, or a status other than "ok", offers the
                        // same retry as no answer.
                        try {
                            // Only response.status is read; the cancel counts as done only when it
                            // equals "ok".
                            JSONObject jsonObject = new JSONObject(getApiResponse);
                            jsonObject = jsonObject.getJSONObject("response");
                            status = jsonObject.getString("status");
                        }catch(JSONException e){
                            cancelRetryDialog();
                            return;
                        } catch (Exception e) {
                            // Any other exception is only printed. status then stays empty, which
                            // falls through to cancelRetryDialog below.
                            e.printStackTrace();
                        }

                        // トーストを出して、一覧画面に戻る
                        if(status.equals("ok")) {
                            Context context  = getApplicationContext();
                            String toast_txt = getString(R.string.reserve_cancel_toast);
                            Toast toast = Toast.makeText(context,toast_txt,Toast.LENGTH_SHORT);
                            toast.show();

                            // 予約リスト画面に戻る（onRestartで、予約リストが更新される）
                            finish();
                        } else {
                            cancelRetryDialog();
                        }
                    }
                }, 2000); // ２秒間遅延させる // 2000ミリ秒
            }

            // Runs through onCancelled when the task is cancelled. postExecute does not run in
            // that case, so the progress dialog is closed here instead.
            @Override
            public void cancel() {
                // プログレスダイアログ終了
                if (m_ProgressDialog != null && m_ProgressDialog.isShowing() ) {
                    m_ProgressDialog.dismiss() ;
                }
            }
        }).execute(cancelRequestUrl);
    }


    // リトライのダイアログを作成
    private void cancelRetryDialog(){
        // Retry sends the cancel request again for the field's reservation number, with a new
        // progress dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ReserveListDetailActivity.this);
        builder.setMessage(getString(R.string.reserve_connection_alert));

        String retry_label = getString(R.string.reserve_connection_alert_btn_retry);
        // dialog_ng labels the negative button, which only closes the dialog and leaves this
        // screen open, unlike recreateDialog, whose back button finishes it.
        String ng_label    = getString(R.string.dialog_ng);

        builder.setPositiveButton(retry_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                reservationCancel(reservation_number);
            }
        });

        builder.setNegativeButton(ng_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 何もしない
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
