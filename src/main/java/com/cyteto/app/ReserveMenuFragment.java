/*
 * Fetches the bookable menus for a shop from a web API, shows them grouped by category, and stores
 * the one menu the user picks in the "reserve_params" shared preferences. onCreate opens those
 * preferences and an editor. onViewCreated finds radioGroup, starts createMenus and wires the next
 * and back buttons. createMenus builds a request URL from string resources and any earlier saved
 * choices, then runs ReserveJsonTask. Its callback either parses the JSON into category maps that
 * addMenuLayout turns into rows, or opens recreateDialog. Row clicks write menu_id, menu_name and
 * menu_price, the next button goes on only once menu_id is set, and onDestroy removes those three
 * keys.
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
import android.widget.ImageButton;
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

public class ReserveMenuFragment extends Fragment {
    
    /**
     * Assigned in onCreate, so it is null until then; every listener and the fetch callback run
     * later and read it for earlier choices and the current menu_id.
     */
    SharedPreferences pref;
    /**
     * One editor is reused for every write, and each batch of changes is written with commit(),
     * which saves synchronously before returning.
     */
    SharedPreferences.Editor editor;
    /**
     * Receives one inflated row per category, with the menu rows nested inside; it is also
     * searched by tag to find the previously selected menu row.
     */
    LinearLayout radioGroup;
    
    public ReserveMenuFragment() {
    }
    
    /**
     * Takes no arguments, because all input comes from the shared preferences and string
     * resources.
     */
    public static ReserveMenuFragment newInstance() {
        ReserveMenuFragment fragment = new ReserveMenuFragment();
        return fragment;
    }
    
    @Override
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening the preferences here, before the view exists, guarantees createMenus can read
        // month, day and the other saved keys when onViewCreated calls it.
        pref = getActivity().getSharedPreferences("reserve_params", Context.MODE_PRIVATE);
        editor = pref.edit();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reserve_menu, container, false);
        return rootView;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Must be assigned before createMenus runs, since the fetch callback's addMenuLayout adds
        // every row to this container.
        radioGroup = (LinearLayout) view.findViewById(R.id.radio_group);
        
        // Runs each time the view is created, including on return from the back stack, when the
        // newly inflated radioGroup starts empty.
        createMenus();
        
        ImageButton nextImageButton = (ImageButton) view.findViewById(R.id.reserve_btn_next);
        nextImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty default stands for no selection, in which case a Toast is shown and
                // the screen does not change.
                String menu_id = pref.getString("menu_id", "");
                if (menu_id == null || menu_id.length() == 0) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.no_select_menu), Toast.LENGTH_SHORT).show();
                } else {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Replacing with a back stack entry destroys only this fragment's view, not
                    // the fragment, so onDestroy does not run and the saved menu stays selected
                    // when the user comes back.
                    fragmentTransaction.replace(R.id.container, ReserveOptionFragment.newInstance());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });
        
        ImageButton backImageButton = (ImageButton) view.findViewById(R.id.reserve_btn_back);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty back stack means this is the first screen of the activity, so the
                // activity is closed; otherwise the previous step is restored.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                }else{
                    getFragmentManager().popBackStack();
                }
            }
        });
    }
    
    @Override
    public void onStop(){
        super.onStop();
    }
    
    @Override
    public void onDestroy(){
        // Runs only when the fragment itself is destroyed (popped or with its activity), so the
        // menu choice is cleared then; month, day, time, staff_id and option_ids are left in the
        // preferences.
        super.onDestroy();
        this.editor.remove("menu_id");
        this.editor.remove("menu_name");
        this.editor.remove("menu_price");
        this.editor.commit();
    }
    
    private void createMenus(){
        String scheme = getString(R.string.http_scheme);
        String authority = getString(R.string.jm_api_domain);
        String path = getString(R.string.jm_api_path_reserve);
        String shop_id = getString(R.string.shop_id);
        String module = getString(R.string.module_menus);
        // The cast requires the host activity to be a ReserveActivity; any other host throws
        // ClassCastException here.
        String device_token = ((ReserveActivity) getActivity()).getUserDeviceToken();
        String device_type = getString(R.string.device_type);
        String app_type = getString(R.string.app_type);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(authority);
        builder.path(path);
        builder.appendQueryParameter("shop_id", shop_id);
        builder.appendQueryParameter("module", module);
        builder.appendQueryParameter("device_token", device_token);
        builder.appendQueryParameter("device_type", device_type);
        builder.appendQueryParameter("app_type", app_type);
        
        // Each optional parameter is appended only when its saved value is non-empty, so the query
        // carries just the choices made so far; with only day "12" saved, the sole extra part is
        // &day=12.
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
        
        String url = builder.toString();
        Log.d("RESERVE", "url:" + url);
        
        // Only postExecute does any work; the other three callbacks are left empty.
        ReserveJsonTask.AsyncCallback callback = new ReserveJsonTask.AsyncCallback(){
            @Override
            public void preExecute(){
            }
            
            @Override
            public void progressUpdate(int progress){
            }
            
            @Override
            public void cancel(){
            }
            
            @Override
            public void postExecute(String jsonString){
                // A null or empty body is treated as a failed request. The retry dialog calls
                // createMenus again, and nothing has been added to radioGroup yet. A detached
                // fragment can show no dialog.
                if (jsonString == null || jsonString.length() == 0) {
                    if (isAdded()) {
                        recreateDialog();
                    }
                    return;
                }
                // Each category becomes one map with decoded strings under category_id, name and
                // note, plus its menu maps under menus.
                List<HashMap<String, Object>> grouplist = new ArrayList<>();
                JSONArray menuFolder;
                try {
                    JSONObject reader = new JSONObject(jsonString);
                    // The body must have the shape
                    // {"response":{"data":[{"id","name","note","menus":[…]}, …]}}.
                    JSONObject response = reader.getJSONObject("response");
                    menuFolder = response.getJSONArray("data");
                    
                    // The entries are copied into an array before the categories are parsed. Any
                    // missing key or wrong type throws JSONException, and the retry dialog opens
                    // instead of the rows.
                    JSONObject[] categoryItems = new JSONObject[menuFolder.length()];
                    
                    for (int r = 0; r < categoryItems.length; r++) {
                        categoryItems[r] = menuFolder.getJSONObject(r);
                    }
                    
                    for (int l = 0; l < categoryItems.length; l++) {
                        
                        HashMap<String, Object> category = new HashMap<>();
                        
                        String category_id = categoryItems[l].getString("id");
                        String category_name = categoryItems[l].getString("name");
                        String category_note = categoryItems[l].getString("note");
                        // Only the category fields are URL-decoded as UTF-8, so "a%20b" or "a+b"
                        // becomes "a b"; the menu fields below are used exactly as received.
                        category_id = URLDecoder.decode(category_id, "utf-8");
                        category_name = URLDecoder.decode(category_name, "utf-8");
                        category_note = URLDecoder.decode(category_note, "utf-8");
                        
                        category.put("category_id", category_id);
                        category.put("name", category_name);
                        category.put("note", category_note);
                        
                        JSONArray arrayMenus = categoryItems[l].getJSONArray("menus");
                        
                        List<HashMap<String, String>> menuList = new ArrayList<>();
                        
                        for (int k = 0; k < arrayMenus.length(); k++) {
                            JSONObject menuObject = arrayMenus.getJSONObject(k);
                            HashMap<String, String> map = new HashMap<>();
                            
                            // getString also coerces non-string JSON values to text, so a numeric
                            // price 1500 is stored as "1500".
                            String menu_id = menuObject.getString("id");
                            String menu_name = menuObject.getString("name");
                            String menu_note = menuObject.getString("note");
                            String minutes = menuObject.getString("minutes");
                            String price = menuObject.getString("price");
                            String status = menuObject.getString("status");
                            
                            map.put("menu_id", menu_id);
                            map.put("menu_name", menu_name);
                            map.put("menu_note", menu_note);
                            map.put("minutes", minutes);
                            map.put("price", price);
                            map.put("status", status);
                            
                            menuList.add(map);
                        }
                        category.put("menus", menuList);
                        grouplist.add(category);
                    }
                } catch (JSONException e) {
                    if (isAdded()) {
                        recreateDialog();
                    }
                    return;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The task can finish after the fragment has left its activity, when
                // getLayoutInflater and getActivity could no longer be used, so rows are built
                // only while it is attached.
                if (isAdded()) {
                    addMenuLayout(grouplist);
                }
            }
            
        };
        
        new ReserveJsonTask(callback).execute(url);
    }
    
    /**
     * Retry issues a fresh request through createMenus; the negative button leaves the screen the
     * same way the back button does.
     */
    private void recreateDialog(){
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setMessage(getString(R.string.reserve_connection_alert));
        String strPositive = getString(R.string.reserve_connection_alert_btn_retry);
        String strNegative = getString(R.string.reserve_connection_alert_btn_back);
        ad.setPositiveButton(strPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                createMenus();
            }
        });
        ad.setNegativeButton(strNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                }else{
                    getFragmentManager().popBackStack();
                }
            }
        });
        ad.create().show();
    }
    
    /**
     * Categories are laid out in list order, each as a reserve_menu_base row holding one
     * reserve_menu_row per menu.
     */
    private void addMenuLayout(List<HashMap<String, Object>> grouplist){
        for(int i = 0; i < grouplist.size(); i++){
            final HashMap<String, Object> category = grouplist.get(i);
            // Inflated with no parent, so the layout params are set explicitly on the next line.
            LinearLayout row = (LinearLayout)getLayoutInflater().inflate(R.layout.reserve_menu_base, null);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ImageView categoryImage = (ImageView) row.findViewById(R.id.menu_item);
            // The image depends only on position: the first five categories get their own
            // drawables, and from the sixth on they reuse the first one.
            switch (i) {
                case 0:
                    categoryImage.setImageResource(R.drawable.reserve_menu_flatratemenu);
                    break;
                case 1:
                    categoryImage.setImageResource(R.drawable.reserve_menu_nailoff);
                    break;
                case 2:
                    categoryImage.setImageResource(R.drawable.reserve_menu_scalpnail);
                    break;
                case 3:
                    categoryImage.setImageResource(R.drawable.reserve_menu_footnail);
                    break;
                case 4:
                    categoryImage.setImageResource(R.drawable.reserve_menu_selfwhite);
                    break;
                default:
                    categoryImage.setImageResource(R.drawable.reserve_menu_flatratemenu);
                    break;
            }
            // The list was built as List<HashMap<String, String>>; reading it through Object
            // values works because each value is cast back to String when used.
            List<HashMap<String, Object>> menuList = (List<HashMap<String, Object>>) category.get("menus");
            for(int j = 0; j < menuList.size(); j++) {
                final HashMap<String, Object> menu = menuList.get(j);
                LinearLayout menuRow = (LinearLayout)getLayoutInflater().inflate(R.layout.reserve_menu_row, null);
                menuRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The menu id tag tells the click handler which menu was chosen and lets
                // findViewWithTag locate the previous row; if two rows shared an id, the first one
                // found would be returned.
                menuRow.setTag(menu.get("menu_id"));
                menuRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The view passed in is the clicked row itself, so its own radio, name and
                        // price views are read.
                        String id = (String)view.getTag();
                        String saved_menu_id = pref.getString("menu_id", "");
                        if (saved_menu_id.length() == 0 || saved_menu_id == null) {
                            ((ImageView)view.findViewById(R.id.radio)).setImageResource(R.drawable.reserve_radio_on);
                            // Name and price are taken from the displayed TextViews, so menu_price
                            // holds the formatted text (the yen_mark string followed by, for
                            // example, "1,500"), not the raw number.
                            String name = ((TextView)view.findViewById(R.id.name)).getText().toString();
                            String price = ((TextView)view.findViewById(R.id.price)).getText().toString();
                            editor.putString("menu_id", id);
                            editor.putString("menu_name", name);
                            editor.putString("menu_price", price);
                            editor.commit();
                        }else if (!id.equals(saved_menu_id)) {
                            ((ImageView)view.findViewById(R.id.radio)).setImageResource(R.drawable.reserve_radio_on);
                            // The previously selected row is found by its menu id tag; a saved id
                            // that is not among the rows has none to switch off. Clicking the row
                            // that is already selected falls through both branches, so a
                            // selection can only move, never be cleared.
                            LinearLayout prevRow = (LinearLayout)radioGroup.findViewWithTag(saved_menu_id);
                            if (prevRow != null) {
                                ((ImageView)prevRow.findViewById(R.id.radio)).setImageResource(R.drawable.reserve_radio_off);
                            }
                            String name = ((TextView)view.findViewById(R.id.name)).getText().toString();
                            String price = ((TextView)view.findViewById(R.id.price)).getText().toString();
                            editor.putString("menu_id", id);
                            editor.putString("menu_name", name);
                            editor.putString("menu_price", price);
                            editor.commit();
                        }
                    }
                });
                ImageView radioImageView = (ImageView)menuRow.findViewById(R.id.radio);
                // When rows are rebuilt, for example on return to this screen, the row matching
                // the saved menu_id is marked again.
                String pref_compare = pref.getString("menu_id", "");
                if (pref_compare.equals(menu.get("menu_id"))) {
                    radioImageView.setImageResource(R.drawable.reserve_radio_on);
                }
                
                ((TextView)menuRow.findViewById(R.id.name)).setText((String)menu.get("menu_name"));
                TextView menuPrice = (TextView)menuRow.findViewById(R.id.price);
                // The price must parse as an int, or NumberFormatException is thrown; "%,d" adds
                // grouping separators for the default locale, so "1500" becomes "1,500".
                String price = String.format("%,d", Integer.parseInt((String)menu.get("price")));
                menuPrice.setText(getActivity().getString(R.string.yen_mark) + price);
                
                // A price of exactly "0" hides the price text, but the row can still be selected.
                if (((String)menu.get("price")).equals("0")) {
                    menuPrice.setVisibility(View.GONE);
                }
                
                ((TextView)menuRow.findViewById(R.id.note)).setText((String)menu.get("menu_note"));
                
                TextView menuMinutes = (TextView)menuRow.findViewById(R.id.minutes);
                // The duration text is the raw minutes value with a suffix, and it is hidden when
                // the value is exactly "0".
                menuMinutes.setText((String)menu.get("minutes") + "分");
                if (((String)menu.get("minutes")).equals("0")) {
                    menuMinutes.setVisibility(View.GONE);
                }
                
                // setOnClickListener made the row clickable, so setClickable(false) must come
                // after it to block clicks; status 0 or 3 also hides the radio with INVISIBLE,
                // which keeps its space so the rows stay aligned.
                int status = Integer.parseInt((String)menu.get("status"));
                if (status == 0 || status == 3) {
                    radioImageView.setVisibility(View.INVISIBLE);
                    menuRow.setClickable(false);
                }
                
                // Menu rows go into their category row first, and the category row is added to
                // radioGroup only after all its menus.
                row.addView(menuRow);
            }
            radioGroup.addView(row);
        }
    }
}
