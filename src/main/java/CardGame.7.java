/**
 * Runs a two-pick card selection screen and the storage of settings and saved games, all through
 * static state. updateGame reads the key states each frame, moves cursorIndex over the cards
 * described by cardLinks, and records picks into counts for the current slot. After the second
 * pick and the bonusBoard animation, it saves through packSettings and switches to state 29.
 * drawMenu renders the same cursor, picks and slide-in image. packSettings, loadSettings,
 * saveProgress and hasSavedGame share one cached byte buffer, dataCache, whose fixed offsets they
 * must agree on, and setState2 resets per-state counters before recording the new state.
 */
public final class CardGame extends GameCanvas {

    private static int numberModulus, blinkTimer;
    private static int rightKeyIndex;
    public static int levelData[][];
    public static byte spriteData[][];
    private static int transitionTable[][] = {{0, 5, 0, 1, 1}, {1, 1, 1, 0, 0}, {2, 2, 5, 4, 3}, {3, 3, 3, 2, 4}, {4, 4, 4, 3, 2}, {5, 2, 0, 5, 5}};
    /**
     * One row per card. Column 0 picks the highlight label frame (10 + value - 2) and, when it is
     * 5, blanks the left soft key outside hard mode. Column 1 gates the hint text when not -1, and
     * column 2 is the slide-in image frame. Columns 3 to 6 give the card reached by each direction
     * key group, and only columns 5 and 6 skip unavailable cards.
     */
    private static int cardLinks[][] = {{2,-2,5,4,4,3,1},{3,-2,0,7,7,0,2},{6,-2,3,0,0,1,3},{5,-2,6,2,2,2,0}};
    /**
     * Per card: column 0 is the first of three consecutive text ids used by the hints, and column
     * 1 is the value stored into counts when the card is picked.
     */
    private static int iconTable[][] = {{165, 4}, {171, 0}, {168, 2}, {159, 6}};
    private static int hintTextIds[] = {19, 20, 21};
    private static Sprite[] frameWidgets;
    public static Sprite bagList[], animSets[];
    public static boolean musicEnabled, sfxEnabled, active = true;
    private static boolean confirmYes;
    public static int[] menuSelection;
    public static byte phase3, state;
    private static byte previousState;
    public static GameState gameState;
    public static Pile player;
    public static boolean needsRedraw;
    private static boolean dirty;
    public static boolean gameOver, hardMode,scoreTableShown;
    public static CardGame instance;
    /**
     * Whole save record of 299 bytes: header values in bytes 0 to 4, two saved-game areas flagged
     * at 5 and 54, three 17-byte profile blocks from 103, the per-slot bitmask at 154 and three
     * 48-byte blocks from 155.
     */
    private static byte dataCache[];
    private static int bonusScore;
    public static SoundPlayer bonusBoard;
    public static SoundPlayer cardCursor;
    private static SoundPlayer audioPlayer, cursorPanel;
    /**
     * Menu id stack filled from index 0, with stackDepth counting the pushed entries.
     */
    private static int[] menuIds;
    private static int stackDepth;
    private static boolean hardMode2;
    private static String[] playerNames;
    public static int counts[][];
    public static int currentSlot;
    /**
     * idleTicks drives the slide-in image, and its value shifted right by 8 is the pixel offset.
     * phase2 is the pick step: 0 is the first pick, 1 the second, and 3 waits for the animation
     * before saving.
     */
    private static int idleTicks, cursorIndex, phase2;
    /**
     * Per card: 0 is selectable, 1 is already picked and skipped by navigation, and 2 is locked
     * and drawn with the cursorPanel animation.
     */
    private static byte[] cardStates;
    private static boolean allowInput = true;
    private static boolean allowHelp = true;
    public static int cursor;
    private static int subState, frameCounter;
    private static int lastIndex = -1;
    private static int pressTicks;
    private static int menuMode;
    private static int pickedIndex;
    private static int languageIndex;
    public static boolean ready;
    public static int deckSize, fadeAlpha;
    private static int dwellTicks;
    public static int cursorX, cursorY;
    public static Pile currentLevel;
    public static int gaugeFrame;
    private static boolean alertShown;
    
    /**
     * Seeds the menu stack for stage 3 or 29 before switching state; any other stage only resets
     * the stack to depth 0.
     */
    private static void enterStage(int stage){
        switch(stage){
            case 3:
                stackDepth=0;
                menuIds[stackDepth++]=0;
                CardGame.pushState(6);
                assignSoftKeys(-1,2);
                break;
            case 29:
                stackDepth=0;
                menuIds[stackDepth++]=0;
                menuIds[stackDepth++]=2;
                CardGame.setState(29);
                break;
            default:
                resetStack(0);
                break;
        }
    }
    /**
     * Draws the pick screen from cursorIndex, phase2 and cardStates, changing no game state apart
     * from advancing the cursorPanel and bonusBoard animations.
     */
    private static void drawMenu(){
        Sprite imgLabels = frameWidgets[8];
        Sprite imgBack = frameWidgets[9];
        int timer=idleTicks>>8;
        int x1 = phase2 == 0 ? 0 : 124;
        // During the slide the image moves right from x 0 on the first pick and left from x 124 on
        // the second, one pixel per 256 ticks of idleTicks.
        int dx1 = phase2 == 0 ? timer : x1 - timer;
        refreshScreen();
        String msgBanner;
        if (phase2 == 0) {
            msgBanner = getText(menuTable[menuIds[stackDepth]][2]);
        } else {
            msgBanner = getText(18);
        }
        if (cardLinks[cursorIndex][2] != -1 && cardStates[cursorIndex] != 2) {
            GameCanvas.graphics.setColor(0xff00);
            // Once the slide offset reaches 60, the image is drawn at its resting x, 55 or 70,
            // with the mirrored variant on the second pick.
            if (timer >= 60) {
                if (phase2 == 0) {
                    imgBack.drawFrame(GameCanvas.graphics, cardLinks[cursorIndex][2], 55, 75, 0);
                } else {
                    imgBack.drawFrame(GameCanvas.graphics, cardLinks[cursorIndex][2], 70, 75, 1);
                }
            } else {
                imgBack.drawFrame(GameCanvas.graphics, cardLinks[cursorIndex][2], dx1, 75, phase2 == 1 ? 1 : 0);
            }
        }
        drawWrappedText(msgBanner);
        imgLabels.setVariant(0);
        imgLabels.drawFrame(GameCanvas.graphics, 0, 64, 135, 0);
        for (int row = 0; row < cardLinks.length; row++) {
            // Variant 1 marks a picked or locked card.
            imgLabels.setVariant(cardStates[row] == 0 ? 0 : 1);
            imgLabels.drawFrame(GameCanvas.graphics, row + 2, 64, 135, 0);
            if (cardStates[row] == 2) {
                // A locked card gets the cursorPanel animation at a fixed spot, stepped forward
                // once for that row this frame.
                cursorPanel.moveTo(96 + 1, 124);
                cursorPanel.tick();
                cursorPanel.render();
            }
        }
        assignSoftKeys(0, 5);
        // Outside hard mode, the card whose column 0 is 5 (row 3) gets a blank left soft key.
        if (cardLinks[cursorIndex][0] == 5 && !hardMode2) {
            assignSoftKeys(-1, 5);
        }
        if (blink(200)) {
            imgLabels.setVariant(0);
            // Blinking highlight: column 0 values 2, 3, 6 and 5 give frames 10, 11, 14 and 13.
            imgLabels.drawFrame(GameCanvas.graphics, 10 + (cardLinks[cursorIndex][0] - 2), 64, 135, 0);
        }
        if (!bonusBoard.isFinished()) {
            bonusBoard.tick();
            bonusBoard.render();
        }
        for (int j = 0; j < hintTextIds.length; j++) {
            if (cardLinks[cursorIndex][1] != -1) {
                // Each hint line wraps its label in the text markers, then adds the card's own
                // text. Ids 19 and 20 append the iconTable base and base + 1 on the same line, and
                // id 21 puts base + 2 on a new line. Lines sit 10 pixels apart from y 40.
                String msg = new StringBuffer().append("\\1").append(getText(hintTextIds[j])).append("\\0").toString();
                if (hintTextIds[j] == 19) {
                    msg = new StringBuffer().append(msg).append(" ").append(getText(iconTable[cursorIndex][0])).toString();
                } else if (hintTextIds[j] == 20) {
                    msg = new StringBuffer().append(msg).append(" ").append(getText(iconTable[cursorIndex][0] + 1)).toString();
                } else if (hintTextIds[j] == 21) {
                    msg = new StringBuffer().append(msg).append("\n").append(getText(iconTable[cursorIndex][0] + 2)).toString();
                }
                drawText(bagList[0], 0, msg, phase2 == 0 ? 40 : 5, 40 + j * 10, 20);
            }
        }
        drawSoftKeys();
    }
    /**
     * Per-frame logic of the pick screen. Phase 3 only waits for the pick animation, then clears
     * the picks, saves the record and moves to state 29.
     */
    private static void updateGame(){
        int j;
        int timer=idleTicks>>8;
        if(phase2 == 3){
            if (bonusBoard.isFinished()) {
                for (j = cardStates.length-1; j > -1; j--) {
                    cardStates[j] = 0;
                }
                packSettings();
                CardGame.setState(29);
            }
        }else{
            // Outside hard mode, card 3 is locked (state 2), and the navigation below refuses to
            // land on it.
            if (!hardMode2 && cardStates[3] == 0) {
                cardStates[3] = 2;
            }
            if (timer < 60) {
                // Quadruples plus one each frame until the offset reaches 60: 0, 1, 5, 21, 85,
                // 341, 1365, 5461, 21845. That last value shifted by 8 is 85, so the slide ends
                // after eight frames.
                idleTicks += (1 + (idleTicks * 3));
            }
            j = cursorIndex;
            // dynamically changing pointed symbol by user
            if ((keyStates[1] >= 0) && (keyStates[8] >= 0)) {
                if ((keyStates[2] >= 0) && (keyStates[14] >= 0)) {
                    if ((keyStates[3] < 0) || (keyStates[10] < 0)) {
                        // Skips picked cards, and card 3 outside hard mode, by stepping
                        // cursorIndex itself along the chain. For example, from card 0 outside
                        // hard mode, column 5 leads to 3, which is skipped, so j ends at
                        // cardLinks[3][5] = 2.
                        while ((cardStates[cardLinks[cursorIndex][5]] == 1)  || (!hardMode2 &&(cardLinks[cursorIndex][5] == 3))) {
                            cursorIndex = cardLinks[cursorIndex][5];
                        }
                        j = cardLinks[cursorIndex][5];
                    } else if ((keyStates[4] < 0) || (keyStates[12] < 0)) {
                        while ((cardStates[cardLinks[cursorIndex][6]] == 1) || (!hardMode2 && (cardLinks[cursorIndex][6] == 3))) {
                            cursorIndex = cardLinks[cursorIndex][6];
                        }
                        j = cardLinks[cursorIndex][6];
                    }
                } else {
                    j = cardLinks[cursorIndex][4];
                }
            } else {
                j = cardLinks[cursorIndex][3];
            }
            // Landing on card 3 outside hard mode, or on a picked card, is refused. A real move
            // restarts the slide-in by zeroing idleTicks.
            if (j != cursorIndex) {
                if (!hardMode2 && j == 3) {
                    j = cursorIndex;
                }
                if (cardStates[j] == 1) {
                    j = cursorIndex;
                }
                if (j != cursorIndex) {
                    idleTicks = 0;
                }
                cursorIndex = j;
            }
            // When none of the select keys 18, 5 and 11 is pressed, key 19 steps phase2 back.
            // Stepping back before the first pick clears the slot and returns to state 2.
            if ((keyStates[18] >= 0) && (keyStates[5] >= 0) && (keyStates[11] >= 0)) {
                if (GameCanvas.checkKey(19)) {
                    phase2--;
                    if (phase2 == -1) {
                        clearSlot(currentSlot);
                        resetStack(0);
                        pushState(2);
                    } else {
                        idleTicks = 0;
                        // Going back to a pick restarts from card 0 with every card selectable
                        // again.
                        cursorIndex = 0;
                        for (j = cardStates.length-1; j > -1; j--) {
                            cardStates[j] = 0;
                        }
                    }
                    needsRedraw = true;
                }
            } else if (cardStates[cursorIndex] == 0) {
                if (phase2 == 0) {
                    counts[currentSlot][0] = iconTable[cursorIndex][1];
                } else if (phase2 == 1) {
                    counts[currentSlot][1] = iconTable[cursorIndex][1];
                }
                phase2++;
                bonusBoard.play(1, 1);
                // The pick animation sits on a 4-column grid of 21-pixel cells, so card 2 gives
                // (72, 119).
                bonusBoard.moveTo(30 + ((cursorIndex % 4) * 21), 119 + ((cursorIndex / 4) * 21));
                // after the second pick, wait for the animation before saving
                if (phase2 == 2) {
                    // Phase 3 ignores input until updateGame sees the animation finish.
                    phase2=3;
                } else {
                    cardStates[cursorIndex] = 1;
                    idleTicks = 0;
                    // The picked card becomes unavailable, and the cursor jumps to card 1 if it
                    // was on 0, otherwise to 0.
                    cursorIndex = (cursorIndex == 0 ? 1 : 0);
                }
                needsRedraw = true;
            }
        }
    }
    /**
     * Maps key codes 113 to 116 onto directions 0 to 3, and anything else to -1.
     */
    private static int keyToDirection(int key) {
        switch (key) {
            case 113:
                return 0;
            case 114:
                return 1;
            case 115:
                return 2;
            case 116:
                return 3;
            default:
                return -1;
        }
    }
    // big-endian int stored in the save buffer
    private static int readInt(int slot) {
        // Masking each shifted byte drops sign extension, so bytes 00 00 01 2C read as 300.
        return (dataCache[slot] << 24 & 0xff000000) + (dataCache[slot + 1] << 16 & 0xff0000) + (dataCache[slot + 2] << 8 & 0xff00) + (dataCache[slot + 3] & 0xff);
    }
    private static void writeInt(int slot, int value) {
        // Inverse of readInt; the top byte needs no mask because the byte cast keeps only the low
        // 8 bits.
        dataCache[slot] = (byte)(value >> 24);
        dataCache[slot + 1] = (byte)((value >> 16) & 0xff);
        dataCache[slot + 2] = (byte)((value >> 8) & 0xff);
        dataCache[slot + 3] = (byte)value;
    }

    /**
     * Restores settings and the three profile blocks from the stored record; with no record, the
     * current values stay.
     */
    private static void loadSettings() {
        byte[] data;
        if ((data = GameCanvas.loadRecord("GL_CARTAS4EN1")) != null) {
            languageIndex = data[0];
            currentSlot = data[1] & 0xff;
            // A stored 0xff means no slot and is mapped back to -1, the value packSettings writes
            // as that byte.
            if (currentSlot == 0xff) {
                currentSlot = -1;
            }
            hardMode2 = data[2] == 1;
            allowInput = data[3] == 1;
            allowHelp = data[4] == 1;
            for (int slot = 0; slot < 3; slot++) {
                // Profile blocks are 17 bytes from offset 103. Bytes 0 to 11 hold
                // counts[slot][0..11] at matching offsets and read back as signed bytes (-128 to
                // 127). Bytes 12 to 16 hold the name, trimmed of its zero padding.
                int slot2 = 103 + slot * 17;
                counts[slot][0] = data[slot2];
                counts[slot][1] = data[slot2 + 1];
                counts[slot][2] = data[slot2 + 2];
                counts[slot][3] = data[slot2 + 3];
                counts[slot][4] = data[slot2 + 3 + 1];
                counts[slot][5] = data[slot2 + 3 + 2];
                counts[slot][6] = data[slot2 + 3 + 3];
                counts[slot][11] = data[slot2 + 11];
                counts[slot][7] = data[slot2 + 7];
                counts[slot][8] = data[slot2 + 7 + 1];
                counts[slot][9] = data[slot2 + 7 + 2];
                counts[slot][10] = data[slot2 + 7 + 3];
                playerNames[slot] = new String(data, slot2 + 12, 5).trim();
            }
        }
    }
    
    /**
     * Writes the header and profile blocks into the cached buffer and saves the whole record,
     * keeping any saved-game areas already in it. The buffer is created at 155 + 3 * 48 = 299
     * bytes when no record exists.
     */
    private static byte[] packSettings(){
        int slot,slot2,k;
        byte bytes[];
        if(dataCache==null&&(dataCache=GameCanvas.loadRecord("GL_CARTAS4EN1")) == null) {
                dataCache = new byte[299];
            }
            dataCache[0] = (byte)languageIndex;
            dataCache[1] = (byte)currentSlot;
            dataCache[2] = (byte)(hardMode2 ? 1 : 0);
            dataCache[3] = (byte)(allowInput ? 1 : 0);
            dataCache[4] = (byte)(allowHelp ? 1 : 0);
            
            for (slot = 0, slot2 = 103; slot < 3; slot++) {
                dataCache[slot2] = (byte)counts[slot][0];
                dataCache[slot2 + 1] = (byte)counts[slot][1];
                dataCache[slot2 + 2] = (byte)counts[slot][2];
                dataCache[slot2 + 3] = (byte)counts[slot][3];
                dataCache[slot2 + 3 + 1] = (byte)counts[slot][4];
                dataCache[slot2 + 3 + 2] = (byte)counts[slot][5];
                dataCache[slot2 + 3 + 3] = (byte)counts[slot][6];
                dataCache[slot2 + 11] = (byte)counts[slot][11];
                dataCache[slot2 + 7] = (byte)counts[slot][7];
                dataCache[slot2 + 7 + 1] = (byte)counts[slot][8];
                dataCache[slot2 + 7 + 2] = (byte)counts[slot][9];
                dataCache[slot2 + 7 + 3] = (byte)counts[slot][10];

                // Names are zero-padded up to 5 bytes, and a null name leaves the previous bytes
                // in place.
                if (playerNames[slot] != null) {
                    System.arraycopy(bytes = playerNames[slot].getBytes(), 0, dataCache, slot2 + 12, bytes.length);
                    k = bytes.length;
                    for (; k < 5; k++) {
                        dataCache[slot2 + 12 + k] = 0;
                    }
                }
                slot2 += 17;
            }
            GameCanvas.saveRecord("GL_CARTAS4EN1", dataCache);
            return dataCache;
    }
    
    /**
     * Writes one saved game: menuSelection[2] picks the area, and menuSelection[3] picks the game
     * kind, which fixes the layout of its 48-byte block.
     */
    private static void saveProgress() {
        if (dataCache == null) {
            dataCache = packSettings();
        }
        int slot=0;
        int k;
        int slot2 = menuSelection[3];
        switch (menuSelection[2]) {
            case 0:
                dataCache[5] = 1;
                slot = 6;
                break;
            case 1:
                dataCache[54] = 1;
                slot = 55;
                break;
            case 2:
                // Area 2 has one block per slot and a presence bit per slot in byte 154. For
                // currentSlot 2 the bit is 4 and the block spans 251 to 298, the last byte of the
                // record.
                dataCache[154] = (byte)((dataCache[154] | (1 << currentSlot)) & 0xff);
                slot = 155 + (currentSlot * 48);
                break;
        }
        // Clearing the whole block first keeps fields of an earlier game kind from lingering in
        // this one.
        for (k = slot; k < slot + 48; k++) {
            dataCache[k] = 0;
        }
        dataCache[slot] = (byte)slot2;
        dataCache[slot + 2] = (byte)menuSelection[0];
        // Area 2 blocks omit menuSelection[1], the four options and the kind-specific fields at
        // offsets 8 to 20.
        if (menuSelection[2] != 2) {
            dataCache[slot + 1] = (byte)menuSelection[1];
            dataCache[slot + 3] = gameState.options[0];
            dataCache[slot + 3 + 1] = gameState.options[1];
            dataCache[slot + 3 + 2] = gameState.options[2];
            dataCache[slot + 3 + 3] = gameState.options[3];
            switch (slot2) {
                case 0:
                    dataCache[slot + 8] = (byte)(GameState.ruleFlag ? 1 : 0);
                    dataCache[slot + 12] = (byte)GameState.roundCount;
                    dataCache[slot + 16] = (byte)GameState.handCount;
                    dataCache[slot + 20] = (byte)GameState.turnCount;
                    break;
                case 1:
                    dataCache[slot + 8] = (byte)(GameState.bonusFlag ? 1 : 0);
                    dataCache[slot + 12] = (byte)GameState.bonusLevel;
                    dataCache[slot + 16] = (byte)GameState.bonusRound;
                    break;
                case 2:
                    dataCache[slot + 8] = (byte)GameState.stakeLevel;
                    break;
                case 3:
                    dataCache[slot + 8] = (byte)(GameState.challengeFlag ? 1 : 0);
                    break;
            }
        }
        dataCache[slot + 7] = (byte)gameState.characterIndex;
        switch (slot2) {
            case 0:
                // Kinds 0 and 3 keep one byte per result in a 4-byte stride, while kinds 1 and 2
                // use writeInt for full ints.
                dataCache[slot + 24] = (byte)gameState.results[0];
                dataCache[slot + 28] = (byte)gameState.results[1];
                dataCache[slot + 32] =	(byte)gameState.results[2];
                dataCache[slot + 36] = (byte)gameState.results[3];
                dataCache[slot + 40] = (byte)gameState.results[4];
                dataCache[slot + 44] = (byte)gameState.results[5];
                break;
            case 1:
                writeInt(slot + 24, gameState.scores[0]);
                writeInt(slot + 28, gameState.scores[1]);
                writeInt(slot + 32, gameState.scores[2]);
                writeInt(slot + 36, gameState.scores[3]);
                break;
            case 2:
                writeInt(slot + 24, gameState.totals[0]);
                writeInt(slot + 28, gameState.totals[1]);
                writeInt(slot + 32, gameState.totals[2]);
                writeInt(slot + 36, gameState.totals[3]);
                break;
            case 3:
                dataCache[slot + 24] = (byte)gameState.marks[0];
                dataCache[slot + 28] = (byte)gameState.marks[1];
                dataCache[slot + 32] = (byte)gameState.marks[2];
                dataCache[slot + 36] = (byte)gameState.marks[3];
                break;
        }
        GameCanvas.saveRecord("GL_CARTAS4EN1", dataCache);
    }
    
    /**
     * Reports whether the area given by unlock holds a saved game, reading the flags saveProgress
     * sets: byte 5, byte 54, or the current slot's bit in byte 154.
     */
    private static boolean hasSavedGame(int unlock) {
        // With no cache, packSettings loads or creates the record, which also writes it back to
        // storage.
        if (dataCache == null) {
            dataCache = packSettings();
        }
        if (!(dataCache == null)) {
            switch (unlock) {
                case 0:
                    if (dataCache[5] != 0) {
                        return true;
                    }
                    break;
                case 1:
                    if (dataCache[54] != 0) {
                        return true;
                    }
                    break;
                case 2:
                      if ((dataCache[154] & (1 << currentSlot)) != 0) {
                          return true;
                      }
                    break;
            }
        }
        return false;
    }
    
    /**
     * Switches to newState after per-state setup. subState, pressTicks, frameCounter and cursor
     * are reset on every switch, and the old state is kept in previousState.
     */
    private static void setState2(int newState) {
        subState = 0;
        switch (newState) {
            case 5:
                lastIndex = -1;
                subState = 1;
                break;
            case 8:
                gameState.characterIndex = 0;
                subState = 5;
                pickedIndex = -1;
                audioPlayer.play(1, 1);
                break;
            case 2:
            case 3:
                confirmYes = false;
                needsRedraw = true;
                dirty = true;
                break;
            case 0:
            case 6:
                menuMode = 0;
                break;
            case 1:
                menuMode = 0;
                needsRedraw = true;
                break;
        }
        pressTicks = 0;
        frameCounter = 0;
        previousState = state;
        state = (byte)newState;
        cursor = 0;
        // In mode 3 every switch resets dwellTicks, and entering state 9 also shows the message at
        // subState 3. In mode 1, entering state 5 starts the cursor on the last card of player.
        if (gameState.mode == 3) {
            if (newState == 9) {
                subState = 3;
                refreshMessage();
                alertShown = true;
            }
            dwellTicks = 0;
        } else if ((gameState.mode == 1) && (newState == 5)) {
            cursor = player.cards.length - 1;
        }
    }
}
