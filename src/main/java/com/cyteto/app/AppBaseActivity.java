/*
 * Wires a shared footer bar and options menu to the app's screens, gates the reservation screen
 * behind a saved customer-attribute flag, and offers confirm-then-launch dialogs for web, map,
 * phone and sharing intents. Subclasses call the protected helpers: setArticleArray loads rows of
 * one type from the local SQLite table into parallel String arrays, which topicsInfoSetting then
 * checks against stored read flags to show an unread badge. Each time the activity starts,
 * reserveCountSetup sends the stored device token to the reservation API and turns the length of
 * the returned data array into a footer badge. onCreate must run before the footer and menu
 * handlers, because they read the check_flag preferences it opens. The content view must contain
 * the footer IDs before onResume runs.
 */
package com.cyteto.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリベースActivity
 */
public class AppBaseActivity extends AppCompatActivity {
    // お知らせ
    protected String[] topicsPostIdArray;
    /**
     * The topics fields are parallel arrays. Index i in each holds the same database row, in
     * ascending _id order, because setArticleArray assigns them together. topicsInfoSetting
     * combines topicsPostIdArray (above) and topicsPostDateArray at each index to form the
     * read-flag key.
     */
    protected String[] topicsTitleArray;
    protected String[] topicsContentArray;
    protected String[] topicsSlugArray;
    protected String[] topicsImageArray;
    protected String[] topicsPostDateArray;

    // TOP画像
    protected String[] imageIdArray;
    /**
     * The top-image fields follow the same parallel-array rule as the topics group. They are
     * filled by the setArticleArray branch whose type equals the type_top_image resource value.
     */
    protected String[] imageTitleArray;
    protected String[] imageContentArray;
    protected String[] imageSlugArray;
    protected String[] imageImageArray;
    protected String[] imagePostDateArray;

    // クーポン
    protected String[] couponIdArray;
    /**
     * The coupon fields are parallel arrays filled by the fallback branch of setArticleArray, so
     * any type other than the topics or top-image type lands here. Only this group also keeps the
     * use, start, end, post-title and repletion columns.
     */
    protected String[] couponTitleArray;
    protected String[] couponContentArray;
    protected String[] couponUseArray;
    protected String[] couponSlugArray;
    protected String[] couponImageArray;
    protected String[] couponPostDateArray;
    protected String[] couponStartArray;
    protected String[] couponEndArray;
    protected String[] couponPostTitleArray;
    protected String[] couponRepletionArray;
    // お客様属性
    private SharedPreferences checkPref;

    /**
     * Opens the check_flag preferences once per instance. The reservation footer button and the
     * options menu read its isSet flag, so a subclass must call super.onCreate before either can
     * run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // お客様属性
        checkPref = getSharedPreferences("check_flag", MODE_PRIVATE);
    }

    /**
     * Refreshes the reservation badge every time the activity becomes visible, including on return
     * from another screen, by issuing a new request through reserveCountSetup.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // 予約カウント取得
        reserveCountSetup();
    }

    /**
     * Rebinds the five footer buttons on every resume. setOnClickListener replaces any earlier
     * listener, so repeated resumes do not stack handlers. findViewById returns null when the
     * current layout lacks a footer ID, and the next call would then throw, so every subclass
     * layout must include all five buttons.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ImageButton btnWidgetHome = (ImageButton) findViewById(R.id.footer_btn_home);
        btnWidgetHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Intent only needs a context for its package and class, so the application
                // context is enough here; startActivity is still called on this activity.
                Context context = getApplicationContext();

                Intent intent = new Intent(context, HomeTopActivity.class);
                startActivity(intent);
            }
        });

        ImageButton btnWidgetTopics = (ImageButton) findViewById(R.id.footer_btn_topics);
        btnWidgetTopics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getApplicationContext();

                Intent intent = new Intent(context, TopicsListActivity.class);
                startActivity(intent);
            }
        });

        ImageButton btnWidgetShop = (ImageButton) findViewById(R.id.footer_btn_shop);
        btnWidgetShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getApplicationContext();

                Intent intent = new Intent(context, HomePageActivity.class);
                // The shop button opens the shared web-view activity with the shop URL resource
                // and an active value of "3". The options menu sends the same two extras for its
                // shop item.
                intent.putExtra("url", getString(R.string.webview_url_shop));
                intent.putExtra("active", "3");
                startActivity(intent);
            }
        });

        ImageButton btnWidgetStamp = (ImageButton) findViewById(R.id.footer_btn_stamp);
        btnWidgetStamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getApplicationContext();

                Intent intent = new Intent(context, StampTableActivity.class);
                startActivity(intent);
            }
        });

        ImageButton btnWidgetReservation = (ImageButton) findViewById(R.id.footer_btn_reservation);
        btnWidgetReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isSet defaults to false, so a user who has never saved customer attributes gets
                // the prompt instead of the reservation screen.
                if(!checkPref.getBoolean("isSet", false)){
                    // The builder takes the clicked view's context, which is this activity,
                    // because a dialog needs an activity window rather than the application
                    // context.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
                    dialog.setTitle(getString(R.string.app_name));
                    dialog.setMessage(getString(R.string.dialog_message_custom));
                    final String okMsg = getString(R.string.dialog_ok);
                    final String ngMsg = getString(R.string.dialog_ng);
                    // OKボタン選択時処理
                    dialog.setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Context context = getApplicationContext();
                            Intent intent = new Intent(context, CustomerAttributeActivity.class);
                            // Request code 0 asks for a result from the attribute screen. The
                            // reservation screen is not opened on this path, so the user has to
                            // tap the reservation button again to reach it.
                            startActivityForResult(intent,0);
                        }

                    });

                    // Cancelボタン選択時処理
                    dialog.setNegativeButton(ngMsg, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining leaves isSet unchanged, so the same prompt appears on the
                            // next tap.
                            Toast.makeText(getApplicationContext(), getString(R.string.dialog_message_reserve_toast), Toast.LENGTH_LONG).show();
                        }
                    });
                    dialog.create().show();
                }else {
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, ReserveTopActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Returning true makes the inflated main menu visible; onOptionsItemSelected below handles its
     * item IDs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item mirrors a footer button. After the switch the call always falls through to
        // super, so the method returns the superclass result even for the items handled here.
        int id = item.getItemId();

        switch (id){
            case R.id.option_menu_01:
                startActivity(new Intent(getApplicationContext(), HomeTopActivity.class));
                break;
            case R.id.option_menu_02:
                startActivity(new Intent(getApplicationContext(), TopicsListActivity.class));
                break;
            case R.id.option_menu_03:
                Intent intent = new Intent(getApplicationContext(), HomePageActivity.class);
                intent.putExtra("url", getString(R.string.webview_url_shop));
                intent.putExtra("active", "3");
                startActivity(intent);
                break;
            case R.id.option_menu_04:
                startActivity(new Intent(getApplicationContext(), StampTableActivity.class));
                break;
            case R.id.option_menu_05:
                // Applies the same attribute gate as the footer reservation button, with this
                // activity as the dialog context.
                if(!checkPref.getBoolean("isSet", false)){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(getString(R.string.app_name));
                    dialog.setMessage(getString(R.string.dialog_message_custom));
                    final String okMsg = getString(R.string.dialog_ok);
                    final String ngMsg = getString(R.string.dialog_ng);
                    // OKボタン選択時処理
                    dialog.setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Context context = getApplicationContext();
                            Intent intent = new Intent(context, CustomerAttributeActivity.class);
                            startActivityForResult(intent,0);
                        }

                    });

                    // Cancelボタン選択時処理
                    dialog.setNegativeButton(ngMsg, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id) {
                            Toast.makeText(getApplicationContext(), getString(R.string.dialog_message_reserve_toast), Toast.LENGTH_LONG).show();
                        }
                    });
                    dialog.create().show();
                }else {
                    startActivity(new Intent(getApplicationContext(), ReserveTopActivity.class));
                }
                break;
            // The back item finishes only this activity, returning to whatever lies beneath it in
            // the task.
            case R.id.option_menu_back:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 記事配列セット
     */
    protected void setArticleArray(int _type){
        // Queries tblAppManasys for rows whose type column equals _type, ordered by _id ascending.
        // Each row is copied into parallel lists, which are then published to one of the three
        // field groups. The outer catch swallows every exception, so a failed open, query, parse
        // or null column leaves the previous arrays in place and the caller sees no error. A query
        // that returns no rows still replaces the group with zero-length arrays, not null.
        try {
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                ArrayList<String> postIdList = new ArrayList<String>();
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

                String whereStr = "type=?";
                String[] params = new String[1];
                // Selection arguments are always strings, so the integer type is converted before
                // binding; for example, _type 2 binds "2".
                params[0] = String.valueOf(_type);
                SQLiteDBHelper helper = new SQLiteDBHelper(this);
                db = helper.getReadableDatabase();

                // SQLiteDBHelper.COLUMN_LIST names the columns, and the loop reads them back by
                // position. Positions 2 through 12 therefore depend on the order of that list.
                c = db.query("tblAppManasys", SQLiteDBHelper.COLUMN_LIST, whereStr, params, null, null, "_id Asc");
                while(c.moveToNext()) {
                    // new String copies each value. A null column makes this constructor throw
                    // NullPointerException, which aborts the whole load through the outer catch.
                    postIdList.add(new String(c.getString(2)));
                    titleList.add(new String(c.getString(3)));
                    contentList.add(new String(c.getString(4)));
                    useList.add(new String(c.getString(5)));
                    slugList.add(new String(c.getString(6)));
                    imageList.add(new String(c.getString(7)));
                    postDateList.add(new String(c.getString(8)));
                    startList.add(new String(c.getString(9)));
                    endList.add(new String(c.getString(10)));
                    postTitleList.add(new String(c.getString(11)));
                    repletionList.add(new String(c.getString(12)));
                }

                // toArray(new String[0]) allocates an array sized to the row count, so every array
                // built here has the same length.
                String[] postIdTable = postIdList.toArray(new String[0]);
                String[] titleTable = titleList.toArray(new String[0]);
                String[] contentTable = contentList.toArray(new String[0]);
                String[] useTable = useList.toArray(new String[0]);
                String[] slugTable = slugList.toArray(new String[0]);
                String[] imageTable = imageList.toArray(new String[0]);
                String[] dateTable = postDateList.toArray(new String[0]);
                String[] startTable = startList.toArray(new String[0]);
                String[] endTable = endList.toArray(new String[0]);
                String[] postTitleTable = postTitleList.toArray(new String[0]);
                String[] repletionTable = repletionList.toArray(new String[0]);

                // Integer.parseInt turns the type resource string into an int for the comparison.
                // A non-numeric resource throws NumberFormatException, and the outer catch then
                // skips every assignment.
                if(_type == Integer.parseInt(getString(R.string.type_topics))){
                    topicsPostIdArray = postIdTable;
                    topicsTitleArray = titleTable;
                    topicsContentArray = contentTable;
                    topicsSlugArray = slugTable;
                    topicsImageArray = imageTable;
                    topicsPostDateArray = dateTable;
                }else if(_type == Integer.parseInt(getString(R.string.type_top_image))){
                    imageIdArray = postIdTable;
                    imageTitleArray = titleTable;
                    imageContentArray = contentTable;
                    imageSlugArray = slugTable;
                    imageImageArray = imageTable;
                    imagePostDateArray = dateTable;
                }else{
                    couponIdArray = postIdTable;
                    couponTitleArray = titleTable;
                    couponContentArray = contentTable;
                    couponUseArray = useTable;
                    couponSlugArray = slugTable;
                    couponImageArray = imageTable;
                    couponPostDateArray = dateTable;
                    couponStartArray = startTable;
                    couponEndArray = endTable;
                    couponPostTitleArray = postTitleTable;
                    couponRepletionArray = repletionTable;
                }

            }
            finally{
                // The nested finally blocks close the database even if closing the cursor throws.
                // The cursor is closed first because it reads from the open database.
                try {
                    if(c != null) c.close();
                }
                finally{
                    if(db != null) db.close();
                }
            }
        }
        catch(Exception e){}
    }

    /**
     * 記事配列セット
     */
    protected void setArticleArray(int _type, String _slug){
        // Performs the same load as setArticleArray(int) but also filters on post_slug, so the
        // chosen group holds only rows matching both the type and the slug. Zero matches publish
        // empty arrays, and errors are swallowed exactly as in the one-argument version.
        try {
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                ArrayList<String> postIdList = new ArrayList<String>();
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

                List<String> paramsSet = new ArrayList<String>();
                paramsSet.add(new String(String.valueOf(_type)));
                String whereStr = "type=?";
                // The placeholder order must match paramsSet: type first, then slug.
                whereStr = whereStr + " AND " + "post_slug=?";
                // A null _slug makes new String throw NullPointerException here. The outer catch
                // absorbs it and leaves the arrays unchanged.
                paramsSet.add(new String(_slug));
                String[] params = paramsSet.toArray(new String[0]);

                SQLiteDBHelper helper = new SQLiteDBHelper(this);
                db = helper.getReadableDatabase();

                c = db.query("tblAppManasys", SQLiteDBHelper.COLUMN_LIST, whereStr, params, null, null, "_id Asc");

                while(c.moveToNext()) {
                    postIdList.add(new String(c.getString(2)));
                    titleList.add(new String(c.getString(3)));
                    contentList.add(new String(c.getString(4)));
                    useList.add(new String(c.getString(5)));
                    slugList.add(new String(c.getString(6)));
                    imageList.add(new String(c.getString(7)));
                    postDateList.add(new String(c.getString(8)));
                    startList.add(new String(c.getString(9)));
                    endList.add(new String(c.getString(10)));
                    postTitleList.add(new String(c.getString(11)));
                    repletionList.add(new String(c.getString(12)));
                }

                String[] postIdTable = postIdList.toArray(new String[0]);
                String[] titleTable = titleList.toArray(new String[0]);
                String[] contentTable = contentList.toArray(new String[0]);
                String[] useTable = useList.toArray(new String[0]);
                String[] slugTable = slugList.toArray(new String[0]);
                String[] imageTable = imageList.toArray(new String[0]);
                String[] dateTable = postDateList.toArray(new String[0]);
                String[] startTable = startList.toArray(new String[0]);
                String[] endTable = endList.toArray(new String[0]);
                String[] postTitleTable = postTitleList.toArray(new String[0]);
                String[] repletionTable = repletionList.toArray(new String[0]);

                // Uses the same type-to-group mapping as the one-argument overload, including the
                // coupon fallback for unmatched types.
                if(_type == Integer.parseInt(getString(R.string.type_topics))){
                    topicsPostIdArray = postIdTable;
                    topicsTitleArray = titleTable;
                    topicsContentArray = contentTable;
                    topicsSlugArray = slugTable;
                    topicsImageArray = imageTable;
                    topicsPostDateArray = dateTable;
                }else if(_type == Integer.parseInt(getString(R.string.type_top_image))){
                    imageIdArray = postIdTable;
                    imageTitleArray = titleTable;
                    imageContentArray = contentTable;
                    imageSlugArray = slugTable;
                    imageImageArray = imageTable;
                    imagePostDateArray = dateTable;
                }else{
                    couponIdArray = postIdTable;
                    couponTitleArray = titleTable;
                    couponContentArray = contentTable;
                    couponUseArray = useTable;
                    couponSlugArray = slugTable;
                    couponImageArray = imageTable;
                    couponPostDateArray = dateTable;
                    couponStartArray = startTable;
                    couponEndArray = endTable;
                    couponPostTitleArray = postTitleTable;
                    couponRepletionArray = repletionTable;
                }

            }
            finally{
                try {
                    if(c != null) c.close();
                }
                finally{
                    if(db != null) db.close();
                }
            }
        }
        catch(Exception e){}
    }

    /**
     * ユーザーデバイストークン
     *
     * @return ユーザーデバイストークン
     */
    protected String getUserDeviceToken(){
        // Defaults to the empty string, which is what callers get when the table has no rows or
        // any step throws.
        String ret = "";

        Cursor c = null;
        SQLiteDatabase db = null;

        try {
            SQLiteDBHelper helper = new SQLiteDBHelper(this);
            db = helper.getReadableDatabase();

            // An empty selection with null arguments applies no row filter.
            c = db.query("tblAppManasysUser", SQLiteDBHelper.COLUMN_LIST_USER, "", null, null, null, null);
            // Each row overwrites ret, so with several rows the token comes from the last row the
            // cursor returns. Column 1 is read by its position in COLUMN_LIST_USER.
            while(c.moveToNext()) {
                ret = new String(c.getString(1));
            }
        }
        catch(Exception e){
        }
        finally {
            // Closes the cursor before the database that backs it.
            if(c != null) c.close();
            if(db != null) db.close();
        }

        return ret;
    }

    /**
     * TOPICSの新着情報セット
     */
    protected void topicsInfoSetting(){
        // 記事配列取得
        setArticleArray(1);

        // Counts topics whose read flag is unset and shows that count on the footer badge.
        // setArticleArray is called with the literal 1, which updates the topics arrays only when
        // 1 equals the type_topics resource value. If the load fails, the previous arrays, or null
        // on first use, are counted instead. postMax stays 0 while the arrays are null, so that
        // case shows no badge.
        Integer postMax = 0;
        if(topicsTitleArray != null){
            postMax = topicsTitleArray.length;
        }

        // read_info holds one boolean per read topic. This method only reads the flags and never
        // writes them.
        SharedPreferences prefRead = getSharedPreferences("read_info", MODE_PRIVATE);

        ImageView footer_topics_newicon = (ImageView)findViewById(R.id.footer_topics_newicon);
        TextView footer_topics_cnt_label = (TextView)findViewById(R.id.footer_topics_new_cnt_label);

        // 新着カウント取得
        int cnt = 0;
        for (int i = 0; i < postMax; i++) {
            // The key is the post ID followed directly by the post date; for example, ID "12" with
            // date "D" gives "12D", so a topic whose date changes counts as unread again. Indexing
            // the ID and date arrays by the title array's length relies on setArticleArray filling
            // all of them together.
            if(!prefRead.getBoolean(topicsPostIdArray[i]+topicsPostDateArray[i], false)){
                cnt++;
            }
        }

        // A count of zero hides the icon and the label with GONE, so they take no footer space.
        // Any positive count shows the number; for example, 3 unread topics give the label "3".
        if(cnt > 0){
            footer_topics_newicon.setVisibility(View.VISIBLE);
            footer_topics_cnt_label.setVisibility(View.VISIBLE);
            footer_topics_cnt_label.setText(String.valueOf(cnt));
        }else{
            footer_topics_newicon.setVisibility(View.GONE);
            footer_topics_cnt_label.setVisibility(View.GONE);
        }
    }

    /**
     * 予約カウント
     */
    protected void reserveCountSetup(){
        // Builds the request URL from resource strings plus the stored device token, starts
        // ReserveJsonTask, and updates the reservation badge from its response.
        // appendQueryParameter encodes each value, so an empty token still produces an empty
        // device_token parameter rather than dropping it.
        final String scheme = getString(R.string.http_scheme);
        final String apiDomain = getString(R.string.jm_api_domain);
        final String apiPath = getString(R.string.jm_api_path_reserve);
        final String shopId = getString(R.string.shop_id);
        final String module = getString(R.string.module_list);
        // Reads the local user table on the calling thread before the request. An empty token is
        // sent when none is stored.
        String deviceToken = this.getUserDeviceToken();
        final String deviceType = getString(R.string.device_type);
        final String appType = getString(R.string.app_type);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme)
                .authority(apiDomain)
                .path(apiPath)
                .appendQueryParameter("shop_id", shopId)
                .appendQueryParameter("module", module)
                .appendQueryParameter("device_token", deviceToken)
                .appendQueryParameter("device_type", deviceType)
                .appendQueryParameter("app_type", appType);
        // URL文字列
        String url = builder.toString();

        // Only postExecute does any work. The other callback methods are required by
        // ReserveJsonTask.AsyncCallback and left empty.
        ReserveJsonTask task = new ReserveJsonTask(new ReserveJsonTask.AsyncCallback() {

            @Override
            public void preExecute() {
                // 処理なし
            }

            @Override
            public void progressUpdate(int progress) {
                // 処理なし
            }

            @Override
            public void cancel() {
                // 処理なし
            }

            @Override
            public void postExecute(String _jsonStr) {
                // 取得カウント
                int cnt = 0;
                // reserve_not_get_count holds a first_time flag that limits the failure toast to
                // once per run of consecutive failures.
                SharedPreferences prefReserve = getSharedPreferences("reserve_not_get_count", MODE_PRIVATE);
                SharedPreferences.Editor ed = prefReserve.edit();
                // A null or empty body counts as a failed call. The toast shows only while
                // first_time is true, and the flag is then set false, so consecutive failures show
                // it once. The badge is not touched and keeps its previous state.
                if((_jsonStr == null) || (_jsonStr.length() == 0)){
                    boolean first = prefReserve.getBoolean("first_time", true);
                    if(first){
                        // APIの呼び出しに失敗
                        Toast.makeText(getApplicationContext(), getString(R.string.reserve_not_get_count_toast), Toast.LENGTH_SHORT).show();
                        ed.putBoolean("first_time", false);
                        ed.commit();
                    }
                }else {
                    try {
                        // Expects an object whose response member holds a data array. The badge
                        // shows the length of that array; for example, data with 4 entries gives
                        // "4".
                        JSONObject json = new JSONObject(_jsonStr);
                        JSONObject jsonResponse = json.getJSONObject("response");
                        JSONArray reservationArray = jsonResponse.getJSONArray("data");

                        if(reservationArray != null){
                            if(reservationArray.length() > 0){
                                cnt = reservationArray.length();
                            }
                        }
                    } catch (JSONException e) {
                        // A missing member or malformed JSON resets the count to 0, which hides
                        // the badge.
                        cnt = 0;
                    }
                    ImageView footer_reservation_newicon = (ImageView)findViewById(R.id.footer_reservation_newicon);
                    TextView footer_reservation_cnt_label = (TextView)findViewById(R.id.footer_reservation_new_cnt_label);
                    if(cnt > 0){
                        footer_reservation_newicon.setVisibility(View.VISIBLE);
                        footer_reservation_cnt_label.setVisibility(View.VISIBLE);
                        footer_reservation_cnt_label.setText(String.valueOf(cnt));
                    }else{
                        footer_reservation_newicon.setVisibility(View.GONE);
                        footer_reservation_cnt_label.setVisibility(View.GONE);
                    }
                    // A non-empty response re-arms first_time, so the next failure shows the toast
                    // again. commit writes the change synchronously.
                    ed.putBoolean("first_time", true);
                    ed.commit();
                }
            }
        });
        // execute receives the URL string, and the callback above fires when the task finishes.
        task.execute(url);
    }

    /**
     * WEB表示
     */
    protected void openWeb(final String url){
        // ダイアログ表示
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Asks for confirmation before leaving the app. OK hands url to whatever app handles
        // ACTION_VIEW for it, and Cancel just dismisses the dialog. url is final because the click
        // listener captures it.
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.dialog_message_web));
        final String okMsg = getString(R.string.dialog_ok);
        final String ngMsg = getString(R.string.dialog_ng);

        // OKボタン選択時処理
        dialog.setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Uri.parse does not validate its input, so the URL string must already be well
                // formed.
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        // Cancelボタン選択時処理
        dialog.setNegativeButton(ngMsg, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // 処理なし
            }
        });

        // create builds the dialog and show displays it; both must run on the UI thread, like
        // every other dialog helper here.
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * WEB表示
     */
    protected void openWeb(final String url, String title){
        // ダイアログ表示
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Follows the same flow as openWeb(url), but the dialog message is the caller's title
        // instead of the dialog_message_web resource.
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(title);
        final String okMsg = getString(R.string.dialog_ok);
        final String ngMsg = getString(R.string.dialog_ng);

        // OKボタン選択時処理
        dialog.setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        // Cancelボタン選択時処理
        dialog.setNegativeButton(ngMsg, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // 処理なし
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * マップアクセス
     */
    protected void accessDialog(){
        // ダイアログ表示
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Confirms, then opens the address resource in the maps package. When that package is
        // missing, it falls back to the package's store page.
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.dialog_message_map));
        final String okMsg = getString(R.string.dialog_ok);
        final String ngMsg = getString(R.string.dialog_ng);

        // OKボタン選択時処理
        dialog.setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try
                {
                    String mapAdd = getString(R.string.address);
                    // getApplicationInfo serves only as an existence check. It throws
                    // NameNotFoundException when the maps package is not installed, which jumps to
                    // the store fallback before the geo intent is built.
                    getPackageManager().getApplicationInfo("com.google.android.apps.maps", PackageManager.GET_META_DATA);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The geo URI with 0,0 and a q parameter asks the handler to search for the
                    // address text, which is appended as is.
                    Uri data = Uri.parse("geo:0,0?q="+mapAdd);
                    intent.setData(data);
                    startActivity(intent);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    try{
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.apps.maps")));
                    } catch(ActivityNotFoundException ex){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.apps.maps")));
                    }
                }
            }
        });

        // Cancelボタン選択時処理
        dialog.setNegativeButton(ngMsg, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // 処理なし
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * マップアクセス
     */
    protected void accessDialog(final String address){
        // ダイアログ表示
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Identical to accessDialog() except that the search text is the caller's address instead
        // of the address resource.
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.dialog_message_map));
        final String okMsg = getString(R.string.dialog_ok);
        final String ngMsg = getString(R.string.dialog_ng);

        // OKボタン選択時処理
        dialog.setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try
                {
                    String mapAdd = address;
                    getPackageManager().getApplicationInfo("com.google.android.apps.maps", PackageManager.GET_META_DATA);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri data = Uri.parse("geo:0,0?q="+mapAdd);
                    intent.setData(data);
                    startActivity(intent);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    try{
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.apps.maps")));
                    } catch(ActivityNotFoundException ex){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.apps.maps")));
                    }
                }
            }
        });

        // Cancelボタン選択時処理
        dialog.setNegativeButton(ngMsg, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // 処理なし
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }


    /**
     * 電話アクセス
     */
    protected void telDialog(){
        // Shows the configured number above the prompt, separated by CRLF. OK opens the dialer
        // with the number filled in through ACTION_DIAL, which does not place the call and needs
        // no call permission.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.app_name));
        String message = getString(R.string.dialog_message_tell);
        dialog.setMessage(getString(R.string.tel_no) + "\r\n" + message);
        final String okMsg = getString(R.string.dialog_ok);
        final String ngMsg = getString(R.string.dialog_ng);

        // OKボタン選択時処理
        dialog.setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The number resource is read again when OK is tapped and becomes the tel: URI.
                Uri uri = Uri.parse("tel:" + getString(R.string.tel_no));
                Intent i = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(i);
            }
        });

        // Cancelボタン選択時処理
        dialog.setNegativeButton(ngMsg, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // 処理なし
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * 電話アクセス
     */
    protected void telDialog(final String telNo){
        // Works like telDialog(), except the caller's number is used both in the message and in
        // the tel: URI.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(telNo + "\r\n" + getString(R.string.dialog_message_tell));
        final String okMsg = getString(R.string.dialog_ok);
        final String ngMsg = getString(R.string.dialog_ng);

        // OKボタン選択時処理
        dialog.setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("tel:" + telNo);
                Intent i = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(i);
            }
        });

        // Cancelボタン選択時処理
        dialog.setNegativeButton(ngMsg, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // 処理なし
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * LINEのインテント起動
     */
    protected void shareOnLine(){
        // Checks the jp.naver.line.android package up front, so without it the user gets a toast
        // and no dialog appears.
        if(!appInstalledOrNot("jp.naver.line.android")){
            Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
            return;
        }

        // ダイアログ表示
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.dialog_message_line));
        final String okMsg = getString(R.string.dialog_ok);
        final String ngMsg = getString(R.string.dialog_ng);

        // OKボタン選択時処理
        dialog.setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try
                {
                    // The message is the introduction text, a blank line, the Android label and
                    // URL, another blank line, then the iOS label and URL. shareOnTwitter and
                    // shareOnMail build the same text.
                    String text = getString(R.string.introduction_str) + "\r\n\r\n" +
                            getString(R.string.introduction_str_android);
                    text = text + getString(R.string.introduction_url);
                    text = text + "\r\n\r\n" + getString(R.string.introduction_str_ios);
                    text = text + getString(R.string.introduction_url_ios);

                    // The text goes into the URI path, so it is percent-encoded as UTF-8. A
                    // literal plus sign is encoded as %2B first, so the replace only affects
                    // spaces; for example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc". If the
                    // encoding were unsupported, the raw text would be used.
                    try {
                        // URLEncoderは空白を「+」にするので「%20」に直す
                        text = URLEncoder.encode(text, "utf-8").replace("+", "%20");
                    }  catch (UnsupportedEncodingException e1) {
                        // 処理なし
                    }
                    // Rechecks the package when OK is tapped. If the package was removed after the
                    // dialog opened, NameNotFoundException leads to the store fallback.
                    getPackageManager().getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri data = Uri.parse("line://msg/text/" + text);
                    intent.setData(data);
                    startActivity(intent);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    try{
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "jp.naver.line.android")));
                    } catch(ActivityNotFoundException ex){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "jp.naver.line.android")));
                    }
                }
            }
        });

        // Cancelボタン選択時処理
        dialog.setNegativeButton(ngMsg, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // 処理なし
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Twitterのインテント起動
     */
    protected void shareOnTwitter(){
        // As in shareOnLine, a missing com.twitter.android package stops with a toast before any
        // dialog appears.
        if(!appInstalledOrNot("com.twitter.android")){
            Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
            return;
        }

        // ダイアログ表示
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.dialog_message_twitter));
        final String okMsg = getString(R.string.dialog_ok);
        final String ngMsg = getString(R.string.dialog_ng);

        // OKボタン選択時処理
        dialog.setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String intent_text = getString(R.string.introduction_str) + "\r\n\r\n" +
                        getString(R.string.introduction_str_android);
                intent_text = intent_text + getString(R.string.introduction_url);
                intent_text = intent_text + "\r\n\r\n" + getString(R.string.introduction_str_ios);
                intent_text = intent_text + getString(R.string.introduction_url_ios);

                // ACTION_SEND with text/plain plus setPackage limits the share to that one
                // package. If the package has no matching activity, startActivity throws
                // ActivityNotFoundException and the store pages are tried.
                Intent intent_twitter=new Intent();
                intent_twitter.setAction(Intent.ACTION_SEND);
                intent_twitter.setType("text/plain");
                intent_twitter.putExtra(Intent.EXTRA_TEXT, intent_text);
                intent_twitter.setPackage("com.twitter.android");
                try {
                    startActivity(intent_twitter);
                } catch(ActivityNotFoundException ex) {
                    try{
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.twitter.android")));
                    } catch(ActivityNotFoundException exp){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.twitter.android")));
                    }
                }
            }
        });

        // Cancelボタン選択時処理
        dialog.setNegativeButton(ngMsg, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // 処理なし
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Mailのインテント起動
     */
    protected void shareOnMail(){
        // ダイアログ表示
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // This helper has no install check: any app that handles mailto: can receive the message.
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.dialog_message_mail));
        final String okMsg = getString(R.string.dialog_ok);
        final String ngMsg = getString(R.string.dialog_ng);

        // OKボタン選択時処理
        dialog.setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String title = getString(R.string.mail_title);
                String intent_text = getString(R.string.introduction_str) + "\r\n\r\n" +
                        getString(R.string.introduction_str_android);
                intent_text = intent_text + getString(R.string.introduction_url);
                intent_text = intent_text + "\r\n\r\n" + getString(R.string.introduction_str_ios);
                intent_text = intent_text + getString(R.string.introduction_url_ios);

                // An empty mailto: address leaves the recipient for the user to fill in.
                // ACTION_SENDTO with a mailto URI limits the choice to mail handlers, and the
                // subject and body come from the extras.
                Uri uri = Uri.parse("mailto:" + "");
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra(Intent.EXTRA_SUBJECT, title);
                it.putExtra(Intent.EXTRA_TEXT, intent_text);

                startActivity(it);
            }
        });

        // Cancelボタン選択時処理
        dialog.setNegativeButton(ngMsg, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // 処理なし
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Facebookのインテント起動
     */
    protected void shareOnFacebook(){
        // Uses the same install gate as the other app-specific share methods, here for
        // com.facebook.katana.
        if(!appInstalledOrNot("com.facebook.katana")){
            Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
            return;
        }

        // ダイアログ表示
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.dialog_message_facebook));
        final String okMsg = getString(R.string.dialog_ok);
        final String ngMsg = getString(R.string.dialog_ng);

        // OKボタン選択時処理
        dialog.setPositiveButton(okMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the Android introduction URL is shared here, unlike the longer text that
                // the other share methods build.
                String intent_text = getString(R.string.introduction_url);
                Intent intent_facebook = new Intent();
                intent_facebook.setAction(Intent.ACTION_SEND);
                intent_facebook.setType("text/plain");
                intent_facebook.putExtra(Intent.EXTRA_TEXT, intent_text);
                intent_facebook.setPackage("com.facebook.katana");
                try {
                    startActivity(intent_facebook);
                } catch(ActivityNotFoundException ex) {
                    try{
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.facebook.katana")));
                    } catch(ActivityNotFoundException exp){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.facebook.katana")));
                    }
                }
            }
        });

        // Cancelボタン選択時処理
        dialog.setNegativeButton(ngMsg, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // 処理なし
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * パッケージ登録チェック
     */
    private boolean appInstalledOrNot(String packageName) {
        // The result is true only if the package manager finds the package.
        PackageManager pm = getPackageManager();
        // GET_ACTIVITIES asks for the package's activity list, but only whether getPackageInfo
        // throws matters. shareOnLine, shareOnTwitter and shareOnFacebook call this before showing
        // their dialogs.
        boolean app_installed;
        try{
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
