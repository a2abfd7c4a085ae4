import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen {
   public GameScreen owner;
   public byte state;
   public byte itemCount;
   public int[] menuIds;
   public byte selection;
   public static int pendingAction;

   public MenuScreen(GameScreen owner) {
      this.owner = owner;
   }

   public final void setState(byte newState) {
      this.state = newState;
      this.clearSelection();
      if(this.menuIds == null) {
         this.menuIds = new int[15];
      }

      switch(this.state) {
      case 0:
         if(GameState.level < 2) {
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

         GameScreen.setSoftKeys(2, 1);
         return;
      case 1:
         GameUtils.showMessage(GameUtils.textById(48), (byte)0, GameScreen.screenWidth - 20);
         this.itemCount = 0;
         GameScreen.setSoftKeys(0, 5);
         return;
      case 2:
         GameScreen.setSoftKeys(2, 5);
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
         GameScreen.setSoftKeys(2, 5);
         return;
      case 5:
         String about;
         GameUtils.showMessage(about = new StringBuffer().append("Example Studio\n").append("Параграф 78\n").append(((MIDlet)GameScreen.midlet).getAppProperty("MIDlet-Version")).append('\n').append(GameUtils.textById(140)).toString(), (byte)0, GameScreen.screenWidth - 20);
         this.itemCount = 0;
         GameScreen.setSoftKeys(0, 5);
         return;
      case 6:
         this.menuIds[0] = 31;
         this.menuIds[1] = 27;
         this.itemCount = 2;
         GameScreen.setSoftKeys(2, 5);
      }
   }

   public final void clearSelection() {
      this.selection = 0;
   }

   public final void tickPending() {
      if(GameScreen.curtainActive && GameScreen.curtainDone && pendingAction != 1000) {
         this.handleKey(pendingAction);
      }

   }

   private void activateItem() {
      pendingAction = -6;
      Object unused = null;
      switch(this.state) {
      case 0:
         if(!GameScreen.curtainActive) {
            GameScreen.startCurtain(GameScreen.gameTime, true);
         } else if(GameScreen.curtainDone) {
            String scores;
            switch(this.menuIds[this.selection]) {
            case 2:
               if(this.selection == 0) {
                  byte[] modeOptions = new byte[3];

                  for(byte i = 0; i < 3; ++i) {
                     modeOptions[i] = (byte)(33 + i);
                  }

                  MessageBox.show(this.owner, 7, GameScreen.gameTime, 0, 0, GameUtils.textById(30), (String)null, modeOptions, true, false, 0);
                  GameScreen.startCurtain(GameScreen.gameTime, false);
                  GameState.selectedMode = 0;
                  GameScreen.setSoftKeys(8, 0);
                  GameFlow.startNewGame();
               } else {
                  byte[] confirmOptions;
                  (confirmOptions = new byte[2])[0] = 3;
                  confirmOptions[1] = 4;
                  MessageBox.show(this.owner, 16, GameScreen.gameTime, 0, 0, (String)null, GameUtils.textById(142), confirmOptions, true, false, 0);
                  GameScreen.startCurtain(GameScreen.gameTime, false);
                  GameScreen.setSoftKeys(2, 0);
                  pendingAction = 1000;
               }
               break;
            case 3:
               MessageBox.show(this.owner, 3, GameScreen.gameTime, 0, 0, (String)null, GameUtils.textById(48), (byte[])null, true, false, 0);
               GameScreen.openCurtain(GameScreen.gameTime, 20 - GameScreen.frames[2].height, GameScreen.screenHeight - 20);
               GameScreen.startCurtain(GameScreen.gameTime, false);
               GameScreen.setSoftKeys(0, 5);
               pendingAction = 1000;
               break;
            default:
               break;
            case 4:
               scores = "";

               for(int i = 0; i < 6; ++i) {
                  scores = new StringBuffer().append(scores).append("").append(i + 1).append(".   ").append(GameScreen.highScores[i]).append('\n').toString();
               }

               MessageBox.show(this.owner, 3, GameScreen.gameTime, 0, 0, GameUtils.textById(141), scores, (byte[])null, true, false, 0);
               GameScreen.startCurtain(GameScreen.gameTime, false);
               GameScreen.setSoftKeys(0, 5);
               pendingAction = 1000;
               break;
            case 5:
               byte[] settingsOptions;
               (settingsOptions = new byte[3])[0] = 27;
               settingsOptions[1] = 31;
               settingsOptions[2] = 32;
               MessageBox.show(this.owner, 6, GameScreen.gameTime, 0, 0, GameUtils.textById(5), (String)null, settingsOptions, true, false, 0);
               GameScreen.startCurtain(GameScreen.gameTime, false);
               GameScreen.setSoftKeys(2, 5);
               break;
            case 6:
               String about;
               MessageBox.show(this.owner, 3, GameScreen.gameTime, 0, 0, (String)null, about = new StringBuffer().append("Example Studio\n").append("Параграф 78\n").append(((MIDlet)GameScreen.midlet).getAppProperty("MIDlet-Version")).append('\n').append(GameUtils.textById(140)).toString(), (byte[])null, true, false, 0);
               GameScreen.openCurtain(GameScreen.gameTime, 20 - GameScreen.frames[2].height, GameScreen.screenHeight - 20);
               GameScreen.startCurtain(GameScreen.gameTime, false);
               GameScreen.setSoftKeys(0, 5);
               pendingAction = 1000;
               break;
            case 8:
               byte[] exitOptions;
               (exitOptions = new byte[2])[0] = 3;
               exitOptions[1] = 4;
               MessageBox.show(this.owner, 2, GameScreen.gameTime, 0, 0, (String)null, GameUtils.textById(23), exitOptions, true, false, 0);
               GameScreen.openCurtain(GameScreen.gameTime, 20 - GameScreen.frames[2].height, GameScreen.screenHeight - 20);
               GameScreen.startCurtain(GameScreen.gameTime, false);
               GameScreen.setSoftKeys(2, 0);
               pendingAction = 1000;
               break;
            case 24:
               Paragraph.reset();
               GameScreen.startCurtain(GameScreen.gameTime, false);
               MessageBox.show(this.owner, 4, GameScreen.gameTime, 0, 0, (String)null, GameUtils.textById(21), (byte[])null, true, false, 0);
               GameScreen.openCurtain(GameScreen.gameTime, 20 - GameScreen.frames[2].height, GameScreen.screenHeight - 20);
               this.owner.setState((byte)3);
               GameScreen.setSoftKeys(0, 0);
            }
         }
      case 1:
      case 2:
      default:
      }
   }

   private void activateBack() {
      pendingAction = -7;
      switch(this.state) {
      case 0:
         if(!GameScreen.curtainActive) {
            GameScreen.startCurtain(GameScreen.gameTime, true);
         } else if(GameScreen.curtainDone) {
            byte[] exitOptions = new byte[2];
            exitOptions[0] = 3;
            exitOptions[1] = 4;
            MessageBox.show(this.owner, 2, GameScreen.gameTime, 0, 0, (String)null, GameUtils.textById(23), exitOptions, true, false, 0);
            GameScreen.openCurtain(GameScreen.gameTime, 20 - GameScreen.frames[2].height, GameScreen.screenHeight - 20);
            GameScreen.startCurtain(GameScreen.gameTime, false);
            GameScreen.setSoftKeys(2, 0);
            pendingAction = 1000;
         }
      }
   }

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
      if(Paragraph.mode != 2) {
         int unused = 0;
         if(GameScreen.bgImage == null) {
            System.gc();
            GameScreen.bgImage = GameUtils.loadNamedImage("kover");
         }

         graphics.drawImage(GameScreen.bgImage, GameScreen.halfWidth, 0, 17);
      }

      String item = GameUtils.textById(this.menuIds[this.selection]);
      int textX = GameScreen.halfWidth - GameUtils.textWidth(item, 0) / 2;
      int textY = GameScreen.screenHeight - 20 - 3 * GameUtils.fontHeights[0] / 2;
      GameUtils.drawText(graphics, textX, textY, item, 0);
      GameUtils.drawLabel(graphics, "1", "/innerf.anm2", textX - GameScreen.frames[8].width, textY + GameUtils.fontHeights[0] / 2, GameScreen.gameTime, 0L, false);
      GameUtils.drawLabel(graphics, "2", "/innerf.anm2", GameScreen.halfWidth + GameUtils.textWidth(item, 0) / 2 + GameScreen.frames[9].width, textY + GameUtils.fontHeights[0] / 2, GameScreen.gameTime, 0L, false);
   }
}
