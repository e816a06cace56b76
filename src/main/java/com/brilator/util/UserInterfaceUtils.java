/*
 * Shows and hides three kinds of full-screen timed dialogs on the activity from
 * MyApplication.getActivity(), keeping the latest dialog of each kind in a static field. Every
 * show method posts to the UI thread, hides all three kinds, builds its dialog from a layout,
 * shows it and starts a CountDownTimer. The timer rewrites a seconds-remaining label once per
 * second and dismisses the dialog when time runs out. The close button and the dismiss listener
 * both cancel that timer.
 */
package com.brilator.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilator.backseat.MyApplication;
import com.brilator.backseat.R;

public class UserInterfaceUtils {

	/**
	 * Holds the most recently built success dialog; it is replaced on each show call and read at
	 * run time by the hide method, the timer's finish callback and the close button.
	 */
	private static Dialog paymentSuccessDialog = null;
	private static Dialog paymentDeclinedDialog = null;
	private static Dialog swipeErrorDialog = null;

	/**
	 * Checks isShowing on the calling thread, then hands the dismissal to runOnUiThread, which
	 * runs it at once when already on the UI thread and posts it otherwise; the runnable reads the
	 * static field when it runs.
	 */
	public static void hidePaymentSuccessDialog() {
		if (paymentSuccessDialog != null) {
			if (paymentSuccessDialog.isShowing()) {
				MyApplication.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						paymentSuccessDialog.dismiss();
					}
				});
			}
		}
	}

	public static void hidePaymentDeclinedDialog() {
		if (paymentDeclinedDialog != null) {
			if (paymentDeclinedDialog.isShowing()) {
				MyApplication.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						paymentDeclinedDialog.dismiss();
					}
				});
			}
		}
	}

	public static void hideSwipeErrorDialog() {
		if (swipeErrorDialog != null) {
			if (swipeErrorDialog.isShowing()) {
				MyApplication.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						swipeErrorDialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Each show method calls this from inside its UI-thread runnable, so every dismissal runs
	 * immediately and the old dialog closes before its static field is overwritten; otherwise a
	 * replaced dialog would stay on screen with no reference left to dismiss it.
	 */
	public static void hideAllDialogs() {
		hidePaymentSuccessDialog();
		hidePaymentDeclinedDialog();
		hideSwipeErrorDialog();
	}

	/**
	 * timeToDisplay is the countdown length in milliseconds; a null strAmount leaves the amount
	 * text as the layout defines it.
	 */
	public static void showPaymentSuccessDialog(final String strAmount,
			final long timeToDisplay) {
		MyApplication.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideAllDialogs();
				paymentSuccessDialog = new Dialog(MyApplication.getActivity(),
						android.R.style.Theme_Holo_NoActionBar);
				paymentSuccessDialog
						.setContentView(R.layout.dlg_payment_success);
				final TextView txtTimeRemaining = (TextView) paymentSuccessDialog
						.findViewById(R.id.txt_time_remaining);
				// Ticks every 1000 ms; the remaining time is truncated by integer division before
				// being passed to the closing_dialog format string, so 9998 ms shows as 9.
				final CountDownTimer timer = new CountDownTimer(timeToDisplay,
						1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						txtTimeRemaining
								.setText(String.format(MyApplication
										.getActivity().getString(
												R.string.closing_dialog),
										(int) millisUntilFinished / 1000));
					}

					@Override
					public void onFinish() {
						// Dismisses only if this kind's slot still holds a showing dialog, which
						// then fires the dismiss listener below.
						if (paymentSuccessDialog != null) {
							if (paymentSuccessDialog.isShowing()) {
								paymentSuccessDialog.dismiss();
							}
						}
					}
				};
				Button btnClose = (Button) paymentSuccessDialog
						.findViewById(R.id.btn_close);
				btnClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (paymentSuccessDialog != null) {
							if (paymentSuccessDialog.isShowing()) {
								paymentSuccessDialog.dismiss();
								timer.cancel();
							}
						}
					}
				});
				TextView txtAmount = (TextView) paymentSuccessDialog
						.findViewById(R.id.txt_amount);
				if (strAmount != null) {
					txtAmount.setText(strAmount);
				}
				// Cancels the countdown on any dismissal path, including hideAllDialogs and the
				// close button, so the timer stops updating a closed dialog's label.
				paymentSuccessDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								if (timer != null) {
									timer.cancel();
								}
							}
						});
				paymentSuccessDialog.show();
				timer.start();
			}
		});
	}

	/**
	 * Follows the same flow as showPaymentSuccessDialog with the declined layout and a reason text
	 * instead of an amount; a null strReason keeps the layout's text.
	 */
	public static void showPaymentDeclinedDialog(final String strReason,
			final long timeToDisplay) {
		MyApplication.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideAllDialogs();
				paymentDeclinedDialog = new Dialog(
						MyApplication.getActivity(),
						android.R.style.Theme_Holo_NoActionBar);
				paymentDeclinedDialog
						.setContentView(R.layout.dlg_payment_declined);
				final TextView txtTimeRemaining = (TextView) paymentDeclinedDialog
						.findViewById(R.id.txt_time_remaining);
				final CountDownTimer timer = new CountDownTimer(timeToDisplay,
						1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						txtTimeRemaining
								.setText(String.format(MyApplication
										.getActivity().getString(
												R.string.closing_dialog),
										(int) millisUntilFinished / 1000));
					}

					@Override
					public void onFinish() {
						if (paymentDeclinedDialog != null) {
							if (paymentDeclinedDialog.isShowing()) {
								paymentDeclinedDialog.dismiss();
							}
						}
					}
				};
				Button btnClose = (Button) paymentDeclinedDialog
						.findViewById(R.id.btn_close);
				btnClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (paymentDeclinedDialog != null) {
							if (paymentDeclinedDialog.isShowing()) {
								paymentDeclinedDialog.dismiss();
								timer.cancel();
							}
						}
					}
				});
				TextView txtReason = (TextView) paymentDeclinedDialog
						.findViewById(R.id.txt_reason);
				if (strReason != null) {
					txtReason.setText(strReason);
				}
				paymentDeclinedDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								if (timer != null) {
									timer.cancel();
								}
							}
						});
				paymentDeclinedDialog.show();
				timer.start();
			}
		});
	}

	/**
	 * Same flow for swipe errors; the three show methods differ only in layout, text view and
	 * static slot, so changes to the shared flow must be made in all three.
	 */
	public static void showSwipeErrorDialog(final String strReason,
			final long timeToDisplay) {
		MyApplication.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideAllDialogs();
				swipeErrorDialog = new Dialog(MyApplication.getActivity(),
						android.R.style.Theme_Holo_NoActionBar);
				swipeErrorDialog.setContentView(R.layout.dlg_swipe_error);
				final TextView txtTimeRemaining = (TextView) swipeErrorDialog
						.findViewById(R.id.txt_time_remaining);
				final CountDownTimer timer = new CountDownTimer(timeToDisplay,
						1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						txtTimeRemaining
								.setText(String.format(MyApplication
										.getActivity().getString(
												R.string.closing_dialog),
										(int) millisUntilFinished / 1000));
					}

					@Override
					public void onFinish() {
						if (swipeErrorDialog != null) {
							if (swipeErrorDialog.isShowing()) {
								swipeErrorDialog.dismiss();
							}
						}
					}
				};
				Button btnClose = (Button) swipeErrorDialog
						.findViewById(R.id.btn_close);
				btnClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (swipeErrorDialog != null) {
							if (swipeErrorDialog.isShowing()) {
								swipeErrorDialog.dismiss();
								timer.cancel();
							}
						}
					}
				});
				TextView txtReason = (TextView) swipeErrorDialog
						.findViewById(R.id.txt_reason);
				if (strReason != null) {
					txtReason.setText(strReason);
				}
				swipeErrorDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								if (timer != null) {
									timer.cancel();
								}
							}
						});
				swipeErrorDialog.show();
				// The countdown starts only after show; its onFinish dismisses whatever dialog
				// occupies swipeErrorDialog at that moment.
				timer.start();
			}
		});
	}

}
