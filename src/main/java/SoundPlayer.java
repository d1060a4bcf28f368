/*
 * Each instance steps one sprite animation through its frames and draws it to GameCanvas.graphics,
 * while the static part plays sounds on two channels. playSound, stopSoundChannel and stopAll
 * queue events into a six-slot ring per channel under the class lock. A thread started by init
 * runs the shared instance's run, draining the rings about every 62 ms and driving Players that
 * loadSound built per sound id. init must come before any other static call, since it allocates
 * every table. Channel state 0 means released, 1 ready, 2 started and 3 held by a type 4 event.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable {
   private int offsetX;
   private int offsetY;
   /**
    * Animation index in the sprite; -1 means none, which makes draw and advance do nothing and
    * isFinished return true.
    */
   public int index;
   private int frame;
   private Sprite sprite;
   int flags;
   private int frameTimer;
   /**
    * Extra passes after the current one; a negative value loops without end and never reports
    * finished.
    */
   private int repeatsLeft;
   private boolean finished;
   private static int volume;
   private static int soundCount;
   private static boolean enabled;
   private static byte[][] soundData;
   private static int[] soundTypes;
   private static Player[] channelPlayers;
   /**
    * One Player per sound id, built once in loadSound and shared by any channel that plays that
    * id.
    */
   private static Player[] loadedPlayers;
   private static int[] channelIds;
   private static int[] channelPriority;
   private static int[] channelStates;
   private static int[] channelVolumes;
   private static int[] channelLoops;
   private static Thread thread;
   private static SoundPlayer instance;
   /**
    * Event rings of both channels: 2 channels times 6 slots times 5 ints gives the 60 entries
    * allocated in init.
    */
   private static int[] events;
   private static int[] headIndex;
   private static int[] eventCounts;

   SoundPlayer() {
      this.reset();
   }

   SoundPlayer(Sprite sprite, int x, int y) {
      this.reset();
      this.offsetX = x;
      this.offsetY = y;
      this.setSprite(sprite);
   }

   private void reset() {
      this.offsetX = 0;
      this.offsetY = 0;
      this.index = -1;
      this.frame = 0;
      this.sprite = null;
      this.flags = 0;
      this.frameTimer = 0;
      this.repeatsLeft = 1;
      this.finished = true;
   }

   /**
    * Forces the next play call to restart even when the same index is requested.
    */
   final void markDirty() {
      this.finished = true;
   }

   final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   final Sprite getSprite() {
      return this.sprite;
   }

   final void setSprite(Sprite sprite) {
      this.sprite = sprite;
      this.play(-1, -1);
   }

   final void play(int animation, int loops) {
      // Calling again with the index already running leaves it untouched, so a caller may request
      // it every tick.
      if (this.finished || animation != this.index) {
         this.index = animation;
         int startFrame = 0;
         if (this.index >= 0) {
            int frameCount = this.index >= 0 ? this.sprite.getFrameCount(this.index) : -1;
            while (startFrame > frameCount) {
               startFrame -= frameCount;
            }

            this.frame = startFrame;
            this.frameTimer = 0;
         }

         // loops 1 gives 0 extra passes and stops after one run; loops 3 gives 2; loops 0 gives
         // -1, which repeats for ever.
         this.repeatsLeft = loops - 1;
         this.finished = false;
      }
   }

   final int getIndex() {
      return this.index;
   }

   final int getFrame() {
      return this.frame;
   }

   /**
    * Transforms 1 and 2, 4 and 5, 6 and 7 swap when stored as flags; 0 and 3 pass through; other
    * values keep the current flags.
    */
   final void setTransform(int transform) {
      switch(transform) {
      case 0:
         this.flags = 0;
         return;
      case 1:
         this.flags = 2;
         return;
      case 2:
         this.flags = 1;
         return;
      case 3:
         this.flags = 3;
         return;
      case 4:
         this.flags = 5;
         return;
      case 5:
         this.flags = 4;
         return;
      case 6:
         this.flags = 7;
         return;
      case 7:
         this.flags = 6;
         return;
      default:
      }
   }

   final int getAnimationCount() {
      return this.sprite.animations.length;
   }

   final int getFrameDelay() {
      return this.index >= 0 ? this.sprite.getFrameDuration(this.index, this.frame) : 0;
   }

   final boolean isFinished() {
      // No animation counts as finished, while an endless loop never does.
      return this.index < 0 ? true : (this.repeatsLeft < 0 ? false : this.finished);
   }

   final void draw() {
      if (this.index >= 0) {
         this.sprite.paint(GameCanvas.graphics, this.index, this.frame, this.offsetX, this.offsetY, this.flags, 0, 0);
      }
   }

   /**
    * Each call counts one tick; with a frame duration of 3 the frame changes on the third call,
    * and a duration of 0 or 1 changes it on every call.
    */
   final void advance() {
      if (!this.finished && this.index >= 0) {
         ++this.frameTimer;
         if (this.frameTimer < this.getFrameDelay()) {
            return;
         }

         this.frameTimer = 0;
         if (this.frame < this.sprite.getFrameCount(this.index) - 1) {
            ++this.frame;
            return;
         }

         if (this.repeatsLeft == 0) {
            this.finished = true;
            return;
         }

         if (this.repeatsLeft > 0) {
            --this.repeatsLeft;
         }

         this.frame = 0;
      }

   }

   final void update() {
      this.advance();
   }

   /**
    * Stops and releases both channels at once on the caller's thread, without going through the
    * event rings.
    */
   static void releaseChannels() throws MediaException {
      for(int channel = 0; channel < 2; ++channel) {
         stopChannel(channel);
         releaseChannel(channel);
      }

   }

   /**
    * Wraps a slot number into 0 to 5: 7 gives 1 and -1 gives 5.
    */
   private static int wrapIndex(int slot) {
      while(slot >= 6) {
         slot -= 6;
      }

      while(slot < 0) {
         slot += 6;
      }

      return slot;
   }

   // Each channel owns a ring of 6 event slots, 5 ints per slot:
   // type, sound id, priority, volume, loop count.
   private static int eventIndex(int channel, int slot) {
      return channel * 6 * 5 + slot * 5;
   }

   /**
    * Reads a field of the oldest queued event of a channel, the one the run loop is handling.
    */
   private static int getEventField(int channel, int field) {
      return events[field + eventIndex(channel, headIndex[channel])];
   }

   /**
    * Synchronized on the class, the same lock run holds while advancing head and count.
    */
   private static synchronized void addEvent(int channel, int type, int sound, int priority, int level, int loops) {
      // A full ring takes no new event, so the slot being processed is never overwritten.
      if (enabled && eventCounts[channel] < 6) {
         int head = headIndex[channel];
         int count = eventCounts[channel];
         // With head 4 and 3 events queued the new event lands in slot 1.
         int slot = wrapIndex(head + count);

         // Clear queued events of the same type that the new one supersedes
         for(int queued = 0; queued < count; ++queued) {
            int base = eventIndex(channel, wrapIndex(slot - queued - 1));
            // Types 1 and 2 are cleared only when their priority is at least the new one; other
            // types are cleared whatever their priority. A cleared entry keeps its slot and its
            // place in the count, with type 0, which run skips.
            if (events[base] == type && (type != 2 && type != 1 || events[base + 2] >= priority)) {
               events[base] = 0;
            }
         }

         events[eventIndex(channel, slot)] = type;
         events[eventIndex(channel, slot) + 1] = sound;
         events[eventIndex(channel, slot) + 2] = priority;
         events[eventIndex(channel, slot) + 3] = level;
         events[eventIndex(channel, slot) + 4] = loops;
         ++eventCounts[channel];
      }
   }

   /**
    * Must run before any other static method; it also starts the playback thread, so events may be
    * handled as soon as it returns.
    */
   static void init(int config) {
      channelPlayers = new Player[2];
      loadedPlayers = new Player[16];
      channelIds = new int[2];
      channelPriority = new int[2];
      channelStates = new int[2];
      channelVolumes = new int[2];
      channelLoops = new int[2];
      events = new int[60];
      headIndex = new int[2];
      eventCounts = new int[2];

      for(int channel = 0; channel < 2; ++channel) {
         headIndex[channel] = 0;
         eventCounts[channel] = 0;
      }

      soundCount = 16;
      soundData = new byte[soundCount][];
      soundTypes = new int[soundCount];
      volume = 100;
      enabled = true;
      instance = new SoundPlayer();
      (thread = new Thread(instance)).start();
   }

   static void loadSound(String pack, int id) {
      if (enabled) {
         if (id >= 0) {
            GameCanvas.openPack(pack);
            byte[] data = GameCanvas.readPackEntry(id);
            // The type is taken straight after reading the entry and later picks the MIME type for
            // the Player.
            int type = GameCanvas.lastEntryType;
            // An id keeps the Player built at its first load; building another would leave the
            // old one open.
            if (enabled && loadedPlayers[id] == null) {
               soundData[id] = data;
               soundTypes[id] = type;
               try {
                  loadedPlayers[id] = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), GameCanvas.getMimeType(soundTypes[id]));
               } catch (Exception e) {
                  // A sound the phone cannot play stays silent.
                  loadedPlayers[id] = null;
               }
            }

         }
      }
   }

   /**
    * Drops only the raw bytes; loadedPlayers[id] stays, so a later loadSound with this id builds
    * no new Player.
    */
   static void releaseSound(int id) {
      if (enabled) {
         if (id >= 0) {
            soundData[id] = null;
            System.gc();
         }
      }
   }

   /**
    * The arguments reach addEvent in a different order: priority, level, loops. A level of 0 or a
    * negative sound queues nothing.
    */
   static void playSound(int channel, int sound, int loops, int level, int priority) {
      if (sound >= 0) {
         if (level != 0) {
            addEvent(channel, 2, sound, priority, level, loops);
         }
      }
   }

   static final void stopSoundChannel(int channel) {
      int eventType = 3;
      addEvent(channel, eventType, -1, -1, -1, -1);
   }

   /**
    * Works on the head event. A started channel keeps its sound when its priority is below the new
    * one: playing 3 against a new 5 keeps the old sound, while playing 5 against a new 3 lets the
    * new one in.
    */
   private static void prepareChannel(int channel) throws MediaException {
      int sound = getEventField(channel, 1);
      int priority = getEventField(channel, 2);
      if (channelStates[channel] != 2 || channelPriority[channel] >= priority) {
         // The same id on a channel that is not released reuses its bound Player without preparing
         // it again.
         if (channelIds[channel] != sound || channelStates[channel] == 0) {
            releaseChannel(channel);
            // A sound never loaded, or whose Player could not be built, leaves the channel at
            // state 0.
            channelPlayers[channel] = loadedPlayers[sound];
            if (channelPlayers[channel] != null) {
               channelPlayers[channel].realize();
               channelPlayers[channel].prefetch();
               channelStates[channel] = 1;
               channelIds[channel] = sound;
            }
         }
      }
   }

   private static void stopChannel(int channel) throws MediaException {
      if (channelPlayers[channel] != null) {
         channelPlayers[channel].stop();
         channelStates[channel] = 1;
      }
   }

   static void ensureThread() {
      if (thread != null && !thread.isAlive()) {
         thread.start();
      }

   }

   public final void run() {
      while(thread != null) {
         if (enabled) {
            for(int channel = 0; channel < 2; ++channel) {
               // A channel marked started whose Player has stopped, for example at the end of a
               // sound, drops to state 1 so the priority check no longer blocks new sounds; this
               // is only checked while events are waiting.
               if (eventCounts[channel] > 0 && channelStates[channel] == 2) {
                  boolean playing;
                  try {
                     playing = isPlaying(channel);
                  } catch (Exception e) {
                     playing = false;
                  }

                  if (!playing) {
                     channelStates[channel] = 1;
                  }
               }

               while(eventCounts[channel] > 0) {
                  try {
                     switch(getEventField(channel, 0)) {
                     case 1:
                        prepareChannel(channel);
                        break;
                     case 2:
                        prepareChannel(channel);
                        if (channelStates[channel] == 1 && channelPlayers[channel] != null) {
                           int sound = getEventField(channel, 1);
                           int priority = getEventField(channel, 2);
                           int loops = getEventField(channel, 4);
                           int level = getEventField(channel, 3);
                           // A loop count of 0 becomes -1, which the media API treats as endless.
                           if (loops == 0) {
                              channelPlayers[channel].setLoopCount(-1);
                           } else {
                              channelPlayers[channel].setLoopCount(loops);
                           }

                           ((VolumeControl)channelPlayers[channel].getControl("VolumeControl")).setLevel(level * volume * 100 / 10000);
                           // The level set above is level * volume * 100 / 10000, so level 80
                           // gives 80 at volume 100 and 40 at volume 50; rewinding makes a
                           // replayed sound start at its beginning.
                           channelPlayers[channel].setMediaTime(0L);
                           channelPlayers[channel].start();
                           channelStates[channel] = 2;
                           channelVolumes[channel] = level;
                           channelLoops[channel] = loops;
                           channelPriority[channel] = priority;
                           channelIds[channel] = sound;
                        }
                        break;
                     case 3:
                        stopChannel(channel);
                        break;
                     case 4:
                        // Type 4 pauses only a started channel, and type 5 restarts only a channel
                        // held at state 3.
                        if (channelStates[channel] == 2 && channelPlayers[channel] != null) {
                           channelPlayers[channel].stop();
                           channelStates[channel] = 3;
                        }
                        break;
                     case 5:
                        if (channelStates[channel] == 3 && channelPlayers[channel] != null) {
                           channelPlayers[channel].start();
                        }
                        break;
                     default:
                        break;
                     }
                  } catch (Exception e) {
                  }

                  // The head event is consumed even when handling it threw, so one failing event
                  // cannot block the ring.
                  synchronized (SoundPlayer.class) {
                     headIndex[channel] = wrapIndex(headIndex[channel] + 1);
                     --eventCounts[channel];
                  }
               }
            }
         }

         try {
            Thread.sleep(62L);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Asks the Player itself rather than channelStates, so a sound that ended on its own reads as
    * not playing.
    */
   protected static boolean isPlaying(int channel) {
      if (!enabled) {
         return false;
      } else {
         return channelPlayers[channel] == null ? false : channelPlayers[channel].getState() == Player.STARTED;
      }
   }

   private static void releaseChannel(int channel) throws MediaException {
      if (enabled) {
         if (channelPlayers[channel] != null) {
            channelPlayers[channel].stop();
            channelPlayers[channel].deallocate();
            channelPlayers[channel] = null;
            System.gc();
         }

         channelStates[channel] = 0;
      }
   }

   /**
    * Only queues a stop per channel for the thread; unlike releaseChannels it frees nothing.
    */
   static void stopAll() {
      for(int channel = 0; channel < 2; ++channel) {
         stopSoundChannel(channel);
      }

   }

   /**
    * The id stays after a stop or release; -1 while disabled or before init.
    */
   static int getCurrentSound(int channel) {
      if (!enabled) {
         return -1;
      } else {
         return channelIds != null ? channelIds[channel] : -1;
      }
   }
}
