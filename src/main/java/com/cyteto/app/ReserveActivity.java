/*
 * Hosts the reservation steps in R.id.container and picks the first one from the start_fragment
 * extra: "calendar" and "staff" choose those steps, and any other value, or none, chooses the
 * menu. The fragment is placed only when there is no saved state, because after recreation the
 * fragment manager restores the one already shown. The footer reservation button is disabled and
 * shows its "on" image, marking the current section.
 */
package com.cyteto.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageButton;

/**
 * 予約の各ステップ（Reserve*Fragment）を表示するActivity。
 * 最初のフラグメントはバックスタックに積まない（空のときフラグメントの戻るで画面を閉じる）。
 */
public class ReserveActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve);

        topicsInfoSetting();

        if (savedInstanceState == null) {
            // ReserveTopActivityから渡される開始画面（menu / calendar / staff）
            String startFragment = getIntent().getStringExtra("start_fragment");
            Fragment fragment;
            if ("calendar".equals(startFragment)) {
                fragment = ReserveCalendarFragment.newInstance();
            } else if ("staff".equals(startFragment)) {
                fragment = ReserveStaffFragment.newInstance();
            } else {
                fragment = ReserveMenuFragment.newInstance();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }

        //フッタメニューON
        ImageButton btn_reservation_on = (ImageButton)findViewById(R.id.footer_btn_reservation);
        btn_reservation_on.setEnabled(false);
        btn_reservation_on.setImageResource(R.drawable.footer_btn_reservation_on);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        topicsInfoSetting();
    }
}
