package com.renbera.modules.audio;

import android.media.MediaPlayer;

/**
 * The media player that the whole app shares (ApplicationHandler.getMediaPlayer).
 */
public class InternalMediaPlayer extends MediaPlayer {
}
