package welretro.CommonCtrl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Every start of the volume bar goes through this service: it hands the start on to
 * VolumeControlService, which sends ACTION_STOP back once it is in the foreground.
 */
public class FakeService extends Service {
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( VolumeControlService.ACTION_STOP.equalsIgnoreCase(intent.getAction()) ) {
			stopSelf();
		} else {
			Intent cIntent = new Intent(this, VolumeControlService.class);
			cIntent.setAction(intent.getAction());
			startService(cIntent);
		}
		return START_NOT_STICKY;
	}
}
