/*
 * Hosts the main client screen: a tab bar plus one tab fragment in main_content, chosen from tab
 * names that depend on client type and status. onResume picks one of three paths. It shows
 * progress for a task already running, syncs or reloads after a recreation or a return, or submits
 * a LOAD_DATA task whose completion broadcast leads to loadPage. Task results arrive through one
 * LocalBroadcastManager receiver, registered in onResume and removed in onPause. Logout, chat,
 * calendar, tab switches and Submit store an App.ActionAfterSave and call save(), which delegates
 * to the tab fragment; performActionAfterSave later consumes that action and resets it to NOTHING.
 */
package com.ixdaren.mobileehr.app;

import static com.ixdaren.mobileehr.common.MWLogSubType.Activity;
import static com.ixdaren.mobileehr.common.MWLogSubType.Broadcast;
import static com.ixdaren.mobileehr.common.MWLogSubType.Save;
import static com.ixdaren.mobileehr.common.MWLogSubType.Tab;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App.AfterLoginAction;
import com.ixdaren.mobileehr.app.App.AfterSaveAction;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesLogout;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.components.ChatIconDrawable;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.components.TextDrawable;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.MWClientStatus;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.realm.ClientInfo;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.ActivityUtil;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.GroupUtil;
import com.ixdaren.mobileehr.utilities.LeakUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.ProgressAnimator;
import com.ixdaren.mobileehr.utilities.ProgressUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Implements the error, progress and logout callbacks through HandlesError, HandlesProgress and
 * HandlesLogout: progress calls go to _progressAnimator, errors end in the shared error popup, and
 * logout ends at the login screen.
 */
public class MainActivity
		extends	AppCompatActivity
		implements	HandlesError,
					HandlesProgress,
					HandlesLogout {

	private final String		TAG = LogUtil.makeTag(getClass());
	/**
	 * Created lazily on the first menu preparation with chat enabled and reused afterwards; its
	 * badge listener is cleared in onDestroy.
	 */
	private ChatIconDrawable	_chatIcon;
	/**
	 * Default Realm opened in onCreate and closed in onDestroy; used for the chat icon and for
	 * reading ClientInfo.
	 */
	private Realm				_realm;
	/**
	 * Tag of the single tab fragment in main_content; save, saveLocally, the dirty-state methods
	 * and loadTab all find the fragment by this tag, and loadTab removes the old one before adding
	 * the new one.
	 */
	private final String		TAB_FRAGMENT_TAG = "tab fragment";
	/**
	 * Instance marker prefixed to every log message, so entries from different MainActivity
	 * instances can be told apart.
	 */
	private final String				_hashCode;
	/**
	 * Both fields hold this activity, so the anonymous listeners and receivers below can reach it
	 * without a qualified this.
	 */
	private final HandlesError			_errorHandler;
	private final AppCompatActivity		_thisActivity;

	/**
	 * Recreated on every onResume, then unregistered and set to null in onPause.
	 */
	private BroadcastReceiver _broadcastReceiver;

	private ConstraintLayout	_mainForm;
	private	ProgressAnimator	_progressAnimator;
	/**
	 * Guards against a second Submit press. It is set when Submit is handled, and cleared when a
	 * popup is declined, after submit() calls save(), on the missing-name path, or when loadTab
	 * finishes.
	 */
	private	boolean				_handlingSubmit;

	/**
	 * Maps a section name to its ordered tab names. Because it is a TreeMap, firstKey() returns
	 * the alphabetically first section; every configure method writes under "Client Info",
	 * replacing the previous list.
	 */
	private final TreeMap<String, List<String>> _tabsAndButtons;

	/**
	 * Set in onRestoreInstanceState. Together with _returnedFromChildActivity, it makes onResume
	 * sync or reload instead of running a fresh LOAD_DATA; both flags are cleared there after one
	 * use.
	 */
	private boolean		_systemRecreatedActivity;
	private boolean     _returnedFromChildActivity;
	/**
	 * Set by reloadPage so that onTabReselected loads the reselected tab even though a tab is
	 * already loaded; cleared after that load.
	 */
	private	boolean 	_reloadingPage;
    /**
     * True once loadTab has attached a fragment; from then on tab selections save first, and
     * NORMAL_SYNC progress broadcasts no longer update the progress view. LOAD_DATA_COMPLETED
     * clears it.
     */
    private	boolean 	_isTabLoaded;
    /**
     * Set by cancelTabSwitch, so that the selection it triggers is consumed by onTabSelected
     * without starting another save.
     */
    private	boolean 	_isCancellingTabSwitch;
	private	Popup		_popupConfirmSubmit;
	private final String CONFIRM_SUBMIT_POPUP_TAG = "ConfirmSubmitPopup";
	private Bitmap		_backgroundBitmap;
	/**
	 * Registered as a field initializer, so registration happens before the activity starts; the
	 * result callback only logs whether permission was granted.
	 */
	private final ActivityResultLauncher<String> _requestNotificationPermissionLauncher =
		registerForActivityResult(new ActivityResultContracts.RequestPermission(),
			isGranted -> LogUtil.logInformation(TAG, "User response to system popup asking to allow this app to send notifications:  isGranted = " + isGranted));
	/**
	 * Keep-or-Erase popup shown by logout() for a new client who has not submitted.
	 */
	private Popup		_popupKeepNewClientData;

	public MainActivity() {
		_hashCode = LogUtil.makeHashCode(this);
		_errorHandler = MainActivity.this;
		_thisActivity = MainActivity.this;

		_broadcastReceiver = null;

		_mainForm = null;
		_progressAnimator = null;

		_tabsAndButtons = new TreeMap<>();

		_systemRecreatedActivity = false;
		_returnedFromChildActivity = false;
		_reloadingPage = false;
        _isTabLoaded = false;
        _isCancellingTabSwitch = false;
		_popupConfirmSubmit = null;
		_backgroundBitmap = null;
		_popupKeepNewClientData = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logInformation(
				Activity,
				TAG,
				_hashCode + "onCreate()" );
		try {
			_realm = Realm.getDefaultInstance();
			App.FullScreenSizeInPixels = DeviceUtil.getFullScreenSizeInPixels(this);
            LogUtil.logAppState(
            		TAG,
		            _hashCode + "onCreate()",
	                this );

			// The theme is applied before setContentView so the inflated layout uses it.
			setTheme(App.ThemeResID);
			setContentView( R.layout.activity_main);
			initBackground();
			initToolbar();
			// _mainForm must be found before initProgressView, which passes it to the
			// ProgressAnimator.
			_mainForm = findViewById(R.id.main_form);
			initProgressView();
			initNextStepButton();

			// The session check comes after all view setup, so the layout is complete even when
			// the user is sent to login.
			if ( ! SessionUtil.isValidSession() ) {
				gotoLoginActivity();

			}

		} catch (Exception e) {
			LogUtil.logException(
					TAG,
					_hashCode + "onCreate(): Error - " + e.getMessage(),
					e );

		}

	}

	/**
	 * Sizes the background image view to the screen, then loads a scaled-down bitmap into it and
	 * keeps it in _backgroundBitmap.
	 */
	private void initBackground() {
		UIHelper.resizeViewToScreenSize(
				R.id.main_background_imageView,
				this,
				false );
		_backgroundBitmap =
				UIHelper.loadScaledDownBackgroundImage(
						this,
						R.id.main_background_imageView,
                        getMainBackgroundResourceID() );

	}

	/**
	 * Only a theme named exactly "BlueTheme" gets its own background; every other theme name uses
	 * mainBackground.
	 */
	private int getMainBackgroundResourceID() {
        return (
                App.ThemeName.equals( "BlueTheme")
                        ? R.drawable.BlueTheme_MainBackground
                        : R.drawable.mainBackground
        );

	}

	/**
	 * The navigation icon is a text drawable showing the logout label, so the toolbar's navigation
	 * button acts as Logout and carries the matching content description.
	 */
	private void initToolbar() {
		LogUtil.logInformation(
				Activity,
				TAG,
				_hashCode
						+ "initToolbar(): App.isChatEnabled()="
						+ App.isChatEnabled() );
		UIHelper.useToolbarAsActionBar(this);
		UIHelper.setToolbarTitle(this);
		TextDrawable textDrawable =
				new TextDrawable(
						getResources(),
						getString(R.string.action_logout) );
		textDrawable.setTextColor( ColorHelper.getSelectedButtonTextColor() );

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setBackgroundColor( ColorHelper.getPrimaryColor() );
		toolbar.setNavigationIcon(textDrawable);
		toolbar.setNavigationContentDescription(R.string.action_logout);
		toolbar
				.setNavigationOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								LogUtil.logInformation(
										TAG,
										_hashCode + "onClick(): User pressed 'logout'" );
								// Repeated presses are ignored once a logout is under way, whether
								// it is marked by finishing, by a pending LOGOUT action, or by
								// App.LoggingOut.
								if ( isFinishing() ||
                                        App.ActionAfterSave == AfterSaveAction.LOGOUT ||
										App.LoggingOut ) {
									if ( App.LogToConsole ) {
										Log.d(
												TAG,
												_hashCode
														+ "onClick(): logout press ignored - "
														+ "already logging out" );
									}

								} else {
									if ( App.isExistingClient() ) {
										// Stop any background work for this client.
										WorkManager
												.getInstance(App.AppContext)
												.cancelAllWorkByTag(App.getClientWorkRequestTag() );
									}

									// Read before save(), so it can be written back below when the
									// tab had nothing unsaved.
									String currentNextLoginActivity =
											DataLayerHelper.getNextLoginActivity();
	                                // Captured before setDirtyState(true) overwrites the
	                                // fragment's flag.
	                                boolean clean = ! getDirtyState();
									DataLayerHelper.updateLastLogoff();
									// Marks the fragment dirty so save() treats the tab as
									// changed; since ActionAfterSave is LOGOUT, the logout runs
									// when performActionAfterSave consumes it.
									setDirtyState(true);
									App.ActionAfterSave = AfterSaveAction.LOGOUT;
									save();
									// Don't change the next login activity unless the
									//	user has saved their progress first.
									if ( clean ) {
										DataLayerHelper
												.saveNextLoginActivity(
														currentNextLoginActivity );

									}

								}

							} catch (Exception e) {
								LogUtil.logException(
										TAG,
										_hashCode + "onClick(): ERROR - " + e.getMessage(),
										e );

							}

						}

					});

	}

	/**
	 * Rebuilds the menu on every call: it clears it, adds the calendar button for an existing
	 * client when nothing is loading or syncing, then adds the chat item. It returns true only
	 * when chat is enabled, so with chat off the menu is not shown even if a calendar button was
	 * added.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu ) {
		try {
			LogUtil.logInformation(
					Activity,
					TAG,
					_hashCode
							+ "onPrepareOptionsMenu(): isFinishing() = "
							+ isFinishing() );
			// Returning false while finishing leaves the menu unbuilt.
			if ( isFinishing() ) {
				return false;

			}
			super.onPrepareOptionsMenu( menu );
			// Clearing first prevents duplicate items, because invalidateOptionsMenu in loadPage
			// and reloadPage brings the menu through here again.
			menu.clear();

			if ( App.isExistingClient() &&
					! App.isLoadingOrSyncing() ) {
				ActivityUtil.addCalendarButtonToToolbarMenu(menu);

			}

			if ( App.isChatEnabled() ) {
				LogUtil.logInformation(
						Activity,
						TAG,
						_hashCode
								+ "onPrepareOptionsMenu(): App.isChatEnabled()=true" );
				if (_chatIcon == null ) {
					_chatIcon = ChatUtil.initChatIcon(getResources(), _realm, _hashCode);

				}

				// Added without an item ID, so onOptionsItemSelected matches it by its title text.
				MenuItem iconChat = menu.add( R.string.action_chat );
				iconChat.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				iconChat.setIcon(_chatIcon );
				return true;

			} else {
				return false;

			}

		} catch (Exception e) {
			LogUtil.logException(
					TAG,
                    _hashCode
		                    + "onPrepareOptionsMenu(): Error creating toolbar options - "
		                    + e.getMessage(),
                    e );
			return false;

		}

	}

	/**
	 * Matches items by title against the chat and calendar strings; any other item falls through
	 * to super.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		try {
			LogUtil.logInformation(
					Activity,
					TAG,
					_hashCode
							+ "onOptionsItemSelected(): item title="
							+ item.getTitle()
							+ ", Id="
		                    + item.getItemId()
		                    + ", App.isLoadingOrSyncing()="
		                    + App.isLoadingOrSyncing() );
			LogUtil.logInformation(
					TAG,
					_hashCode
							+ "onOptionsItemSelected(): User pressed '"
							+ item.getTitle().toString()
							+ "' button in toolbar." );

			// While a load or sync runs, a press only shows a wait toast and no action is queued.
			if ( App.isLoadingOrSyncing() ) {
				String message = getResources()
						.getString( R.string.main_PleaseWaitForDataProcessing );
				LogUtil.logInformation(
						TAG,
						_hashCode
								+ "onOptionsItemSelected(): Displaying Toast to user with message '"
								+ message
		                        + "'" );
				Toast
						.makeText(
								this,
								message,
								Toast.LENGTH_SHORT )
						.show();

			} else {
				if ( item
						.getTitle()
						.toString()
						.equals( getString( R.string.action_chat ) ) ) {
					// Navigation is deferred: the action is stored and save() runs first;
					// performActionAfterSave opens the chat or calendar screen.
					App.ActionAfterSave = AfterSaveAction.GOTO_CHAT;
					save();

				} else if ( item
						.getTitle()
						.toString()
						.equals( getString( R.string.action_calendar ) ) ) {
					App.ActionAfterSave = AfterSaveAction.GOTO_UPCOMING_EVENTS;
					save();

				}

			}

		} catch (Exception e) {
			LogUtil.logException(
					TAG,
					_hashCode
							+ "onOptionsItemSelected(): Error handling selected option "
		                    + ( item == null ? null : item.getTitle().toString() )
                            + " on toolbar - "
                            + e.getMessage(),
                    e );

		}
		// Reached in every case, including after an exception, so the framework still sees the
		// item.
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Builds the ProgressAnimator over the main form and the progress panel, tints the panel with
	 * the progress color, and places the panel below the toolbar.
	 */
	private void initProgressView() {
		View progressLayout = findViewById(R.id.progress_layout);

		_progressAnimator =
				new ProgressAnimator(
						this,
                        _mainForm,
                        progressLayout );

		progressLayout
				.getBackground()
				.setColorFilter(
						ColorHelper.getProgressPanelBackgroundColor(),
						PorterDuff.Mode.SRC_IN );

		Toolbar toolbar = findViewById(R.id.toolbar);
		ViewGroup.MarginLayoutParams layoutParams =
				(ViewGroup.MarginLayoutParams) progressLayout
						.getLayoutParams();
		// Add a margin beneath the toolbar to make it look nice.
		layoutParams.topMargin = toolbar.getLayoutParams().height + UIHelper.dipToPixels(8.0F );

	}

	/**
	 * Styles the Next Step / Submit button; its current text decides what nextStepPressed does.
	 */
	private void initNextStepButton() {
		Button nextStepButton = findViewById( R.id.main_next_step_button );
		UIHelper.applySelectedButtonBackgroundStyle( nextStepButton );
		nextStepButton
				.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							nextStepPressed();

						}

					});

	}

	private void gotoLoginActivity() {
		App.gotoLoginActivity(this);

	}

	/**
	 * A new intent delivered to this existing instance is treated like a return from a child
	 * activity, so onResume syncs or reloads instead of running a fresh load.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtil.logInformation(
				Activity,
				TAG,
				_hashCode + "onNewIntent(): intent.getAction()=" + intent.getAction() );
	    _returnedFromChildActivity = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			LogUtil.logInformation(
					Activity,
					TAG,
					_hashCode + "onRestart()" );
            LogUtil.logAppState(
                    TAG,
                    _hashCode + "onRestart()",
                    this );
		    // A return from a child activity (which finished) syncs or reloads in onResume().
		    _returnedFromChildActivity = true;
		    // A null session token sends the user back to login instead of resuming the page.
		    if ( App.getSessionToken() == null ) {
			    LogUtil.logError(
					    TAG,
					    _hashCode + "onRestart(): Error - sessionToken is null - "
						        + "returning to Login screen" );
			    gotoLoginActivity();
			}

		} catch (Exception e) {
			LogUtil.logException(
					TAG,
					_hashCode + "onRestart(): ERROR - " + e.getMessage(),
					e );
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.logInformation(
				Activity,
				TAG,
				_hashCode + "onStart()" );
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState ) {
	    LogUtil.logInformation(
	    		Activity,
			    TAG,
			    _hashCode + "onRestoreInstanceState(): started" );
		super.onRestoreInstanceState( savedInstanceState );
		// Only reached when saved state is restored, which marks this instance as recreated by the
		// system.
		_systemRecreatedActivity = true;
        LogUtil.logInformation(
                Activity,
		    TAG,
		    _hashCode + "onRestoreInstanceState(): finished" );
	}

	/**
	 * Takes one of three paths when not finishing. If a task is running, it shows progress with
	 * the saved title. After a recreation or a return, it syncs or reloads. Otherwise it starts
	 * LOAD_DATA. Exceptions are logged and the finally block logs completion.
	 */
	@Override
	protected void onResume() {
		try {
			LogUtil.logInformation(
					Activity,
					TAG,
					_hashCode + "onResume(): started" );
			super.onResume();
			if ( ! isFinishing() ) {
				// Registered before any task is submitted below, so this instance receives the
				// task's progress and completion broadcasts; onPause unregisters it.
				registerBroadcastReceiversForTasks();

				if ( App.isLoadingOrSyncing() ) {
					LogUtil.logInformation(
							Tab,
							TAG,
							_hashCode
									+ "onResume(): a background task is running - "
									+ "showing progress view" );
					// App.LastProgressTitle was stored in onPause while the task was running, so
					// the same title is shown again.
					_progressAnimator
							.showProgress(
									true,
		                            App.LastProgressTitle );

				} else if ( _systemRecreatedActivity ||
                            _returnedFromChildActivity ){
					if ( App.LogToConsole ) {
						Log.d(
								TAG,
								_hashCode
										+ "onResume(): _systemRecreatedActivity = "
										+ _systemRecreatedActivity
		                                + ", _returnedFromChildActivity = "
		                                + _returnedFromChildActivity );
					}
					// Reset the flags so they are only handled once.
					_systemRecreatedActivity = false;
					_returnedFromChildActivity = false;
                    // The color layer is looked up by ID and only shown when the layout contains
                    // it.
                    View backgroundColorLayer =
                            findViewById( R.id.main_background_color_layer );
                    if ( backgroundColorLayer != null ) {
                        backgroundColorLayer.setVisibility( View.VISIBLE );

                    }
					// Draft chat attachment files are removed every time this path runs.
					ChatActivity.deleteDraftAttachmentFiles();
	                // Syncs only for an existing client that has significant pending transactions
	                // or no recent sync; a new client, or one synced recently with nothing
	                // significant pending, just reloads.
	                if ( App.isExistingClient() &&
			                ( ManagedObjectContext
									.hasSignificantTransactions() ||
					                ! App.syncRanRecently() ) ) {
		                // The context is saved before the sync starts. RELOAD_PAGE is queued, so
		                // when NORMAL_SYNC_COMPLETED reaches handleTaskCompletion,
		                // performActionAfterSave calls reloadPage.
		                DataLayerHelper.saveContext();
		                LogUtil.logInformation(
		                		Save,
				                TAG,
				                _hashCode
						                + "onResume(): Calling normalSync() - "
		                                + "FilesToBeUploaded = "
		                                + ManagedObjectContext
				                                    .getFilesToBeUploadedCount()
                                        + ", Transactions = "
		                                + ManagedObjectContext
												.getTransactionObjectsCount() );
		                App.ActionAfterSave = AfterSaveAction.RELOAD_PAGE;
		                WebServiceUtil.normalSync( this, this );

	                } else {
		                reloadPage();

	                }

				} else {
					// Fresh start: progress is shown and reset to the task's title, then LOAD_DATA
					// runs in the background; its LOAD_DATA_COMPLETED broadcast leads to loadPage
					// through handleTaskCompletion.
					Task task = Task.getTask( Task.Name.LOAD_DATA );
					LogUtil.logInformation(
							Tab,
							TAG,
							_hashCode + "onResume(): showing progress view" );
					_progressAnimator.showProgress(true );
					_progressAnimator.resetProgress( task.getProgressTitle() );
					BackgroundTaskRunner.submitTask( task );

				}

			}

		} catch (Exception e) {
			LogUtil.logException(
					TAG,
					_hashCode + "onResume(): Error - " + e.getMessage(),
					e );

		} finally {
			LogUtil.logInformation(
					Activity,
					TAG,
					_hashCode + "onResume(): finished" );
		}

	}

	/**
	 * Builds one receiver for every task action. Each registerReceiver call adds a filter for that
	 * same receiver, and the single unregisterReceiver in onPause removes all of them.
	 */
	private void registerBroadcastReceiversForTasks() {
		_broadcastReceiver =
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if ( App.LogToConsole ) {
							Log.d(
									TAG,
									_hashCode
											+ "onReceive(): intent action="
		                                    + intent.getAction() );

						}
						try {
							final String CURRENT_ACTION =
									intent.getAction();
							// A broadcast without an action is turned into an exception, which the
							// catch below shows as an error popup.
							if (CURRENT_ACTION == null) {
								throw new MEHRException("Invalid intent action - null");
				            }
							// Compares the last PROGRESS_SUFFIX.length() characters of the action,
							// lowercased, with the suffix. An action shorter than the suffix makes
							// substring throw, and the catch reports it.
							if ( CURRENT_ACTION.substring( CURRENT_ACTION.length()
									- ProgressUtil.PROGRESS_SUFFIX.length() )
									.toLowerCase()
									.equals( ProgressUtil.PROGRESS_SUFFIX ) ) {
								// If this is normal sync progress and a tab is already loaded,
								//	don't update the UI.
								if ( CURRENT_ACTION
										.equals(
												"com.ixdaren.mobileehr.intentAction.NORMAL_SYNC_PROGRESS" ) &&
                                        _isTabLoaded ) {
									// Ignore this event.
								} else {
									// Every other progress action goes to ProgressUtil together
									// with the animator and the error handler.
									ProgressUtil.handleProgressUpdate(
											intent,
											_progressAnimator,
											_errorHandler,
											_hashCode );

								}
							} else if ( CURRENT_ACTION.equals( "com.ixdaren.mobileehr.intentAction.RELOAD_PAGE" ) ) {
								// RELOAD_PAGE is deferred to a posted runnable instead of
								// reloading inside the receiver.
								reloadPageInMainLoop();

							} else if ( CURRENT_ACTION.equals( "com.ixdaren.mobileehr.intentAction.PERFORM_ACTION_AFTER_SAVE" ) ) {
								// Lets another component trigger the pending ActionAfterSave
								// directly.
								performActionAfterSave();

							} else {
								// All remaining actions, the COMPLETED ones, go to
								// handleTaskCompletion.
								handleTaskCompletion(intent);

							}

						} catch (Exception e) {
							// Any failure while handling a broadcast is logged and shown to the
							// user as a popup.
							String message = "Error - " + e.getMessage();
							LogUtil.logException(
									TAG,
									_hashCode + "onReceive(): " + message,
									e );
							displayError(message);

						}

					}

				};

		LocalBroadcastManager localBroadcastManager =
				LocalBroadcastManager.getInstance(this);

		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.RELOAD_PAGE" ) );

		localBroadcastManager
				.registerReceiver(
						_broadcastReceiver,
						new IntentFilter( "com.ixdaren.mobileehr.intentAction.PERFORM_ACTION_AFTER_SAVE" ) );

		localBroadcastManager
				.registerReceiver(
						_broadcastReceiver,
						new IntentFilter( "com.ixdaren.mobileehr.intentAction.LOAD_DATA_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.LOAD_DATA_COMPLETED" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.UPLOAD_PENDING_DATA_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.LOAD_FROM_PRACTICE_FILES_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.GET_QUESTION_OBJECTS_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.LOAD_QUESTION_OBJECTS_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.SAVE_PRACTICE_DATA_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.LOAD_OR_CREATE_NEW_CLIENT_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.GET_CLIENT_DATA_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.LOAD_CLIENT_DATA_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.SAVE_CLIENT_DATA_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.GET_CLIENT_FILES_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.GET_DOCUMENT_TEMPLATE_FILES_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.GET_PAYERS_FILE_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
					_broadcastReceiver,
					new IntentFilter( "com.ixdaren.mobileehr.intentAction.CREATE_CLIENT_DOCUMENTS_PROGRESS" ) );
		
		localBroadcastManager
				.registerReceiver(
						_broadcastReceiver,
						new IntentFilter( "com.ixdaren.mobileehr.intentAction.CREATE_CLIENT_DOCUMENTS_COMPLETED" ) );

		localBroadcastManager
				.registerReceiver(
						_broadcastReceiver,
						new IntentFilter( "com.ixdaren.mobileehr.intentAction.NORMAL_SYNC_PROGRESS" ) );

		// The sync, data-upload and log-upload completions use the Task.IntentAction constants,
		// registered in a loop.
		for ( String action : new String[] { Task.IntentAction.NORMAL_SYNC_COMPLETED,
				Task.IntentAction.UPLOAD_DATA_COMPLETED, Task.IntentAction.UPLOAD_MLOGS_COMPLETED } ) {
			localBroadcastManager.registerReceiver( _broadcastReceiver, new IntentFilter( action ) );
		}

	}

	/**
	 * Dispatches navigation that was deferred until a save or task finished. It hides progress,
	 * copies App.ActionAfterSave and resets it to NOTHING before acting. Any save() or nested call
	 * made by the chosen action therefore sees NOTHING, and the old action is not run twice.
	 */
	private void performActionAfterSave() {
		LogUtil.logInformation(
				Tab,
				TAG,
				_hashCode
						+ "performActionAfterSave(): App.ActionAfterSave = "
						+ App.ActionAfterSave );
		hideProgressView();
		if ( App.ActionAfterSave == AfterSaveAction.NOTHING ) {
			return;

		}

		AfterSaveAction action = App.ActionAfterSave;
		App.ActionAfterSave = AfterSaveAction.NOTHING;

		if (action == AfterSaveAction.LOAD_TAB) {
			// App.TabToLoad was set by onTabSelected before it called save().
			loadTab( App.TabToLoad );

		} else if (action == AfterSaveAction.RELOAD_PAGE) {
			reloadPage();

        } else if (action == AfterSaveAction.CANCEL_TAB_SWITCH) {
            // Runs when a tab switch was abandoned; it reselects the current tab.
            cancelTabSwitch();

		} else if (action == AfterSaveAction.GOTO_TAKE_PHOTO) {
			App.gotoTakePhotoActivityAfterSave( _thisActivity );

		} else if (action == AfterSaveAction.GOTO_VIEW_PHOTO) {
			App.gotoViewPhotoActivityAfterSave( _thisActivity );

		} else if (action == AfterSaveAction.GOTO_EDIT_PDF) {
			App.gotoEditPDFActivityAfterSave( _thisActivity );

		} else if (action == AfterSaveAction.GOTO_CHAT) {
			App.gotoChatActivity( _thisActivity );

		} else if (action == AfterSaveAction.GOTO_UPCOMING_EVENTS) {
			App.gotoUpcomingEventsActivity( _thisActivity );

		} else if (action == AfterSaveAction.LOGOUT) {
			logout();

		} else {
			// Unknown action values are logged and dropped; the action has already been reset to
			// NOTHING above.
			LogUtil.logWarning(
					TAG,
					_hashCode
							+ "performActionAfterSave(): WARNING - Unexpected "
							+ "ActionAfterSave value '"
							+ action
		                    + "' - ignored" );
		}

	}

	/**
	 * Handles COMPLETED broadcasts. Broadcasts from a task started under another session token are
	 * ignored. Successes are dispatched by action, and failures show the intent's error text or
	 * the task's default text.
	 */
	private void handleTaskCompletion( Intent intent ) {
		try {
			boolean taskSucceeded =
					intent
							.getBooleanExtra(
										"com.ixdaren.mobileehr.IntentExtra.TASK_SUCCEEDED",
										false );
			String taskSessionToken =
					intent
							.getStringExtra(
                                    "com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN" );
			LogUtil.logInformation(
					Broadcast,
					TAG,
					_hashCode
							+ "handleTaskCompletion(): Received broadcast with "
							+ "Action="
							+ intent.getAction()
		                    + ", taskSucceeded="
		                    + taskSucceeded
		                    + ", taskSessionToken="
		                    + taskSessionToken );

			final String CURRENT_ACTION =
					intent.getAction();
			if (CURRENT_ACTION == null) {
				throw new MEHRException("Invalid intent action - null");
            }

			final String CURRENT_SESSION_TOKEN =
					App.getSessionToken();
			// A broadcast lacking the SESSION_TOKEN extra leaves taskSessionToken null, so this
			// call throws and the catch shows the error.
			if ( ! taskSessionToken.equals( CURRENT_SESSION_TOKEN ) ) {
				LogUtil.logWarning(
						TAG,
						_hashCode
								+ "handleTaskCompletion(): Warning - taskSessionToken does "
		                                + "not match current session - ignoring broadcast - "
		                                + "taskSessionToken="
		                                + taskSessionToken
		                                + ", currentSessionToken="
		                                + CURRENT_SESSION_TOKEN );

			} else if ( taskSucceeded ) {
				if ( CURRENT_ACTION
						.equals(
		                                "com.ixdaren.mobileehr.intentAction.LOAD_DATA_COMPLETED") ) {
					// A finished load counts as a successful sync. _isTabLoaded is cleared, so the
					// first tab selected afterwards loads directly without a save.
					App.LastSuccessfulSync = new Date();
                    _isTabLoaded = false;
					// An action queued while loading runs in place of the page load; otherwise the
					// page is built on a posted runnable.
					if ( App.ActionAfterSave != AfterSaveAction.NOTHING ) {
						performActionAfterSave();

					} else {
						loadPageInMainLoop();

					}

				} else if ( CURRENT_ACTION
                        .equals(
                                "com.ixdaren.mobileehr.intentAction.CREATE_CLIENT_DOCUMENTS_COMPLETED" ) ) {
					reloadPageInMainLoop();

				} else if ( CURRENT_ACTION.equals( Task.IntentAction.NORMAL_SYNC_COMPLETED )
						|| CURRENT_ACTION.equals( Task.IntentAction.UPLOAD_DATA_COMPLETED )
						|| CURRENT_ACTION.equals( Task.IntentAction.UPLOAD_MLOGS_COMPLETED ) ) {
					// Only the normal sync updates LastSuccessfulSync; the two uploads do not.
					if ( CURRENT_ACTION.equals( Task.IntentAction.NORMAL_SYNC_COMPLETED ) ) {
						App.LastSuccessfulSync = new Date();
					}
					// A submitted intake is now the practice's: its local new-client data is done with.
					if ( CURRENT_ACTION.equals( Task.IntentAction.UPLOAD_DATA_COMPLETED ) ) {
						App.SubmittingNewClientData = false;
						DataLayerHelper.deleteNewClientData();
						// The logout that follows logs her back in with her email and generated
						// password; once in chat, she is asked to write a first message.
						String basicGroup = GroupUtil.getBasicGroupName();
						Answer email = QuestionUtility.getAnswerForQuestionName( "email", null, basicGroup );
						Answer password = QuestionUtility.getAnswerForQuestionName( "password", null, basicGroup );
						// Credentials are saved only when both answers exist and the email text is
						// non-empty; the password text itself is not checked.
						if ( email != null && password != null && !TextUtils.isEmpty( email.getComment() ) ) {
							DataLayerHelper.saveSessionCredentials( App.PracticeName, email.getComment(), password.getComment(), true );
							App.PerformingAutoLoginForNewlySubmittedClient = true;
							App.ShouldPromptClientToSendChat = true;
						}
					}
					// All three completions then run the pending action, such as LOGOUT after a
					// new-client submit or RELOAD_PAGE after the sync started in onResume.
					performActionAfterSave();

				} else {
					LogUtil.logWarning(
							TAG,
							_hashCode
									+ "handleTaskCompletion(): Received unexpected broadcast for "
									+ "action '"
									+ CURRENT_ACTION
									+ "' from "
									+ intent.getComponent()
									+ " - ignoring broadcast." );

				}

			} else {
				// Failure: the task is looked up from the action so its default error text can
				// stand in when the intent carries none.
				Task currentTask = Task.getTaskForAction( CURRENT_ACTION );
				displayTaskError(
						intent,
						currentTask.getDefaultErrorText() );

			}

		} catch (Exception e) {
			String message = "Error - " + e.getMessage();
			LogUtil.logException(
					TAG,
					_hashCode + "handleTaskCompletion(): " + message,
					e );
			displayError(message);

		}

	}

	/**
	 * new Handler() binds to the current thread's Looper. LocalBroadcastManager delivers on the
	 * main thread, so this defers loadPage until the current broadcast dispatch returns.
	 */
	@SuppressWarnings("Convert2MethodRef")
	private void loadPageInMainLoop() {
		LogUtil.logInformation(
				Tab,
				TAG,
				_hashCode + "loadPageInMainLoop()" );
		// Handle this in the main loop to make sure the UI is ready.
		(new Handler())
				.post(
					new Runnable() {
						@Override
						public void run() {
							loadPage();

						}

					});

	}

	@SuppressWarnings("Convert2MethodRef")
	private void reloadPageInMainLoop() {
		LogUtil.logInformation(
				Tab,
				TAG,
				_hashCode + "reloadPageInMainLoop()" );
		// Handle this in the main loop to make sure the UI is ready.
		(new Handler())
				.post(
					new Runnable() {
						@Override
						public void run() {
							reloadPage();

						}

					});

	}

	/**
	 * Prefers the ERROR_TEXT extra from the task and falls back to the given default when it is
	 * absent.
	 */
	private void displayTaskError( Intent intent, String defaultErrorMessage ) {
		String message =
				intent
						.getStringExtra(
									"com.ixdaren.mobileehr.IntentExtra.ERROR_TEXT" );
		if ( message == null ) {
			message = defaultErrorMessage;

		}
		displayError(message);

	}

	/**
	 * Hides the next-step button only while it has no text, stops the progress view, and shows the
	 * shared error popup.
	 */
	private void displayError( String message ) {
		LogUtil.logInformation(
				TAG,
				_hashCode + "displayError(): " + message );

		Button nextStepButton = findViewById( R.id.main_next_step_button );
		if ( TextUtils.isEmpty( nextStepButton.getText() ) ) {
			nextStepButton.setVisibility(View.GONE );

		}

		_progressAnimator.showProgress(false );
		PopupManager.initializeErrorPopup( message );
		PopupManager.show( _thisActivity );

	}

	/**
	 * Builds the page after LOAD_DATA. Unlike reloadPage, it always resets CurrentSection to the
	 * first section, then rebuilds the tabs and selects the saved or first tab. After that it
	 * handles at most one post-login action or the notification prompt.
	 */
	private void loadPage() {
		try {
			LogUtil.logInformation(
					Tab,
					TAG,
					_hashCode + "loadPage()" );

			App.loadPracticePrefs();
			ChatUtil.chatSyncNeeded();
			// Rebuilds the toolbar menu, so the calendar and chat items reflect the data just
			// loaded.
			invalidateOptionsMenu(); // This calls onCreateOptionsMenu().
			configureTabNames();
			// configureTabNames always stores a "Client Info" list, so firstKey() finds an entry.
			App.CurrentSection = _tabsAndButtons.firstKey();
			createTabsForCurrentSection();
			selectCurrentOrFirstTab();
			// Post-login actions wait until no task is loading or syncing. Each one is consumed,
			// reset to NOTHING, even when its chat or existing-client check then blocks the
			// navigation.
			if ( ! App.isLoadingOrSyncing() ) {
				LogUtil.logInformation(
						Tab,
						TAG,
						_hashCode + "loadPage(): hiding progress view" );
				_progressAnimator.showProgress(false);

				if ( App.ActionAfterLogin == AfterLoginAction.GOTO_CHAT_ACTIVITY ) {
					App.ActionAfterLogin = AfterLoginAction.NOTHING;
					if ( App.isChatEnabled() ) {
						App.gotoChatActivity( _thisActivity );

					}

				} else if ( App.ActionAfterLogin == AfterLoginAction.GOTO_UPCOMING_EVENTS_ACTIVITY ) {
					App.ActionAfterLogin = AfterLoginAction.NOTHING;
					if ( App.isExistingClient() ) {
						App.gotoUpcomingEventsActivity(_thisActivity );

					}

				} else if ( App.ActionAfterLogin == AfterLoginAction.GOTO_SELF_BOOKING_CALENDAR_ACTIVITY ) {
					App.ActionAfterLogin = AfterLoginAction.NOTHING;
					if ( App.isExistingClient() ) {
						App.gotoSelfBookingCalendarActivity(_thisActivity );

					}

				} else if ( shouldAskAboutNotifications() ) {
					askUserToAllowNotifications();

				}

			}

		} catch (Exception e) {
			LogUtil.logException(
					TAG,
					_hashCode + "loadPage(): Error - " + e.getMessage(),
					e );

		}

	}

	private Boolean shouldAskAboutNotifications() {
		// Don't ask about notifications if:  1) The device OS is older than Android 13 (a.k.a.
		//	TIRAMISU, SDK 33), 2) we are already able to send notifications, 3) this is a new client
		//	that has only entered their initial info, or 4) they have told us not to ask again.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
			return false;
		}
		NotificationManager notificationManager =
				(NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		if ( notificationManager == null ) {
			LogUtil.logError(
					TAG,
					"shouldAskAboutNotifications(): Error getting NotificationManager instance "
							+ "from system - unable to send notification to user" );
			return false;
		}

		if ( notificationManager.areNotificationsEnabled() ) {
			return false;
		}

		if ( App.isNewClient() ) {
			return false;
		}

		// The flag written by askUserToAllowNotifications stops later prompts; a missing
		// ClientInfo does not block the prompt.
		ClientInfo clientInfo = DataLayerHelper.getClientInfo( _realm );
		if ( clientInfo != null &&
				clientInfo.dontAskToAllowNotifications() ) {
			if ( App.LogToConsole ) {
				Log.d(
						TAG,
						"shouldAskAboutNotifications(): clientInfo.dontAskToAllowNotifications() "
								+ "== true, so returning false." );
			}
			return false;
		}

		return true;

	}

	private void askUserToAllowNotifications() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			if ( App.LogToConsole ) {
				Log.d(
						TAG,
						"askUserToAllowNotifications(): Calling requestNotificationPermissionLauncher.launch() "
								+ "to ask system to ask user to allow this app to send notifications." );
			}
			// launch() returns immediately and the answer arrives in the launcher's callback,
			// which only logs it; the flag below is saved whatever the user chooses.
			_requestNotificationPermissionLauncher.launch( Manifest.permission.POST_NOTIFICATIONS );

			// Remember that the user has already been asked.
			DataLayerHelper.saveDontAskToAllowNotificationsInRealm( true );

		}

	}

	/**
	 * Rebuilds the tabs while keeping the current section and tab. _reloadingPage lets
	 * onTabReselected reload the tab that selectCurrentOrFirstTab reselects, even though a tab is
	 * already loaded.
	 */
	private void reloadPage() {
		try {
			LogUtil.logInformation(
					Tab,
					TAG,
					_hashCode + "reloadPage()" );

			_reloadingPage = true;
			App.loadPracticePrefs();
			invalidateOptionsMenu(); // This calls onCreateOptionsMenu().
			configureTabNames();
			// Keeps the section already shown and falls back to the first section only when none
			// is set.
			if ( App.CurrentSection == null ) {
				App.CurrentSection = _tabsAndButtons.firstKey();

			}
			createTabsForCurrentSection();
			selectCurrentOrFirstTab();
			ChatUtil.chatSyncNeeded();

		} catch (Exception e) {
			LogUtil.logException(
					TAG,
					_hashCode + "reloadPage(): Error - " + e.getMessage(),
					e );

		}

	}

	/**
	 * Reselects App.CurrentTabName after a tab switch was abandoned; if that selection fires
	 * onTabSelected, the flag makes the handler skip the save and clear the flag.
	 */
	private void cancelTabSwitch() {
		try {
			LogUtil.logInformation(
					Tab,
					TAG,
					_hashCode + "cancelTabSwitch()" );

			_isCancellingTabSwitch = true;
			selectCurrentOrFirstTab();

		} catch (Exception e) {
			LogUtil.logException(
					TAG,
					_hashCode + "cancelTabSwitch(): Error - " + e.getMessage(),
					e );

		}

	}

	/**
	 * Chooses tabs in this order: lactation type, doula type, then client status. Male, child, or
	 * obstetric features turned off give male tabs. Female with at least one "Prenatal" answer
	 * group gives pregnant tabs, female without any gives female tabs, and any other status gives
	 * pregnant tabs.
	 */
	private void configureTabNames() {
		if ( App.CurrentClient.getClientType() == MWClientType.MWClientTypeLactation ) {
			configureLactationTabsNames();

		} else if ( App.CurrentClient.getClientType() == MWClientType.MWClientTypeDoula ) {
			configureDoulaTabsNames();

		} else {
			MWClientStatus clientStatus = DataLayerHelper.getClientStatus();
			if ( clientStatus == MWClientStatus.MWClientStatusMale ||
					clientStatus == MWClientStatus.MWClientStatusChild ||
					! App.IncludeObstetricFeatures  ) {
				configureMaleTabsNames();

			} else if ( clientStatus == MWClientStatus.MWClientStatusFemale ) {
				List<AnswerGroup> itemsList =
						QuestionUtility
								.getAnswerGroups(
										"Prenatal",
										null );
				if (itemsList != null &&
						itemsList.size() > 0 ) {
					configureFemalePregnantTabsNames();

				} else {
					configureFemaleTabsNames();

				}

			} else {
				configureFemalePregnantTabsNames();

			}

		}

	}

	private void configureLactationTabsNames() {
		List<String> buttons = new ArrayList<>();
		buttons.add("Mom");
		buttons.add("Health");

		// One tab per baby, lettered by adding 64 to the 1-based index. With fetusCount 2 the tabs
		// are Mom, Health, Baby A, Baby B, Documents, Summary; with 0, no baby tabs are added.
		int fetusCount = DataLayerHelper.getFetusCount();
		// One tab per baby:  "Baby A", "Baby B", ...
		for ( int i = 1; i <= fetusCount; i++ ) {
			buttons.add( String.format("Baby %c", (char) (i + 64)) );

		}

		buttons.add("Documents");

		buttons.add("Summary");

		populateTabs("Client Info", buttons);

	}

	/**
	 * The Past Pregnancies and Health tabs are dropped when the matching App hide settings are on.
	 */
	private void configureDoulaTabsNames() {
		List<String> buttons = new ArrayList<>();
		buttons.add("Basic");
		buttons.add("Pregnancy");

		if ( ! App.HidePastPregnanciesTab ) {
			buttons.add("Past Pregnancies");

		}

		if ( ! App.HideHealthTab ) {
			buttons.add("Health");

		}

		buttons.add("Documents");

		buttons.add("Summary");

		populateTabs("Client Info", buttons);

	}

	private void configureMaleTabsNames() {
		List<String> buttons = new ArrayList<>();
		buttons.add("Basic");
		buttons.add("Health");
		buttons.add("Documents");
		buttons.add("Summary");

		populateTabs("Client Info", buttons);

	}

	private void configureFemaleTabsNames() {
		List<String> buttons = new ArrayList<>();
		buttons.add("Basic");
		// One practice ID drops the Pregnancy tab; every other practice gets it.
		if ( ! App.isPractice( PracticeIDs.WOMENSWELLNESS ) ) {
			buttons.add("Pregnancy");

		}
		buttons.add("Past Pregnancies");
		buttons.add("Health");
		buttons.add("Documents");
		buttons.add("Summary");

		populateTabs("Client Info", buttons);

	}

	private void configureFemalePregnantTabsNames() {
		List<String> buttons = new ArrayList<>();
		buttons.add("Basic");
		buttons.add("Pregnancy");
		buttons.add("Past Pregnancies");
		buttons.add("Health");
		buttons.add("Documents");
		buttons.add("Summary");

		populateTabs("Client Info", buttons);

	}

	/**
	 * put() replaces any earlier list for the section, so each configure call fully redefines that
	 * section's tabs.
	 */
	private void populateTabs(
			String sectionName,
			List<String> buttonNames ) {
		_tabsAndButtons.put( sectionName, buttonNames );

	}

	/**
	 * Rebuilds the tab bar for App.CurrentSection. Tabs and listeners are cleared first, so
	 * repeated loads leave exactly one selection listener.
	 */
	private void createTabsForCurrentSection() {
		LogUtil.logInformation(
				Tab,
				TAG,
				_hashCode + "createTabsForCurrentSection()" );
		TabLayout tabLayout = findViewById( R.id.main_tabs );
		tabLayout.removeAllTabs();
		tabLayout.clearOnTabSelectedListeners();
		List<String> tabNamesForCurrentSection =
				_tabsAndButtons
						.get( App.CurrentSection );
		// A section with no stored tab list aborts the rebuild with an exception.
		if ( tabNamesForCurrentSection == null ) {
			throw new MEHRException("No tabs exist for section=" + App.CurrentSection );
		}
		for ( String tabName : tabNamesForCurrentSection ) {
			tabLayout
					.addTab(
							tabLayout
									.newTab()
									.setText(tabName) );

		}
		// The listener is attached after the tabs are added. TabLayout selects the first tab it
		// adds while this listener is not yet present, so selecting that tab again later arrives
		// as onTabReselected.
		tabLayout
				.addOnTabSelectedListener(
						new TabLayout.OnTabSelectedListener() {
							@Override
							public void onTabSelected(TabLayout.Tab tab) {
								try {
									LogUtil.logMemory(
											TAG,
											_hashCode + "onTabSelected()" );
									String tabName =
											tab.getText() == null
                                                    ? null :
											        tab.getText().toString();
									LogUtil.logInformation(
											TAG,
											_hashCode
													+ "onTabSelected(): tab '"
													+ tabName
													+ "' selected" );
									// Once a tab is loaded, a switch first saves the current tab
									// with LOAD_TAB queued, and performActionAfterSave then loads
									// the new one. Before any tab is loaded, the tab loads at
									// once.
									if ( _isTabLoaded ) {
										if ( _isCancellingTabSwitch ) {
											// Reset the flag until the next user-initiated tab switch.
											_isCancellingTabSwitch = false;

										} else {
											App.TabToLoad = tabName;
											App.ActionAfterSave =
													AfterSaveAction.LOAD_TAB;
											save();

										}

									} else {
										loadTab(tabName);

									}

								} catch (Exception e) {
								    LogUtil.logException(
								            TAG,
									        _hashCode
													+ "onTabSelected(): ERROR - "
													+ e.getMessage(),
											e );

								}

							}

							@Override
							public void onTabUnselected(TabLayout.Tab tab) {
								LogUtil.logInformation(
										TAG,
										_hashCode
												+ "onTabUnselected(): tab '"
												+ tab.getText()
		                                        + "' unselected" );

							}

							@Override
							public void onTabReselected(TabLayout.Tab tab) {
								try {
								    String tabName =
								            tab.getText() == null ? null : tab.getText().toString();
									LogUtil.logInformation(
												TAG,
												_hashCode
														+ "onTabReselected(): tab '"
														+ tabName
														+ "' reselected" );
									// A tab without text cannot be loaded, so only an error is
									// logged.
									if ( tabName == null ) {
										LogUtil.logError(
												TAG,
												_hashCode
														+ "onTabReselected(): Error - tab name "
														+ "is null for tab "
														+ tab.getPosition() );

									} else if ( TextUtils.isEmpty( App.CurrentTabName ) ||
											_reloadingPage ||
											! _isTabLoaded ) {
										loadTab(tabName);
										_reloadingPage = false;
                                    }

								} catch (Exception e) {
									LogUtil.logException(
											TAG,
											_hashCode
													+ "onTabReselected(): ERROR - "
													+ e.getMessage(),
											e );
								}
							}

						});

	}

	/**
	 * Delegates to the tab fragment. Without one, it reports an error unless finishing or logging
	 * out, then runs the pending action directly so a queued LOGOUT or navigation still happens.
	 */
	public void save() {
		LogUtil.logInformation(
				Save,
				TAG,
				_hashCode + "save()" );
		TabFragmentBase tabFragmentBase =
				(TabFragmentBase)
						getSupportFragmentManager()
								.findFragmentByTag(TAB_FRAGMENT_TAG );
		if ( tabFragmentBase == null ) {
			if ( ! isFinishing() &&
					App.ActionAfterSave != AfterSaveAction.LOGOUT ) {
				handleError( "Internal error - tab fragment missing",
						null,
						TAG,
						"save()" );

			}
			performActionAfterSave();

		} else {
			tabFragmentBase.save();

		}

	}

	/**
	 * Selects the tab whose text equals App.CurrentTabName, else tab 0. For example, with tabs
	 * Basic, Health, Documents and CurrentTabName "Health", index 1 is selected; a name absent
	 * from this list, such as "Pregnancy" for a male client, falls back to Basic.
	 */
	private void selectCurrentOrFirstTab() {
		LogUtil.logInformation(
				Tab,
				TAG,
				_hashCode + "selectCurrentOrFirstTab()" );
		TabLayout tabLayout = findViewById( R.id.main_tabs );
		for ( int i = 0; i < tabLayout.getTabCount(); i++ ) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if ( tab != null ) {
				CharSequence tabText = tab.getText();
				if ( tabText != null &&
						tabText
								.toString()
								.equals( App.CurrentTabName ) ) {
					LogUtil.logInformation(
							TAG,
							_hashCode
									+ "selectCurrentOrFirstTab(): "
									+ "CurrentTabName='"
									+ App.CurrentTabName
									+ "' - auto-selecting tab." );
					tab.select();
					return;

				}

			}

		}
		TabLayout.Tab firstTab = tabLayout.getTabAt(0);
		if ( firstTab == null ) {
			LogUtil.logError(
					TAG,
					_hashCode + "selectCurrentOrFirstTab(): Error - TabLayout contains no tabs" );
			return;

		}
		firstTab.select();

	}

	/**
	 * Replaces the single tagged fragment in one transaction. "Documents" gets a
	 * DocumentsTabFragment and any other name a ChartTabFragment, both built from the current
	 * section and tab name.
	 */
	private void loadTab( String tabName ) {
		LogUtil.logInformation(
				Tab,
				TAG,
				_hashCode + "loadTab(): tabName = '" + tabName + "'" );
		if ( tabName == null ) {
			LogUtil.logError(
					TAG,
					_hashCode + "loadTab(): Error - unlabeled tab selected - action ignored" );
			return;

		}

		// PreviousTabName keeps the former tab so the scroll check below can tell a reload of the
		// same tab from a switch.
		App.PreviousTabName = App.CurrentTabName;
		App.CurrentTabName = tabName;

		FragmentManager supportFragmentManager =
				getSupportFragmentManager();
		TabFragmentBase newTabFragment =
				tabName.equals( "Documents" ) ?
						DocumentsTabFragment.newInstance(
								App.CurrentSection,
								App.CurrentTabName )
						:
						ChartTabFragment.newInstance(
								App.CurrentSection,
								App.CurrentTabName );

		FragmentTransaction fragmentTransaction =
				supportFragmentManager.beginTransaction();

		TabFragmentBase oldTabFragment =
				(TabFragmentBase)
						supportFragmentManager
								.findFragmentByTag( TAB_FRAGMENT_TAG );
		if ( oldTabFragment != null ) {
			fragmentTransaction.remove( oldTabFragment );
		}
		if ( App.LogToConsole ) {
			Log.d(
					TAG,
					_hashCode + "loadTab(): adding tab fragment to main_content" );
		}
		fragmentTransaction
				.add(
					R.id.main_content,
					newTabFragment,
					TAB_FRAGMENT_TAG );
		// commit() is asynchronous, so the new fragment is attached on a later pass of the main
		// loop.
		fragmentTransaction.commit();

		// Only scroll to the top when a different tab is loaded.
		if ( ! App.CurrentTabName.equals( App.PreviousTabName ) ) {
			scrollToTop();

		}
		// Ends any progress display, marks a tab as loaded so later switches save first, and
		// releases the Submit guard.
		hideProgressView();
		_isTabLoaded = true;
		_handlingSubmit = false;
	}

	/**
	 * Posts the scroll with a 20 ms delay, so it runs after the pending fragment transaction
	 * instead of within the current call.
	 */
	private void scrollToTop() {
		final long DELAY_MILLISECONDS = 20;
		(new Handler()).postDelayed(
				() -> {
                    try {
                        NestedScrollView scrollView = findViewById(R.id.main_scrollview);

                        scrollView.scrollTo(
                                0,
                                0 );
                        if (App.LogToConsole) {
                            Log.d(
		                            TAG,
		                            _hashCode
				                            + "scrollToTop(): "
		                                    + "scrollView.isFillViewPort()="
		                                    + scrollView.isFillViewport() );
                        }

                    } catch (Exception e) {
                        LogUtil.logException(
		                        TAG,
		                        _hashCode
		                                + "scrollToTop(): ERROR - "
		                                + e.getMessage(),
		                        e );
                    }
                },
		        DELAY_MILLISECONDS );

	}

	/**
	 * The button's text decides what happens: Next Step selects the next tab, and Submit runs the
	 * name and document checks before the confirmation popups.
	 */
	private void nextStepPressed() {
		try {
			LogUtil.logInformation(
					Tab,
					TAG,
					_hashCode + "nextStepPressed()" );

			Button nextStepButton =
					findViewById( R.id.main_next_step_button );
			String nextStepText =
					nextStepButton.getText().toString();
			LogUtil.logInformation(
					TAG,
					_hashCode + "nextStepPressed(): User pressed '" + nextStepText + "'" );
			if ( nextStepText
					.equals( getString( R.string.Next_Step ) ) ) {
				gotoNextTab();

			} else if ( nextStepText
					.equals( getString( R.string.Submit ) ) ) {
				// A second Submit while one is being handled is ignored until the guard is
				// cleared.
				if ( _handlingSubmit ) {
					LogUtil.logInformation(
							TAG,
							_hashCode
									+ "nextStepPressed(): Submit pressed again while already "
									+ "handling a Submit press - ignored" );
					return;

				}
				_handlingSubmit = true;

				// A missing client name stops the submit with a popup and clears the guard so the
				// user can try again.
				if ( DataLayerHelper.isMissingClientName() ) {
					PopupManager
							.initialize(
		                            "Missing Client Name",
		                            "Please enter at least your first or last name in the 1st tab"
				                            + " before submitting.",
		                            null,
		                            getString( R.string.OK ) );
					PopupManager.show( _thisActivity );
					_handlingSubmit = false;
					return;

				}

                int numberOfUnsignedDocuments = DocumentUtil.numberOfUnsignedDocuments();

				// Goes straight to confirmation when the unsigned count is zero or below,
				// excluding -1, or for two listed practice IDs. For example, a count of 0 confirms
				// at once, while 2 or -1 shows the unsigned-documents warning first.
				if ( ( numberOfUnsignedDocuments <= 0 &&
                        numberOfUnsignedDocuments != -1 ) ||
						App.isPractice(PracticeIDs.ASHLEYBENZ ) ||
						App.isPractice(PracticeIDs.LACTATIONCARECENTER ) ) {
					confirmSubmit();

				} else {
					_popupConfirmSubmit =
							Popup.newInstance(
									getString( R.string.Unsigned_Documents ),
									getString( R.string.SummaryPopup_UnsignedForms ),
									getString( R.string.OK ),
									getString( R.string.Submit_Anyway ) );
					// A positive response continues to confirmSubmit; any other response clears
					// the guard.
					_popupConfirmSubmit
							.addOnDismissListener(
								new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										LogUtil.logInformation(
												TAG,
												_hashCode
														+ "onDismiss(): User chose "
														+ _popupConfirmSubmit
																.getResponseString() );
										if ( _popupConfirmSubmit.isResponsePositive() ) {
											confirmSubmit();

										} else {
											_handlingSubmit = false;

										}

									}

								});
					LogUtil.logInformation(
							TAG,
							_hashCode
									+ "nextStepPressed(): Displaying popup, title='"
		                                    + _popupConfirmSubmit.getTitle()
		                                    + "', message='"
		                                    + _popupConfirmSubmit.getMessage()
		                                    + "'" );
					_popupConfirmSubmit
							.show(
									_thisActivity.getSupportFragmentManager(),
				                    CONFIRM_SUBMIT_POPUP_TAG );

				}

			}

		} catch (Exception e) {
			handleError(
					"Error handling Next Step button press",
                    e,
                    TAG,
                    "nextStepPressed()");

		}

	}

	/**
	 * Shows the final confirmation popup in the same field and under the same fragment tag; a
	 * positive answer submits and any other answer clears the guard.
	 */
	private void confirmSubmit() {
		_popupConfirmSubmit =
				Popup.newInstance(
						getString( R.string.Are_you_finished ),
						getString( R.string.SummaryPopup_ConfirmSubmit ),
						getString( R.string.Cancel ),
						getString( R.string.Submit ) );
		_popupConfirmSubmit
				.addOnDismissListener(
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								LogUtil.logInformation(
										TAG,
										_hashCode
												+ "onDismiss(): User chose "
												+ _popupConfirmSubmit
		                                                .getResponseString() );
								if ( _popupConfirmSubmit.isResponsePositive() ) {
									submit();

								} else {
									_handlingSubmit = false;

								}

							}

						});
		LogUtil.logInformation(
				TAG,
				_hashCode
						+ "confirmSubmit(): Displaying popup, title='"
		                        + _popupConfirmSubmit.getTitle()
		                        + "', message='"
		                        + _popupConfirmSubmit.getMessage()
		                        + "'" );
		_popupConfirmSubmit
				.show(
						getSupportFragmentManager(),
						CONFIRM_SUBMIT_POPUP_TAG );

	}

	/**
	 * For a new client, queues the client and its answer group as inserts, marks the tab dirty and
	 * queues LOGOUT. SubmittingNewClientData stays true until UPLOAD_DATA_COMPLETED clears it in
	 * handleTaskCompletion.
	 */
	private void submit() {
		if ( App.isNewClient() ) {
			ManagedObjectContext.addInsertedObject( App.CurrentClient );
			ManagedObjectContext
					.insertAnswerGroup(
							App.CurrentClient.userObj );
            setDirtyState(true );
			App.SubmittingNewClientData = true;
			App.ActionAfterSave = AfterSaveAction.LOGOUT;

		} else {
			LogUtil.logWarning(
					TAG,
					_hashCode +
							"submit(): WARNING - Submit pressed when user not in 'new client' mode.  "
							+ "This shouldn't be possible." );

		}
		save();
		// The guard is released as soon as save() returns, not when any upload finishes.
		_handlingSubmit = false;

	}

	/**
	 * Selecting the next index fires onTabSelected, which saves and then loads that tab. For
	 * example, with tab 2 selected, tab 3 is selected; on the last tab getTabAt returns null and
	 * nothing happens.
	 */
	private void gotoNextTab() {
		TabLayout tabLayout = findViewById( R.id.main_tabs );

		int tabIndex = tabLayout.getSelectedTabPosition();
		// A negative position means no tab is selected, which is reported as an exception.
		if ( tabIndex < 0 ) {
			throw new MEHRException("No tab selected in tab bar - App.CurrentTabName="
					+ App.CurrentTabName );

		}
		tabIndex++;
		TabLayout.Tab tab = tabLayout.getTabAt( tabIndex );
		if ( tab != null ) {
			tab.select();

		}

	}

	/**
	 * Returns false and reports an error when no tab fragment is attached; logout treats that
	 * result as unsaved work.
	 */
	private boolean getDirtyState() {
		LogUtil.logInformation(
				Save,
				TAG,
				_hashCode + "getDirtyState()" );
		TabFragmentBase tabFragmentBase =
				(TabFragmentBase)
						getSupportFragmentManager()
								.findFragmentByTag(TAB_FRAGMENT_TAG );
		if ( tabFragmentBase == null ) {
			handleError("Internal error - tab fragment missing",
					null,
					TAG,
					"getDirtyState()");
			return false;

		} else {
			return tabFragmentBase.getDirtyState();

		}

	}

	/**
	 * Reports an error when no tab fragment is attached, so the dirty flag is not recorded.
	 */
	private void setDirtyState( boolean isDirty ) {
		LogUtil.logInformation(
				TAG,
				_hashCode + "setDirtyState(): isDirty=" + isDirty );
		TabFragmentBase tabFragmentBase =
				(TabFragmentBase)
						getSupportFragmentManager()
								.findFragmentByTag(TAB_FRAGMENT_TAG );
		if ( tabFragmentBase == null ) {
			handleError("Internal error - tab fragment missing",
					null,
					TAG,
					"setDirtyState()");

		} else {
			tabFragmentBase.setDirtyState(isDirty );

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if ( App.LogToConsole ) {
			Log.d(
					TAG,
					_hashCode + "onBackPressed()" );

		}

	}

	/**
	 * Keeps the progress title for onResume, saves the tab locally, and discards transactions when
	 * logging out. Then it removes the receiver and tab listeners added in onResume and
	 * createTabsForCurrentSection.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			LogUtil.logInformation(
					Activity,
					TAG,
					_hashCode + "onPause()" );

			// Stores the visible title only while a task is running, since onResume reuses it only
			// in that case.
			if ( App.isLoadingOrSyncing() ) {
				App.LastProgressTitle = _progressAnimator.getProgressTitle();

			}

			saveLocally();

			if ( App.LoggingOut ) {
				// Discard pending transactions when logging out.
				ManagedObjectContext.clearTransactionObjects();

			}

			unregisterBroadcastReceivers();
			removeTabLayoutListeners();

		} catch (Exception e) {
			LogUtil.logException(
					TAG,
					_hashCode + "onPause(): Error - " + e.getMessage(),
					e );

		}

	}

	private void saveLocally() {
		LogUtil.logInformation(
				Save,
				TAG,
				_hashCode + "saveLocally()" );

		// Only an existing client has the current tab name saved.
		if ( App.isExistingClient() ) {
			DataLayerHelper.saveCurrentTabName();

		}

		TabFragmentBase tabFragmentBase =
				(TabFragmentBase)
						getSupportFragmentManager()
								.findFragmentByTag(TAB_FRAGMENT_TAG );
		// A missing fragment is expected while finishing, logging out or loading, and is only
		// logged; in any other case it is reported as an error.
		if ( tabFragmentBase == null ) {
			if ( isFinishing() ||
					App.LoggingOut ||
					App.isLoadingOrSyncing() ) {
				LogUtil.logInformation(
						Tab,
						TAG,
						_hashCode
								+ "saveLocally(): tab fragment missing, isFinishing()="
		                                + isFinishing()
		                                + ", App.LoggingOut="
		                                + App.LoggingOut
		                                + ", App.isLoadingOrSyncing()="
		                                + App.isLoadingOrSyncing() );

			} else {
				handleError("Internal error - tab fragment missing",
						null,
						TAG,
						_hashCode + "saveLocally()");

            }

		} else {
			tabFragmentBase.saveLocally();

		}

	}

	private void unregisterBroadcastReceivers() {
		LogUtil.logInformation(
				Broadcast,
				TAG,
				_hashCode + "unregisterBroadcastReceivers()" );
		LocalBroadcastManager
				.getInstance( this )
				.unregisterReceiver( _broadcastReceiver );
		// Cleared so the next onResume registers a fresh receiver.
		_broadcastReceiver = null;

	}

	private void removeTabLayoutListeners() {
		LogUtil.logInformation(
				Tab,
				TAG,
				_hashCode + "removeTabLayoutListeners()" );
		((TabLayout)
				findViewById( R.id.main_tabs ))
				.clearOnTabSelectedListeners();

	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.logInformation(
				Activity,
				TAG,
				_hashCode + "onStop(): isFinishing()=" + isFinishing() );
	}

	/**
	 * Clears the chat icon's badge listener and closes the Realm opened in onCreate; either may be
	 * null if onCreate failed early.
	 */
	@Override
	protected void onDestroy() {
		try {
			LogUtil.logInformation(
					Activity,
					TAG,
					_hashCode + "onDestroy(): isFinishing()=" + isFinishing() );

			super.onDestroy();

			if ( _chatIcon != null ) {
				_chatIcon.clearBadgeChangeListener();

			}
			if ( _realm != null ) {
				_realm.close();

			}

		} catch (Exception e) {
			LogUtil.logException(
					TAG,
					_hashCode + "onDestroy(): ERROR - " + e.getMessage(),
					e );

		}

	}

	@Override
	public void onDetachedFromWindow() {
		try {
			LogUtil.logInformation(
					Activity,
					TAG,
					_hashCode + "onDetachedFromWindow()" );

			super.onDetachedFromWindow();

			LeakUtil.clearViewsInInputMethodManagerOfContext( this );

		} catch ( Exception e ) {
			LogUtil.logException(
					TAG,
					_hashCode + "onDetachedFromWindow(): ERROR - " + e.getMessage(),
					e );

		}

	}

	/**
	 * Appends the exception's class and message on a new line when one is given, logs the result,
	 * shows it in the error popup and submits an UPLOAD_MLOGS task. For example, "Error handling
	 * Next Step button press" with a NullPointerException shows that text followed by the
	 * exception line.
	 */
	@Override
	public void handleError(
			String	displayMessage,
			Exception ex,
			String	logTag,
			String	methodName ) {
		String completeMessage =
				displayMessage
						+ (	ex != null
								? "\n" + ex.getClass().getSimpleName() + ": " + ex.getMessage()
								: "" );
		if ( ex == null ) {
			LogUtil.logError(
					logTag,
					_hashCode + methodName + ": " + completeMessage );

		} else {
			LogUtil.logException(
					logTag,
					_hashCode + methodName + ": " + completeMessage,
					ex );
		}
		displayError(completeMessage);
		BackgroundTaskRunner.submitTask( Task.Name.UPLOAD_MLOGS );

		if ( isFinishing() ||
				App.ActionAfterSave == AfterSaveAction.LOGOUT ||
				App.LoggingOut ) {
			// Let the pending after-save action (such as logout) continue.
			Broadcaster.sendPerformActionAfterSaveBroadcast();

		}

	}

	@Override
	public void showWarning(String warningMessage ) {
		// Warnings use the same popup as errors.
		displayError(warningMessage);

	}

	@Override
	public void clearError() {
	}

	@Override
	public void showProgressView(String progressTitle ) {
		LogUtil.logInformation(
				Tab,
				TAG,
				_hashCode
						+ "showProgressView(): progressTitle="
						+ progressTitle );
		_progressAnimator.showProgress( true, progressTitle );
	}

	@Override
	public void hideProgressView() {
		LogUtil.logInformation(
				Tab,
				TAG,
				_hashCode + "hideProgressView()" );
		_progressAnimator.showProgress( false );
	}

	@Override
	public void resetProgress(String progressTitle ) {
		LogUtil.logInformation(
				Tab,
				TAG,
				_hashCode
						+ "resetProgress(): progressTitle="
						+ progressTitle );
		_progressAnimator.resetProgress( progressTitle );
	}

	/**
	 * An unsubmitted new client is asked to keep or erase the data first: the negative answer,
	 * Erase, deletes it, and either answer then goes to login. Every other user goes to login at
	 * once.
	 */
	@Override
	public void logout() {
		LogUtil.logInformation(
				TAG,
				_hashCode + "logout()" );

		if ( App.isUnsubmittedNewClient() ) {
			// Progress is hidden so the popup is not covered by the progress view.
			hideProgressView();
			LogUtil.logInformation(
					TAG,
					_hashCode + "logout()"
							+ ": Displaying Keep or Erase popup." );
			_popupKeepNewClientData =
					Popup.newInstance(
						getString( R.string.KeepOrErasePopup_title ),
						getString( R.string.KeepNewClientDataPopup ),
						getString( R.string.ERASE ),
						getString( R.string.KEEP ) );
			_popupKeepNewClientData
				.addOnDismissListener(
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							try {
								LogUtil.logInformation(
										TAG,
										_hashCode
												+ "onDismiss(): User chose "
												+ _popupKeepNewClientData
		                                                .getResponseString() );
								if ( _popupKeepNewClientData.isResponseNegative() ) {
									// Erase
									DataLayerHelper.deleteNewClientData();

								}
								gotoLoginActivity();

							} catch (Exception e) {
								LogUtil.logException(
										TAG,
										_hashCode
												+ "onDismiss(): Error handling "
												+ "logout dialog response - "
		                                        + e.getMessage(),
                                        e );

							}

						}

					});
			_popupKeepNewClientData
					.show(
							getSupportFragmentManager(),
							"KeepNewClientDataPopup DialogFragment" );

		} else {
			gotoLoginActivity();

		}

	}

}
