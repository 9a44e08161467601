/*
 * Checks whether the network can be used in two ways. isHostReachable resolves a host and opens a
 * TCP socket to it with a 20-second connect timeout. isNetworkConnected asks the Android
 * ConnectivityManager whether the active network is connected. When the connect fails, the error
 * is logged and an error dialog is posted to the main looper of the StorageHandler context.
 */
package com.obrolio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.resources.StringResources;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

public class NetworkUtils {
	private static final String TAG = "com.obrolio.utils.v";

	/**
	 * Returns true only if the connect succeeds and the socket then closes without an IOException.
	 * An unknown host or a timeout lands in the catch and leaves the result false.
	 */
	public static boolean isHostReachable(final String host, final int port) {

		boolean reacheable = false;

		new Date().getTime();

		Socket socket = null;
		try {

			InetAddress ia = InetAddress.getByName(host);
			InetSocketAddress sockaddr = new InetSocketAddress(ia, port);
			// The connect blocks the calling thread for up to this long before giving up.
			int timeoutMs = 20000;   // 20 seconds

			socket = new Socket();
			socket.connect(sockaddr, timeoutMs);

			reacheable = true;

		} catch (Exception e) {
            Logger.log(
                    Logger.LogGroup.CONNECTION,
                    TAG,
                    "1. NetworkUtils ERROR: "
                            + host
                            + " | "
                            + e.getMessage()
                            + "\n"
                            + (e.getCause() != null ? e.getCause()
                            .toString() : ""));

            // The dialog is posted to the context's main looper, so the Runnable runs later on
            // that thread, after this method has already returned false.
            new Handler(StorageHandler.getInstance().getContext().getMainLooper()).post(new Runnable() {
                public void run() {



                    // Both branches show the same dialog, with the exception message appended. A
                    // context of any other type gets no dialog, only the log entry.
                    if(StorageHandler.getInstance().getContext() instanceof LayoutActivity){
                            try {
                                DialogHelper.showErrorDialogWithCodeAndFlags(ErrorCodes.CODES.get("@string/$msgBoxLoginIoException"),
                                        StringResources.getInstance().getString("@string/$msgBoxLoginIoException")
                                                + e.getMessage(), false, true);
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                    }else if(StorageHandler.getInstance().getContext() instanceof StartActivity){
                            try {
                                DialogHelper.showErrorDialogWithCodeAndFlags(ErrorCodes.CODES.get("@string/$msgBoxLoginIoException"),
                                        StringResources.getInstance().getString("@string/$msgBoxLoginIoException")
                                                + e.getMessage(), false, true);
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                    }
                }
            });


		    e.printStackTrace();
		} finally {
			// The socket stays null when host lookup or address creation throws before it is
			// created, so there is nothing to close.
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
                    Logger.log(Logger.LogGroup.DATABASE, TAG,
							"2. NetworkUtils ERROR: " + host.toString() + " | "
									+ e.getMessage() + "\n"
									+ (e.getCause() != null ? e.getCause().toString() : ""));

					// A failed close always reports the host as unreachable
					return false;
				}
			}
		}

		return reacheable;
	}

	/**
	 * Returns true only when an active network exists and reports itself connected. No active
	 * network, or an exception from isConnected, gives false.
	 */
	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) ObrolioLauncherApplication
				.getInstance().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null) {
			try {
				return cm.getActiveNetworkInfo().isConnected();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			return false;
		}

		return false;
	}
}
