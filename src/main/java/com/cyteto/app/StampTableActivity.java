/*
 * Shows a five-column grid of stamp cells read from the local SQLite stamp table, plus a point
 * total from the stamp point table, and sends the user to the stamp-collecting and stamp-using
 * screens. onCreate first fills parallel String arrays through setStampArray and the point through
 * setStampActivePoint. It then turns each row's get flag, use flag and display text into a state
 * number, which createLinear maps to a background and a label. The collect button is gated by a
 * stored preference, the platform level and two runtime permissions, and
 * onRequestPermissionsResult finishes the same path once the user answers. Tapping the header logo
 * checks connectivity and either starts StampReloadAsyncTask or closes the screen.
 */
package com.cyteto.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class StampTableActivity extends AppBaseActivity {
    /**
     * Parallel arrays filled by setStampArray: index i in each one describes the same database
     * row, and onCreate reads them together by that index. They stay null if the read throws
     * before they are assigned.
     */
    String[] stampNoArray;
    String[] stampRowArray;
    String[] stampColumnArray;
    String[] stampGetFlagArray;
    String[] stampUseFlagArray;
    String[] stampUseDisplayArray;
    /**
     * Point text shown in genzai_pt; it stays "0" when the point table has no rows or its read
     * fails.
     */
    String  stampActivePoint = "0";
    /**
     * Static, so it is shared by every instance of this screen; while it is non-null, a further
     * tap on the collect button shows nothing, which keeps unsupported-platform toasts from
     * stacking.
     */
    private static Toast mToast;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public final int PERMISSION_REQUEST = 20;

    /**
     * Preference file whose isSet flag decides whether the collect button first asks for customer
     * attributes.
     */
    private SharedPreferences checkPref;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stamp_table);

        checkPref = getSharedPreferences("check_flag", MODE_PRIVATE);

        topicsInfoSetting();

        // Arrays and point must be loaded before the loop below, which indexes the arrays.
        setStampArray();

        setStampActivePoint();

        int columnNum = 5;
        int nowColumn = 0;
        Integer stampGetFlag = 0;
        Integer stampUseFlag = 0;
        Integer stampState  = 0; //0:not got 1:got 2:use flag set, display shown 3:display without use flag
        String  stampUseDisplay = "";

        Integer stampArrayLength;
        // Null means setStampArray never assigned the arrays because its read threw; an empty
        // table instead gives zero-length arrays, so there is no toast and simply no cells.
        if (stampNoArray == null) {
            Toast.makeText(this, getString(R.string.no_topics_message), Toast.LENGTH_LONG).show();
            stampArrayLength  = 0;
        } else {
            stampArrayLength  = stampNoArray.length;
        }
        TableLayout tl = findViewById(R.id.tableLayout);
        TableRow tr = null;
        for(int i=0; i< stampArrayLength; i++ ){

            stampState = 0;
            stampUseDisplay = "";
            // Flags are stored as text; parseInt throws on a non-numeric value, which would end
            // onCreate.
            stampGetFlag = Integer.parseInt(stampGetFlagArray[i]);
            stampUseFlag = Integer.parseInt(stampUseFlagArray[i]);

            // Example: get flag 1, use flag 1 and display text present gives state 2, and that
            // text is shown. Get flag 1, use flag 0 with text gives state 3. Get flag 1 with empty
            // or null text gives state 1 whatever the use flag is. Any get flag other than 1 stays
            // 0.
            if (stampGetFlag == 1 ) {

                stampState = 1;

                if (stampUseFlag ==1) {
                    if(stampUseDisplayArray[i] != null  &&  stampUseDisplayArray[i].length() != 0) {
                        stampState = 2;
                        stampUseDisplay = stampUseDisplayArray[i];
                    }
                }else{
                    if(stampUseDisplayArray[i] != null  &&  stampUseDisplayArray[i].length() != 0) {
                        stampState = 3;
                    }

                }
            }

            // With five columns, i = 7 gives column 2, so that cell goes into the second row. A
            // new TableRow is made only at i = 0, 5, 10 and so on, and tr is always set on the
            // first pass because i starts at 0.
            nowColumn = i % columnNum ;

            //make row
            if(nowColumn == 0) {
                tr = new TableRow(this);
                tl.addView(tr);
                tr.setGravity(Gravity.CENTER);
            }
            //make column
            LinearLayout ll = createLinear(stampNoArray[i], stampState, stampUseDisplay);
            tr.addView(ll);
        }

        //加盟店ポイント更新
        TextView stampActiveTv = findViewById(R.id.genzai_pt);
        // The point label uses the same serif face as the grid cells.
        stampActiveTv.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        stampActiveTv.setText(stampActivePoint);

        ImageButton imgBnTameru = (ImageButton)findViewById(R.id.stamp_bn_tameru);
        imgBnTameru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until isSet is stored as true, the button only offers the customer-attribute
                // screen and never reaches the stamp screen.
                if (!checkPref.getBoolean("isSet", false)) {

                    // カスタム属性入力ダイアログ生成
                    AlertDialog.Builder customDialog = new AlertDialog.Builder(StampTableActivity.this);
                    customDialog.setTitle(getString(R.string.app_name));
                    customDialog.setMessage(getString(R.string.dialog_message_custom));

                    String btnOk = getString(R.string.dialog_ok);
                    String btnNg = getString(R.string.dialog_ng);
                    // Accepting opens the customer-attribute screen; declining only shows a toast,
                    // so isSet is unchanged here and the dialog appears again on the next tap.
                    customDialog.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //カスタマー画面へ遷移
                            Intent intent = new Intent(StampTableActivity.this, CustomerAttributeActivity.class);
                            startActivityForResult(intent, 0);
                        }
                    });

                    customDialog.setNegativeButton(btnNg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(getApplicationContext(), getString(R.string.dialog_message_custom_toast), Toast.LENGTH_LONG).show();
                        }
                    });
                    customDialog.create().show();

                } else {
                    // At API level 10 or below, the stamp screen is not opened; only an
                    // unsupported message appears.
                    if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1) {
                        if(mToast == null){
                            String str = getString(R.string.dialog_message_unsupported);
                            mToast = Toast.makeText(v.getContext(), str, Toast.LENGTH_LONG);
                            // wrap the toast view so mToast is cleared once it leaves the window
                            mToast.setView(new FrameLayout(v.getContext()){
                                {
                                    // The instance initializer runs after makeText has assigned
                                    // mToast, so getView returns the toast's own view, which is
                                    // then nested inside this wrapper.
                                    addView(mToast.getView());
                                }

                                @Override
                                protected void onDetachedFromWindow(){
                                    super.onDetachedFromWindow();
                                    // Clearing the static field lets the next tap show the message
                                    // again once this one is gone.
                                    mToast = null;
                                }
                            });
                            mToast.show();
                        }

                    } else {

                        int storagePermission = ContextCompat.checkSelfPermission(StampTableActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int cameraPermission = ContextCompat.checkSelfPermission(StampTableActivity.this, Manifest.permission.CAMERA);

                        //権限チェック
                        if ((storagePermission + cameraPermission) != PackageManager.PERMISSION_GRANTED) {

                            // The answer arrives in onRequestPermissionsResult, which opens the
                            // stamp screen itself when both permissions are granted.
                            ActivityCompat.requestPermissions(StampTableActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                    PERMISSION_REQUEST);
                        } else {
                            //スタンプ獲得画面へ遷移
                            Intent intent = new Intent(StampTableActivity.this, StampPutActivity.class);
                            startActivity(intent);
                        }
                    }
                }

            }
        });

        ImageButton imgBnTsukau = (ImageButton)findViewById(R.id.stamp_bn_tsukau);
        imgBnTsukau.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //スタンプ使用画面へ遷移
                Intent intent = new Intent(StampTableActivity.this, StampUseActivity.class);
                startActivity(intent);
            }
        });

        //フッター
        ImageButton imgBnPromotion = (ImageButton)findViewById(R.id.footer_btn_stamp);
        // Disabled and shown in its on state because this footer entry is the current screen.
        imgBnPromotion.setEnabled(false);
        imgBnPromotion.setImageResource(R.drawable.footer_btn_stamp_on);

        ImageView imgHeaderLogo = (ImageView)findViewById(R.id.header_logo);

        imgHeaderLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConnectivityManager connectivityManager =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                String noNetMessage = getString(R.string.no_network_message);

                // No active network and a network that is present but not connected both show the
                // no-network message and finish; the trailing "!" or "!!" tells the two cases
                // apart.
                if (networkInfo == null) {
                    // ネットワーク未接続時

                    Toast.makeText(StampTableActivity.this, noNetMessage + "!", Toast.LENGTH_LONG).show();
                    finish();

                } else if (networkInfo.isConnected()) {

                    // ネットワーク接続時
                    //リロード処理（処理の中でテーブル再作成、データリロード、画面再構築）
                    try {
                        // execute only schedules the task, so the catch sees errors raised while
                        // constructing or starting it, not failures inside its background work.
                        StampReloadAsyncTask stampReloadAsyncTask =
                                new StampReloadAsyncTask(StampTableActivity.this);
                        stampReloadAsyncTask.execute();
                    } catch (Exception e) {
                        String errorMessage = getString(R.string.error_message);
                        Toast.makeText(StampTableActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    // ネットワーク未接続時
                    Toast.makeText(StampTableActivity.this, noNetMessage + "!!", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });

    }

    /**
     * Re-runs topicsInfoSetting when returning to this screen; the stamp grid and point are built
     * only in onCreate, so they are not refreshed here.
     */
    protected void onRestart(){

        super.onRestart();

        topicsInfoSetting();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST:
                // Uses the same sum test as the click handler: both results must be 0 (granted)
                // for the stamp screen to open, and any denial shows a toast asking the user to
                // enable the permissions.
                if (grantResults.length > 0
                        && (grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    //スタンプ獲得画面へ遷移
                    Intent intent = new Intent(StampTableActivity.this, StampPutActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, getString(R.string.enable_permission_msg), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Builds one grid cell: a vertical, centered LinearLayout whose background comes from
     * stampState and which holds a single TextView whose text depends on the same state. stampNo
     * must parse as an integer or this throws.
     */
    private LinearLayout createLinear(String stampNo, int stampState, String stampUseDisplay) {

        // Linear
        LinearLayout ll = new LinearLayout(StampTableActivity.this);

        ll.setOrientation(LinearLayout.VERTICAL);

        ll.setGravity(Gravity.CENTER);

        int stampPutNum = Integer.parseInt(stampNo) % 25;


        //Background
        if (stampState == 0) {
            ll.setBackgroundResource(R.drawable.stamp_use_blank);
            if (stampNo.equals("10")) {
                ll.setBackgroundResource(R.drawable.stamp_use_blank);

            }
        } else if (stampState == 1) {
            ll.setBackgroundResource(R.drawable.stamp_use_active);
        } else if (stampState == 2) {
            ll.setBackgroundResource(R.drawable.stamp_use_date);
        } else if (stampState == 3) {
            ll.setBackgroundResource(R.drawable.stamp_use_used);
        }


        // TextView
        TextView tv = new TextView(StampTableActivity.this);

        if (stampState == 0) {
            // Every stamp number divisible by 25 that has not been got shows a discount label
            // instead of its number: 25 gives 500, 50 gives 1000 and 75 gives 1500, each followed
            // by the currency label and OFF!.
            if (Integer.parseInt(stampNo) % 25 == 0) {
                int useNum = Integer.parseInt(stampNo) / 25 * 500;
                tv.setText(Integer.toString(useNum) + "円\nOFF!");
                tv.setTextColor(Color.parseColor("#d7d7d7"));
                tv.setTextSize(15);

            } else {
                tv.setText(stampNo);
                tv.setTextColor(Color.parseColor("#d7d7d7"));
                tv.setTextSize(25);
            }
        } else if (stampState == 1) {
            // Stamps that have been got show no text, except state 2, which shows the stored
            // display text at size 20 instead of 25.
            tv.setText("");
            tv.setTextColor(Color.parseColor("#d7d7d7"));
            tv.setTextSize(25);
        } else if (stampState == 2) {
            tv.setText(stampUseDisplay);
            tv.setTextColor(Color.parseColor("#d7d7d7"));
            tv.setTextSize(20);
        } else if (stampState == 3) {
            tv.setText("");
            tv.setTextColor(Color.parseColor("#d7d7d7"));
            tv.setTextSize(25);
        }

        tv.setGravity(Gravity.CENTER);
        tv.setPadding(2, 2, 2, 2);
        tv.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));

        ll.addView(tv);

        return ll;

    }

    /**
     * Reads every row the query returns into six lists and reassigns the arrays only after the
     * whole cursor has been read, so a failure mid-read never leaves the arrays holding part of
     * the new rows.
     */
    private void setStampArray() {

        SQLiteDatabase sqLiteDB = null;
        Cursor cursor = null;
        try {

            SQLiteDBHelper dbHelper = new SQLiteDBHelper(this);
            sqLiteDB = dbHelper.getReadableDatabase();

            List<String> stampNoList = new ArrayList<>();
            List<String> stampRowList = new ArrayList<>();
            List<String> stampColumnList = new ArrayList<>();
            List<String> stampGetFlagList = new ArrayList<>();
            List<String> stampUseFlagList = new ArrayList<>();
            List<String> stampUseDisplayList = new ArrayList<>();

            //データを取得
            cursor = sqLiteDB.query(
                    "tblAppManasysStampTable",
                    SQLiteDBHelper.COLUMN_LIST_STAMP_TABLE,
                    "",
                    null,
                    null,
                    null,
                    null
            );
            // カーソルの取得結果をリスト化
            while (cursor.moveToNext()) {
                // Column indexes 1 to 6 follow the order of COLUMN_LIST_STAMP_TABLE, and index 0
                // is skipped. A null column makes new String throw, which aborts the whole read;
                // use_display may be null and is kept as null (checked when the grid is drawn).
                stampNoList.add(new String(cursor.getString(1)));
                stampRowList.add(new String(cursor.getString(2)));
                stampColumnList.add(new String(cursor.getString(3)));
                stampGetFlagList.add(new String(cursor.getString(4)));
                stampUseFlagList.add(new String(cursor.getString(5)));
                stampUseDisplayList.add(cursor.getString(6));
            }
            // 配列化
            stampNoArray = stampNoList.toArray(new String[0]);
            stampRowArray = stampRowList.toArray(new String[0]);
            stampColumnArray = stampColumnList.toArray(new String[0]);
            stampGetFlagArray = stampGetFlagList.toArray(new String[0]);
            stampUseFlagArray = stampUseFlagList.toArray(new String[0]);
            stampUseDisplayArray = stampUseDisplayList.toArray(new String[0]);

        } catch (Exception e) {
            // read failures leave the arrays as they were
        } finally {
            // Cursor and database are closed in finally, so both are released whether the read
            // succeeded or threw.
            if (cursor != null) cursor.close();
            if (sqLiteDB != null) sqLiteDB.close();
        }
    }

    /**
     * Loads the point total; each row overwrites stampActivePoint, so with several rows the last
     * one read wins, and with none the previous value (initially "0") remains.
     */
    private void setStampActivePoint() {

        SQLiteDatabase sqLiteDB = null;
        Cursor cursor = null;
        try {

            SQLiteDBHelper dbHelper = new SQLiteDBHelper(this);
            sqLiteDB = dbHelper.getReadableDatabase();

            //データを取得
            cursor = sqLiteDB.query(
                    "tblAppManasysStampPoint",
                    SQLiteDBHelper.COLUMN_LIST_STAMP_POINT,
                    "",
                    null,
                    null,
                    null,
                    null
            );
            // カーソルの取得結果をセット
            while (cursor.moveToNext()) {
                // Column 1 follows the order of COLUMN_LIST_STAMP_POINT; a null value makes new
                // String throw, which the catch turns into keeping the previous point.
                stampActivePoint = new String(cursor.getString(1));
            }

        } catch (Exception e) {
            // read failures keep the previous point value
        } finally {
            if (cursor != null) cursor.close();
            if (sqLiteDB != null) sqLiteDB.close();
        }
    }

}
