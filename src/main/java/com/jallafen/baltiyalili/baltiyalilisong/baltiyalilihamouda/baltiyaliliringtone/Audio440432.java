package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio440432 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Held statically, so all instances share one helper; in this class only isParentReachable
     * consults it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Position of this class's name in the activity_000_classes array, found once in onCreate. It
     * stays -1 when no entry matches, and is still passed to AppInfo.getName when share text falls
     * back to the app name.
     */
    int activityIndex = -1;
    /**
     * Set-as action code of a request that is waiting on a permission step, or -1 when nothing is
     * pending. Dialog cancels, permission results and a refused write-settings result reset it to
     * -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest. onRequestPermissionsResult reads the index
     * from here rather than from the result, so it must be stored before any permission request is
     * issued.
     */
    private int pendingTrackIndex = -1;
    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager.
     * onStart registers a receiver only when its field is null, and onStop unregisters it and
     * clears the field, so a repeated onStart never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist the list shows. It is replaced wholesale when the service already holds a
     * matching instance, or when a load or expand broadcast arrives, so code must not keep its own
     * reference to it across those events.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected. It is null until then and again after
     * onDestroy, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat messages replaces the
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * These views are looked up lazily on first use. onStop clears trackTitleView and seekBar, and
     * playTrack clears trackTitleView, so the next access searches the layout again.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * ARGB tint for active controls, white at alpha 0xdf. applyColors may replace it with a theme
     * or swatch color.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Tint for controls in their off state. applyColors sets it to accentColor, or to the toolbar
     * theme blended with accentColor when that theme resolves.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it
     * survives in instance state. Several paths compare it with the no_track string before
     * overwriting the title.
     */
    private String statusText;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested records that
     * bindService was already called. onStart and playTrack check these flags to avoid binding
     * playerConnection twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * All of these start true. onCreateTrackMenu and onContextItemSelected check the first four,
     * and showShareAction decides whether the share action is kept in the action bar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility phase for the blinking time label. The blink task shows the label when this is
     * true and hides it when false, then flips the value.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posting to it moves metadata callbacks back
     * onto the UI thread before they touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Cache service reference and bind state for cacheConnection. cacheBound also receives
     * bindService's return value in onStart, so it can be true before the connection arrives.
     */
    private AudioCacheService cacheService;
    private CacheManager cacheManager;
    private boolean cacheBound;
    /**
     * The running cache reconciliation task, kept in a field so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation read in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * True when Playlist.isSavedPlaylist reports a saved copy. It makes onCreate load the playlist
     * instead of building it from resources, and it drives the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Track index taken from the AutoPlayTrack intent extra, or -1. Whichever of
     * onServiceConnected or refreshList first finds both a playlist and the service consumes it
     * and resets it to -1, so it acts at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * The pending metadata fetch. The progress dialog's cancel listener and onDestroy cancel it
     * through this field.
     */
    MetadataTask infoTask;
    /**
     * URL of the last stream whose metadata fetch failed, written from the fetch's error callback;
     * volatile makes that write visible to the UI thread. A stream with this same URL skips
     * fetching and shows its info without metadata.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up. It is saved and restored with instance state, and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is set before showDialog(GET_TRACK_INFO_DIALOG) so
     * onPrepareDialog knows what to fetch, and it is saved across recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * Text for the info dialog's sections. onPrepareDialog hides any section whose string is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved from the live view and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The refresh action item. It is non-null only after onCreateOptionsMenu kept it because
     * needRefresh was set.
     */
    private MenuItem refreshItem;
    private boolean needRefresh;
    /**
     * Records that a refresh spinner was wanted before refreshItem existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag.
     */
    private boolean progressWhenReady;

    /**
     * Selects atIndex on the playlist. If the adapter's playlist has an item there and the service
     * is bound, it hands this playlist to the service and sends a play intent carrying the index.
     * The intent goes through startService, so playback starts even without a bind; binding then
     * follows so the activity can drive the controls.
     */
    private void playTrack(int atIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(atIndex);
        }
        // The item is read through the adapter's playlist. With no adapter, or no playlist on it,
        // trackItem stays null and nothing is started, although the index change above remains.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(atIndex) : null) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoResume(false);
            // The intent's action and target class come from the bound service itself, so the
            // request reaches the same service class that is bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TRACK_INDEX",
                    atIndex);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // Binds only when not yet bound. When already bound the controls are refreshed at
            // once; otherwise onServiceConnected does it.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Ignores null or empty text. The single cached Toast gets its text swapped and is shown
     * again, so back-to-back calls replace each other rather than stack.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending action and track before asking, then explains why write-settings access
     * is needed. OK opens the system settings page for this package with request code 50, whose
     * result comes back to onActivityResult. Cancel, any other button, or dismissing the dialog
     * discards the pending request.
     */
    private void requestWriteSettings(final int type, final int atIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = atIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share onClickListener, so that listener tells them apart by its which argument.
     * The cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * From API 23 (M), writing system settings needs a grant the user gives on a settings page.
     * Older releases grant it at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. Otherwise a PHONE_TYPE_NONE device,
     * such as a Wi-Fi only tablet, counts as having no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio440432_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent screen is offered only when the helper reports support for the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.supportsTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * yields an item, that the item is not a live stream, and that a ringtone target has
     * telephony. Each failed check shows a long toast naming the sound type. Only when all checks
     * pass does it start SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; SetRingtoneReceiver is registered for that service's RINGTONE_SET and
     * ERROR actions.
     */
    private void setAs(int atIndex, int setAsType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(setAsType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = null;
            // An invalid index leaves audioItem null, which leads to the could-not-get-item toast
            // below.
            if (playlist.isValidIndex(atIndex)) {
                audioItem = playlist.getItem(atIndex);
            }
            if (audioItem != null) {
                if (audioItem.playerType.isStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeName(setAsType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && setAsType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.SetRingtoneService.RINGTONE_TYPE",
                            setAsType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then takes one of three paths. If storage permission is missing and a
     * rationale is due, the explanation dialog comes first. If it is missing without a rationale,
     * the system is asked at once. If it is already granted, setAs runs immediately and the
     * pending request is cleared. The action type doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void setAsWithPermission(final int type, final int atIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = atIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after the user has denied the
            // permission once without choosing never to be asked again, so the dialog appears only
            // on repeat attempts.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored code, so onRequestPermissionsResult
                                        // picks the same action type.
                                        ActivityCompat.requestPermissions(Audio440432.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound
            switch (type) {
                case 1:
                    setAs(atIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAs(atIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAs(atIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // A direct call finishes the flow here, so the pending markers are cleared.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, and setAs only ever receives the three types handled here.
     */
    private String getTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Completes the bind started in onStart or playTrack. After refreshing the controls and
     * blinking a paused time label, it reconciles playlists. A service with no playlist, or an
     * empty one, is given this screen's playlist; a service playing a matching playlist has its
     * instance adopted here, so the list shows the live index and state. Any pending autoplay then
     * runs, since the playlist and service now both exist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() may return null, and the audioService checks below cover that case.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getCurrentPlaylist();
                // An empty service playlist is treated the same as a missing one, so this screen's
                // list becomes the service's default.
                boolean loadDefaultPlaylist = currentPlaylist == null || currentPlaylist.size() == 0;
                if (loadDefaultPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter ringtoneAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (ringtoneAdapter != null) {
                        ringtoneAdapter.setPlaylist(currentPlaylist);
                    }
                }
                // A specific autoplay track takes precedence over autoPlayFirst, and both are
                // cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are always refreshed from the stored modes, even when the playlist or
            // service is missing.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, this switches it to the shared audio_cache.dat file, queues
     * a merge of this screen's own cache file, and then starts CacheSyncTask to reconcile cache
     * entries with the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // If a map is already loaded under another name, that file is saved and its
            // registration cleared by passing null before switching. With no current name the
            // switch passes true; with no map at all it passes false.
            if (cacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                    if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                        cacheService.setCurrentFile("audio_cache.dat", true);
                    } else {
                        cacheService.saveFile(cacheService.currentFile);
                        AudioCacheService.registerCacheMap(cacheService.currentFile, null);
                        cacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
            } else {
                cacheService.setCurrentFile("audio_cache.dat", false);
            }
            // The per-activity cache file is merged into the shared cache and deleted, but only
            // while it has not been flagged as merged or missing and is not the file currently loaded.
            if (!AudioCacheService.isNotFound(cacheService, "Audio440432_cache.dat")
                    && !"Audio440432_cache.dat".equals(cacheService.currentFile)) {
                // The merge runs in AudioCacheLoader, started from the cache service's context
                // with the per-activity file name and the MERGE_AND_DELETE flag.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FILENAME",
                        "Audio440432_cache.dat");
                intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.MERGE_AND_DELETE",
                        true);
                cacheService.startService(intent);
            }
            // The task class is static, so its only link to this activity is the field set here,
            // and that field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio440432.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Returns false whenever the service or the playlist is missing; otherwise Playlist.matches
     * compares this screen's playlist with the service's current one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getCurrentPlaylist();
            isThisPlaylist = playlist.matches(currentPlaylist);
        }
        return isThisPlaylist;
    }

    /**
     * statusText is updated before the view lookup, so the text is saved even when the layout has
     * no title view yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds and caches the current-time label on first use; when the view is missing the call does
     * nothing. setTimeTotal below follows the same pattern.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * Re-syncs the bottom controls from the service, looking up the seek bar on every call because
     * onStop clears it. If the service is playing this playlist, the bar is enabled, sized to the
     * track duration, positioned, labelled and given a drag listener. Otherwise the bar and labels
     * are reset, the title shows no_track, blinking stops and the list is re-bound.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view is cached
                    // yet, no text was set, or the text is no_track. This keeps a newer
                    // now-playing text from a broadcast from being overwritten.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is treated as unknown and shown as 0:00, with the bar at
                    // its start.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTimeTotal(totalTime != -1 ?
                            TimeFormat.format(totalTime) : "0:00");
                    // While playing, this starts the one-second polling that progressUpdater
                    // continues by reposting itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on every call and reacts only to user drags. It
                // seeks the service only while the service plays this playlist, but it always
                // moves the time label to the dragged position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Button visibility follows the service state, which setPlaying filters again
                // through isPlayingThisPlaylist.
                setPlaying(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlaying(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The list is re-bound so rows drawn for an earlier playback state are refreshed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Task run by BlinkController's handler. Each run shows or hides the current-time label
     * according to blinkOn and then flips it, so successive runs alternate. It does nothing before
     * the label has been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The running flag keeps a second call from posting the task twice. The first run comes after
     * the controller's interval.
     */
    private void startBlink() {
        if (blinkController != null) {
            if (!blinkController.running) {
                blinkController.handler.postDelayed(blinkController.task, blinkController.interval);
                blinkController.running = true;
            }
        }
    }

    /**
     * Removes any queued blink run and forces the label visible, so a label left hidden during a
     * pause reappears. It does nothing until timeCurrent has been looked up, and in that case
     * running is left untouched.
     */
    private void stopBlink() {
        if (blinkController != null && timeCurrent != null) {
            blinkController.handler.removeCallbacks(blinkController.task);
            blinkController.running = false;
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored; any other index plays that track.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Builds the long-press menu for one row. Each item's group id names the action and its item
     * id carries the row position, which onContextItemSelected reads back. The info entry appears
     * only when the item exists, and the ringtone entry needs both its flag and telephony,
     * matching the check in setAs.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the mode to this playlist, reshuffling its order when shuffle is turned on, then to
     * the service's playlist. It then persists the mode under PLAYLIST_MODE and optionally shows a
     * toast. With shuffle on, the service's playlist copies this screen's shuffled order when the
     * sizes agree or the service has no items, so both show the same order; otherwise it shuffles
     * on its own. Example: 12 shuffled here and 12 there copies the order, while 12 here and 10
     * there reshuffles separately.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showToast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When the service holds this same instance, other is the playlist that was just shuffled,
        // and the copy keeps that order.
        Playlist other = audioService != null ? audioService.getCurrentPlaylist() : null;
        if (other != null) {
            other.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean hasShuffledItems = false;
                if ((playlist != null)
                        && (playlist.shuffledItems != null)
                        && ((other.items == null)
                        || (other.items.size() == 0)
                        || (playlist.shuffledItems.size() == other.items.size()))) {
                    other.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    hasShuffledItems = true;
                }
                if (!hasShuffledItems) {
                    other.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes to disk before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((showToast != null) && (showToast.length() > 0)) {
            showToast(showToast);
        }
    }

    /**
     * Pushes the mode to the service first, then to the playlist, updates the indicator and
     * persists the mode under REPEAT_MODE. As in setShuffleMode, the toast shows only for
     * non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showToast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((showToast != null) && (showToast.length() > 0)) {
            showToast(showToast);
        }
    }

    /**
     * SHUFFLE tints the icon with accentColor. SEQUENTIAL restores the plain shuffle icon and
     * tints it with inactiveColor. The default branch applies the inactive look and returns early,
     * skipping the shared tint below.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, while ALL_TRACKS and OFF use the plain repeat icon.
     * OFF ends tinted with inactiveColor and both repeat modes with accentColor, applied with
     * SRC_IN below.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when playing is true and the service is playing this playlist;
     * in every other case the play button shows. Once both views are found, exactly one of them is
     * visible.
     */
    private void setPlaying(boolean playing) {
        boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With no menu item yet, the request is stored in progressWhenReady so onCreateOptionsMenu can
     * start the spinner later. With an item, its action view becomes the progress layout at once.
     */
    private void startRefreshAnimation() {
        progressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon. The flag is cleared too, so a
     * later menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Shows the playlist, creating the adapter on first use and otherwise swapping its playlist,
     * then scrolls to the position saved by savePosition and consumes any pending autoplay.
     * Autoplay starts only if the service is stopped, or is paused on a different playlist. While
     * anything is playing, or this same playlist is paused, the request is dropped unused.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter ringtoneAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (ringtoneAdapter != null) {
                ringtoneAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences is private to this activity class and separate from the getPrefs file
        // that holds the play modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getCurrentPlaylist();
                boolean isCurrentPlaylist = playlist.matches(currentPlaylist);
                // && binds tighter than ||, so the test reads: stopped, or paused with a different
                // playlist. Example: a service paused on this same playlist gives false, so
                // autoplay is skipped and the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                Playlist currentPlaylist = audioService.getCurrentPlaylist();
                boolean isCurrentPlaylist = playlist.matches(currentPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. Unlike getPreferences, its
     * name is fixed and does not depend on the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to OFF when absent. The playlist and then the service are
     * consulted only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The same lookup for shuffle: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * playlist and service as fallbacks only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets up the controls and the list, then decides where the playlist comes from. If the
     * playlist manager is already loading or expanding, no new request is sent and
     * PlaylistManagerReceiver handles what arrives. Otherwise a saved playlist is loaded through
     * the manager; without one, a playlist is built directly from the four resource arrays and
     * shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio440432_activity_title);
        // The stub is inflated before the button lookups below, which search the whole window.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, which
        // saves layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class among activity_000_classes by prefixing each entry with the package
        // name and a dot. Example: if entry 3 with that prefix equals getClass().getName(),
        // activityIndex becomes 3; with no match it stays -1.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String namespace = getPackageName() + ".";
            int foundIndex = -1;
            for (int i = 0, size = classNames.length; i < size; i++) {
                if (className.equals(namespace + classNames[i])) {
                    foundIndex = i;
                    break;
                }
            }
            activityIndex = foundIndex;
        }
        boolean trackInfoWasShowing = false;
        boolean needRestore = false;
        // Restores the dialog, status and menu state saved by onSaveInstanceState. A saved
        // pendingInfoItem means a metadata fetch was interrupted.
        if (savedInstanceState != null) {
            // Both the field and the local receive the saved flag; the local later selects a max
            // age of 0 for the playlist load.
            showingTrackInfo = trackInfoWasShowing
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                needRestore = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status goes to the title view at once, so the text shows before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;
        boolean isManagerBusy = Audio440432_PlaylistManager.isLoadingOrExpanding(this);
        if (!isManagerBusy) {
            // A saved playlist makes the screen expandable, which turns on the refresh action and
            // routes loading through the manager.
            playlistExpandable = Playlist.isSavedPlaylist(this);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours. A restored info dialog or a pending fetch passes 0
                // instead.
                long maxAgeMillis = trackInfoWasShowing || needRestore ? 0L : 86400000L;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // Built with the same id, source and ownerClass that expandPlaylist sets, and with
                // the stored play modes.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio440432/playlist_865695_679314_440432";
                playlistBuilder.sourceType = Playlist.PlaylistBuilder.SourceType.RESOURCES;
                Resources resources = getResources();
                playlistBuilder.addTracks(resources.getStringArray(R.array.Audio440432_track_files),
                        resources.getStringArray(R.array.Audio440432_track_titles),
                        resources.getStringArray(R.array.Audio440432_track_descriptions),
                        resources.getStringArray(R.array.Audio440432_track_types));
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClass = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // recreation the restored flags stand. A running expansion gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isSavedPlaylist(this);
                needRefresh = playlistExpandable;
            }
            if (Audio440432_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this,
                findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyColors to derive the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * preferences for refreshList to scroll back to. When a playlist exists it also stores the
     * playlist's player state and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the info-dialog and status fields that onCreate reads back. The dialog's scroll offset
     * is read from the live view only while the dialog shows; otherwise no offset is written and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service, creating it through BIND_AUTO_CREATE, and the cache service, unless
     * a bind is already outstanding. It then registers the three local receivers and refreshes the
     * controls. The START action and a PLAYER_TYPE extra of 0 travel with the bind intent.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // bindService returns whether the bind was accepted, so cacheBound can be true before
            // cacheConnection fires, which lets onStop unbind in either case.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Shows the current service state at once, or the reset look when the service is not yet
        // connected.
        updateControls();
    }

    /**
     * The playlist is placed in the manager's static slot before startService, so the SAVE intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.action.SAVE",
                null, this, Audio440432_PlaylistManager.class);
        intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.PlaylistManager.extra.FILENAME",
                "Audio440432_playlist.json");
        Audio440432_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load Audio440432_playlist.json with a maximum age in milliseconds.
     * PlaylistManagerReceiver reacts to the loaded, not-loaded and error actions.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.action.LOAD",
                null, this, Audio440432_PlaylistManager.class);
        intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.PlaylistManager.extra.FILENAME",
                "Audio440432_playlist.json");
        intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's id, owner and stored
     * modes. It then sends EXPAND with the resource ids of the four track arrays, the file name
     * and a save-after flag, and shows the refresh spinner. The spinner stops on
     * PLAYLIST_EXPANDED, or on ERROR with ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio440432_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio440432/playlist_865695_679314_440432";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        Audio440432_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio440432_track_files);
        intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio440432_track_titles);
        intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio440432_track_descriptions);
        intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio440432_track_types);
        intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.PlaylistManager.extra.FILENAME",
                "Audio440432_playlist.json");
        intent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * currently playing track selected when the service already plays a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes. If the service has no playlist yet,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getCurrentPlaylist();
            if (currentPlaylist != null) {
                Playlist.resetChangeFlags();
                boolean playlistsEqual = true;
                // When this screen's playlist is a different object from the service's, equality
                // is decided field by field over source, id, owner, folder, both modes, source
                // type, title, items and shuffled order.
                if (playlist != currentPlaylist) {
                    playlistsEqual = (playlist != null)
                            && (ObjectUtils.equal(currentPlaylist.source, playlist.source))
                            && (ObjectUtils.equal(currentPlaylist.id, playlist.id))
                            && (ObjectUtils.equal(currentPlaylist.ownerClass, playlist.ownerClass))
                            && (ObjectUtils.equal(currentPlaylist.folder, playlist.folder))
                            && (ObjectUtils.equal(currentPlaylist.shuffleMode, playlist.shuffleMode))
                            && (ObjectUtils.equal(currentPlaylist.sourceType, playlist.sourceType))
                            && (ObjectUtils.equal(currentPlaylist.repeatMode, playlist.repeatMode))
                            && (ObjectUtils.equal(currentPlaylist.title, playlist.title))
                            && (ObjectUtils.equal(currentPlaylist.items, playlist.items))
                            && (ObjectUtils.equal(currentPlaylist.shuffledItems, playlist.shuffledItems));
                }
                // For differing playlists, the new one is handed over only if the service's
                // playlist matches it. Otherwise the method returns and the service keeps its own
                // playlist.
                if (!playlistsEqual) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.isSameTrack(currentPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentTrack != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentTrack.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String url = currentTrack.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The index is applied only when isValidIndex accepts it; a failed search
                    // leaves the value at -1.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Whenever the service already had a playlist, its player state is copied onto the
                // new one, so the list reflects playback at once.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Managed dialog ids for showDialog: the finished info dialog, and the indeterminate progress
     * dialog shown while metadata is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Runs when metadata arrives and may be called on a worker thread, so it clears the fetch
     * markers at once and posts the UI work to handler. There it closes the progress dialog and
     * fills the dialog fields: the title, followed by any description after a blank line, plus
     * status and listener lines when metadata exists. It then resets the scroll and shows the info
     * dialog. Example: title Song and description Live give Song, two line separators, then Live.
     */
    private void showTrackInfo(final AudioItem audioItem, final RingtoneData ringtoneData) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // none() is compared by identity, so only null or that exact object counts as
                    // no metadata.
                    if ((ringtoneData == null) || (ringtoneData == RingtoneData.none())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator joins the status, listener, peak, maximum
                        // and bitrate lines.
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = ringtoneData.getDescription().length() > 0 ?
                                audioItem.title + lineSep + lineSep +
                                        ringtoneData.getDescription() :
                                audioItem.title;
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(ringtoneData.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline))
                                .append(lineSep)
                                .append(getString(R.string.metadata_current_listeners,
                                        ringtoneData.currentListeners,
                                        ringtoneData.totalListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners,
                                        ringtoneData.peakListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_max_listeners,
                                        ringtoneData.maxListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_bitrate,
                                        ringtoneData.bitrate))
                                .toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadHtml. A null URL returns
     * false, which sends a stream without a URL straight to the info dialog without fetching.
     */
    private boolean isNewBadHtml(String currentUrl) {
        boolean isNew = false;
        if ((currentUrl != null)
                && !currentUrl.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called once per id until removeDialog is used. The info dialog keeps its inflated view in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. Unknown ids fall
     * through to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == TRACK_INFO_DIALOG) {
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag stops onSaveInstanceState from treating the dialog
                            // as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == GET_TRACK_INFO_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog builds a fresh one. With no fetch running, a cancel leaves the markers
            // unchanged.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            });
            dialog = progressDialog;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title, or a no-title text, and
     * shows each artist, album, year, status and description section only when its string is
     * non-empty. For the progress dialog it starts the fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title text instead.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        textView.setText(R.string.track_has_no_title);
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, divider line and text are hidden or shown together. The
                // album, year, status and description blocks below repeat this rule.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (artistLabelView != null) {
                        artistLabelView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistLabelView != null) {
                        artistLabelView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (albumLabelView != null) {
                        albumLabelView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumLabelView != null) {
                        albumLabelView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (yearLabelView != null) {
                        yearLabelView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearLabelView != null) {
                        yearLabelView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (shoutcastLabelView != null) {
                        shoutcastLabelView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastLabelView != null) {
                        shoutcastLabelView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (descriptionLabelView != null) {
                        descriptionLabelView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionLabelView != null) {
                        descriptionLabelView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has given the restored
                        // description its height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // A stream fetches metadata unless its URL is the last one that failed, in which case
            // the dialog shows without metadata. Other items use an asset fetch for bundled assets
            // and a URL fetch otherwise. Each error path clears the markers, removes the progress
            // dialog and shows a toast through handler.
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.playerType.isStream()) {
                    if (isNewBadHtml(audioItem.url)) {
                        pendingInfoItem = audioItem;
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadataReceived(RingtoneData ringtoneData) {
                                showTrackInfo(audioItem, ringtoneData);
                            }

                            @Override
                            public void onMetadataError(Exception e) {
                                infoTask = null;
                                pendingInfoItem = null;
                                // Remembers the failing stream, so opening its info again skips
                                // the fetch.
                                lastBadHtml = audioItem.url;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            Toast.makeText(Audio440432.this, R.string.track_info_error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        // Stored before execute, so cancelling the progress dialog can reach the
                        // running task.
                        infoTask = streamTask;
                        streamTask.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, RingtoneData.none());
                    }
                } else {
                    pendingInfoItem = audioItem;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadataReceived(RingtoneData ringtoneData) {
                            showTrackInfo(audioItem, ringtoneData);
                        }

                        @Override
                        public void onMetadataError(Exception e) {
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        Toast.makeText(Audio440432.this,
                                                R.string.track_info_error,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;
                        try {
                            String url = audioItem.url;
                            String folder = playlist.folder;
                            // A non-empty playlist folder prefixes the asset path. Example: folder
                            // audio and url a.mp3 open audio/a.mp3.
                            if ((folder != null) && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example a compressed asset, which leads to the error
                            // toast below.
                            assetTask.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        Toast.makeText(Audio440432.this,
                                                R.string.track_info_error,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                        infoTask = urlTask;
                        urlTask.execute(audioItem.url);
                    }
                }
            } else {
                // With no pending item, the dialog is removed and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            Toast.makeText(Audio440432.this, R.string.track_info_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * When showShareAction is set, share is forced into the action bar with the share icon;
     * otherwise it is removed. The refresh action stays only when needRefresh is set, and a
     * spinner requested before this point is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, this checks the submenu entries that match the stored modes. Any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int match = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(match);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int match = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        match = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        match = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(match);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true. Shuffle items, and repeat items when there is no
        // playlist, leave handled false and are also offered to the superclass.
        boolean handled = false;
        Intent intent;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text prefers the service's current track: its title, unless empty or no_track,
            // plus the URL when the item shows URLs. Without a service track it uses this
            // playlist's current item, and finally the app name when the text is still empty.
            case R.id.share: {
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.url;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlaying(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getName(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Saves the scroll position before expanding, so refreshList scrolls back to it once
            // the expanded list arrives.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            }
            default: {
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Persists the scroll position whenever the screen leaves the foreground. retainingInstance is
     * reset here, so it is set only by a retention requested after this pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings page opened by requestWriteSettings. If access is
        // now granted and a request is pending, the flow continues with the storage-permission
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1)
                        && (pendingTrackIndex != -1)) {
                    setAsWithPermission(pendingPermissionRequest,
                            pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs setAs for the stored track only when the first result is a grant. An empty result
     * array, as for an interrupted request, does nothing. Other request codes go to the
     * superclass, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, refreshes the ads and re-reads the manager's status. An expanded
     * playlist is expanded again, and a saved one is reloaded with a 24-hour (86400000 ms) maximum
     * age; any other status triggers nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio440432_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, drops
     * the cached views that updateControls looks up again, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio440432_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind whose connection has not arrived yet is undone too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reconciles the cache entries of each playlist item off the main thread, then re-binds the
     * list on the UI thread if anything changed. In-use entries whose file is gone lose their
     * mark. Downloaded entries are marked when their file exists and reset to NONE otherwise.
     * Queued downloads restart when caching is enabled, and, when a service is present, playback
     * states are moved to match what is actually playing.
     */
    static final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute and read from the background thread.
         */
        Audio440432 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean cacheChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as mounted, since the checks only need the files
                // to exist.
                boolean externalStorageMounted =
                        Environment.MEDIA_MOUNTED.equals(state)
                                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean cachingEnabled = CacheSettings.isEnabled();
                AudioItem currentAudioItem = null;
                boolean isCurrentPlaylist;
                // Without a service, only the file checks run, in the else branch below.
                if (activity.audioService != null) {
                    isCurrentPlaylist = activity.playlist.matches(activity.audioService.getCurrentPlaylist());
                    if (isCurrentPlaylist) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, AudioItem.empty() is compared instead
                        // of the service's item.
                        currentAudioItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // isCancelled is checked for each item, so onStop's cancel(true) ends the walk
                    // at the next item.
                    for (int i = 0; ((i < size) && !isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean isCurrentItem = false;
                            if ((currentAudioItem != null)
                                    && (audioItem.url != null)
                                    && (currentAudioItem.url != null)) {
                                // Both URLs pass through normalizeUrl and are then compared
                                // ignoring letter case.
                                String itemUrl = AudioItem.normalizeUrl(audioItem.url);
                                isCurrentItem = itemUrl.equalsIgnoreCase(
                                        AudioItem.normalizeUrl(currentAudioItem.url));
                            }
                            String url = audioItem.url;
                            if (activity.cacheService.isPresent(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.inUse) {
                                    // A file counts only when storage is mounted, the entry has a
                                    // non-empty path, and the local path from the service exists.
                                    boolean fileOK = externalStorageMounted
                                            && (activity.cacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)
                                            && new File(activity.cacheService.getLocalPath(url)).exists();
                                    if (!fileOK) {
                                        activity.cacheService.setMarked(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOK = externalStorageMounted
                                            && (activity.cacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)
                                            && new File(activity.cacheService.getLocalPath(url)).exists();
                                    if (fileOK) {
                                        activity.cacheService.setMarked(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    // Both outcomes for a downloaded entry report a change, so the
                                    // list is re-bound.
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only for cacheable, non-stream items
                                // while caching is enabled. Playing or streaming states on any
                                // item other than the current item of this playlist are reset to
                                // STOPPED.
                                if (cachingEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable()
                                            && !audioItem.playerType.isStream()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current item's cache state then follows the service: STREAMING
                            // or PLAYING while playing, and PAUSED while paused. In any other
                            // service state nothing changes here.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; ((i < size) && !isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.isPresent(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.inUse) {
                                    boolean fileOK = externalStorageMounted
                                            && (activity.cacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)
                                            && new File(activity.cacheService.getLocalPath(url)).exists();
                                    if (!fileOK) {
                                        activity.cacheService.setMarked(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOK = externalStorageMounted
                                            && (activity.cacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)
                                            && new File(activity.cacheService.getLocalPath(url)).exists();
                                    if (fileOK) {
                                        activity.cacheService.setMarked(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; only a reported change re-binds the list.
         */
        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            if (!isCancelled()) {
                if (cacheChanged && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts, but only while the service plays this screen's playlist.
     * STATE_CHANGED updates the buttons, blink and title for each state and then re-binds the
     * list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.STATE");
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and a zeroed position, so the user
                    // sees the new track starting.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        setPlaying(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Playing:
                        updateControls();
                        setPlaying(true);
                        stopBlink();
                        break;
                    // A pause shows the play button and blinks the time label.
                    case Paused:
                        setPlaying(false);
                        startBlink();
                        break;
                    case Stopped:
                        // onStop may have cleared seekBar, so it is looked up again before the
                        // reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        setPlaying(false);
                        stopBlink();
                        // After a stop the title is blanked, unless it already reads no_track.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is not cached, for instance after
                // onStop.
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormat.format(seekPosition));
                }
            } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String playing = intent
                        .getStringExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Real text is blanked while the service is stopped
                // and the title is not no_track, matching the Stopped handling above.
                if ((playing == null) || (playing.length() == 0)) {
                    playing = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        playing = "";
                    }
                }
                setTrackTitle(playing);
            } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. A load or expansion result replaces this screen's playlist,
     * reapplies the stored modes, syncs it with the service and redraws. A failed load starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one; a service with no playlist counts as a match.
                boolean playlistMatch = (audioService != null)
                        && ((audioService.getCurrentPlaylist() == null)
                        || audioService.getCurrentPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio440432_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is saved back through the manager after syncing.
                    savePlaylist();
                    // playlistMatch implies a non-null service, so the service is given the loaded
                    // instance even when syncServicePlaylist returned early.
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded starts an expansion, and the
                // PLAYLIST_EXPANDED branch below handles its result.
                expandPlaylist();
            } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled the same way as a load, except the playlist is not saved here and the
                // spinner stops whether or not a playlist arrived.
                boolean playlistMatch = (audioService != null)
                        && ((audioService.getCurrentPlaylist() == null)
                        || audioService.getCurrentPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio440432_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.Audio440432.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an expansion error has a visible effect, stopping the spinner; save and
                // load errors change nothing on screen.
                String statusName = intent.getStringExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Polls the service once a second while it plays. A position of -1 shows 0:00, and the
     * runnable stops reposting once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and starts
     * at the current index, or 0 with no playlist; pause and stop send the service's actions.
     * Previous and next go to the service when it plays this playlist; otherwise they only move
     * this playlist's selection and re-bind the list. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        switch (viewId) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.prev: {
                // isPlayingThisPlaylist is true only when a service exists, so audioService is
                // non-null here.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    /**
     * Handles the context actions: the item id is the row position and the group id is the action.
     * Set-as actions first secure write-settings access and then storage permission. Share builds
     * text for that row, and info starts a metadata fetch through the progress dialog. The higher
     * groups download, cancel, play, pause, stop, rewind or delete the row's track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Items without a row position, with id -1, belong to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // With the flag off, the case breaks and still returns true at the end.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getName(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Storing the item before showDialog lets onPrepareDialog start the fetch
                        // for it.
                        pendingInfoItem = trackItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and start playing it once cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isStream()) {
                        // UniqueId supplies distinct request codes, because PendingIntent matching
                        // ignores extras and intents that differ only in extras would otherwise
                        // share one PendingIntent.
                        int requestCode = UniqueId.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TRACK_INDEX",
                                index);
                        playIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            playIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio440432_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TITLE",
                                    title);
                        }
                        // A PendingIntent for loading the playlist travels inside the play intent,
                        // next to the playlist id and the manager's action prefix.
                        Intent loadIntent = Audio440432_PlaylistManager.createLoadIntent(this,
                                "Audio440432_playlist.json");
                        playIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueId.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service downloads the track directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set starts the service to do it.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // The same download without autoplay, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI",
                                audioItem.url);
                        downloadIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancel a queued or running download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        // Only queued or running downloads are cancelled. The timestamp and the
                        // current cache file name go with the request to FileDownloader.
                        if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheState cacheState = cacheService.cacheMap.getState(url);
                            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI",
                                        url);
                                cancelIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            // Both groups simply play the row.
            case 15: {
                playTrack(index);
                return true;
            }
            case 16: {
                // Pause applies only to the row the service is playing from this playlist. Other
                // rows fall through to the final return true without any effect, and the stop case
                // below follows the same rule.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18: {
                // Rewinds the row. The playing row is seeked to 0 on the service and its cache
                // position is zeroed; any other row only has its cache position zeroed, which
                // needs a cache service. A reset re-binds the list.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUrl(index), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUrl(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the row's cached file directly, or through a DELETE intent when
                        // the cache service is not bound.
                        if (cacheService != null) {
                            cacheService.delete(audioItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone.extra.FROM_URI",
                                audioItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Known groups that break out still report the selection as consumed; only id -1 and
        // unlisted groups reach the superclass.
        return true;
    }

    /**
     * Formats share text as the title followed by album, artist and year in parentheses, joined by
     * a comma and space and skipping empty parts. The URL follows when the item shows it, and an
     * item without a title uses its URL alone. Example: title Song, artist Band, year 1999 and no
     * album give Song (Band, 1999), which is then passed to the listening_to string.
     */
    private String buildNowPlaying(AudioItem audioItem) {
        String infoText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                if ((hasAlbum || hasArtist || hasYear)) {
                    String sep = ", ";
                    infoText = title + " ";
                    infoText += "(";
                    if (hasAlbum) {
                        infoText += album;
                        if (hasArtist) {
                            infoText += (sep + artist);
                        }
                        if (hasYear) {
                            infoText += (sep + year);
                        }
                    } else {
                        if (hasArtist) {
                            infoText += artist;
                            if (hasYear) {
                                infoText += (sep + year);
                            }
                        } else if (hasYear) {
                            infoText += year;
                        }
                    }
                    infoText += ")";
                } else {
                    infoText = title;
                }
                if (audioItem.showsUrl()) {
                    if (infoText.length() > 0) {
                        infoText += " ";
                    }
                    infoText += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0)) {
                    infoText = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, infoText);
    }

    /**
     * A secondaryColor of -1 derives the accent from the toolbar theme, leaving the accent
     * unchanged if that theme attribute does not resolve. The inactive color is the accent, or the
     * theme blended with it. Transport buttons and labels take the accent, while shuffle and
     * repeat start with the inactive tint until their indicator updates re-tint them.
     */
    private void applyColors(int secondaryColor) {
        if (secondaryColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                secondaryColor = ThemeUtils.extractColor(
                        ThemeUtils.loadTheme(this, theme));
                accentColor = secondaryColor;
            }
        } else {
            accentColor = secondaryColor;
        }
        inactiveColor = accentColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.blendColor(
                    ThemeUtils.loadTheme(this, theme),
                    accentColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A primary color of -1 leaves the controls' background as it is. The secondary color then
     * goes to applyColors, where -1 means using the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(secondaryColor);
    }
}
