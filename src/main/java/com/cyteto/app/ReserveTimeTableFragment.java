/*
 * Lets the user pick a time slot on the day stored in the "reserve_params" preferences. It shows
 * that day, requests the day's slots from the reservation API, and draws one row per slot with a
 * status icon and a radio image. Tapping an enabled row stores its time string under "time". The
 * Next button then routes to the staff, menu or confirmation screen, depending on which stored
 * selections are still empty, and a failed or unparsable response opens a dialog to retry or go
 * back. onCreate must set up the preferences before onViewCreated uses them, and onDestroy clears
 * the stored date and time keys.
 */
package com.cyteto.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveTimeTableFragment extends Fragment {

    /**
     * Container for the slot rows; each row is tagged with its time string so the previously
     * chosen row can be found by tag.
     */
    LinearLayout radioGroup;
    /**
     * Shares the "reserve_params" file with ReserveStaffFragment, so both screens read and write
     * the same keys.
     */
    SharedPreferences pref;
    /**
     * Reused for every write and applied with commit, which finishes writing before it returns.
     */
    SharedPreferences.Editor editor;

    public static ReserveTimeTableFragment newInstance() {
        return new ReserveTimeTableFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before onViewCreated, which reads the stored day straight away.
        pref = getActivity().getSharedPreferences("reserve_params", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reserve_timetable, container,
                false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The stored day must hold at least three hyphen-separated parts, shown in order as year,
        // month and day with the Japanese unit labels; with fewer parts the indexing throws
        // ArrayIndexOutOfBoundsException.
        String[] day = pref.getString("day", "").split("-");
        ((TextView)v.findViewById(R.id.select_date)).setText(day[0] + "年 " + day[1] + "月 " + day[2] + "日");

        // Set before createTimeTable so the response callback can add rows to it.
        radioGroup = (LinearLayout)v.findViewById(R.id.radio_group);
        // 時間帯を作る
        createTimeTable();

        v.findViewById(R.id.reserve_btn_next).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only the stored time is checked; the row click handler writes it on every
                    // accepted tap.
                    String time = pref.getString("time", "");
                    // 未選択の場合
                    if (time == null || time.length() == 0) {
                        // 未選択を伝えるトースト表示
                        Toast.makeText(getActivity(), getActivity().getString(R.string.no_select_time), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // スタッフ選択ページに遷移
                    String staffId = pref.getString("staff_id", "");
                    // With no staff stored the user goes to staff selection next; that screen's
                    // own Next button then checks menu, day and time in turn.
                    if (staffId == null || staffId.length() == 0) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.container, ReserveStaffFragment.newInstance());
                        ft.addToBackStack(null);
                        ft.commit();
                        return;
                    }
                    // メニュー選択ページに遷移
                    String menuId = pref.getString("menu_id", "");
                    String optionIds = pref.getString("option_ids", "");
                    // Either an empty menu_id or an empty option_ids sends the user to the menu
                    // screen.
                    if (menuId == null || menuId.length() == 0 || optionIds == null || optionIds.length() == 0) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.container, ReserveMenuFragment.newInstance());
                        ft.addToBackStack(null);
                        ft.commit();
                        return;
                    }
                    // 予約確認ページに遷移
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, ReserveConfirmFragment.newInstance());
                    transaction.addToBackStack(null);
                    transaction.commit();

                }
            }
        );
        v.findViewById(R.id.reserve_btn_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pops this screen if anything is on the back stack; otherwise it is the
                        // activity's first screen and the activity is finished.
                        if (getFragmentManager().getBackStackEntryCount() == 0) {
                            getActivity().finish();
                        } else {
                            getFragmentManager().popBackStack();
                        }
                    }
                }
        );

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the date keys and the chosen time on destroy, so a new visit starts with no day
        // or time; ReserveStaffFragment's Next button sends the user to the calendar whenever day
        // or time is empty.
        editor.remove("day");
        editor.remove("month");
        editor.remove("month_count");
        editor.remove("calendar_position");
        editor.remove("time");
        editor.commit();
    }

    private void createTimeTable() {

        String scheme = getString(R.string.http_scheme);
        String domainName = getString(R.string.jm_api_domain);
        String jmApiPath = getString(R.string.jm_api_path_reserve);
        String shopId = getString(R.string.shop_id);
        String module = getString(R.string.module_times);
        // The host activity must be a ReserveActivity, or this cast throws ClassCastException.
        String userDeviceToken = ((ReserveActivity)getActivity()).getUserDeviceToken();
        String deviceType     = getString(R.string.device_type);
        String appType        = getString(R.string.app_type);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(domainName);
        builder.path(jmApiPath);
        // These parameters are sent on every request, with their values percent-encoded by
        // Uri.Builder.
        builder.appendQueryParameter("shop_id", shopId);
        builder.appendQueryParameter("module", module);
        builder.appendQueryParameter("device_token", userDeviceToken);
        builder.appendQueryParameter("device_type", deviceType);
        builder.appendQueryParameter("app_type", appType);
        // 月を選んだ場合
        String month = pref.getString("month", "");
        if (month != null && month.length() > 0) {
            builder.appendQueryParameter("month", month);
        }
        // 日付を選んだ場合
        String day = pref.getString("day", "");
        if (day != null && day.length() > 0) {
            builder.appendQueryParameter("day", day);
        }
        // 時間帯/時刻 を選んだ場合
        String time = pref.getString("time", "");
        if (time != null && time.length() > 0) {
            builder.appendQueryParameter("time", time);
        }
        // スタッフを選んだ場合
        String staffId = pref.getString("staff_id", "");
        if (staffId != null && staffId.length() > 0) {
            builder.appendQueryParameter("staff_id", staffId);
        }
        // メニューを選んだ場合
        String menuId = pref.getString("menu_id", "");
        if (menuId != null && menuId.length() > 0) {
            builder.appendQueryParameter("menu_id", menuId);
        }
        // オプションを選んだ場合
        String optionId = pref.getString("option_ids", "");
        if (optionId != null && optionId.length() > 0) {
            builder.appendQueryParameter("option_ids", optionId);
        }
        String url = builder.toString();
        Log.d("RESERVE", "url:" + url);

        // Only postExecute does any work; the preExecute, cancel and progress callbacks are empty.
        new ReserveJsonTask(new ReserveJsonTask.AsyncCallback() {
            @Override
            public void preExecute() {

            }

            @Override
            public void postExecute(String result) {

                // A null or empty body counts as a failure. isAdded guards against a fragment that
                // was detached while the request ran, since the dialog needs its activity.
                if (result == null || result.length() == 0) {
                    // ダイアログを表示
                    if(isAdded()){
                        recreateDialog();
                    }
                    return;
                }

                // 時間帯の一覧
                List<HashMap<String,String>> timeTableAry = new ArrayList<HashMap<String,String>>();

                try {
                    // Expects {"response":{"data":[{time,status},...]}}; a missing key or a wrong
                    // type throws JSONException and opens the retry dialog instead of drawing
                    // rows.
                    JSONObject   rootObj      = new JSONObject(result);
                    JSONObject   responseObj  = rootObj.getJSONObject("response");
                    JSONArray    dataAry      = responseObj.getJSONArray("data");
                    int length = dataAry.length();
                    JSONObject[] records = new JSONObject[length];
                    for (int i = 0; i < length; i++) {
                        records[i] = dataAry.getJSONObject(i);
                    }

                    for (int j = 0; j < records.length; j++) {
                        String time = records[j].getString("time");
                        String status = records[j].getString("status");
                        // Both fields are URL-decoded as UTF-8, so a time sent as "10%3A00"
                        // becomes "10:00".
                        time = URLDecoder.decode(time, "utf-8");
                        status = URLDecoder.decode(status, "utf-8");

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("time", time);
                        map.put("status", status);
                        // Every slot is kept whatever its status, unlike the staff list, which
                        // drops statuses other than 1 and 2; unavailable slots are drawn but
                        // disabled in addRadioLayout.
                        timeTableAry.add(map);

                    }
                } catch (final JSONException e) {
                    if(isAdded()){
                        recreateDialog();
                    }
                    return;
                } catch (UnsupportedEncodingException e1) {
                    // An encoding failure is only printed, and the slots parsed before it are
                    // still drawn.
                    e1.printStackTrace();
                }

                // 時間帯一覧を表示
                if(isAdded()){
                    addRadioLayout(timeTableAry);
                }

            }

            @Override
            public void cancel() {

            }

            @Override
            public void progressUpdate(int percent) {

            }
        }).execute(url);

    }

    /**
     * Retry calls createTimeTable again, sending a new request whose rows are appended to
     * radioGroup; Back pops the back stack, or finishes the activity when the stack is empty.
     */
    private void recreateDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
        alertDialog.setMessage(this.getString(R.string.reserve_connection_alert));
        String retry = this.getString(R.string.reserve_connection_alert_btn_retry);
        String back = this.getString(R.string.reserve_connection_alert_btn_back);
        alertDialog.setPositiveButton(retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // API リクエスト送信
                createTimeTable();
            }
        });

        alertDialog.setNegativeButton(back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // fragment をバックスタックで戻す
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * An empty list adds no rows and, unlike the staff screen, shows no empty-list message.
     */
    private void addRadioLayout(List<HashMap<String, String>> timeTableAry) {

        for(int i=0;i<timeTableAry.size();i++){
            HashMap<String, String> map = timeTableAry.get(i);

            // Inflated without a parent, so the full-width, content-height params are set by hand
            // on the next line.
            LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.reserve_timetable_row, null);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The time string doubles as the row's identity: the click handler stores it, and
            // findViewWithTag matches it to turn the old row off.
            view.setTag(map.get("time"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = (String) v.getTag();
                    // The previous choice comes from preferences, so it also covers a time stored
                    // before these rows were drawn.
                    String beforeTime = pref.getString("time", "");

                    //　未選択の場合
                    if (beforeTime.length() == 0 || beforeTime == null) {
                        // クリックしたものをチェックマークon
                        ((ImageView)v.findViewById(R.id.radio)).setImageResource(R.drawable.reserve_radio_on);
                        // Only the time key is stored here; the time string also serves as the
                        // row's label, so no separate name is saved.
                        editor.putString("time", value);
                        editor.commit();
                        return;
                    }
                    // 一個前と同じ場合は何もしない
                    if(value.equals(beforeTime)) return;
                    //　選択してある場合
                    // クリックしたものをチェックマークon
                    ((ImageView)v.findViewById(R.id.radio)).setImageResource(R.drawable.reserve_radio_on);
                    // 前のものをチェックマークoff（一覧にないときは何もしない）
                    LinearLayout linearLayout = (LinearLayout) radioGroup.findViewWithTag(beforeTime);
                    if (linearLayout != null) {
                        ((ImageView) linearLayout.findViewById(R.id.radio)).setImageResource(R.drawable.reserve_radio_off);
                    }
                    editor.putString("time", value);
                    editor.commit();

                }
            });
            // A row whose time equals the stored one starts checked, which restores the selection
            // when the list is rebuilt.
            ImageView radio = (ImageView) view.findViewById(R.id.radio);
            // 選択済みの時間帯はラジオボタンをon
            if (pref.getString("time", "").equals(map.get("time"))) {
                radio.setImageResource(R.drawable.reserve_radio_on);
            }
            ((TextView)view.findViewById(R.id.label)).setText(map.get("time"));
            // The status must parse as an integer; it chooses both the icon below and whether the
            // row can be selected.
            int status = Integer.parseInt(map.get("status"));
            ImageView imageView = (ImageView)view.findViewById(R.id.time_status);
            // Status 0 and 3 share the full icon, 1 uses the available icon and 2 the partial
            // icon; any other value hides the icon with INVISIBLE, which keeps its space so the
            // labels stay aligned.
            switch (status) {
                case 0:
                    imageView.setImageResource(R.drawable.reserve_calendar_status_full);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.reserve_calendar_status_available);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.reserve_calendar_status_partial);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.reserve_calendar_status_full);
                    break;
                default:
                    imageView.setVisibility(View.INVISIBLE);
            }
            // 予約できない場合は選択できない
            if (status == 0 || status == 3) {
                // Status 0 or 3 hides the radio and disables the row. This must follow
                // setOnClickListener, because setting a listener makes a view clickable again.
                radio.setVisibility(View.INVISIBLE);
                view.setClickable(false);
            }
            radioGroup.addView(view);
        }
    }

}
