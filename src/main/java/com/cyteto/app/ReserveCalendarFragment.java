/*
 * Shows one month of a reservation calendar as a grid, lets the user pick a day, and keeps every
 * pick in the "reserve_params" preferences that the server request is built from. onViewCreated
 * restores the month offset, writes the shown month to the preferences and then calls
 * createCalendar, which builds the request URL from those preferences and runs ReserveJsonTask.
 * The task's callback turns response.data into one map per cell and hands the list to
 * CalendarAdapter, or opens a retry dialog on an empty or malformed reply. The previous and next
 * links move mCalendar and the adapter's month_count together, clear the picked day and fetch
 * again. The Next button replaces this fragment with ReserveTimeTableFragment only once a day is
 * stored, and onDestroy drops the day and the offset.
 */
package com.cyteto.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveCalendarFragment extends Fragment
{
    private ExpandableHeightGridView calendarGridView;

    private ExpandableHeightGridView weekGridView;

    private CalendarAdapter mCalendarAdapter;

    private WeekAdapter mWeekAdapter;

    /**
     * Backed by the "reserve_params" file; every pick and every optional request parameter used
     * here passes through it.
     */
    SharedPreferences pref;

    /**
     * One editor is reused by all handlers, and each commits right away, so createCalendar reads
     * the new values when it queries pref.
     */
    SharedPreferences.Editor editor;

    /**
     * Month being shown; it must stay in step with the adapter's month_count, which counts months
     * ahead of the current one.
     */
    Calendar mCalendar;

    public static ReserveCalendarFragment newInstance()
    {
        return new ReserveCalendarFragment();
    }

    public ReserveCalendarFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so pref and editor stay the same when the view is
        // destroyed and rebuilt while this fragment sits on the back stack.
        pref = getActivity().getSharedPreferences("reserve_params", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_reserve_calendar, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 0) set Calendar
        mCalendar = Calendar.getInstance();

        // 1) set CalendarAdapter
        calendarGridView = (ExpandableHeightGridView) view.findViewById(R.id.calendarGridView);
        calendarGridView.setExpanded(true);

        mCalendarAdapter = new CalendarAdapter(getActivity());
        calendarGridView.setAdapter(mCalendarAdapter);

        calendarGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The grid delivers clicks only for positions the adapter reports enabled, so only
                // selectable days get here. The tapped cell's day string, month offset and
                // position are stored, and any stored time is removed.
                editor.putString("day", mCalendarAdapter.getDate(position));
                // The offset is written only here. Next requires a stored day and month changes
                // remove it, so a return from the next screen always restores the month of the
                // picked day.
                editor.putInt("month_count", mCalendarAdapter.getMonthCount());
                editor.putInt("calendar_position", position);
                editor.remove("time");

                editor.commit();
            }
        });

        // 1) set WeekAdapter
        weekGridView = (ExpandableHeightGridView)view.findViewById(R.id.weekGridView);
        weekGridView.setExpanded(true);

        mWeekAdapter = new WeekAdapter(getActivity());
        weekGridView.setAdapter(mWeekAdapter);

        // 2) set Calendar attribute
        // The restored offset also moves the shown month, so the two agree.
        int month_count = pref.getInt("month_count", 0);
        mCalendarAdapter.setMonthCount(month_count);
        mCalendar.add(Calendar.MONTH, month_count);

        // "month" must be in pref before createCalendar runs, because the request takes its month
        // parameter from there. For example, month 11 plus an offset of 2 formats as month 01 of
        // the next year.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        String monthVal = sdf.format(mCalendar.getTime());

        editor.putString("month", monthVal);
        editor.commit();

        // Label text for the header: year and month with the Japanese unit characters, and no
        // leading zero on the month.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年 M月");
        TextView calendarMonth = (TextView)view.findViewById(R.id.calendar_month);
        calendarMonth.setText(sdf2.format(mCalendar.getTime()));

        // set calendar
        createCalendar();

        TextView prevMonth = (TextView)view.findViewById(R.id.prev_month);
        prevMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the shown month back one. The stored day belongs to the old month, so it
                // is removed before the new request, which would otherwise still send it.
                mCalendar.add(Calendar.MONTH, -1);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                String monthVal = sdf.format(mCalendar.getTime());

                editor.remove("day");
                editor.putString("month", monthVal);
                editor.commit();

                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年 M月");
                // The label is looked up through the activity because the view parameter of this
                // handler is the clicked link, not the fragment's root.
                TextView calendarMonth = (TextView)getActivity().findViewById(R.id.calendar_month);
                calendarMonth.setText(sdf2.format(mCalendar.getTime()));

                // The counter moves after mCalendar so both agree. On reaching offset 0 the
                // clicked link (view) is hidden, so this control can't go before the current
                // month.
                mCalendarAdapter.monthCountDown();
                if (mCalendarAdapter.getMonthCount() == 0) {
                    view.setVisibility(View.INVISIBLE);
                }

                // set calendar
                createCalendar();
            }
        });

        // 前月ボタンの初期化
        if (month_count > 0) {
            // Shown only when the restored offset is above 0; at 0 the link keeps whatever
            // visibility the layout gives it.
            prevMonth.setVisibility(View.VISIBLE);
        }

        // next month set
        TextView nextMonth = (TextView)view.findViewById(R.id.next_month);
        nextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps as the previous link, going forward. There is no upper bound on the
                // offset.
                mCalendar.add(Calendar.MONTH, 1);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                String monthVal = sdf.format(mCalendar.getTime());

                editor.remove("day");
                editor.putString("month", monthVal);
                editor.commit();

                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年 M月");
                TextView calendarMonth = (TextView)getActivity().findViewById(R.id.calendar_month);
                calendarMonth.setText(sdf2.format(mCalendar.getTime()));

                mCalendarAdapter.monthCountUp();
                TextView prevMonth = (TextView)getActivity().findViewById(R.id.prev_month);
                // Any offset above 0 allows going back, so the previous link is shown without a
                // check.
                prevMonth.setVisibility(View.VISIBLE);

                // set calendar
                createCalendar();
            }
        });

        // 4) Go Next
        ImageButton button = (ImageButton) view.findViewById(R.id.reserve_btn_next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Proceeds only with a non-empty stored day. Month changes remove the day, so a
                // day picked in one month never carries over to another.
                String day = pref.getString("day", "");
                if (day != null && day.length() != 0) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.container, ReserveTimeTableFragment.newInstance());
                    // Because the transaction is on the back stack, this fragment is not
                    // destroyed. onDestroy doesn't run, so day and month_count survive and
                    // onViewCreated restores them when the user comes back.
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(
                        getActivity(),
                        getActivity().getString(R.string.no_select_day),
                        Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });

        // Back
        ImageButton back = (ImageButton)view.findViewById(R.id.reserve_btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When this fragment manager has no back-stack entries, the whole activity closes;
                // otherwise the last transaction is undone.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A new instance therefore starts at the current month with nothing picked. "month",
        // "time", "calendar_position" and the staff, menu and option ids stay in the file.
        editor.remove("day");
        editor.remove("month_count");
        editor.commit();
    }

    private void createCalendar() {
        // Needs the fragment to be attached, since getString and getActivity depend on its host.
        // The host must also be a ReserveActivity, or the cast for the device token throws
        // ClassCastException.
        String scheme = getString(R.string.http_scheme);
        String auth_domain = getString(R.string.jm_api_domain);
        String calendar_path = getString(R.string.jm_api_path_reserve);

        String shop_id = getString(R.string.shop_id);

        String module = getString(R.string.module_calendar);
        String user_device_token = ((ReserveActivity)getActivity()).getUserDeviceToken();
        String device_type = getString(R.string.device_type);
        String app_type = getString(R.string.app_type);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(auth_domain);
        builder.path(calendar_path);
        builder.appendQueryParameter("shop_id", shop_id);
        builder.appendQueryParameter("module", module);
        builder.appendQueryParameter("device_token", user_device_token);
        builder.appendQueryParameter("device_type", device_type);
        builder.appendQueryParameter("app_type", app_type);

        // get param
        String month_param = pref.getString("month", "");
        // Optional parameters are added only when non-empty, so keys that are unset or removed,
        // such as day after a month change, are left out of the URL.
        if (month_param != null && month_param.length() > 0) {
            builder.appendQueryParameter("month", month_param);
        }

        String day_param = pref.getString("day", "");
        if (day_param != null && day_param.length() > 0) {
            builder.appendQueryParameter("day", day_param);
        }

        String time_param = pref.getString("time", "");
        if (time_param != null && time_param.length() > 0) {
            builder.appendQueryParameter("time", time_param);
        }

        String reserve_staff_id = pref.getString("staff_id", "");
        if (reserve_staff_id != null && reserve_staff_id.length() > 0) {
            builder.appendQueryParameter("staff_id", reserve_staff_id);
        }

        String reserve_menu_id = pref.getString("menu_id", "");
        if (reserve_menu_id != null && reserve_menu_id.length() > 0) {
            builder.appendQueryParameter("menu_id", reserve_menu_id);
        }

        String reserve_option_ids = pref.getString("option_ids", "");
        if (reserve_option_ids != null && reserve_option_ids.length() > 0) {
            builder.appendQueryParameter("option_ids", reserve_option_ids);
        }

        // Uri.Builder percent-encodes each query value, so values such as option_ids reach the
        // server encoded.
        String api_url = builder.toString();
        Log.d("RESERVE", "url:" + api_url);

        // Only postExecute does work; the other callbacks are empty.
        ReserveJsonTask task = new ReserveJsonTask(
            new ReserveJsonTask.AsyncCallback() {
                @Override
                public void preExecute() {
                }

                @Override
                public void progressUpdate(int progress) {
                }

                @Override
                public void cancel() {
                }

                @Override
                public void postExecute(String response) {

                    if (response == null || response.length() == 0) {
                        // No dialog can be built once the fragment is detached.
                        if (isAdded()) {
                            recreateDialog();
                        }
                    } else {
                        // A new list is built for each response and handed over whole, so it
                        // replaces the previous month's days instead of merging with them.
                        List<HashMap<String, String>> daysDataList = new ArrayList<HashMap<String, String>>();
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // The expected shape is an object whose "response" object holds a
                            // "data" array of day objects. Any missing key or wrong type throws
                            // JSONException, which leads to the retry dialog.
                            JSONObject childObject = jsonObject.getJSONObject("response");
                            JSONArray jsonArray   = childObject.getJSONArray("data");

                            JSONObject[] objArray = new JSONObject[jsonArray.length()];
                            for(int i=0; i<objArray.length; i++){
                                objArray[i] = jsonArray.getJSONObject(i);
                            }

                            for (int i=0; i<objArray.length; i++) {
                                HashMap<String, String> itemData = new HashMap<String, String>();

                                // Every entry must have day, w, type, today and status, or
                                // getString throws and the retry dialog opens.
                                String day = objArray[i].getString("day");
                                String week = objArray[i].getString("w");
                                String type = objArray[i].getString("type");
                                String today = objArray[i].getString("today");
                                String status = objArray[i].getString("status");

                                // Each field is URL-decoded as UTF-8 before it is stored. The JSON
                                // key "w" is stored under "week", the key getView reads.
                                String day_decode = URLDecoder.decode(day, "utf-8");
                                String week_decode = URLDecoder.decode(week, "utf-8");
                                String type_decode = URLDecoder.decode(type, "utf-8");
                                String today_decode = URLDecoder.decode(today, "utf-8");
                                String status_decode = URLDecoder.decode(status, "utf-8");

                                itemData.put("day", day_decode);
                                itemData.put("week", week_decode);
                                itemData.put("type", type_decode);
                                itemData.put("today", today_decode);
                                itemData.put("status", status_decode);

                                daysDataList.add(itemData);
                            }

                        } catch (JSONException e) {
                            // On a parse failure the adapter is not updated, so the grid keeps the
                            // previous days even though the header label may already show the new
                            // month.
                            if (isAdded()) {
                                recreateDialog();
                            }
                            return;
                        } catch (UnsupportedEncodingException e) {
                            // An encoding failure is only printed. The loop stops at that entry,
                            // and the days collected so far are still handed to the adapter below.
                            e.printStackTrace();
                        }

                        // setDaysData also resets every enablement flag before the grid redraws.
                        mCalendarAdapter.setDaysData(daysDataList);
                    }
                }
            }
        );
        task.execute(api_url);
    }

    /**
     * Shown on an empty or unreadable response. Retry repeats the same request with the current
     * prefs; back behaves like the back button.
     */
    private void recreateDialog() {

        // アラートダイアログを生成
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setMessage(getString(R.string.reserve_connection_alert));

        String btn_label_retry = getString(R.string.reserve_connection_alert_btn_retry);
        String btn_label_back = getString(R.string.reserve_connection_alert_btn_back);

        dlgBuilder.setPositiveButton(btn_label_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Retry rebuilds the request from the current prefs; another failure opens a new
                // dialog.
                createCalendar();
            }
        });

        dlgBuilder.setNegativeButton(btn_label_back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Same rule as the back button: with an empty back stack the activity finishes,
                // otherwise the stack is popped.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });

        AlertDialog alert = dlgBuilder.create();
        alert.show();
    }

    /**
     * Fixed header row of seven cells, in which position i shows weekday i, from 0 for Sunday to 6
     * for Saturday.
     */
    public class WeekAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mLayoutInflater;
        /**
         * Maps grid position to weekday index; the order is unchanged, so the row starts with
         * Sunday.
         */
        private int[] week = {0, 1, 2, 3, 4, 5, 6};

        public WeekAdapter(Context mContext)
        {
            this.mContext = mContext;
            this.mLayoutInflater = LayoutInflater.from(this.mContext);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // Inflates a cell only when there is no view to reuse; the holder kept in the tag
            // avoids repeated findViewById lookups on reuse.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.reserve_calendar_week_cell, null);
                holder = new ViewHolder();

                holder.weekText = (TextView)convertView.findViewById(R.id.week_text);
                holder.weekDay = (ImageView)convertView.findViewById(R.id.week_day);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Sunday and Saturday also get a text colour and a background; the other days set only
            // their text and icon.
            switch(week[position]) {
                case 0:
                    holder.weekText.setText("日");
                    holder.weekText.setTextColor(Color.RED);
                    holder.weekDay.setImageResource(R.drawable.reserve_calendar_week_0);
                    convertView.setBackgroundResource(R.color.calendar_sunday);
                    break;
                case 1:
                    holder.weekText.setText("月");
                    holder.weekDay.setImageResource(R.drawable.reserve_calendar_week_1);
                    break;
                case 2:
                    holder.weekText.setText("火");
                    holder.weekDay.setImageResource(R.drawable.reserve_calendar_week_2);
                    break;
                case 3:
                    holder.weekText.setText("水");
                    holder.weekDay.setImageResource(R.drawable.reserve_calendar_week_3);
                    break;
                case 4:
                    holder.weekText.setText("木");
                    holder.weekDay.setImageResource(R.drawable.reserve_calendar_week_4);
                    break;
                case 5:
                    holder.weekText.setText("金");
                    holder.weekDay.setImageResource(R.drawable.reserve_calendar_week_5);
                    break;
                case 6:
                    holder.weekText.setText("土");
                    holder.weekText.setTextColor(Color.BLUE);
                    holder.weekDay.setImageResource(R.drawable.reserve_calendar_week_6);
                    convertView.setBackgroundResource(R.color.calendar_saturday);
                    break;
            }

            return convertView;
        }
        @Override
        public int getCount()
        {
            return week.length;
        }
        @Override
        public Object getItem(int position)
        {
            // Items carry no objects; the header is drawn from positions alone.
            return null;
        }
        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        private class ViewHolder
        {
            public TextView weekText;
            public ImageView weekDay;
        }
    }

    // Calendar Adapter
    public class CalendarAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mLayoutInflater;
        /**
         * One map per grid cell, with day, week, type, today and status strings, in the order the
         * server sent them; replaced whole by setDaysData.
         */
        private List<HashMap<String, String>> daysDataList = new ArrayList<HashMap<String, String>>(); // 日を格納
        /**
         * Months ahead of the current month. At 0, getView switches to the rule based on today's
         * cell.
         */
        private int month_count = 0;
        /**
         * One flag per cell, sized in setDaysData. It stays null until the first data arrives,
         * while getCount is still 0.
         */
        private boolean[] is_enabled;

        public CalendarAdapter(Context mContext)
        {
            this.mContext = mContext;
            this.mLayoutInflater = LayoutInflater.from(this.mContext);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if (convertView == null) {
                convertView = this.mLayoutInflater.inflate(R.layout.reserve_calendar_cell, null);
                holder = new ViewHolder();

                holder.dayText = (TextView)convertView.findViewById(R.id.day_text);
                holder.dayStatus = (ImageView)convertView.findViewById(R.id.day_status);

                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Each map must hold integer strings for today, status and week, or parseInt throws
            // NumberFormatException while drawing. The day string must have at least three parts
            // separated by '-'.
            HashMap<String, String> item = daysDataList.get(position);
            String day = item.get("day");
            String[] day_arr = day.split("-");

            String type = item.get("type");
            int today = Integer.parseInt(item.get("today"));
            int status = Integer.parseInt(item.get("status"));
            int week = Integer.parseInt(item.get("week"));

            // Shows the third part of the day with leading zeros removed, for example "09" becomes
            // "9".
            holder.dayText.setText(day_arr[2].replaceFirst("^0+", ""));

            // Cells of any other type keep their place in the grid but show nothing, and they are
            // never enabled.
            if (type.equals("current")) {
                holder.dayText.setVisibility(View.VISIBLE);
                holder.dayStatus.setVisibility(View.VISIBLE);
            } else {
                holder.dayText.setVisibility(View.INVISIBLE);
                holder.dayStatus.setVisibility(View.INVISIBLE);
            }

            // Status 0 shows the closed icon, 1 available, 2 partial and 3 full; any other value
            // also shows the closed icon.
            switch(status) {
                case 0:
                    holder.dayStatus.setImageResource(R.drawable.reserve_calendar_status_closed);
                    break;
                case 1:
                    holder.dayStatus.setImageResource(R.drawable.reserve_calendar_status_available);
                    break;
                case 2:
                    holder.dayStatus.setImageResource(R.drawable.reserve_calendar_status_partial);
                    break;
                case 3:
                    holder.dayStatus.setImageResource(R.drawable.reserve_calendar_status_full);
                    break;
                default:
                    holder.dayStatus.setImageResource(R.drawable.reserve_calendar_status_closed);
                    break;
            }

            // Enablement is decided while drawing, so isEnabled is only valid for cells that
            // getView has already drawn. In the current month (month_count 0), cells before the
            // cell with today == 1 are disabled and lose their status icon. since_today is worked
            // out from the list for each cell, so drawing again in any order gives the same.
            if (type.equals("current")) {
                // 現在月からnヶ月先の月
                if (getMonthCount() > 0) {
                    // In later months a cell is enabled unless its status is 0 or 3, the values
                    // drawn as closed and full.
                    if (status == 0 || status == 3) {
                        is_enabled[position] = false;
                    } else {
                        is_enabled[position] = true;
                    }
                } else {
                    // 現在の月にいるときの比較
                    // 今日以降はすべて選択可能
                    // Whether the cell marked today comes before this one; such cells are judged on
                    // status alone.
                    boolean since_today = false;
                    // For example, if today's cell is at position 10, cell 12 finds it among
                    // positions 0 to 11 and is judged on status. Cell 8 doesn't find it, and since
                    // its own today is not 1, it is disabled and its icon is hidden.
                    for (int i = 0; i < position; i++) {
                        if ("1".equals(daysDataList.get(i).get("today"))) {
                            since_today = true;
                        }
                    }
                    if (since_today) {
                        if (status == 0 || status == 3) {
                            is_enabled[position] = false;
                        } else {
                            is_enabled[position] = true;
                        }
                    } else {
                        // Today's own cell is judged on status, just like the days after it.
                        if (today == 1) {
                            if (status == 0 || status == 3) {
                                is_enabled[position] = false;
                            } else {
                                is_enabled[position] = true;
                            }
                        } else {
                            is_enabled[position] = false;
                            // The type check above makes the icon visible again for every current
                            // cell, so a reused view doesn't stay hidden.
                            holder.dayStatus.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                is_enabled[position] = false;
            }

            return convertView;
        }

        //セルを選択できるかどうかの判定
        @Override
        public boolean isEnabled(int position) {
            // Used by the grid to decide whether a position is clickable; it returns the flag
            // getView last stored for that position.
            return is_enabled[position];
        }

        /**
         * Returns no item; the fragment reads a cell's day through getDate instead.
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }
        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public int getCount()
        {
            return daysDataList.size();
        }

        private class ViewHolder
        {
            public TextView dayText;
            public ImageView dayStatus;
        }

        /**
         * Keeps the given list without copying it, creates all-false flags of the new size, and
         * asks the grid to redraw so getView can fill the flags in.
         */
        public void setDaysData(List<HashMap<String, String>> daysData) {
            daysDataList = daysData;
            is_enabled = new boolean[getCount()];
            notifyDataSetChanged();
        }

        /**
         * Returns the decoded day string exactly as received; the click listener stores it under
         * "day".
         */
        public String getDate(int position)
        {
            HashMap<String, String> map = daysDataList.get(position);
            return map.get("day");
        }

        public int getMonthCount() {
            return month_count;
        }

        /**
         * Sets only the counter; the caller must move mCalendar by the same amount.
         */
        public void setMonthCount(int count) {
            month_count = count;
        }

        /**
         * No upper limit; the offset can grow without bound.
         */
        public void monthCountUp() {
            month_count++;
        }

        /**
         * No lower limit here; the fragment hides the previous link at 0, so the counter does not
         * go below 0 through that link.
         */
        public void monthCountDown() {
            month_count--;
        }
    }
}
