import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas {

	public static int[] sharedValues;
	private int[] animState = new int[12];
	private short[] cellShorts;
	private String opponentClue;
	private boolean inputLocked = false;
	private static GloftB4E1 midlet;
	static Sprite[] hudSprites;
	private static Sprite[] buttonsC;
	private boolean soundOn;
	private int animOffset;
	public int[] cardState;
	public byte mode;
	public Game game;
	public boolean dirty;
	private boolean needsRedraw;
	private byte[] saveBytes;
	SoundPlayer mainAnimation;
	int currentSlot2;
	private static int currentSlot;
	private int[] layers;
	private int layerCount;
	private int animatorCount;
	private SoundPlayer[] animations;
	private long shakeEndTime = 0L;
	private boolean shakeActive = false;
	private short[] lineBreaks;
	private int bonusCount;
	public static int customMenuSurfaceId;
	public static Unit leftPanel;
	public static int currentTarget;
	private static int pendingNotice;
	private static boolean pendingModeNotice;

	private void showCurrentState() {
		showStateMessage(game.getCurrentPlayer());
	}

	private void showStateMessage(Unit unit) {
		if (inputLocked) {
			return;
		}
		String message = "";
		// A pending player notice wins over the mode notice. Each flag clears once its message is
		// shown; while input is locked both stay pending.
		if (pendingNotice > 0) {
			if (unit.isHuman()) {
				message = new StringBuffer().append(GameCanvas.getString(147)).append(" ").append(unit.label).toString();
			} else {
				message = GameCanvas.getString(145);
			}
			pendingNotice = 0;
		} else if (mode == 9 && pendingModeNotice) {
			message = GameCanvas.getString(146);
			pendingModeNotice = false;
		}
		if (!message.equals("")) {
			setText(1, message, false, 3000, 0);
		}
	}

	private void loadLayout(int level) {
		int ptr = 0;
		layerCount = 0;
		animatorCount = 0;
		shakeEndTime = 0L;
		shakeActive = false;
		GameCanvas.openPack("/9");
		byte[] data = GameCanvas.readPackEntry(level);
		GameCanvas.closePack();

		short[] values = new short[20];

		// Each record is a count byte, then that many little-endian shorts; a zero count uses up
		// only the byte. Records need at least nine shorts, since indices up to 8 are read.
		while (ptr < data.length) {
			short fieldCount = (short) (data[ptr++] & 255);
			if (fieldCount != 0) {
				for (int i = 0; i < fieldCount; i++) {
					values[i] = readShort(data, ptr);
					ptr += 2;
				}

				// Packed x (low 16 bits) and y (high 16 bits)
				layers[layerCount * 3] = (values[1] & '\uffff') | (values[2] & '\uffff') << 16;
				// Packed sprite index, animation (255 = none), frame and flags
				layers[layerCount * 3 + 1] = (values[3] & 255);
				// A file value of -1 means no animation; storing 255 keeps it within the 8-bit
				// field that the animator count and buildAnimators test.
				if (values[4] == -1) values[4] = 255;
				layers[layerCount * 3 + 1] |= (values[4] & 255) << 8;
				layers[layerCount * 3 + 1] |= (values[5] & 255) << 16;
				layers[layerCount * 3 + 1] |= (values[8] & 255) << 24;
				layers[layerCount * 3 + 2] = values[7] & 255;

				// Layers with an animation get their own animator
				if (((layers[layerCount * 3 + 1] >> 8) & 255) != 255) {
					animatorCount += 1;
				}
				layerCount += 1;
			}
		}

		// Sized to exactly the layers counted above; buildAnimators fills it in the same layer
		// order.
		animations = new SoundPlayer[animatorCount];
	}

	private static short readShort(byte[] ptr, int offset) {
		// Little-endian and signed: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1.
		return (short) ((ptr[offset++] & 255) | (ptr[offset] & 255) << 8);
	}

	private void buildAnimators() {
		int index = 0;

		for (int i = 0; i < layerCount; i++) {
			if (((layers[i * 3 + 1] >> 8) & 255) != 255) {
				animations[index] = new SoundPlayer();
				animations[index].setSequence(buttonsC[layers[i * 3 + 1] & 255]);
				// Unsigned shift, so flags of 128 and above don't come out negative.
				animations[index].setPlayMode(layers[i * 3 + 1] >>> 24);
				animations[index].play((layers[i * 3 + 1] >> 8) & 255, -1);
				animations[index].setOffset(layers[i * 3] & '\uffff', (layers[i * 3] >> 16) & '\uffff');
				index++;
			}
		}
	}

	private void startAnimations() {
		for (int i = 0; i < animatorCount; i++) {
			animations[i].update();
			dirty = true;
			needsRedraw = true;
		}

		if (!SoundPlayer.isReady(0)) {
			// With sound off it still starts, at volume 0, rather than being skipped.
			SoundPlayer.playSound(0, 3 + animOffset, 0, soundOn ? 100 : 0, 15);
		}
	}

	private void drawCells(boolean pause) {
		int movX = 1;
		int timeout;

		// Remaining shake time, scaled down to a pixel offset
		if ((timeout = (int) (shakeEndTime - System.currentTimeMillis()) >> 6) < 0) {
			// The cast applies before the shift, so every 64 ms left gives one pixel: 640 ms gives
			// 10. Once time runs out, shaking stops for later frames too.
			timeout = 0;
			shakeActive = false;
		}

		for (int i = 0; i < layerCount; i++) {
			if (shakeActive) {
				if (timeout > 0) {
					// Direction is picked per layer, so layers jitter independently.
					movX = GameCanvas.randomInt(0, 100) > 50 ? -1 : 1;
				}
				buttonsC[layers[i * 3 + 1] & 255].paintFrame(GameCanvas.graphics, (layers[i * 3 + 1] >> 16) & 255, (layers[i * 3] & 65535) + timeout * movX, (layers[i * 3] >> 16) & 65535, layers[i * 3 + 1] >>> 24);
			} else {
				buttonsC[layers[i * 3 + 1] & 255].paintFrame(GameCanvas.graphics, (layers[i * 3 + 1] >> 16) & 255, (layers[i * 3] & 65535), (layers[i * 3] >> 16) & 65535, layers[i * 3 + 1] >>> 24);
			}
		}
	}

	private static void drawText(Sprite sprite, int font, String text, int x, int y, int align) {
		sprite.setFont(font);
		sprite.drawString(GameCanvas.graphics, text, x, y, align);
	}

	private void drawStyledText(Sprite sprite, int font, String text, int x, int y, int width, int align, int mainColor, int borderColor) {
		drawWrappedText(sprite, font, text, x, y, width, align, 0, -1, borderColor);
	}

	private void drawWrappedText(Sprite sprite, int font, String text, int x, int y, int width, int align, int spaceH, int fillColor, int borderColor) {
		sprite.setFont(font);

		lineBreaks = sprite.wrapText(text, width);

		sprite.drawWrapped(GameCanvas.graphics, text, lineBreaks, x, y, spaceH, fillColor, borderColor);
	}

	public final String expandTokens(int t) {
		String text;
		if ((text = GameCanvas.getString(t)) == null) {
			return "null";
		} else {
			// Every % must be followed by a token character, or charAt throws. Unknown tokens
			// expand to an empty string.
			while (text.indexOf("%") != -1) {
				int index;
				char token = text.charAt((index = text.indexOf("%")) + 1);
				text = new StringBuffer().append(text.substring(0, index)).append(this.getToken(token)).append(text.substring(index + 2)).toString();
			}

			return text;
		}
	}

	private String getToken(char token) {
		String result = "";
		switch (token) {
		case 'v':
			result = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
			break;
		case 'J': {
							int stringIndex = 0;
							switch (this.cardState[2]) {
								case 0:
									stringIndex = 6;
									break;
								case 1:
									stringIndex = 55;
									break;
								case 2:
									// Slots are 48 bytes apart starting at 164, so slot 1 reads
									// byte 212.
									stringIndex = 164 + this.currentSlot2 * 48;
									break;
							}

							// The byte is also kept in cardState[3], and the string shown is that
							// value plus 100.
							this.cardState[3] = saveBytes[stringIndex];

							result = new StringBuffer(String.valueOf(result)).append(GameCanvas.getString(this.cardState[3] + 100)).toString();
							break;

				}
		case 'p': {
							result = new StringBuffer("(").append(getSlotName(currentSlot)).append(")").toString();
							break;
				}
		case 'P':
			result = new StringBuffer(String.valueOf(result)).append("\\1").append(currentTarget + 1).append("\\3").toString();
			break;
		case 'c':
			result = "CARDS";
			break;

		case 'S':
			result = new StringBuffer(String.valueOf(result)).append(GameCanvas.getString(50 + bonusCount)).toString();
			break;

		case 'b':
			if (this.game == null) {
				result = "";
			} else {
				result = new StringBuffer(String.valueOf(result)).append(Game.formatAmount((int) this.game.getCurrentPlayer().getAmount())).toString();
			}
			break;
		}

		return result;
	}

	public static void compactArray(Card[] cards) {
		boolean moved = true;

		int i;
		do {
			moved = false;

			for (i = 1; i < cards.length; ++i) {
				if (cards[i - 1] == null && cards[i] != null) {
					moved = true;
					cards[i - 1] = cards[i];
					cards[i] = null;
					// Restarting the scan keeps the entries in order and moves nulls to the back.
					// Empty and one-element arrays are left unchanged.
					i = 1;
				}
			}
		} while (moved);
	}
}
