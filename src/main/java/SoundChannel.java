/*
 * Tracks one sprite animation per instance and drives one shared audio player through static
 * methods. An instance holds a position, a sprite, the chosen animation and its frame, tick and
 * repeat counters. setFrame starts a run, advance (or update) steps it one tick per call, and draw
 * renders the current frame at the stored position. Static methods keep up to 16 sound byte arrays
 * loaded by loadSound, and playSound builds a player from one of them after stopping the previous
 * one, so at most one sound plays at a time.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundChannel
{
  private int posX;
  private int posY;
  int flags;
  private Sprite sprite;
  public int index;
  private int frameIndex;
  private int frameTick;
  /**
   * Extra passes left after the current one: 0 ends the run on the last frame, and a negative
   * value loops without end.
   */
  private int repeatsLeft;
  private boolean finished;
  /**
   * Slot of the sound the player was built from, or -1 when there is none.
   */
  private static int lastPlayedId = -1;
  private static int lastChannel = -1;
  public static int currentMusic = -1;
  private static Player player;
  private static byte[][] sounds = new byte[16][];
  
  SoundChannel(Sprite s, int x, int y)
  {
    reset();
    posX = x;
    posY = y;
    setSprite(s);
  }
  
  SoundChannel()
  {
    reset();
  }
  
  private void reset()
  {
    posX = 0;
    posY = 0;
    index = -1;
    frameIndex = 0;
    sprite = null;
    flags = 0;
    frameTick = 0;
    repeatsLeft = 1;
    finished = true;
  }
  
  /**
   * Setting finished halts advance and makes the next setFrame with the current index start over
   * instead of being ignored.
   */
  final void markDirty()
  {
    finished = true;
  }
  
  final void setPosition(int x, int y)
  {
    posX = x;
    posY = y;
  }
  
  final Sprite getSprite()
  {
    return sprite;
  }
  
  final void setSprite(Sprite s)
  {
    sprite = s;
    // Leaves no animation selected (index -1), so draw and advance do nothing until setFrame picks
    // one.
    setFrame(-1, -1);
  }
  
  final void setFrame(int idx, int reps)
  {
    // Re-selecting the animation that is already running is ignored, so calling this every tick
    // does not restart it.
    if ((!finished) && (idx == index)) {
      return;
    }
    index = idx;
    if (index >= 0)
    {
      int cnt = index >= 0 ? sprite.frameCount(index) : -1;
      int fid = 0;
      while (fid > cnt) {
        fid -= cnt;
      }
      frameIndex = fid;
      frameTick = 0;
    }
    // reps counts passes: reps 1 gives repeatsLeft 0 (play once), reps 3 gives 2, and reps 0 or
    // less gives a negative value that loops forever.
    repeatsLeft = (reps - 1);
    finished = false;
  }
  
  final int getIndex()
  {
    return index;
  }
  
  final int getFrameIndex()
  {
    return frameIndex;
  }
  
  final void setTransform(int code)
  {
    // Codes 1/2, 4/5 and 6/7 are swapped pairwise when stored. Unknown codes leave flags unchanged.
    switch (code)
    {
    case 0: 
      flags = 0;
      break;
    case 1: 
      flags = 2;
      break;
    case 2: 
      flags = 1;
      break;
    case 3: 
      flags = 3;
      break;
    case 4: 
      flags = 5;
      break;
    case 5: 
      flags = 4;
      break;
    case 6: 
      flags = 7;
      break;
    case 7: 
      flags = 6;
    }
  }
  
  final int getAnimationCount()
  {
    return sprite.animations.length;
  }
  
  final int getFrameDuration()
  {
    return index >= 0 ? sprite.frameDuration(index, frameIndex) : 0;
  }
  
  /**
   * A looping run (negative repeatsLeft) never reports finished. A finite run reports finished
   * once advance sets finished.
   */
  final boolean isFinished()
  {
    if (index < 0) {
      return true;
    }
    if (repeatsLeft < 0) {
      return false;
    }
    return finished;
  }
  
  final void draw()
  {
    if (index < 0) {
      return;
    }
    sprite.render(GameCanvas.graphics, index, frameIndex, posX, posY, flags, 0, 0);
  }
  
  final void advance()
  {
    if (finished) {
      return;
    }
    if (index < 0) {
      return;
    }
    // A frame lasts getFrameDuration calls: with duration 3 the frame changes on the third call
    // and frameTick goes back to 0.
    frameTick += 1;
    if (frameTick < getFrameDuration()) {
      return;
    }
    frameTick = 0;
    if (frameIndex < sprite.frameCount(index) - 1)
    {
      frameIndex += 1;
    }
    else
    {
      // Example with reps 2: repeatsLeft 1 drops to 0 at the end of the first pass and the frame
      // wraps, then at the end of the second pass the run finishes on the last frame.
      if (repeatsLeft == 0)
      {
        finished = true;
        return;
      }
      if (repeatsLeft > 0) {
        repeatsLeft -= 1;
      }
      frameIndex = 0;
    }
  }
  
  final void update()
  {
    advance();
  }
  
  /**
   * Negative slots are ignored, and idx must be below 16, the size of sounds.
   */
  static final void loadSound(String path, int idx)
  {
    if (idx < 0) {
      return;
    }
    GameCanvas.prepare(path);
    sounds[idx] = GameCanvas.readBytes(idx);
    System.gc();
  }
  
  /**
   * Besides emptying the slot, this releases the shared player whatever it is playing and forgets
   * the last and current sound.
   */
  public static final void releaseSound(int idx)
  {
    sounds[idx] = null;
    lastPlayedId = -1;
    currentMusic = -1;
    if (player != null)
    {
      player.deallocate();
      player.close();
      player = null;
    }
    System.gc();
  }
  
  public static final void playSound(int channel, int idx)
  {
    if (idx < 0) {
      return;
    }
    // channel 0 depends on the sound setting and channel 1 on the vibrate setting.
    if ((channel == 0) && (!GameScreen.soundOn)) {
      return;
    }
    if ((idx >= 0) && (channel == 1) && (!GameScreen.vibrateOn)) {
      return;
    }
    // While the timer is set, a channel 0 request only records idx as currentMusic and nothing
    // starts.
    if (GameScreen.timer != -1)
    {
      if (channel == 0) {
        currentMusic = idx;
      }
      return;
    }
    // A sound already playing is not restarted, and a type 1 sound does not
    // interrupt a playing type 0 sound.
    if ((player != null) && (player.getState() == Player.STARTED) && (((channel == 1) && (lastChannel == 0)) || (lastPlayedId == idx))) {
      return;
    }
    // This acts only when a sound was played before. It also clears lastPlayedId, so a sound that
    // has stopped playing is rebuilt and started again.
    stopSound(lastPlayedId);
    try
    {
      if ((sounds[idx] != null) && (lastPlayedId != idx)) {
        // MIDI data starts with the "MThd" header, anything else is played as AMR
        if ((sounds[idx][0] == 77) && (sounds[idx][1] == 84) && (sounds[idx][2] == 104) && (sounds[idx][3] == 100)) {
          player = Manager.createPlayer(new ByteArrayInputStream(sounds[idx]), "audio/midi");
        } else {
          player = Manager.createPlayer(new ByteArrayInputStream(sounds[idx]), "audio/amr");
        }
      }
      if ((player != null) && (lastPlayedId != idx))
      {
        player.realize();
        player.prefetch();
        player.start();
        lastPlayedId = idx;
        if (channel == 0) {
          currentMusic = idx;
        }
        lastChannel = channel;
      }
    }
    catch (Exception e)
    {
      // After a failure the player is closed and dropped so the next call starts fresh.
      stopSound(0);
      player = null;
    }
  }
  
  /**
   * idx is not consulted: the result is whether the single shared player is in the STARTED state.
   */
  public static final boolean isPlaying(int idx)
  {
    if (player != null) {
      return player.getState() == Player.STARTED;
    }
    return false;
  }
  
  public static final void stopSound(int idx)
  {
    // Any non-negative idx stops the shared player. Exceptions are swallowed, leaving player and
    // lastPlayedId as they were.
    if ((idx < 0) || (player == null)) {
      return;
    }
    try
    {
      player.stop();
      player.deallocate();
      player.close();
      player = null;
      System.gc();
      lastPlayedId = -1;
    }
    catch (Exception e) {}
  }
  
  public static final void stopAll()
  {
    stopSound(0);
    lastPlayedId = -1;
  }
  
  public static final int getCurrentMusic()
  {
    return currentMusic;
  }
}
