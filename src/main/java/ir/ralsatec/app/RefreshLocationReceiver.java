/*
 * Starts BackgroundLocationService with the received broadcast's action and leaves the service to
 * act on it; extras are not passed on.
 */
package ir.ralsatec.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RefreshLocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        ctx.startService(new Intent(ctx, BackgroundLocationService.class).setAction(intent.getAction()));
    }
}
