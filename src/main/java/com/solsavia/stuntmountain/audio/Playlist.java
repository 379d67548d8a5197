package com.solsavia.stuntmountain.audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.solsavia.stuntmountain.StuntMountain;

/**
 * Plays the 10 background tracks in order, looping the set forever.
 *
 * Honors the {@code mute} and {@code musicMuted} preferences and the {@code musicVolume}
 * preference. Automatically advances to the next track when one ends.
 */
public class Playlist {

	private static final String LOG = "Playlist";

	// The 10 tracks, in order.
	public static final String[] TRACKS = {
			"assets/music/01-black-diamond.ogg",
			"assets/music/04-electronic-loop.ogg",
			"assets/music/11-headspin.ogg",
			"assets/music/12-prophecy.ogg",
			"assets/music/13-funked-up.ogg",
			"assets/music/14-plomo.ogg",
			"assets/music/15-funky-jam.ogg",
			"assets/music/16-final-hour.ogg",
			"assets/music/17-ultra-racing.ogg",
			"assets/music/18-virtual-rush.ogg",
	};

	/**
	 * Parallel to TRACKS: TITLES[i] names TRACKS[i], so both arrays must keep the same length and
	 * order.
	 */
	public static final String[] TITLES = {
			"Black Diamond", "Electronic Loop", "Headspin", "Prophecy", "Funked Up",
			"Plomo", "Funky Jam", "Final Hour", "Ultra Racing", "Virtual Rush",
	};

	private final StuntMountain game;
	private Music current;
	private int index;
	private boolean started;
	/**
	 * Volatile because the completion listener may run off the render thread; tick() does the
	 * actual switch so Music objects change on the caller's thread.
	 */
	private volatile boolean wantAdvance;   // set from the completion listener; consumed in tick()

	public Playlist(StuntMountain game) {
		this.game = game;
	}

	/** Begins (or applies) playback. */
	public void start() {
		started = true;
		if (current == null) {
			play(index);
		}
		apply();
	}

	/**
	 * Re-applies the current volume preferences and mute state.
	 */
	public void apply() {
		if (!started) {
			return;
		}
		boolean mute = game.preferences.getBoolean("mute", false)
				|| game.preferences.getBoolean("musicMuted", false);
		float vol = game.preferences.getFloat("musicVolume", 0.45f);
		// Volumes at or below 0.001 count as muted, so a slider dragged to zero pauses rather than
		// playing silently.
		if (mute || vol <= 0.001f) {
			if (current != null) {
				current.pause();
			}
			return;
		}
		if (current == null) {
			play(index);
		}
		if (current != null) {
			current.setVolume(vol);
			// If starting playback throws, log it and skip to the next track.
			try {
				if (!current.isPlaying()) {
					current.play();
				}
			} catch (Exception e) {
				Gdx.app.error(LOG, "play", e);
				// Deferred to tick() rather than calling next() here, since next() calls apply()
				// and a run of failing tracks would recurse.
				wantAdvance = true;
			}
		}
	}

	/** Skips to the next track in the playlist. */
	public void next() {
		if (!started) {
			return;
		}
		// Wraps forward, e.g. index 9 with 10 tracks becomes 0.
		index = (index + 1) % TRACKS.length;
		play(index);
		apply();
	}

	/** Goes back to the previous track in the playlist. */
	public void previous() {
		if (!started) {
			return;
		}
		// Adding TRACKS.length keeps the operand non-negative, e.g. index 0 becomes (0 - 1 + 10) %
		// 10 = 9 rather than -1.
		index = (index - 1 + TRACKS.length) % TRACKS.length;
		play(index);
		apply();
	}

	/** Name of the current track. */
	public String title() {
		if (index >= 0 && index < TITLES.length) {
			return TITLES[index];
		}
		return "";
	}

	/** True if the music is muted via the Music mute preference. */
	public boolean musicMuted() {
		return game.preferences.getBoolean("musicMuted", false);
	}

	/** Flips the Music mute toggle and applies it immediately. */
	public void toggleMusicMute() {
		game.preferences.putBoolean("musicMuted", !musicMuted());
		game.preferences.flush();
		apply();
	}

	/** Pauses the music. */
	public void pause() {
		if (current != null) {
			current.pause();
		}
	}

	/** Advances to the next track when the current one has ended or failed to play. */
	public void tick() {
		// Before start() or after dispose(), a leftover completion flag is ignored and nothing
		// loads.
		if (!started) {
			return;
		}
		if (wantAdvance) {
			wantAdvance = false;
			index = (index + 1) % TRACKS.length;
			play(index);
			apply();
		}
	}

	public void dispose() {
		started = false;
		disposeCurrent();
	}

	/**
	 * Loads the track at {@code at}; if that file is missing or fails to open, walks
	 * forward through the set until one loads. The loaded track is wired to advance when
	 * it finishes.
	 */
	private void play(int at) {
		// Releases the old track before loading, so at most one Music is held at a time.
		disposeCurrent();
		// Tries each track at most once; if none loads, current stays null and index keeps its old
		// value.
		for (int n = 0; n < TRACKS.length; n++) {
			int i = (at + n) % TRACKS.length;
			FileHandle f = Gdx.files.internal(TRACKS[i]);
			if (f != null && f.exists()) {
				try {
					current = Gdx.audio.newMusic(f);
					// Index follows the track actually loaded, which may be past the requested one
					// when earlier files were missing.
					index = i;
					current.setOnCompletionListener(new Music.OnCompletionListener() {
						@Override
						public void onCompletion(Music music) {
							// Flag it; tick() advances to the next track.
							wantAdvance = true;
						}
					});
					return;
				} catch (Exception e) {
					Gdx.app.error(LOG, TRACKS[i], e);
					disposeCurrent();
				}
			} else {
				Gdx.app.error(LOG, "missing " + TRACKS[i]);
			}
		}
	}

	private void disposeCurrent() {
		// Each step is guarded on its own so a failing stop() still lets dispose() run and current
		// is always cleared.
		if (current != null) {
			try {
				current.stop();
			} catch (Exception e) {
				// ignore
			}
			try {
				current.dispose();
			} catch (Exception e) {
				// ignore
			}
			current = null;
		}
	}
}
