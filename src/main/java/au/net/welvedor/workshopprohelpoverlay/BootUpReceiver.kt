/*
 * Starts MainActivity in a new task whenever this receiver gets a broadcast, whatever the intent's
 * action.
 */
package au.net.welvedor.workshopprohelpoverlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootUpReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val i = Intent(context, MainActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
    }
}
