/*
 * Runs the main menu and the info screens around it: setState fills menuIds with string ids for a
 * state, handleKey moves or activates the selection, and paint draws the selected item. Activation
 * takes two steps: the first press only starts a screen transition and records the key in
 * pendingAction. tickPending then replays that key once GameCanvas reports the transition done,
 * and the replay opens the chosen dialog through TextDialog. Setting pendingAction to 1000 stops
 * further replays.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
   public GameCanvas owner;
   /**
    * Chooses which list and key setup setState builds; only state 0 is painted and activated here.
    */
   public byte state;
   /**
    * Number of valid leading entries in menuIds; the selection wraps within it.
    */
   public byte itemCount;
   /**
    * String ids shown as item names and used by activateItem to choose the action; allocated once
    * with 15 slots and overwritten for each state.
    */
   public int[] menuIds;
   public byte selection;
   /**
    * Key code to replay after a transition, or 1000 for none; static, so it is shared by every
    * instance.
    */
   public static int pendingAction;

   public MenuScreen(GameCanvas owner) {
      this.owner = owner;
   }

   /**
    * Resets the selection, then rebuilds the item list and key setup for newState; state 3 and
    * unknown values change nothing else.
    */
   public final void setState(byte newState) {
      this.state = newState;
      this.clearSelection();
      if(this.menuIds == null) {
         this.menuIds = new int[15];
      }

      switch(this.state) {
      case 0:
         // From level 2 on, item 24 goes first and every other item moves down one slot.
         if(Dump.currentLevelNumber < 2) {
            this.menuIds[0] = 2;
            this.menuIds[1] = 3;
            this.menuIds[2] = 5;
            this.menuIds[3] = 4;
            this.menuIds[4] = 6;
            this.menuIds[5] = 8;
            this.itemCount = 6;
         } else {
            this.menuIds[0] = 24;
            this.menuIds[1] = 2;
            this.menuIds[2] = 3;
            this.menuIds[3] = 5;
            this.menuIds[4] = 4;
            this.menuIds[5] = 6;
            this.menuIds[6] = 8;
            this.itemCount = 7;
         }

         GameCanvas.setKeyCounts(2, 1);
         return;
      case 1:
         // Info states wrap their text to the screen width minus 20 and have no selectable items.
         ResourceManager.wrapText(ResourceManager.getString(48), (byte)0, GameCanvas.screenWidth - 20);
         this.itemCount = 0;
         GameCanvas.setKeyCounts(0, 5);
         return;
      case 2:
         GameCanvas.setKeyCounts(2, 5);
         return;
      case 3:
      default:
         return;
      case 4:
         this.menuIds[0] = 24;
         this.menuIds[1] = 1;
         this.menuIds[2] = 3;
         this.menuIds[3] = 5;
         this.menuIds[4] = 26;
         this.itemCount = 5;
         GameCanvas.setKeyCounts(2, 5);
         return;
      case 5:
         ResourceManager.wrapText(new StringBuffer().append("Example Studio\n").append("Параграф 78\n").append(GameCanvas.game.getAppProperty("MIDlet-Version")).append('\n').append(ResourceManager.getString(140)).toString(), (byte)0, GameCanvas.screenWidth - 20);
         this.itemCount = 0;
         GameCanvas.setKeyCounts(0, 5);
         return;
      case 6:
         this.menuIds[0] = 31;
         this.menuIds[1] = 27;
         this.itemCount = 2;
         GameCanvas.setKeyCounts(2, 5);
      }
   }

   public final void clearSelection() {
      this.selection = 0;
   }

   /**
    * Meant to run once per frame; it re-sends the stored key only while a transition is both
    * active and finished.
    */
   public final void tickPending() {
      if(GameCanvas.transitioning && GameCanvas.transitionDone && pendingAction != 1000) {
         this.handleKey(pendingAction);
      }

   }

   /**
    * State-0 activation: the first press starts a transition and returns, and the replayed press
    * opens the dialog for the selected id. -6 is recorded first so tickPending can replay it.
    */
   private void activateItem() {
      pendingAction = -6;
      switch(this.state) {
      case 0:
         if(!GameCanvas.transitioning) {
            GameCanvas.startTransition(GameCanvas.gameTime, true);
         } else if(GameCanvas.transitionDone) {
            String scores;
            switch(this.menuIds[this.selection]) {
            case 2:
               // Id 2 starts at once only when it is the first item (level below 2); when item 24
               // is first, it asks for confirmation with string 142 instead.
               if(this.selection == 0) {
                  byte[] modeOptions = new byte[3];

                  // Fills option ids 33, 34 and 35.
                  for(byte i = 0; i < 3; ++i) {
                     modeOptions[i] = (byte)(33 + i);
                  }

                  TextDialog.show(this.owner, 7, GameCanvas.gameTime, 0, 0, ResourceManager.getString(30), null, modeOptions, true, false, 0);
                  GameCanvas.startTransition(GameCanvas.gameTime, false);
                  Dump.totalScore = 0;
                  GameCanvas.setKeyCounts(8, 0);
                  SoundPlayer.stop();
               } else {
                  byte[] confirmOptions;
                  (confirmOptions = new byte[2])[0] = 3;
                  confirmOptions[1] = 4;
                  TextDialog.show(this.owner, 16, GameCanvas.gameTime, 0, 0, null, ResourceManager.getString(142), confirmOptions, true, false, 0);
                  GameCanvas.startTransition(GameCanvas.gameTime, false);
                  GameCanvas.setKeyCounts(2, 0);
                  // Stops tickPending from replaying the key.
                  pendingAction = 1000;
               }
               break;
            case 3:
               TextDialog.show(this.owner, 3, GameCanvas.gameTime, 0, 0, null, ResourceManager.getString(48), null, true, false, 0);
               GameCanvas.startCurtain(GameCanvas.gameTime, GameCanvas.screenHeight - 10);
               GameCanvas.startTransition(GameCanvas.gameTime, false);
               GameCanvas.setKeyCounts(0, 5);
               pendingAction = 1000;
               break;
            default:
               break;
            case 4:
               scores = "";

               // Builds six lines such as "1.   250" from GameCanvas.scores, so that array needs
               // at least six entries.
               for(int i = 0; i < 6; ++i) {
                  scores = new StringBuffer().append(scores).append("").append(i + 1).append(".   ").append(GameCanvas.scores[i]).append('\n').toString();
               }

               TextDialog.show(this.owner, 3, GameCanvas.gameTime, 0, 0, ResourceManager.getString(141), scores, null, true, false, 0);
               GameCanvas.startTransition(GameCanvas.gameTime, false);
               GameCanvas.setKeyCounts(0, 5);
               pendingAction = 1000;
               break;
            case 5:
               byte[] settingsOptions;
               (settingsOptions = new byte[3])[0] = 27;
               settingsOptions[1] = 31;
               settingsOptions[2] = 32;
               TextDialog.show(this.owner, 6, GameCanvas.gameTime, 0, 0, ResourceManager.getString(5), null, settingsOptions, true, false, 0);
               GameCanvas.startTransition(GameCanvas.gameTime, false);
               GameCanvas.setKeyCounts(2, 5);
               break;
            case 6:
               TextDialog.show(this.owner, 3, GameCanvas.gameTime, 0, 0, null, new StringBuffer().append("Example Studio\n").append("Параграф 78\n").append(GameCanvas.game.getAppProperty("MIDlet-Version")).append('\n').append(ResourceManager.getString(140)).toString(), null, true, false, 0);
               GameCanvas.startCurtain(GameCanvas.gameTime, GameCanvas.screenHeight - 10);
               GameCanvas.startTransition(GameCanvas.gameTime, false);
               GameCanvas.setKeyCounts(0, 5);
               pendingAction = 1000;
               break;
            case 8:
               byte[] exitOptions;
               (exitOptions = new byte[2])[0] = 3;
               exitOptions[1] = 4;
               TextDialog.show(this.owner, 2, GameCanvas.gameTime, 0, 0, null, ResourceManager.getString(23), exitOptions, true, false, 0);
               GameCanvas.startCurtain(GameCanvas.gameTime, GameCanvas.screenHeight - 10);
               GameCanvas.startTransition(GameCanvas.gameTime, false);
               GameCanvas.setKeyCounts(2, 0);
               pendingAction = 1000;
               break;
            case 24:
               // Id 24 saves options, shows string 21 and moves the owner into state 3.
               Paragraph.saveOptions();
               GameCanvas.startTransition(GameCanvas.gameTime, false);
               TextDialog.show(this.owner, 4, GameCanvas.gameTime, 0, 0, null, ResourceManager.getString(21), null, true, false, 0);
               GameCanvas.startCurtain(GameCanvas.gameTime, GameCanvas.screenHeight - 10);
               this.owner.setState((byte)3);
               GameCanvas.setKeyCounts(0, 0);
            }
         }
      case 1:
      case 2:
      default:
      }
   }

   /**
    * The back key follows the same two-step pattern and ends in the exit confirmation that id 8
    * also opens.
    */
   private void activateBack() {
      pendingAction = -7;
      switch(this.state) {
      case 0:
         if(!GameCanvas.transitioning) {
            GameCanvas.startTransition(GameCanvas.gameTime, true);
         } else if(GameCanvas.transitionDone) {
            byte[] exitOptions = new byte[2];
            exitOptions[0] = 3;
            exitOptions[1] = 4;
            TextDialog.show(this.owner, 2, GameCanvas.gameTime, 0, 0, null, ResourceManager.getString(23), exitOptions, true, false, 0);
            GameCanvas.startCurtain(GameCanvas.gameTime, GameCanvas.screenHeight - 10);
            GameCanvas.startTransition(GameCanvas.gameTime, false);
            GameCanvas.setKeyCounts(2, 0);
            pendingAction = 1000;
         }
      }
   }

   /**
    * -6 and -7 go to activation and back; 52 and 54 are the Canvas codes for keypad 4 and 6 and
    * step the selection.
    */
   public final void handleKey(int key) {
      if(key == -6) {
         this.activateItem();
      } else if(key == -7) {
         this.activateBack();
      } else if(key == 52) {
         --this.selection;
      } else if(key == 54) {
         ++this.selection;
      }

      // wrap the selection around the item list
      if(this.selection < 0) {
         this.selection = (byte)(this.itemCount - 1);
      } else if(this.selection > this.itemCount - 1) {
         this.selection = 0;
      }

   }

   /**
    * Only the main menu state draws anything.
    */
   public final void paint(Graphics graphics) {
      switch(this.state) {
      case 0:
         this.paintMenu(graphics);
      case 1:
      case 2:
      default:
      }
   }

   private void paintMenu(Graphics graphics) {
      // The cover image is loaded on first use after a garbage-collection request, and is skipped
      // while Paragraph.state is 2; 17 is TOP|HCENTER, so it is centred at the top.
      if(Paragraph.state != 2) {
         if(GameCanvas.backgroundImage == null) {
            System.gc();
            GameCanvas.backgroundImage = ResourceManager.loadPng("kover");
         }

         graphics.drawImage(GameCanvas.backgroundImage, GameCanvas.centerX, 0, 17);
      }

      // The selected item is centred horizontally: screenHeight 320 and charSpacing[0] 14 put its
      // top at 320 - 10 - 21 = 289.
      String item = ResourceManager.getString(this.menuIds[this.selection]);
      int textX = GameCanvas.centerX - ResourceManager.measureText(item, 0) / 2;
      int textY = GameCanvas.screenHeight - 10 - 3 * ResourceManager.charSpacing[0] / 2;
      ResourceManager.drawText(graphics, textX, textY, item, 0);
      // Animated markers from "/innerf.anm" sit on both sides of the text, half a line lower: the
      // left one sprites[8].width before it, the right one sprites[9].width past its end.
      ResourceManager.drawTrack(graphics, "1", "/innerf.anm", textX - GameCanvas.sprites[8].width, textY + ResourceManager.charSpacing[0] / 2, GameCanvas.gameTime, 0L, false);
      ResourceManager.drawTrack(graphics, "2", "/innerf.anm", GameCanvas.centerX + ResourceManager.measureText(item, 0) / 2 + GameCanvas.sprites[9].width, textY + ResourceManager.charSpacing[0] / 2, GameCanvas.gameTime, 0L, false);
   }
}
