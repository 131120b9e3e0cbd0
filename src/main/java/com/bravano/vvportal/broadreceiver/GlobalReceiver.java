/*
 * Reacts to system connectivity changes: a non-wifi result from RequestModel.checkWifi sends the
 * local "anetconnnotwifi" broadcast that VVPBaseActivity turns into a no-wifi dialog, and a
 * no-network result shows an error toast.
 */
package com.bravano.vvportal.broadreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.RequestModel;

public class GlobalReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			// Codes other than 0 and 1 match no case and are ignored.
			int wifiState = RequestModel.checkWifi();
						
			switch (wifiState)
			{
			case 1: // 非wifi
				Intent i2 = new Intent("anetconnnotwifi");
				BroadcastTool.sendLocalBroadcast(i2);
				break;
			case 0: // 网络都不可用
				Toast.makeText(context, context.getResources().getString(R.string.error_text_detail_error), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
