/*
 * Builds the user settings screen, with a list of registered user ids, the enrollment status of
 * each modality for the current user, and an add-user entry. createPanels assembles these lists on
 * a background thread into the inherited panels field and passes them to addPanels. Rows are then
 * completed by getCustomView: user rows get a trash button, and bio rows get a status label or an
 * off switch. Clicks check and set the Working busy flag before acting. Picking a user rebuilds
 * the panels, trash removes a user and rebuilds through a ToastBack, and a switch calls
 * processHiddenEnrollments, which closes the screen with a SpecialOps code.
 */
package com.syraren.gvid.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syraren.gvid.R;
import com.syraren.gvid.core.Alerts;
import com.syraren.gvid.core.BtnHelper;
import com.syraren.gvid.core.SDK;
import com.syraren.gvid.core.SpecialOps;
import com.syraren.gvid.ui.DialogHelper;
import com.syraren.gvid.ui.ToastBack;
import com.syraren.gvid.ui.UI;
import com.syraren.gvid.ui.Working;
import com.syraren.gvid.util.CheckDeviceRegistration;
import com.syraren.gvid.util.Point;
import com.syraren.gvid.util.Prefs;
import com.syraren.ims.api.IMS;
import com.syraren.ims.api.IMSMessage;
import com.syraren.ims.api.IMSMessageInfo;
import com.syraren.ims.api.IMSPerson;
import com.syraren.ims.api.dialog.IMSCustomItem;
import com.syraren.ims.api.dialog.IMSCustomParent;
import com.syraren.ims.api.dialog.IMSHelper;
import com.syraren.ims.api.dialog.IMSMsg;
import com.syraren.ims.capture.CaptureAlgorithm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Settings allows the user to add/remove users and manage the biometric
 * enrollments
 */
@SuppressWarnings("synthetic-access")
public class SettingsActivity extends IMSCustomActivity {
	public SettingsActivity() {
		settingsPressed = true;
	}

	/**
	 * Turn the bio modality switch on and continue with the hidden enrollment
	 * for its bio type
	 * 
	 * @param userId
	 *            The signed in user id
	 * @param v
	 *            The view with bio switch to toggle
	 */
	@SuppressWarnings("boxing")
	public void processHiddenEnrollments(String userId, View v) {
		// Only an ImageButton is handled; any other view leaves the switch image and the
		// enrollment state unchanged.
		if (v instanceof ImageButton) {
			ImageButton btn = (ImageButton) v;
			btn.setImageResource(R.drawable.switch_on);

			try {
				Object tag = btn.getTag();

				// The tag is the enroll id that getBioID copied from the panel item id; a missing
				// or non-string tag becomes an empty string.
				String enrollId = (tag instanceof String) ? (String) tag : "";

				int defaultBioId = SDK.getBioId(userId, 0);
				// A tag of "2" is replaced when the user's default bio id is above 2; for example,
				// tag "2" with bio id 3 uses the enroll id returned by getEnrollId(userId, 3).
				if ("2".equals(enrollId) && defaultBioId > 2) {
					enrollId = SDK.get().getEnrollId(userId, defaultBioId);
				}

				String captureType = SDK.get().getCaptureType(userId, enrollId);

				// The palm path sets bio id 2, shows the palm capture type and closes with the
				// registration check op. Every other enroll id closes with no op before the SDK
				// renders its message.
				if ("2".equals(enrollId) || "palm".equals(captureType)) {
					Alerts.get().setBioId(userId, 2);
					SDK.get().showCaptureType(userId, "palm");
					close(v, SpecialOps.OP_CHECK_REGISTRATION);
				} else {
					close(v, SpecialOps.OP_NONE);
					SDK.get().unCancelAndRenderMessageBack(userId, enrollId);
				}
			} catch (Exception ex) {
				// Any failure in the lookups or the close is reported through Working rather than
				// thrown.
				Working.get().setWorking(ex);
			}
		}
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Calls the inherited three-argument onCreate with the settings title and no extra click
		// listener, which is why the lint check for the framework super call is suppressed.
		super.onCreate(savedInstanceState, R.string.title_user_settings, null);
	}

	/**
	 * Creates user panel items based on user id's and associated bio info
	 * stored in the shared references object
	 * 
	 * @param hideWaitMillis
	 *            The number of milli seconds to wait before hiding the progress
	 *            spinner
	 */
	@Override
	public void createPanels(final long hideWaitMillis) {

		// The panel list is rebuilt from scratch on a new thread on every call, including calls
		// from user clicks and after a removal. The resulting order is ids, large separator, bios,
		// large separator, add-id.
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String curUser = Prefs.get().getUserId();
					IMSPerson curPerson = null;

					panels = new ArrayList<>();

					List<IMSCustomItem> ids = new ArrayList<>();
					final int highliteBackColor = IMSHelper.getColor(R.color.highlight);
					final int backgroundColor = IMSHelper.getColor(R.color.white);
					final int textColor = IMSHelper.getColor(R.color.black);
					final int highliteTextColor = IMSHelper.getColor(R.color.highlite_text_color);

					final List<String> users = Prefs.get().getUsers();
					// A null or empty user list gives 0, so the loop is skipped and the ids panel
					// is added with no items.
					final int numUsers = (users != null && users.size() > 0) ? users.size() : 0;

					if (numUsers > 0) {

						// Sorts the list returned by Prefs in place, in natural String order, so
						// rows and the default current user follow that order.
						Collections.sort(users);
						int userPos = 0;
						for (String userId : users) {
							// Only when the network is available: a user the device no longer has
							// registered but that was registered before is reset, dropped from
							// Prefs and skipped without a row or a userPos increment.
							if (Working.get().isNetworkAvailable(true)) {
								if (!SDK.get().isDeviceRegistered(userId, true)) {
									if (SDK.get().wasRegistered(userId)) {

										SDK.get().resetUser(userId);
										Prefs.get().removeUser(userId);
										continue; // user no longer registered, remove it
									}
								}
							}

							try {
								final String curId = userId;

								// With no stored current user, the first user reached after
								// sorting becomes current and is saved.
								if (IMSHelper.isEmpty(curUser)) {
									curUser = curId;
									Prefs.get().addUser(curUser); // add current
																	// user
								}

								IMSPerson person = SDK.get().getPersonWithUserId(curId, true);
								// curPerson stays null unless the current user's person is found,
								// and then the bios panel built from it is empty.
								if (person != null && curUser.equals(curId)) {
									curPerson = person;
								}

								// The current user's row swaps the highlight and normal colors and
								// uses the white icon. With only one user the row gets no click
								// listener.
								if (IMSHelper.notEmpty(curId)) {
									// show selected user or other users
									ids.add(new IMSCustomItem(curUser.equals(curId) ? highliteTextColor : textColor,
											curUser.equals(curId) ? highliteBackColor : backgroundColor, curUser
													.equals(curId) ? textColor : highliteTextColor, curUser.equals(curId) ? backgroundColor
													: highliteBackColor,
											curUser.equals(curId) ? R.drawable.gvid_titanium_person_white
													: R.drawable.gvid_titanium_person_gray,
											curUser.equals(curId) ? R.drawable.gvid_titanium_person_gray : R.drawable.gvid_titanium_person_white,
											curId, (numUsers <= 1) ? null : new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													try {
														if (!Working.get().isWorking()) {

															// Sets the busy flag and greys every sibling row
															// before the clicked id is stored as current, and
															// then rebuilds all panels.
															Working.get().setWorking(true);
															UI.get().setChildrenBackgrounds((ViewGroup) v.getParent(),
																	textColor, backgroundColor,
																	R.drawable.gvid_titanium_person_gray);

															Prefs.get().addUser(curId); // update
																						// current
																						// user
															createPanels(hideWaitMillis);
														}
													} catch (Exception ex) {
														Working.get().setWorking(ex);
													}
												}
											}));
								}

							} catch (Exception ex) {
								Working.get().setWorking(ex);
							}

							userPos++;
							// userPos counts the users so far; a separator follows each but the
							// last.
							if (userPos < numUsers) {
								// small separator between users
								ids.add(new IMSCustomItem("SMALL_SEPARATOR"));
							}
						}
					}
					panels.add(new IMSCustomParent(IMSMsg.get().getMsg(R.string.manage_ids), ids, -1));

					panels.add(new IMSCustomParent("LARGE_SEPARATOR"));

					// user id bios
					panels.add(new IMSCustomParent(IMSMsg.get().getMsg(R.string.manage_bios), getEnrollStatus(curPerson),
							0));

					panels.add(new IMSCustomParent("LARGE_SEPARATOR"));

					List<IMSCustomItem> addId = new ArrayList<>();
					addId.add(new IMSCustomItem(textColor, backgroundColor, highliteTextColor, highliteBackColor,
							R.drawable.gvid_titanium_add_gray, IMSMsg.get().getMsg(R.string.add_user_id), new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// The busy check ignores repeated taps while work is running;
									// the add-user entry leaves this screen with the registration
									// dialog op.
									if (!Working.get().isWorking()) {
										Working.get().setWorking(true);
										close(v, SpecialOps.OP_SHOW_REG_DIALOG);
									}
								}
							}));

					panels.add(new IMSCustomParent(IMSMsg.get().getMsg(R.string.add_ids), addId));

					// Passes this activity to addPanels, unlike the tutorial screen, which passes
					// null.
					addPanels(SettingsActivity.this, hideWaitMillis);
				} catch (Exception ex) {
					Working.get().setWorking(ex);
				}
			}
		});

		th.start();
	}

	@Override
	public View getCustomView(String parentName, IMSCustomItem imsPanelItem) {
		View result = null;

		// Chooses the custom view by comparing the parent title with the localized panel names.
		// Other panels, or an empty name, get null.
		if (IMSHelper.notEmpty(parentName)) {
			if (parentName.equals(IMSMsg.get().getMsg(R.string.manage_bios))) {
				result = getBioID(imsPanelItem);
			} else if (parentName.equals(IMSMsg.get().getMsg(R.string.manage_ids))) {
				result = getTrash(imsPanelItem);
			}
		}

		return (result);
	}

	/**
	 * Update textview or image switch for default bio modality
	 * 
	 * @param imsPanelItem
	 *            The panel item holding the view
	 */
	public View getBioID(IMSCustomItem imsPanelItem) {
		// rightPanelText holds the marker set by getEnrollStatus: "BIO_ENROLLED", "BIO_READY",
		// "BIO_UNKNOWN", or the enroll id of a hidden enrollment.
		View result = null;
		String rightPanelText = imsPanelItem.getPanelRightText();
		final boolean bioEnrolled = "BIO_ENROLLED".equals(rightPanelText);
		// An enrolled modality also counts as ready, so it takes the text-label branch.
		final boolean bioReady = "BIO_READY".equals(rightPanelText) || bioEnrolled;
		final boolean bioNotReg = IMSHelper.isEmpty(rightPanelText) || "BIO_UNKNOWN".equals(rightPanelText);

		// Label case: only "BIO_ENROLLED" shows the enrolled string in green. Ready, unknown and
		// empty rows show empty black text.
		if (bioReady || bioNotReg) {
			TextView textView = (TextView) IMSHelper.get().detachView(SettingsActivity.this, R.id.textView);
			if (textView != null) {

				int resId = 0;
				if (!bioNotReg) {
					resId = bioEnrolled ? R.string.enrolled : 0;
				}

				if (resId > 0) {
					textView.setText(resId);
				} else {
					textView.setText("");
				}

				final int bc = IMSHelper.getColor(bioEnrolled ? R.color.green : R.color.black);
				textView.setTextColor(bc);
				result = textView;
			}
		} else {
			// hidden enroll(s) for this bio modality, show on/off toggle
			if (IMSHelper.notEmpty(rightPanelText) && !"BIO_READY".equals(rightPanelText)) {

				final ImageButton notEnrolledBtn = (ImageButton) IMSHelper.get().detachView(SettingsActivity.this, R.id.imageBtn);
				if (notEnrolledBtn != null) {

					notEnrolledBtn.setImageResource(R.drawable.switch_off);
					// The panel item id is the enroll id, stored on the button for
					// processHiddenEnrollments to read back.
					notEnrolledBtn.setTag(imsPanelItem.getId());
					notEnrolledBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if (!Working.get().isWorking()) {
								Working.get().setWorking(true);

								// The switch acts for the user id stored in Prefs, not for a
								// captured person.
								processHiddenEnrollments(Prefs.get().getUserId(), v);
							}
						}
					});

					UI.get().setBackgroundColor(notEnrolledBtn, imsPanelItem.getBackColor());
					result = notEnrolledBtn;
				}
			}
		}

		return result;
	}

	public boolean isSelectedUser(final String userId) {

		String curUser = Prefs.get().getCurrentUser();

		// Null or empty ids are never selected; otherwise the id must equal Prefs' current user.
		return IMSHelper.notEmpty(userId) && userId.equals(curUser);
	}

	/**
	 * Configure the trash can icon with an onclick event that removes the
	 * specified user id, highlighted if the user id is selected
	 * 
	 * @param imsPanelItem
	 *            The user panel item
	 */
	public View getTrash(IMSCustomItem imsPanelItem) {
		final ImageButton trashBtn = (ImageButton) IMSHelper.get().detachView(SettingsActivity.this, R.id.imageBtn);
		if (trashBtn != null) {
			final String userId = imsPanelItem.getPanelCenterText();
			// The current user's trash icon is white and the others are grey, matching the row
			// highlight set in createPanels.
			trashBtn.setImageResource(isSelectedUser(userId) ? R.drawable.trashcan_white_30x30 : R.drawable.trashcan_gray_30x30);
			trashBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Without a network, tapping trash does nothing. With one, the server lookup
					// runs on a separate thread.
					final boolean gotNet = Working.get().isNetworkAvailable(true);
					if (gotNet) {
						final Thread th = new Thread(new Runnable() {

							@Override
							public void run() {
								try {

									// Three cases follow. A user found on the server needs an OK
									// in a warning dialog. A user registered before but gone from
									// the server is removed, then a notice is shown. A user never
									// registered is removed silently. Each case rebuilds the
									// panels afterwards.
									if (SDK.get().getPersonWithUserId(userId, true) != null) {

										// Only the OK button has a listener; cancelling leaves the
										// user in place.
										DialogHelper.get().showWarningDialog(R.string.title_remove_user,
												IMSMsg.get().getMsg(R.string.remove_user, userId), R.string.btn_cancel, 0, R.string.btn_ok, null,
												null, new View.OnClickListener() {

													@Override
													public void onClick(View view) {

														removeUser(userId, new ToastBack() {

															@Override
															public void doneToasting() {
																createPanels(WAIT_MILLIS);
															}
														});
													}
												});
									} else {
										// user was registered but is not on the server
										if (SDK.get().wasRegistered(userId)) {

											removeUser(userId, new ToastBack() {

												@Override
												public void doneToasting() {

													// Panels are rebuilt only after the removal notice
													// is dismissed.
													DialogHelper.get().showUserIDRemovedDialog(userId, new View.OnClickListener() {

														@Override
														public void onClick(View v) {
															createPanels(WAIT_MILLIS);
														}
													});
												}
											});
										} else { // not yet registered, just remove user information

											removeUser(userId, new ToastBack() {

												@Override
												public void doneToasting() {

													createPanels(WAIT_MILLIS);
												}
											});
										}
									}
								} catch (Exception ex) {
									Working.get().setWorking(ex);
								}
							}
						});
						th.start();
					}
				}
			});

			UI.get().setBackgroundColor(trashBtn, imsPanelItem.getBackColor());
		}

		return trashBtn;
	}

	/**
	 * Unregister the specified user id and remove it from the stored users
	 * 
	 * @param userId
	 *            The user id to remove
	 * @param toastBack
	 *            The back method to perform when the removal is done
	 */
	public void removeUser(final String userId, final ToastBack toastBack) {
		// Runs on its own thread and sets the busy flag for its span. Unregistration, removal from
		// Prefs and refreshing of warnings and the registration alert happen in that order. The
		// callback runs on this same worker thread, so a createPanels call from it starts yet
		// another thread.
		final Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				Working.get().setWorking(true);
				SDK.get().unregisterUser(userId);
				Prefs.get().removeUser(userId);
				BtnHelper.get().updateWarnings(null);
				CheckDeviceRegistration.updateRegAlert();

				Working.get().setWorking(false);
				if (toastBack != null) {

					toastBack.doneToasting();
				}
			}
		});
		th.start();
	}

	/**
	 * Gets a list of registered bios info and pending bios
	 * 
	 * @param person
	 *            The person that owns the id and bios
	 * @return A list of bio info
	 */
	public List<IMSCustomItem> getEnrollStatus(IMSPerson person) {
		boolean first = true;
		List<IMSCustomItem> bios = null;
		String userId = (person != null) ? person.getUserId() : null;
		// The network state picks between two modes: offline, every valid capture algorithm is
		// listed with unknown status, and online, the status of each SDK modality comes from the
		// server.
		boolean gotNet = Working.get().isNetworkAvailable(false);

		IMS.ModalityType[] types = SDK.get().getSortedModalityTypes();
		Map<String, String> enrollStatus = new HashMap<>(types.length);
		bios = new ArrayList<>(types.length);
		if (person != null && IMSHelper.notEmpty(userId) && types != null) {
			try {
				// In the offline list, a capture algorithm is kept when its type equals the
				// corrected capture type of some SDK.Modality name.
				if (!gotNet) { // no net, but user exists, list the valid
								// modalities with unknown status
					for (CaptureAlgorithm captureAlgorithm : CaptureAlgorithm.getCaptureAlgorithms()) {

						try {
							boolean isValidModality = false;
							String captureType = captureAlgorithm.getCaptureType();
							for (SDK.Modality modality : SDK.Modality.values()) {
								if (CaptureAlgorithm.getCorrectedCaptureType(modality.name()).equals(captureType)) {
									isValidModality = true;
								}
							}

							if (isValidModality) {
								// mod.x supplies both icons and mod.y the label message id.
								Point mod = SDK.getModalityResId(captureType);
								// Offline rows are disabled, with id "0", marker "BIO_UNKNOWN" and
								// no listener. The list is returned at once, without separators.
								IMSCustomItem bioItem = new IMSCustomItem(true, "0", IMSHelper.getColor(R.color.black),
										IMSHelper.getColor(R.color.white), IMSHelper.getColor(R.color.highlite_text_color),
										IMSHelper.getColor(R.color.highlight), mod.x, mod.x, IMSMsg.get().getMsg(mod.y), "BIO_UNKNOWN", null,
										null);
								bios.add(bioItem);
							}
						} catch (Exception ex) {
							Working.get().setWorking(ex);
						}
					}

					return bios;
				} else {
					boolean registered = SDK.get().isDeviceRegistered(userId, true);

					if (person != null) {
						IMSMessage[] pe = null;
						// Pending enrollments are fetched only for a registered device; an
						// IOException is reported and treated as none. Unregistered leaves pe
						// null, so no statuses are stored and an empty list is returned.
						if (registered) { // no need to check pending if not
											// registered
							try {
								pe = SDK.get().getAllPendingEnrollments(userId, true);

							} catch (IOException ex) { // no pending enrollments
								pe = new IMSMessage[0];
								Working.get().setWorking(ex);
							}
						}

						if (pe != null) {
							for (SDK.Modality modality : SDK.Modality.values()) {

								String status;
								if (registered) {
									// check if enrolled or if there are more
									// enrollments
									boolean enrolled = SDK.get().isEnrolled(userId, SDK.get().getCaptureType(modality));
									// A modality is "ENROLLED" if enrolled. Otherwise every
									// matching pending message is checked and the last match wins:
									// skipped or not hidden gives "PENDING", and hidden gives its
									// enroll id.
									status = enrolled ? "ENROLLED" : "UNKNOWN";
									if (status.equals("UNKNOWN") && pe != null && pe.length > 0) {

										for (IMSMessage msg : pe) {

											IMSMessageInfo mi = msg.getMessageInfo();
											if (mi != null) {

												IMSMessageInfo.EnrollInfo ei = mi.getEnrollInfo();
												if (SDK.matchBioType(modality, ei.bioType)) {
													String enrollId = SDK.get().getEnrollId(msg);
													boolean skipped = SDK.get().isEnrollmentSkipped(enrollId);
													boolean hidden = SDK.get().isEnrollmentHidden(enrollId);
													status = skipped ? "PENDING" : (hidden ? enrollId : "PENDING");
												}
											}
										}
									}
								} else {
									status = "UNKNOWN"; // device not registered
								}

								enrollStatus.put(modality.name(), status);
							}
						}
					}
				}

				if (enrollStatus == null) {
					return bios;
				} else if (enrollStatus.size() > 0) {
					// The TreeSet orders rows alphabetically by modality name, not in SDK order.
					SortedSet<String> keys = new TreeSet<>(enrollStatus.keySet());
					int pos = 1;
					for (String key : keys) {
						String value = enrollStatus.get(key);
						Point mod = SDK.getModalityResId(key);
						// count is the number of pending capture types for the modality and
						// decides whether an enrolled row stays enrolled or becomes ready.
						int count = SDK.get().countCaptureTypes(SDK.getModality(key), true);
						boolean hasPendingEnrolls = count > 0;
						View.OnClickListener clickListener = null;
						String rightId = value;
						String enrollId = "";
						boolean disabled = false;
						// Enrolled with no pending capture types shows as enrolled, with no
						// action. Enrolled with pending ones shows as ready, like a pending one.
						if (!hasPendingEnrolls && "ENROLLED".equals(rightId)) {
							clickListener = null; // no onclick event for enrolls
							rightId = "BIO_ENROLLED";
						} else {
							// Examples: ENROLLED with count 2, or PENDING, both become a disabled
							// "BIO_READY" row. A hidden enroll id keeps that id as its marker and
							// item id and gets a click listener. "UNKNOWN" also passes this test
							// but is dropped below.
							if ("PENDING".equals(rightId) || "ENROLLED".equals(rightId)) {
								rightId = "BIO_READY";
								clickListener = null;
								disabled = true;
							} else if (IMSHelper.notEmpty(rightId)) {
								enrollId = rightId; // cache for use later
								clickListener = new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										if (!Working.get().isWorking()) {
											Working.get().setWorking(true);

											processHiddenEnrollments(userId, v);
										}
									}
								};
							}
						}

						if (!"UNKNOWN".equals(rightId)) {
							// The first flag puts small separators only between shown rows, never
							// before the first.
							if (!first) {
								bios.add(new IMSCustomItem("SMALL_SEPARATOR"));
							} else {
								first = false;
							}

							IMSCustomItem bioItem = new IMSCustomItem(disabled, enrollId, IMSHelper.getColor(R.color.black),
									IMSHelper.getColor(R.color.white), IMSHelper.getColor(R.color.highlite_text_color),
									IMSHelper.getColor(R.color.highlight), mod.x, mod.x, IMSMsg.get().getMsg(mod.y), rightId, clickListener,
									clickListener);

							bios.add(bioItem);
							pos++;
						}
					}
				}
			} catch (Exception ex) {
				Working.get().setWorking(ex);
			}
		}
		// Never null: an empty list means no person, an unregistered device, or a caught failure.
		return bios;
	}
}
