public final class GameScreen extends GameCanvas {

    private boolean resourcesLoaded = false;
    private static GloftB4E1 midlet;
    private static Sprite[] uiSprites;
    static Sprite[] gameSprites;
    private static Sprite[] effectSprites;
    private static Sprite[] stateSprites;
    private static Sprite[] titleSprites;
    private int stateTimer;
    private byte bannerPhase;
    public Game game;
    public boolean overlayActive;
    public boolean hideBanner;
    static boolean suspended;
    private static int blinkTimer;
    private static boolean blinkOn;
    private int holdTimer;
    private int revealHeight;
    private boolean bannerReady;
    public boolean active;
    private int scrollY;
    private int scrollTimer;
    private boolean scrolling;
    TextBox textBox;
    private TextBox bannerText;
    private static int lastKey;
    private int revealStep;
    static boolean demoMode;
    static int counter;

    private void setState(int state) {
        stateTimer = 0;
        GameCanvas.gameState = state;
        if (state == 10) {
            overlayActive = true;
            setLabels(-1, -1);
            return;
        }
        if (GameCanvas.gameState == 9) {
            playAnimation(stateSprites[0], 0);
            stateSprites[0].setPlayMode(1);
            return;
        }
        if (GameCanvas.gameState == 13) {
            playAnimation(stateSprites[10], 0);
        }
    }

    private static void resetBlink() {
        blinkTimer = 0;
        blinkOn = false;
    }

    // Toggles the blink flag each time the accumulated frame time passes the period.
    private static boolean updateBlink(int period) {
        // The timer restarts at 0 rather than keeping the excess, and toggling needs strictly more
        // than the period.
        if ((blinkTimer += GameCanvas.frameTime) > period) {
            blinkTimer = 0;
            blinkOn = !blinkOn;
        }
        return blinkOn;
    }

    protected final void loadResources() {
        super.loadResources();
    }

    private static boolean hasKeyInput() {
        int key;
        // -1 and 0 both count as no key; only then are the keys cleared.
        if ((key = GameCanvas.getPressedKey()) != -1 && key != 0) {
            return true;
        }
        GameCanvas.clearKeys();
        return false;
    }

    // Advances the banner animation; returns false once it has finished or was skipped.
    private boolean updateBanner() {
        // Key 19 skips the banner and jumps to phase 4 without updateKeys.
        if ((lastKey = GameCanvas.pollKey()) == 19) {
            setBannerPhase((byte) 4);
            setLabels(4, -1);
            return false;
        }
        switch (bannerPhase) {
            case 0:
                if (bannerReady) {
                    setBannerPhase((byte) 1);
                }
                break;
            case 1:
                if (bannerReady) {
                    setBannerPhase((byte) 2);
                }
                break;
            case 2:
                // The reveal grows 2 pixels per update until it passes revealStep. Then frame time
                // accumulates, and after more than 200 the banner starts closing.
                if (revealHeight > revealStep) {
                    holdTimer += GameCanvas.frameTime;
                    if (holdTimer > 200) {
                        setBannerPhase((byte) 3);
                    }
                    break;
                }
                revealHeight += 2;
                break;
            case 3:
                // Closing shrinks the reveal by 2 per update and ends the banner at phase 4 once
                // it reaches 0 or below.
                if (revealHeight <= 0) {
                    setBannerPhase((byte) 4);
                    break;
                }
                revealHeight -= 2;
                break;
            case 4:
                return false;
            default:
                break;
        }
        GameCanvas.updateKeys();
        return true;
    }

    private void paintBanner(boolean unused) {
        if (hideBanner) {
            return;
        }
        switch (bannerPhase) {
            case 0:
                paintBannerBackground();
                bannerText.update();
                bannerText.paint();
                // Painting decides when phase 0 may advance, so updateBanner only leaves phase 0
                // after a paint has seen the text finish.
                bannerReady = bannerText.isFinished();
                break;
            case 1:
                paintBannerBackground();
                break;
            case 2:
                paintBannerReveal();
                break;
            case 3:
                paintBannerReveal();
                break;
            default:
                break;
        }
        setLabels(-1, 2);
        drawLabels();
    }

    private void paintBannerReveal() {
        int centerX = GameCanvas.getScreenWidth() >> 1;
        int centerY = GameCanvas.getScreenHeight() >> 1;
        int[] rect = new int[4];
        int frame;
        // When bannerFrame is 0 and a result exists, the frame is 4 plus the result index. Result
        // types 4 and 5 add one more when isAlternate holds.
        if ((frame = game.bannerFrame) == 0 && game.resultType >= 0) {
            frame = 4 + game.getResultIndex();
            if (game.resultType == 4 || game.resultType == 5) {
                frame += game.isAlternate() ? 1 : 0;
            }
        }
        gameSprites[10].getFrameRect(rect, frame, centerX, centerY, 0);
        // Subtraction binds before the shift, so this is a quarter of rect[3] - rect[1]; for
        // example 50 - 10 = 40 gives 10. It serves as both the strip count and the strip spacing.
        revealStep = rect[3] - rect[1] >> 2;
        paintBannerBackground();
        if (revealHeight < rect[3]) {
            // Draw the frame in horizontal strips, each clipped to the current reveal height.
            for (int strip = 0; strip < revealStep; strip++) {
                GameCanvas.graphics.setClip(rect[0], rect[1] + strip * revealStep, rect[2], revealHeight);
                gameSprites[10].paintFrame(GameCanvas.graphics, frame, centerX, centerY, 0);
            }
            GameCanvas.graphics.setClip(0, 0, centerX << 1, centerY << 1);
            return;
        }
        gameSprites[10].paintFrame(GameCanvas.graphics, frame, centerX, centerY, 0);
    }

    private static void paintBannerBackground() {
        int centerX = GameCanvas.getScreenWidth() >> 1;
        int centerY = GameCanvas.getScreenHeight() >> 1;
        GameCanvas.graphics.setColor(0);
        // This is a black band 70 pixels tall centred vertically, with a line just outside each
        // edge.
        GameCanvas.graphics.fillRect(0, centerY - 35, centerX << 1, 70);
        GameCanvas.graphics.drawLine(0, centerY - 37, centerX << 1, centerY - 37);
        GameCanvas.graphics.drawLine(0, centerY + 36, centerX << 1, centerY + 36);
    }

    private void setBannerPhase(byte phase) {
        switch (phase) {
            case 0:
                bannerText.setStyle(0, 1);
                bannerText.setPosition(GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1);
                bannerReady = false;
                break;
            case 1:
                revealHeight = 0;
                // Setting bannerReady here lets the next update move straight from phase 1 to
                // phase 2.
                bannerReady = true;
                break;
            case 2:
                holdTimer = 0;
                break;
            default:
                break;
        }
        this.bannerPhase = phase;
    }

    private void resetScroller() {
        // The scroll starts below the screen by the sprite's height plus 38.
        scrollY = GameCanvas.getScreenHeight() + titleSprites[2].getHeight() + 38;
        scrollTimer = 0;
        scrolling = true;
    }
}
