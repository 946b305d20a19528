/*
 * On any broadcast it receives, starts FakeService with VolumeControlService's start action; a
 * failure to start is printed instead of leaving onReceive.
 */
package welretro.CommonCtrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AndroidNeverKillBroadcast extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Intent in = new Intent(context, FakeService.class);
			in.setAction(VolumeControlService.ACTION_START);
			context.startService(in);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
