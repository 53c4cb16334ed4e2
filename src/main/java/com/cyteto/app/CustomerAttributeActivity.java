/*
 * Builds a customer form whose extra fields come from the locally stored attribute list, fills it
 * from the saved customer rows, and on save sends everything to the shop API before rewriting the
 * local customer table. onCreate must build the fields before filling them, because filling walks
 * the four parallel lists that the build step appends to, index by index. The save task copies the
 * field values on the UI thread in its constructor and sends them as query parameters in the
 * background. Only when the reply status is "ok" does it clear and reinsert the customer rows.
 * onPostExecute then updates the check_flag preferences and either opens the home screen on a
 * first run or returns RESULT_OK.
 */
package com.cyteto.app;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お客様属性入力Activity
 * 名前・性別と、ショップの属性（tblAppManasysAttributeList）を入力してサーバーとローカルDBに保存する。
 * 属性種別 "1" はセレクト（tblAppManasysAttributeSelectOption）、それ以外はテキスト入力。
 */
public class CustomerAttributeActivity extends AppBaseActivity {

    /**
     * Holds the "check_flag" preferences: isFirst picks where a successful save leads, and both
     * isFirst and isSet are written after that save.
     */
    private SharedPreferences checkPref;
    private EditText customerName;
    private RadioGroup sexGroup;
    /** 属性ごとの キー・種別・名前・入力欄（EditTextかSpinner） */
    private List<String> attributeKeys = new ArrayList<String>();
    /**
     * The four lists are parallel: index i in each refers to the same attribute row, in _id order.
     * Entries are added together only at the end of one pass of the loop in setAttributeForm.
     */
    private List<String> attributeTypes = new ArrayList<String>();
    private List<String> attributeNames = new ArrayList<String>();
    private List<View> attributeViews = new ArrayList<View>();
    /** セレクト属性の選択肢の値（Spinnerの位置と同じ並び） */
    private Map<String, List<String>> optionValues = new HashMap<String, List<String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_attribute);

        checkPref = getSharedPreferences("check_flag", MODE_PRIVATE);

        topicsInfoSetting();

        customerName = (EditText) findViewById(R.id.customer_name);
        sexGroup = (RadioGroup) findViewById(R.id.sex);

        // 属性の入力欄を作り、保存済みの値を入れる
        setAttributeForm();
        // setCustomerInfo reads attributeKeys and attributeViews as setAttributeForm just filled
        // them; swapping these two calls would leave every attribute field empty.
        setCustomerInfo();

        Button saveButton = (Button) findViewById(R.id.customer_attribute_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is trimmed, so a name of only spaces becomes empty and is refused
                // below, while attribute values are sent exactly as typed.
                String name = customerName.getText().toString().trim();
                // 名前は必須
                if (name.length() == 0) {
                    Toast.makeText(CustomerAttributeActivity.this, getString(R.string.dialog_message_custom), Toast.LENGTH_LONG).show();
                    return;
                }
                // A new task is made on each click because an AsyncTask instance can run only
                // once; the sex code is read here, on the UI thread.
                new executeCustomerRegister(name, getSexValue()).execute();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the topics info each time the screen comes back, not only when it is created.
        topicsInfoSetting();
    }

    /**
     * 性別の値（"1":男性 "2":女性 "":未選択）
     */
    private String getSexValue() {
        // Maps the checked button to the code stored in the sex row. With no button checked the id
        // is -1, which matches neither branch, giving "".
        int checked = sexGroup.getCheckedRadioButtonId();
        if (checked == R.id.sex_male) {
            return "1";
        } else if (checked == R.id.sex_female) {
            return "2";
        }
        return "";
    }

    /**
     * 入力欄の値。セレクトは選択中の選択肢の値。
     */
    private String getAttributeValue(int i) {
        // A Spinner's selected position is translated through the option value list for the same
        // key, so the label shown and the value sent can differ; for example, position 2 returns
        // values.get(2).
        View view = attributeViews.get(i);
        if (view instanceof Spinner) {
            List<String> values = optionValues.get(attributeKeys.get(i));
            int position = ((Spinner) view).getSelectedItemPosition();
            // A spinner with no options reports position -1, so it yields "".
            return position < 0 ? "" : values.get(position);
        }
        // Any view that is not a Spinner is one of the single-line EditTexts built in
        // setAttributeForm.
        return ((EditText) view).getText().toString();
    }

    /**
     * 属性リストから入力欄を作る
     */
    private void setAttributeForm() {
        // For each attribute row in _id order, a label and then an input are added to the
        // attribute_list layout, so the form order follows the table order.
        LinearLayout attributeList = (LinearLayout) findViewById(R.id.attribute_list);
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = new SQLiteDBHelper(this).getReadableDatabase();
            c = db.query("tblAppManasysAttributeList", SQLiteDBHelper.COLUMN_LIST_ATTRIBUTE_LIST, null, null, null, null, "_id Asc");
            while (c.moveToNext()) {
                // Columns are read by position from COLUMN_LIST_ATTRIBUTE_LIST: 2 is the type, 3
                // the key and 4 the display name. Reordering that column list shifts these.
                String type = c.getString(2);
                String key = c.getString(3);
                String name = c.getString(4);

                TextView label = new TextView(this);
                label.setText(name);
                attributeList.addView(label);

                View input;
                // Type "1" makes a Spinner; every other type, including null, makes an EditText.
                if ("1".equals(type)) {
                    List<String> names = new ArrayList<String>();
                    List<String> values = new ArrayList<String>();
                    // Options are filtered by this attribute's key and kept in _id order, so the
                    // labels shown and the values list share positions.
                    Cursor option = db.query("tblAppManasysAttributeSelectOption", SQLiteDBHelper.COLUMN_LIST_ATTRIBUTE_SELECT_OPTION,
                            "attribute_key=?", new String[]{key}, null, null, "_id Asc");
                    while (option.moveToNext()) {
                        // Column 2 holds the value that is sent and stored; column 3 holds the
                        // label that is shown.
                        values.add(option.getString(2));
                        names.add(option.getString(3));
                    }
                    option.close();
                    Spinner spinner = new Spinner(this);
                    spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
                    // The map is keyed by attribute key, so two attributes sharing a key would
                    // both use the later option list.
                    optionValues.put(key, values);
                    input = spinner;
                } else {
                    EditText editText = new EditText(this);
                    editText.setSingleLine(true);
                    input = editText;
                }
                attributeList.addView(input);

                // The lists are appended only after both views are added, so a row that throws
                // partway leaves no list entry and the indexes stay aligned.
                attributeKeys.add(key);
                attributeTypes.add(type);
                attributeNames.add(name);
                attributeViews.add(input);
            }
        } catch (Exception e) {
            // 読めた分までの入力欄を表示する
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
    }

    /**
     * 保存済みのお客様情報（tblAppManasysCustomerInfo）を入力欄に入れる
     */
    private void setCustomerInfo() {
        // Every saved row goes into a key-to-value map (column 1 key, column 2 value). A later
        // duplicate key overwrites an earlier one, and a read failure keeps whatever was read
        // before it.
        Map<String, String> info = new HashMap<String, String>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = new SQLiteDBHelper(this).getReadableDatabase();
            c = db.query("tblAppManasysCustomerInfo", SQLiteDBHelper.COLUMN_LIST_CUSTOMER_INFO, null, null, null, null, "_id Asc");
            while (c.moveToNext()) {
                info.put(c.getString(1), c.getString(2));
            }
        } catch (Exception e) {
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }

        // Only keys that are present are applied, so an empty table, as on a first launch, leaves
        // the form blank.
        if (info.containsKey("customer_name")) {
            customerName.setText(info.get("customer_name"));
        }
        // A sex value of "1" checks male and "2" checks female; any other value leaves the group
        // unchanged.
        if ("1".equals(info.get("sex"))) {
            sexGroup.check(R.id.sex_male);
        } else if ("2".equals(info.get("sex"))) {
            sexGroup.check(R.id.sex_female);
        }
        for (int i = 0; i < attributeKeys.size(); i++) {
            String value = info.get(attributeKeys.get(i));
            if (value == null) {
                continue;
            }
            View view = attributeViews.get(i);
            if (view instanceof Spinner) {
                // A saved value that is missing from the option list gives -1, and the spinner
                // keeps its default first item.
                int position = optionValues.get(attributeKeys.get(i)).indexOf(value);
                if (position >= 0) {
                    ((Spinner) view).setSelection(position);
                }
            } else {
                ((EditText) view).setText(value);
            }
        }
    }

    /**
     * お客様情報をサーバーに登録し、成功したらローカルDBに保存する非同期タスク
     */
    public class executeCustomerRegister extends AsyncTask<String, Void, String> {

        public ProgressDialog m_ProgressDialog;
        private String name;
        private String sex;
        /**
         * values[i] is the snapshot of field i taken in the constructor, in attributeKeys order.
         * doInBackground reads only these copies and never the views.
         */
        private List<String> values = new ArrayList<String>();
        /**
         * Written in doInBackground and read in onPostExecute. It stays "" when the request or the
         * JSON parse fails.
         */
        private String status = "";

        public executeCustomerRegister(String name, String sex) {
            this.name = name;
            this.sex = sex;
            // 入力欄はUIスレッドで読んでおく
            for (int i = 0; i < attributeKeys.size(); i++) {
                values.add(getAttributeValue(i));
            }
        }

        @Override
        protected void onPreExecute() {
            m_ProgressDialog = new ProgressDialog(CustomerAttributeActivity.this);
            m_ProgressDialog.setMessage(getString(R.string.loading_message));
            m_ProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Uri.Builder percent-encodes each parameter, so Japanese names and free text survive.
            // Each attribute key becomes its own query parameter after the fixed ones.
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(getString(R.string.http_scheme));
            builder.authority(getString(R.string.jm_api_domain));
            builder.path(getString(R.string.jm_api_path));
            builder.appendQueryParameter("shop_id", getString(R.string.shop_id));
            builder.appendQueryParameter("module", getString(R.string.module_customer_register));
            builder.appendQueryParameter("device_token", getUserDeviceToken());
            builder.appendQueryParameter("device_type", getString(R.string.device_type));
            builder.appendQueryParameter("customer_name", name);
            builder.appendQueryParameter("sex", sex);
            for (int i = 0; i < attributeKeys.size(); i++) {
                builder.appendQueryParameter(attributeKeys.get(i), values.get(i));
            }

            String result = null;
            try {
                URL url = new URL(builder.toString());
                HttpGetObject http = new HttpGetObject(url);
                // connect() is true only for HTTP 200 with a readable body; otherwise result stays
                // null.
                if (http.connect()) {
                    result = http.getString();
                } else {
                    // デバイストークンを含むクエリはログに出さない
                    Log.d("http_connection_error", "接続エラーURL: " + url.getProtocol() + "://" + url.getAuthority() + url.getPath());
                }
            } catch (MalformedURLException e) {
            }

            try {
                // A null result is parsed as "", which throws JSONException. Any network failure
                // or unexpected body therefore leaves status as "", and only a response.status of
                // "ok" counts as success.
                status = new JSONObject(result == null ? "" : result).getJSONObject("response").getString("status");
            } catch (JSONException e) {
            }

            if ("ok".equals(status)) {
                // 名前(種別"0")・性別(種別"1")・属性の順に、MainActivityの同期と同じ形で保存する
                SQLiteDatabase db = SQLiteDBHelper.getInstance(CustomerAttributeActivity.this).getWritableDatabase();
                // The table is emptied and rebuilt rather than updated, so rows for attributes no
                // longer in the list are dropped. Name and sex get types "0" and "1" with fixed
                // labels.
                db.delete("tblAppManasysCustomerInfo", null, null);
                insertCustomerInfo(db, "customer_name", name, "0", "お名前");
                insertCustomerInfo(db, "sex", sex, "1", "性別");
                for (int i = 0; i < attributeKeys.size(); i++) {
                    insertCustomerInfo(db, attributeKeys.get(i), values.get(i), attributeTypes.get(i), attributeNames.get(i));
                }
            }
            return null;
        }

        /**
         * Writes one row per field with its key, value, type and display name.
         */
        private void insertCustomerInfo(SQLiteDatabase db, String key, String value, String type, String name) {
            ContentValues cv = new ContentValues();
            cv.put("attribute_key", key);
            cv.put("attribute_value", value);
            cv.put("attribute_type", type);
            cv.put("attribute_name", name);
            db.insert("tblAppManasysCustomerInfo", null, cv);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before either outcome; the isShowing check skips a dialog
            // that is already gone.
            if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                m_ProgressDialog.dismiss();
            }
            // On any status other than "ok", the user stays on the form with the entries intact
            // and can save again.
            if (!"ok".equals(status)) {
                Toast.makeText(CustomerAttributeActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
                return;
            }

            // isFirst defaults to true when unset, so the first successful save leads to the home
            // screen. Afterwards it is false, and the screen returns RESULT_OK to its caller.
            boolean first = checkPref.getBoolean("isFirst", true);
            SharedPreferences.Editor editor = checkPref.edit();
            editor.putBoolean("isSet", true);
            editor.putBoolean("isFirst", false);
            // commit() writes synchronously, so both flags are stored before the next screen
            // starts.
            editor.commit();

            if (first) {
                // 初回起動はホーム画面へ
                startActivity(new Intent(CustomerAttributeActivity.this, HomeTopActivity.class));
            } else {
                setResult(RESULT_OK);
            }
            finish();
        }
    }
}
