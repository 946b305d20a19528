/*
 * After boot completes, starts FakeService with VolumeControlService's start action, but only when
 * the private "Common" preferences hold a true "Start after reboot" flag; other broadcasts are
 * ignored.
 */
package welretro.CommonCtrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class CRebootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
        {
            SharedPreferences pref = context.getSharedPreferences("Common", Context.MODE_PRIVATE);
            // The flag defaults to false, so nothing starts until it has been saved as true.
            if (pref.getBoolean("Start after reboot", false))
            {
                // startService can throw; catching here keeps the receiver from failing and logs
                // the cause under the VolumeControl tag.
                try
                {
                    Intent cIntent = new Intent(context, FakeService.class);
                    cIntent.setAction(VolumeControlService.ACTION_START);
                    context.startService(cIntent);
                } catch (Exception e)
                {
                    Log.e("VolumeControl", "Service not started after reboot", e);
                }
            }
        }
    }
}
