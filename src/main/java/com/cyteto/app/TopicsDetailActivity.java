/*
 * Shows one topic picked by list index. After topicsInfoSetting fills the inherited parallel
 * arrays, the entry at the "position" extra supplies the date and title text. The entry is then
 * recorded as read in the "read_info" preferences, using the same key the list screen checks to
 * choose its unread row layout. Its content is wrapped in an HTML page and rendered in a WebView.
 */
package com.cyteto.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class TopicsDetailActivity extends AppBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topics_detail);

		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent; the same index is read from all five arrays, so
		// each must have an entry at it.
		Integer position = intent.getIntExtra("position", 0);

		topicsInfoSetting();

		// When there is no title data, only a toast is shown; the content, the WebView and the
		// back button are not set up.
		if (topicsTitleArray == null) {
			Toast.makeText(this, getString(R.string.no_topics_message), Toast.LENGTH_LONG).show();

		} else {

			String topics_postid = topicsPostIdArray[position];
			String topics_postdate = topicsPostDateArray[position];
			String topics_title = topicsTitleArray[position];
			String topics_content = topicsContentArray[position];
			String topics_image = topicsImageArray[position];

			TextView topics_date_txt = (TextView) findViewById(R.id.topics_date);
			topics_date_txt.setText(topics_postdate);

			TextView topics_title_txt = (TextView) findViewById(R.id.topics_title);
			topics_title_txt.setText(topics_title);

		    // 既読記録
			SharedPreferences read_sp = this.getSharedPreferences("read_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor read_editor = read_sp.edit();

			// The key is the post id string directly followed by the post date string, the same
			// concatenation the list adapter reads.
			read_editor.putBoolean(topics_postid + topics_postdate, true);
			// commit writes synchronously, so the read flag is stored before topicsInfoSetting
			// runs again below.
			read_editor.commit();

			// 既読記録後HeaderのBadge表示のリロード処理
			topicsInfoSetting();

			// 改行処理
			topics_content = topics_content.replaceAll("\r\n", "<br />");
			// CRLF pairs and double LFs each become one break, e.g. "a\r\nb" and "a\n\nb" both
			// give "a<br />b"; single LFs are left for HTML to collapse into a space.
			topics_content = topics_content.replaceAll("\n\n", "<br />");
			// Each img tag, matched lazily up to its first '>' and allowed to span lines, is
			// wrapped in a div with negative side margins so it reaches past the 20px body margin.
			topics_content = topics_content.replaceAll("<img(.|\\s)*?>", "<div style='margin: 0px -25px -5px -25px;'>$0</div>");

			String html = "<html style='background-color:transparent; background-size:100% 100%;'><head><meta http-equiv='content-type' content='text/html;charset=UTF-8'>";
			html += "<style>";
			html += "body {";
			html += "color:#000000;";
			html += "margin:20px 20px 30px 20px;";
			html += "}";
			html += ".content-img img {";
			html += "max-width:100% !important;";
			html += "height:auto !important;";
			html += "line-height:140%;";
			html += "letter-spacing: 1px;";
			html += "font-size: 16px;";
			html += "}";
			html += "</style>";
			html += "</head><body >";
			html += "<div width='100%' cellspacing='0' cellpadding='0'>";

			// The header image is added only for a string longer than 4 characters; it is
			// HTML-encoded so a quote in it cannot end the src attribute.
			if(topics_image.length() > 4) {
				html += "<div class='content-img' align='center' style='padding:0px 0px 0px;margin:0px -25px 10px -25px;'>";
				html += "<img class='flame' src='" + TextUtils.htmlEncode(topics_image) + "' width='100%'>";
				html += "</div>";
			}

			html += "<div class='content-img' align='left' style='padding:0px 0px 0px 0px;' >" + topics_content + "</div>";
			html += "</div></td></tr></table>";
			html += "</body></html>";

			// WebViewインスタンス生成
			WebView webView = (WebView) findViewById(R.id.webview);
			webView.setBackgroundColor(Color.TRANSPARENT);
			// WebViewにHTMLデータをセットする
			webView.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "utf-8", null);

			ImageButton back_btn = (ImageButton) findViewById(R.id.display_back);

			back_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		ImageButton btn_topics = (ImageButton) findViewById(R.id.footer_btn_topics);
		// The footer topics button is shown as active whether or not data was found.
		btn_topics.setImageResource(R.drawable.footer_btn_topics_on);

	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// Only the shared topic data is refreshed on return; the page already shown is not
		// rebuilt.
		topicsInfoSetting();
	}

}
