/*
 * Lists topics from the inherited parallel arrays that topicsInfoSetting fills. topicsListSetting
 * builds one map per entry and binds the maps through CustomAdapter. The adapter picks a read or
 * unread row layout from the "read_info" preferences, using the same post id plus post date key
 * the detail screen writes. A tapped row's position is passed to TopicsDetailActivity as the index
 * into those same arrays. Tapping the header logo checks the network and starts
 * ArticleReloadAsyncTask. onRestart rebuilds the list so rows opened in the detail screen come
 * back drawn as read.
 */
package com.cyteto.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一覧表示のActivity
 *
 */
public class TopicsListActivity extends AppBaseActivity implements AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.topics_list);

		// 各種データの取得
		topicsInfoSetting();

		// 一覧リストの表示処理
		topicsListSetting();

		// BOTTOM-BARの設定（記事ボタン）
		ImageButton btn_topics = (ImageButton) findViewById(R.id.footer_btn_topics);
		// Disabled because this screen is the one the button leads to.
		btn_topics.setEnabled(false);
		btn_topics.setImageResource(R.drawable.footer_btn_topics_on);

	}

	/**
	 * 再描画処理
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		topicsInfoSetting();
		topicsListSetting();
	}

	/**
	 * リスト選択処理
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {

	    Intent intent = new Intent(this, TopicsDetailActivity.class);
	    intent.putExtra("position", position);
	    startActivity(intent);

	}

	/**
	 * 一覧リストの表示定義
	 */
	protected void topicsListSetting() {

		// Stays 0 when there is no data, so the list gets an empty adapter but its listeners are
		// still attached.
		Integer size = 0;

		if (topicsTitleArray == null) {
			Toast.makeText(this, getString(R.string.no_topics_message), Toast.LENGTH_LONG).show();

		} else {
			size = topicsTitleArray.length;

		}
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		// ListView表示データの編集
		for (int i = 0; i < size; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("key_date", topicsPostDateArray[i]);
			map.put("key_title", topicsTitleArray[i]);
			map.put("key_slug", topicsSlugArray[i]);
			data.add(map);
		}

		// adapterクラス指定
		CustomAdapter adapter = new CustomAdapter(this, data, R.layout.topics_list_rows,
			new String[] { "key_date", "key_title", "key_slug" }, new int[] { R.id.topics_date, R.id.topics_title });

    	ListView listView = (ListView) findViewById(R.id.listview);
    	listView.setAdapter(adapter);
    	// The activity handles row clicks; the position it receives matches the array index
    	// because the maps are added in array order.
    	listView.setOnItemClickListener(this);

    	ImageView header_logo = (ImageView) findViewById(R.id.header_logo);
    	header_logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivity.getActiveNetworkInfo();

				String no_network_message = getString(R.string.no_network_message);

		    	// ネットワーク未接続の場合のエラーメッセージ
		        if (info == null) {
		        	Toast.makeText(TopicsListActivity.this, no_network_message +"!", Toast.LENGTH_LONG).show();
		            finish();
		        } else {
		        	if (info.isConnected()) {

		        		int type_number = 0;
						try {
							// The topic type id is kept as a string resource; a non-numeric value
							// throws here and falls into the catch, which shows an error and
							// closes the screen.
							type_number = Integer.parseInt(getString(R.string.type_topics));
							ArticleReloadAsyncTask reloadTask = new ArticleReloadAsyncTask(TopicsListActivity.this, type_number);
							reloadTask.execute();

						} catch (Exception e) {
							String error_message = getString(R.string.error_message);
							Toast.makeText(TopicsListActivity.this, error_message, Toast.LENGTH_LONG).show();
							finish();
						}
		            } else {
		            	Toast.makeText(TopicsListActivity.this, no_network_message +"!!", Toast.LENGTH_LONG).show();
			            finish();
		            }
		        }
			}
    	});

	}

	/**
	 * 一覧リストの表示データのバインディングアダプター
	 */
	public class CustomAdapter extends SimpleAdapter {

		LayoutInflater mLayoutInflater;

		public CustomAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses the enclosing activity's inflater.
			mLayoutInflater = getLayoutInflater();

			SharedPreferences mSharedPreferences = getSharedPreferences("read_info", MODE_PRIVATE);

			// A missing key reads as false, so entries never opened get the unread layout.
			if(mSharedPreferences.getBoolean(topicsPostIdArray[position] + topicsPostDateArray[position], false) == false) {
				// A fresh row is inflated on every call instead of reusing convertView, since a
				// recycled row may have the other read-state layout.
				convertView = mLayoutInflater.inflate(R.layout.topics_list_rows_unread, parent, false);
			} else {
				convertView = mLayoutInflater.inflate(R.layout.topics_list_rows, parent, false);
			}

			@SuppressWarnings("unchecked")
			Map<String, String> data = (Map<String, String>) ((ListView) parent).getItemAtPosition(position);

			TextView date = (TextView) convertView.findViewById(R.id.topics_date);
			date.setText(data.get("key_date"));
			TextView title = (TextView) convertView.findViewById(R.id.topics_title);
			title.setText(data.get("key_title"));

			LinearLayout border = (LinearLayout) convertView.findViewById(R.id.topics_list_border);

			// Backgrounds alternate by position: rows 0, 2, 4 get bg_1 and rows 1, 3 get bg_2.
			if(position % 2 == 0) {
				border.setBackgroundResource(R.drawable.topics_list_bg_1);
			} else {
				border.setBackgroundResource(R.drawable.topics_list_bg_2);
			}


			return convertView;

		}
	}
}
