/*
 * Fetches and posts user data over HTTP, turning the server's JSON into AgUserAndroid objects.
 * fetchAgUser is the full GET path: for known error bodies it sends broadcasts and shows dialogs,
 * and it stores a good user on the LayoutActivity and saves its application names. requestAgUser
 * and postAgUserHistoryWithRetry are quieter GET and POST variants that only log and return. On
 * some 401 answers each of them rebuilds the SsoUser from LayoutActivity.instance's login data and
 * calls again with the new ticket; fetchAgUser hands that retry to requestAgUser. readResponseBody
 * and readErrorBody join the success or error stream into one string.
 */
package com.obrolio.services;

import android.content.Intent;
import android.os.Handler;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.inviu.ag.user.UserDeviceNetworkHistory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.SsoUser;
import com.obrolio.resources.StringResources;
import com.obrolio.logging.Logger;
import com.obrolio.logging.Logger.LogGroup;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.database.UserRepository;
import com.obrolio.utils.ErrorCodes;
import com.obrolio.utils.DialogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import java.net.HttpURLConnection;

/**
 * Holds only static methods; the only state they leave behind is what they write to
 * LayoutActivity, UserRepository and the shared object mapper.
 */
public class AgUserService {

	/**
	 * Tag given to every Logger.log call in this class.
	 */
	private static final String logTag = "com.obrolio.services.a";

	/**
	 * Returns null when the stored context is not a LayoutActivity, on a 1020 error body, or when
	 * no user could be read. For the matching error bodies it returns a user whose id is
	 * Error_ACCOUNTDISABLED, Error_GINSTRDISABLED or Error_OLDLAUNCHER. Any other non-200 answer
	 * not returned earlier gives a user whose company is Err. Otherwise it returns the parsed user
	 * or the result of a requestAgUser retry, so callers must tell these cases apart by id or
	 * company.
	 */
	public static AgUserAndroid fetchAgUser(int counter, String urlString, String token, final boolean showDialog) {

		// The context is needed below for broadcasts, its main looper and setAgUser, so a
		// different context ends the call with null before any request is made.
		if (StorageHandler.getInstance().getContext() instanceof LayoutActivity == false) {
			Logger.log(LogGroup.EXCEPTION, logTag, "ERROR: context is not LayoutActivity!");
			return null;
		}

		final LayoutActivity context = (LayoutActivity) StorageHandler.getInstance().getContext();

		HttpURLConnection connection = null;
		AgUserAndroid agUser = null;

		String responseResult = null;

		Date dt = new Date();

		long startTime = dt.getTime();

		try {

			URL url = new URL(urlString);
			// Each call opens its own connection, sent as GET with the given token as the whole
			// Authorization header and 20-second connect and read timeouts.
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Authorization", token);
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);

			connection.connect();

			boolean isRequestSuccess = true;
			if (connection != null) {
				// Any status other than 200 marks failure; the checks below pick out specific
				// codes, and any response that none of them returns from ends in the Err marker
				// further down.
				if (connection.getResponseCode() != 200) {
					isRequestSuccess = false;
				}
			}

			if(isRequestSuccess == false){
				if (connection.getResponseCode() == 401) {
					isRequestSuccess = false;

					Logger.log(LogGroup.CONNECTION, logTag, "5-1. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());

					// readErrorBody returns null when the server sent no error body; then neither
					// the broadcast nor the ticket refresh happens, and the 401 ends as the Err
					// marker.
					StringBuilder resultBuffer = readErrorBody(connection);

					if ((resultBuffer != null)) {

						String resultBufferStr = resultBuffer.toString();
						if(resultBufferStr.contains("8088")){ // ACCOUNT DISABLED

							// Sends the broadcast through the activity and returns a user that
							// carries only the marker id, without reading any user data.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.obrolio.ACCOUNT_DISABLED");
							context.sendBroadcast(broadcastIntent);

							AgUserAndroid userWithError = new AgUserAndroid();
							userWithError.setId("Error_ACCOUNTDISABLED");
							return userWithError;
						}
						else {
							// Any other 401 body rebuilds the SsoUser from the stored login data:
							// a non-empty NFC value selects loginNfc, otherwise loginJson. The
							// result, even when null, replaces the activity's SsoUser.
							SsoUser ssoUser = null;
							if (LayoutActivity.instance != null && LayoutActivity.instance.getLoginData() != null) {
								Logger.log(LogGroup.SERVICE, logTag, "Refresh SsoUser in getAgUser()!");

								if (LayoutActivity.instance.getLoginData().getNfc() != null && !LayoutActivity.instance.getLoginData().getNfc().equals(""))
									ssoUser = SsoUserMapper.loginNfc(new SsoUser(), LayoutActivity.instance.getLoginData());
								else
									ssoUser = SsoUserMapper.loginJson(new SsoUser(), LayoutActivity.instance.getLoginData());

								LayoutActivity.instance.setSsoUser(ssoUser);
							}

							//call again if SsoUser refreshed (and different token)
							if (ssoUser != null && !Objects.equals(token, ssoUser.getTicket())) {
								// The retry happens only when an SsoUser was built and its ticket
								// differs from the rejected token. It goes to requestAgUser, so it
								// neither broadcasts, shows dialogs nor stores the user on the
								// activity. Otherwise control falls through to the Err marker.
								Logger.log(LogGroup.SERVICE, logTag, "Refresh AgUser again after SsoUser refresh!");
								return requestAgUser(urlString, ssoUser.getTicket());
							}
						}
					}
				}
				if (connection.getResponseCode() == 403) {
					isRequestSuccess = false;

					Logger.log(LogGroup.CONNECTION, logTag, "6. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());

					// 403 bodies are searched for three codes in the order 1017, 1018, 1020, and
					// the first one contained wins; for example, a body holding both 1018 and 1020
					// takes the 1018 path.
					StringBuilder resultBuffer = readErrorBody(connection);

					if ((resultBuffer != null)) {
						String resultBufferStr = resultBuffer.toString();

						if (resultBufferStr.contains("1017")) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.obrolio.OBROLIO_DISABLED");
							context.sendBroadcast(broadcastIntent);

							AgUserAndroid userWithError = new AgUserAndroid();
							userWithError.setId("Error_GINSTRDISABLED");

							return userWithError;

						} else if (resultBufferStr.contains("1018")) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.obrolio.DB_UNAUTHORIZED");
							context.sendBroadcast(broadcastIntent);

							AgUserAndroid userWithError = new AgUserAndroid();
							userWithError.setId("Error_OLDLAUNCHER");

							return userWithError;

						} else if (resultBufferStr.contains("1020")) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.obrolio.LAUNCHER_DISABLED");
							context.sendBroadcast(broadcastIntent);

							// Unlike the other two codes, 1020 returns null after its broadcast
							// rather than a marker user.
							return null;

						} else {
							// The connection is copied into a final local so the posted Runnable
							// can read its status code. The dialog is queued on the main looper
							// because Android views may only be touched from the main thread. The
							// method itself goes on to return the Err marker.
							final HttpURLConnection connectionFinal = connection;
							Handler mainHandler = new Handler(context.getMainLooper());
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (!showDialog) {											
										} else {
											DialogHelper.showErrorDialogWithCodeAndTitle(
													ErrorCodes.CODES.get("@string/$msgBoxDisabledUserException"),
													StringResources.getInstance().getString("@string/$msgBoxDisabledUserException") + " Err # " + connectionFinal.getResponseCode(),
													StringResources.getInstance().getString("@string/$msgBoxCodeTitle"));
										}
									} catch (IOException e) {
										// getResponseCode can throw IOException inside the
										// Runnable, so it is caught there; the dialog is then not
										// shown.
										e.printStackTrace();
									}

								}
							});
						}
					}
				}
				// 504, 500 and 404 are only logged; like any other unmatched code, they end in the
				// Err marker below.
				if (connection.getResponseCode() == 504) {
					isRequestSuccess = false;

					Logger.log(LogGroup.CONNECTION, logTag, "7. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());
				}
				if (connection.getResponseCode() == 500) {
					isRequestSuccess = false;

					Logger.log(LogGroup.CONNECTION, logTag, "8. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());
				}
				if (connection.getResponseCode() == 404) {
					isRequestSuccess = false;

					Logger.log(LogGroup.CONNECTION, logTag, "9. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());
				}
			}
			// Reached for every non-200 response not returned above, including a 401 whose refresh
			// gave no new ticket and a 403 with an unrecognized body. Setting company rather than
			// id keeps this case apart from the id markers.
			if(isRequestSuccess == false){
				Logger.log(LogGroup.CONNECTION, logTag, "Unexpected HTTP response code: " + connection.getResponseCode());
				AgUserAndroid userWithError = new AgUserAndroid();
				userWithError.setCompany("Err");
				return userWithError;
			}

			// Status is 200 here. A null result means reading the stream failed; that is logged as
			// message 2 and the method returns null.
			StringBuilder resultBuffer = readResponseBody(connection);

			// Changes the shared mapper itself, so this and every later use of that mapper ignores
			// JSON fields that the target class does not declare.
			ObrolioLauncherApplication.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			try {

				if (resultBuffer != null) { // Server returned something
					responseResult = resultBuffer.toString();

					if (responseResult != null && !responseResult.equals("")) { // Server
																				// returned
																				// AgUser...
						Logger.log(LogGroup.CONNECTION, logTag, "AgUser responseResult: " + responseResult);

						if (!responseResult.contains("access denied")) { // Server
																			// request
																			// not
																			// denied

							agUser = ObrolioLauncherApplication.objectMapper.readValue(responseResult,
									AgUserAndroid.class);

							// Only a user with a non-empty userId is stored on the activity and
							// has its application names saved, but a parsed user without one is
							// still returned.
							if (agUser.getUserId() != null && !agUser.getUserId().equals("")) {
								context.setAgUser(agUser);

								UserRepository.saveApplicationNames(agUser);
							}

						} else { // Server request denied
							// On a denied answer agUser stays null; the dialog appears only if
							// requested, and it is posted to the main looper.
							if (showDialog) {
								new Handler(context.getMainLooper()).post(() -> DialogHelper.showErrorDialog(StringResources.getInstance().getString("@string/$msgBoxInvalidUserName")));
							}
						}

					} else { // Server returned nothing
						Logger.log(LogGroup.CONNECTION, logTag, "1. getAgUser ERROR: " + connection.getURL().toString()
								+ " | Error: " + connection.getResponseCode() + " | Response: "
								+ (responseResult == null ? "null" : responseResult));
						// An empty body at status 200 is treated as no response from the server
						// and the method returns null.
						Handler mainHandler = new Handler(context.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!showDialog) {
									
								} else {
									DialogHelper.showErrorDialogWithCode(
											ErrorCodes.CODES.get("@string/$msgBoxLoginNoResponseServer"),
											StringResources.getInstance().getString("@string/$msgBoxLoginNoResponseServer"));
								}
							}
						});

					}
				} else {
					Logger.log(LogGroup.CONNECTION, logTag, "2. getAgUser ERROR: Server returned no data");
				}

			} catch (JsonParseException jpe) {
				// Jackson's parse and mapping exceptions are both IOExceptions, so they must be
				// caught before the IOException handler below. Malformed JSON and JSON that fails
				// to map each get their own dialog, and agUser stays null.
				Logger.log(LogGroup.CONNECTION, logTag, "3. getAgUser ERROR: " + connection.getURL().toString() + " | "
						+ jpe.getMessage() + "\n" + (jpe.getCause() != null ? jpe.getCause().toString() : ""));
				Handler mainHandler = new Handler(context.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!showDialog) {
						} else {
							DialogHelper.showErrorDialogWithCode(ErrorCodes.CODES.get("@string/$msgBoxLoginBadUser"),
									StringResources.getInstance().getString("@string/$msgBoxLoginBadUser"));
						}
					}
				});

			} catch (JsonMappingException jme) {
				Logger.log(LogGroup.CONNECTION, logTag, "4. getAgUser ERROR: " + connection.getURL().toString() + " | "
						+ jme.getMessage() + "\n" + (jme.getCause() != null ? jme.getCause().toString() : ""));
				Handler mainHandler = new Handler(context.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!showDialog) {
						} else {
							DialogHelper.showErrorDialogWithCode(ErrorCodes.CODES.get("@string/$msgBoxLoginBadUserSso"),
									StringResources.getInstance().getString("@string/$msgBoxLoginBadUserSso"));
						}
					}
				});

			} catch (final IOException ioe) {
				// Any other IOException raised inside this inner block shows the disabled-user
				// dialog without a status code appended.
				Logger.log(LogGroup.CONNECTION, logTag, "5. getAgUser ERROR: " + connection.getURL().toString() + " | "
						+ ioe.getMessage() + "\n" + (ioe.getCause() != null ? ioe.getCause().toString() : ""));
				Handler mainHandler = new Handler(context.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!showDialog) {
							} else {
								DialogHelper.showErrorDialogWithCodeAndTitle(
										ErrorCodes.CODES.get("@string/$msgBoxDisabledUserException"),
										StringResources.getInstance().getString("@string/$msgBoxDisabledUserException"),
										StringResources.getInstance().getString("@string/$msgBoxCodeTitle"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}

		} catch (Exception e) {
			// Failures outside the inner block, such as an invalid URL, a timeout or a
			// getResponseCode error, and runtime exceptions from inside it, only print a stack
			// trace. The method then returns whatever agUser holds at that point.
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early returns from the error branches, so each
			// connection is disconnected.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return agUser;

	}

	/**
	 * GETs the same resource with no context, broadcasts or dialogs, and does not store the
	 * result. Returns the parsed user, null for any status other than 200 and 401, the
	 * Error_ACCOUNTDISABLED marker for that 401 body, or the result of a retry with a refreshed
	 * ticket.
	 */
	public static AgUserAndroid requestAgUser(String urlString, String token) {

		AgUserAndroid agUser = null;

		HttpURLConnection connection = null;
		URL url = null;
		String responseResult = null;

		Date dt = new Date();

		long startTime = dt.getTime();

		try {

			url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Authorization", token);
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);

			connection.connect();


			if (connection != null && connection.getResponseCode() == 200) {


				StringBuilder sb = new StringBuilder();

				// Lines are read directly here rather than through readResponseBody and are joined
				// without separators; an IOException while reading goes to the outer catch, and
				// the method returns null.
				BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));

				String output;
				while ((output = br.readLine()) != null) {
					sb.append(output);
				}


				ObrolioLauncherApplication.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
						false);

				// Parse errors, and any other exception from parsing or logging the user, are only
				// logged and leave agUser null.
				try {

					responseResult = sb.toString();

					if (responseResult!=null && !responseResult.equals("")) {

						if (!responseResult.contains("access denied")) { // Check if server does not block request

							agUser = ObrolioLauncherApplication.objectMapper.readValue(responseResult,
									AgUserAndroid.class);

							Logger.log(LogGroup.CONNECTION, logTag, "AgUser: " + agUser.toString());



						}

					}

				} catch (Exception ex) {
					Logger.log(LogGroup.CONNECTION, logTag,
							"1. getAgUser ERROR: " + url.toString() + " | " + ex.getMessage() + "\n"
									+ (ex.getCause() != null ? ex.getCause().toString() : ""));
					ex.printStackTrace();
				}

			}
			else if (connection != null && connection.getResponseCode() == 401) {


				Logger.log(LogGroup.CONNECTION, logTag,
						"1-1. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());

				// With no error body the 401 returns null without trying a ticket refresh.
				StringBuilder resultBuffer = readErrorBody(connection);

				if ((resultBuffer != null)) {

					String resultBufferStr = resultBuffer.toString();
					if(resultBufferStr.contains("8088")){ // ACCOUNT DISABLED
						AgUserAndroid userWithError = new AgUserAndroid();
						userWithError.setId("Error_ACCOUNTDISABLED");

						return userWithError;
					}
					else {
						SsoUser ssoUser = null;
						if (LayoutActivity.instance != null && LayoutActivity.instance.getLoginData() != null) {
							Logger.log(LogGroup.SERVICE, logTag, "Refresh SsoUser in getAgUser()!");

							if (LayoutActivity.instance.getLoginData().getNfc() != null && !LayoutActivity.instance.getLoginData().getNfc().equals(""))
								ssoUser = SsoUserMapper.loginNfc(new SsoUser(), LayoutActivity.instance.getLoginData());
							else
								ssoUser = SsoUserMapper.loginJson(new SsoUser(), LayoutActivity.instance.getLoginData());

							LayoutActivity.instance.setSsoUser(ssoUser);
						}

						//call again if SsoUser refreshed (and different token)
						if (ssoUser != null && !Objects.equals(token, ssoUser.getTicket())) {
							// The recursion goes on only while each refresh yields an SsoUser
							// whose ticket differs from the token just used. Example: token A is
							// rejected and the refresh gives B, so the call repeats with B; if B
							// is rejected and the refresh gives B again, the 401 ends with null.
							Logger.log(LogGroup.SERVICE, logTag, "Refresh AgUser again after SsoUser refresh!");
							return requestAgUser(urlString, ssoUser.getTicket());
						}
					}
				}
			}
			else{
				// Any status besides 200 and 401 returns null without reading the error stream.
				return null;
			}

		} catch (Exception e) {
			// Reached on URL, connection or stream failures; when the URL object was never built,
			// the given string is logged instead.
			Logger.log(LogGroup.CONNECTION, logTag,
					"2. getAgUser ERROR: " + (url != null ? url.toString() : urlString) + " | " + e.getMessage() + "\n"
							+ (e.getCause() != null ? e.getCause().toString() : ""));
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return agUser;

	}

	/**
	 * Reads the success stream. HttpURLConnection's getInputStream throws IOException for error
	 * statuses, so this is only useful after a 200. Lines are joined without their line breaks: a
	 * body of "{", newline, "}" becomes "{}".
	 */
	public static StringBuilder readResponseBody(HttpURLConnection connection){
		StringBuilder sb = new StringBuilder();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader((connection.getInputStream())));


			String output;
			while ((output = br.readLine()) != null) {
				sb.append(output);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// null, not an empty builder, signals a read failure, so callers can tell it apart
			// from an empty body.
			return null;
		}

		return sb;
	}

	/**
	 * Same joining as readResponseBody, but reads the error stream used for non-2xx responses.
	 * Returns null on IOException or when there is no error body.
	 */
	public static StringBuilder readErrorBody(HttpURLConnection connection){
		StringBuilder resultBuffer = new StringBuilder();

		BufferedReader br = null;
		try {
			// getErrorStream gives null when the server sent no error data, and that case is
			// reported the same way as a read failure.
			if (connection.getErrorStream() == null) {
				return null;
			}
			br = new BufferedReader(new InputStreamReader((connection.getErrorStream())));
			String output;
			while ((output = br.readLine()) != null) {
				resultBuffer.append(output);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return resultBuffer;
	}

	/**
	 * Starts a new counter at 0 for each call. The retry made after a ticket refresh shares that
	 * counter.
	 */
	public static AgUserAndroid postAgUserHistory(String urlString, UserDeviceNetworkHistory userDeviceNetworkHistory, String token) {
		AtomicInteger counter = new AtomicInteger();
		return postAgUserHistoryWithRetry(urlString, token, userDeviceNetworkHistory, counter);
	}

    /**
     * Sends the history at most twice per counter: the first call and one retry after a ticket
     * refresh proceed; any later call that reuses the same counter returns null.
     */
    private static AgUserAndroid postAgUserHistoryWithRetry(final String urlString, final String token, UserDeviceNetworkHistory userDeviceNetworkHistory, AtomicInteger counter) {
        AgUserAndroid agUser = null;

        // The first call takes the counter to 1 and a refresh retry takes it to 2; a third attempt
        // would reach 3 and return null before anything is sent, which ends the retry chain.
        int i = counter.incrementAndGet();
        if (i > 2){
            Logger.log(LogGroup.CONNECTION, logTag, "getAgUserShadow: counter="+i);

            return null;
        }

        HttpURLConnection connection = null;
        URL url = null;
        String responseResult = null;

        Date dt = new Date();

        long startTime = dt.getTime();

        try {

            url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", token);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Output must be enabled before getOutputStream. The body is the history object
            // serialized by the shared mapper as UTF-8 JSON, and the stream closes once it is
            // written.
            connection.setDoOutput(true);
            try (OutputStream outputStream = connection.getOutputStream()) {
                byte[] input = ObrolioLauncherApplication.objectMapper.writeValueAsString(userDeviceNetworkHistory).getBytes("utf-8");
                outputStream.write(input, 0, input.length);
            }

            // Getting the output stream already opened the connection, so this call has no further
            // effect; getResponseCode below waits for the answer.
            connection.connect();

            // A 200 answer is read and parsed the same way as in requestAgUser; failures are only
            // logged and leave agUser null.
            if (connection != null && connection.getResponseCode() == 200) {

                StringBuilder sb = new StringBuilder();

                BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));

                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }


                ObrolioLauncherApplication.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                        false);

                try {

                    responseResult = sb.toString();

                    if (responseResult!=null && !responseResult.equals("")) {

                        if (!responseResult.contains("access denied")) { // Check if server does not block request

                            agUser = ObrolioLauncherApplication.objectMapper.readValue(responseResult,
                                    AgUserAndroid.class);

                            Logger.log(LogGroup.CONNECTION, logTag, "AgUser: " + agUser.toString());



                        }

                    }
                } catch (Exception ex) {
                    Logger.log(LogGroup.CONNECTION, logTag,
                            "1. getAgUser ERROR: " + url.toString() + " | " + ex.getMessage() + "\n"
                                    + (ex.getCause() != null ? ex.getCause().toString() : ""));
                    ex.printStackTrace();
                }

            }
            else if (connection != null && connection.getResponseCode() == 401) {


                Logger.log(LogGroup.CONNECTION, logTag,
                        "1-1. getAgUser ERROR:" + connection.getURL().toString() + " | Error: " + connection.getResponseCode());

                StringBuilder resultBuffer = readErrorBody(connection);

                if ((resultBuffer != null)) {

                    String resultBufferStr = resultBuffer.toString();
                    if(resultBufferStr.contains("8088")){ // ACCOUNT DISABLED
                        AgUserAndroid userWithError = new AgUserAndroid();
                        userWithError.setId("Error_ACCOUNTDISABLED");

                        return userWithError;
                    }
					else if(resultBufferStr.contains("1001")){
						return agUser;
					}
					else {
                        // Any other body refreshes the SsoUser as in the GET methods and retries
                        // with the new ticket under the same counter.
                        SsoUser ssoUser = null;
                        if (LayoutActivity.instance != null && LayoutActivity.instance.getLoginData() != null) {
                            Logger.log(LogGroup.SERVICE, logTag, "Refresh SsoUser in getAgUser()!");

                            if (LayoutActivity.instance.getLoginData().getNfc() != null && !LayoutActivity.instance.getLoginData().getNfc().equals(""))
                                ssoUser = SsoUserMapper.loginNfc(new SsoUser(), LayoutActivity.instance.getLoginData());
                            else
                                ssoUser = SsoUserMapper.loginJson(new SsoUser(), LayoutActivity.instance.getLoginData());

                            LayoutActivity.instance.setSsoUser(ssoUser);
                        }

                        //call again if SsoUser refreshed (and different token)
                        if (ssoUser != null && !Objects.equals(token, ssoUser.getTicket())) {
                            Logger.log(LogGroup.SERVICE, logTag, "Refresh AgUser again after SsoUser refresh!");
                            // The retry reuses the same counter.
                            return postAgUserHistoryWithRetry(urlString, ssoUser.getTicket(), userDeviceNetworkHistory, counter);
                        }
                    }
                }else {
                    // Unlike the GET methods, a 401 with no error body also triggers the refresh
                    // and retry.
                    SsoUser ssoUser = null;
                    if (LayoutActivity.instance != null && LayoutActivity.instance.getLoginData() != null) {
                        Logger.log(LogGroup.SERVICE, logTag, "Refresh SsoUser in getAgUser()!");

                        if (LayoutActivity.instance.getLoginData().getNfc() != null && !LayoutActivity.instance.getLoginData().getNfc().equals(""))
                            ssoUser = SsoUserMapper.loginNfc(new SsoUser(), LayoutActivity.instance.getLoginData());
                        else
                            ssoUser = SsoUserMapper.loginJson(new SsoUser(), LayoutActivity.instance.getLoginData());

                        LayoutActivity.instance.setSsoUser(ssoUser);
                    }

                    //call again if SsoUser refreshed (and different token)
                    if (ssoUser != null && !Objects.equals(token, ssoUser.getTicket())) {
                        Logger.log(LogGroup.SERVICE, logTag, "Refresh AgUser again after SsoUser refresh!");
                        return postAgUserHistoryWithRetry(urlString, ssoUser.getTicket(), userDeviceNetworkHistory, counter);
                    }
                }
            } else {
                // Other statuses only log the error body, if there is one, and return null.
                StringBuilder errorResult = readErrorBody(connection);
                if (errorResult != null) {
                    responseResult = errorResult.toString();
                    Logger.log(LogGroup.EXCEPTION, logTag, "2.0 getAgUser ERROR: " + responseResult);

                }
            }
        } catch (Exception e) {
            // Serialization, connection and stream failures land here and return null, since
            // agUser is set only inside the 200 branch.
            Logger.log(LogGroup.CONNECTION, logTag,
                    "2. getAgUser ERROR: " + (url != null ? url.toString() : urlString) + " | " + e.getMessage() + "\n"
                            + (e.getCause() != null ? e.getCause().toString() : ""));
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return agUser;

	}
}
