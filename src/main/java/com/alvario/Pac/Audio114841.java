package com.alvario.Pac;

import android.app.Activity;
import android.app.Dialog;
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's item and
 * context-menu listener. A row tap therefore ends in playTrackAt, and a row's long-press menu is
 * built by buildItemContextMenu and handled by onContextItemSelected.
 */
public class Audio114841 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The three receivers are non-null only between onStart and onStop. onStart registers each one
     * only while it is null, and onStop unregisters it and sets it back to null, so a receiver is
     * never registered twice or unregistered when it was not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created anew each time the cache service connects and cancelled in onStop, because its
     * background pass reads this activity's fields.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * -1 marks the accent color as not yet read; onCreate asks AppUtils for it only in that case.
     */
    int accentColor = -1;
    /**
     * Tint used for the main controls and for an active shuffle or repeat indicator;
     * applyThemeColors recomputes it from the toolbar theme or from a palette text color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint used for inactive shuffle and repeat indicators; applyThemeColors derives it from the
     * toolbar theme and falls back to primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * The last text passed to setTrackTitleText. It is kept even when the title view is missing,
     * saved in the bundle, and compared with the no_track string when playback stops or the
     * now-playing text changes.
     */
    private String status_text;
    /**
     * The track whose info is being fetched. It is saved under GettingTrackInfo so that a progress
     * dialog restored after recreation can start the fetch again in onPrepareDialog. It is cleared
     * by showTrackInfoDialog, by cancelling the progress dialog, by an asset that fails to open,
     * and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or descriptor task for pendingItem; cancelling the progress dialog and
     * onDestroy both cancel it.
     */
    CancelableTask pendingLoadTask;
    /**
     * Holds a ringtone, notification or alarm request (type 1, 2 or 3) and its row across the
     * rationale dialog, the system write-settings screen and the runtime permission result; -1
     * means no request is waiting, and every path that ends a request resets both to -1.
     */
    private int pendingPermissionType = -1, pendingPermissionPosition = -1;
    /**
     * The track-info texts that onPrepareDialog shows. They are saved and restored with the
     * instance state so that the info dialog can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, captured only while the dialog is
     * showing and re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo = false;
    /**
     * Uri of the last live stream whose statistics fetch did not return a stats result;
     * shouldLoadTrackInfo then skips fetching that stream again. Marked volatile so that a write
     * from the task callback is seen on any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager rather than the fixed resource
     * arrays; onRestart reloads and onStop saves only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * shows the spinner once the item is created. It is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Reference kept from onCreateOptionsMenu so the refresh spinner can be attached to or removed
     * from the item later; it is null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean scrollPending;
    /**
     * Holds the boolean returned by bindService, so onStop unbinds the cache service only when a
     * binding was actually made.
     */
    private boolean cacheServiceBound;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio114841_activity_title);

        // The music controls are inflated in place. With View.NO_ID, the inflated root keeps its
        // own id. onToolbarSwatchReady looks it up as R.id.music_controls, so the layout root
        // must carry that id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // findViewById returns null for the stub once it has been inflated, because inflation
        // replaces the stub in the view hierarchy, so a recreated view tree may not find it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            // If inflation produced no view, the placeholder is hidden so it takes no space.
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, because updateControlVisibility toggles
        // them often; the other buttons are only looked up to attach this listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that changes to the adapter's contents do not change
        // its own size, so item updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info fetch was in progress at save time; it then forces a zero
        // age for the playlist load below.
        boolean gettingTrackInfo = false;
        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);
        // Restores dialog, title and refresh-spinner state saved by onSaveInstanceState; each key
        // here must match the one used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            status_text = savedInstanceState.getString("StatusText");
            // The title is restored only when one was saved; otherwise the layout's own text
            // stays.
            if (status_text != null)
                setTrackTitleText(status_text);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        scrollPending = false;

        // While the manager is already loading or expanding, no new request is sent, and the
        // result arrives later as a broadcast. Only a fresh start works out expandability here;
        // after recreation the saved values are kept.
        if (Audio114841_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown for an expansion in progress only, not for a plain file load.
            if (Audio114841_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            // An expandable playlist is requested from the manager as a saved file. The answer
            // arrives as PLAYLIST_LOADED or, when no usable file exists, PLAYLIST_NOT_LOADED,
            // which makes the receiver call expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                long check_file_age = 86400000L; // one day
                // With the info dialog showing or being fetched, the load is requested with age 0
                // instead of a day.
                if (showingTrackInfo || gettingTrackInfo)
                    check_file_age = 0L;
                loadPlaylist(check_file_age);
            } else {
                // otherwise, use predefined list
                //
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.infileUri = "Audio114841/playlist_501736_483435_114841";
                builder.status = Playlist.PlaylistExpander.Status.EXPANDING;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio114841_track_files);
                String[] titles = res.getStringArray(R.array.Audio114841_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio114841_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio114841_track_types);
                builder.items = null;
                builder.status = Playlist.PlaylistExpander.Status.EXPANDING;
                fillItems: {
                    // The four arrays must have the same length; otherwise items stays null and
                    // the playlist is still built and marked DONE. For example, 3 files and 2
                    // titles give a playlist with no item list.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        int count = files.length;
                        for (int i = 0; i < count; i++) {
                            // A CANCELLED status leaves through the labeled break, skipping the
                            // timestamp and the DONE status.
                            if (builder.status == Playlist.PlaylistExpander.Status.CANCELLED)
                                break fillItems;
                            String file = files[i];
                            // valueOf throws IllegalArgumentException for a type name that is not
                            // an AudioItem.Type constant, which would abort onCreate.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem audioItem = itemBuilder.build();
                            builder.items.add(audioItem);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.status = Playlist.PlaylistExpander.Status.DONE;
                }
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the shared preferences, so the list opens in the
                // modes the user last chose.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.callerClassName = getClass().getName();
                playlist = builder.build();

                // The adapter is filled here before any service binding exists; onServiceConnected
                // later reconciles this playlist with the service's own.
                refreshPlaylistView();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme, because no
        // palette color is known yet.
        applyThemeColors(-1);
    }

    /**
     * Tints the music controls. A color of -1 reads the primary text color of the toolbar theme,
     * and any other value, such as a palette swatch text color, is used as given. Play, pause,
     * previous, next, the title and both time labels get the primary tint, while shuffle and
     * repeat get the secondary tint until the indicator methods re-tint them by mode.
     */
    private void applyThemeColors(int color) {
        // primaryColor
        //
        if (color == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme defines no toolbar theme, so primaryColor keeps
            // its previous value.
            if (resId != 0)
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
        } else {
            primaryColor = color;
        }

        // secondaryColor
        //
        secondaryColor = primaryColor;

        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryColor);

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int swatchTextColor) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStartPending blocks a second bindService while the first connection is still on
        // its way; onServiceConnected sets serviceBound once the service is reached.
        if (!serviceBound && !serviceStartPending) {
            serviceStartPending = true;
            Intent intent = new Intent("com.alvario.Pac.audio.action.START", null, this, AudioService.class);
            // The same PLAYER_TYPE value is sent with the play intent in onClick.
            intent.putExtra("com.alvario.Pac.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the service cannot be bound; that result is stored, so a
        // failed bind is tried again on the next onStart.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.alvario.Pac.AudioCache.action.START", null, this, AudioCacheService.class),
                    audioCacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors
            // all go to one receiver, which tells them apart by action.
            IntentFilter filter = new IntentFilter("com.alvario.Pac.broadcast.STATE_CHANGED");
            filter.addAction("com.alvario.Pac.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alvario.Pac.broadcast.POSITION_CHANGED");
            filter.addAction("com.alvario.Pac.broadcast.TRACK_CHANGED");
            filter.addAction("com.alvario.Pac.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvario.Pac.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alvario.Pac.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvario.Pac.Audio114841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alvario.Pac.Audio114841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alvario.Pac.Audio114841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alvario.Pac.Audio114841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alvario.Pac.Audio114841.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // After a restart with the service still bound, this refreshes the seek bar and title at
        // once; on a first start audioService is null and the bar is only disabled.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        // Runs only when the activity comes back from being stopped, and only an expandable
        // playlist is refreshed. An EXPANDED manager status triggers a new expansion, SAVED
        // reloads the file with a one-day maximum age, and any other status leaves the playlist as
        // it is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();

            // reload or re-expand depending on the playlist manager's status
            //
            PlaylistManagerStatus status = Audio114841_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                // just reload the file

                long check_file_age = 86400000L; // 24 hours
                loadPlaylist(check_file_age);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so that refreshPlaylistView can scroll back to
        // it.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding; an
        // expansion started by expandPlaylist already asks the manager to save afterwards.
        if (playlistExpandable && !Audio114841_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache binding goes away, since its background loop
        // calls the cache service through this activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceStartPending is cleared together with the binding, so the next onStart binds
        // again. A binding still waiting for its connection, or one whose service was
        // disconnected, is pending and is unbound too.
        if (serviceBound || serviceStartPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartPending = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next updateSeekBar look them up again; with
        // trackTitleView null it also rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Removes any spinner and clears progressPending, so an expansion still running is not
        // shown as in progress after a restart unless something shows the spinner again.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A metadata or descriptor fetch still running is cancelled so its callback does not post
        // dialogs for a destroyed activity.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }

        pendingItem = null;

        // Only the reference is dropped here; the binding itself was released in onStop.
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a fetch is in progress, so its absence on restore means
        // no progress dialog needs to start a fetch.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view; when the dialog is not showing
        // nothing is written and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View svView = trackInfoView.findViewById(R.id.scrollview);
            if (svView != null) {
                trackInfoScrollY = svView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", status_text);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist. A template playlist holding the source
     * path, automatic expand mode, the stored shuffle and repeat modes and this class name is
     * handed over through setCurrentPlaylist before startService runs. The intent carries the
     * resource ids of the four track arrays, the JSON file name and SAVE_AFTER_EXPANDING. The
     * answer comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and both hide
     * the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.alvario.Pac.Audio114841.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio114841_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.infileUri = "Audio114841/playlist_501736_483435_114841";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.callerClassName = getClass().getName();
        Audio114841_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.alvario.Pac.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114841_track_files);
        intent.putExtra("com.alvario.Pac.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114841_track_titles);
        intent.putExtra("com.alvario.Pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114841_track_descriptions);
        intent.putExtra("com.alvario.Pac.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114841_track_types);
        intent.putExtra("com.alvario.Pac.PlaylistManager.extra.FILENAME", "Audio114841_playlist.json");
        intent.putExtra("com.alvario.Pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list. The first call creates a PlaylistAdapter with this
     * activity as context and as both listeners; later calls swap the playlist into the existing
     * adapter. The list then scrolls to the listIndex that savePlaylistState last wrote, or to 0
     * when none was saved.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // With scrollPending set and a bound service, track 0 starts when the service is
            // stopped, or when it is paused on a different playlist; a service that is playing, or
            // paused on this same list, is left alone.
            if (scrollPending && playlist != null && audioService != null) {
                boolean startSameService = true;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (!playlist.isSameAs(servicePlaylist))
                    startSameService = false;
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!startSameService)
                        playTrackAt(0);
                }
                scrollPending = false;
            }
        }
    }

    // Implements PlaylistAdapter.PlaylistItemListener
    @Override
    public final void onPlaylistItemSelected(int item) {
        // Negative positions, which the adapter may report for a row no longer bound, are ignored.
        if (item >= 0) {
            playTrackAt(item);
        }
    }

    /**
     * Selects row item in the local playlist and, if a service is bound, makes it play that row
     * from the start. With no service only the local index changes, and nothing is started or
     * bound.
     */
    private void playTrackAt(int item) {
        if (playlist != null)
            playlist.setCurrentIndex(item);

        AudioItem audioItem = null;
        // The item is read through the adapter's playlist; with no adapter or an index out of
        // range nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null)
            audioItem = adapter.playlist.getItem(item);
        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this playlist first, so TRACK_INDEX refers to the same list the
                // user tapped in.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setUpdatePending(false);
                // Sending the play action with startService makes the service a started service as
                // well as a bound one, so playback can go on after this activity unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio114841.this, audioService.getClass());
                intent.putExtra("com.alvario.Pac.extra.TRACK_INDEX", item);
                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar write the new
                // now-playing text.
                trackTitleView = null;
                // Without a live binding, the play intent is also used to bind, and the connection
                // callback refreshes the controls; with a binding the seek bar is refreshed at
                // once.
                if (!serviceBound) {
                    serviceStartPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is taken from the binder's serviceReference rather than from the
            // IBinder itself.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // Connecting to a paused service resumes the blinking of the current-time label.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (trackBlinker != null) {
                    if (!trackBlinker.running) {
                        trackBlinker.handler.postDelayed(trackBlinker.task, trackBlinker.interval);
                        trackBlinker.running = true;
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSameAs this one, this
                // activity, its adapter and the service all switch to that one object, so index
                // and state changes made by the service show up here. A different non-empty
                // playlist is left alone; a null or empty one is replaced by this screen's list so
                // the play button has something to start.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setUpdatePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setUpdatePending(false);
                }
                if (scrollPending) {
                    playTrackAt(0);

                    scrollPending = false;
                }
            }

            // Indicators are refreshed from the stored modes, now that the service can report its
            // own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * Copies the service's broadcasts into the controls. Every broadcast is ignored unless
     * isPlayingCurrentPlaylist, so playback started from another playlist leaves this screen's
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.alvario.Pac.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.alvario.Pac.extra.STATE");
                    int player_int = intent.getIntExtra("com.alvario.Pac.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing: shows the service's now-playing text, switches to the pause
                        // button, stops the blinking with the time label visible, and resets
                        // progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updateControlVisibility(true);

                            if (trackBlinker != null) {
                                if (timeCurrentView != null) {
                                    trackBlinker.handler.removeCallbacks(trackBlinker.task);
                                    trackBlinker.running = false;
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;

                        case Playing:
                            // updateSeekBar sets the bar's maximum to the duration, reads the
                            // position, and schedules progressUpdater while the service is
                            // playing.
                            updateSeekBar();
                            updateControlVisibility(true);

                            if (trackBlinker != null) {
                                if (timeCurrentView != null) {
                                    trackBlinker.handler.removeCallbacks(trackBlinker.task);
                                    trackBlinker.running = false;
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            // Paused: the play button returns and the current-time label starts
                            // blinking, unless the blinker is already running.
                            updateControlVisibility(false);

                            if (trackBlinker != null) {
                                if (!trackBlinker.running) {
                                    trackBlinker.handler.postDelayed(trackBlinker.task, trackBlinker.interval);
                                    trackBlinker.running = true;
                                }
                            }

                            break;

                        case Stopped:
                            // The seek bar reference is null after onStop, so it is looked up
                            // again before it is reset.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updateControlVisibility(false);

                            if (trackBlinker != null) {
                                if (timeCurrentView != null) {
                                    trackBlinker.handler.removeCallbacks(trackBlinker.task);
                                    trackBlinker.running = false;
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The title is cleared when playback stops, but a no_track text stays
                            // on screen.
                            if (status_text != null) {
                                String no_track = getString(R.string.no_track);
                                if (!status_text.equals(no_track))
                                    setTrackTitleText("");
                            }

                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn so that the adapter can show each item's new play state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.alvario.Pac.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while no seek bar is cached, for example before
                    // updateSeekBar has run after a restart.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.alvario.Pac.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.alvario.Pac.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.alvario.Pac.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. A new text that
                    // arrives while the service is stopped blanks the title unless the no_track
                    // string is showing, so "Song" turns into "" but no_track stays.
                    if (status == null || status.length() == 0)
                        status = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        String no_track = getString(R.string.no_track);
                        if (status_text != null && !status_text.equals(no_track)) {
                            status = "";
                        }
                    }
                    setTrackTitleText(status);
                } else if ("com.alvario.Pac.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a broadcast with no message changes
                    // nothing.
                    String status = intent.getStringExtra("com.alvario.Pac.extra.ERROR_MESSAGE");
                    if (status != null)
                        setTrackTitleText(status);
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
     * Makes sure the cache service holds this screen's cache file once it connects. If another
     * file is loaded, that file is saved and this one is recorded as pendingLoadFileName. If the
     * same file is loaded, the pending name is cleared, and if nothing is loaded, this file is
     * loaded at once. A sync task is then started.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            AudioCacheService service = audioCacheService;
            String cacheFileName = "Audio114841_cache.dat";
            if (cacheFileName.length() > 0) {
                if (service.loadedFileName != null && service.loadedFileName.length() != 0) {
                    if (!cacheFileName.equals(service.loadedFileName)) {
                        service.pendingLoadFileName = cacheFileName;
                        service.saveCache(service.loadedFileName);
                    } else {
                        service.pendingLoadFileName = "";
                    }
                } else {
                    service.loadCache(cacheFileName);
                }
            }
            cacheSyncTask = new PlaylistCacheSyncTask();
            // The task reaches playlist, services and list only through this field, so it must be
            // set before execute.
            cacheSyncTask.activity = Audio114841.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }

    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alvario.Pac.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alvario.Pac.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the results of LOAD and EXPAND requests sent to the playlist manager. A loaded or
     * expanded playlist replaces the local one, gets the stored shuffle and repeat modes, is
     * synced to the service and redrawn; a file that could not be loaded leads to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean startSameService = true;
            Playlist servicePlaylist;

            String action = intent.getAction();
            if ("com.alvario.Pac.Audio114841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // startSameService is decided against the playlist that is about to be replaced.
                // It is false with no service or when the service holds a different playlist, and
                // true when the service holds no playlist or the same one.
                if (audioService == null) {
                    startSameService = false;
                } else {
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSameAs(playlist))
                            startSameService = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static slot; if it is null this
                // broadcast changes nothing.
                Playlist managerPlaylist = Audio114841_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // The modes from the shared preferences override whatever modes the loaded
                    // playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistAndSync(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A SAVE request is sent for the playlist with the modes just applied.
                    savePlaylist();

                    // The service is given the new object directly as well, with playback position
                    // reset to the start.
                    if (startSameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the blinking time label resumes.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (trackBlinker != null) {
                                if (!trackBlinker.running) {
                                    trackBlinker.handler.postDelayed(trackBlinker.task, trackBlinker.interval);
                                    trackBlinker.running = true;
                                }
                            }
                        }
                    }
                }
            } else if ("com.alvario.Pac.Audio114841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file to load, the playlist is rebuilt from its source.
                expandPlaylist();
            } else if ("com.alvario.Pac.Audio114841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    startSameService = false;
                } else {
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSameAs(playlist))
                            startSameService = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio114841_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistAndSync(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (startSameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager left no playlist to apply.
                hideRefreshProgress();
            } else if ("com.alvario.Pac.Audio114841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alvario.Pac.Audio114841.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.alvario.Pac.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistManagerStatus constant.
                    PlaylistManagerStatus status_type = PlaylistManagerStatus.valueOf(status);

                    // Only an expansion error hides the spinner; other manager errors leave it as
                    // it is.
                    switch (status_type) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected when possible
    private void setPlaylistAndSync(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service holds no playlist, the search is skipped and the new playlist is
            // handed over as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                // unchanged is true when the local playlist is the service's object or matches it
                // field by field; then the service's selection already matches and no search is
                // needed.
                boolean unchanged;
                if (current == servicePlaylist) {
                    unchanged = true;
                } else if (current != null) {
                    unchanged = ObjectUtil.areEqual(servicePlaylist.callerClassName, current.callerClassName)
                            && ObjectUtil.areEqual(servicePlaylist.infileUri, current.infileUri)
                            && ObjectUtil.areEqual(servicePlaylist.expandMode, current.expandMode)
                            && ObjectUtil.areEqual(servicePlaylist.assetFolder, current.assetFolder)
                            && ObjectUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtil.areEqual(servicePlaylist.timestamp, current.timestamp)
                            && ObjectUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtil.areEqual(servicePlaylist.name, current.name)
                            && ObjectUtil.areEqual(servicePlaylist.items, current.items)
                            && ObjectUtil.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    unchanged = false;
                }
                if (!unchanged) {
                    // If the service is on a different playlist, the method returns without
                    // handing anything over, so unrelated playback is not interrupted.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is playing; otherwise the playing item is searched for in the new
                    // list. For example, a service playing b.mp3 at index 1 of its old list, with
                    // b.mp3 at index 3 of the reordered new list, ends with index 3 selected.
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex: {
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                findItem: {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            // First pass: an item equal to the service's current
                                            // item.
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break findItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    // Second pass, only if the first found nothing: an item whose
                                    // uri matches ignoring case, so "Song.MP3" matches "song.mp3".
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break findIndex;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // selection untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied in, which savePlaylistState later stores
                // as playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a service reference and a local playlist that isSameAs the service's
     * playlist. This check decides whether broadcasts, the seek bar and previous/next act on the
     * service.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                result = playlist.isSameAs(servicePlaylist);
            }
        }

        return result;
    }

    /**
     * Sets the repeat mode on the service and the local playlist, re-tints the indicator and
     * stores the mode name in the shared preferences with a blocking commit. The toast appears
     * only for a non-empty message, so menu choices, which pass null, change the mode without one.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(NAMESPACE, Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, re-tints the
     * indicator, stores the mode and toasts a non-empty message. Choosing SHUFFLE reorders;
     * choosing SEQUENTIAL only changes the mode and leaves any shuffle order in place.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // copy the local shuffle order when the item counts match, otherwise reshuffle
                //
                boolean handled = false;
                if (playlist != null) {
                    // The service copies the local shuffle order when its item count matches or it
                    // has no items, so both play the same order. With 10 local items and 10
                    // service items the order is copied; with 12 service items the service
                    // shuffles itself.
                    if (playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        handled = true;
                    }
                }
                if (!handled)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences(NAMESPACE, Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Name of the shared preferences file for the modes, so every activity that opens the same
     * name sees the same shuffle and repeat choices; the list position goes instead into this
     * activity's own getPreferences file.
     */
    private static final String NAMESPACE = "com.alvario.Pac.AudioActivity";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key under which the shuffle mode name is stored.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Returns the stored repeat mode, or OFF when none is stored; valueOf throws if the stored
     * text is not a RepeatMode name. The playlist and service are consulted only when no result
     * was read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences settings = getSharedPreferences(NAMESPACE, Activity.MODE_PRIVATE);
        if (settings != null)
            result = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Returns the stored shuffle mode, or SEQUENTIAL when none is stored; valueOf throws if the
     * stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences settings = getSharedPreferences(NAMESPACE, Activity.MODE_PRIVATE);
        if (settings != null)
            result = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Writes the first fully visible row into this activity's preferences, with 0 when no row is
     * fully visible (an empty list returns -1). The playlist's playerState and current index are
     * written with it, so playerState must not be null when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, share is forced into the action bar with its own icon; otherwise
        // it is removed entirely.
        if (shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // remove it from the action bar
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists the manager can rebuild. If an expansion
        // started before the menu was built, its spinner is attached now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            default:
                break;

            case R.id.goto_current_track:
                // This entry only shows a message and does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the rebuild, because refreshPlaylistView
                // scrolls to the saved row when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();

                handled = true;
                break;

            case R.id.share:
                String myStatus = "";

                // First try to use the AudioService object in case it is available
                //
                if (audioService != null && audioService.isActive()) {
                    String track_title = audioService.getNowPlayingText();
                    if (track_title != null && track_title.length() > 0
                            && !track_title.equals(getString(R.string.no_track))) {
                        myStatus = getString(R.string.listening_to, track_title);
                    }

                    AudioItem current_item = audioService.getCurrentItem();
                    if (current_item != null && current_item.isUrlShareable()) {
                        if (myStatus.length() > 0)
                            myStatus += " ";
                        myStatus += current_item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    myStatus = describeTrack(playlist.getCurrentItem());
                }
                // When nothing could be described, the share text names the app instead.
                if (myStatus.length() == 0) {
                    String app_name = AppUtils.getAppName(this, accentColor);
                    myStatus = getString(R.string.listening_to, app_name);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, myStatus);

                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Shuffle choices leave handled false, so the base class also receives the item
                // after the mode is applied.
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only with a playlist; without one nothing changes and the
                // base class handles the item.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    // Implements PlaylistContextListener
    @Override
    public final void buildItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                // Track info is offered only for a row that has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a telephony radio; the notification, alarm and
            // share entries depend only on their flags.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;
        // the item id carries the playlist position
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);

                case 1:
                    // Groups 1, 2 and 3 share one flow with the group id as the request type.
                    // Write-settings access is checked first; only with it does the
                    // storage-permission step run, and only that step sets the sound.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings())
                            requestRingtonePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }

                    handled = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings())
                            requestRingtonePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }

                    handled = true;
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings())
                            requestRingtonePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }

                    handled = true;
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent newIntent = null;

                        // Sharing a single row uses describeTrack and falls back to the app name
                        // for an empty result; a missing playlist or item shows an error toast
                        // instead.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String myStatus = describeTrack(audioItem);
                                if (myStatus.length() == 0) {
                                    String app_name = AppUtils.getAppName(this, accentColor);
                                    myStatus = getString(R.string.listening_to, app_name);
                                }

                                newIntent = new Intent(Intent.ACTION_SEND);
                                newIntent.setType("text/plain");
                                newIntent.putExtra(Intent.EXTRA_TEXT, myStatus);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (newIntent != null)
                            startActivity(newIntent);
                    }

                    handled = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Storing the item and showing the progress dialog is enough, because
                            // onPrepareDialog starts the fetch for pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Group 11 downloads a cacheable, non-live item with autoplay. The
                            // bound cache service is called directly; otherwise the cache service
                            // is started with a DOWNLOAD intent carrying the same uri and flag.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.alvario.Pac.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.alvario.Pac.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.alvario.Pac.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Group 12 is the same download without autoplay.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.alvario.Pac.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.alvario.Pac.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.alvario.Pac.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                case 13:
                    // Group 13 cancels a download, but only through a bound cache service and only
                    // while the item's state is DOWNLOADING; the cancel goes to FileDownloader.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            AudioCacheService service = audioCacheService;
                            String uri = audioItem.uri;
                            if (service.cacheManager != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = service.getStatus(uri);
                                if (state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.alvario.Pac.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.alvario.Pac.extra.FROM_URI", uri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                case 14:
                    // Groups 14 and 15 both start playing the row from the beginning.
                    playTrackAt(position);

                    handled = true;
                    break;

                case 15:
                    playTrackAt(position);

                    handled = true;
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Group 16 pauses, and only when the row is the current track of the
                        // playlist the service is playing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setUpdatePending(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio114841.this, audioService.getClass()));
                        }
                    }

                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        // Group 17 stops, under the same condition as pause.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setUpdatePending(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio114841.this, audioService.getClass()));
                        }
                    }

                    handled = true;
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        // Group 18 rewinds. For the service's current track it seeks to 0 and
                        // clears the cached progress; for any other row it only clears the cached
                        // progress, which needs the cache service. The list is redrawn whenever
                        // something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setUpdatePending(false);
                            audioService.seekTo(0);
                            updateList = true;

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    handled = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Group 19 deletes the cached audio, either directly or by starting
                            // the cache service with a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.alvario.Pac.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alvario.Pac.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound. Type and position are stored
     * first because the permission dialog and result arrive later. Without storage permission it
     * asks for it, showing an explanation dialog first if the platform suggests one; with
     * permission it sets the sound at once and clears the stored request.
     */
    private void requestRingtonePermission(int requestType, int position) {
        pendingPermissionType = requestType;
        pendingPermissionPosition = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request type is passed as the request code, so
                                // onRequestPermissionsResult can map codes 1 to 3 back to the
                                // sound type.
                                ActivityCompat.requestPermissions(Audio114841.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                // Do NOT reset permission parameters pendingPermissionType and pendingPermissionPosition (this gets done by onRequestPermissionsResult())
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, positiveListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                // Do NOT reset permission parameters pendingPermissionType and pendingPermissionPosition (this gets done by onRequestPermissionsResult())
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
            // nothing but still clears the stored request.
            switch (requestType) {
                case 1:
                    // pendingPermissionPosition holds the position stored at the top of this method.
                    setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one listener, which tells them apart by its
     * which argument; the cancel listener covers back-press and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * First step of setting a sound when the app cannot write system settings. After an
     * explanation, OK opens the system write-settings screen for this package with request code
     * 50, and the stored type and position wait for onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingPermissionType = requestType;
        pendingPermissionPosition = position;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.alvario.Pac"));
                        startActivityForResult(permIntent, 50);
                        // Do NOT reset permission parameters pendingPermissionType and pendingPermissionPosition (this gets done by onActivityResult())
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, positiveListener, cancelListener);
    }

    /**
     * Before Android M no special access is needed, so the check passes.
     */
    private boolean canWriteSystemSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSystemSettings() ) {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1)
                    requestRingtonePermission(pendingPermissionType, pendingPermissionPosition);
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the track-info texts and switches from the progress dialog to the info dialog. The
     * pending fetch state is cleared first, so cancelling and onSaveInstanceState no longer see a
     * fetch. The dialog work is posted to the handler, so it runs on the main thread even when a
     * task calls back from elsewhere.
     */
    private void showTrackInfoDialog(final AudioItem currentItem, final ShoutcastStats metaStats) {
        pendingLoadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With no stats, only the item's title is shown and the statistics text is
                    // empty, which hides that section.
                    if (metaStats == null || metaStats == ShoutcastStats.empty()) {
                        trackInfoTitle = currentItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String currentTrackTitle = metaStats.getSongTitle();
                        // The song title goes under the item title after a blank line: item "Radio
                        // One" with song "Tune" gives "Radio One", an empty line, then "Tune".
                        if (currentTrackTitle.length() > 0)
                            trackInfoTitle = currentItem.title + lineSeparator + lineSeparator + currentTrackTitle;
                        else
                            trackInfoTitle = currentItem.title;

                        // A non-zero status field counts as online; the remaining lines format
                        // listener counts and bitrate into string resources.
                        String status = metaStats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, metaStats.currentListeners, metaStats.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, metaStats.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, metaStats.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metaStats.bitrate);

                        trackInfoShoutcast = status + lineSeparator + listeners + lineSeparator + peak + lineSeparator + max + lineSeparator + bitrate;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;

                    // A freshly opened dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldLoadTrackInfo(currentItem.uri);
                }
            });
        }
    }

    /**
     * Fetch statistics only for a non-null uri that differs from the last failed one; after a
     * failed fetch for stream A, A is skipped but stream B is still fetched.
     */
    private boolean shouldLoadTrackInfo(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {

            default:
                dialog = super.onCreateDialog(id);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog clears the flag, so saved state no longer
                                // asks for it to be filled.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The indeterminate progress dialog stays up while a fetch runs; cancelling it
                // cancels the task and removes the dialog, but only if a task is still pending.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);

                            pendingLoadTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;

            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title is replaced by a placeholder, so the title line never
                        // shows blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }

                    // Each optional section has a heading, a divider and a text view, and all
                    // three are shown only when that text is non-empty, so an empty artist hides
                    // the whole artist block.
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restoring the scroll offset is posted until after layout, because
                            // scrolling before the text is measured has no effect.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;

            // Starting the fetch here means that it also restarts when the platform shows a
            // restored progress dialog again, using the pendingItem read from the bundle.
            case DIALOG_GETTING_TRACK_INFO:

                final AudioItem trackItem = pendingItem;
                // With no item to fetch, the dialog is removed on the next handler turn instead of
                // during its own preparation.
                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // Live streams are asked for statistics unless that stream failed before; any
                // result that is not a stats object counts as a failure.
                if (trackItem.type.isLiveStream()) {
                    if (shouldLoadTrackInfo(trackItem.uri)) {
                        pendingItem = trackItem;

                        TaskCallbacks metadataCallback = new TaskCallbacks() {
                            public void onPostExecute(Object result) {
                                // Any result other than ShoutcastStats, null included, shows the
                                // dialog with empty statistics and keeps the stream from being
                                // fetched again.
                                if (result instanceof ShoutcastStats)
                                    showTrackInfoDialog(trackItem, (ShoutcastStats) result);
                                else {
                                    lastBadHtml = trackItem.uri;
                                    showTrackInfoDialog(trackItem, ShoutcastStats.empty());
                                }
                            }

                            public void onProgressUpdate(Object arg) {
                            }
                        };

                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        pendingLoadTask = metadataTask;

                        metadataTask.execute(trackItem.uri);

                        break;
                    }

                    // A stream that failed before shows the dialog at once with empty statistics
                    // and no fetch.
                    showTrackInfoDialog(trackItem, ShoutcastStats.empty());
                } else {
                    // Non-live items get a descriptor task; any result that is not a stats object
                    // shows empty statistics without marking the item as failed.
                    pendingItem = trackItem;

                    TaskCallbacks descriptorCallback = new TaskCallbacks() {
                        public void onPostExecute(Object result) {
                            if (result instanceof ShoutcastStats)
                                showTrackInfoDialog(trackItem, (ShoutcastStats) result);
                            else
                                showTrackInfoDialog(trackItem, ShoutcastStats.empty());
                        }

                        public void onProgressUpdate(Object arg) {
                        }

                    };

                    // Bundled assets are opened as a file descriptor for the asset task; other
                    // items are fetched by uri through the URL task.
                    if (trackItem.isAsset()) {
                        AssetDescriptorTask assetDescriptorTask = new AssetDescriptorTask(descriptorCallback);
                        pendingLoadTask = assetDescriptorTask;
                        AssetFileDescriptor afd;
                        try {
                            String track = trackItem.uri;
                            String item_path = track;
                            // Asset paths are relative to the playlist's asset folder when one is
                            // set. Example: folder tracks and uri a.mp3 open tracks/a.mp3. A dialog
                            // restored before the playlist has loaded again has no folder to use.
                            String asset_folder = (playlist != null) ? playlist.assetFolder : null;
                            if (asset_folder != null && !"".equals(asset_folder))
                                item_path = asset_folder + "/" + track;
                            afd = getAssets().openFd(item_path);

                            assetDescriptorTask.execute(afd);

                            break;
                        } catch (IOException e) {
                            // A missing or unopenable asset ends the fetch and still shows the
                            // info dialog with whatever the item carries.
                            e.printStackTrace();

                            pendingLoadTask = null;
                            pendingItem = null; // so that it won't be used again

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        // could not open the file, show what we have
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfoDialog(trackItem, ShoutcastStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlDescriptorTask urlDescriptorTask = new UrlDescriptorTask(descriptorCallback);
                        pendingLoadTask = urlDescriptorTask;

                        urlDescriptorTask.execute(trackItem.uri);
                    }
                }

                break;
        }
    }

    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE; a device with no TelephonyManager at
     * all counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                default:
                    break;

                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Validates a ringtone, notification or alarm request and passes it to SetRingtoneService.
     * External storage must be mounted and writable, the row must hold an item, live streams are
     * refused, and a ringtone is refused on a device without telephony; each refusal shows a
     * toast.
     */
    private void setAsRingtoneOrSound(int position, int type) {

        // Ensure that external storage is writable before attempting to write anything
        //
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // Check for errors
            //
            boolean errorFound = false;
            if (playlist == null) {
                errorFound = true;
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    errorFound = true;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLiveStream()) {
                    errorFound = true;
                    String ringTypeStr = getRingtoneTypeLabel(type);
                    String text = getString(R.string.unable_to_set_live_stream, ringTypeStr);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) { // only give warning for wifi device ringtone
                    errorFound = true;
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }

            if (!errorFound) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // use SetRingtoneService
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.alvario.Pac.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.alvario.Pac.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.alvario.Pac.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        } else {
            String ringTypeStr = getRingtoneTypeLabel(type);
            String text = getString(R.string.unable_to_set_no_external_storage, ringTypeStr);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts; any other type throws, and
     * the callers pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Builds share text for one track inside the listening_to format. An empty title falls back to
     * the uri with no extras. Otherwise non-empty remix, mix and alt parts follow in parentheses,
     * separated by commas, and a shareable uri is appended: title "Song", remix "Club" and alt
     * "Live" give "Song (Club, Live)".
     */
    private String describeTrack(AudioItem item) {
        String track_title = "";

        if (item != null) {
            track_title = item.title;
            if (track_title == null || track_title.length() == 0) {
                if (item.uri == null || item.uri.length() == 0)
                    track_title = "";
                else
                    track_title = item.uri;
            } else {
                String remix_info = item.remixInfo;
                String mix_info = item.mixInfo;
                String alt_info = item.altInfo;

                boolean hasRemixInfo, hasMixInfo, hasAltInfo;
                hasRemixInfo = remix_info != null && remix_info.length() > 0;
                hasMixInfo = mix_info != null && mix_info.length() > 0;
                hasAltInfo = alt_info != null && alt_info.length() > 0;

                if (hasRemixInfo || hasMixInfo || hasAltInfo) {
                    track_title += " (";
                    if (hasRemixInfo) {
                        track_title += remix_info;
                        if (hasMixInfo) {
                            track_title += ", " + mix_info;
                        }
                        if (hasAltInfo) {
                            track_title += ", " + alt_info;
                        }
                    } else if (hasMixInfo) {
                        track_title += mix_info;
                        if (hasAltInfo) {
                            track_title += ", " + alt_info;
                        }
                    } else if (hasAltInfo) {
                        track_title += alt_info;
                    }
                    track_title += ")";
                }

                if (item.isUrlShareable()) {
                    if (track_title.length() > 0)
                        track_title += " ";
                    track_title += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, track_title);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio114841.this, audioService.getClass());
                    // The current index is sent as TRACK_INDEX, with 0 when there is no playlist;
                    // without a service the button does nothing.
                    int track_index = 0;
                    if (playlist != null)
                        track_index = playlist.getCurrentIndex();
                    intent.putExtra("com.alvario.Pac.extra.TRACK_INDEX", track_index);
                    intent.putExtra("com.alvario.Pac.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (vid == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Audio114841.this, audioService.getClass()));
            } else if (vid == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio114841.this, audioService.getClass()));
            } else if (vid == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they move just the local selection and redraw, or report that there is no
                // playlist.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio114841.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(Audio114841.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (vid == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio114841.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(Audio114841.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (vid == R.id.indicator_shuffle) {
                // toggle shuffle mode
                //
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }

            } else if (vid == R.id.indicator_repeat) {
                // toggle the repeat mode

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a
                // toast at each step.
                switch(repeatMode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        applyRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }
        }
    }

    /**
     * Puts an indeterminate spinner on the refresh item; before the menu exists it only sets
     * progressPending, which onCreateOptionsMenu turns into a spinner.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item's normal icon and clears progressPending, so a spinner that was
     * waiting for the menu is never shown.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressPending = false;
    }

    /**
     * Control views are looked up lazily and cached here; onStop clears the title and seek-bar
     * references so they are found again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Brings the seek bar and time labels in line with the service. The bar is disabled unless the
     * service plays this playlist. For an active service, the maximum is the duration, progress
     * and labels come from its position and duration, with -1 shown as 0:00, and a one-second
     * progressUpdater is scheduled while it plays.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only when no title view is cached, which happens after
                    // onStop or playTrackAt cleared it.
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitleText(trackTitle);
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. It reacts only to user drags, seeks only
                // while the service plays this playlist, and updates the time label as the thumb
                // moves.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Play or pause is shown according to whether the service is playing right now.
                updateControlVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age in milliseconds;
     * the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.alvario.Pac.Audio114841.PlaylistManager.action.LOAD", null, this,
                Audio114841_PlaylistManager.class);
        intent.putExtra("com.alvario.Pac.PlaylistManager.extra.FILENAME", "Audio114841_playlist.json");
        intent.putExtra("com.alvario.Pac.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to save the playlist. The playlist itself goes through the static
     * setCurrentPlaylist rather than the intent, so it is set before startService sends the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.alvario.Pac.Audio114841.PlaylistManager.action.SAVE", null, this,
                Audio114841_PlaylistManager.class);
        intent.putExtra("com.alvario.Pac.PlaylistManager.extra.FILENAME", "Audio114841_playlist.json");
        Audio114841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set when the audio service connects and cleared in onDestroy; a non-null value does not
     * prove the binding is still live, which is why serviceBound is tracked apart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true on connection and false on disconnection or onStop;
     * serviceStartPending is set when a bind is requested and cleared only in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceStartPending = false;

    // Configuration
    //
    private static boolean sTrackInfoEnabled = true;
    /**
     * These flags decide which entries buildItemContextMenu offers and whether
     * onContextItemSelected acts on them; here ringtone, notification and alarm are off, and share
     * is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids for the legacy managed dialogs, shared by showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private View trackInfoView;

    private CacheManager pendingTask;

    /**
     * Shows the pause button and hides play only when initiallyPlaying is true and the service
     * plays this playlist; in every other case play is shown and pause hidden.
     */
    private void updateControlVisibility(boolean initiallyPlaying) {
        boolean playingCurrent = initiallyPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL, and any unknown mode, restores the shuffle icon in the secondary tint; SHUFFLE
     * keeps the current icon and switches to the primary tint, so the tint alone tells the user
     * whether shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    iv.setImageDrawable(drawable);
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the primary
     * tint, and ALL_TRACKS the repeat icon in the primary tint. Within ALL_TRACKS, the plain color
     * filter set from colorPrimary is replaced at once by the primary-tint filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(drawable);

                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    iv.setImageDrawable(drawable);

                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:

                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(drawable);

                    int colorPrimary = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(colorPrimary);

                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible using blinkVisible; the
     * Paused branches start it, and Preparing, Playing and Stopped stop it and leave the label
     * visible.
     */
    private Blinker trackBlinker = new Blinker(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main thread; dialog changes from task callbacks go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar and the current-time label to the service's position, then posts itself
     * again one second later while the service is playing. It stops when there is no service or no
     * cached seek bar, or when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int currentPosition = audioService.getCurrentPosition();

            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private Toast toast = null;

    /**
     * A single Toast is reused, so quick taps on shuffle or repeat replace the message instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio114841.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * status_text is recorded before the view lookup, so the title survives in saved state even
     * while the controls are not inflated.
     */
    private void setTrackTitleText(String text) {
        status_text = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The playlist this screen shows. It may be the very object the service holds, when
     * onServiceConnected adopted it, so changes to it can reach playback directly.
     */
    private Playlist playlist;
    private int displayRotation = -1;
    /**
     * Visibility the blinker applies on its next run; it flips after every run.
     */
    private boolean blinkVisible = false;

    /**
     * Background pass that reconciles the cache service's records for every playlist item with the
     * files on storage and the current playback, returning whether any record changed so the list
     * can be redrawn.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio114841 activity;

        @Override
        protected final Object doInBackground(Object[] prms) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String extStorageState = Environment.getExternalStorageState();
                boolean externalStorageAvailable = false;
                // A read-only mount still counts as available, because this pass only checks that
                // files exist. When storage is not mounted at all, every downloaded item is marked
                // not downloaded.
                if (Environment.MEDIA_MOUNTED.equals(extStorageState))
                    // Storage is available and writable
                    externalStorageAvailable = true;
                else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState))
                    // Storage available, but only for reading
                    externalStorageAvailable = true;

                boolean isOnline = NetworkChecker.isOnline();
                if (activity.audioService != null) {
                    // The service's current item is used only when it plays this playlist;
                    // otherwise AudioItem.empty() is used, and playingCurrent is false anyway.
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (playingCurrent)
                        serviceItem = activity.audioService.getCurrentItem();
                    else
                        serviceItem = AudioItem.empty();

                    int item_count = activity.playlist.size();
                    for (int i = 0; i < item_count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String track_uri = item.uri;

                            boolean playing_item = false;
                            // The playing item is matched by the results of AudioItem.getFileName
                            // for both uris, compared ignoring case, rather than by the full uri.
                            if (serviceItem != null && item.uri != null && serviceItem.uri != null) {
                                String itemFilename = AudioItem.getFileName(item.uri);
                                String serviceItemFilename = AudioItem.getFileName(serviceItem.uri);
                                playing_item = itemFilename.equalsIgnoreCase(serviceItemFilename);
                            }

                            if (activity.audioCacheService.containsItem(track_uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(track_uri);
                                // An item recorded as downloaded whose file cannot be found is
                                // marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (externalStorageAvailable) {
                                        if (activity.audioCacheService != null && track_uri != null && track_uri.length() > 0) {
                                            String filePath = activity.audioCacheService.getFilePath(track_uri);
                                            File file = new File(filePath);
                                            if (file.exists())
                                                fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(track_uri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // A queued, cacheable, non-live item starts downloading without
                                // autoplay, but only while the device is online.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrent || !playing_item) {
                                        activity.audioCacheService.setStatus(track_uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The item the service is playing from this playlist is set to
                            // STREAMING or PLAYING while it plays and to PAUSED while paused; in
                            // any other service state it keeps its previous status.
                            if (playingCurrent && playing_item) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(track_uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(track_uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(track_uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-file check runs; queued
                    // downloads and play states are left untouched.
                    int item_count = activity.playlist.size();
                    for (int i = 0; i < item_count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String track_uri = item.uri;
                            if (activity.audioCacheService.containsItem(track_uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(track_uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (externalStorageAvailable) {
                                        if (activity.audioCacheService != null && track_uri != null && track_uri.length() > 0) {
                                            String filePath = activity.audioCacheService.getFilePath(track_uri);
                                            File file = new File(filePath);
                                            if (file.exists())
                                                fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(track_uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task, as after onStop, does not touch the list even if records changed.
            if (isCancelled())
                return;

            // The list is redrawn only when at least one cache record changed.
            if (updated) {
                // values have changed, so refresh the list

                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
