/*
 * Shows a web page in a WebView, taking the start address from the launching intent's "url" extra,
 * with footer buttons for back, forward, refresh and opening in a browser. The WebViewClient sends
 * mail, phone, map, store and iTunes links to other apps and loads all other links in place. After
 * every page load and every back or forward tap, the two arrow icons switch between their on and
 * off images to match the WebView's history. The "active" extra picks the header image and the
 * highlighted footer button. The hardware back key walks web history before it leaves the screen.
 */
package com.cyteto.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

@SuppressWarnings("deprecation")
public class HomePageActivity extends AppBaseActivity {
    private WebView mywebview;

    /**
     * Launch address from the intent; the browser button opens this address, not the page
     * currently shown.
     */
    String url;
    ImageButton footer_btn_shopping;
    /**
     * active comes from the string extra "active": 5 shows the gallery heading image and 3
     * highlights the shopping button.
     */
    Integer webviewvalue,active;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.homepage);

	Intent intent = getIntent();
	url = intent.getStringExtra("url");
	topicsInfoSetting();
	footer_btn_shopping=(ImageButton)findViewById(R.id.footer_btn_shop);

	mywebview = (WebView) findViewById(R.id.webview);
	mywebview.setWebChromeClient(new WebChromeClient());
	mywebview.setWebViewClient(new WebViewClient() {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent intent = null;

		// Prefixes are checked first; the later tests are plain substring matches, so any URL
		// containing both "map" and "google" anywhere goes to an external viewer.
		if (url.startsWith("mailto:")) {
		    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		} else if (url.startsWith("tel:")) {
		    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		} else if (url.contains("map") && url.contains("google")) {
		    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else if (url.contains("play") && url.contains("google")) {
		    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} else if (url.contains("itunes")) {
		    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}

		// Returning true stops the WebView from loading a link that was handed to another app; the
		// current page is reloaded meanwhile.
		if (intent != null) {
		    startActivity(intent);
		    view.reload();
		    return true;
		} else {
		    // false lets the WebView load the link itself.
		    return false;
		}
	    }

	    @Override
	    public void onPageFinished(WebView webview, String url) {
		super.onPageFinished(webview, url);

		// Icons are refreshed here as well as in the buttons, because link taps and redirects also
		// change the history.
		if(webview.canGoBack()){
		    ((ImageView) findViewById(R.id.webview_back)).setImageResource(R.drawable.webview_back_on);
		}else{
		    ((ImageView) findViewById(R.id.webview_back)).setImageResource(R.drawable.webview_back);
		}
		if(webview.canGoForward()){
		    ((ImageView) findViewById(R.id.webview_forward)).setImageResource(R.drawable.webview_forward_on);
		}else{
		    ((ImageView) findViewById(R.id.webview_forward)).setImageResource(R.drawable.webview_forward);
		}
	    }
	});
	// A wide viewport with overview mode scales the page to fit the screen width.
	mywebview.getSettings().setUseWideViewPort(true);
	mywebview.getSettings().setLoadWithOverviewMode(true);
	// Scripts and DOM storage are enabled so that pages relying on them work inside the view.
	mywebview.getSettings().setJavaScriptEnabled(true);
	// 画面のズーム機能
	mywebview.getSettings().setBuiltInZoomControls(true);
	mywebview.getSettings().setDomStorageEnabled(true);
	mywebview.loadUrl(url);
	ImageButton webview_back = (ImageButton) findViewById(R.id.webview_back);
	webview_back.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// The icons are set from the history right after navigating and are set again by
		// onPageFinished when the page loads.
		mywebview.goBack();
		if(mywebview.canGoBack()){
		    ((ImageView) findViewById(R.id.webview_back)).setImageResource(R.drawable.webview_back_on);
		}else{
		    ((ImageView) findViewById(R.id.webview_back)).setImageResource(R.drawable.webview_back);
		}
		if(mywebview.canGoForward()){
		    ((ImageView) findViewById(R.id.webview_forward)).setImageResource(R.drawable.webview_forward_on);
		}else{
		    ((ImageView) findViewById(R.id.webview_forward)).setImageResource(R.drawable.webview_forward);
		}
	    }
	});
	ImageButton webview_refresh = (ImageButton) findViewById(R.id.webview_refresh);
	webview_refresh.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		mywebview.reload();
	    }
	});
	ImageButton webview_browser = (ImageButton) findViewById(R.id.webview_browser);
	webview_browser.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HomePageActivity.this);
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage(getString(R.string.dialog_message_web));

			String ok = getString(R.string.dialog_ok);
			String ng = getString(R.string.dialog_ng);

			builder.setPositiveButton(ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The url seen here is the activity field, since no local variable shadows it
					// in this listener.
					Uri oBrowserUri = Uri.parse(url);
					Intent oBrowserIntent = new Intent(Intent.ACTION_VIEW,oBrowserUri);
					startActivity(oBrowserIntent);
				}
			});

			builder.setNegativeButton(ng,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			AlertDialog aDlg = builder.create();
			aDlg.show();
		}
	});
	ImageButton webview_forward = (ImageButton) findViewById(R.id.webview_forward);
	webview_forward.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    mywebview.goForward();
		    if(mywebview.canGoBack()){
			((ImageView) findViewById(R.id.webview_back)).setImageResource(R.drawable.webview_back_on);
		    }else{
			((ImageView) findViewById(R.id.webview_back)).setImageResource(R.drawable.webview_back);
		    }
		    if(mywebview.canGoForward()){
			((ImageView) findViewById(R.id.webview_forward)).setImageResource(R.drawable.webview_forward_on);
		    }else{
			((ImageView) findViewById(R.id.webview_forward)).setImageResource(R.drawable.webview_forward);
		    }
		}
	    });

	//この場合のactive切り替え
	Bundle extras = getIntent().getExtras();
	if (extras != null) {
	    // For example, the extra "active" = "5" parses to 5, so the heading shows gallery_midashi;
	    // any other value hides the heading.
	    active = Integer.parseInt(extras.getString("active"));
	}
	//active 5のときは見出し画像を表示
	//メニュー切り替えアイコン
	if (active == 5){

	    ((ImageView) findViewById(R.id.homepage_midashi)).setImageResource(R.drawable.gallery_midashi);
	}else{
	    findViewById(R.id.homepage_midashi).setVisibility(View.GONE);
	}

	if(active == 3){footer_btn_shopping.setImageResource(R.drawable.footer_btn_shop_on); }
    }

    // 戻るキーでWebViewの履歴を戻る
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// The back key is consumed while web history exists; once it runs out, default handling
	// applies.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && mywebview.canGoBack()) {
	    mywebview.goBack();
            return true;
	}else {
	    return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onRestart() {
	super.onRestart();
	// topicsInfoSetting runs again when the activity returns from being stopped, just as it did in
	// onCreate.
	topicsInfoSetting();
    }
}
