/*
 * Shows the user's reservations as a list. onCreate attaches ReserveListAdapter to the ListView,
 * then createReserveList builds a request URL from string resources and the device token. It runs
 * the request through ReserveJsonTask, parses response.data into one map per reservation and
 * passes the maps to the adapter. onRestart repeats the fetch, so the list is rebuilt whenever the
 * activity comes back after being stopped. A null or empty reply, or a JSON error, opens a dialog:
 * retry starts a new fetch and back closes the screen. Tapping a row opens
 * ReserveListDetailActivity with that row's reservation number.
 */
package com.cyteto.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveListActivity extends AppBaseActivity {

    /**
     * Created once in onCreate; each successful fetch replaces its rows through setReserveList.
     */
    private ReserveListAdapter mReserveListAdapter;

    // アクティビティ起動イベントを捕捉
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 予約一覧レイアウトを設定する
        setContentView(R.layout.reserve_list);

        topicsInfoSetting();

        ListView listView = (ListView)findViewById(R.id.listview);
        mReserveListAdapter = new ReserveListAdapter(this.getApplicationContext());
        listView.setAdapter(mReserveListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The number is read from the tapped row's TextView, not from the adapter, whose
                // getItem returns null. The text is whatever getView last bound for this position.
                TextView ViewNumber = (TextView) view.findViewById(R.id.reserve_number);
                String resev_number = ViewNumber.getText().toString();

                // 次画面の遷移先
                Intent intent = new Intent(getApplicationContext(), ReserveListDetailActivity.class);

                // 引数をセット
                intent.putExtra("reservation_number", resev_number);

                // ReserveListDetailActivity reads the same "reservation_number" extra key, so the
                // two keys must stay identical.
                startActivity(intent);
            }

        });

        // The fetch finishes asynchronously; until postExecute runs, the adapter holds an empty
        // list and no rows are shown.
        createReserveList();

        ImageButton btn_footer_reserve = (ImageButton)findViewById(R.id.footer_btn_reservation);
        // Disabled so it ignores taps on this screen, and drawn with its _on image instead of the
        // default.
        btn_footer_reserve.setEnabled(false);
        btn_footer_reserve.setImageResource(R.drawable.footer_btn_reservation_on);
    }

    // アクティビティ再開イベントを捕捉
    @Override
    protected void onRestart() {
        super.onRestart();

        topicsInfoSetting();
        // Fetching again here rebuilds the list when the user comes back, for example after a
        // cancel in the detail screen finishes that activity.
        createReserveList();
    }


    //オプションメニュー削除処理
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returning false tells Android not to display the options menu for this activity.
        return false;
    }


    /**
     * Holds the parsed rows and binds each one to a reserve_list_row view. Rows are maps keyed by
     * the names createReserveList writes.
     */
    public class ReserveListAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private Context mContext;

        //予約リスト
        private List<HashMap<String,String>> reserveList = new ArrayList<HashMap<String,String>>();

        public ReserveListAdapter(Context c) {
            mContext = c;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        /**
         * getItemId and getItem return constants; the click handler reads the row's view instead
         * of going through them.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            // The count is the list size, so a reply with an empty data array shows an empty list.
            return reserveList.size();
        }

        /**
         * Caches the three TextViews of one row view, so a recycled view skips the findViewById
         * lookups.
         */
        private class ViewHolder {
            public TextView reserveNumber;
            public TextView reserveDate;
            public TextView reserveMenu;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ViewHolder holder = null;

            // A null convertView means no recycled row is available, so a new row is inflated and
            // its holder stored in the tag. Otherwise the tag already holds that view's holder.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.reserve_list_row, null);
                holder = new ViewHolder();

                holder.reserveNumber = (TextView)view.findViewById(R.id.reserve_number);
                holder.reserveDate   = (TextView)view.findViewById(R.id.reserve_date);
                holder.reserveMenu   = (TextView)view.findViewById(R.id.reserve_menu);

                view.setTag(holder);

            } else {
                holder = (ViewHolder)view.getTag();
            }

            HashMap<String, String> row = reserveList.get(position);

            // These keys must match the ones put into each map in createReserveList.
            holder.reserveNumber.setText(row.get("reservation_number"));
            holder.reserveDate.setText(row.get("reserved_at"));
            holder.reserveMenu.setText(row.get("menu_name"));

            return view;
        }

        /**
         * Keeps the caller's list itself, not a copy. notifyDataSetChanged then makes the ListView
         * call getCount and getView again.
         */
        public void setReserveList(List<HashMap<String,String>> items){
            reserveList = items;
            notifyDataSetChanged();
        }
    }


    private void createReserveList(){

        // Scheme, Domain, Path
        String scheme = getString(R.string.http_scheme);
        String domain = getString(R.string.jm_api_domain);
        String path   = getString(R.string.jm_api_path_reserve);

        // QueryString
        String shop_id      = getString(R.string.shop_id);
        String module       = getString(R.string.module_list);
        // The only value not taken from resources; it comes from AppBaseActivity.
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
        String url = builder.toString();

        Log.d("RESERVE","url:" + url);

        new ReserveJsonTask(new ReserveJsonTask.AsyncCallback() {
            @Override
            public void preExecute() {
            }

            @Override
            public void progressUpdate(int progress) {
            }

            @Override
            public void postExecute(String result) {

                // Null covers both a malformed URL and a failed connection. Both, and an empty
                // body, go straight to the retry dialog without touching the current rows.
                if(result == null || result.length() == 0){
                    recreateDialog();
                    return;
                }

                // 予約データのリスト作成と画面への表示（リストの作成）
                List<HashMap<String,String>> roots = new ArrayList<HashMap<String,String>>();

                // A missing key or wrong type throws and ends parsing; the retry dialog opens and
                // the previous rows stay.
                try {
                    // Expected shape:
                    // {"response":{"data":[{"reservation_number":…,"reserved_at":…,"staff":{"name":…},"menu":{"mname":…}},…]}}.
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject = jsonObject.getJSONObject("response");
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    // An empty data array yields zero rows, which clears the list once
                    // setReserveList runs.
                    for(int i=0; i < jsonArray.length(); i++){

                        JSONObject rowObject = jsonArray.getJSONObject(i);

                        HashMap<String, String> root = new HashMap<String, String>();

                        // 予約番号
                        String reservation_number = rowObject.getString("reservation_number");

                        // 予約日時
                        String reserved_at = rowObject.getString("reserved_at");

                        // スタッフ
                        String staff_name;
                        // staff and menu must be nested objects that hold name and mname
                        // respectively.
                        JSONObject objStf = rowObject.getJSONObject("staff");
                        staff_name = objStf.getString("name");

                        // メニュー
                        String menu_name;
                        JSONObject objMnu = rowObject.getJSONObject("menu");
                        menu_name = objMnu.getString("mname");

                        root.put("reservation_number", reservation_number);
                        root.put("reserved_at", reserved_at);
                        root.put("staff_name", staff_name);
                        root.put("menu_name", menu_name);

                        roots.add(root);
                    }
                }catch(JSONException e){
                    recreateDialog();
                    return;
                }

                // リストを更新
                // postExecute runs on the UI thread, so the adapter can be updated directly.
                mReserveListAdapter.setReserveList(roots);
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
        // The dialog is built against this activity, not the application context, so it can be
        // shown over this screen.
        retry_label = getString(R.string.reserve_connection_alert_btn_retry);
        back_label  = getString(R.string.reserve_connection_alert_btn_back);

        // ダイアログビルダーの作成
        AlertDialog.Builder builder = new AlertDialog.Builder(ReserveListActivity.this);

        // ダイアログのメッセージ文字列セット
        builder.setMessage(msg);

        // [リトライ] [戻る]　ボタンと動作設計
        builder.setPositiveButton(retry_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Retry builds the URL again and starts a whole new task; if that fails too,
                // another dialog of this kind opens.
                createReserveList();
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
        // show() returns at once. The dialog stays until a button is pressed or the back key
        // dismisses it, which triggers neither action.
        alertDialog.show();
    }
}
