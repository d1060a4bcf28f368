/*
 * Builds one GameScreen on the first startApp, keeps it in a static field across restarts, and
 * forwards resume, pause and exit from the MIDlet life cycle to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftB4E1 extends MIDlet {
   private static GameScreen game = null;

   public final void startApp() {
      if (game == null) {
         (game = new GameScreen(this, Display.getDisplay(this))).initialize();
      }

      game.onResume();
   }

   public final void pauseApp() {
      game.onPause();
   }

   public final void destroyApp(boolean unconditional) {
      if (game != null) {
         game.onExit();
      }

   }
}
