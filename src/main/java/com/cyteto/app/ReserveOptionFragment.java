/*
 * Shows the add-on options for a reservation and records the user's picks in the "reserve_params"
 * shared preferences. Once the view exists, createOptions builds a request URL from string
 * resources and from earlier choices saved in those preferences. It fetches JSON through
 * ReserveJsonTask, and addOptionLayout then inflates one row per option into radioGroup. Each
 * child index in radioGroup matches an entry in optionCheckStatus, and the row click handler keeps
 * the two in step. The next button joins the checked entries into preference strings and opens
 * whichever reservation step is still missing; onDestroy removes those keys again.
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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveOptionFragment extends Fragment {
    /**
     * Set up in onCreate, so it is ready before onViewCreated installs any handler that writes to
     * it.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    LinearLayout radioGroup;
    /**
     * Holds one map per option row with keys option_id, name, price and checked. Entry i describes
     * radioGroup child i, and the click handler relies on this when it calls set with the child
     * position.
     */
    List<Map<String, Object>> optionCheckStatus = new ArrayList<>();

    public static ReserveOptionFragment newInstance() {
        ReserveOptionFragment fragment = new ReserveOptionFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Other reservation steps share this file for their choices, such as day, time, staff_id
        // and menu_id, which this screen reads back.
        pref = getActivity().getSharedPreferences("reserve_params", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reserve_option, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        radioGroup = view.findViewById(R.id.radio_group);
        // The request is asynchronous, so the rows appear later. If Next is tapped before the
        // response arrives, optionCheckStatus is still empty and the no-selection toast is shown.
        createOptions();

        ImageButton nextBtn = view.findViewById(R.id.reserve_btn_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String optionIds = "";
                String optionNames = "";
                String optionPrices = "";
                // Collects only the checked entries. For example, checked ids 12 and 15 give
                // "12,15," here, and their names give "A###B###".
                for (int i = 0;  i < optionCheckStatus.size(); i++) {
                    Map<String, Object> map = optionCheckStatus.get(i);
                    if ((Boolean) map.get("checked")) {
                        optionIds += map.get("option_id") + ",";
                        optionNames += map.get("name") + "###";
                        optionPrices += map.get("price") + "###";
                    }
                }
                // Strips the one trailing separator that the loop leaves behind, so "12,15,"
                // becomes "12,15" and "A###B###" becomes "A###B".
                optionIds = optionIds.replaceAll(",$","");
                optionNames = optionNames.replaceAll("###$","");
                optionPrices = optionPrices.replaceAll("###$","");

                // These keys are written even when nothing is checked, so an empty selection
                // overwrites any earlier one. The commit is synchronous, so the next screen reads
                // the new values.
                editor.putString("option_ids", optionIds);
                editor.putString("option_names", optionNames);
                editor.putString("option_prices", optionPrices);
                editor.commit();

                // optionIds is never null at this point; an empty string means no row was checked.
                if (optionIds == null || optionIds.length() == 0) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.no_select_option), Toast.LENGTH_SHORT).show();
                } else {
                    String day = pref.getString("day", "");
                    String time = pref.getString("time", "");
                    // Routing order: the calendar opens first if day or time is missing, then
                    // staff selection if staff_id is missing, otherwise the confirmation screen.
                    // Each step is pushed onto the back stack, so back returns here.
                    if (day == null || day.length() == 0 || time == null || time.length() == 0) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.container, ReserveCalendarFragment.newInstance());
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else {
                        String staff_id = pref.getString("staff_id", "");
                        if (staff_id == null || staff_id.length() == 0) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.container, ReserveStaffFragment.newInstance());
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.container, ReserveConfirmFragment.newInstance());
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    }
                }
            }
        });

        ImageButton backBtn = view.findViewById(R.id.reserve_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no back stack entries this is the first screen in the activity, so the
                // activity is closed instead of popped.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs only when the fragment itself is destroyed, not when a replace with
        // addToBackStack removes only its view. Returning from a later step therefore still finds
        // the saved option keys.
        editor.remove("option_ids");
        editor.remove("option_names");
        editor.remove("option_prices");
        editor.commit();
    }

    private void createOptions() {
        String scheme = getString(R.string.http_scheme);
        String authority = getString(R.string.jm_api_domain);
        String path = getString(R.string.jm_api_path_reserve);
        String ShopId = getString(R.string.shop_id);
        String Module = getString(R.string.module_options);
        // Requires the hosting activity to be a ReserveActivity; any other host throws
        // ClassCastException on this cast.
        String device_token = ((ReserveActivity) getActivity()).getUserDeviceToken();
        String device_type = getString(R.string.device_type);
        String app_type = getString(R.string.app_type);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(authority);
        builder.path(path);
        builder.appendQueryParameter("shop_id", ShopId);
        builder.appendQueryParameter("module", Module);
        builder.appendQueryParameter("device_token", device_token);
        builder.appendQueryParameter("device_type", device_type);
        builder.appendQueryParameter("app_type", app_type);

        // Each optional parameter is added only when it is non-empty, so the request carries just
        // the reservation steps chosen so far.
        String month = pref.getString("month", "");
        if (month != null && month.length() > 0) {
            builder.appendQueryParameter("month", month);
        }
        String day = pref.getString("day", "");
        if (day != null && day.length() > 0) {
            builder.appendQueryParameter("day", day);
        }
        String time = pref.getString("time", "");
        if (time != null && time.length() > 0) {
            builder.appendQueryParameter("time", time);
        }
        String staff_id = pref.getString("staff_id", "");
        if (staff_id != null && staff_id.length() > 0) {
            builder.appendQueryParameter("staff_id", staff_id);
        }
        String menu_id = pref.getString("menu_id", "");
        if (menu_id != null && menu_id.length() > 0) {
            builder.appendQueryParameter("menu_id", menu_id);
        }
        String option_ids = pref.getString("option_ids", "");
        if (option_ids != null && option_ids.length() > 0) {
            builder.appendQueryParameter("option_ids", option_ids);
        }
        // Uri.Builder percent-encodes the query values, so ids joined with commas arrive as a
        // single parameter.
        String url = builder.toString();
        Log.d("RESERVE", "url:"+url);
        new ReserveJsonTask(new ReserveJsonTask.AsyncCallback() {
            @Override
            public void preExecute() {

            }

            @Override
            public void postExecute(String result) {
                // An empty response shows the retry dialog, unless the fragment is detached by
                // then. Retry calls createOptions again.
                if(result == null || result.length() == 0){
                    // 空文字判定
                    if(isAdded()){
                        recreateDialog();
                    }
                } else {
                    // Parsing stops at the first JSONException. Options added before the failure
                    // are still shown. A response without "response", "data" or "options" shows no
                    // rows and no retry dialog.
                    List<HashMap<String, String>> optionsList = new ArrayList<>();
                    try {
                        final JSONObject json = new JSONObject(result);
                        JSONObject resJson = json.getJSONObject("response");
                        JSONObject dataJson = resJson.getJSONObject("data");
                        JSONArray items = dataJson.getJSONArray("options");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject subObject = items.getJSONObject(i);
                            HashMap<String, String> optionMap = new HashMap<String, String>();

                            final String option_id = subObject.getString("id");
                            final String option_name = subObject.getString("name");
                            final String option_note = subObject.getString("note");
                            final String option_minutes = subObject.getString("minutes");
                            final String option_price = subObject.getString("price");

                            optionMap.put("option_id", option_id);
                            optionMap.put("name", option_name);
                            optionMap.put("note", option_note);
                            optionMap.put("minutes", option_minutes);
                            optionMap.put("price", option_price);

                            optionsList.add(optionMap);
                        }
                    } catch (JSONException e) {
                        // 正常に取得できないときはブランク
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    // The response can arrive after the fragment is detached, and addOptionLayout
                    // needs getActivity and the layout inflater.
                    if(isAdded()){
                        addOptionLayout(optionsList);
                    }
                }
            }

            @Override
            public void cancel() {

            }

            @Override
            public void progressUpdate(int progress) {
            }
        }).execute(url);
    }

    private void recreateDialog(){
        //  AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Built with getActivity, so it is only called after the isAdded check.
        builder.setMessage(getString(R.string.reserve_connection_alert));

        String strRetry = getString(R.string.reserve_connection_alert_btn_retry);
        String strBack = getString(R.string.reserve_connection_alert_btn_back);

        //リトライ
        builder.setPositiveButton(strRetry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the request again, reading the preferences anew, so any values saved since
                // the first attempt are included.
                createOptions();
            }
        });

        //戻る
        builder.setNegativeButton(strBack, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same exit rule as the back button: finish the activity when the back stack is
                // empty, otherwise pop.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });

        //  AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void addOptionLayout(List<HashMap<String, String>> optionsList) {
        // Clears the status list before new entries are added in the same order as the rows.
        optionCheckStatus.clear();

        for (int i = 0; i < optionsList.size(); i++) {
            HashMap<String, String> optionMap = optionsList.get(i);

            // Inflated with a null parent, so the width and height params are set explicitly on
            // the next lines.
            LinearLayout optionRow = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.reserve_option_row, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            optionRow.setLayoutParams(params);
            // The tag carries option_id so the click handler can read it back from the tapped
            // view.
            optionRow.setTag(optionMap.get("option_id"));
            optionRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is used as an index into optionCheckStatus as well as into
                    // radioGroup.
                    int option_child_position = radioGroup.indexOfChild(view);
                    Log.d("RESERVE", "option_child_position : " + option_child_position);

                    //"付加サービスなし"設定時のチェックを外す
                    if (option_child_position == 0) {
                        // The first row is exclusive with all the others. Tapping it unchecks
                        // every other row, and tapping any other row unchecks it; then the tapped
                        // row toggles. For example, with rows 0, 1 and 2 and row 1 checked,
                        // tapping row 0 clears row 1 and checks row 0.
                        int count_child = radioGroup.getChildCount();
                        for (int i = 1; i <count_child; i++) {
                            View option = radioGroup.getChildAt(i);
                            CheckBox option_check = option.findViewById(R.id.check_box);
                            option_check.setChecked(false);

                            // This assumes optionCheckStatus has at least as many entries as
                            // radioGroup has children.
                            Map<String, Object> optionCheckStatusRow = optionCheckStatus.get(i);
                            optionCheckStatusRow.put("checked", false);
                            optionCheckStatus.set(i, optionCheckStatusRow);
                        }
                    } else {
                        View option = radioGroup.getChildAt(0);
                        CheckBox option_check = option.findViewById(R.id.check_box);
                        option_check.setChecked(false);

                        Map<String, Object> optionCheckStatusRow = optionCheckStatus.get(0);
                        optionCheckStatusRow.put("checked", false);
                        optionCheckStatus.set(0, optionCheckStatusRow);
                    }

                    String option_id = view.getTag().toString();
                    String option_name = ((TextView) view.findViewById(R.id.name)).getText().toString();
                    String option_price = ((TextView) view.findViewById(R.id.price)).getText().toString();
                    CheckBox check_box = (CheckBox) view.findViewById(R.id.check_box);

                    // The entry is rebuilt from the row's displayed text, so the stored price is
                    // the formatted label. For example, raw price "1500" is stored as the yen mark
                    // followed by "1,500", and that is what option_prices receives.
                    Map<String, Object> row = new HashMap<String, Object>();

                    if (check_box.isChecked()) {
                        check_box.setChecked(false);
                        row.put("option_id", option_id);
                        row.put("name", option_name);
                        row.put("price", option_price);
                        row.put("checked", false);
                        optionCheckStatus.set(option_child_position, row);
                    } else {
                        check_box.setChecked(true);
                        row.put("option_id", option_id);
                        row.put("name", option_name);
                        row.put("price", option_price);
                        row.put("checked", true);
                        optionCheckStatus.set(option_child_position, row);
                    }
                }
            });

            TextView name = (TextView) optionRow.findViewById(R.id.name);
            name.setText(optionMap.get("name"));

            TextView price = (TextView) optionRow.findViewById(R.id.price);
            // Groups the digits using the default locale. The price must be an integer string, or
            // parseInt throws NumberFormatException inside the callback.
            String money = String.format("%,d", Integer.parseInt(optionMap.get("price")));
            price.setText(getActivity().getString(R.string.yen_mark) + money);
            // A zero price is hidden, but the label text is still set, so the status entry still
            // holds the formatted zero.
            if (optionMap.get("price").equals("0")) {
                price.setVisibility(View.GONE);
            }

            TextView note = (TextView) optionRow.findViewById(R.id.note);
            note.setText(optionMap.get("note"));

            TextView minutes = (TextView) optionRow.findViewById(R.id.minutes);
            // The minutes label gets a suffix and is hidden when the value is "0".
            minutes.setText(optionMap.get("minutes") + "分");
            if (optionMap.get("minutes").equals("0")) {
                minutes.setVisibility(View.GONE);
            }

            Map<String, Object> row = new HashMap<String, Object>();

            // Rows whose id appears in the saved option_ids start checked, matched as exact
            // strings. For example, saved "3,7" splits into ["3","7"], so the row with id "7" is
            // pre-checked.
            List<String> check_ids = Arrays.asList(pref.getString("option_ids", "").split(","));
            if (check_ids.contains(optionMap.get("option_id"))) {
                CheckBox check_box = (CheckBox) optionRow.findViewById(R.id.check_box);
                check_box.setChecked(true);
                row.put("option_id", optionMap.get("option_id"));
                row.put("name", name.getText().toString());
                row.put("price", price.getText().toString());
                row.put("checked", true);
                optionCheckStatus.add(row);
            } else {
                row.put("option_id", optionMap.get("option_id"));
                row.put("name", name.getText().toString());
                row.put("price", price.getText().toString());
                row.put("checked", false);
                optionCheckStatus.add(row);
            }

            // Rows are appended in the same order as optionCheckStatus.add, which keeps child
            // index and list index aligned.
            radioGroup.addView(optionRow);
        }
    }

}
