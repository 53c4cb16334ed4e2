/*
 * Shows a finished reservation, taken from fragment arguments, and lets the user cancel it or
 * leave. onCreate empties the shared "reserve_params" preferences that held the booking selection.
 * onCreateView copies the five argument strings into fields, and onViewCreated puts them on
 * screen. The cancel button asks for confirmation, then reservationCancel builds the cancel
 * request and runs it through ReserveJsonTask; a reply with status "ok" finishes the activity, and
 * any other outcome opens cancelRetryDialog, whose retry calls reservationCancel again.
 * finish_flag decides whether onDestroy shows the close toast.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ReserveCompleteFragment extends Fragment {

	/**
	 * Reservation number from the "reserve_number" argument; the cancel button and the retry both
	 * send it as the reservation_number query parameter.
	 */
	String reserve_number;
	String menu_txt;
	String option_txt;
	String staff_txt;
	String date_txt;
	/**
	 * While true, onDestroy shows the close toast; only a cancel answered with status "ok" clears
	 * it, because that path shows its own cancel toast instead.
	 */
	boolean finish_flag = true;

	SharedPreferences pref;
	SharedPreferences.Editor editor;

	public static ReserveCompleteFragment newInstance() {

		return new ReserveCompleteFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pref = getActivity().getSharedPreferences("reserve_params", Context.MODE_PRIVATE);
		editor = pref.edit();

		// Removes every key of the selection saved during booking, with commit writing at once, so
		// none of it remains once this screen is reached.
		editor.clear().commit();

		// Set again here so that a newly created instance starts with the close toast enabled.
		finish_flag = true;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Arguments must be attached with setArguments before this runs, as ReserveConfirmFragment
		// does; a key that is absent yields null.
		reserve_number = getArguments().getString("reserve_number");
		menu_txt       = getArguments().getString("reserve_menu");
		option_txt     = getArguments().getString("reserve_option");
		staff_txt      = getArguments().getString("reserve_staff");
		date_txt       = getArguments().getString("reserve_date");

		return inflater.inflate(R.layout.fragment_reserve_complete, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		ImageView reserve_caption = (ImageView) v.findViewById(R.id.reserve_caption);
		reserve_caption.setImageResource(R.drawable.reserve_complete_txt_top);

		TextView reserve_number_txt   = (TextView) v.findViewById(R.id.reserve_number);
		reserve_number_txt.setText(reserve_number);
		TextView reserve_menu_txt     = (TextView) v.findViewById(R.id.reserve_menu);
		reserve_menu_txt.setText(menu_txt);
		TextView reserve_option_txt   = (TextView) v.findViewById(R.id.reserve_option);
		reserve_option_txt.setText(option_txt);
		TextView reserve_staff_txt    = (TextView) v.findViewById(R.id.reserve_staff);
		reserve_staff_txt.setText(staff_txt);
		TextView reserve_date_txt     = (TextView) v.findViewById(R.id.reserve_date);
		reserve_date_txt.setText(date_txt);

		ImageButton reserveBtnCancel = (ImageButton) v.findViewById(R.id.reserve_btn_cancel);
		reserveBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null or empty number the button does nothing, since there is no
				// reservation to cancel.
				if (reserve_number != null && reserve_number.length() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.reserve_cancel_alert));
					String ok = getString(R.string.dialog_ok);
					String ng = getString(R.string.dialog_ng);
					builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
						//OKボタンの処理
						public void onClick(DialogInterface dlg, int which) {
							// The cancel request is sent only after this confirmation; the
							// negative button just closes the dialog.
							reservationCancel(reserve_number);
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
			}
		});

		ImageButton reserveBtnBack = (ImageButton) v.findViewById(R.id.reserve_btn_back);
		reserveBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Leaves with finish_flag still true, so onDestroy shows the close toast.
				getActivity().finish();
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

		if (finish_flag) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.reserve_close_toast), Toast.LENGTH_SHORT).show();
		}
	}

	private void reservationCancel(String reserve_number) {
		final String base_scheme_url  = getString(R.string.http_scheme);
		final String base_domain_host = getString(R.string.jm_api_domain);
		final String base_path        = getString(R.string.jm_api_path_reserve);
		final String shop_id          = getString(R.string.shop_id);
		final String module_params    = getString(R.string.module_cancel);
		// The device token comes from the hosting activity, so this cast requires the fragment to
		// sit inside ReserveActivity.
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
		// The number is the last query parameter; appendQueryParameter percent-encodes each value,
		// so e.g. number R12 gives "...&reservation_number=R12".
		uriBuilder.appendQueryParameter("reservation_number", reserve_number);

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
				// Not cancelable, so the dialog cannot be dismissed with the back key while the
				// request is running.
				m_ProgressDialog.setCancelable(false);
				m_ProgressDialog.show();
			}

			// タスク終了後処理コールバックメソッド
			@Override
			public void postExecute(final String result) {

				Handler handler = new Handler();
				// The answer is handled 2000 ms after it arrives, with the progress dialog still
				// up; a Handler built without a looper posts to the looper of the thread calling
				// postExecute.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						if (m_ProgressDialog != null) {
							if (m_ProgressDialog.isShowing()) {
								m_ProgressDialog.dismiss();
							}
						}
						if (result == null || result.length() == 0) {
							cancelRetryDialog();
							return;
						}

						// Unparsable JSON or a missing response.status offers the same retry as no
						// answer.
						String status = "";
						JSONObject resultJson;
						try {
							resultJson = new JSONObject(result);
							JSONObject response = resultJson.getJSONObject("response");
							status = response.getString("status");
						} catch (JSONException e) {
							cancelRetryDialog();
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Only the status "ok" counts as cancelled; any other status offers the
						// retry. finish_flag is cleared before finish() so that onDestroy does not
						// add the close toast.
						if (status.equals("ok")) {
							finish_flag = false;
							Toast.makeText(getActivity(), getActivity().getString(R.string.reserve_cancel_toast), Toast.LENGTH_SHORT).show();
							getActivity().finish();
						} else {
							cancelRetryDialog();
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

	//情報取得失敗アラート表示
	private void cancelRetryDialog() {
		// アラートダイアログ
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Shown for no answer, unparsable JSON or any status other than "ok"; the negative button
		// only closes it, leaving the reservation in place.
		builder.setMessage( getString(R.string.reserve_connection_alert) );
		String retry = getString(R.string.reserve_connection_alert_btn_retry);
		String cancel = getString(R.string.dialog_ng);

		//リトライボタン
		builder.setPositiveButton(retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				// Retry sends the same cancel request for the field reserve_number, with a new
				// progress dialog.
				reservationCancel(reserve_number);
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
