/*
 * Reloads one module's posts, either coupons or topics as chosen by the module value, from the web
 * API in the background, and replaces that module's rows in the local tblAppManasys table.
 * onPreExecute shows a progress dialog on the UI thread. doInBackground calls setArticleArray,
 * which builds the request URL, fetches and parses the JSON into eleven parallel String array
 * fields, then writes one row per array index. Those arrays are the only state shared between the
 * parse and the database write. onPostExecute dismisses the dialog and restarts the calling
 * activity, while onCancelled only dismisses the dialog.
 */
package com.cyteto.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ArticleReloadAsyncTask
 * 新着情報、coupon情報再ロードします。
 *
 */
public class ArticleReloadAsyncTask extends AsyncTask<String, Void, String> {

    /** 記事一覧 */
    private String[] idArray;
    /**
     * Parallel to idArray: index i of every array belongs to the same post, and doInBackground
     * reads each array at every index of idArray.
     */
    private String[] titleArray;
    private String[] contentArray;
    private String[] useArray;
    private String[] slugArray;
    private String[] imageArray;
    private String[] postDateArray;
    private String[] startArray;
    private String[] endArray;
    private String[] postTitleArray;
    private String[] repletionArray;
    private String errorMessage = "";

    /** urlデコード文字コード（utf-8を使用） */
    private final String CHARSET_NAME = "utf-8";
    // 取得・解析の試行回数の上限
    private static final int RETRY_MAX = 3;
    /** 登録用URI */
    private String registerUri = "";
    /** アクティビティ */
    private Activity activity;
    /** モード */
    private int module_type;
    /**
     * Created in onPreExecute and dismissed by onPostExecute or onCancelled, whichever ends the
     * task.
     */
    public ProgressDialog m_ProgressDialog;

    /**
     * コンストラクタ：アクティビティ、モジュール値を設定します。
     * @param activity
     * @param module_type モジュール値
     */
    public ArticleReloadAsyncTask(Activity activity, int module_type) {
        // The activity supplies the string resources, the database context and the dialog's
        // window, and it is the activity restarted when the task finishes, so it must stay usable
        // until then.
        this.activity = activity;

        // Compared with the numeric type_coupon and type_topics resources to pick the module query
        // parameter, and stored as text in the type column.
        this.module_type = module_type;
    }

    /* (非 Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog stays visible for the whole
        // fetch and database write.
        m_ProgressDialog = new ProgressDialog(activity);
        String loadingMessage = activity.getString(R.string.loading_message);
        m_ProgressDialog.setMessage(loadingMessage);
        m_ProgressDialog.show();
    }

    /* (非 Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(String... params) {
        // The loop ends after setArticleArray returns without throwing, or after RETRY_MAX
        // attempts; any exception it lets through restarts the whole request and parse. When every
        // attempt fails the arrays stay null and the stored posts are kept.
        Boolean retry = true;
        int retryCount = 0;
        while(retry) {
            try {
                retry = false;
                setArticleArray(module_type);
            } catch (Exception e) {
                // With RETRY_MAX 3, the first two failures raise retryCount to 1 and 2 and the
                // loop repeats; the third makes it 3, 3 < 3 is false, and the loop stops. The
                // boolean that setArticleArray returns is ignored, so a false return ends the loop
                // without a retry.
                retry = ++retryCount < RETRY_MAX;
            }
        }

        // 新着記事リストを設定
        SQLiteDBHelper helper = SQLiteDBHelper.getInstance(this.activity);
        SQLiteDatabase db = helper.getWritableDatabase();
        String moduleName = Integer.toString(this.module_type);
        // idArray is null only when no attempt reached the array assignments in setArticleArray.
        // An empty data array yields zero-length arrays instead, which still deletes the module's
        // rows and inserts none. The delete's where clause uses the integer module value, so other
        // modules' rows are kept.
        if (idArray != null) {
            // 記事リストを削除
            db.delete("tblAppManasys", "type = " + moduleName, null);
            // 記事ごとに処理
            for (int i = 0; i < idArray.length; i++) {
                // 新着記事リストにデータ登録
                ContentValues cv = new ContentValues();
                // Each index i becomes one row tagged with the module value, holding the decoded
                // strings from setArticleArray.
                cv.put("type", moduleName);
                cv.put("post_id", idArray[i]);
                cv.put("post_title", titleArray[i]);
                cv.put("post_content", contentArray[i]);
                cv.put("post_use", useArray[i]);
                cv.put("post_slug", slugArray[i]);
                cv.put("post_image", imageArray[i]);
                cv.put("post_date", postDateArray[i]);
                cv.put("start", startArray[i]);
                cv.put("end", endArray[i]);
                cv.put("list_title", postTitleArray[i]);
                cv.put("repletion", repletionArray[i]);
                db.insert("tblAppManasys", null, cv);
            }
        }
        return null;
    }

    /**
     * 投稿記事配列セットアップを行う
     * @param type モジュール値
     * @return 取得結果にresponse/dataがない場合はfalse（配列は設定しない）、それ以外はtrue
     */
    private boolean setArticleArray(int type) {
        // URLスキーム取得
        String urlScheme = activity.getString(R.string.http_scheme);
        // URLドメイン取得
        String urlDomain = activity.getString(R.string.jm_api_domain);
        // URLパス取得
        String urlPath = activity.getString(R.string.jm_api_path);
        // ショップID取得
        String shopId = activity.getString(R.string.shop_id);
        // moduleクーポン取得
        String module_coupon = activity.getString(R.string.module_coupon);
        // module記事取得
        String module_topics = activity.getString(R.string.module_topics);

        Uri.Builder b = new Uri.Builder();
        b.scheme(urlScheme);
        b.authority(urlDomain);
        b.path(urlPath);
        b.appendQueryParameter("shop_id", shopId);

        // The module parameter is added only when type equals the numeric type_coupon or
        // type_topics resource; any other value requests the URL with shop_id alone. A non-numeric
        // resource makes parseInt throw, which doInBackground counts as a failed attempt.
        if (type == Integer.parseInt(activity.getString(R.string.type_coupon))) {
            b.appendQueryParameter("module", module_coupon);
        } else if (type == Integer.parseInt(activity.getString(R.string.type_topics))) {
            b.appendQueryParameter("module", module_topics);
        }

        String address = b.toString();

        URL url = null;
        String result = null;
        // A malformed URL or a failed connection leaves result null, and that null is what reaches
        // the JSON parse below.
        try {
            url = new URL(address);
            HttpGetObject httpObject = new HttpGetObject(url);

            /* URLに接続出来た場合 */
            if (httpObject.connect()) {
                result = httpObject.getString();
            } else {
                Log.d("http_connection_error", "接続エラーURL: " + url);
            }
        } catch (MalformedURLException e) {
            // URLが違う場合
        }

        List<String> ids = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        List<String> contents = new ArrayList<String>();
        List<String> uses = new ArrayList<String>();
        List<String> slugs = new ArrayList<String>();
        List<String> images = new ArrayList<String>();
        List<String> postDate = new ArrayList<String>();
        List<String> start = new ArrayList<String>();
        List<String> end = new ArrayList<String>();
        List<String> posttitle = new ArrayList<String>();
        List<String> repletion = new ArrayList<String>();

        JSONObject[] post = null;
        try {
            // Expects {"response": {"data": [ {...}, ... ]}}. If the text is not JSON or either
            // key is absent, the JSONException arrives while post is still null.
            JSONObject apiData = new JSONObject(result);
            JSONObject response = apiData.getJSONObject("response");
            JSONArray responseData = response.getJSONArray("data");
            post = new JSONObject[responseData.length()];
            for (int i = 0; i < post.length; i++) {
                post[i] = responseData.getJSONObject(i);
            }

            // All eleven getString calls run before any list is added to, so a post lacking a key
            // throws before touching the lists, and the lists stay the same length. Example: with
            // three posts where the third has no repletion key, every list keeps two entries.
            for (int j = 0; j < post.length; j++) {
                String idEncode = post[j].getString("post_id");
                String titleEncode = post[j].getString("post_title");
                String contentEncode = post[j].getString("post_content");
                String useEncode = post[j].getString("use");
                String slugEncode = post[j].getString("slug");
                String imageEncode = post[j].getString("post_image");
                String postDateEncode = post[j].getString("post_date");
                String startEncode = post[j].getString("start");
                String endEncode = post[j].getString("end");
                String posttitleEncode = post[j].getString("coupon_post_title");
                String repletionEncode = post[j].getString("repletion");

                try {
                    // URLDecoder.decode turns %XX sequences and '+' into characters using UTF-8. A
                    // malformed % sequence throws IllegalArgumentException, which is not caught
                    // here and makes doInBackground retry the whole fetch with fresh lists.
                    String id = new String(URLDecoder.decode(idEncode, CHARSET_NAME));
                    ids.add(id);

                    String title = new String(URLDecoder.decode(titleEncode, CHARSET_NAME));
                    titles.add(title);

                    String content = new String(URLDecoder.decode(contentEncode, CHARSET_NAME));
                    contents.add(content);

                    String use = new String(URLDecoder.decode(useEncode, CHARSET_NAME));
                    uses.add(use);

                    String slug = new String(URLDecoder.decode(slugEncode, CHARSET_NAME));
                    slugs.add(slug);

                    String image = new String(URLDecoder.decode(imageEncode, CHARSET_NAME));
                    images.add(image);

                    String date = new String(URLDecoder.decode(postDateEncode, CHARSET_NAME));
                    postDate.add(date);

                    String startDate = new String(URLDecoder.decode(startEncode, CHARSET_NAME));
                    start.add(startDate);

                    String endDate = new String(URLDecoder.decode(endEncode, CHARSET_NAME));
                    end.add(endDate);

                    String listTitle = new String(URLDecoder.decode(posttitleEncode, CHARSET_NAME));
                    posttitle.add(listTitle);

                    String repletions = new String(URLDecoder.decode(repletionEncode, CHARSET_NAME));
                    repletion.add(repletions);

                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }

        } catch (JSONException e) {
            // response/dataがない（エラー応答）場合は取得失敗とする
            if (post == null) return false;
            // 解析できた分までを設定する
        }

        // The fields are replaced only here, after parsing ends, so a failed attempt never leaves
        // a mix of old and new arrays; toArray(new String[0]) sizes each array to its list.
        idArray = ids.toArray(new String[0]);
        titleArray = titles.toArray(new String[0]);
        contentArray = contents.toArray(new String[0]);
        useArray = uses.toArray(new String[0]);
        slugArray = slugs.toArray(new String[0]);
        imageArray = images.toArray(new String[0]);
        postDateArray = postDate.toArray(new String[0]);
        startArray = start.toArray(new String[0]);
        endArray = end.toArray(new String[0]);
        postTitleArray = posttitle.toArray(new String[0]);
        repletionArray = repletion.toArray(new String[0]);
        return true;
    }


    /* (非 Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(String result) {

        if(m_ProgressDialog != null && m_ProgressDialog.isShowing()){
            m_ProgressDialog.dismiss();
        }

        // Finishing and then starting the activity's own launching intent recreates it, so its
        // onCreate runs again after the table was rewritten.
        this.activity.finish();
        this.activity.startActivity(this.activity.getIntent());
    }



    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute when the task is cancelled, so the
        // activity is not restarted.
        super.onCancelled();
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
    }
}
