/*
 * Keeps the device's wallet of passes as in-memory sets backed by a SQLite "passes" table, kept in
 * step with the push API, and decides when each pass becomes relevant. At construction, load fills
 * the sets from the table. addPass, updatePass and removePass write the table first, then register
 * or unregister the pass with the API, and change the in-memory sets only when that call succeeds.
 * refresh asks the API which serials changed since the stored lastUpdated stamp and re-fetches
 * each one. Relevance is worked out from the relevant date, the current location and the entered
 * beacons, announced through broadcasts, and re-checked by a one-off GCM task set for the next
 * window edge or expiry.
 */
package re.notifica;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.api.Callback;
import re.notifica.api.Request;
import re.notifica.api.Response;
import re.notifica.database.NotificareDbHelper;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareContent;
import re.notifica.model.NotificareNotification;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookBeacon;
import re.notifica.passbook.PassbookField;
import re.notifica.passbook.PassbookLocation;
import re.notifica.passbook.PassbookUtils;
import re.notifica.util.Log;

/**
 * The collections below are plain unsynchronized HashSet and HashMap instances, and both request
 * callbacks and relevance checks change them.
 */
@SuppressWarnings({"NullableProblems"})
public class NotificarePassbookManager {

	private static final String TAG = "NotificarePassManager";
	// Every stored pass, expired or not. Membership here, by Passbook equality, decides whether
	// addPass inserts or updatePass updates.
	private Set<Passbook> passes;
	// Subset of passes that were not expired when added. Relevance loops iterate only this set,
	// and a pass found expired during a check is dropped from it then.
	private Set<Passbook> activePasses;
	// Lookup by serial number for getPass and isInWallet. updatePass replaces the entry, so it
	// always points to the newest object for that serial.
	private Map<String, Passbook> passesBySerial;
	// Passes for which a relevance-started broadcast was sent and that have not since been ended
	// or dismissed through onNotificationDeleted.
	private Set<Passbook> relevantPasses;
	// Text last announced for each relevant pass, so startPassRelevance can skip a repeat
	// broadcast with the same text.
	private Map<Passbook, String> relevantTexts;
	private int refreshing = 0;
    // Server stamp from the last successful serial fetch, also persisted through
    // storePassesLastUpdated. While null, the serial query has no passesUpdatedSince filter.
    private String passesLastUpdated;
    // Time of the pending relevance task. A later date does not replace it, and
    // handleScheduledRelevanceUpdate clears it when the task runs.
    private Date scheduledRelevanceDate;
    // Width in seconds of the one-off task window, added to the start offset in
    // scheduleRelevanceUpdate(Date).
    private static final long TASK_EXECUTION_WINDOW_LENGTH = 60;
	private NotificareDbHelper dbHelper;

	// Restores the stored update stamp, then fills the sets from the database. Rows stored without
	// a type are added later, once their template arrives.
	public NotificarePassbookManager(Context context) {
        this.dbHelper = new NotificareDbHelper(context);

        this.passes = new HashSet<>();
        this.activePasses = new HashSet<>();
		this.passesBySerial = new HashMap<>();
		this.relevantPasses = new HashSet<>();
		this.relevantTexts = new HashMap<>();

        this.passesLastUpdated = Notificare.shared().loadPassesLastUpdated();

        this.load();
	}

	// A pass already in the wallet is shown at once. Otherwise it is fetched, and the viewer is
	// launched even on error, with a null pass, so the viewer must handle a missing extra.
	public void open(final String passSerial) {
		if(passesBySerial.containsKey(passSerial)) {
			launchViewer(passesBySerial.get(passSerial));
		} else {
			fetchPassbook(passSerial, new NotificareCallback<Passbook>() {
				@Override
				public void onSuccess(Passbook passbook) {
					launchViewer(passbook);
				}

				@Override
				public void onError(NotificareError error) {
					Log.e(TAG, "Error opening passbook", error);
					launchViewer(null);
				}
			});
		}
	}

    // Runs two requests in sequence: the pass JSON by serial, then its template, whose
    // "passbook.passStyle" sets the pass type. The callback gets success only after both succeed,
    // and any request or JSON failure goes to onError.
    public void fetchPassbook(String serial, final NotificareCallback<Passbook> callback) {
        try {
			// URLEncoder form-encodes the serial with UTF-8, so for example a space becomes "+".
			final URL url = new URL(Notificare.shared().getPushApiBaseUrl() + "/pass/forserial/" + URLEncoder.encode(serial, "UTF-8"));
            Request request = new Request(
					url,
					"GET",
					true,
					null,
					new Callback() {

						@Override
						public void onStart() {
							Log.d(TAG, "Request started: fetchPassbook");
						}

						@Override
						public void onCompleted(Response response) {
							Log.d(TAG, "Request completed: fetchPassbook: " + response.getResponseCode());

							if(response.getError() != null) {
								Log.d(TAG, response.getError().getMessage());
								callback.onError(response.getError());
							} else {
								Log.v(TAG, response.getResponseString());
								try {
									JSONObject jsonPass = new JSONObject(response.getResponseString());
									Log.d(TAG, "passbook fetched from API");

									// The Passbook constructor reads the JSON and can throw
									// JSONException, which the outer catch reports as a parse
									// error.
									final Passbook passbook = new Passbook(jsonPass);

									// getPassbook() holds the template id that is sent to the
									// /passbook/ endpoint.
									fetchPassbookTemplate(passbook.getPassbook(), new NotificareCallback<JSONObject>() {
										@Override
										public void onSuccess(JSONObject result) {
											try {
												String passStyle = result.getJSONObject("passbook").getString("passStyle");
												// toPassbookType returns null for a style outside
												// its five strings, so the pass can reach the
												// callback with a null type.
												passbook.setPassbookType(toPassbookType(passStyle));
												callback.onSuccess(passbook);
                                            } catch (JSONException e) {
                                                // can not retrieve passStyle, so we can not determine the type
                                                callback.onError(new NotificareError("JSON parse error"));
                                            }
										}

										@Override
										public void onError(NotificareError error) {
											callback.onError(error);
										}
									});
                                } catch (JSONException e) {
									callback.onError(new NotificareError("JSON parse error"));
                                }
                            }
						}
					}
			);
			request.call();
        } catch (MalformedURLException | UnsupportedEncodingException e) {
			callback.onError(new NotificareError(e.getMessage()));
		}
    }

	// GETs /passbook/{id} and hands the parsed JSON object to the callback as is. Callers pick out
	// the passbook.passStyle field themselves.
	private void fetchPassbookTemplate(String id, final NotificareCallback<JSONObject> callback) {
		try {
			final URL url = new URL(Notificare.shared().getPushApiBaseUrl() + "/passbook/" + URLEncoder.encode(id, "UTF-8"));
			Request request = new Request(
					url,
					"GET",
					true,
					null,
					new Callback() {

						@Override
						public void onStart() {
							Log.d(TAG, "Request started: fetchPassbookTemplate");
						}

						@Override
						public void onCompleted(Response response) {
							Log.d(TAG, "Request completed: fetchPassbookTemplate: " + response.getResponseCode());

							if(response.getError() != null) {
								Log.d(TAG, response.getError().getMessage());
								callback.onError(response.getError());
							} else {
								Log.v(TAG, response.getResponseString());
								try {
									JSONObject jsonPassbookTemplate = new JSONObject(response.getResponseString());
									Log.d(TAG, "passbook template fetched from API");

									callback.onSuccess(jsonPassbookTemplate);
								} catch (JSONException e) {
									callback.onError(new NotificareError("JSON parse error"));
								}
							}
						}
					}
			);
			request.call();
		} catch (MalformedURLException | UnsupportedEncodingException e) {
			callback.onError(new NotificareError(e.getMessage()));
		}
	}

	// POSTs a registration for this device id and the pass serial with transport "GCM". addPass
	// and updatePass call it after each database write and change memory only when it reports
	// success.
	public void registerPassbook(final Passbook passbook, final NotificareCallback<Boolean> callback) {
		try {
			JSONObject content = new JSONObject();
			content.put("transport", "GCM");
			final URL url = new URL(Notificare.shared().getPushApiBaseUrl() + "/pass/registration/" + URLEncoder.encode(Notificare.shared().getDeviceId(), "UTF-8") + "/forserial/" + URLEncoder.encode(passbook.getSerialNumber(), "UTF-8"));
			Request request = new Request(
					url,
					"POST",
					true,
					content,
					new Callback() {

						@Override
						public void onCompleted(Response response) {
							Log.d(TAG, "Request completed: registerPassbook: " + response.getResponseCode());

							if(response.getError() != null) {
								Log.d(TAG, response.getError().getMessage());
								callback.onError(response.getError());
							} else {
								Log.v(TAG, response.getResponseString());
								Log.d(TAG, "registered passbook: " + passbook.getSerialNumber());
								callback.onSuccess(true);
							}
						}

						@Override
						public void onStart() {
							Log.d(TAG, "Request started: registerPassbook");
						}
					}
			);
			request.call();
		} catch (MalformedURLException | UnsupportedEncodingException | JSONException e) {
			callback.onError(new NotificareError(e.getMessage()));
		}
	}

	// Sends a DELETE to the same registration path used by registerPassbook. removePass calls it
	// only after the row is deleted.
	private void unregisterPassbook(final Passbook passbook, final NotificareCallback<Boolean> callback) {
		try {
			final URL url = new URL(Notificare.shared().getPushApiBaseUrl() + "/pass/registration/" + URLEncoder.encode(Notificare.shared().getDeviceId(), "UTF-8") + "/forserial/" + URLEncoder.encode(passbook.getSerialNumber(), "UTF-8"));
			Request request = new Request(
					url,
					"DELETE",
					true,
					null,
					new Callback() {

						@Override
						public void onCompleted(Response response) {
							Log.d(TAG, "Request completed: unregisterPassbook: " + response.getResponseCode());

							if(response.getError() != null) {
								Log.d(TAG, response.getError().getMessage());
								callback.onError(response.getError());
							} else {
								Log.v(TAG, response.getResponseString());
								Log.d(TAG, "unregistered passbook: " + passbook.getSerialNumber());
								callback.onSuccess(true);
							}
						}

						@Override
						public void onStart() {
							Log.d(TAG, "Request started: unregisterPassbook");
						}
					}
			);
			request.call();
		} catch (MalformedURLException | UnsupportedEncodingException e) {
			callback.onError(new NotificareError(e.getMessage()));
		}
	}

    // Asks the API for serials registered to this device that changed since passesLastUpdated. On
    // success the new stamp is saved in memory and storage before the list is read, so a parse
    // error in the list still advances the stamp. An empty or missing body counts as no changes.
    private void fetchUpdatedSerials(final NotificareCallback<List<String>> callback) {
        try {
            Uri.Builder uriBuilder = Uri.parse(Notificare.shared().getPushApiBaseUrl()).buildUpon();
            uriBuilder.appendPath("pass");
            uriBuilder.appendPath("registration");
            // appendEncodedPath adds the device id as is, while appendQueryParameter below encodes
            // the stamp.
            uriBuilder.appendEncodedPath(Notificare.shared().getDeviceId());
            if (passesLastUpdated != null) {
                uriBuilder.appendQueryParameter("passesUpdatedSince", passesLastUpdated);
            }
            final URL url = new URL(uriBuilder.build().toString());

            Request request = new Request(
                    url,
                    "GET",
                    true,
                    null,
                    new Callback() {

                        @Override
                        public void onStart() {
                            Log.d(TAG, "Request started: fetchUpdatedSerials");
                        }

                        @Override
                        public void onCompleted(Response response) {
                            Log.d(TAG, "Request completed: fetchUpdatedSerials: " + response.getResponseCode());

                            if(response.getError() != null) {
                                Log.d(TAG, response.getError().getMessage());
                                callback.onError(response.getError());
                            } else {
                                Log.v(TAG, response.getResponseString());
                                List<String> serials = new ArrayList<>();
                                if (response.getResponseString() != null && !response.getResponseString().isEmpty()) {
                                    try {
                                        JSONObject json = new JSONObject(response.getResponseString());
                                        Log.d(TAG, "updated serials fetched from API");

                                        // optString with a null fallback gives null when
                                        // "lastUpdated" is absent, and then the previous stamp is
                                        // kept.
                                        String lastUpdated = json.optString("lastUpdated", null);
                                        if (lastUpdated != null) {
                                            passesLastUpdated = lastUpdated;
                                            Notificare.shared().storePassesLastUpdated(lastUpdated);
                                        }

                                        // A missing "serialNumbers" array yields an empty list
                                        // instead of an error.
                                        JSONArray jsonSerials = json.optJSONArray("serialNumbers");
                                        if (jsonSerials != null) {
                                            for (int i = 0; i < jsonSerials.length(); i++) {
                                                serials.add(jsonSerials.getString(i));
                                            }
                                        }

                                        callback.onSuccess(serials);
                                    } catch (JSONException e) {
                                        callback.onError(new NotificareError("JSON parse error"));
                                    }
                                } else {
                                    callback.onSuccess(serials);
                                }
                            }
                        }
                    }
            );
            request.call();
        } catch (MalformedURLException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

	// Uses the location's own text when it is set and non-empty; otherwise it falls back to the
	// app-wide relevance text.
	private String getLocationRelevanceText(PassbookLocation passbookLocation) {
		if (passbookLocation.getRelevantText() != null && !passbookLocation.getRelevantText().isEmpty()) {
			return passbookLocation.getRelevantText();
		} else {
			return Notificare.shared().getRelevanceText();
		}
	}

	// Same fallback as for locations: the beacon's own text, else the app-wide relevance text.
	private String getBeaconRelevanceText(PassbookBeacon passbookBeacon) {
		if (passbookBeacon.getRelevantText() != null && !passbookBeacon.getRelevantText().isEmpty()) {
			return passbookBeacon.getRelevantText();
		} else {
			return Notificare.shared().getRelevanceText();
		}
	}

	// Inserts the relevant date, as a SHORT time in the default locale, into the string resource.
	// An unparseable date inserts an empty string, so the resource is still returned.
	private String getAbsoluteDateRelevanceText(Passbook passbook) {
		String dateString;

		try {
			Date relevantDate = PassbookUtils.parseDate(passbook.getRelevantDate());
			DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			dateString = dateFormat.format(relevantDate);
		} catch (ParseException e) {
			dateString = "";
		}

		return Notificare.shared().getApplicationContext().getString(
				R.string.notificare_passbook_absolute_date_relevance_text, dateString
		);
	}

	// The pass argument is not read; the text is the same resource string for every pass.
	@SuppressWarnings("SameReturnValue")
	private String getUpdateText(Passbook passbook) {
		return Notificare.shared().getApplicationContext().getString(R.string.notificare_passbook_update_text);
	}

	// Yields one message per field PassbookUtils reports as changed between the two passes. Fields
	// whose parsed change message is null are skipped, so they cause no broadcast.
	private List<String> getUpdateMessages(Passbook oldPass, Passbook newPass) {
		List<String> messages = new ArrayList<>();
		for (PassbookField field : PassbookUtils.getUpdatedFields(oldPass, newPass)) {
			String message = field.getParsedChangeMessage();
			if (message != null) {
				messages.add(message);
			}
		}

		return messages;
	}

    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
    // context rather than from an activity. The pass extra may be null when open failed to fetch
    // it.
    public void launchViewer(Passbook passbook) {
        Intent intent = new Intent()
				.setAction("re.notifica.intent.action.PassbookOpened")
				.setClass(Notificare.shared().getApplicationContext(), Notificare.shared().getPassbookActivity())
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("re.notifica.intent.extra.Passbook", passbook);

		Notificare.shared().getApplicationContext().startActivity(intent);
    }

	// Explicit broadcast to the app's configured receiver class, carrying the pass, the relevance
	// flag and the text.
	private void sendRelevanceIntent(Boolean relevance, Passbook passbook, String relevanceText) {
		Intent broadcast = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
		broadcast.setAction("re.notifica.intent.action.PassbookRelevance");
		broadcast.putExtra("re.notifica.intent.extra.Passbook", passbook);
		broadcast.putExtra("re.notifica.intent.extra.PassbookRelevance", relevance);
		broadcast.putExtra("re.notifica.intent.extra.RelevanceText", relevanceText);

		Notificare.shared().getApplicationContext().sendBroadcast(broadcast);
	}

	private void sendRelevanceStartedIntent(Passbook passbook, String relevanceText) {
		sendRelevanceIntent(true, passbook, relevanceText);
	}

	// An ended broadcast always carries a null text.
	private void sendRelevanceEndedIntent(Passbook passbook) {
		sendRelevanceIntent(false, passbook, null);
	}

	// Drops the relevance state without sending a broadcast, so the next check starts relevance
	// again and broadcasts anew, even with the same text.
	public void onNotificationDeleted(Passbook passbook) {
		relevantPasses.remove(passbook);
		relevantTexts.remove(passbook);
	}

	// Sends one update broadcast per change message, and none when getUpdateMessages returns an
	// empty list.
	private void sendPassUpdateIntents(Passbook oldPass, Passbook newPass) {
		for (String message : getUpdateMessages(oldPass, newPass)) {
			sendPassUpdateIntent(newPass, message);
		}
	}

	private void sendPassUpdateIntent(Passbook passbook, String updateText) {
		Intent broadcast = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
		broadcast.setAction("re.notifica.intent.action.PassbookUpdate");
		broadcast.putExtra("re.notifica.intent.extra.Passbook", passbook);
		broadcast.putExtra("re.notifica.intent.extra.UpdateText", updateText);

		Notificare.shared().getApplicationContext().sendBroadcast(broadcast);
	}

	// Rebuilds passes, activePasses and passesBySerial from every row. Relevance state is not
	// cleared. Rows with a stored type are added at once; rows without one are added only when
	// their template request succeeds, which also writes the type back. A JSONException in any row
	// ends the loop, so later rows stay unloaded. Cursor and database are closed in finally.
	public void load() {
		Log.d(TAG, "reloading passes from DB");

		passes.clear();
        activePasses.clear();
		passesBySerial.clear();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("passes", null, null, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                String passJSON = cursor.getString(cursor.getColumnIndex("pass_json"));
                String passType = cursor.getString(cursor.getColumnIndex("pass_type"));
                // isNull is checked first so a missing timestamp stays null instead of becoming a
                // date at epoch 0.
                Long lastUpdated = cursor.isNull(cursor.getColumnIndex("last_updated_timestamp")) ? null : cursor.getLong(cursor.getColumnIndex("last_updated_timestamp"));
                final Passbook pass = new Passbook(new JSONObject(passJSON));
                pass.setLastUpdated(lastUpdated == null ? null : new Date(lastUpdated));

                // Null or empty pass_type means the type must come from the API template, handled
                // in the else branch.
                if (passType != null && !passType.isEmpty()) {
                    pass.setPassbookType(toPassbookType(passType));

                    Log.v(TAG, String.format("Loaded pass from DB with serial number %s and last updated %s", pass.getSerialNumber(), pass.getLastUpdated()));

                    passes.add(pass);
                    // Expired passes stay in passes and passesBySerial but are left out of
                    // activePasses, so relevance loops skip them.
                    if (! PassbookUtils.isExpiredPass(pass)) {
                        activePasses.add(pass);
                    }
                    passesBySerial.put(pass.getSerialNumber(), pass);
                } else {
                    // passes stored without a pass type get it from the API
                    Log.v(TAG, String.format("Pass %s has no pass type. Loading from API.", pass.getSerialNumber()));
                    // The callback may run after load has returned, so these passes show up in the
                    // sets later than the others.
                    fetchPassbookTemplate(pass.getPassbook(), new NotificareCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            try {
                                String passStyle = result.getJSONObject("passbook").getString("passStyle");
                                pass.setPassbookType(toPassbookType(passStyle));

                                // Writes the fetched type to the row, so the next load finds it
                                // and skips this request.
                                updateType(pass);

                                Log.v(TAG, String.format("Loaded pass from DB with serial number %s", pass.getSerialNumber()));

                                passes.add(pass);
                                if (! PassbookUtils.isExpiredPass(pass)) {
                                    activePasses.add(pass);
                                }
                                passesBySerial.put(pass.getSerialNumber(), pass);
                            } catch (JSONException e) {
                                // can not retrieve passStyle, so we can not determine the type
                                Log.e(TAG, "JSON parse error", e);
                            }
                        }

                        @Override
                        public void onError(NotificareError error) {
                            Log.e(TAG, "Error fetching pass template", error);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, String.format("Error loading passes from DB: %s", e.getMessage()), e);
        } finally {
			cursor.close();
            db.close();
        }
	}

	// Order matters: expired passes are dropped from activePasses first, so the relevance pass
	// skips them, and the network refresh comes last.
	public void onReady() {
		// remove any pass that is expired
		clearExpiredPasses();

		// check relevant passes
		updateRelevantPasses();

		// and refresh passes
		refresh();
	}

	// Walks every stored pass. Each expired one gets an ended broadcast, whether or not it was
	// relevant, and leaves activePasses. It stays in passes and in the database.
	private void clearExpiredPasses() {
		// clear expired passes
		for(Passbook pass : passes) {
			if(PassbookUtils.isExpiredPass(pass)) {
				endPassRelevance(pass);
                activePasses.remove(pass);
			}
		}
	}

	// Each serial the API reports is refreshed with its own request. refreshPass drops serials not
	// already in the wallet.
	public void refresh()  {
		Log.i(TAG, "refreshing passes");

		fetchUpdatedSerials(new NotificareCallback<List<String>>() {
			@Override
			public void onSuccess(List<String> result) {
				for(String serial : result) {
					refreshPass(serial);
				}
			}

			@Override
			public void onError(NotificareError error) {
				Log.e(TAG, "error refreshing passes: " + error.getMessage());
			}
		});
	}

	// Only passes already in the wallet are refreshed; any other pass is ignored without a
	// callback.
	public void refreshPass(Passbook pass) {
		if(passes.contains(pass)) {
			refreshPass(pass.getSerialNumber());
		}
	}

	// Fetches the latest pass and hands it to updatePass only when an equal pass is stored.
	// updatePass then skips it unless its date is newer.
	public void refreshPass(final String serial) {
		Log.d(TAG, "refreshing pass " + serial);

		fetchPassbook(serial, new NotificareCallback<Passbook>() {
			@Override
			public void onSuccess(final Passbook passbook) {
				// only refresh if it is here
				if(passes.contains(passbook)) {
					updatePass(passbook, new NotificareCallback<Boolean>() {
						@Override
						public void onSuccess(Boolean result) {
							Log.d(TAG, "pass " + serial + " was refreshed");
						}

						@Override
						public void onError(NotificareError error) {
							Log.d(TAG, "error updating pass " + serial);
						}
					});
				}
			}

			@Override
			public void onError(NotificareError error) {
				Log.e(TAG, "error fetching pass " + serial);
			}
		});
	}

    // Schedules a task at the next edge of the relevance window and one at expiry; the Date
    // overload keeps only the earlier one. The window runs from relevanceHours before to
    // relevanceHours after the relevant date, doubled when the pass has locations or beacons.
    // Example: 2 hours with locations gives 4, so a date of 18:00 gives 14:00 to 22:00. At 12:00
    // it schedules 14:00, at 16:00 it schedules 22:00, and at 23:00 nothing.
    protected void scheduleRelevanceUpdate(Passbook passbook) {
        Log.d(TAG, "schedule relevance update for pass " + passbook.getSerialNumber());

        if(passbook != null && !PassbookUtils.isExpiredPass(passbook)) {
            if(passbook.getRelevantDate() != null && !passbook.getRelevantDate().isEmpty()) {
                try {
                    Date now = new Date();
                    Calendar relevantCalendar = Calendar.getInstance();
                    int hours = Notificare.shared().getPassbookRelevanceHours();
                    if(passbook.getLocations() != null && !passbook.getLocations().isEmpty() ||
                            passbook.getBeacons() != null && !passbook.getBeacons().isEmpty()) {
                        hours = hours * 2;
                    }

                    relevantCalendar.setTime(PassbookUtils.parseDate(passbook.getRelevantDate()));
                    // start of the relevance window
                    relevantCalendar.add(Calendar.HOUR, -hours);

                    if (now.before(relevantCalendar.getTime())) {
                        scheduleRelevanceUpdate(relevantCalendar.getTime());
                    } else {
                        // end of the relevance window
                        relevantCalendar.add(Calendar.HOUR, 2 * hours);
                        if (now.before(relevantCalendar.getTime())) {
                            scheduleRelevanceUpdate(relevantCalendar.getTime());
                        }
                    }
                } catch (ParseException e) {
                    Log.w(TAG, "could not parse relevant date, not scheduling relevance update");
                }
            }

            // The expiry time is also scheduled, so the check that runs then finds the pass
            // expired and ends its relevance.
            if(passbook.getExpirationDate() != null && !passbook.getExpirationDate().isEmpty()) {
                try {
                    Date now = new Date();
                    Date expirationDate = PassbookUtils.parseDate(passbook.getExpirationDate());

                    if (now.before(expirationDate)) {
                        scheduleRelevanceUpdate(expirationDate);
                    }
                } catch (ParseException e) {
                    Log.w(TAG, "could not parse expiration date, not scheduling relevance update");
                }
            }
        }
    }

    // Only a date earlier than the pending one replaces it. setUpdateCurrent with the fixed tag
    // replaces any task already queued under that tag. The window is in seconds from now: a date
    // 90 s away gives a window of 90 to 150 s, and a past date gives 0 to 60 s.
    protected void scheduleRelevanceUpdate(Date date) {
        if(scheduledRelevanceDate == null || date.before(scheduledRelevanceDate)) {
            scheduledRelevanceDate = date;

            Date now = new Date();
            long start;
            if(now.after(date)) {
                start = 0;
                Log.d(TAG, "scheduling next relevance update as soon as possible");
            } else {
                // Integer division truncates milliseconds, so 90 500 ms becomes 90 s.
                start = (date.getTime() - now.getTime()) / 1000;
                Log.d(TAG, "scheduling next relevance update in " + start + " seconds");
            }

            OneoffTask task = new OneoffTask.Builder()
                    .setExecutionWindow(start, start + TASK_EXECUTION_WINDOW_LENGTH)
                    .setTag("re.notifica.task.passbook.RelevanceUpdate")
                    .setUpdateCurrent(true)
                    .setService(Notificare.shared().getTaskService())
                    .build();

            GcmNetworkManager.getInstance(Notificare.shared().getApplicationContext()).schedule(task);
        }
    }

    // Clears the pending date first, so the reschedule done by each pass check can set any new
    // date, including a later one.
    public void handleScheduledRelevanceUpdate() {
        scheduledRelevanceDate = null;
        updateRelevantPasses();
    }

    // Writes a new row with the relevant and expiration dates as millisecond timestamps;
    // last_updated_timestamp is not set here. Returns the row id, or -1 on a date parse error, in
    // which case endTransaction rolls back because the transaction was never marked successful.
    private long insert(Passbook passbook) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            Date date;
			Long relevanceDateTimestamp = null;
            if (passbook.getRelevantDate() != null && !passbook.getRelevantDate().isEmpty()) {
                date = PassbookUtils.parseDate(passbook.getRelevantDate());
                relevanceDateTimestamp = date.getTime();
            }

			Long expirationDateTimestamp = null;
			if (passbook.getExpirationDate() != null && !passbook.getExpirationDate().isEmpty()) {
				date = PassbookUtils.parseDate(passbook.getExpirationDate());
				expirationDateTimestamp = date.getTime();
			}

            ContentValues values = new ContentValues();
            values.put("pass_json", passbook.getOriginalPayload().toString());
            values.put("serial_number", passbook.getSerialNumber());
            values.put("voided", passbook.isVoided());
            values.put("relevance_date_timestamp", relevanceDateTimestamp);
            values.put("max_distance", passbook.getMaxDistance());
            values.put("grouping_identifier", passbook.getGroupingIdentifer());
            values.put("pass_type", toPassbookTypeString(passbook));
            values.put("expiration_date_timestamp", expirationDateTimestamp);

            // SQLiteDatabase.insert reports failure by returning -1 instead of throwing.
            long passId = db.insert("passes", null, values);
            if (passId == -1) {
                Log.v(TAG, "Error saving pass.");
            }

            // The transaction is marked successful even when the insert returned -1; callers check
            // the returned id.
            db.setTransactionSuccessful();

            Log.v(TAG, "Passed successfully saved.");

            return passId;
        } catch (java.text.ParseException e) {
            Log.e(TAG, "Error parsing relevance date String to Date.", e);

            return -1;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

	// Rewrites every column of the row matching the serial, including last_updated_timestamp from
	// the pass date. Returns the number of rows changed, or 0 on a date parse error, and
	// updatePass treats 0 as a failure.
	protected int update(Passbook passbook) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			Date date;
			Long relevanceDateTimestamp = null;

			if (passbook.getRelevantDate() != null && !passbook.getRelevantDate().isEmpty()) {
				date = PassbookUtils.parseDate(passbook.getRelevantDate());
				relevanceDateTimestamp = date.getTime();
			}

			Long expirationDateTimestamp = null;
			if (passbook.getExpirationDate() != null && !passbook.getExpirationDate().isEmpty()) {
				date = PassbookUtils.parseDate(passbook.getExpirationDate());
				expirationDateTimestamp = date.getTime();
			}

			ContentValues values = new ContentValues();
			values.put("pass_json", passbook.getOriginalPayload().toString());
			values.put("serial_number", passbook.getSerialNumber());
			values.put("voided", passbook.isVoided());
			values.put("relevance_date_timestamp", relevanceDateTimestamp);
			values.put("max_distance", passbook.getMaxDistance());
			values.put("grouping_identifier", passbook.getGroupingIdentifer());
			values.put("pass_type", toPassbookTypeString(passbook));
			values.put("expiration_date_timestamp", expirationDateTimestamp);
			// load reads this column back as lastUpdated, which matches what updatePass sets in
			// memory.
			values.put("last_updated_timestamp", passbook.getDate().getTime());

			String[] whereArgs = new String[]{passbook.getSerialNumber()};
			return db.update("passes", values, NotificareDbHelper.UPDATE_PASSES_WHERE_CLAUSE, whereArgs);
		} catch (java.text.ParseException e) {
			Log.e(TAG, "Error parsing relevance date String to Date.", e);

			return 0;
		} finally {
			db.close();
		}
	}

    // Changes only the pass_type column of the row with this serial and returns the number of rows
    // changed.
    private int updateType(Passbook passbook) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("pass_type", toPassbookTypeString(passbook));

        String[] whereArgs = new String[] {passbook.getSerialNumber()};
        int updatedRows = db.update("passes", values, NotificareDbHelper.UPDATE_PASSES_WHERE_CLAUSE, whereArgs);

        db.close();

        return updatedRows;
    }

    // Deletes by serial inside a transaction and returns the rows removed. removePass treats 0 as
    // a failure.
    protected int delete(Passbook passbook) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            // Builds the clause "serial_number = ?", with the serial bound as an argument.
            String where = String.format("%s = ?", "serial_number");
            String[] whereArgs = new String[]{ passbook.getSerialNumber() };
            int result = db.delete("passes", where, whereArgs);
            db.setTransactionSuccessful();

            return result;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

	// Returns the live set rather than a copy, so callers see later changes.
	public Set<Passbook> getPasses() {
		return passes;
	}

    private Set<Passbook> getActivePasses() {
        return activePasses;
    }

	public Passbook getPass(String serialNumber) {
		return passesBySerial.get(serialNumber);
	}

	// A pass already held goes to updatePass. A new one is inserted, then registered, and it joins
	// the in-memory sets only after registration succeeds. Relevance is checked right away for a
	// pass that is not expired.
	public void addPass(final Passbook passbook, final NotificareCallback<Boolean> callback) {
		if(passes.contains(passbook)) {
			updatePass(passbook, callback);
		} else {
			Log.d(TAG, "adding new passbook " + passbook.getSerialNumber());
            if (insert(passbook) != -1) {
                registerPassbook(passbook, new NotificareCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        passes.add(passbook);
						passesBySerial.put(passbook.getSerialNumber(), passbook);
                        if(!PassbookUtils.isExpiredPass(passbook)) {
                            activePasses.add(passbook);
                            updateRelevantPass(passbook);
                        }
                        callback.onSuccess(true);
                    }

                    @Override
                    public void onError(NotificareError error) {
                        callback.onError(new NotificareError("Error saving passbook."));
                    }
                });
            } else {
                callback.onError(new NotificareError("Error saving passbook."));
            }
		}
	}

	// Replaces a stored pass only when the stored date is strictly before the incoming one.
	// Example: stored 10:00 and incoming 10:00 means no write and a success callback. A pass not
	// held is handed to addPass.
	public void updatePass(final Passbook passbook, final NotificareCallback<Boolean> callback) {
		if(!passes.contains(passbook)) {
			addPass(passbook, callback);
		} else {
			final Passbook currentPass = getPass(passbook.getSerialNumber());
			if(currentPass.getDate().before(passbook.getDate())) {
				Log.d(TAG, "updating passbook " + passbook.getSerialNumber());

                if (update(passbook) != 0) {
                    registerPassbook(passbook, new NotificareCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
							// Sets lastUpdated in memory to the same value update wrote to
							// last_updated_timestamp.
							passbook.setLastUpdated(passbook.getDate()); // update the in-memory passes, too!
                            // Remove then add, because HashSet.add keeps the old element when an
                            // equal one is present, and the new object must replace it.
                            passes.remove(passbook);
                            passes.add(passbook);
                            activePasses.remove(passbook);
							// update passes by serial in-memory object
							passesBySerial.put(passbook.getSerialNumber(), passbook);
							if (!PassbookUtils.isExpiredPass(passbook)) {
								activePasses.add(passbook);
								// currentPass was taken from passesBySerial before this update, so
								// the change messages compare the old and new versions.
								sendPassUpdateIntents(currentPass, passbook);
							}
                            updateRelevantPass(passbook);
                            callback.onSuccess(true);
                        }

                        @Override
                        public void onError(NotificareError error) {
                            callback.onError(new NotificareError("Error updating passbook."));
                        }
                    });
                } else {
                    callback.onError(new NotificareError("Error updating passbook."));
                }
            } else {
				Log.d(TAG, "not updating passbook " + passbook.getSerialNumber());
                callback.onSuccess(true); // success because pass is already at expected remote version
            }
		}
	}

	// Deletes the row, then unregisters. Memory is cleared and an ended broadcast sent only after
	// unregistering succeeds. relevantPasses and relevantTexts are not touched here.
	public void removePass(final Passbook passbook, final NotificareCallback<Boolean> callback) {
        Log.d(TAG, "removing passbook " + passbook.getSerialNumber());
        if (delete(passbook) > 0) {
            unregisterPassbook(passbook, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    passes.remove(passbook);
                    activePasses.remove(passbook);
                    passesBySerial.remove(passbook.getSerialNumber());
                    sendRelevanceEndedIntent(passbook);

                    callback.onSuccess(true);
                }

                @Override
                public void onError(NotificareError error) {
                    callback.onError(new NotificareError("Error removing passbook."));
                }
            });
        } else {
            callback.onError(new NotificareError("Error removing passbook."));
        }
	}

	// Broadcasts when the pass is not yet relevant or its text changed. Example: beacon text and
	// then a different location text gives two broadcasts, while the same text twice gives one.
	// relevantText must not be null, since equals is called on it.
	public void startPassRelevance(Passbook passbook, String relevantText) {
		// prevent pass to be started multiple times with same relevant text
		if (!relevantPasses.contains(passbook) || !relevantText.equals(relevantTexts.get(passbook))) {
			relevantPasses.add(passbook);
			relevantTexts.put(passbook, relevantText);

			sendRelevanceStartedIntent(passbook, relevantText);
		}
	}

	// The ended broadcast goes out even when the pass was not marked relevant.
	public void endPassRelevance(Passbook passbook) {
		if(relevantPasses.contains(passbook)) {
			relevantPasses.remove(passbook);
			relevantTexts.remove(passbook);
		}

		sendRelevanceEndedIntent(passbook);
	}

	// Accepts null and checks only the serial, not whether the stored object is the same version.
	public boolean isInWallet(Passbook passbook) {
		return passbook != null && getPass(passbook.getSerialNumber()) != null;
	}

	// True when the relevant date lies strictly inside now minus hours to now plus hours, with
	// hours doubled for passes that have locations or beacons. Example: 3 hours with beacons gives
	// 6, so at 12:00 dates after 06:00 and before 18:00 count. A missing or unparseable date gives
	// false.
	private Boolean checkPassRelevance(Passbook passbook) {
		Boolean isRelevant = false;

		if(passbook.getRelevantDate() != null && !passbook.getRelevantDate().isEmpty()) {
			try {
				Date relevantDate = PassbookUtils.parseDate(passbook.getRelevantDate());
				Calendar now = Calendar.getInstance();
				int hours = Notificare.shared().getPassbookRelevanceHours();

				if(passbook.getLocations() != null && !passbook.getLocations().isEmpty() ||
						passbook.getBeacons() != null && !passbook.getBeacons().isEmpty()) {
					hours *= 2;
				}

				now.add(Calendar.HOUR, -hours);

				if (relevantDate.after(now.getTime())) {
					// Adds twice the hours to move the calendar from now minus hours to now plus
					// hours for the upper bound.
					now.add(Calendar.HOUR, 2 * hours);
					if (relevantDate.before(now.getTime())) {
						isRelevant = true;
					}
				}
			} catch (ParseException e) {
				Log.w(TAG, "could not parse relevant date, assuming pass is not relevant for current date");
			}
		}

		return isRelevant;
	}

	// Re-checks each active pass against the current location, the entered beacons and the time.
	public void updateRelevantPasses() {
		// iterate over a copy, expired passes are removed from the active passes
		for (Passbook pass : new ArrayList<>(getActivePasses())) {
			updateRelevantPass(pass);
		}
	}

	// determine the relevant passbook and start its relevance
	private void updateRelevantPass(Passbook passbook) {
		// Order of checks: expired ends relevance and stops. Otherwise the time window must hold,
		// or the pass has no date. With beacons, an entered beacon wins, then a location. Without
		// beacons, a location wins, and only a pass with neither beacons nor locations becomes
		// relevant by date alone. Every pass that is not expired gets its next check scheduled at
		// the end.
		Log.d(TAG, "updating relevancy for pass " + passbook.getSerialNumber());

		// don't bother checking if it has expired
		if(PassbookUtils.isExpiredPass(passbook)) {
			endPassRelevance(passbook);
            activePasses.remove(passbook);
			return;
		}

		Boolean isRelevantForDate = false;
		Boolean isRelevantForLocation = false;
		Boolean isRelevantForBeacon = false;
		Boolean isRelevantForTime = false;

		PassbookBeacon relevantBeacon = null;
		PassbookLocation relevantLocation = null;

		// check time relevance
		if(passbook.getRelevantDate() != null && !passbook.getRelevantDate().isEmpty()) {
			// A pass without a relevant date counts as in time, but isRelevantForDate stays false,
			// so it can only become relevant through a beacon or a location.
			isRelevantForTime = isRelevantForDate = checkPassRelevance(passbook);
		} else {
			isRelevantForTime = true;
		}

		if (isRelevantForTime) {
			if (passbook.getBeacons() != null && !passbook.getBeacons().isEmpty()) {
				// passbook is limited to the beacons it belongs to
				Set<NotificareBeacon> enteredBeacons = Notificare.shared().getEnteredBeacons();
				// No entered beacons leaves isRelevantForBeacon false, and the location check
				// follows.
				if (enteredBeacons != null && !enteredBeacons.isEmpty()) {
					for (NotificareBeacon enteredBeacon : enteredBeacons) {
						relevantBeacon = findPassRelevanceForBeacon(passbook, enteredBeacon);
						if (relevantBeacon != null) {
							isRelevantForBeacon = true;
							break;
						}
					}
				}

				if (isRelevantForBeacon) {
					Log.d(TAG, "pass " + passbook.getSerialNumber() + " is relevant for beacon");
					// relevantBeacon is non-null here, because the loop only sets the flag after a
					// match.
					startPassRelevance(passbook, getBeaconRelevanceText(relevantBeacon));
				} else {
					// get current location
					Location currentLocation = Notificare.shared().getCurrentLocation();
					if (passbook.getLocations() != null && !passbook.getLocations().isEmpty()) {
						// passbook is limited to particular locations
						if (currentLocation != null) {
							relevantLocation = findPassRelevanceForLocation(passbook, currentLocation);
							if (relevantLocation != null) {
								isRelevantForLocation = true;
							}
						}

						if (isRelevantForLocation) {
							Log.d(TAG, "pass " + passbook.getSerialNumber() + " is relevant for location");
							startPassRelevance(passbook, getLocationRelevanceText(relevantLocation));
						} else {
							Log.d(TAG, "pass " + passbook.getSerialNumber() + " is not relevant for date or location");
							endPassRelevance(passbook);
						}
					} else {
						Log.d(TAG, "pass " + passbook.getSerialNumber() + " is not relevant for date or location");
						endPassRelevance(passbook);
					}
				}
			} else {
				// get current location
				Location currentLocation = Notificare.shared().getCurrentLocation();
				if (passbook.getLocations() != null && !passbook.getLocations().isEmpty()) {
					// passbook is limited to particular locations
					if (currentLocation != null) {
						relevantLocation = findPassRelevanceForLocation(passbook, currentLocation);
						if (relevantLocation != null) {
							isRelevantForLocation = true;
						}
					}

					if (isRelevantForLocation) {
						Log.d(TAG, "pass " + passbook.getSerialNumber() + " is relevant for location");
						startPassRelevance(passbook, getLocationRelevanceText(relevantLocation));
					} else {
						Log.d(TAG, "pass " + passbook.getSerialNumber() + " is not relevant for date or location");
						endPassRelevance(passbook);
					}
				} else {
					// Reached only by a pass with no beacons and no locations, so the relevant
					// date is its only signal.
					if (isRelevantForDate) {
						// no location or beacon relevance data, check for date relevance instead
						Log.d(TAG, "pass " + passbook.getSerialNumber() + " is relevant for date");
						startPassRelevance(passbook, getAbsoluteDateRelevanceText(passbook));
					} else {
						Log.d(TAG, "pass " + passbook.getSerialNumber() + " is not relevant for date or location");
						endPassRelevance(passbook);
					}
				}
			}
		} else {
			Log.d(TAG, "pass " + passbook.getSerialNumber() + " is not relevant for date or location");
			endPassRelevance(passbook);
		}

        // Runs for every pass that is not expired, whatever the outcome, so a pass outside its
        // window still gets a check at the window start.
        scheduleRelevanceUpdate(passbook);
	}

	// Uses the location passed in instead of asking Notificare for the current one.
	public void updateRelevantPasses(Location currentLocation) {
		Log.d(TAG, "updating relevant passes for location");
		// iterate over a copy, expired passes are removed from the active passes
		for (Passbook pass : new ArrayList<>(getActivePasses())) {
			updateRelevantPass(pass, currentLocation);
		}
	}

	// Time first: a pass outside its window is ended. A matching location starts relevance.
	// Otherwise a matching entered beacon keeps the current state without a new broadcast, and
	// anything else ends relevance, including a date-only pass inside its window.
	private void updateRelevantPass(Passbook passbook, Location currentLocation) {
		Log.d(TAG, "updating relevancy for pass " + passbook.getSerialNumber() + " for location");

		if (PassbookUtils.isExpiredPass(passbook)) {
			endPassRelevance(passbook);
            activePasses.remove(passbook);
		} else if (passbook.getRelevantDate() != null && !passbook.getRelevantDate().isEmpty() && !checkPassRelevance(passbook)) {
			endPassRelevance(passbook);
		} else {
			if (passbook.getLocations() != null && !passbook.getLocations().isEmpty() && currentLocation != null) {
				PassbookLocation passbookLocation = findPassRelevanceForLocation(passbook, currentLocation);

				if (passbookLocation != null) {
					Log.d(TAG, "passbook " + passbook.getSerialNumber() + " is relevant for this location");
					startPassRelevance(passbook, getLocationRelevanceText(passbookLocation));
					// Returns so the beacon branch below cannot end the relevance just started.
					return;
				}
			}

			if (passbook.getBeacons() != null && !passbook.getBeacons().isEmpty()) {
				Boolean isRelevantForBeacon = false;
				Set<NotificareBeacon> enteredBeacons = Notificare.shared().getEnteredBeacons();
				if (enteredBeacons != null && !enteredBeacons.isEmpty()) {
					for (NotificareBeacon enteredBeacon : enteredBeacons) {
						if (findPassRelevanceForBeacon(passbook, enteredBeacon) != null) {
							isRelevantForBeacon = true;
							break;
						}
					}
				}

				// Relevance is left as it is here; it is neither started nor ended.
				if (isRelevantForBeacon) {
					Log.d(TAG, "passbook " + passbook.getSerialNumber() + " is not relevant for this location, but still relevant for beacon");
				} else {
					Log.d(TAG, "not relevant for beacons, and passbook " + passbook.getSerialNumber() + " is not relevant for this location");
					endPassRelevance(passbook);
				}
			} else {
				Log.d(TAG, "no beacons, and passbook " + passbook.getSerialNumber() + " is not relevant for this location");
				endPassRelevance(passbook);
			}
		}
	}

	// Returns the first pass location, in list order, within the radius, or null. Boarding passes
	// and event tickets use the large radius, other types the small one, and the pass's own max
	// distance can only shrink it. Example: large 1000 and max distance 500 gives 500, while max
	// distance 2000 keeps 1000. distanceTo measures in metres.
	private PassbookLocation findPassRelevanceForLocation(Passbook passbook, Location location) {
		if (PassbookUtils.isExpiredPass(passbook)) {
			Log.d(TAG, "not checking location relevance for passbook " + passbook.getSerialNumber() + " because it has expired");
			return null;
		} else if (passbook.getLocations() != null && !passbook.getLocations().isEmpty()) {
			PassbookLocation relevantPassLocation = null;

			// get proximity radius for this passbook
			double maxDistance;
			if (passbook.getPassbookType() == Passbook.PassbookType.BOARDING_PASS || passbook.getPassbookType() == Passbook.PassbookType.EVENT_TICKET) {
				maxDistance = Notificare.shared().getPassbookLargeRadius();
			} else {
				maxDistance = Notificare.shared().getPassbookSmallRadius();
			}

			if (passbook.getMaxDistance() != null && passbook.getMaxDistance() < maxDistance) {
				maxDistance = passbook.getMaxDistance();
			}

			for (PassbookLocation passbookLocation : passbook.getLocations()) {
				// The provider name is empty because only the coordinates are used for the
				// distance.
				Location passLocation = new Location("");
				passLocation.setLatitude(passbookLocation.getLatitude());
				passLocation.setLongitude(passbookLocation.getLongitude());

				float distance = passLocation.distanceTo(location);
				if (distance <= maxDistance) {
					relevantPassLocation = passbookLocation;
					break;
				}
			}

			return relevantPassLocation;
		} else {
			Log.d(TAG, "not checking location relevance for passbook " + passbook.getSerialNumber() + " because it has no relevance data for location");
			return null;
		}
	}

	// Re-checks every active pass against one nearby beacon, iterating over a copy as the other
	// overloads do.
	public void updateRelevantPasses(NotificareBeacon nearbyBeacon) {
		// iterate over a copy, expired passes are removed from the active passes
		for (Passbook pass : new ArrayList<>(getActivePasses())) {
			updateRelevantPass(pass, nearbyBeacon);
		}
	}

	// Time first, then the given beacon, which can start relevance. Failing that, relevance ends
	// only when a current location matches none of the pass locations, or when the pass has no
	// relevant date. A pass with a date inside its window and no matching beacon keeps its current
	// state.
	private void updateRelevantPass(Passbook passbook, NotificareBeacon nearbyBeacon) {
		if (PassbookUtils.isExpiredPass(passbook)) {
			endPassRelevance(passbook);
            activePasses.remove(passbook);
		} else if (passbook.getRelevantDate() != null && !passbook.getRelevantDate().isEmpty() && !checkPassRelevance(passbook)) {
			Log.d(TAG, "passbook " + passbook.getSerialNumber() + " is not relevant at this time");
			endPassRelevance(passbook);
		} else {
			if (passbook.getBeacons() != null && !passbook.getBeacons().isEmpty()) {
				PassbookBeacon passbookBeacon = findPassRelevanceForBeacon(passbook, nearbyBeacon);
				if (passbookBeacon != null) {
					Log.d(TAG, "passbook " + passbook.getSerialNumber() + " is relevant for this beacon");
					startPassRelevance(passbook, getBeaconRelevanceText(passbookBeacon));
					// Returns so the location check below cannot end the relevance just started.
					return;
				}
			}

			if (passbook.getLocations() != null && !passbook.getLocations().isEmpty()) {
				Location currentLocation = Notificare.shared().getCurrentLocation();
				if (currentLocation != null) {
					PassbookLocation passbookLocation = findPassRelevanceForLocation(passbook, currentLocation);
					if (passbookLocation == null) {
						Log.d(TAG, "passbook " + passbook.getSerialNumber() + " is not relevant for this beacon");
						endPassRelevance(passbook);
					}
				} else if (passbook.getRelevantDate() == null || passbook.getRelevantDate().isEmpty()) {
					Log.d(TAG, "passbook " + passbook.getSerialNumber() + " is not relevant for this beacon");
					endPassRelevance(passbook);
				}
			} else if (passbook.getRelevantDate() == null || passbook.getRelevantDate().isEmpty()) {
				Log.d(TAG, "passbook " + passbook.getSerialNumber() + " is not relevant for this beacon");
				endPassRelevance(passbook);
			}
		}
	}

	// Requires the app's region proximity UUID and a beacon client. A pass beacon must carry that
	// UUID, and the nearby beacon is compared only by major and minor. A null major matches any
	// beacon, and a null minor matches any minor under that major. Example: pass beacon major 5
	// with no minor matches 5/1 and 5/9. Returns the first match in list order, or null.
	private PassbookBeacon findPassRelevanceForBeacon(Passbook passbook, NotificareBeacon nearbyBeacon) {
		if (Notificare.shared().getApplicationInfo() == null || Notificare.shared().getApplicationInfo().getRegionConfig() == null || Notificare.shared().getApplicationInfo().getRegionConfig().getProximityUUID() == null) {
			Log.w(TAG, "can not check location relevance for passbook " + passbook.getSerialNumber() + " because app has no beacon config");
			return null;
		} else if (PassbookUtils.isExpiredPass(passbook)) {
			Log.d(TAG, "not checking location relevance for passbook " + passbook.getSerialNumber() + " because it has expired");
			return null;
		} else if (passbook.getBeacons() != null && !passbook.getBeacons().isEmpty()) {
			PassbookBeacon relevantPassBeacon = null;
			for (PassbookBeacon passbookBeacon : passbook.getBeacons()) {
                String proximityUUID = Notificare.shared().getApplicationInfo().getRegionConfig().getProximityUUID();

                Log.d(TAG, "checking relevance of " + passbookBeacon.getProximityUUID() + "/" + passbookBeacon.getMajor() + "/" + passbookBeacon.getMinor() + " for " + proximityUUID + "/" + nearbyBeacon.getMajor() + "/" + nearbyBeacon.getMinor());

				if (passbookBeacon.getProximityUUID() != null && Notificare.shared().getBeaconClient() != null &&
						passbookBeacon.getProximityUUID().equals(proximityUUID)) {
					if (passbookBeacon.getMajor() == null) {
						relevantPassBeacon = passbookBeacon;
						break;
					} else if (passbookBeacon.getMajor().shortValue() == nearbyBeacon.getMajor() && (passbookBeacon.getMinor() == null || passbookBeacon.getMinor().shortValue() == nearbyBeacon.getMinor())) {
						relevantPassBeacon = passbookBeacon;
						break;
					}
				}
			}

			return relevantPassBeacon;
		} else {
			Log.d(TAG, "not checking location relevance for passbook " + passbook.getSerialNumber() + " because it has no relevance data for beacons");
			return null;
		}
	}

	// ====
	// Static Methods
	// ====

	static String getNotificarePassbookUrlRegex() {
		// Anchored pattern: the API base URL as literal text via Pattern.quote, then
		// "/pass/pkpass/" and a hex UUID in 8-4-4-4-12 groups, either case. Any other suffix fails
		// the match.
		return String.format(
				"^%s/pass/pkpass/[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}$",
				Pattern.quote(Notificare.shared().getPushApiBaseUrl()));
	}

	// True only for a passbook-type notification whose first content item holds a string URL
	// matching the pass pattern. Later content items are not examined.
	public static boolean isNotificarePassbook(NotificareNotification notification) {
		if (notification == null) {
			return false;
		}

		if (!notification.getType().equals(NotificareNotification.TYPE_PASSBOOK)) {
			return false;
		}

		if (notification.getContent().size() > 0) {
			NotificareContent content = notification.getContent().get(0);
			if (content != null) {
				String passUrl = (String) content.getData();
				return passUrl != null && passUrl.matches(getNotificarePassbookUrlRegex());
			} else {
				Log.w(TAG, "Notification content is null");
				return false;
			}
		} else {
			Log.w(TAG, "Notification content is empty");
			return false;
		}
	}

	// Maps a pass type to the string stored in pass_type; toPassbookType reads the same strings
	// from the database and from a template's passStyle. Any other type gives null.
	static private String toPassbookTypeString(Passbook passbook) {
		switch (passbook.getPassbookType()) {
			case BOARDING_PASS:
				return "boarding";
			case COUPON:
				return "coupon";
			case EVENT_TICKET:
				return "ticket";
			case GENERIC:
				return "generic";
			case STORE_CARD:
				return "card";
			default:
				return null;
		}
	}

	// Inverse of toPassbookTypeString; an unknown string gives null. A switch on a null String
	// throws NullPointerException, which is why load checks pass_type for null or empty before
	// calling it.
	static private Passbook.PassbookType toPassbookType(String passbookTypeString) {
		switch (passbookTypeString) {
			case "boarding":
				return Passbook.PassbookType.BOARDING_PASS;
			case "coupon":
				return Passbook.PassbookType.COUPON;
			case "ticket":
				return Passbook.PassbookType.EVENT_TICKET;
			case "generic":
				return Passbook.PassbookType.GENERIC;
			case "card":
				return Passbook.PassbookType.STORE_CARD;
			default:
				return null;
		}
	}
}
