/*
 * Confirmation step of the booking flow: it reads the user's selection from the "reserve_params"
 * preferences, shows it, asks the server whether that slot can be booked, and on approval books
 * it. onCreate starts reserveConfirm before any view exists; its answer later sets the visibility
 * of the execute button, caption image and message text found in onViewCreated. The execute
 * button, after a confirm dialog, runs reserveExecute, whose success replaces this screen with
 * ReserveCompleteFragment, carrying the texts shown here. Failed requests open reserveRetryDialog,
 * and both the back key and the back button go through finishAlert.
 */
package com.cyteto.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予約確認ページ
 *
 */
public class ReserveConfirmFragment extends Fragment {

	/**
	 * Same "reserve_params" file that ReserveCompleteFragment clears; both request methods read
	 * the selection keys from it.
	 */
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	/**
	 * Display texts built in onViewCreated; reserveExecute hands them to the completion screen, so
	 * they are set before the execute button can be pressed.
	 */
	String menu_txt;
	String option_txt;
	String staff_txt;
	String date_txt;

	/**
	 * Assigned in onViewCreated; the availability answer in reserveConfirm decides which of them
	 * becomes visible.
	 */
	TextView reserveConfirmTxt;
	ImageView reserveConfirmTxtImg;
	ImageButton reserveBtnExecute;

	public static ReserveConfirmFragment newInstance() {

		return new ReserveConfirmFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preferences must be opened before reserveConfirm below, which reads the saved
		// selection from them.
		pref = getActivity().getSharedPreferences("reserve_params", Context.MODE_PRIVATE);
		editor = pref.edit();

		//予約可否判定API
		reserveConfirm();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View v = inflater.inflate(R.layout.fragment_reserve_confirm, container, false);

		//戻るキー検知
		v.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release is consumed, so one back press opens one discard dialog;
				// every other key is passed on.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					finishAlert();
					return true;
				}
				return false;
			}
		});
		// The root view must hold focus for the key listener above to receive the back key.
		v.setFocusableInTouchMode(true);
		v.requestFocus();

		return v;
	}

	@Override
	public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		//選択メニュー名表示
		menu_txt = pref.getString("menu_name", "");

		//選択オプション名表示
		option_txt = "";
		// Option names are stored joined by "###"; e.g. "Cut###Color" becomes "Cut\nColor" once
		// the last newline is removed, and an empty value splits into one empty element, ending as
		// "".
		String option_txt_save = pref.getString("option_names","");
		String[] option_txt_lines = option_txt_save.split("###");
		for (int i=0; i<option_txt_lines.length; i++) {
			option_txt += option_txt_lines[i];
			option_txt += "\n";
		}
		option_txt = option_txt.replaceAll("\n$", "");       //最後の改行削除

		//選択スタッフ名表示
		staff_txt = pref.getString("staff_name","");

		//選択日時表示
		date_txt = pref.getString("day","") + "　" + pref.getString("time","");

		TextView confirm_menu_txt     = (TextView) v.findViewById(R.id.confirm_menu);
		confirm_menu_txt.setText(menu_txt);
		TextView confirm_option_txt   = (TextView) v.findViewById(R.id.confirm_option);
		confirm_option_txt.setText(option_txt);
		TextView confirm_staff_txt    = (TextView) v.findViewById(R.id.confirm_staff);
		confirm_staff_txt.setText(staff_txt);
		TextView confirm_date_txt     = (TextView) v.findViewById(R.id.confirm_date);
		confirm_date_txt.setText(date_txt);

		//可否文言表示用テキスト
		reserveConfirmTxt = (TextView) v.findViewById(R.id.reserve_confirm_txt);
		reserveConfirmTxtImg = (ImageView) v.findViewById(R.id.reserve_confirm_txt_img);

		//予約実行ボタンクリック時の挙動
		reserveBtnExecute = (ImageButton) v.findViewById(R.id.reserve_btn_execute);
		// Booking is sent only after this second confirmation; reserveExecute reads the selection
		// from the preferences again, not from the displayed texts.
		reserveBtnExecute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.reserve_confirm_alert));
				String ok = getString(R.string.dialog_ok);
				String ng = getString(R.string.dialog_ng);
				builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					//OKボタンの処理
					public void onClick(DialogInterface dlg, int which) {
						reserveExecute();
					}
				});
				builder.setNegativeButton(ng, new DialogInterface.OnClickListener() {
					//NOボタンの処理
					public void onClick(DialogInterface dlg, int which) {
					}
				});
				AlertDialog dlg = builder.create();
				dlg.show();
			}
		});

		ImageButton reserveBtnBack = (ImageButton) v.findViewById(R.id.reserve_btn_back);
		reserveBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button and the back key share this discard dialog.
				finishAlert();
			}
		});

	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	//戻るためのアラート
	protected void finishAlert() {
		// Confirming ends the whole flow by finishing the activity; the negative button keeps the
		// user on this screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.reserve_discard_alert));
		String ok = getString(R.string.dialog_ok);
		String ng = getString(R.string.dialog_ng);
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			//OKボタンの処理
			public void onClick(DialogInterface dlg, int which) {
				getActivity().finish();
			}
		});
		builder.setNegativeButton( ng, new DialogInterface.OnClickListener() {
			//NOボタンの処理
			public void onClick(DialogInterface dlg, int which) {
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Builds the availability request; month, day, time, staff_id, menu_id and option_ids are
	 * appended in that order, and the first that is empty makes the method return without any
	 * request, leaving the answer-driven views as the layout set them. A selection without options
	 * therefore sends no check.
	 */
	private void reserveConfirm() {
		final String base_scheme_url  = getString(R.string.http_scheme);
		final String base_domain_host = getString(R.string.jm_api_domain);
		final String base_path        = getString(R.string.jm_api_path_reserve);
		final String shop_id          = getString(R.string.shop_id);
		final String module_params    = getString(R.string.module_confirm);
		// The cast requires the hosting activity to be ReserveActivity, which supplies the device
		// token.
		final String udt              = ((ReserveActivity) getActivity()).getUserDeviceToken();
		final String device_type      = getString(R.string.device_type);
		final String app_type         = getString(R.string.app_type);

		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(base_scheme_url);
		uriBuilder.authority(base_domain_host);
		uriBuilder.path(base_path);
		uriBuilder.appendQueryParameter("shop_id", shop_id);
		uriBuilder.appendQueryParameter("module", module_params);
		uriBuilder.appendQueryParameter("device_token", udt);
		uriBuilder.appendQueryParameter("device_type", device_type);
		uriBuilder.appendQueryParameter("app_type", app_type);
		String appendParam;
		appendParam = pref.getString("month", "");
		if (appendParam != null && appendParam.length() > 0) {
			uriBuilder.appendQueryParameter("month", appendParam);
		} else {
			return;
		}
		appendParam = pref.getString("day", "");
		if (appendParam != null && appendParam.length() > 0) {
			uriBuilder.appendQueryParameter("day", appendParam);
		} else {
			return;
		}
		appendParam = pref.getString("time", "");
		if (appendParam != null && appendParam.length() > 0) {
			uriBuilder.appendQueryParameter("time", appendParam);
		} else {
			return;
		}
		appendParam = pref.getString("staff_id", "");
		if (appendParam != null && appendParam.length() > 0) {
			uriBuilder.appendQueryParameter("staff_id", appendParam);
		} else {
			return;
		}
		appendParam = pref.getString("menu_id", "");
		if (appendParam != null && appendParam.length() > 0) {
			uriBuilder.appendQueryParameter("menu_id", appendParam);
		} else {
			return;
		}
		appendParam = pref.getString("option_ids", "");
		if (appendParam != null && appendParam.length() > 0) {
			uriBuilder.appendQueryParameter("option_ids", appendParam);
		} else {
			return;
		}
		String url = uriBuilder.toString();
		Log.d("RESERVE", "url:" + url);

		//Jsonパースとページへの適応
		new ReserveJsonTask(new ReserveJsonTask.AsyncCallback() {

			// タスク実行前処理コールバックメソッド
			@Override
			public void preExecute() {
			}

			// タスク終了後処理コールバックメソッド
			@Override
			public void postExecute(final String result) {

				// The answer can come after the fragment is detached, when neither its views nor a
				// dialog can be used.
				if (!isAdded()) {
					return;
				}

				// A null or empty body means no answer, and the retry dialog, whose retry asks
				// again, is shown.
				if (result == null || result.length() == 0) {
					reserveRetryDialog(true);
					return;
				}

				JSONObject resultJson;
				try {
					resultJson = new JSONObject(result);

					// If the response, data, register or message is missing, JSONException is
					// thrown. It is caught below and offers the retry of the check.
					JSONObject response = resultJson.getJSONObject("response");
					JSONObject data = response.getJSONObject("data");
					String register = data.getString("register");
					String message = data.getString("message");

					// Only the string "1" counts as bookable and reveals the execute button; any
					// other value shows the server message in the confirm color and removes the
					// button.
					if (register.equals("1")) {
						//“はい”ボタン表示
						reserveConfirmTxtImg.setVisibility(View.VISIBLE);
						reserveBtnExecute.setVisibility(View.VISIBLE);
					} else {
						//メッセージ表示
						reserveConfirmTxt.setVisibility(View.VISIBLE);
						reserveConfirmTxt.setText(message);
						reserveConfirmTxt.setTextColor(getResources().getColor(R.color.reserve_confirm));

						//"はい"ボタン非表示
						reserveBtnExecute.setVisibility(View.GONE);
					}

				} catch (JSONException e) {
					reserveRetryDialog(true);
				}
			}

			// 中止時コールバックメソッド
			@Override
			public void cancel() {
			}

			@Override
			public void progressUpdate(int progress) {
			}

		}).execute(url);
	}

	//予約実行
	private void reserveExecute() {
		// Sends the booking with the same parameters, order and early return on any empty key as
		// reserveConfirm; only the module value differs.
		final String base_scheme_url  = getString(R.string.http_scheme);
		final String base_domain_host = getString(R.string.jm_api_domain);
		final String base_path        = getString(R.string.jm_api_path_reserve);
		final String shop_id          = getString(R.string.shop_id);
		final String module_params    = getString(R.string.module_reservation);
		final String udt              = ((ReserveActivity) getActivity()).getUserDeviceToken();
		final String device_type      = getString(R.string.device_type);
		final String app_type         = getString(R.string.app_type);

		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(base_scheme_url);
		uriBuilder.authority(base_domain_host);
		uriBuilder.path(base_path);
		uriBuilder.appendQueryParameter("shop_id", shop_id);
		uriBuilder.appendQueryParameter("module", module_params);
		uriBuilder.appendQueryParameter("device_token", udt);
		uriBuilder.appendQueryParameter("device_type", device_type);
		uriBuilder.appendQueryParameter("app_type", app_type);
		String appendParam;
		appendParam = pref.getString("month", "");
		if (appendParam != null && appendParam.length() > 0) {
			uriBuilder.appendQueryParameter("month", appendParam);
		} else {
			return;
		}
		appendParam = pref.getString("day", "");
		if (appendParam != null && appendParam.length() > 0) {
			uriBuilder.appendQueryParameter("day", appendParam);
		} else {
			return;
		}
		appendParam = pref.getString("time", "");
		if (appendParam != null && appendParam.length() > 0) {
			uriBuilder.appendQueryParameter("time", appendParam);
		} else {
			return;
		}
		appendParam = pref.getString("staff_id", "");
		if (appendParam != null && appendParam.length() > 0) {
			uriBuilder.appendQueryParameter("staff_id", appendParam);
		} else {
			return;
		}
		appendParam = pref.getString("menu_id", "");
		if (appendParam != null && appendParam.length() > 0) {
			uriBuilder.appendQueryParameter("menu_id", appendParam);
		} else {
			return;
		}
		appendParam = pref.getString("option_ids", "");
		if (appendParam != null && appendParam.length() > 0) {
			uriBuilder.appendQueryParameter("option_ids", appendParam);
		} else {
			return;
		}
		String url = uriBuilder.toString();
		Log.d("RESERVE", "url:" + url);

		//Jsonパースとページへの適応
		new ReserveJsonTask(new ReserveJsonTask.AsyncCallback() {

			// Kept in the callback so that preExecute, the delayed handler and cancel all act on
			// the same dialog.
			public ProgressDialog m_ProgressDialog;

			// タスク実行前処理コールバックメソッド
			@Override
			public void preExecute() {
				// プログレスダイアログ作成
				m_ProgressDialog = new ProgressDialog(getActivity());
				String explanation = getString(R.string.reserve_progress);
				m_ProgressDialog.setMessage(explanation);
				m_ProgressDialog.setCancelable(false);
				m_ProgressDialog.show();
			}

			// タスク終了後処理コールバックメソッド
			@Override
			public void postExecute(final String result) {

				Handler handler = new Handler();
				// The answer is read 2000 ms after it arrives, with the progress dialog still up;
				// the Handler posts to the looper of the thread calling postExecute.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						if (m_ProgressDialog != null) {
							if (m_ProgressDialog.isShowing()) {
								m_ProgressDialog.dismiss();
							}
						}
						if (result == null || result.length() == 0) {
							// false makes the retry repeat the booking rather than the
							// availability check.
							reserveRetryDialog(false);
							return;
						}

						String reserve_number;
						String reserve_date;
						String reserve_price;
						String reserve_minutes;
						JSONObject resultJson;
						try {
							resultJson = new JSONObject(result);

							// Any missing key here, in menu or in options throws JSONException,
							// which the catch below ends with no toast, dialog or screen change.
							JSONObject response = resultJson.getJSONObject("response");
							JSONObject data = response.getJSONObject("data");
							JSONObject reserve_info = data.getJSONObject("reserve_info");
							reserve_number  = reserve_info.getString("reservation_number");
							reserve_date    = reserve_info.getString("reserved_at");
							reserve_price   = reserve_info.getString("price");
							reserve_minutes = reserve_info.getString("minutes");

							JSONObject menu = data.getJSONObject("menu");
							String menu_name      = menu.getString("mname");
							String menu_price     = menu.getString("price");
							String menu_minutes   = menu.getString("minutes");

							String options_price = "";
							String options_name = "";
							JSONArray options = data.getJSONArray("options");
							JSONObject option;
							for (int i=0; i<options.length(); i++) {
								option = options.getJSONObject(i);
								String op_name  = option.getString("name");
								String op_price = option.getString("price");
								options_name += op_name + "###";
								options_price += op_price + "###";
							}

							// An empty reservation number is treated as failure: a toast is shown
							// and the user stays on this screen.
							if (reserve_number == null || reserve_number.length() == 0) {
								Toast.makeText(getActivity(), getActivity().getString(R.string.reserve_failure_toast), Toast.LENGTH_SHORT).show();
							} else {
								// The completion screen gets the texts shown on this screen plus
								// the number the server returned, not the menu or option values
								// parsed above.
								Bundle args = new Bundle();
								args.putString("reserve_number", reserve_number);
								args.putString("reserve_menu", menu_txt);
								args.putString("reserve_option", option_txt);
								args.putString("reserve_staff", staff_txt);
								args.putString("reserve_date", date_txt);

								//バックスタックをすべて取り出す
								getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);

								//完了ページに遷移
								ReserveCompleteFragment completeFragment = ReserveCompleteFragment.newInstance();
								completeFragment.setArguments(args);

								// The back stack was emptied just before (null with
								// POP_BACK_STACK_INCLUSIVE pops every entry), so no earlier step
								// remains to return to; replace then swaps the content of
								// R.id.container.
								FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
								fragmentTransaction.replace(R.id.container, completeFragment);
								fragmentTransaction.commit();

								Toast.makeText(getActivity(), getActivity().getString(R.string.reserve_finish_toast), Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {

						}

					}
				}, 2000);
			}

			// 中止時コールバックメソッド
			@Override
			public void cancel() {
				// A cancelled task only closes the progress dialog; no retry dialog is shown.
				if (m_ProgressDialog != null) {
					if (m_ProgressDialog.isShowing()) {
						m_ProgressDialog.dismiss();
					}
				}
			}

			@Override
			public void progressUpdate(int progress) {
			}

		}).execute(url);
	}

	//予約情報取得失敗アラート表示
	private void reserveRetryDialog(final boolean confirm) {
		// アラートダイアログ
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// confirm picks which request the retry repeats; the negative button only closes the
		// dialog, so the screen keeps its current state.
		builder.setMessage(getString(R.string.reserve_connection_alert));
		String retry = getString(R.string.reserve_connection_alert_btn_retry);
		String cancel = getString(R.string.dialog_ng);

		//リトライボタン
		builder.setPositiveButton(retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				// Retry repeats the request that failed, the availability check or the
				// reservation, reading the saved selection anew.
				if (confirm) {
					reserveConfirm();
				} else {
					reserveExecute();
				}
			}
		});

		//キャンセルボタン
		builder.setNegativeButton( cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

}
