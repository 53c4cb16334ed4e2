/*
 * Lets the user pick a staff member for a reservation. It requests the staff list from the
 * reservation API and draws one row for each returned staff member whose status is 1 or 2. Tapping
 * a row saves its id and name under "staff_id" and "staff_name" in the "reserve_params"
 * preferences, which the other reserve screens also read. onCreate must obtain the preferences and
 * editor before onViewCreated sets radioGroup, starts the request and wires the buttons. The Next
 * button reads only the stored selections and routes to the menu, calendar or confirmation screen;
 * a failed response opens a retry-or-back dialog, and onDestroy clears the staff choice.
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
import android.support.v4.app.FragmentManager;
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

public class ReserveStaffFragment extends Fragment {

    /**
     * Holds one inflated row per staff member; each row is tagged with its staff id so a click can
     * find the previously selected row in here with findViewWithTag.
     */
    LinearLayout radioGroup;
    /**
     * Opened on the "reserve_params" file, so values written here are visible to the other reserve
     * fragments that open the same name, and theirs to this one.
     */
    SharedPreferences pref;
    /**
     * Created once in onCreate and reused for every write; each batch of puts or removes is
     * applied with commit, which finishes writing before it returns.
     */
    SharedPreferences.Editor editor;

    public static ReserveStaffFragment newInstance() {
        return new ReserveStaffFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before onViewCreated, because createStaffs and every click
        // listener read pref and write through editor.
        pref = getActivity().getSharedPreferences("reserve_params", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reserve_staff, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Assigned before createStaffs so the response callback has a container to add rows to.
        radioGroup = (LinearLayout)v.findViewById(R.id.radio_group);
        createStaffs();

        v.findViewById(R.id.reserve_btn_next).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the stored value counts here; a row turned on by a tap has already had
                    // its id committed to staff_id by its click handler.
                    String staffId = pref.getString("staff_id", "");

                    // 未選択の場合
                    if (staffId == null || staffId.length() == 0) {
                        // 未選択を伝えるトースト表示
                        Toast.makeText(getActivity(), getActivity().getString(R.string.no_select_staff), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // メニューに遷移
                    String menuId = pref.getString("menu_id", "");
                    String optionIds = pref.getString("option_ids", "");
                    // Menu and options are both required: for example a stored menu_id with an
                    // empty option_ids still goes to the menu screen. Each transition goes on the
                    // back stack so the back button returns here.
                    if (menuId == null || menuId.length() == 0 || optionIds == null || optionIds.length() == 0) {
                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.replace(R.id.container, ReserveMenuFragment.newInstance());
                        transaction.addToBackStack(null);
                        transaction.commit();
                        return;
                    }
                    // 日時選択ページに遷移
                    String day = pref.getString("day", "");
                    String time = pref.getString("time", "");
                    // Reached only when staff, menu and options are all stored; an empty day or an
                    // empty time leads to the calendar screen.
                    if (day == null || day.length() == 0 || time == null || time.length() == 0) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.container, ReserveCalendarFragment.newInstance());
                        ft.addToBackStack(null);
                        ft.commit();
                        return;
                    }
                    // 確認ページに遷移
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
                        // With no back-stack entry this fragment is the activity's first screen,
                        // so there is nothing to pop and the activity is finished instead.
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
        // Removing the staff keys on destroy means a later visit starts with no staff chosen;
        // ReserveTimeTableFragment's Next button checks staff_id to decide whether to send the
        // user here.
        editor.remove("staff_id");
        editor.remove("staff_name");
        editor.commit();
    }

    private void createStaffs() {

        String scheme = getString(R.string.http_scheme);
        String domainName = getString(R.string.jm_api_domain);
        String jmApiPath = getString(R.string.jm_api_path_reserve);
        String shopId = getString(R.string.shop_id);
        String module = getString(R.string.module_staffs);
        // The host activity must be a ReserveActivity, otherwise this cast throws
        // ClassCastException.
        String userDeviceToken = ((ReserveActivity)getActivity()).getUserDeviceToken();
        String deviceType     = getString(R.string.device_type);
        String appType        = getString(R.string.app_type);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(domainName);
        builder.path(jmApiPath);
        // These five parameters are sent on every request; Uri.Builder percent-encodes each value,
        // so a token containing spaces or symbols still yields a valid query.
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

        // ReserveJsonTask hands the response body to postExecute; the other three callbacks are
        // empty, so no progress or cancel handling happens here.
        new ReserveJsonTask(new ReserveJsonTask.AsyncCallback() {
            @Override
            public void preExecute() {

            }

            @Override
            public void postExecute(String result) {
                // A null or empty body is treated as a connection failure. The isAdded check
                // matters because the fragment may have been detached while the request ran, and
                // the dialog needs getActivity and getString.
                if (result == null || result.length() == 0) {
                    // ダイアログを表示
                    if(isAdded()){
                        recreateDialog();
                    }
                    return;
                }

                List<HashMap<String,String>> staffAry = new ArrayList<HashMap<String,String>>();

                // The response is expected as {"response":{"data":[{id,name,note,status},...]}},
                // and each field is URL-decoded as UTF-8 after it is read. If parsing stops part
                // way, the retry dialog opens instead of the rows.
                try {
                    JSONObject   rootObj      = new JSONObject(result);
                    JSONObject   responseObj  = rootObj.getJSONObject("response");
                    JSONArray    dataAry      = responseObj.getJSONArray("data");
                    int length = dataAry.length();
                    // Records are copied into an array first, so a malformed element throws before
                    // any row map is built.
                    JSONObject[] records = new JSONObject[length];
                    for (int i = 0; i < length; i++) {
                        records[i] = dataAry.getJSONObject(i);
                    }

                    for (int j = 0; j < records.length; j++) {
                        HashMap<String, String> map = new HashMap<String, String>();

                        String id = records[j].getString("id");
                        String name = records[j].getString("name");
                        String note = records[j].getString("note");
                        String status = records[j].getString("status");

                        // URLDecoder turns "+" into a space and %XX sequences into UTF-8
                        // characters, so a name sent as "A+B" is shown as "A B".
                        id = URLDecoder.decode(id, "utf-8");
                        name = URLDecoder.decode(name, "utf-8");
                        note = URLDecoder.decode(note, "utf-8");
                        status = URLDecoder.decode(status, "utf-8");

                        map.put("staff_id", id);
                        map.put("name", name);
                        map.put("note", note);
                        map.put("status", status);
                        // Integer.parseInt needs a numeric status; a record whose status is 0 or 3
                        // is dropped here and never drawn.
                        int statusInt = Integer.parseInt(status);
                        if (statusInt == 1 || statusInt == 2) {
                            // ステータスが 1 または 2 の場合のみリストに加える
                            staffAry.add(map);
                        }

                    }

                } catch (final JSONException e) {
                    if(isAdded()){
                        recreateDialog();
                    }
                    return;
                } catch (UnsupportedEncodingException e1) {
                    // An encoding failure only prints the stack trace and then falls through, so
                    // the rows gathered before it are still shown.
                    e1.printStackTrace();
                }

                // スタッフ一覧を表示
                if(isAdded()){
                    // Drawn only while attached, since addStaffLayout uses getView and
                    // getLayoutInflater.
                    addStaffLayout(staffAry);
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
     * Builds a fresh dialog on every failure: Retry calls createStaffs again, which sends a new
     * request and adds its rows to radioGroup, and Back repeats the back button's pop-or-finish
     * logic.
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
                createStaffs();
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

    private void addStaffLayout(List<HashMap<String, String>> staffAry) {

        // With no staff to show, the heading and the row container are hidden and the empty-list
        // text is shown in their place.
        if(staffAry.size()<=0){
            getView().findViewById(R.id.reserve_staff_txt_top).setVisibility(View.GONE);
            radioGroup = (LinearLayout)getView().findViewById(R.id.radio_group);
            radioGroup.setVisibility(View.GONE);
            getView().findViewById(R.id.staff_none_txt).setVisibility(View.VISIBLE);
            return;
        }

        for(int i=0;i<staffAry.size();i++){
            HashMap<String, String> map = staffAry.get(i);

            // Inflated without a parent, so the row layout's own params are not applied; the next
            // line sets full width and content height explicitly.
            LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.reserve_staff_row, null);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The staff id tag is what the click handler reads as the new choice and what
            // findViewWithTag matches when turning the old choice off.
            view.setTag(map.get("staff_id"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = (String) v.getTag();
                    // The previous choice comes from preferences, not from the views, so it also
                    // covers a staff id stored before these rows were built.
                    String beforeStaffId = pref.getString("staff_id", "");

                    //　未選択の場合
                    if (beforeStaffId.length() == 0 || beforeStaffId == null) {
                        // クリックしたものをチェックマークon
                        ((ImageView)v.findViewById(R.id.radio)).setImageResource(R.drawable.reserve_radio_on);
                        // The stored name is the row's displayed, already decoded text, so it
                        // matches what the user saw.
                        String staffName = ((TextView)v.findViewById(R.id.name)).getText().toString();
                        editor.putString("staff_id", value);
                        editor.putString("staff_name", staffName);
                        editor.commit();
                        return;
                    }
                    // 一個前と同じ場合は何もしない
                    if(value.equals(beforeStaffId)) return;
                    //　選択してある場合
                    // クリックしたものをチェックマークon
                    ((ImageView)v.findViewById(R.id.radio)).setImageResource(R.drawable.reserve_radio_on);
                    // 前のものをチェックマークoff（一覧にないときは何もしない）
                    LinearLayout linearLayout = (LinearLayout) radioGroup.findViewWithTag(beforeStaffId);
                    if (linearLayout != null) {
                        ((ImageView) linearLayout.findViewById(R.id.radio)).setImageResource(R.drawable.reserve_radio_off);
                    }
                    String staffName = ((TextView)v.findViewById(R.id.name)).getText().toString();
                    editor.putString("staff_id", value);
                    editor.putString("staff_name", staffName);
                    editor.commit();

                }
            });
            // A row whose id equals the stored staff_id starts checked, which restores the
            // selection whenever the list is rebuilt, for example after returning to this screen.
            ImageView radio = (ImageView) view.findViewById(R.id.radio);
            // 選択済みのスタッフはラジオボタンをon
            if (pref.getString("staff_id", "").equals(map.get("staff_id"))) {
                radio.setImageResource(R.drawable.reserve_radio_on);
            }
            ((TextView)view.findViewById(R.id.name)).setText(map.get("name"));
            TextView note = (TextView)view.findViewById(R.id.note);
            note.setText(map.get("note"));
            // A note that is an empty string hides the note view, so the row reserves no space for
            // it.
            if (map.get("note").equals("") || note == null) {
                note.setVisibility(View.GONE);
            }



            int status = Integer.parseInt(map.get("status"));

            // Rows with status 0 or 3 keep their text but hide the radio image and stop taking
            // clicks; setClickable(false) has to come after setOnClickListener, because setting a
            // listener makes the view clickable again.
            if (status == 0 || status == 3) {
                // 選択できないようにする
                radio.setVisibility(View.INVISIBLE);
                view.setClickable(false);
            }
            // Rows are appended in the order the response listed them.
            radioGroup.addView(view);
        }
    }

}
