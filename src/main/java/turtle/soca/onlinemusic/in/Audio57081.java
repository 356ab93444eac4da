/*
 * Shows one audio playlist with transport controls. Playback runs in AudioService, downloads in
 * AudioCacheService, and both are bound in onStart and unbound in onStop; player, ringtone and
 * playlist-manager events arrive as local broadcasts handled by the inner receivers. The playlist
 * is either built at once from resource arrays or requested from Audio57081_PlaylistManager. In
 * that case a later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces the `playlist` field
 * and reconciles it with whatever playlist the service already holds. The service connections,
 * receivers and UI methods all share the audioService, audioCacheService, playlist, seekBar and
 * statusText fields, so most methods check these for null before use. Ringtone, notification and
 * alarm requests pass through a write-settings check and then a storage-permission check, and
 * pendingRequestCode and pendingTrackIndex carry the request across those dialogs and their result
 * callbacks.
 */
package turtle.soca.onlinemusic.in;

import android.Manifest;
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
 * The same instance is passed to PlaylistAdapter as both its click listener and its context-menu
 * listener, so row taps arrive in onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio57081 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Reconciles each playlist item's cache record with the files on storage and with the player's
	 * state off the UI thread. It returns true when it changed any record, so that onPostExecute
	 * redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Assigned by the cache service connection just before execute(); doInBackground
		 * dereferences it without a null check, so it must be set before the task runs.
		 */
		Audio57081 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean result = false;

			// With no playlist or no bound cache service there is nothing to reconcile, and the
			// task reports no change.
			if (this.activity.playlist != null && this.activity.audioCacheService != null)
			{
				String state = Environment.getExternalStorageState();
				// A read-only mount still counts, because this task only checks whether cached
				// files exist and never writes them.
				boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				// Connectivity gates only the step that starts queued downloads; the
				// file-existence checks run offline too.
				boolean downloadsAllowed = Connectivity.isConnected();

				if (this.activity.audioService != null)
				{
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// current item, and the isPlaylistCurrent tests below keep any track from
					// being marked as playing.
					boolean isPlaylistCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem current = (isPlaylistCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = this.activity.playlist.size();
					result = false;

					for (int i = 0; i < count; i++)
					{
						if (this.isCancelled())
						{
							break;
						}

						AudioItem item = this.activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String url = item.url;
						// URLs are compared after normalizeUrl and ignoring case, so two spellings
						// that normalize to the same text count as one file. A null URL on either
						// side makes this false.
						boolean sameFile = (current != null && item.url != null && current.url != null && AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(current.url)));

						// Only tracked URLs have a cache record to repair; untracked items go
						// straight to the playback-status step further down.
						if (this.activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = this.activity.audioCacheService.getItem(url);

							// A record flagged as downloaded whose file is gone is unpinned. The
							// file counts as gone when storage is absent, the file name is null or
							// empty, or the path does not exist.
							if (cacheItem.downloaded)
							{
								boolean downloadExists = (hasExternalStorage && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(url)).exists());

								if (!downloadExists)
								{
									this.activity.audioCacheService.setPinned(url, false);
									result = true;
								}
							}
							else
							if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								// Status DOWNLOADED without the downloaded flag is settled here:
								// the record is pinned if the file exists and reset to NONE if it
								// does not, and either way a change is reported.
								boolean downloadExists = (hasExternalStorage && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(url)).exists());

								if (downloadExists)
								{
									this.activity.audioCacheService.setPinned(url, true);
								}
								else
								{
									this.activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
								}

								result = true;
							}

							// Taken from the record fetched at the start of this iteration, before
							// the pin and status calls just above.
							CacheItem.Status status = cacheItem.status;

							// A QUEUED item starts its default download only when the device is
							// connected, the item is downloadable and it is not a live stream;
							// otherwise it stays queued for a later pass.
							if (downloadsAllowed && status == CacheItem.Status.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									this.activity.audioCacheService.downloadDefault(item.url);
								}
							}
							else
							if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
							{
								// A PLAYING or STREAMING mark left on a track that the service is
								// not currently playing is cleared to STOPPED.
								if (!isPlaylistCurrent || !sameFile)
								{
									this.activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
									result = true;
								}
							}
						}

						// For the service's current track, the record mirrors the player: playing
						// gives STREAMING or PLAYING according to isStreaming, paused gives
						// PAUSED, and any other state leaves the record alone. This runs even when
						// the URL was not tracked above.
						if (isPlaylistCurrent && sameFile)
						{
							boolean cacheStatusChanged = true;
							CacheItem.Status newCacheStatus;

							if (this.activity.audioService.isPlaying())
							{
								newCacheStatus = (this.activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
							}
							else
							if (this.activity.audioService.isPaused())
							{
								newCacheStatus = CacheItem.Status.PAUSED;
							}
							else
							{
								cacheStatusChanged = false;
								newCacheStatus = CacheItem.Status.NONE;
							}

							if (cacheStatusChanged)
							{
								this.activity.audioCacheService.setStatus(url, newCacheStatus);
								result = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the downloaded-file checks run, and
					// playback statuses are left as they are.
					int count = this.activity.playlist.size();
					result = false;

					for (int i = 0; i < count; i++)
					{
						if (this.isCancelled())
						{
							break;
						}

						AudioItem item = this.activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String url = item.url;

						if (this.activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = this.activity.audioCacheService.getItem(url);

							if (cacheItem.downloaded)
							{
								boolean downloadExists = (hasExternalStorage && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(url)).exists());

								// The file is still present, so nothing changes and result stays
								// as it was.
								if (downloadExists)
								{
									continue;
								}
								else
								{
									this.activity.audioCacheService.setPinned(url, false);
								}
							}
							else
							if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								boolean downloadExists = (hasExternalStorage && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getPath(url)).exists());

								if (downloadExists)
								{
									this.activity.audioCacheService.setPinned(url, true);
								}
								else
								{
									this.activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
								}
							}
							else
							{
								// Any other status needs no repair here, so the item is skipped
								// without reporting a change.
								continue;
							}

							// Reached only after an unpin, a pin or a reset to NONE.
							result = true;
						}
					}
				}
			}

			return result;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Runs on the UI thread. It redraws only if the pass changed something, was not
			// cancelled, and the list view still exists.
			if (!this.isCancelled() && result && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies player broadcasts to the controls. Every broadcast is dropped while the service's
	 * playlist is not this screen's, so playback started from another list does not move these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("turtle.soca.onlinemusic.in.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateStr = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.STATE");
				// valueOf throws IllegalArgumentException for a name outside PlayerState, and
				// NullPointerException when the STATE extra is missing.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateStr);

				switch (playerState)
				{
					// While a track is preparing, the title is taken from the service, the pause
					// button is shown, and position and time restart at zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}

					// While paused, the play button returns and the current-time view starts
					// blinking.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}

					case Stopped:
					{
						// seekBar is nulled in onStop, so a broadcast arriving after a restart
						// looks the view up again.
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// A stopped player blanks the title, except when the title already reads
						// the no-track text, which is then kept.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					default:
					{
						break;
					}
				}

				// The list is redrawn so that row state indicators follow the new player state.
				// recyclerView is set in onCreate and is not null-checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			if ("turtle.soca.onlinemusic.in.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The progress is in the same unit as the seek bar's maximum from getDuration,
					// and TimeFormatter turns it into the time label.
					int progress = intent.getIntExtra("turtle.soca.onlinemusic.in.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else
			if ("turtle.soca.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.NOW_PLAYING_TEXT");

				// An empty title shows the no-track text. A non-empty title is blanked while the
				// player is stopped and the title does not already read no-track, which matches
				// the Stopped branch above.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
					    statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}

				setTrackTitle(title);
			}
			else
			if ("turtle.soca.onlinemusic.in.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("turtle.soca.onlinemusic.in.broadcast.ERROR".equals(action))
			{
				// A broadcast without a message leaves the title unchanged.
				String errorMsg = intent.getStringExtra("turtle.soca.onlinemusic.in.extra.ERROR_MESSAGE");

				if (errorMsg != null)
				{
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("turtle.soca.onlinemusic.in.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			if ("turtle.soca.onlinemusic.in.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the results of requestPlaylistLoad and expandPlaylist. LOADED and EXPANDED both
	 * adopt the manager's current playlist; NOT_LOADED falls back to an expansion, which later
	 * answers with EXPANDED.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before `playlist` is replaced, so it compares the service against the
				// playlist this screen showed until now. It is true when the service has no
				// playlist or holds that same one.
				boolean startAudioService = (audioService != null &&
											 (audioService.getPlaylist() == null ||
										      audioService.getPlaylist().isSameAs(playlist)));

				// The modes are read from preferences before the swap, so the user's shuffle and
				// repeat settings carry over to the new playlist object.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio57081_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncPlaylists copies the service's current track and player state into the
					// new playlist, and itself hands that playlist to the service when the two
					// match.
					syncPlaylists(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the LOADED path saves here; the expand request already asks the manager
					// to save after expanding.
					savePlaylist();

					if (startAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// Only after a load does the screen refresh the seek bar and title and restart
					// the pause blink, since the service may already be on this playlist.
					updatePlaybackUi();

					if (audioService != null &&
					   	isPlayingThisPlaylist() &&
					   	audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						startTitleBlink();
					}
				}
			}
			else
			if ("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be used, so a fresh playlist is built by expansion and
				// delivered later as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else
			if ("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean startAudioService = (audioService != null &&
											 (audioService.getPlaylist() == null ||
										      audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio57081_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylists(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (startAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// The spinner started by expandPlaylist stops whether or not a playlist came back.
				stopRefreshAnimation();
			}
			else
			if ("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else
			if ("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistStatus status = null;
				String statusStr = intent.getStringExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.STATUS");

				if (statusStr != null)
				{
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the
					// spinner, because only an expansion starts it.
					status = PlaylistStatus.valueOf(statusStr);

					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}

		/**
		 * Before the service receives newPlaylist, this carries over the service's current track
		 * index and player state, so reloading the same list does not lose the track that is
		 * playing. Both callers assign `playlist = newPlaylist` first, so the comparison below is
		 * between the service's playlist and the new one.
		 */
		private void syncPlaylists(Playlist newPlaylist)
		{
			if (audioService != null &&
				newPlaylist != null)
			{
				Playlist playbackPlaylist = audioService.getPlaylist();

				if (playbackPlaylist != null)
				{
					/*
					 * Check for matching items in the playlist and audio service, and
					 * use the state of the current track from the audio service.
					*/

					Playlist.checkConsistency();

					// Matching starts true, so the track search is skipped when both are the same
					// object. Otherwise a difference in any listed field, including the current
					// track index, clears the flag.
					boolean matchingPlaylists = true;

					if (playlist != playbackPlaylist)
					{
						if (playlist != null)
						{
							Playlist other = playlist;

							if (!EqualsHelper.equal(playbackPlaylist.title, other.title) ||
								!EqualsHelper.equal(playbackPlaylist.id, other.id) ||
								!EqualsHelper.equal(playbackPlaylist.source, other.source) ||
								!EqualsHelper.equal(playbackPlaylist.folder, other.folder) ||
								!EqualsHelper.equal(playbackPlaylist.shuffleMode, other.shuffleMode) ||
								!EqualsHelper.equal(playbackPlaylist.description, other.description) ||
								!EqualsHelper.equal(playbackPlaylist.repeatMode, other.repeatMode) ||
								!EqualsHelper.equal(playbackPlaylist.version, other.version) ||
								!EqualsHelper.equal(playbackPlaylist.items, other.items) ||
								!EqualsHelper.equal(playbackPlaylist.shuffleOrder, other.shuffleOrder) ||
								playbackPlaylist.getCurrentTrack() != other.getCurrentTrack())
							{
								matchingPlaylists = false;
							}
						}
						else
						{
							matchingPlaylists = false;
						}
					}

					if (!matchingPlaylists)
					{
						// The service holds a different playlist, so it is left untouched: the
						// early return also skips setPlaylist, and the service keeps its own list.
						if (!playbackPlaylist.isSameAs(newPlaylist))
						{
							return;
						}

						int currentTrack = playbackPlaylist.getCurrentTrack();

						// The service's index is kept when it still points at the service's
						// current item. Otherwise newPlaylist is searched, first with equals and
						// then by URL ignoring case. Example: the current item has URL "A.mp3" and
						// sits at index 3 with a changed title, so equals fails, the URL search
						// finds it, and currentTrack becomes 3.
						if (currentTrack == -1 || !AudioItem.same(playbackPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
						{
							AudioItem current = audioService.getCurrentItem();
							currentTrack = -1;

							if (current != null)
							{
								if (newPlaylist.items != null)
								{
									for (int i = 0, count = newPlaylist.items.size(); i < count; i++)
									{
										if (current.equals(newPlaylist.items.get(i)))
										{
											currentTrack = i;
											break;
										}
									}
								}

								if (currentTrack == -1)
								{
									String currentUrl = current.url;

									if (newPlaylist.items != null && currentUrl != null)
									{
										for (int i = 0, count = newPlaylist.items.size(); i < count; i++)
										{
											if (currentUrl.equalsIgnoreCase(newPlaylist.items.get(i).url))
											{
												currentTrack = i;
												break;
											}
										}
									}
								}
							}
						}

						// An index of -1 or one outside the new list leaves newPlaylist's own
						// current track in place.
						if (newPlaylist.isValidIndex(currentTrack))
						{
							newPlaylist.setCurrentTrack(currentTrack);
						}
					}

					// The player state is copied so that the new object reports what the service
					// is doing.
					newPlaylist.playerState = audioService.getPlayerState();
				}

				// Also reached when the service has no playlist yet, so a first load still hands
				// the list over.
				audioService.setPlaylist(newPlaylist);
				audioService.errorCount = 0;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Intent extra naming a track index to play once both the playlist and the service are ready;
	 * the default of -1 means none.
	 */
	public	static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/*
	 * Static variables.
	*/

	public	static final int STATUS_DIALOG = 3;
	/**
	 * Context-menu group IDs. onContextItemSelected dispatches on the group, and each menu item's
	 * id holds the track position.
	 */
	private	static final int SHARE_CONTEXT_GROUP_ID = 4;
	private	static final int RINGTONE_CONTEXT_GROUP_ID = 1;
	private	static final int NOTIFICATION_CONTEXT_GROUP_ID = 2;
	private	static final int ALARM_CONTEXT_GROUP_ID = 3;
	private	static final int CACHE_SAVE_AND_PLAY_CONTEXT_GROUP_ID = 11;
	private	static final int CACHE_SAVE_CONTEXT_GROUP_ID = 12;
	private	static final int CACHE_CANCEL_CONTEXT_GROUP_ID = 13;
	private	static final int PLAY_CONTEXT_GROUP_ID = 14;
	private	static final int PLAY_ALT_CONTEXT_GROUP_ID = 15;
	private	static final int PAUSE_CONTEXT_GROUP_ID = 16;
	private	static final int STOP_CONTEXT_GROUP_ID = 17;
	private	static final int REWIND_CONTEXT_GROUP_ID = 18;
	private	static final int CACHE_DELETE_CONTEXT_GROUP_ID = 19;
	/**
	 * These request codes also act as pendingRequestCode and choose the sound type in
	 * ensureStoragePermission and onRequestPermissionsResult.
	 */
	private	static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private	static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private	static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound request when it returns.
	 */
	private	static final int WRITE_SETTINGS_REQUEST = 50;
	private	static final int TRACK_INFO_GROUP_ID = 6;
	/**
	 * STATUS_DIALOG is a progress dialog shown while track info is fetched, and TRACK_INFO_DIALOG
	 * shows the result.
	 */
	static final int TRACK_INFO_DIALOG = 2;

	/**
	 * When a notification's intent sets this extra, startPlayback stays false, so reopening the
	 * screen does not start track 0.
	 */
	private	static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * The shared cache file that the cache service is switched to on connect.
	 * PLAYLIST_CACHE_FILENAME is merged into it through AudioCacheLoader.
	 */
	private	static final String CACHE_FILENAME = "audio_cache.dat";
	private	static final String PLAYLIST_CACHE_FILENAME = "Audio57081_cache.dat";

	/**
	 * Builds share text of the form title (artist, album, year) followed by the URL, using only
	 * the non-empty parts. Example: title "Song", no artist, album "LP", year "1999" gives "Song
	 * (LP, 1999)". With no title the URL alone is used, and with neither the text is empty. The
	 * result is always passed through the listening_to format.
	 */
	private String describeTrack(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null &&
				title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						    if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					if (hasYear)
					{
						title += year;
					}
			
					title += ")";
				}

				// When the item asks for its URL to be shared, the URL follows the title after one
				// space.
				if (item.shouldShareUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.url;
				}

				text = title;
			}
			else
			{
				String url = item.url;

				if (url != null && url.length() > 0)
				{
					text = item.url;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/*
	 * Instance variables.
	*/

	int activityIndex = -1;

	/**
	 * The trackInfo fields are filled by showTrackInfo, read by onPrepareDialog for
	 * TRACK_INFO_DIALOG, and saved and restored across recreation so an open dialog survives
	 * rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. The context menu sets it, onPrepareDialog consumes it
	 * for STATUS_DIALOG, and showTrackInfo, a dialog cancel or onDestroy clears it.
	 */
	AudioItem pendingItem;
	LoadPlaylistTask pendingTask;
	/**
	 * A stream URL equal to this is not fetched again by isNewUrl, and the dialog shows it without
	 * stream data. It is saved under the key "LastBad7Html".
	 */
	volatile String lastFailedUrl;

	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle. It is compared with the no-track string to decide
	 * whether later updates may overwrite the title, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * Set when the service connects and nulled in onDestroy; callers throughout check it before
	 * use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Created each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask syncTask;

	private View trackInfoView;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private MenuItem refreshMenuItem;

	/**
	 * Together with pendingRequestCode, these hold a sound request across permission dialogs, the
	 * settings screen and result callbacks; -1 means none is pending.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRequestCode = -1;
	private int autoPlayTrack = -1;

	private boolean cacheBound;
	/**
	 * True only on a fresh start not opened from a notification. It is consumed once, by whichever
	 * of onServiceConnected or refreshPlaylistView first sees both the playlist and the service.
	 */
	private boolean startPlayback;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefresh;
	private boolean titleBlinkOn = false;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection callback arrives.
	 */
	private boolean bindRequested = false;
	/**
	 * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * starts it once the item is there.
	 */
	private boolean refreshAnimating;
	/**
	 * These three flags gate both the context menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareContextAllowed = true;
	private boolean shareActionShown = true;
	private boolean playlistExpandable;
	private boolean retainingInstance;

	/**
	 * defaultTint colours the main controls and the active states of shuffle and repeat, while
	 * tint colours their inactive states; applyTint recomputes both from the theme.
	 */
	private int defaultTint = 0xdfffffff;
	private int tint = defaultTint;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	private AudioCache playlistLoader;

	boolean showingTrackInfo;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private Toast toast = null;

	/**
	 * Created with the activity, so work posted to it runs on the UI thread; used to open dialogs
	 * from task callbacks.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private static boolean active = true;

	/**
	 * On connect, it either hands this playlist to the service or adopts the service's playlist
	 * object, then consumes any pending auto-play or startPlayback request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService)
		{
			// The binder's reference may yield null, which is why later steps check audioService.
			audioService = (AudioService)((ServiceBinder)boundService).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null &&
				isPlayingThisPlaylist() &&
				audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				startTitleBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service has no tracks it receives this playlist. If it holds the same
				// playlist, the service's object is adopted so that both share the current track
				// and state. If it holds a different one, both keep their own lists.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setResumePending(false);

						// The cast assumes the adapter was set by refreshPlaylistView.
						PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An auto-play index plays here without checking the player state, and it also
				// clears startPlayback so track 0 does not start as well.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayback = false;
				}
				else
				if (startPlayback)
				{
					// As in refreshPlaylistView, a track that plays is not started again.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(0);
					}
					startPlayback = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService)
		{
			// Like the audio service, the cache service is reached through the binder's reference.
			audioCacheService = (AudioCacheService)((ServiceBinder)boundService).serviceRef.get();
			cacheBound = true;

			AudioCacheService service = audioCacheService;

			// Switches the service's active cache to CACHE_FILENAME. If the service already has a
			// different named file loaded, that cache is registered and saved under its own name
			// before the switch. The second argument to loadCache is true only when the service
			// had no file name.
			if (CACHE_FILENAME.length() > 0)
			{
				if (service.cache != null)
				{
					if (!CACHE_FILENAME.equals(service.currentFile))
					{
						if (service.currentFile == null || service.currentFile.length() <= 0)
						{
							service.loadCache(CACHE_FILENAME, true);
						}
						else
						{
							AudioCacheService.registerCache(service.currentFile, service.cache);
							service.saveCache(service.currentFile);
							service.loadCache(CACHE_FILENAME, false);
						}
					}
				}
				else
				{
					service.loadCache(CACHE_FILENAME, false);
				}
			}

			service = audioCacheService;

			// Merges a playlist-specific cache file into the shared one through AudioCacheLoader,
			// unless the service reports that file as not found or it is already the current file.
			if (PLAYLIST_CACHE_FILENAME.length() > 0 &&
				!AudioCacheService.isNotFound(service, PLAYLIST_CACHE_FILENAME) &&
				!PLAYLIST_CACHE_FILENAME.equals(service.currentFile))
			{
				Intent intent = new Intent(service, AudioCacheLoader.class);
				intent.putExtra("turtle.soca.onlinemusic.in.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
				intent.putExtra("turtle.soca.onlinemusic.in.extra.MERGE_AND_DELETE", true);
				service.startService(intent);
			}

			// The sync task starts only here, because it needs audioCacheService to be bound.
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio57081.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The playlist loader is dropped together with the cache binding.
			playlistLoader = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and hidden, producing the pause blink;
	 * startTitleBlink schedules it after blinker.delayMillis.
	 */
	private DelayedBlinker blinker = new DelayedBlinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and time label from the service and reposts itself every 1000 ms while
	 * the service is playing; it stops when playback stops. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getCurrentPosition();

				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/*
	 * Instance methods.
	*/

	@Override
	public final void onItemClick(int trackIndex)
	{
		// A negative position, as given when the adapter has no row position, is ignored.
		if (trackIndex < 0)
		{
			return;
		}
	
		playTrack(trackIndex);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Every entry gets the row position as its item id so that onContextItemSelected knows
		// which track was chosen.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as reported by hasTelephony.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(RINGTONE_CONTEXT_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(NOTIFICATION_CONTEXT_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(ALARM_CONTEXT_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareContextAllowed)
			{
				menu.add(SHARE_CONTEXT_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio57081_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio57081.navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen: if permission was granted, the pending
		// request continues with the storage-permission step; otherwise it is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		// Play gives the service this playlist and starts at the playlist's current track, or at 0
		// when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("turtle.soca.onlinemusic.in.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentTrack());
				intent.putExtra("turtle.soca.onlinemusic.in.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else
		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else
		if (id == R.id.prev)
		{
			// While the service plays this playlist, previous and next are sent to it. Otherwise
			// only the local selection moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
			
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
			
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode newMode;
		    String newModeLabel;
		    // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
		    Playlist.ShuffleMode currentMode = getShuffleMode();
		
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newMode = Playlist.ShuffleMode.SHUFFLE;
				newModeLabel = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				newModeLabel = getString(R.string.audio_shuffle_is_off);
			}

			setPlaylistMode(newMode, newModeLabel);
		}
		else
		if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode newMode = null;
		    String newModeLabel = null;
		    Playlist.RepeatMode currentMode = getRepeatMode();
		
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Any other value leaves
			// newMode null and changes nothing.
			switch (currentMode)
			{
				case OFF:
				{
					newMode = Playlist.RepeatMode.ONE_TRACK;
					newModeLabel = getString(R.string.repeating_current_song);
					break;
				}
			
				case ONE_TRACK:
				{
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					newModeLabel = getString(R.string.repeating_all_songs);
					break;
				}
			
				case ALL_TRACKS:
				{
					newMode = Playlist.RepeatMode.OFF;
					newModeLabel = getString(R.string.repeat_is_off);
					break;
				}

				default:
				{
					break;
				}
			}

			if (newMode != null)
			{
				setRepeatMode(newMode, newModeLabel);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
	
		// Items without a track id go to the base class.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		AudioItem track;
	
		switch (groupId)
		{
			case TRACK_INFO_GROUP_ID:
			{
				// Opening STATUS_DIALOG causes onPrepareDialog to start the info fetch for
				// pendingItem.
				if (playlist != null)
				{
					track = playlist.getItem(itemId);
			
					if (track != null)
					{
						pendingItem = track;
						showDialog(STATUS_DIALOG);
					}
				}

				return true;
			}

			case RINGTONE_CONTEXT_GROUP_ID:
			{
				// Setting a sound first needs write-settings permission on newer systems and then
				// storage permission; both paths carry the track index.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
					}
				}

				return true;
			}
		
			case NOTIFICATION_CONTEXT_GROUP_ID:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
					}
				}

				return true;
			}

			case ALARM_CONTEXT_GROUP_ID:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
					}
				}

				return true;
			}
		
			case SHARE_CONTEXT_GROUP_ID:
			{
				Intent intent = null;

				if (shareContextAllowed)
				{
					if (playlist != null)
					{
						AudioItem shared = playlist.getItem(itemId);

						if (shared != null)
						{
							String text = describeTrack(shared);

							// If describeTrack produced nothing, the activity's title is shared
							// instead.
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				return true;
			}

			// Downloads the track and passes the cache service a PendingIntent that plays it,
			// carrying the track index, playlist id, manager prefix, optional title and a nested
			// PendingIntent that reloads the playlist from its JSON file. Separate request codes
			// from RequestCodes.next() keep the two PendingIntents distinct.
			case CACHE_SAVE_AND_PLAY_CONTEXT_GROUP_ID:
			{
				if (playlist != null)
				{
					track = playlist.getItem(itemId);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = track.title;
						Intent playIntent = new Intent("turtle.soca.onlinemusic.in.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("turtle.soca.onlinemusic.in.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("turtle.soca.onlinemusic.in.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("turtle.soca.onlinemusic.in.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("turtle.soca.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX", Audio57081_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("turtle.soca.onlinemusic.in.extra.TITLE", trackTitle);
						}

						Intent loadPlaylistIntent = Audio57081_PlaylistManager.createLoadIntent(this, "Audio57081_playlist.json");
						playIntent.putExtra("turtle.soca.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

						// If no PendingIntent can be made, no download is started.
						if (pendingPlay == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// The bound service is called directly; without a binding, a DOWNLOAD
						// intent starts the service instead.
						if (audioCacheService != null)
						{
							audioCacheService.download(track.url, false, true, pendingPlay);
						}
						else
						{
							Intent intent = new Intent("turtle.soca.onlinemusic.in.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("turtle.soca.onlinemusic.in.extra.FROM_URI", track.url);
							intent.putExtra("turtle.soca.onlinemusic.in.extra.AUTOPLAY", true);
							intent.putExtra("turtle.soca.onlinemusic.in.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(intent);
						}
					}
				}

				return true;
			}
		
			case CACHE_SAVE_CONTEXT_GROUP_ID:
			{
				if (playlist != null)
				{
					track = playlist.getItem(itemId);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadDefault(track.url);
						}
						else
						{
							Intent intent = new Intent("turtle.soca.onlinemusic.in.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("turtle.soca.onlinemusic.in.extra.FROM_URI", track.url);
							intent.putExtra("turtle.soca.onlinemusic.in.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			
				return true;
			}
		
			case CACHE_CANCEL_CONTEXT_GROUP_ID:
			{
				if (playlist != null && audioCacheService != null)
				{
					track = playlist.getItem(itemId);

					if (track != null)
					{
						AudioCacheService service = audioCacheService;
						String url = track.url;

						if (service.cache != null && url != null && url.length() > 0)
						{
							CacheItem.Status status = service.cache.getStatus(url);

							// Only queued or running downloads can be cancelled. The cancel intent
							// names the URL, a timestamp and the service's current cache file.
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
							{
								Intent intent = new Intent("turtle.soca.onlinemusic.in.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("turtle.soca.onlinemusic.in.extra.FROM_URI", url);
								intent.putExtra("turtle.soca.onlinemusic.in.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("turtle.soca.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", service.currentFile);
								service.startService(intent);
							}
						}
					}
				}
			
				return true;
			}
		
			case PLAY_CONTEXT_GROUP_ID:
			case PLAY_ALT_CONTEXT_GROUP_ID:
			{
				playTrack(itemId);
				return true;
			}
		
			case PAUSE_CONTEXT_GROUP_ID:
			{
				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId))
				{
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			
				return true;
			}

			case STOP_CONTEXT_GROUP_ID:
			{
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId))
				{
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			
				return true;
			}

			case REWIND_CONTEXT_GROUP_ID:
			{
				if (audioService != null && playlist != null)
				{
					boolean handled = false;

					// Rewinding the playing track seeks to 0 and resets its stored progress. For
					// any other track only the stored progress is reset, which needs the cache
					// service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId))
					{
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getItemUrl(itemId), 0);
						}

						handled = true;
					}
					else
					if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getItemUrl(itemId), 0);
						handled = true;
					}
				
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
			
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;
			}

			case CACHE_DELETE_CONTEXT_GROUP_ID:
			{
				if (playlist != null)
				{
					track = playlist.getItem(itemId);

					if (track != null)
					{
						if (audioCacheService != null)
						{
							// Deletes through the bound service, or by starting it with a DELETE
							// intent when it is not bound.
							audioCacheService.deleteCachedFile(track.url);
						}
						else
						{
							Intent intent = new Intent("turtle.soca.onlinemusic.in.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("turtle.soca.onlinemusic.in.extra.FROM_URI", track.url);
							startService(intent);
						}
					}
				}

				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio57081_activity_title);

		// Inflates the controls into the stub. Using View.NO_ID keeps the inflated layout's own
		// id, which onToolbarSwatchReady later looks up.
		ViewStub viewStub = findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();

			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);

		if (button != null)
		{
			button.setOnClickListener(this);
		}
	
		button = findViewById(R.id.next);

		if (button != null)
		{
			button.setOnClickListener(this);
		}
	
		button = findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setOnClickListener(this);
		}
	
		button = findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// Later code calls recyclerView.getAdapter() without a check, so the layout must contain
		// this view.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		/* lookup THIS activity. */

		if (activityIndex == -1)
		{
			// activityIndex becomes the array position whose package-prefixed entry equals this
			// class's name, or -1 if none does. Example: package "p" and entry "Audio57081" match
			// the class "p.Audio57081".
			String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);

			String activityClassName = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int index;
			int count;
		
			for (index = 0, count = activityClassNames.length; index < count; index++)
			{
				if (activityClassName.equals(packagePrefix + activityClassNames[index]))
				{
					break;
				}
			}
		
			if (index >= count)
			{
				index = -1;
			}

			activityIndex = index;
		}

		boolean restoredPendingItem = false;

		// Restores dialog, title and refresh state saved by onSaveInstanceState, under the same
		// keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				restoredPendingItem = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean intentFromNotification = false;
		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intentFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Only a fresh start that was not opened from a notification may auto-start playback.
		startPlayback = (savedInstanceState == null && !intentFromNotification);

		// If the manager is idle and the playlist is expandable, a load is requested. Its maximum
		// age is 0 when a track-info dialog is being restored, and 86,400,000 ms (24 hours)
		// otherwise.
		if (!Audio57081_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable)
			{
				needRefresh = true;

				boolean force = (showingTrackInfo || restoredPendingItem);
				requestPlaylistLoad(force ? 0L : 86400000L);
			}
			else
			{
				// A playlist that is not expandable is built at once from the resource arrays and
				// shown without a broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio57081/playlist_446734_271569_57081";
				expander.sourceType = Playlist.PlaylistExpander.SourceType.RESOURCES;

				Resources res = getResources();

				expander.setTracks(res.getStringArray(R.array.Audio57081_track_files),
						   res.getStringArray(R.array.Audio57081_track_titles),
						   res.getStringArray(R.array.Audio57081_track_descriptions),
						   res.getStringArray(R.array.Audio57081_track_types));

				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;

				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, its broadcast will deliver the playlist. Only a fresh
			// start recomputes whether the playlist is expandable.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				needRefresh = playlistExpandable;
			}

			if (Audio57081_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		/* Set up the volume rocker keys for media control. */

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

		/* store the current rotation */

		if (display != null)
		{
			// Records the display rotation at creation.
			lastRotation = display.getRotation();
		}

		// -1 asks applyTint to take the tint from the toolbar theme.
		applyTint(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		LayoutInflater inflater;
		AlertDialog.Builder builder;
		Dialog d;

		switch (id) {
		// The view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can
		// fill it and read its scroll position.
		case TRACK_INFO_DIALOG:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			builder = new AlertDialog.Builder(this);

			d = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							/* just close the dialog */

							showingTrackInfo = false;
						}
					}).create();

			return d;
		// Cancelling the progress dialog aborts the fetch and forgets the item.
		case STATUS_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(STATUS_DIALOG);
							}
						}

					});

			return progress;
		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem shareAction = null;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its icon when shown, and removed
		// otherwise.
		if (shareActionShown)
		{
			shareAction = menu.findItem(R.id.share);

			if (shareAction != null)
			{
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareAction.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed starts now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels an info fetch still running so that it does not report to a destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
	
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			
				handled = true;
				break;
			}
	
			// The shuffle items leave handled false, so the base class also sees them.
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
		
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
		
			case R.id.repeat_mode_single:
			{
				// Repeat items change the mode only when a playlist exists; otherwise they fall
				// through to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			
				break;
			}
		
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			
				break;
			}
		
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			
				break;
			}
		
			case R.id.refresh:
			{
				// The scroll position and track are saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
			
				handled = true;
			
				break;
			}
		
			case R.id.share:
			{
				handled = true;

				String text = "";

				// The service's now-playing text is preferred, plus the URL when the item allows
				// it. Otherwise the local current track is described, and as a last resort the
				// activity title is used.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem current = audioService.getCurrentItem();

					if (current != null && current.shouldShareUrl())
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += current.url;
					}
				}
				else
				if (playlist != null && playlist.getCurrentTrack() != -1)
				{
					text = describeTrack(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);

				break;
			}

			default:
			{
				break;
			}
		}
	
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and track each time the screen leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView text;
		TextView append;
		View heading;
		View line;

		switch (id) {
		case TRACK_INFO_DIALOG:

			// Each section shows its heading, divider and text only when its value is non-empty;
			// otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null) {

				text = trackInfoView.findViewById(R.id.title_text);

				if (text != null) {
					text.setText((trackInfoTitle != null && trackInfoTitle
							.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);

				append = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (append != null) {
						append.setText(trackInfoArtist);
						append.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (append != null) {
						append.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);

				append = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (append != null) {
						append.setText(trackInfoAlbum);
						append.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (append != null) {
						append.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);

				append = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (append != null) {
						append.setText(trackInfoYear);
						append.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (append != null) {
						append.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);

				append = trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (append != null) {
						append.setText(trackInfoShoutcast);
						append.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (append != null) {
						append.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);

				append = trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (append != null) {
						append.setText(trackInfoDescription);
						append.setVisibility(View.VISIBLE);

						/* restore the saved scroll position */

						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);

						// The scroll is posted so it runs after the view has laid out its text.
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView
											.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (append != null) {
						append.setVisibility(View.GONE);
					}
				}
			}
			break;

		case STATUS_DIALOG:
			// Live streams are fetched with TrackInfoTask, unless their URL equals lastFailedUrl,
			// in which case they are shown without stream data. Assets are read with
			// ShoutcastTask, and any other item is downloaded with DownloadTask. Without a pending
			// item, the error handler is posted.
			if (pendingItem != null)
			{
				if (pendingItem.type.isLiveStream())
				{
					String streamUrl = pendingItem.url;

					if (isNewUrl(streamUrl))
					{
						final AudioItem item = pendingItem;

						TrackLoadCallback callback = new TrackLoadCallback(this, item);
						TrackInfoTask infoTask = new TrackInfoTask(callback);
						pendingTask = infoTask;
						infoTask.execute(streamUrl);
					}
					else
					{
						showTrackInfo(pendingItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					AudioItem item = pendingItem;

					TrackInfoCallback callback = new TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						ShoutcastTask assetTask = new ShoutcastTask(callback);
						pendingTask = assetTask;

						try
						{
							String url = item.url;
							// A dialog restored before the playlist has loaded again takes the
							// folder of the manager's last playlist.
							Playlist source = (playlist != null ? playlist : Audio57081_PlaylistManager.getCurrentPlaylist());
							String playlistPath = (source != null ? source.folder : null);
							// Example: folder "music" and URL "a.mp3" open "music/a.mp3"; an empty
							// or missing folder opens "a.mp3".
							String filePath = (playlistPath != null && !"".equals(playlistPath) ? playlistPath + "/" + url : url);

							assetTask.execute(getAssets().openFd(filePath));
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the pending state is cleared and the
							// item's info is applied without file data.
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new TrackInfoApplier(this, item));
							}
						}
					}
					else
					{
						DownloadTask downloadTask = new DownloadTask(callback);
						pendingTask = downloadTask;
						downloadTask.execute(item.url);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new TrackInfoErrorHandler(this));
				}
			}

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		// Checks the submenu entry that matches the stored shuffle mode; any mode other than
		// SEQUENTIAL checks "on".
		item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
		
			if (submenu != null)
			{
				MenuItem active = null;
				Playlist.ShuffleMode mode = getShuffleMode();
			
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					active = submenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					active = submenu.findItem(R.id.shuffle_mode_on);
				}
			
				if (active != null)
				{
					active.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
		
			if (submenu != null)
			{
				MenuItem active = null;

				Playlist.RepeatMode mode = getRepeatMode();

				// The repeat submenu checks "off" for any mode other than ONE_TRACK and
				// ALL_TRACKS.
				switch (mode)
				{
					case ONE_TRACK:
					{
						active = submenu.findItem(R.id.repeat_mode_single);
						break;
					}
				
					case ALL_TRACKS:
					{
						active = submenu.findItem(R.id.repeat_mode_all);
						break;
					}

					default:
					{
						active = submenu.findItem(R.id.repeat_mode_off);
						break;
					}
				}
			
				if (active != null)
				{
					active.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				// The sound is set only when the first permission result is a grant; the track
				// comes from pendingTrackIndex.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
		
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
		
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
		
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared after any result, whether granted or denied.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the screen, the manager's last status is checked again: an EXPANDED list is
		// expanded again, and a SAVED one is loaded if it is at most a day old.
		if (playlistExpandable) {

			AdLoader.refresh();

			PlaylistStatus status = Audio57081_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the instance is being kept across a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView
					.findViewById(R.id.scrollview);

			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the playback mode preference each time the screen starts.
		playerType = PodcastPreferences.getPlaybackMode(this);

		// Binding uses the START action; onStop unbinds and resets both flags.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("turtle.soca.onlinemusic.in.audio.action.START", null, this, AudioService.class);
			intent.putExtra("turtle.soca.onlinemusic.in.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once and nulled in onStop, so every start registers a fresh
		// one.
		if (audioServiceReceiver == null)
		{
      		IntentFilter filter = new IntentFilter("turtle.soca.onlinemusic.in.broadcast.STATE_CHANGED");
      		filter.addAction("turtle.soca.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED");
      		filter.addAction("turtle.soca.onlinemusic.in.broadcast.POSITION_CHANGED");
			filter.addAction("turtle.soca.onlinemusic.in.broadcast.TRACK_CHANGED");
			filter.addAction("turtle.soca.onlinemusic.in.broadcast.ERROR");
      		filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

      		broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
      		IntentFilter filter = new IntentFilter("turtle.soca.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
      		filter.addAction("turtle.soca.onlinemusic.in.SetRingtoneService.ERROR");
      		filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

      		broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		/*
		 * Ensure our receivers are registered.
		*/

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		/*
		 * Save any playlist changes.
		*/

		if (playlistExpandable && !Audio57081_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		/*
		 * Cancel the cache status syncing task if it's running.
		*/

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		/*
		 * Detach from our service.
		*/

		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// onStart always binds the cache service, connected or not yet.
		unbindService(cacheServiceConnection);
		cacheBound = false;

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are cleared so that they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColour, int appIconTint) {

		// -1 means no vibrant colour was found, and the controls keep their background.
		if (vibrantColour != -1) {
			toolbarColor = vibrantColour;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyTint(appIconTint);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void applyTint(int appIconTint)
	{
		/* Fetch all the relevant application colours for this theme. */

		if (appIconTint == -1)
		{
			int defaultToolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

			if (defaultToolbarTheme != 0)
			{
				appIconTint = ThemeUtils.getIconTint(ThemeUtils.getStyle(this, defaultToolbarTheme));
				defaultTint = appIconTint;
			}
		}
		else
		{
			defaultTint = appIconTint;
		}

		tint = defaultTint;

		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			// The secondary tint for shuffle and repeat is derived from the theme and falls back
			// to defaultTint.
			tint = ThemeUtils.getSecondaryTint(ThemeUtils.getStyle(this, toolbarTheme), defaultTint);
		}

		/* Apply the app icon tint colour to overridden icons. */

		ImageView image = findViewById(R.id.play);

		if (image != null)
		{
			image.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		image = findViewById(R.id.pause);

		if (image != null)
		{
			image.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		TextView text = findViewById(R.id.track_title);

		if (text != null)
		{
			text.setTextColor(defaultTint);
		}

		text = findViewById(R.id.time_current);

		if (text != null)
		{
			text.setTextColor(defaultTint);
		}

		image = findViewById(R.id.prev);

		if (image != null)
		{
			image.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		image = findViewById(R.id.next);

		if (image != null)
		{
			image.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		image = findViewById(R.id.indicator_shuffle);

		if (image != null)
		{
			image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}

		image = findViewById(R.id.indicator_repeat);

		if (image != null)
		{
			image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}

		text = findViewById(R.id.time_total);

		if (text != null)
		{
			text.setTextColor(defaultTint);
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android M apps could write system settings without asking, so this is true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private void ensureStoragePermission(int requestCode, int index)
	{
		/*
		 * Permission is required to write to external storage.
		*/

		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When the system advises an explanation, a confirm dialog comes first; declining or
			// cancelling it drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
                	              new DialogInterface.OnClickListener()
								  {
                     	         	   @Override
                         	           public void onClick(DialogInterface dialog, int which)
                         	           {
                             	           switch (which)
                             	           {
                         	                   case DialogInterface.BUTTON_POSITIVE:
                             	           	       ActivityCompat.requestPermissions(Audio57081.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                             	           	       break;
                             	           	
                             	               case DialogInterface.BUTTON_NEGATIVE:
                             	               default:
                             	           	       pendingRequestCode = -1;
                         	                       pendingTrackIndex = -1;
					           	   				   break;
                             	           }
                             	       }
                         	      },
                     	          new DialogInterface.OnCancelListener()
					  			  {
					  				  @Override
					  				  public void onCancel(DialogInterface dialog)
					  				  {
                         				  pendingRequestCode = -1;
                         				  pendingTrackIndex = -1;
					  				  }
					  			  });
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			/*
			 * Permission already granted, so we can continue.
			*/

			switch (requestCode)
			{
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				{
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
			
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				{
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
			
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				{
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
				{
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener()
						  {
							  @Override
							  public void onClick(DialogInterface dialog, int which)
							  {
								  switch (which)
								  {
									  case DialogInterface.BUTTON_POSITIVE:
									  {
										  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										  // Opens the write-settings screen for this package; the
										  // result returns as WRITE_SETTINGS_REQUEST.
										  intent.setData(Uri.parse("package:turtle.soca.onlinemusic.in"));
										  startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
										  break;
									  }

									  case DialogInterface.BUTTON_NEGATIVE:
									  default:
									  {
										  pendingRequestCode = -1;
										  pendingTrackIndex = -1;
										  break;
									  }
								  }
							  }
						  },
						  new DialogInterface.OnCancelListener()
						  {
							  @Override
							  public void onCancel(DialogInterface dialog)
							  {
								  pendingRequestCode = -1;
								  pendingTrackIndex = -1;
							  }
						  });
	}

	private boolean hasTelephony()
	{
		// Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// none.
		boolean hasTelephony = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null)
		{
			int telephonyStatus = tm.getPhoneType();

			if (telephonyStatus == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	private String getTypeName(int ringtoneType)
	{
		int nameId = 0;

		// Only ringtone, notification and alarm types are valid; any other throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				nameId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nameId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				nameId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	
		return getString(nameId);
	}

	private boolean isNewUrl(String url)
	{
		// False for a null URL and for the last URL recorded as failed.
		return (url != null && !url.equals(lastFailedUrl));
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service holds a playlist that isSameAs reports as this one.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The current track is set before the lookup, so the adapter and the service see the
			// new index.
			playlist.setCurrentTrack(trackIndex);
		}
	
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
	
		if (adapter != null && adapter.playlist != null)
		{
			item = adapter.playlist.getItem(trackIndex);
		}
	
		if (item != null)
		{
			// Without a service nothing plays. If the service exists but is not bound, the play
			// intent is also used to bind, and onServiceConnected then refreshes the UI.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setResumePending(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("turtle.soca.onlinemusic.in.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				trackTitleView = null;

				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named preferences file, while savePlaybackState
		// uses the activity's own preferences.
		return getSharedPreferences("turtle.soca.onlinemusic.in.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
	
		SharedPreferences settings = getPrefs();
		// valueOf throws for an unknown stored name and never returns null, so the fallbacks below
		// run only when no preferences object is available.
		shuffleMode = (settings == null ? null : Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())));
	
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getPrefs();
		repeatMode = (settings == null ? null : Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())));

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Removing the action view restores the plain refresh icon.
			refreshMenuItem.setActionView(null);
		}

		refreshAnimating = false;
	}

	void startRefreshAnimation()
	{
		// With the menu item present, the spinner shows at once; otherwise the request is kept
		// until onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshAnimating = false;
		}
		else
		{
			/* start once the menu item is available */

			refreshAnimating = true;
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.action.SAVE", null, this, Audio57081_PlaylistManager.class);
		intent.putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio57081_playlist.json");
		// The manager reads the playlist to save from its static current playlist, so that must be
		// set before the service starts.
		Audio57081_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is, plus the player state and
			// current track. commit writes synchronously.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (topIndex == -1)
			{
				topIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = (settings == null ? null : settings.edit());

			if (prefsEditor != null)
			{
				prefsEditor.putInt("listIndex", topIndex);

				if (playlist != null)
				{
					prefsEditor.putString("playerState", playlist.playerState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentTrack());
				}

				prefsEditor.commit();
			}
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio57081_PlaylistManager.class);
		// Seeds the manager with a playlist that has no tracks yet and sends the resource IDs of
		// the track arrays for it to expand and save.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio57081/playlist_446734_271569_57081";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio57081_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57081_track_files);
		intent.putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57081_track_titles);
		intent.putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57081_track_descriptions);
		intent.putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57081_track_types);
		intent.putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio57081_playlist.json");
		intent.putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void requestPlaylistLoad(long maxAgeMillis)
	{
		// The manager loads the saved JSON playlist if it is no older than maxAgeMillis and
		// broadcasts the outcome.
		Intent intent = new Intent("turtle.soca.onlinemusic.in.Audio57081.PlaylistManager.action.LOAD", null, this, Audio57081_PlaylistManager.class);
		intent.putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio57081_playlist.json");
		intent.putExtra("turtle.soca.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and reused afterwards by swapping its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null)
		{
			// Restores the scroll position saved by savePlaybackState.
			int topIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(topIndex);
			}
		}

		// Auto-play and startPlayback start a track only when the player is stopped, or is paused
		// on another playlist, so a track already playing here continues.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean onSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !onSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			if (startPlayback)
			{
				boolean onSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !onSamePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With no pending request there is nothing to clear.
				return;
			}

			startPlayback = false;
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode newMode, String msg)
	{
		Playlist servicePlaylist = null;

		// Shuffling this playlist and the service's copy are done separately, so both follow the
		// new mode.
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean copied = false;

				// The local shuffle order is copied when it fits the service's list. Example: 12
				// order entries and 12 service items are copied; 12 against 10 makes the service
				// shuffle on its own.
				if (playlist != null &&
				    playlist.shuffleOrder != null &&
					(servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
				{
					/* copy the cached shuffle list */

					copied = true;
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
				}

				if (!copied)
				{
					/* Shuffle the tracks now. */

					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(newMode);

		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor prefsEditor = (settings == null ? null : settings.edit());

		if (prefsEditor != null)
		{
			// The new mode is stored so that getShuffleMode returns it on later reads and
			// restarts.
			prefsEditor.putString("PLAYLIST_MODE", newMode.name());
			prefsEditor.commit();
		}

		if (msg != null && (msg.length() > 0))
		{
			showToast(msg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newRepeatMode;
		}

		updateRepeatIcon(newRepeatMode);

		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor prefsEditor = (settings == null ? null : settings.edit());

		if (prefsEditor != null)
		{
			// The new repeat mode is stored so that getRepeatMode returns it on later reads and
			// restarts.
			prefsEditor.putString("REPEAT_MODE", newRepeatMode.name());
			prefsEditor.commit();
		}

		if (msg != null && (msg.length() > 0))
		{
			showToast(msg);
		}
	}

	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		// Only fully mounted storage counts here, since the sound file must be written.
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(externalStorageState);
	
		if (hasExternalStorage)
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
		
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean hasTelephony = hasTelephony();

						// A ringtone needs telephony, but notification and alarm sounds do not.
						if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("turtle.soca.onlinemusic.in.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("turtle.soca.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("turtle.soca.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeStr)
	{
		if (currentTimeView == null)
		{
			// The view is looked up lazily, because the controls come from an inflated stub.
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTimeText(String timeStr)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeStr);
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is kept even when the view is missing, so it can be saved and applied after
		// recreation.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		/* Ask the user to confirm the request. */
	
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String msg) {

		if (msg != null && (msg.length() > 0)) {
			// A single Toast is reused, so quick mode changes replace its text instead of queueing
			// new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			toast.setText(msg);
			toast.show();
		}
	}

	void showTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// The pending state is cleared at once, and the dialog work is posted to the UI thread.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						String shoutCast = "";

						removeDialog(STATUS_DIALOG);

    	        		// Stream data is shown only when info is set and is not the
    	        		// ShoutcastInfo.empty() object; a status of 0 is shown as offline.
    	        		if (info != null && info != ShoutcastInfo.empty())
        	    		{
							String lineEnding = System.getProperty("line.separator");

							if (info.getTitle().length() > 0)
							{
								// A non-empty stream title goes under the item's title, separated
								// by a blank line.
								trackInfoTitle = item.title + lineEnding + lineEnding + info.getTitle();
							}
							else
							{
	    	       				trackInfoTitle = item.title;
							}
	
							StringBuilder sb = new StringBuilder();

							String status = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);

							sb.append(status).append(lineEnding)
							  .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineEnding)
							  .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineEnding)
							  .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineEnding)
							  .append(getString(R.string.metadata_bitrate, info.bitrate));

							shoutCast = sb.toString();
        	    		}
            			else
            			{
	    	       			trackInfoTitle = item.title;
            			}

						trackInfoShoutcast = shoutCast;
						// Artist, album and year are cleared, so they are hidden in the dialog.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;

						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				});
		}
	}

	private void startTitleBlink()
	{
		if (blinker != null)
		{
			// The running flag stops a second post while a blink is already scheduled.
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
				blinker.running = true;
			}
		}
	}
	
	void stopTitleBlink()
	{
		if (blinker != null)
		{
			// The blink is stopped, and the time view forced visible, only once currentTimeView
			// has been found.
			if (currentTimeView != null)
			{
				blinker.handler.removeCallbacks(blinker.runnable);
				blinker.running = false;
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updatePlaybackUi()
	{
		// The seek bar is looked up each time, since onStop nulls it.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// When the service is not playing this playlist, the controls show the idle state:
			// disabled seek bar, zero times and the no-track title.
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);
	
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
	
				// The service's title replaces the current one only when no title is shown or it
				// reads no-track, so an error message stays until playback changes it.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getCurrentPosition();
	
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				pos = audioService.getDuration();
				setTotalTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				// The updater then reposts itself every second while playback continues.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
		    	    	    	// Only a user drag seeks, and only when the service plays this
		    	    	    	// playlist; otherwise only the label follows the drag.
		    	    	    	if (isPlayingThisPlaylist())
			    				{
               		    			audioService.seekTo(progress);
								}
            	
    	    	    			setCurrentTimeText(TimeFormatter.format(progress));
    	    	    		}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode)
	{
		int color;
	
		ImageView image = findViewById(R.id.indicator_repeat);
	
		if (image != null)
		{
			// OFF shows the plain icon in tint, ONE_TRACK the repeat-one icon in defaultTint, and
			// ALL_TRACKS the plain icon, ending in defaultTint.
			switch (newRepeatMode)
			{
				case OFF:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tint;
					break;
				}
		
				case ONE_TRACK:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultTint;
					break;
				}
		
				case ALL_TRACKS:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = defaultTint;
					break;
				}
		
				default:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
	
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode)
	{
		int color;
	
		ImageButton image = findViewById(R.id.indicator_shuffle);
	
		if (image != null)
		{
			// SEQUENTIAL shows the shuffle icon in tint; SHUFFLE keeps the current drawable and
			// only recolours it to defaultTint.
			switch (newShuffleMode)
			{
				case SEQUENTIAL:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tint;
					break;
				}
		
				case SHUFFLE:
				{
					color = defaultTint;
					break;
				}
		
				default:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
	
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while playing this playlist; in every other case the play
		// button shows, so when both views exist one is visible at a time.
		boolean hasPlaybackStarted = ((isPlaying) && isPlayingThisPlaylist());
	
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (hasPlaybackStarted)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
	
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (hasPlaybackStarted)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
