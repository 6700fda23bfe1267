/*
 * Stand-in for the carrier's billing SDK (cn.cmgame.billing.api.GameInterface): a billing service is not rebuilt
 * here. Billing answers unpaid; only a test's own call to setPaid makes it answer paid. exit shows a plain exit
 * dialog whose buttons call the callback.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class GameInterface {
	private static final String TAG = "GameInterface";
	private static final int RESULT_PAID = 1;
	private static final int RESULT_UNPAID = 2;

	private static boolean paid = false;

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	/** For tests only: makes billing answer paid (or unpaid again). */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public static void initializeApp(Activity activity) {
		Log.d(TAG, "initializeApp " + activity.getClass().getName());
	}

	public static boolean isMusicEnabled() {
		return true;
	}

	public static void doBilling(Activity activity, boolean isRepeated, boolean useSms, String billingIndex,
			String cpParam, IPayCallback callback) {
		int resultCode = paid ? RESULT_PAID : RESULT_UNPAID;
		Log.d(TAG, "doBilling " + billingIndex + " answers " + resultCode);
		callback.onResult(resultCode, billingIndex, null);
	}

	public static void exit(Activity activity, final GameExitCallback callback) {
		new AlertDialog.Builder(activity)
				.setMessage("确定要退出游戏吗？")
				.setCancelable(false)
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				})
				.show();
	}
}
