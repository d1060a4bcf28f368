import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

private void enterState2(int i) {
		switch(i) {
		
		  	  case 29:
	  	        // The stack is emptied before pushing, so earlier entries never leak into the new
	  	        // state.
	  	        stackTop = 0; 
	            choiceStack[stackTop++] = 0;
	            choiceStack[stackTop++] = 2; 
	            changeStep(29);
	          break;
	          
	  	  case 3:
		  	        stackTop = 0;
		  	        choiceStack[stackTop++] = 0;
		  	        handleAction(6);
		  	        setLabels(-1, 2);
		  	      break;
	          
	  	default:
	  		
	  	  		resetToStep(0);
	  		  break;
		}
	}
	private void paintChoices() {

       Sprite sprite = boardSprites[8];
       Sprite sprite_pointer = boardSprites[9];
       
       // handleW is fixed point with 8 fraction bits. Under choiceSub 0 the pointer slides in from
       // the left (x = id_choice); otherwise it slides in from the right (x = 240 - id_choice).
       int id_choice = handleW >> 8;
       int choice_scale;
       choice_scale = (choiceSub == 0) ? 0 : 240;
       choice_scale = (choiceSub == 0) ? id_choice : (choice_scale - id_choice);
       updateMenu();
       
       String s_msg;
       
       
       if (choiceSub == 0) {
            s_msg = super.getText(nodeTable[choiceStack[stackTop]][2]);
        } else
           s_msg = super.getText(16);
       
           drawWrappedText(s_msg);
       
       if (directionTable2[choiceIndex][2] != -1) {
    	   // Cards with status 2 get no pointer and are drawn with the cellSprite overlay.
    	   if (cardStatus[choiceIndex] != 2) {
       graphics.setColor(0xFF00);
           // Once the slide reaches 120 the pointer is pinned at x 120, or at x 125 when facing
           // the other way.
           if (id_choice < 120) {
               sprite_pointer.paintFrame(graphics, directionTable2[choiceIndex][2], choice_scale, 150, (choiceSub == 1) ? 1 : 0);       		
           } else  if (choiceSub == 0) {
				sprite_pointer.paintFrame(graphics, directionTable2[choiceIndex][2],
						120, 150, 0);						
						} else
        		   
	                sprite_pointer.paintFrame(graphics, directionTable2[choiceIndex][2],
	                           125, 150, 1); 
    	   }
       }
       
       GameCanvas.drawRegion(backgroundImage,
               0, 0, 180, 100, 0, 120, 259, 3);
       
       
           sprite.setFrame(0);
           sprite.paintFrame(graphics, 0, 120, 258, 0);
       
       for(int i = 0; i < directionTable2.length; i++) {
    	   if (directionTable2[choiceIndex][0] == 9 && i == choiceIndex) {
               sprite.setFrame(0);
               if (deviceFlag) {
                   sprite.paintFrame(graphics, 1, randomInt(0, 7), 120, 258, 0);
               } else {
                   sprite.paintFrame(graphics, 0, randomInt(0, 6), 120, 258, 0);
               }
    	   } else {
    		   
           sprite.setFrame(cardStatus[i] == 0 ? 0 : 1);
           sprite.paintFrame(graphics, i + 2, 120, 258, 0);
           if (cardStatus[i] == 2) {
           cellSprite.setOffset(182, 239);
           cellSprite.draw();
           cellSprite.update();
       }
   }
}
       
       setLabels(0, 5);
       
       if (directionTable2[choiceIndex][0] == 5 && !deviceFlag) {
       setLabels(-1, 5);       	
       }
       
       
       if (pulse(200)) {
           sprite.setFrame(0);
           sprite.paintFrame(graphics, 10 + (directionTable2[choiceIndex][0] - 2), 120, 258,
                   0);
       }


       if (!cardPicker.isFinished()) {
        cardPicker.draw();
        cardPicker.update();
    }
       for(int i = 0; i < HINT_TEXT_IDS.length; i++)
    {
   	   
    // A -1 in column 1 suppresses all three hint rows. The rows sit at y 100, 120 and 140.
    if (directionTable2[choiceIndex][1] == -1) {continue;}

        String s_dialog = "\\1" + super.getText(HINT_TEXT_IDS[i]) + "\\0";
        
        
        // Hints 17, 18 and 19 append the texts CARD_SLOTS[..][0], +1 and +2; the last goes on a
        // new line.
        if (HINT_TEXT_IDS[i] == 17) {
        	s_dialog = s_dialog+" "+super.getText(CARD_SLOTS[choiceIndex][0]);
        } else
        if (HINT_TEXT_IDS[i] == 18) {
        	s_dialog = s_dialog+" "+super.getText(CARD_SLOTS[choiceIndex][0]+1);
        } else
        if (HINT_TEXT_IDS[i] == 19) {
        	s_dialog = s_dialog+"\n"+super.getText(CARD_SLOTS[choiceIndex][0]+2);
        }

	           
       drawText(dialogSprites[1], 0,
               s_dialog, (choiceSub == 0) ? 106 : 10, 100 + i * 20, 20);
    }
       
        drawLabels();
	}
	
    private void updateChoices()
    {
    	int id_choice = handleW >> 8;
 
        // choiceSub 3 means both picks are done. It waits for the pick animation, then clears all
        // picks, saves and moves on.
        if (choiceSub == 3) {      	

            if (!cardPicker.isFinished()) {return;}
            
            	for(int i = cardStatus.length-1; i>-1 ; i--) {
            		cardStatus[i] = 0;
            	}
            
            saveState();
       	  changeStep(29);
       	  return;
         }
        
        // Without deviceFlag card 3 is marked 2, so navigation and picking treat it as
        // unavailable.
        if ((!deviceFlag && cardStatus[3] == 0))cardStatus[3] = 2;
        
       if (id_choice < 120) {
    	// Grows handleW to 4*handleW + 1 each frame (0, 1, 5, 21, 85, 341, ...), so id_choice =
    	// handleW >> 8 reaches 120 after about nine frames and then stops.
    	handleW += handleW + 1 + (handleW << 1);
       }
       
       int newChoice = choiceIndex;

       if((keyStates[1]) < 0 || (keyStates[8]) < 0)newChoice = directionTable2[choiceIndex][3]; else
       if((keyStates[2]) < 0 || (keyStates[14]) < 0)newChoice = directionTable2[choiceIndex][4]; else
       if((keyStates[3]) < 0 || (keyStates[10]) < 0)
       {
           // Walks the right links past taken cards (and past card 3 without deviceFlag). This
           // moves choiceIndex itself, not only newChoice.
           while ((cardStatus[directionTable2[choiceIndex][5]] == 1) || (!deviceFlag && directionTable2[choiceIndex][5] == 3))
           choiceIndex = directionTable2[choiceIndex][5];
       	newChoice = directionTable2[choiceIndex][5];
       } else 
       if((keyStates[4]) < 0 || (keyStates[12]) < 0)
       {
       while ((cardStatus[directionTable2[choiceIndex][6]] == 1) || (!deviceFlag && directionTable2[choiceIndex][6] == 3))
   	   choiceIndex = directionTable2[choiceIndex][6];
   	   newChoice = directionTable2[choiceIndex][6];       	
      }
       
       if (newChoice != choiceIndex)
       {
         boolean change_state = true;
         if (!deviceFlag && newChoice == 3) change_state = false;
         if (cardStatus[newChoice] == 1) change_state = false;
         if (change_state)
         {
           choiceIndex = newChoice;

           if (newChoice != choiceIndex) {handleW = 0;}

         }
       }

       // No confirm key is down. Back then steps choiceSub down: from 0 it clears the slot and
       // leaves, and from 1 it clears every pick and restarts.
       if ((keyStates[18]) >= 0 && (keyStates[5]) >= 0 && (keyStates[11]) >= 0)
       {
         if (isKeyHeld(19))
         {
          choiceSub--;
         if (choiceSub == -1) {
       clearSlot(currentSlot2);
       
       resetToStep(0);
       handleAction(2);

         } else {
           int i = cardStatus.length - 1;
           handleW = 0;
           choiceIndex = 0;
    	   while (i > -1)
    	     cardStatus[(i--)] = 0;
         }
         dirty = true;
         }
         return;
       }
       else {
       boolean card_random = directionTable2[choiceIndex][0] == 9;
       if ((cardStatus[choiceIndex] == 0) || (card_random))
       {
           if (card_random)
           {
             // pick a random card that is still free
             int i = randomInt(0, deviceFlag ? 7 : 6);
             while (cardStatus[i] != 0) i = randomInt(0,  deviceFlag ? 7 : 6);
             choiceIndex = i;
             if (choiceSub == 0)   cardStats[currentSlot2][0] = this.CARD_SLOTS[choiceIndex][1];
             else if (choiceSub == 1)  cardStats[currentSlot2][1] = this.CARD_SLOTS[choiceIndex][1];
           }
           else if (choiceSub == 0)  cardStats[currentSlot2][0] = this.CARD_SLOTS[choiceIndex][1];
           else if (choiceSub == 1)  cardStats[currentSlot2][1] = this.CARD_SLOTS[choiceIndex][1];

           choiceSub++;
           cardPicker.play(1, 1);
           // The picker sits on a 4-column grid of 40 by 43 pixels from (58, 238). Index 5 gives
           // (98, 281).
           cardPicker.setOffset(58 + choiceIndex % 4 * 40, 238 + choiceIndex / 4 * 43);
           // After the second pick choiceSub jumps from 2 to 3. After the first, that card is
           // marked taken and the cursor moves to card 0 or 1, whichever was not picked.
           if (choiceSub == 2) choiceSub = 3; else {
           cardStatus[choiceIndex] = 1;
           handleW = 0;
           choiceIndex = (choiceIndex == 0) ? 1 : 0;
       }
       dirty = true;
   }
}

       SoundPlayer.playSound(1, 14, 1, (confirmed2) ? 100 : 0, 0);
} 
	private static int[][] SLOT_COORDS = {
			{ 120, 146 }, 
			{ 15, 161 }, 

			{ 75, 177 }, 

			{ 30, 205 }, 
	};
	 private static int[][] CARD_COORDS = {{15, 35}, {75,51}, {30,78}, {110, 21}};
	 /**
	  * Column 0 is the first of three consecutive text ids used by the hints; column 1 is the
	  * value stored into cardStats.
	  */
	 private static int[][] CARD_SLOTS =
		 {{152, 10}, {161, 4}, {164, 8}, {146, 12},
			{155, 6}, {149, 2}, {158, 0}, {7, 14}};
	    private static int[] HINT_TEXT_IDS =
		 {17, 18, 19};
	    public static int[] scoreBoard;
	 private int[] animState = new int[12];
	 static Sprite[] hudSprites;
	 private static Sprite[] boardSprites;
	 private static Sprite[] dialogSprites;

	 public boolean confirmed2;
	 private Image backgroundImage;
	 private boolean confirmed;
     public int[] cardState;
	 public byte mode;
	 private byte levelByte;
	 public Game game;
	 public Unit player;
	 public boolean dirty;
	 private boolean needsRedraw;
	 static boolean debugMode2;
	 private byte[] saveBytes;
	 SoundPlayer cardPicker;
	 SoundPlayer cursor2;
	 private SoundPlayer animTimer;
	 private SoundPlayer cellSprite;
	 private int[] choiceStack;
	 private int stackTop;
	 boolean deviceFlag;
	 private String[] cardNames;
	 int[][] cardStats;
	 int currentSlot2;
	 private int handleW;
	 private int choiceIndex;
	 private int choiceSub;
	 private byte[] cardStatus;
	 private static boolean firstRun = true;
	 private static boolean sfxOn = true;
	 public static int selectedIndex2;
	 private static int menuState2;
	 private static int animTicks;	 
	 private int focusIndex2 = -1;
	 private int inputCooldown;
	 private int cursorPos2 = -1;
	 private int dirCount = 0;
	 private int lastSelection;
	 private static int cardVersion;
	 public static int[] buttonHeld = { -1, -1, -1, -1 };
	 public static int currentMode;
	 static int retryCount;

	 private static int extraValue;
	 private static boolean exitRequested;	 

	/**
	 * Maps soft keys 100-103 to 0-3, matching the four entries of buttonHeld. Any other key gives
	 * -1.
	 */
	private static int softKeyToIndex(int key) {
		 	switch ( key )
	        {
	        case 100:
	            return 0;

	        case 101:
	            return 1;

	        case 102:
	            return 2;

	        case 103:
	            return 3;
	        }
	        return -1;
	}
	// reads a big-endian int from the save buffer
	private int readIntAt(int offset) {
		 // Each byte is masked because Java bytes are signed; without & 0xFF a byte of 0xFF would
		 // sign-extend to -1. Bytes 00 00 01 2C give 300.
		 return (saveBytes[offset] << 24 & 0xFF000000) + (saveBytes[(offset + 1)] << 16 & 0xFF0000) + 
				    (saveBytes[(offset + 2)] << 8 & 0xFF00) + (saveBytes[(offset + 3)] & 0xFF);
	}
	// writes a big-endian int into the save buffer
	private void writeIntAt(int offset, int i) {
		 saveBytes[offset] = (byte)(i >> 24);
				    saveBytes[(offset + 1)] = (byte)(i >> 16 & 0xFF);
				    saveBytes[(offset + 2)] = (byte)(i >> 8 & 0xFF);
				    saveBytes[(offset + 3)] = (byte)i;
	}
	private void loadState() {
		byte[] arrayOfByte;
	    if ((arrayOfByte = readRecord("GL_CARTAS4EN1")) == null) return;

	    cardVersion = arrayOfByte[0];
	    // A slot of -1 is stored by saveState as the byte 0xFF, so 255 is mapped back to -1 here.
	    currentSlot2 = (arrayOfByte[1] & 0xFF);
	    if (currentSlot2 == 255) currentSlot2 = -1;
	    deviceFlag = (arrayOfByte[2] == 1);
	    firstRun = (arrayOfByte[3] == 1);
	    sfxOn = (arrayOfByte[4] == 1);
	    for(int i = 0; i < 3; i++) {
	      // Slot records are 20 bytes each at 103, 123 and 143: bytes 0-11 hold the stats and
	      // bytes 12-19 hold a name.
	      int j = 103 + i * 20;
	      this.cardStats[i][0] = arrayOfByte[j];
	      this.cardStats[i][1] = arrayOfByte[(j + 1)];
	      this.cardStats[i][2] = arrayOfByte[(j + 2)];
	      this.cardStats[i][3] = arrayOfByte[(j + 3)];
	      this.cardStats[i][4] = arrayOfByte[(j + 3 + 1)];
	      this.cardStats[i][5] = arrayOfByte[(j + 3 + 2)];
	      this.cardStats[i][6] = arrayOfByte[(j + 3 + 3)];
	      this.cardStats[i][11] = arrayOfByte[(j + 11)];
	      this.cardStats[i][7] = arrayOfByte[(j + 7)];
	      this.cardStats[i][8] = arrayOfByte[(j + 7 + 1)];
	      this.cardStats[i][9] = arrayOfByte[(j + 7 + 2)];
	      this.cardStats[i][10] = arrayOfByte[(j + 7 + 3)];
	      // Names are zero-padded to 8 bytes, and trim() drops those trailing zero chars.
	      this.cardNames[i] = new String(arrayOfByte, j + 12, 8).trim();
	    }
	}
	  private byte[] saveState() {	    
		    byte[] arrayOfByte;
	    // The existing record is loaded first, so the card-state regions written by saveCardState
	    // survive this rewrite of the header and slot records.
	    if (this.saveBytes == null) {
	      this.saveBytes = readRecord("GL_CARTAS4EN1");
	      if (this.saveBytes == null) this.saveBytes = new byte[308];
	    }

	    this.saveBytes[0] = ((byte)cardVersion);
	    this.saveBytes[1] = ((byte)currentSlot2);
	    this.saveBytes[2] = ((byte)(deviceFlag?1:0));
	    this.saveBytes[3] = ((byte)(firstRun?1:0));
	    this.saveBytes[4] = ((byte)(sfxOn?1:0)); 
	    for(int i = 0; i < 3; i++) {
	      int j = 103 + i * 20;
	      this.saveBytes[j] = ((byte)this.cardStats[i][0]);
	      this.saveBytes[(j + 1)] = ((byte)this.cardStats[i][1]);
	      this.saveBytes[(j + 2)] = ((byte)this.cardStats[i][2]);
	      this.saveBytes[(j + 3)] = ((byte)this.cardStats[i][3]);
	      this.saveBytes[(j + 3 + 1)] = ((byte)this.cardStats[i][4]);
	      this.saveBytes[(j + 3 + 2)] = ((byte)this.cardStats[i][5]);
	      this.saveBytes[(j + 3 + 3)] = ((byte)this.cardStats[i][6]);
	      this.saveBytes[(j + 11)] = ((byte)this.cardStats[i][11]);
	      this.saveBytes[(j + 7)] = ((byte)this.cardStats[i][7]);
	      this.saveBytes[(j + 7 + 1)] = ((byte)this.cardStats[i][8]);
	      this.saveBytes[(j + 7 + 2)] = ((byte)this.cardStats[i][9]);
	      this.saveBytes[(j + 7 + 3)] = ((byte)this.cardStats[i][10]);
	      if (this.cardNames[i] != null) {
	        arrayOfByte = this.cardNames[i].getBytes();
	        System.arraycopy(arrayOfByte, 0, this.saveBytes, j + 12, arrayOfByte.length);
	        // Zero-fills the rest of the 8 name bytes so a longer earlier name leaves no stale
	        // chars.
	        int k = arrayOfByte.length; for(; k < 8; k++) this.saveBytes[(j + 12 + k)] = 0;
	      }

	    }

	    writeRecord("GL_CARTAS4EN1", this.saveBytes);
	    return this.saveBytes;
	  }

	  private void saveCardState() {
	    if (this.saveBytes == null) this.saveBytes = saveState();
	    int i = this.cardState[3]; 
	    int j = 0; 
	    // cardState[2] picks the region: 0 and 1 use a flag byte followed by a data block, and 2
	    // uses a per-slot bit and block.
	    switch (this.cardState[2]) {
	    case 0:
	      this.saveBytes[5] = 1; 
	      j = 6; 
	      break;
	    case 1:
	      this.saveBytes[54] = 1; 
	      j = 55; 
	      break;
	    case 2:
	      // Region 2 keeps one flag bit per slot in byte 163 and 48 data bytes per slot from 164,
	      // so slot 2 ends at 164 + 2*48 + 48 = 308, the size of a fresh buffer.
	      this.saveBytes[163] = ((byte)(this.saveBytes[163] | 1 << currentSlot2));
	      j = 164 + currentSlot2 * 48; 
	    }

	    // Region 0 runs from 6 to 53 and its flag sits at 54; region 1 runs from 55 to 102, and
	    // the slot records begin at 103. Each card-state region is 48 bytes.
	    for(int k = j; k < 48; k++) this.saveBytes[k] = 0;

	    // Block layout: +0 cardState[3], +1 cardState[1], +2 cardState[0], +3..+6 progress, +7
	    // lifeCount, +8..+20 mode fields, +24..+47 per-mode counts or 4-byte scores.
	    this.saveBytes[j] = ((byte)i);
	    this.saveBytes[(j + 2)] = ((byte)this.cardState[0]);
	    if (this.cardState[2] != 2) {
	      this.saveBytes[(j + 1)] = ((byte)this.cardState[1]);
	      this.saveBytes[(j + 3)] = this.game.progress[0];
	      this.saveBytes[(j + 3 + 1)] = this.game.progress[1];
	      this.saveBytes[(j + 3 + 2)] = this.game.progress[2];
	      this.saveBytes[(j + 3 + 3)] = this.game.progress[3];

	      switch (i) {
	      case 0:
	        this.saveBytes[(j + 8)] = ((byte)(Game.bonusActive?1:0)); 
	        this.saveBytes[(j + 12)] = ((byte)Game.bonusCount);
	        this.saveBytes[(j + 16)] = ((byte)Game.bonusValue); 
	        this.saveBytes[(j + 20)] = ((byte)Game.bonusLimit);
	        break;
	      case 1:
	        this.saveBytes[(j + 8)] = ((byte)(Game.hintShown?1:0)); 
	        this.saveBytes[(j + 12)] = ((byte)Game.hintCount);
	        this.saveBytes[(j + 16)] = ((byte)Game.hintValue);
	        break;
	      case 2:
	        this.saveBytes[(j + 8)] = ((byte)Game.timeLeft);
	        break;
	      case 3:
	        this.saveBytes[(j + 8)] = ((byte)(Game.finished?1:0));
	      }

	    }

	    this.saveBytes[(j + 7)] = ((byte)this.game.lifeCount); 
	    switch (i) {
	    case 0:
	      this.saveBytes[(j + 24)] = ((byte)this.game.levelCounts[0]);
	      this.saveBytes[(j + 28)] = ((byte)this.game.levelCounts[1]);
	      this.saveBytes[(j + 32)] = ((byte)this.game.levelCounts[2]);
	      this.saveBytes[(j + 36)] = ((byte)this.game.levelCounts[3]);
	      this.saveBytes[(j + 40)] = ((byte)this.game.levelCounts[4]);
	      this.saveBytes[(j + 44)] = ((byte)this.game.levelCounts[5]);
	      break;
	    case 1:
	      writeIntAt(j + 24, this.game.modeOneScores[0]);
	      writeIntAt(j + 28, this.game.modeOneScores[1]);
	      writeIntAt(j + 32, this.game.modeOneScores[2]);
	      writeIntAt(j + 36, this.game.modeOneScores[3]);
	      break;
	    case 2:
	      writeIntAt(j + 24, this.game.modeTwoScores[0]);
	      writeIntAt(j + 28, this.game.modeTwoScores[1]);
	      writeIntAt(j + 32, this.game.modeTwoScores[2]);
	      writeIntAt(j + 36, this.game.modeTwoScores[3]);
	      break;
	    case 3:
	      this.saveBytes[(j + 24)] = ((byte)this.game.modeThreeCounts[0]);
	      this.saveBytes[(j + 28)] = ((byte)this.game.modeThreeCounts[1]);
	      this.saveBytes[(j + 32)] = ((byte)this.game.modeThreeCounts[2]);
	      this.saveBytes[(j + 36)] = ((byte)this.game.modeThreeCounts[3]);
	    }

	    writeRecord("GL_CARTAS4EN1", this.saveBytes);
	  }

	  private boolean hasCard(int i) {
	    if (this.saveBytes == null) {
	      // saveState also writes the record as a side effect.
	      this.saveBytes = saveState();
	    }
	    if (this.saveBytes != null) {
	      // These flag checks mirror the flags set in saveCardState.
	      switch (i) {
	      case 0:
	        if (this.saveBytes[5] != 0) return true;
	        break;
	      case 1:
	        if (this.saveBytes[54] != 0) return true;
	        break;
	      case 2:
	        if ((this.saveBytes[163] & 1 << currentSlot2) != 0) return true;
	      }
	    }
	    return false;
	  }	  
	  private void setState(int newMode) {
		    menuState2 = 0;

		    switch (newMode) {
		    case 0:
		    case 6:
		      cursorPos2 = 0;
		      dirCount = 0;
		      break;
		    case 1:
		      cursorPos2 = 0;
		      dirCount = 0;
		      dirty = true;
		      break;
		    case 2:
		      confirmed = false;
		      dirty = true;
		      needsRedraw = true;
		      break;
		    case 3:
		      confirmed = false;
		      dirty = true;
		      needsRedraw = true;
		      break;
		    case 5:
		      focusIndex2 = -1;
		      menuState2 = 1;
		      break;
		    case 8:
		      game.lifeCount = 0;
		      menuState2 = 5;
		      lastSelection = -1;
		      animTimer.play(1, 1);
		      break;

		    }

		    inputCooldown = 0;
		    animTicks = 0;
		    // The previous mode must be copied before mode is overwritten.
		    levelByte = mode;
		    mode = (byte)newMode;
		    selectedIndex2 = 0;
		     // Game type 3 returns here, so it never gets the last-level selection below, and only
		     // this path resets extraValue.
		     if (game.gameType == 3)
		    {
		        if (newMode == 9) {
		        	menuState2 = 3;
		            showCurrentState();
		            exitRequested = true;

		        }
		        extraValue = 0;
		        return;
		    }
		    
		      if (game.gameType == 1 && newMode == 5)
		      {
		         selectedIndex2 = player.levels.length - 1;
		      }
		    
	  }	  
}
