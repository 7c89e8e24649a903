/*
 * Wraps LocalBroadcastManager on AppController.appContext, so broadcasts stay inside this process
 * and every method needs the application to have been created. registerUnique and unregister share
 * a map keyed by action string that records the actions registerUnique has already served;
 * register does not touch it.
 */
package ru.galbeto.messages.app;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class Broadcast {

    /**
     * Values are always 1; only whether a key is present matters.
     */
    private static HashMap<String, Integer> registeredReceivers = new HashMap<>();

    public static void register(BroadcastReceiver receiver, String intentAction) {
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(receiver, new IntentFilter(intentAction));
    }

    //регистрирует приемник, только если для этого действия он еще не зарегистрирован
    public static void registerUnique(BroadcastReceiver receiver, String intentAction) {
        // A second call for the same action does nothing, even with a different receiver, so that
        // receiver never gets the broadcast.
        Integer regdAction = registeredReceivers.get(intentAction);

        if (regdAction == null) {
            LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(receiver, new IntentFilter(intentAction));
            registeredReceivers.put(intentAction, 1);
        }
    }

    public static void unregister(BroadcastReceiver receiver, String intentAction) {
        // unregisterReceiver removes the receiver from every action it listens to, while the map
        // drops only this one action key.
        registeredReceivers.remove(intentAction); //удалить из "зарегистрированных"
        LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(receiver);
    }

    public static void updateFolders() {
        LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(new Intent(Constants.INTENT_UPDATE_FOLDERS));
    }

    public static void updateUserInfo() {
        LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(new Intent(Constants.INTENT_UPDATE_USER_INFO));
    }
}
