/*
 * Shows the reservation top screen. Four buttons open the reservation flow: three start
 * ReserveActivity with a "start_fragment" extra naming its first screen (menu, calendar or staff),
 * and the fourth opens ReserveListActivity. topicsInfoSetting runs on create and again on every
 * restart. Each resume empties the "reserve_params" preferences, so reservation values stored
 * there start blank whenever this screen comes back to the front.
 */
package com.cyteto.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

public class ReserveTopActivity extends AppBaseActivity {
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reserve_top);

        topicsInfoSetting();
        
        ImageButton btn_menu = (ImageButton)findViewById(R.id.reserve_top_btn_menu);
        btn_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ReserveActivity.class);
				intent.putExtra("start_fragment","menu");
				startActivity(intent);				
			}
        });

        ImageButton btn_calendar = (ImageButton)findViewById(R.id.reserve_top_btn_calendar);
        btn_calendar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ReserveActivity.class);
				intent.putExtra("start_fragment", "calendar");
				startActivity(intent);				
			}
        });

        ImageButton btn_staff = (ImageButton)findViewById(R.id.reserve_top_btn_staff);
        btn_staff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ReserveActivity.class);
				intent.putExtra("start_fragment", "staff");
				startActivity(intent);				
			}
        });

        ImageButton btn_list = (ImageButton)findViewById(R.id.reserve_top_btn_list);
        btn_list.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No "start_fragment" extra is set here, since the list is a separate activity
				// rather than a screen of ReserveActivity.
				Intent intent = new Intent(getApplicationContext(), ReserveListActivity.class);

				startActivity(intent);				
			}
        });

        //フッタメニューON
        ImageButton btn_reservation_on = (ImageButton)findViewById(R.id.footer_btn_reservation);
        // The reservation footer button is disabled and shows its "on" image to mark this as the
        // current tab, so it cannot be tapped while this screen is shown.
        btn_reservation_on.setEnabled(false);
        btn_reservation_on.setImageResource(R.drawable.footer_btn_reservation_on);
    }
	
    @Override
    protected void onResume() {
		super.onResume();
    	pref = getSharedPreferences("reserve_params", Activity.MODE_PRIVATE);
    	editor = pref.edit();
    	// clear removes every key in the file, not just keys this screen wrote, and commit writes
    	// to storage before returning, all on the main thread.
    	editor.clear().commit();

    }
    /* (再起動時）
	 * アクティビティが一旦停止状態になった後に、
	 * 再びユーザーの操作対象となる地点で呼びだされる。
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        // A restarted activity keeps its views and does not pass through onCreate again, so the
        // topics setup from onCreate is repeated here.
        topicsInfoSetting();
	}

}
