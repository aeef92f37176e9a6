package com.wn.wnbase.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * Watches the connectivity broadcasts and tells the registered observers (the visible
 * BaseActivity) each time the network state changes; they ask isNetworkAvailable for the state.
 */
public class NetworkManager extends Observable {

    private static NetworkManager instance = new NetworkManager();
    private BroadcastReceiver receiver;

    public static NetworkManager getInstance() {
        return instance;
    }

    private NetworkManager() {
    }

    /** Starts listening for connectivity changes; StartupTasks calls it once per process. */
    public synchronized void start(Context context) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setChanged();
                notifyObservers();
            }
        };
        context.getApplicationContext().registerReceiver(receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void registerObserver(Observer observer) {
        addObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        deleteObserver(observer);
    }

    /**
     * @param connectedOnly true to count only a network that is connected now, false to count one
     *                      that is still connecting too
     */
    public boolean isNetworkAvailable(Context context, boolean connectedOnly) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return connectedOnly ? info.isConnected() : info.isConnectedOrConnecting();
    }
}
