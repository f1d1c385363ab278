/*
 * Draws and animates the game's screens: splash images, an inventory grid, dialog and message
 * panels, portrait dialogue scenes, text cutscenes with fading pictures, a stats panel, award
 * pages and an animated menu. The integer state selects what update advances each tick and what
 * render draws each frame; render draws the current state, then the hint box, header and soft-key
 * bar. Most entry methods, such as showDialog, startScene, layoutMenu and startCutscene, first
 * fill the text, sizes and positions and then call the subclass's changeState with the state to
 * enter. Text is wrapped into a layout array and revealed a few characters per tick through
 * visibleChars, and panels open by widening boxWidth up to targetWidth. loadGameAssets reads the
 * shared images and computes the screen geometry that every draw uses, while loadUiAssets and
 * loadStrings fill the tables that scenes, menus and awards index into.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses drive the state machine through changeState and supply the game facts read here, such
 * as the level, award unlock state and dialogue choice; update and render are final, so per-state
 * behaviour is added only through those hooks and drawExtras.
 */
public abstract class GameScreen extends BaseCanvas implements Updatable {
   private static String localeOverride = null;
   /**
    * Indexed by screen type 0 to 3 in setScreen, paired with screenTimeouts; type 3 has no timeout
    * because it waits for requestSkip instead.
    */
   private static final String[] screenImagePaths = new String[]{"/cn.png", "/gf.png", "/rsg.png", "/title.png"};
   private static final int[] screenTimeouts = new int[]{3000, 2000, 2000, 0};
   public static final int[] actionCodes = new int[]{-1, 32, 3, 4, 6, 19, 33, 34, 35, 7, -1};
   /**
    * Indexed by menuId: a non-negative entry is the menuStrings index of a title shown in a panel
    * under the menu, and only menus 7 and 8 have one.
    */
   private static final int[] titleIndices = new int[]{-1, -1, -1, -1, -1, -1, -1, 36, 37, -1, -1};
   /**
    * Each entry is both the miscStrings index of a row label and a case of the value switch in the
    * stats render; the short list drops row 10, the digit value.
    */
   private static final int[] fullStatRows = new int[]{9, 10, 11, 12};
   private static final int[] shortStatRows = new int[]{9, 11, 12};
   private static final int[] awardTitleIndices = new int[]{28, 29, 30};
   /**
    * awardIndices gives the title and awardNameIndices the description of award slots 0 to 4, both
    * as miscStrings indices.
    */
   private static final int[] awardIndices = new int[]{35, 36, 37, 38, 39};
   private static final int[] awardNameIndices = new int[]{40, 41, 42, 43, 44};
   /**
    * Indexed by messageIndex; the chosen string replaces %n% in the reward message template.
    */
   private static final int[] messageIndices = new int[]{46, 47, 48, 49, 50};
   /**
    * One list of sceneStrings indices per cutscene id; id 7 has an empty list, so it shows no
    * text.
    */
   private static final int[][] sceneLines = new int[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9}, {10, 11, 12, 13}, {14, 15}, {16, 17, 18, 19}, {20, 21, 22}, new int[0]};
   public static final int[] sideIndices = new int[]{2, 3, 4};
   /**
    * Only the third row is read here, for the fill, border and shadow of the stats rows.
    */
   private static final int[][] panelColors = new int[][]{{-12445683, -498944, -16777216}, {-12445683, -468480, -16777216}, {-16765596, -16775681, -16777216}};
   /**
    * Maps an action index from findButtonIndex to the iconSprite frame drawn on its soft key.
    */
   private static final int[] buttonIcons = new int[]{0, 0, 1, 2, 4, 3};
   public static final char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
   /**
    * dirX and dirY share the direction indices 0 up, 1 down, 2 right, 3 left and 4 still, the same
    * order as keyMasks and keyCodes; spriteState and stripeDir index into them.
    */
   private static final int[] dirX = new int[]{0, 0, 1, -1, 0};
   private static final int[] dirY = new int[]{-1, 1, 0, 0, 0};
   public static final int[] keyMasks = new int[]{KEY_UP, KEY_DOWN, KEY_RIGHT, KEY_LEFT};
   public static final int[] keyCodes = new int[]{-1, -2, -4, -3};
   /**
    * Frame count of each portrait set, read in this order from the portraits resource; set 0 has
    * four frames and set 7 has six.
    */
   private static final int[] portraitCounts = new int[]{4, 1, 1, 1, 1, 1, 1, 6};
   /**
    * startCutscene maps its index through cutsceneIndices to a first cutscene id, and cutsceneNext
    * gives the id that follows each one, with -1 ending the chain; for example, index 1 plays ids
    * 2, 3 and 7.
    */
   private static final int[] cutsceneIndices = new int[]{0, 2, 4, 6};
   private static final int[] cutsceneNext = new int[]{1, -1, 3, 7, 5, 7, -1, -1};
   /**
    * Start direction per cartoon frame: 2 slides in moving right from the left edge, 3 slides in
    * moving left from the right edge.
    */
   private static final int[] cartoonStates = new int[]{2, 3, 2, 3};
   /**
    * Per-item menu offsets in steps of 6 pixels across and 2 pixels down; there are seven entries,
    * so a menu can have at most seven items.
    */
   private static final int[] menuOffsetX = new int[]{-1, 2, 0, 1, -2, 1, 0};
   private static final int[] menuOffsetY = new int[]{-1, 1, 0, 1, -1, 0, 1};
   public static final int[] pairIndices = new int[]{0, 2};
   /**
    * Positions after which formatDigits inserts a colon, so three digits show as d:dd.
    */
   private static int[] timeSeparators = new int[]{0};
   /**
    * The five steps of a portrait slide; advanceSlide replaces the zero step with the image width
    * minus 56, the sum of the others, so the five steps add up to exactly one width.
    */
   private static final int[] slideSteps = new int[]{8, 20, 0, 20, 8};
   /**
    * Order in which the eight interleaved groups of menu characters start bouncing in state 81.
    */
   private static final int[] pieceOrder = new int[]{4, 2, 7, 1, 3, 0, 6, 5};
   /**
    * Per-character y offsets for the menu build-in, read from the last entry down as each timer
    * counts to zero: 2, then -4, then 0.
    */
   private static final int[] pieceTimers = new int[]{0, -4, 2};
   /**
    * Icon bounce offsets for the stats rows, read from the last entry down: 2, -6, -8, -6, then 0
    * once settled.
    */
   private static final int[] itemBounce = new int[]{0, -6, -8, -6, 2};
   /**
    * Only its length is read here, as the start value of leftFlash and rightFlash.
    */
   private static final int[] slideDurations = new int[]{0, 1, 3, 6};
   /**
    * Cursor x jitter in the menu, one entry per update, cycling back to the start.
    */
   private static final int[] shakeOffsets = new int[]{-2, -4, -5, -6, -6, -2, 0};
   /**
    * Sequence given to frameAnimation; its position selects which set of eight frame-sprite cells
    * drawFrame uses for style 1.
    */
   private static final byte[] frameSequence = new byte[]{0, 1};
   private Main app;
   private boolean inOverlay;
   public boolean scrolling;
   private boolean skipRequested;
   public int animTick;
   public boolean halted;
   /**
    * Current screen state as read by update, render and several entry methods; this class never
    * assigns it and requests changes through changeState.
    */
   public int state;
   public int flashTimer;
   public int hintTimer;
   public int nextState;
   public String localePrefix;
   private int screenType;
   private int screenTimer;
   public int messageIndex;
   public int lastChoice;
   public int extraCount;
   public int maxExtra;
   public boolean canContinue;
   public boolean completed;
   /**
    * Twenty inventory slots; a slot shows its primary item if that is non-negative, otherwise its
    * secondary one, and a negative value means empty.
    */
   public int[] primaryItems = new int[20];
   public int[] secondaryItems = new int[20];
   public int coinCount;
   public int gemCount;
   /**
    * Digits 0 to 9 shown as the time value in the stats panel through formatDigits.
    */
   public int[] valueDigits = new int[3];
   public boolean dirty;
   public int[] cellIds = new int[4];
   public boolean[] awardedFlags = new boolean[3];
   public int[] awardCounts = new int[3];
   private boolean useShortList;
   public int centerX;
   private int centerY;
   private int bottomY;
   public int midY;
   private int topY;
   private int contentTop;
   private int contentHeight;
   public int originX;
   public int originY;
   public int clipWidth;
   public int clipHeight;
   private int textWidth;
   private int panelWidth;
   private int rowHeight;
   private int awardHeight;
   private int tileCols;
   private int tileRows;
   public String[] menuStrings;
   public String[] miscStrings;
   private String[] nameStrings;
   private String[] descriptionStrings;
   private String[] dialogueStrings;
   public String[] roomStrings;
   private String[] sceneStrings;
   public String[] touchscreenStrings;
   /**
    * Layout array that showMessage passes to setText, kept apart from textLayout.
    */
   private int[] messageLayout = new int[256];
   private int stripOffset;
   private int stripMin;
   private int stripMax;
   private int stripeSpeed;
   private int stripeDir;
   public boolean stripeDone;
   public int boxX;
   public int boxY;
   private int boxWidth;
   private int boxHeight;
   /**
    * boxWidth grows toward this in update; panel contents and taps wait until the two are equal.
    */
   private int targetWidth;
   private int widthStep;
   private int bgOffset;
   /**
    * Frame of the fade overlay drawn over cutscene and cartoon pictures; below 0 no overlay is
    * drawn. fadeDir is -1 while fading in, 1 while fading out and 0 when still.
    */
   private int fadeFrame;
   public int fadeDir;
   /**
    * Counts down from 11 to 0 and wraps each update; drives the blink of the splash prompt.
    */
   private int blinkPhase;
   /**
    * Dialogue script read from the UI resource, made of five-byte records that advanceText matches
    * by scene and variant.
    */
   private byte[] gameData;
   private int sceneId;
   private int sceneVariant;
   private int dataIndex;
   private int currentSet;
   private int nextSet;
   private int currentFrame;
   private int nextFrame;
   /**
    * Number of characters of currentText shown so far; -1 restarts the reveal, and a value equal
    * to the text length shows all of it.
    */
   private int visibleChars;
   public int cutsceneIndex;
   private Image cutsceneImage;
   private int cutsceneId;
   private int lineIndex;
   private int cutsceneImageHeight;
   public Image cartoonImage;
   public int cellIndex;
   private int scrollRow;
   public int cursorCol;
   public int cursorRow;
   public String hintText;
   private String currentText;
   public String footerText;
   private int detailImageId;
   /**
    * Filled by wrapText: entry 0 is the overall wrapped width and entry 1 the overall height, both
    * used to size panels, with the per-line entries following from index 2.
    */
   private int[] textLayout = new int[256];
   private Image currentSprite;
   /**
    * Direction index of the current portrait or menu picture: 2 or 3 while it slides, 4 when it
    * rests. spriteTarget is the direction it will leave by, and spriteX is its offset from its
    * resting place.
    */
   private int spriteState;
   private int spriteTarget;
   private int spriteX;
   private int spriteStep;
   private int promptTimer;
   public boolean finished;
   private int cartoonIndex;
   private int itemCount;
   private int pieceIndex;
   /**
    * Per-character flags for the menu build-in and per-row flags for the stats panel; with
    * itemTimers it holds 80 entries, so the menu text must total at most 80 characters.
    */
   private boolean[] itemLit = new boolean[80];
   private int[] itemTimers = new int[80];
   private int shakeIndex;
   public int leftFlash;
   public int rightFlash;
   public int awardPage;
   public int awardSlot;
   public int[] slotX;
   public int[] slotY;
   public Image screenImage;
   private Image tileImage;
   private Image logoImage;
   private Image menuCursor;
   private Image[][] portraits;
   private Image[] cartoonFrames;
   private Sprite iconSprite;
   private Sprite[] frameSprites;
   private Image floorTile;
   private Sprite cellSprite;
   private Image headerImage;
   private Sprite fadeSprite;
   public Image titleImage;
   private Music frameAnimation;
   private Sprite itemSprite;
   private Image[] awardImages;
   private Image[] awardImagesDim;
   private Sprite buttonSprite;
   private Sprite arrowSprite;

   public GameScreen(Main app) {
      super(app);
      this.app = app;
   }

   /**
    * Advances one tick: the shared timers, the overlay animation and the scrolling background
    * first, then the current state's animation. elapsed is used only by the splash countdown.
    */
   public final void update(int elapsed) {
      if (--this.blinkPhase < 0) {
         this.blinkPhase = 11;
      }

      if (this.leftFlash > 0) {
         --this.leftFlash;
      }

      if (this.rightFlash > 0) {
         --this.rightFlash;
      }

      if (this.inOverlay) {
         this.frameAnimation.update();
      }

      // The background scroll and the panel widening advance only while scrolling is set and
      // halted is clear; otherwise a panel keeps its starting width and its contents stay hidden.
      if (this.scrolling && !this.halted) {
         int tileWidth = this.tileImage.getWidth();
         // Example: with a 64-pixel tile, the offset runs 0, 4 up to 60 and then wraps to 0.
         this.bgOffset += 4;
         if (this.bgOffset >= tileWidth) {
            this.bgOffset -= tileWidth;
         }

         if (this.boxWidth < this.targetWidth) {
            // Width grows by widthStep per tick and is clamped to targetWidth so the equality
            // tests elsewhere can succeed.
            this.boxWidth += this.widthStep;
            if (this.boxWidth > this.targetWidth) {
               this.boxWidth = this.targetWidth;
            }
         }
      }

      switch (this.state) {
         case 4: {
            // The next portrait is swapped in at once when nothing is shown and a set is wanted,
            // or once the leaving portrait has moved a full width off screen in its exit
            // direction.
            boolean swap = this.currentSet < 0 && this.nextSet >= 0;
            if (!swap && this.spriteState == this.spriteTarget) {
               // Example: set 0 leaves moving left with dirX -1, so it has gone once spriteX is at
               // most minus its width.
               swap = this.spriteX * dirX[this.spriteState] >= this.currentSprite.getWidth();
            }

            if (swap) {
               this.currentSet = this.nextSet;
               this.currentFrame = this.nextFrame;
               if (this.currentSet < 0) {
                  this.currentSprite = null;
                  this.spriteState = 4;
               } else {
                  // Set 0 enters from the left and later leaves to the left; any other set enters
                  // and leaves on the right. spriteX starts one width off screen on the entry
                  // side.
                  this.spriteStep = 0;
                  if (this.currentSet == 0) {
                     this.spriteTarget = 3;
                     this.spriteState = 2;
                  } else {
                     this.spriteTarget = 2;
                     this.spriteState = 3;
                  }

                  this.currentSprite = this.portraits[this.currentSet][this.currentFrame];
                  this.spriteX = dirX[this.spriteTarget] * this.currentSprite.getWidth();
               }
            }

            // Text reveal runs only once the portrait rests, and onFinish is called instead when
            // advanceText found no further record.
            if (this.spriteState == 4) {
               if (this.finished) {
                  this.onFinish();
               } else {
                  this.revealChars();
               }
            } else {
               this.advanceSlide();
            }
            break;
         }
         case 5:
            // With positive speed the end check comes before the step, and with negative speed
            // after it, so each direction stops at its own bound.
            if (this.stripOffset >= this.stripMax && this.stripeSpeed > 0) {
               this.stripeDone = true;
               return;
            }

            // Each tick moves the wipe front by four times stripeSpeed.
            this.stripOffset += 4 * this.stripeSpeed;
            if (this.stripOffset <= this.stripMin && this.stripeSpeed < 0) {
               this.stripeDone = true;
               return;
            }
            break;
         case 6:
            // The prompt timer counts down only on ticks when revealChars reports nothing new, so
            // finished becomes true ten such ticks after the whole text is shown.
            this.finished = !this.revealChars() && --this.promptTimer <= 0;
            return;
         case 30:
            // A fade-in that ends below zero shows the first line. A fade-out that reaches 5 loads
            // the next cutscene in the chain or, at the end of the chain, calls endScene and sets
            // finished.
            if (this.fadeDir != 0) {
               this.fadeFrame += this.fadeDir;
               if (this.fadeFrame < 0) {
                  this.fadeDir = 0;
                  this.advanceCutscene();
               } else if (this.fadeFrame >= 5) {
                  this.fadeDir = 0;
                  this.cutsceneId = cutsceneNext[this.cutsceneId];
                  // The old picture is dropped and collectGarbage is called before loadCutscene
                  // reads the next one.
                  this.cutsceneImage = null;
                  collectGarbage();
                  if (this.cutsceneId >= 0) {
                     this.loadCutscene(this.cutsceneId);
                  } else {
                     this.endScene();
                     this.finished = true;
                  }
               }
            } else if (!this.finished) {
               this.revealChars();
            }
            break;
         case 31:
            // fadeFrame moves before the check, so the frame already advances on the first tick
            // after fadeDir is set to 1.
            this.fadeFrame += this.fadeDir;
            if (this.fadeDir != 0) {
               if (this.fadeFrame < 0) {
                  this.fadeDir = 0;
                  // When the fade-in ends, changeState is called again with 31.
                  this.changeState(31);
               } else if (this.fadeFrame >= 5) {
                  this.fadeDir = 0;
                  this.finished = true;
               }
            }
            break;
         case 70:
            // Once the panel is fully open, each tick lights the first unlit row and starts its
            // bounce, then counts every row's timer down, so a new row goes from 5 to 4 on the
            // same tick.
            if (this.boxWidth == this.targetWidth) {
               for (int i = 0; i < this.itemCount; ++i) {
                  if (!this.itemLit[i]) {
                     this.itemLit[i] = true;
                     this.itemTimers[i] = itemBounce.length;
                     break;
                  }
               }

               int index = this.itemCount;
               while (--index >= 0) {
                  if (this.itemTimers[index] > 0) {
                     --this.itemTimers[index];
                  }
               }
            }
            break;
         case 80:
            if (this.spriteState != 4) {
               this.advanceSlide();
            }

            ++this.shakeIndex;
            if (this.shakeIndex >= shakeOffsets.length) {
               this.shakeIndex = 0;
            }
            break;
         case 81: {
            if (this.pieceIndex < pieceOrder.length) {
               // Lights every eighth character starting at the chosen piece; for example, piece 4
               // lights characters 4, 12, 20 and so on below itemCount.
               for (int piece = pieceOrder[this.pieceIndex++]; piece < this.itemCount; piece += pieceOrder.length) {
                  this.itemLit[piece] = true;
                  this.itemTimers[piece] = pieceTimers.length;
               }
            }

            boolean done = true;
            int index = this.itemCount;
            while (--index >= 0) {
               // Every timer is decremented, including unlit ones, which go negative and stop
               // counting; a newly lit timer runs 2, 1, 0, giving y offsets of 2, -4 and 0.
               --this.itemTimers[index];
               if (this.itemTimers[index] >= 0) {
                  this.font.charOffsets[index] = pieceTimers[this.itemTimers[index]];
                  done = false;
               }
            }

            // The build-in is done only when every character's timer is negative, which happens a
            // few ticks after the last piece starts; the menu then switches to mode 1 and state
            // 80.
            if (done) {
               this.mode = 1;
               this.changeState(80);
            }
            break;
         }
         case 91:
            // Type 3 waits for requestSkip; other types count their timeout down by elapsed and
            // move on once it drops below zero. Both paths end in state 92.
            if (this.screenType == 3) {
               if (!this.skipRequested) {
                  return;
               }
            } else {
               if (this.screenTimer >= 0) {
                  this.screenTimer -= elapsed;
               }

               if (this.screenTimer >= 0) {
                  return;
               }
            }

            this.changeState(92);
      }

   }

   /**
    * Moves the sprite by the next entry of slideSteps in its current direction and marks it
    * resting when spriteX reaches 0. Example: a 120-pixel portrait entering from -120 moves by 8,
    * 20, 64, 20 and 8 and stops at 0. slideSteps has five entries, so spriteStep must be reset to
    * 0 before each slide, as advanceText and layoutMenu do.
    */
   private void advanceSlide() {
      int step = slideSteps[this.spriteStep++];
      int direction = dirX[this.spriteState];
      if (step == 0) {
         step = direction != 0 ? this.currentSprite.getWidth() : this.currentSprite.getHeight();
         step -= 56;
      }

      this.spriteX += direction * step;
      if (this.spriteX == 0) {
         this.spriteState = 4;
      }

   }

   /**
    * Touches are ignored while a panel is still widening.
    */
   public final void tap(int x, int y) {
      if (this.boxWidth == this.targetWidth) {
         this.onTap(x, y);
      }
   }

   /**
    * Draws the current state, then the hint box, the header for states 0, 2 and 3, and the
    * soft-key bar, and counts flashTimer and hintTimer down once per drawn frame.
    */
   public final void render(Graphics g) {
      g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
      switch (this.state) {
         case 0:
         case 2:
            this.drawExtras(g);

            // The four pad buttons use slot order up, down, right, left to match keyMasks; a held
            // key draws the pressed frame, and the icon frame is the slot number plus 5.
            for (int slot = 0; slot < 4; ++slot) {
               int x = this.slotX[slot];
               int y = this.slotY[slot];
               boolean pressed = (this.heldKeys & keyMasks[slot]) > 0;
               this.buttonSprite.draw(g, x, y, pressed ? 1 : 0);
               this.iconSprite.draw(g, x + 14, y + 10, slot + 5);
            }

            g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
            break;
         case 1: {
            this.drawExtras(g);
            this.drawPanel(g);
            int rowY = this.boxY + 12;
            // Four rows of five cells are shown starting at scrollRow; slot keeps counting across
            // rows and ends at scrollRow * 5 + 20.
            int slot = this.scrollRow * 5;

            for (int row = 0; row < 4; ++row) {
               int cellX = this.boxX + 12;

               for (int col = 0; col < 5; ++slot) {
                  int item = this.getSlotItem(slot);
                  int frame;
                  // Frame 0 marks the cursor cell, 1 a filled cell and 2 an empty one.
                  if (slot == this.cellIndex) {
                     frame = 0;
                  } else if (item >= 0) {
                     frame = 1;
                  } else {
                     frame = 2;
                  }

                  this.cellSprite.draw(g, cellX, rowY, frame);
                  if (item >= 0) {
                     Icons.draw(g, item, cellX + 13, rowY + 13);
                  }

                  ++col;
                  cellX += 38;
               }

               rowY += 35;
            }

            rowY += 4;
            int selectedItem = this.getSlotItem(this.cellIndex);
            if (selectedItem >= 0) {
               g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
               String name = this.getItemName(selectedItem);
               this.font.draw(g, name, this.bufferWidth >> 1, rowY, Graphics.TOP | Graphics.HCENTER);
               // The description starts one line plus 12 pixels below the name.
               int textY = rowY + (12 + this.font.lineHeight);
               this.drawText(g, this.currentText, this.textLayout, this.bufferWidth >> 1, textY, 1);
            }
            break;
         }
         case 3:
            this.drawExtras(g);
            this.drawPanel(g);
            // Text and icon appear only once the panel has finished widening.
            if (this.boxWidth >= this.targetWidth) {
               this.drawText(g, this.currentText, this.textLayout, this.centerX, this.boxY + 10, 1);
               if (this.detailImageId >= 0) {
                  // The detail icon sits 2 pixels below the wrapped text plus a further 12;
                  // showDetail adds 26 to the box height to make room for it.
                  int iconY = this.boxY + 10 + this.textLayout[1] + 2 + 12;
                  Icons.draw(g, this.detailImageId, this.centerX, iconY);
               }
            }
            break;
         case 4:
            if (this.isSceneReady()) {
               this.drawBackground(g);
               Overlay.render(g);
            } else {
               this.drawExtras(g);
            }

            g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
            if (this.currentSprite != null) {
               // The portrait is bottom-aligned to the screen but never lower than half of the
               // dialogue box's top. With a 200-pixel screen, a 100-pixel image and boxY 120, y is
               // 60 instead of 100.
               int spriteY = this.bufferHeight - this.currentSprite.getHeight();
               int maxY = this.boxY >> 1;
               if (spriteY > maxY) {
                  spriteY = maxY;
               }

               // Target 3 means the sprite entered from the left, so it is anchored at its left
               // edge; otherwise it is anchored at its right edge, with spriteX counted from the
               // screen's right side.
               if (this.spriteTarget == 3) {
                  g.drawImage(this.currentSprite, this.spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
               } else {
                  g.drawImage(this.currentSprite, this.bufferWidth + this.spriteX, spriteY, Graphics.TOP | Graphics.RIGHT);
               }
            }

            this.drawPanel(g);
            this.drawText(g, 30, this.boxY + 10, Graphics.LEFT);
            break;
         case 5: {
            this.drawExtras(g);
            g.setClip(0, 0, this.clipWidth, this.clipHeight);
            g.setColor(-16777216);
            // Each 24-pixel cell gets a centred square whose size starts at stripOffset and drops
            // by stepX per column and stepY per row, clamped to 0 to 24. Example: wiping right at
            // speed 1 with stripOffset 30, columns 0 to 6 are full and column 7 is 23 pixels.
            int stepX = dirX[this.stripeDir] * this.stripeSpeed;
            int stepY = dirY[this.stripeDir] * this.stripeSpeed;
            int size = this.stripOffset;

            for (int y = 0; y < this.clipHeight; y += 24) {
               int cellCenterY = y + 12;
               if (stepX != 0) {
                  size = this.stripOffset;
               }

               for (int x = 0; x < this.clipWidth; x += 24) {
                  int square = size;
                  if (size > 24) {
                     square = 24;
                  }

                  if (square > 0) {
                     g.fillRect(x + 12 - (square >> 1), cellCenterY - (square >> 1), square, square);
                  }

                  size -= stepX;
               }

               size -= stepY;
            }
            break;
         }
         case 6: {
            g.setColor(-16777216);
            g.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
            // The message is centred vertically on midY using its wrapped height.
            int textY = this.midY - (this.textLayout[1] >> 1);
            this.drawText(g, this.centerX, textY, Graphics.HCENTER);
            break;
         }
         case 10:
            this.drawBackground(g);
            Overlay.render(g);
            break;
         case 30: {
            g.setColor(-16777216);
            g.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
            int textHeight = this.font.lineHeight * 5;
            if (this.textLayout[1] > textHeight) {
               textHeight = this.textLayout[1];
            }

            // Example: a 320-pixel screen with 14-pixel lines and a 100-pixel picture puts the
            // text at 105, then moves it to 183; it fits above 280, and the picture stays at 106
            // because the 25-pixel gap is positive.
            int textY = (this.bottomY >> 1) - (textHeight >> 1);
            if (this.cutsceneImage != null) {
               int imageY = this.bufferHeight / 3;
               textY += (imageY >> 1) + (this.cutsceneImageHeight >> 2);
               if (textY + textHeight > this.bottomY) {
                  textY = this.bottomY - textHeight;
               }

               // A negative gap lifts the picture by that amount, so its bottom stays 2 pixels
               // above the text.
               int overlap = textY - (imageY + (this.cutsceneImageHeight >> 1) + 2);
               if (overlap < 0) {
                  imageY += overlap;
               }

               this.drawLogo(g, this.cutsceneImage, this.centerX, imageY);
            }

            g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
            this.drawText(g, 20, textY, Graphics.LEFT);
            break;
         }
         case 31:
            g.setColor(-16777216);
            g.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
            this.drawLogo(g, this.cartoonImage, this.centerX, this.centerY);
            break;
         case 70:
            this.drawBackground(g);
            this.drawPanel(g);
            if (this.boxWidth == this.targetWidth) {
               int rowX = this.boxX + 8 + 5;
               int firstRowY = this.boxY + 8 + 5;
               // Places each icon 35 pixels above its row's bottom edge.
               int iconOffset = this.rowHeight - 35;
               int[] rows = this.useShortList ? shortStatRows : fullStatRows;
               int rowY = firstRowY;
               int side = 0;

               // Rows appear one at a time as update lights them, and the loop stops at the first
               // unlit row.
               for (int i = 0; i < rows.length && this.itemLit[i]; ++i) {
                  String value = null;
                  int rowId = rows[i];
                  switch (rowId) {
                     case 9:
                        // %n% receives the count and %t% a fixed 5 here, and a fixed 40 for gems.
                        value = BaseCanvas.replaceAll(this.miscStrings[20], new String[]{"%n%", "%t%"}, new int[]{this.coinCount, 5});
                        break;
                     case 10:
                        // Example: valueDigits {1, 0, 5} shows as 1:05.
                        value = formatDigits(this.valueDigits, timeSeparators);
                        break;
                     case 11:
                        value = BaseCanvas.replaceAll(this.miscStrings[20], new String[]{"%n%", "%t%"}, new int[]{this.gemCount, 40});
                        break;
                     case 12:
                        value = BaseCanvas.replaceInt(this.miscStrings[21], "%n%", this.getLevel());
                        break;
                     default:
                        break;
                  }

                  // row box: fill, one-pixel border and a two-pixel shadow below
                  int boxW = this.panelWidth;
                  int boxH = this.rowHeight;
                  g.setClip(rowX, rowY, boxW, boxH + 2);
                  g.setColor(panelColors[2][0]);
                  g.fillRect(rowX, rowY, boxW, boxH);
                  g.setColor(panelColors[2][1]);
                  g.fillRect(rowX + 1, rowY, boxW - 2, 1);
                  g.fillRect(rowX + 1, rowY + boxH - 1, boxW - 2, 1);
                  g.fillRect(rowX, rowY + 1, 1, boxH - 2);
                  g.fillRect(rowX + boxW - 1, rowY + 1, 1, boxH - 2);
                  g.setColor(panelColors[2][2]);
                  g.fillRect(rowX, rowY + boxH, boxW, 2);
                  int textY = rowY + 3;
                  int iconX;
                  // Rows alternate sides: even rows put the icon on the left with left-aligned
                  // text after it, and odd rows put it on the right with right-aligned text before
                  // it.
                  if (side == 0) {
                     iconX = rowX + 4;
                     int labelX = iconX + 32 + 4;
                     this.font.draw(g, this.miscStrings[rowId], labelX, textY, Graphics.TOP | Graphics.LEFT);
                     this.font.draw(g, value, labelX, textY + 3 + this.font.height, Graphics.TOP | Graphics.LEFT);
                  } else {
                     iconX = rowX + this.panelWidth - 36;
                     int labelX = iconX - 4;
                     this.font.draw(g, this.miscStrings[rowId], labelX, textY, Graphics.TOP | Graphics.RIGHT);
                     this.font.draw(g, value, labelX, textY + 3 + this.font.height, Graphics.TOP | Graphics.RIGHT);
                  }

                  // itemTimers counts down to 0, so the bounce is read from the end of itemBounce
                  // back to its first entry.
                  int iconY = rowY + iconOffset + itemBounce[this.itemTimers[i]];
                  this.itemSprite.draw(g, iconX, iconY, i);
                  side = 1 - side;
                  rowY += this.rowHeight + 8;
               }
            }
            break;
         case 71: {
            this.drawBackground(g);
            boolean unlocked = this.isAwardUnlocked(this.awardSlot);
            // The box top goes at seven eighths of the content area and is raised if its bottom
            // plus 2 would pass bottomY.
            this.boxY = this.contentTop + (this.contentHeight * 7 >> 3);
            if (this.boxY + this.boxHeight + 2 > this.bottomY) {
               this.boxY = this.bottomY - (this.boxHeight + 2);
            }

            // The picture's bottom goes at four fifths of the content area, capped to leave two
            // text lines and 22 more pixels above bottomY.
            int maxImageY = this.bottomY - (2 + 2 * this.font.lineHeight + 20);
            int imageY = this.contentTop + (this.contentHeight << 2) / 5;
            if (imageY > maxImageY) {
               imageY = maxImageY;
            }

            g.drawImage(unlocked ? this.awardImages[this.awardSlot] : this.awardImagesDim[this.awardSlot], this.centerX, imageY, Graphics.BOTTOM | Graphics.HCENTER);
            int titleY = this.contentTop + (this.contentHeight >> 4);
            String title = this.miscStrings[awardIndices[this.awardSlot]];
            this.font.draw(g, title, this.centerX, titleY, Graphics.TOP | Graphics.HCENTER);
            int textY = this.boxY + 10;
            this.drawPanel(g);
            this.drawText(g, this.currentText, this.textLayout, this.centerX, textY, 1);
            if (!unlocked) {
               g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
               this.font.draw(g, this.miscStrings[26], this.centerX, this.midY, Graphics.VCENTER | Graphics.HCENTER);
            }

            // The left button is enabled unless on the first slot, and the right button unless on
            // the last of 5.
            this.drawButtons(g, new int[]{3, 2}, new boolean[]{this.awardSlot > 0, this.awardSlot + 1 < 5});
            break;
         }
         case 72: {
            this.drawBackground(g);
            String title = BaseCanvas.replaceInt(this.miscStrings[27], "%n%", this.awardPage + 1);
            int titleY = this.contentTop + (this.contentHeight >> 4);
            this.font.draw(g, title, this.centerX, titleY, Graphics.TOP | Graphics.HCENTER);
            int subtitleY = titleY + (this.font.lineHeight + 3);
            this.font.draw(g, this.miscStrings[awardTitleIndices[this.awardPage]], this.centerX, subtitleY, Graphics.TOP | Graphics.HCENTER);
            this.font.style = 2;
            String scoreText;
            if (this.awardedFlags[this.awardPage]) {
               // The score is padded to four digits, so 37 becomes 0037.
               String score = Integer.toString(this.awardCounts[this.awardPage]);

               while (score.length() < 4) {
                  score = "0" + score;
               }

               scoreText = this.miscStrings[33] + " " + score;
            } else {
               scoreText = this.miscStrings[26];
            }

            this.font.draw(g, scoreText, this.centerX, this.midY, Graphics.VCENTER | Graphics.HCENTER);
            this.font.style = 0;
            // The text goes at five eighths of the content area, with the box 10 pixels above it
            // to match the inner margin used by the other panels.
            int textY = this.contentTop + (this.contentHeight * 5 >> 3);
            this.boxY = textY - 10;
            this.drawPanel(g);
            this.drawText(g, this.currentText, this.textLayout, this.centerX, textY, 1);
            this.drawButtons(g, new int[]{3, 2}, new boolean[]{this.awardPage > 0, this.awardPage + 1 < 3});
            break;
         }
         case 80: {
            this.drawBackground(g);
            this.drawMenu(g);
            // The cursor x is the left end of the centred selected item, shifted by that item's
            // menu offset and 3 more pixels; it is drawn right-anchored so it sits just before the
            // text, and y is the item's vertical centre.
            int cursorX = this.menuX - (this.font.stringWidth(this.menuItems[this.selectedIndex]) >> 1) + menuOffsetX[this.selectedIndex] * 6 - 3;
            int cursorY = this.menuY + this.selectedIndex * (12 + this.font.height) + (menuOffsetY[this.selectedIndex] << 1) + (this.font.height >> 1);
            int shakenX = cursorX + shakeOffsets[this.shakeIndex];
            g.drawImage(this.menuCursor, shakenX, cursorY, Graphics.VCENTER | Graphics.RIGHT);
            break;
         }
         case 81:
            this.drawBackground(g);
            this.drawMenu(g);
            break;
         case 82:
            this.drawBackground(g);
            this.drawPanel(g);
            if (this.boxWidth == this.targetWidth) {
               this.drawTextPanel(g, 42, this.boxY + 10, 1);
               // Bit 1 enables the up button and bit 2 the down button.
               int flags = this.getScrollFlags();
               if (flags != 0) {
                  this.drawButtons(g, new int[]{0, 1}, new boolean[]{(flags & 1) > 0, (flags & 2) > 0});
               }
            }
            break;
         case 90: {
            g.setColor(-16777216);
            g.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
            String prompt = this.touchscreenStrings[1];
            // Two lines centred around centerY.
            int textY = this.centerY - this.font.lineHeight;
            this.font.draw(g, this.miscStrings[24], this.centerX, textY, Graphics.TOP | Graphics.HCENTER);
            this.font.draw(g, prompt, this.centerX, textY + this.font.lineHeight, Graphics.TOP | Graphics.HCENTER);
            break;
         }
         case 91:
            g.setColor(-1);
            g.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
            g.drawImage(this.screenImage, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
            if (this.screenType == 3) {
               // Mask 4080 has bits 4 to 11 set, so the prompt shows while blinkPhase is 4 to 11
               // and hides while it is 0 to 3.
               String prompt = this.touchscreenStrings[1];
               int margin = this.bufferHeight >> 4;
               // blink the prompt on part of the twelve-step cycle
               if ((1 << this.blinkPhase & 4080) != 0) {
                  this.font.draw(g, prompt, this.centerX, this.bufferHeight - (margin + this.font.height), Graphics.TOP | Graphics.HCENTER);
               }
            }
            break;
         case 92:
            if (this.inOverlay) {
               this.drawBackground(g);
               int loadingWidth = this.font.stringWidth(this.miscStrings[51]);
               int loadingX = this.centerX - (loadingWidth >> 1);
               // dots cycles 1, 2, 3 as animTick rises from 3, and the substring drops the last 3
               // - dots characters, so the string's final three characters appear one at a time.
               int dots = 1 + (this.animTick - 3) % 3;
               String loading = this.miscStrings[51];
               String shown = loading.substring(0, loading.length() + dots - 3);
               this.font.draw(g, shown, loadingX, this.midY, Graphics.VCENTER | Graphics.LEFT);
            }
            break;
         default:
            break;
      }

      // The hint box is a style-1 frame 40 pixels wider and 32 taller than the text, starting 16
      // pixels above topY.
      if (this.hintText != null) {
         int hintWidth = this.font.stringWidth(this.hintText);
         int frameWidth = hintWidth + 40;
         int frameHeight = this.font.height + 32;
         this.drawFrame(g, this.centerX - (frameWidth >> 1), this.topY - 16, frameWidth, frameHeight, 1);
         this.font.draw(g, this.hintText, this.centerX, this.topY, Graphics.TOP | Graphics.HCENTER);
      }

      if (this.state == 0 || this.state == 2 || this.state == 3) {
         g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
         g.drawImage(this.headerImage, this.centerX, 0, Graphics.TOP | Graphics.HCENTER);
         // The footer text sits with its bottom 4 pixels above the header image's bottom edge.
         int footerY = this.headerImage.getHeight() - 4;
         if (this.footerText != null) {
            this.font.style = 2;
            this.font.draw(g, this.footerText, this.centerX, footerY, Graphics.BOTTOM | Graphics.HCENTER);
            this.font.style = 0;
         }
      }

      // Soft keys use frame 2 when no action is bound, 1 while that action is being touched and 0
      // otherwise; the bar is hidden from state 90 on, but bound icons are still drawn.
      int leftAction = this.findButtonIndex(0);
      int rightAction = this.findButtonIndex(1);
      boolean showSoftKeys = this.state < 90;
      int barY = this.bufferHeight - 40;
      if (showSoftKeys) {
         int leftFrame;
         if (leftAction < 0) {
            leftFrame = 2;
         } else if (leftAction == this.touchedIndex) {
            leftFrame = 1;
         } else {
            leftFrame = 0;
         }

         int rightFrame;
         if (rightAction < 0) {
            rightFrame = 2;
         } else if (rightAction == this.touchedIndex) {
            rightFrame = 1;
         } else {
            rightFrame = 0;
         }

         this.arrowSprite.draw(g, 0, barY, leftFrame);
         this.arrowSprite.draw(g, this.bufferWidth - 45, barY, rightFrame);
      }

      if (leftAction >= 0) {
         this.iconSprite.draw(g, 11, barY + 10, buttonIcons[leftAction]);
      }

      if (rightAction >= 0) {
         this.iconSprite.draw(g, this.bufferWidth + 11 - 45, barY + 10, buttonIcons[rightAction]);
      }

      // These timers count rendered frames, not update ticks.
      if (this.flashTimer > 0) {
         --this.flashTimer;
      }

      if (this.hintTimer > 0) {
         --this.hintTimer;
      }

   }

   /**
    * Tiles tileImage over the whole buffer, starting each row so its first tile covers the left
    * edge: even rows at -bgOffset, odd rows at bgOffset minus a tile width. Both stay seamless
    * when update wraps bgOffset at the tile width.
    */
   private void drawBackground(Graphics g) {
      int tileWidth = this.tileImage.getWidth();
      int tileHeight = this.tileImage.getHeight();
      int row = 0;

      // alternate rows scroll in opposite directions
      for (int y = 0; y < this.bufferHeight; row = 1 - row) {
         int x = row == 0 ? -this.bgOffset : this.bgOffset - tileWidth;

         while (x < this.bufferWidth) {
            g.drawImage(this.tileImage, x, y, Graphics.TOP | Graphics.LEFT);
            x += tileWidth;
         }

         y += tileHeight;
      }

   }

   /**
    * Draws the sliding picture clipped above the soft-key bar, the logo for menu 0, the items and
    * an optional title panel. In menu 0 the picture is kept below the logo; with a 60-pixel logo
    * it starts no higher than 90.
    */
   private void drawMenu(Graphics g) {
      g.setClip(0, 0, this.bufferWidth, this.bottomY);
      if (this.currentSprite != null) {
         int spriteY = this.centerY - (this.currentSprite.getHeight() >> 1);
         if (this.menuId == 0) {
            int minY = 20 + this.logoImage.getHeight() + 10;
            if (spriteY < minY) {
               spriteY = minY;
            }
         }

         if (this.spriteTarget == 3) {
            g.drawImage(this.currentSprite, this.spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
         } else {
            g.drawImage(this.currentSprite, this.bufferWidth + this.spriteX, spriteY, Graphics.TOP | Graphics.RIGHT);
         }
      }

      if (this.menuId == 0) {
         g.drawImage(this.logoImage, this.centerX, 20, Graphics.TOP | Graphics.HCENTER);
      }

      g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
      // During the build-in the font is given itemLit as a mask, and the mask is removed again
      // after the items are drawn.
      if (this.state == 81) {
         this.font.setMask(this.itemLit);
      }

      int itemY = this.menuY;

      for (int i = 0; i < this.menuItems.length; itemY += 12 + this.font.height) {
         int x = this.menuX + menuOffsetX[i] * 6;
         int y = itemY + (menuOffsetY[i] << 1);
         this.font.draw(g, this.menuItems[i], x, y, Graphics.TOP | Graphics.HCENTER);
         ++i;
      }

      if (this.state == 81) {
         this.font.setMask(null);
      }

      if (this.currentText != null) {
         this.drawPanel(g);
         this.drawText(g, this.currentText, this.textLayout, this.centerX, this.boxY + 10, 1);
      }

      g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
   }

   /**
    * Centres a row of 50-pixel buttons on the soft-key bar; two buttons span 100 pixels starting
    * at centerX - 50. handleButtons uses the same geometry, so the two must change together.
    */
   private void drawButtons(Graphics g, int[] buttons, boolean[] enabled) {
      int count = buttons.length;
      int totalWidth = count * 50;
      int x = this.centerX - (totalWidth >> 1);
      int y = this.bufferHeight - 40;

      for (int i = 0; i < count; x += 50) {
         int button = buttons[i];
         boolean disabled = !enabled[i];
         boolean pressed = (this.heldKeys & keyMasks[button]) > 0;
         int frame;
         if (disabled) {
            frame = 2;
         } else if (pressed) {
            frame = 1;
         } else {
            frame = 0;
         }

         this.buttonSprite.draw(g, x, y, frame);
         if (!disabled) {
            this.iconSprite.draw(g, x + 14, y + 10, button + 5);
         }

         ++i;
      }

   }

   /**
    * Hit-tests the pointer against the buttons that drawButtons lays out. A touch on a button
    * whose key is not already held clears the held keys and sends that key's code through
    * keyPressed, so keeping the pointer down does not repeat the press. Releasing, or touching
    * outside every button, clears the held keys.
    */
   public final void handleButtons(int[] buttons, boolean release) {
      int count = buttons.length;
      int totalWidth = count * 50;
      int x = this.centerX - (totalWidth >> 1);
      int y = this.bufferHeight - 40;
      boolean hit = false;
      if (this.pointerDown) {
         for (int i = 0; i < count; x += 50) {
            int button = buttons[i];
            if (this.isPointerIn(x, y, 50, 40, 0)) {
               int mask = keyMasks[button];
               if ((this.heldKeys & mask) == 0) {
                  this.clearHeld();
                  this.keyPressed(keyCodes[button]);
               }

               hit = true;
            }

            ++i;
         }
      }

      if (release || this.pointerDown && !hit) {
         this.clearHeld();
      }

   }

   /**
    * Joins one digit character per value and adds a colon after each listed position; positions
    * must be ascending and values must be 0 to 9. Example: {1, 0, 5} with {0} gives 1:05.
    */
   public static String formatDigits(int[] values, int[] separatorsAfter) {
      String result = "";
      int separator = 0;

      for (int i = 0; i < values.length; ++i) {
         result = result + digits[values[i]];
         if (separator < separatorsAfter.length && i == separatorsAfter[separator]) {
            result = result + ':';
            ++separator;
         }
      }

      return result;
   }

   /**
    * While the panel widens, it stays centred on its final position.
    */
   private void drawPanel(Graphics g) {
      this.drawFrame(g, this.boxX + (this.targetWidth - this.boxWidth >> 1), this.boxY, this.boxWidth, this.boxHeight, 0);
   }

   /**
    * Fills the inner area with floorTile in 32-pixel steps, then draws four corners and stretched
    * edge runs from the style's sprite, leaving the clip set to the frame so text drawn next is
    * cut to it. Style 1 recentres on centerX, whatever x was passed, after rounding; for example,
    * width 75 becomes 80. Its cells come from the set chosen by frameAnimation.position, eight
    * cells per set.
    */
   private void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
      Sprite sprite = this.frameSprites[style];
      int frameBase = 0;
      if (style == 1) {
         // round the size up to whole 8-pixel steps and animate the border
         int extraW = w % 8;
         if (extraW != 0) {
            w += 8 - extraW;
            x = this.centerX - (w >> 1);
         }

         int extraH = h % 8;
         if (extraH != 0) {
            int pad = 8 - extraH;
            h += pad;
            y -= pad >> 1;
         }

         frameBase = this.frameAnimation.position << 3;
      }

      int innerW = w - 10;
      int innerH = h - 10;
      g.setClip(x + 5, y + 5, innerW, innerH);

      for (int tileX = 0; tileX < innerW; tileX += 32) {
         for (int tileY = 0; tileY < innerH; tileY += 32) {
            g.drawImage(this.floorTile, tileX + x + 5, tileY + y + 5, Graphics.TOP | Graphics.LEFT);
         }
      }

      int rightX = x + w - 32;
      int lowerY = y + h - 16;
      sprite.draw(g, x, y, frameBase + 4);
      sprite.draw(g, rightX, y, frameBase + 5);
      sprite.draw(g, x, lowerY, frameBase + 6);
      sprite.draw(g, rightX, lowerY, frameBase + 7);
      int edgeX = x + 8;

      // Top and bottom edges are drawn as runs of 32 pixels starting 8 pixels in, each given the
      // width still remaining.
      for (int remaining = w - 16; remaining > 0; remaining -= 32) {
         sprite.drawStretched(g, edgeX, y, remaining, 0, frameBase);
         sprite.drawStretched(g, edgeX, lowerY, remaining, 0, frameBase + 1);
         edgeX += 32;
      }

      int edgeY = y + 16;

      // Side edges are drawn as runs of 16 pixels starting 16 pixels down.
      for (int remaining = h - 32; remaining > 0; remaining -= 16) {
         sprite.drawStretched(g, x, edgeY, 0, remaining, frameBase + 2);
         sprite.drawStretched(g, rightX, edgeY, 0, remaining, frameBase + 3);
         edgeY += 16;
      }

      g.setClip(x, y, w, h);
   }

   /**
    * Draws the image centred on the given point and, while fadeFrame is 0 or more, covers it with
    * that frame of fadeSprite in 48-pixel tiles.
    */
   private void drawLogo(Graphics g, Image image, int centerX, int centerY) {
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      int left = centerX - (imageWidth >> 1);
      int top = centerY - (imageHeight >> 1);
      g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
      if (this.fadeFrame >= 0) {
         for (int dy = 0; dy < imageHeight; dy += 48) {
            for (int dx = 0; dx < imageWidth; dx += 48) {
               this.fadeSprite.draw(g, left + dx, top + dy, this.fadeFrame);
            }
         }
      }

   }

   /**
    * Draws currentText from textLayout, showing only the first visibleChars characters across the
    * lines; -1 or 0 draws nothing, and a negative line width ends the list early.
    */
   private void drawText(Graphics g, int x, int y, int align) {
      int index = 2;
      int count;

      // textLayout holds width, y, start and length for each laid-out line
      for (int remaining = this.visibleChars; remaining > 0; remaining -= count) {
         if (index <= 0) {
            index = 2;
         }

         int lineWidth = this.textLayout[index++];
         int lineY = this.textLayout[index++] + y;
         // align is checked against HCENTER, which centres each line on x. Any other value draws
         // the lines starting at x.
         if (lineWidth < 0) {
            break;
         }

         int start = this.textLayout[index++];
         count = this.textLayout[index++];
         // The last visible line is cut short to the remaining count, which produces the typing
         // effect.
         if (count > remaining) {
            count = remaining;
         }

         int lineX = align == Graphics.HCENTER ? x - (lineWidth >> 1) : x;
         this.font.drawSubstring(g, this.currentText, start, count, lineX, lineY, Graphics.LEFT);
      }

   }

   /**
    * Icons.getIndex with 1 maps an item to its nameStrings index; 2 is used for
    * descriptionStrings.
    */
   public final String getItemName(int item) {
      int index = Icons.getIndex(item, 1);
      return this.nameStrings[index];
   }

   /**
    * Applies a cursor move in the inventory grid: columns wrap from 0 to 4, so moving left from
    * column 0 lands on column 4, while rows are clamped and scrollRow follows so the cursor stays
    * within the four visible rows. It then loads the description of the item under the cursor and
    * wraps it to 178 pixels, or clears it for an empty cell, and re-enters the current state.
    */
   public final void moveCursor(int dx, int dy) {
      this.cursorCol += dx;
      this.cursorRow += dy;
      if (this.cursorCol < 0) {
         this.cursorCol = 4;
      } else if (this.cursorCol >= 5) {
         this.cursorCol = 0;
      }

      int lastUsed = 0;

      for (int i = 0; i < 20; ++i) {
         if (this.primaryItems[i] >= 0 || this.secondaryItems[i] >= 0) {
            lastUsed = i;
         }
      }

      // maxRow is the row of the last occupied slot but never less than 3; with 20 slots 19 / 5 is
      // 3, so the result is always 3.
      int maxRow = lastUsed / 5;
      if (maxRow + 1 < 4) {
         maxRow = 3;
      }

      if (this.cursorRow < 0) {
         this.cursorRow = 0;
      } else if (this.cursorRow > maxRow) {
         this.cursorRow = maxRow;
      }

      if (this.cursorRow < this.scrollRow) {
         this.scrollRow = this.cursorRow;
      } else if (this.cursorRow >= this.scrollRow + 4) {
         this.scrollRow = this.cursorRow + 1 - 4;
      }

      this.currentText = null;
      this.cellIndex = this.cursorCol + this.cursorRow * 5;
      int item = this.getSlotItem(this.cellIndex);
      if (item >= 0) {
         this.currentText = this.descriptionStrings[Icons.getIndex(item, 2)];
         this.wrapText(this.currentText, 178, this.textLayout);
      }

      this.changeState(this.state);
   }

   /**
    * In state 72 moves the award page (0 to 2), and in state 71 the award slot (0 to 4), by delta
    * with clamping. It sizes the text box to the new text with a 20-pixel margin and sets the left
    * or right flash for the direction moved; with delta 0 it only re-lays out the box and does not
    * call changeState.
    */
   public final void scrollPage(int delta) {
      this.currentText = null;
      if (this.state == 72) {
         this.awardPage += delta;
         if (this.awardPage < 0) {
            this.awardPage = 0;
         } else if (this.awardPage >= 3) {
            this.awardPage = 2;
         }

         this.currentText = this.miscStrings[32];
      } else if (this.state == 71) {
         this.awardSlot += delta;
         if (this.awardSlot < 0) {
            this.awardSlot = 0;
         } else if (this.awardSlot >= 5) {
            this.awardSlot = 4;
         }

         this.currentText = this.miscStrings[awardNameIndices[this.awardSlot]];
      }

      if (this.currentText != null) {
         this.wrapText(this.currentText, this.textWidth, this.textLayout);
         this.boxWidth = this.textLayout[0] + 20;
         this.boxHeight = this.textLayout[1] + 20;
         this.boxX = this.centerX - (this.boxWidth >> 1);
         this.targetWidth = this.boxWidth;
      }

      if (delta < 0) {
         this.leftFlash = slideDurations.length;
      } else if (delta > 0) {
         this.rightFlash = slideDurations.length;
      }

      if (delta != 0) {
         this.changeState(this.state);
      }

   }

   /**
    * Slots 20 and above count as empty.
    */
   public final int getSlotItem(int slot) {
      int item = -1;
      if (slot < 20) {
         item = this.primaryItems[slot];
         if (item < 0) {
            item = this.secondaryItems[slot];
         }
      }

      return item;
   }

   /**
    * Types 0 to 3 release the old image, load that splash image and enter state 91 with its
    * timeout. Type 4 and above only set inOverlay, which makes update run frameAnimation and state
    * 92 draw the loading text. Returns true when a splash was started.
    */
   public final boolean setScreen(int type) throws IOException {
      this.screenType = type;
      this.screenImage = null;
      collectGarbage();
      this.inOverlay = type >= 4;
      if (!this.inOverlay) {
         String path = screenImagePaths[type];
         this.screenImage = Image.createImage(path);

         this.screenTimer = screenTimeouts[type];
         // Phase 11 is in the shown part of the blink, so the prompt appears at once.
         this.blinkPhase = 11;
         this.changeState(91);
      }

      return !this.inOverlay;
   }

   public final void requestSkip() {
      if (this.screenType == 3) {
         this.skipRequested = true;
      }

   }

   /**
    * Lays out the current menu and starts its build-in. It positions the menu, an optional title
    * panel and, with a scrolling background, a random cartoon picture, then resets the
    * per-character flags and timers and enters state 81.
    */
   public final void layoutMenu() {
      this.resetMode();
      int menuTop = this.midY;
      if (this.menuId == 0) {
         // The main menu is pushed down by half of the logo height plus 20, and other menus by
         // half of topY.
         menuTop += this.logoImage.getHeight() + 20 >> 1;
      } else {
         menuTop += this.topY >> 1;
      }

      this.currentText = null;
      int titleIndex = titleIndices[this.menuId];
      if (titleIndex >= 0) {
         this.currentText = this.menuStrings[titleIndex];
         this.wrapText(this.currentText, this.textWidth, this.textLayout);
         this.boxWidth = this.textLayout[0] + 20;
         this.boxHeight = this.textLayout[1] + 20;
         int space = this.bottomY - (menuTop + (this.menuHeight >> 1) + this.boxHeight);
         this.boxX = this.centerX - (this.boxWidth >> 1);
         // The title box goes two thirds of the way down the space between the menu's lower half
         // and bottomY, and the menu is raised by half the box height.
         this.boxY = menuTop + (this.menuHeight >> 1) + (space << 1) / 3;
         this.targetWidth = this.boxWidth;
         menuTop -= this.boxHeight >> 1;
      }

      this.setMenuPosition(this.centerX, menuTop);
      this.itemCount = 0;

      // itemCount totals the characters of all items, the unit that itemLit, itemTimers and
      // charOffsets use in the build-in.
      for (int i = this.menuItems.length; --i >= 0; this.itemCount += this.menuItems[i].length()) {
      }

      for (int i = this.itemCount; --i >= 0; this.itemTimers[i] = 0) {
         this.itemLit[i] = false;
      }

      this.pieceIndex = 0;
      if (this.scrolling) {
         // One of the four cartoon pictures slides in from the side that cartoonStates gives;
         // spriteTarget is set to the opposite direction, which is also the edge the picture is
         // anchored to. spriteX starts one width off screen on the entry side.
         this.cartoonIndex = randomInt(4);
         this.currentSprite = this.cartoonFrames[this.cartoonIndex];
         this.spriteState = cartoonStates[this.cartoonIndex];
         this.spriteTarget = this.spriteState == 3 ? 2 : 3;
         this.spriteX = -(dirX[this.spriteState] * this.currentSprite.getWidth());
         this.spriteStep = 0;
      } else {
         this.currentSprite = null;
         this.spriteState = 4;
      }

      this.shakeIndex = 0;
      this.changeState(81);
   }

   /**
    * Lays out message text with setText into messageLayout, sizes a box 32 pixels in from each
    * side, centres it in the content area, starts the widening and enters state 82.
    */
   public final void showMessage(int id, String text) {
      this.setText(id, text, this.messageLayout, this.textWidth, 9);
      this.boxX = 32;
      this.boxWidth = this.bufferWidth - 64;
      this.boxHeight = this.textViewHeight + 20;
      this.boxY = this.contentTop + 2 + (this.contentHeight - this.boxHeight >> 1);
      this.initSlide();
      this.changeState(82);
   }

   /**
    * Shrinks boxWidth to its starting width by stepping down from the full width while staying
    * above 16, with steps of at most 32. Example: 176 steps 32 and starts at 48, reaching full
    * width in four ticks; 40 steps 9 and starts at 22.
    */
   private void initSlide() {
      this.targetWidth = this.boxWidth;
      this.widthStep = 32;
      int maxStep = (this.boxWidth - 16) / 3 + 1;
      if (this.widthStep > maxStep) {
         this.widthStep = maxStep;
      }

      for (int w = this.boxWidth; w > 16; w -= this.widthStep) {
         this.boxWidth = w;
      }

   }

   /**
    * Starts a dialogue scene: records for sceneId and the variant are searched from the start of
    * gameData, no portrait is shown yet, and the box spans the screen less 20 pixels on each side.
    */
   public final void startScene(int sceneId, int sceneVariant) {
      this.sceneId = sceneId;
      this.sceneVariant = sceneVariant;
      this.dataIndex = -1;
      this.finished = false;
      this.currentSet = -1;
      this.currentFrame = -1;
      this.currentSprite = null;
      this.boxX = 20;
      this.boxWidth = this.bufferWidth - 40;
      this.targetWidth = this.boxWidth;
      this.advanceText();
   }

   public final void showInfo(int index) {
      this.showDialog(this.miscStrings[index]);
   }

   /**
    * Centres a box around the wrapped text within the buffer width and clipHeight, starts its
    * widening and enters state 3 with no icon.
    */
   private void showDialog(String text) {
      this.currentText = text;
      this.detailImageId = -1;
      this.wrapText(text, this.textWidth, this.textLayout);
      this.boxWidth = this.textLayout[0] + 20;
      this.boxHeight = this.textLayout[1] + 20;
      this.boxX = this.bufferWidth - this.boxWidth >> 1;
      this.boxY = (this.clipHeight >> 1) - (this.boxHeight >> 1);
      this.initSlide();
      this.changeState(3);
   }

   /**
    * %name% in the chosen template receives the item's name; after showDialog the box is grown 26
    * pixels upward for the icon. detailImageId must be set after showDialog, which resets it to
    * -1.
    */
   public final void showDetail(int index, int item) {
      String name = this.nameStrings[Icons.getIndex(item, 1)];
      this.currentText = BaseCanvas.replaceString(this.miscStrings[index], "%name%", name);
      this.showDialog(this.currentText);
      this.detailImageId = item;
      this.boxHeight += 26;
      this.boxY -= 26;
   }

   /**
    * Uses a fixed 202-pixel box whose height is 213 plus one line plus the three-line text view,
    * centred on midY; moveCursor(0, 0) selects the first cell and loads its description.
    */
   public final void showInventory() {
      this.textViewHeight = this.font.lineHeight * 3;
      this.boxWidth = 202;
      this.boxHeight = 213 + this.font.lineHeight + this.textViewHeight;
      this.boxX = this.centerX - (this.boxWidth >> 1);
      this.boxY = this.midY - (this.boxHeight >> 1);
      this.targetWidth = this.boxWidth;
      this.cursorRow = 0;
      this.cursorCol = 0;
      this.scrollRow = 0;
      this.cellIndex = 0;
      this.moveCursor(0, 0);
      this.changeState(1);
   }

   /**
    * Sets the wipe's range for its direction and speed and enters state 5. Positive speed starts
    * at the low end and runs up until stripOffset reaches stripMax; negative speed starts at 24
    * minus that start and runs down to stripMin. Example: a right wipe on a 240-pixel-wide screen
    * spans 10 columns, so the range is -9 to 34.
    */
   public final void startStripe(int stripeSpeed, int stripeDir) {
      this.stripeSpeed = stripeSpeed;
      this.stripeDir = stripeDir;
      this.stripMin = 0;
      this.stripMax = 24;
      int dx = dirX[this.stripeDir];
      int dy = dirY[this.stripeDir];
      int start = 0;
      int span = dx != 0 ? this.tileCols : this.tileRows;
      if (dx > 0 || dy > 0) {
         start = 0;
         this.stripMin = 1 - span;
         this.stripMax = 24 + span;
      } else if (dx < 0 || dy < 0) {
         start = 5 - span;
      }

      if (this.stripeSpeed > 0) {
         this.stripOffset = start;
      } else {
         this.stripOffset = 24 - start;
      }

      this.stripeDone = false;
      this.changeState(5);
   }

   /**
    * Plays the cutscene chain that starts at cutsceneIndices[index].
    */
   public final void startCutscene(int index) {
      this.cutsceneIndex = index;
      this.loadCutscene(cutsceneIndices[index]);
   }

   /**
    * Resets the line counter and tries to load /cutscene followed by the id and .png. With a
    * picture it fades in from frame 5, and the first line follows the fade; without one the
    * overlay is off and the first line is shown at once. A failed load counts as no picture.
    */
   private void loadCutscene(int cutsceneId) {
      this.cutsceneId = cutsceneId;
      this.lineIndex = -1;
      this.finished = false;
      this.cutsceneImage = null;
      collectGarbage();

      try {
         this.cutsceneImage = Image.createImage("/cutscene" + this.cutsceneId + ".png");
         this.cutsceneImageHeight = this.cutsceneImage.getHeight();
      } catch (Exception e) {
      }

      if (this.cutsceneImage == null) {
         this.fadeFrame = -1;
         this.fadeDir = 0;
         this.advanceCutscene();
      } else {
         this.fadeFrame = 5;
         this.fadeDir = -1;
      }

      this.changeState(30);
   }

   /**
    * Loads /cartoon followed by the index and .png and fades it in from frame 5; a failed load
    * leaves cartoonImage as it was.
    */
   public final void loadCartoon(int index) {
      try {
         this.cartoonImage = Image.createImage("/cartoon" + index + ".png");
      } catch (Exception e) {
      }

      this.fadeFrame = 5;
      this.fadeDir = -1;
      this.finished = false;
      this.changeState(31);
   }

   /**
    * Shows the next line of the current cutscene, wrapped 20 pixels in from each side, or, after
    * the last line, clears the text and starts the fade-out; visibleChars is reset so each line is
    * revealed again.
    */
   private void advanceCutscene() {
      int[] lines = sceneLines[this.cutsceneId];
      ++this.lineIndex;
      // The lineIndex > 0 term keeps a cutscene with no lines from fading out on its first
      // advance, so it waits for one confirm.
      boolean ended = this.lineIndex >= lines.length && this.lineIndex > 0;
      this.visibleChars = -1;
      if (ended) {
         this.currentText = null;
         this.fadeDir = 1;
      } else if (this.lineIndex < lines.length) {
         this.currentText = this.sceneStrings[lines[this.lineIndex]];
         int maxWidth = this.bufferWidth - 40;
         this.wrapText(this.currentText, maxWidth, this.textLayout);
      }

      this.changeState(30);
   }

   /**
    * Finds the next dialogue record for the current scene and variant and prepares its portrait
    * and text; if there is none, finished is set and the portrait is sent off.
    */
   private void advanceText() {
      this.finished = true;
      // When dataIndex is -1 the loop scans every record until it finds a match; otherwise it
      // looks only at the record that follows, so a scene's lines must be consecutive records.
      int startIndex = this.dataIndex;

      // records are five bytes: scene, variant, portrait, text index (two bytes)
      do {
         if (this.dataIndex < 0) {
            this.dataIndex = 0;
         } else {
            this.dataIndex += 5;
         }

         if (this.dataIndex >= this.gameData.length) {
            break;
         }

         int recordScene = this.gameData[this.dataIndex] & 255;
         byte recordVariant = this.gameData[this.dataIndex + 1];
         if (recordScene == this.sceneId && recordVariant == this.sceneVariant) {
            this.finished = false;
            break;
         }
      } while (startIndex < 0);

      if (this.finished) {
         this.nextSet = -1;
         this.currentText = null;
      } else {
         byte portrait = this.gameData[this.dataIndex + 2];
         // The portrait byte holds the set in its high four bits and the frame in the low four, so
         // 33 is set 2, frame 1. For set 0, a non-negative getChoice replaces the frame.
         this.nextSet = portrait >> 4;
         this.nextFrame = portrait & 15;
         if (this.nextSet == 0) {
            int choice = this.getChoice();
            if (choice >= 0) {
               this.nextFrame = choice;
            }
         }

         // The text index spans two bytes, high byte first: 1 and 44 give 300.
         int textIndex = this.gameData[this.dataIndex + 3] << 8 | this.gameData[this.dataIndex + 4] & 255;
         this.currentText = this.dialogueStrings[textIndex];
         int maxWidth = this.boxWidth - 20;
         int textHeight = this.font.lineHeight << 2;
         this.wrapText(this.currentText, maxWidth, this.textLayout);
         if (this.textLayout[1] > textHeight) {
            textHeight = this.textLayout[1];
         }

         // The box is at least four lines tall plus 20, and its bottom sits 8 pixels below
         // bottomY.
         this.boxHeight = textHeight + 20;
         this.boxY = this.bottomY + 10 - this.boxHeight;
         this.boxY -= 2;
      }

      this.visibleChars = -1;
      // A different portrait sends the shown one out the way it came in by setting its state to
      // spriteTarget, and update swaps in the new one once it is off screen.
      if (this.nextSet != this.currentSet || this.nextFrame != this.currentFrame) {
         this.spriteStep = 0;
         if (this.currentSet >= 0) {
            this.spriteState = this.spriteTarget;
         }
      }

      this.changeState(4);
   }

   /**
    * In state 31 this starts the fade-out. Elsewhere, a first press completes a text still being
    * revealed, and a second press advances the dialogue in state 4 or the cutscene in state 30.
    */
   public final void onConfirm() {
      if (this.state == 31) {
         this.fadeDir = 1;
      } else {
         boolean revealing = this.currentText != null && this.visibleChars < this.currentText.length();
         if (revealing) {
            this.visibleChars = this.currentText.length();
         } else {
            if (this.state == 4) {
               this.advanceText();
               return;
            }

            if (this.state == 30) {
               this.advanceCutscene();
            }
         }

      }
   }

   /**
    * Jumps past the last line so advanceCutscene starts the fade-out at once, then re-enters the
    * current state.
    */
   public final void finishCutscene() {
      this.lineIndex = sceneLines[this.cutsceneId].length;
      this.advanceCutscene();
      this.changeState(this.state);
   }

   /**
    * Uncovers characters until two non-space ones have been added, so spaces cost nothing. Returns
    * true when it did, and false when the text is null, already complete or reached its end on
    * this call. Example: from -1 on "A b", the first call stops at index 2, after A and b.
    */
   private boolean revealChars() {
      boolean revealed = false;
      if (this.currentText != null && this.visibleChars < this.currentText.length()) {
         int steps = 2;

         // reveal up to two non-space characters per call
         do {
            ++this.visibleChars;
            if (this.visibleChars >= this.currentText.length()) {
               break;
            }

            if (this.currentText.charAt(this.visibleChars) != ' ') {
               --steps;
               if (steps <= 0) {
                  revealed = true;
               }
            }
         } while (!revealed);
      }

      return revealed;
   }

   /**
    * Sizes and centres the stats panel for four rows, or three if four do not fit, clears the lit
    * flags, starts the widening and enters state 70. The box sits one third of the way down the
    * spare content height.
    */
   public final void layoutStats() {
      int[] rows = this.useShortList ? shortStatRows : fullStatRows;
      this.boxWidth = this.panelWidth + 16 + 10;
      this.boxHeight = 18 + rows.length * (8 + this.rowHeight);
      // If four rows plus 4 pixels do not fit in the content area, the short three-row list is
      // used and the layout is redone once; useShortList stays set afterwards.
      if (!this.useShortList && this.boxHeight + 4 >= this.contentHeight) {
         this.useShortList = true;
         this.layoutStats();
      } else {
         this.boxX = this.centerX - (this.boxWidth >> 1);
         this.boxY = this.contentTop + 1 + (this.contentHeight - this.boxHeight) / 3;
         this.initSlide();
         this.itemCount = rows.length;

         for (int i = this.itemCount; --i >= 0; this.itemLit[i] = false) {
         }

         this.changeState(70);
      }
   }

   /**
    * Puts the selected message into the reward template, wraps it 20 pixels in from each side, and
    * enters state 6 with a ten-tick hold after the reveal.
    */
   public final void showRewardMessage() {
      this.currentText = BaseCanvas.replaceString(this.miscStrings[45], "%n%", this.miscStrings[messageIndices[this.messageIndex]]);
      int maxWidth = this.bufferWidth - 40;
      this.wrapText(this.currentText, maxWidth, this.textLayout);
      this.visibleChars = -1;
      this.promptTimer = 10;
      this.finished = false;
      this.changeState(6);
   }

   /**
    * Loads the font and shared UI images and computes the screen geometry. Images and sprites are
    * read from /preload.bin in file order, so the read sequence must match the file; the third
    * image is read and discarded.
    */
   public final void loadGameAssets() {
      collectGarbage();
      this.font = new Font("/font_12x12.cf");
      this.font.setCharset(digits);
      this.font.charOffsets = new int[80];
      this.openResource("/preload.bin");
      this.tileImage = this.readImage();
      this.headerImage = this.readImage();
      this.readImage();
      this.buttonSprite = this.createSprite(50, 40);
      this.arrowSprite = this.createSprite(45, 40);
      this.iconSprite = this.createSprite(22, 20);
      Icons.sprite = this.createSprite(22, 22);
      this.menuCursor = this.readImage();
      this.frameSprites = new Sprite[2];

      for (int i = 0; i < 2; ++i) {
         this.frameSprites[i] = this.createSprite(32, 16);
      }

      this.floorTile = this.readImage();
      this.closeResource();
      // Example for 240 by 320: topY 40, bottomY 280, midY 140, panelWidth 135 and textWidth 156.
      this.topY = this.bufferHeight >> 3;
      this.bottomY = this.bufferHeight - 40;
      this.midY = this.bottomY >> 1;
      this.contentTop = this.topY + this.font.height + 16;
      this.contentHeight = this.bottomY - this.contentTop;
      this.centerX = this.bufferWidth >> 1;
      this.centerY = this.bufferHeight >> 1;
      this.originX = 0;
      this.originY = 0;
      this.clipWidth = this.bufferWidth;
      this.clipHeight = this.bufferHeight;
      this.textWidth = this.bufferWidth - 84;
      this.panelWidth = this.bufferWidth * 9 >> 4;
      this.rowHeight = (this.font.height << 1) + 6 + 3;
      // Rounded-up counts of 24-pixel wipe cells: 240 gives 10 and 250 gives 11.
      this.tileCols = this.bufferWidth / 24 + (this.bufferWidth % 24 == 0 ? 0 : 1);
      this.tileRows = this.bufferHeight / 24 + (this.bufferHeight % 24 == 0 ? 0 : 1);
      Layout.footerHeight = 40;
      // The pad is 150 pixels wide: left, down and right sit on the bottom row at the soft-key
      // bar's height, and up sits above down; slot indices follow keyMasks order.
      int padLeft = this.centerX - 75;
      int padTop = this.bufferHeight - 80;
      Layout.headerHeight = this.headerImage.getHeight();
      this.slotX = new int[4];
      this.slotY = new int[4];
      this.slotX[0] = padLeft + 50;
      this.slotY[0] = padTop;
      this.slotX[1] = padLeft + 50;
      this.slotY[1] = padTop + 40;
      this.slotX[3] = padLeft;
      this.slotY[3] = padTop + 40;
      this.slotX[2] = padLeft + 100;
      this.slotY[2] = padTop + 40;
      this.frameAnimation = new Music();
      this.frameAnimation.start(frameSequence, 2, 0);
   }

   /**
    * Reads the menu pictures, sprites, title image and dialogue script from /ui.bin, the portrait
    * sets from /portraits.bin and the award pictures from /awards.bin, each in file order. Each
    * award's normal image is decoded before its palette bytes are changed for the second image,
    * and awardHeight ends as the mean picture height.
    */
   public final void loadUiAssets() throws IOException {
      this.logoImage = Image.createImage("/menu-logo.png");
      this.openResource("/ui.bin");
      this.cartoonFrames = new Image[4];

      for (int i = 0; i < 4; ++i) {
         this.cartoonFrames[i] = this.readImage();
      }

      this.cellSprite = this.createSprite(26, 27);
      this.itemSprite = this.createSprite(32, 32);
      this.fadeSprite = this.createSprite(48, 48);
      this.titleImage = this.readImage();
      this.gameData = this.readByteArray();
      this.closeResource();
      this.portraits = new Image[8][];
      this.openResource("/portraits.bin");

      for (int i = 0; i < 8; ++i) {
         int count = portraitCounts[i];
         Image[] frames = new Image[count];

         for (int j = 0; j < count; ++j) {
            frames[j] = this.readImage();
         }

         this.portraits[i] = frames;
      }

      this.closeResource();
      this.awardImages = new Image[5];
      this.awardImagesDim = new Image[5];
      this.awardHeight = 0;
      this.openResource("/awards.bin");

      for (int i = 0; i < 5; ++i) {
         byte[] png = this.readByteArray();
         Image image = Image.createImage(png, 0, png.length);
         this.awardHeight += image.getHeight();
         // blank the palette to build the locked variant
         byte[] palette = Main.findChunk("PLTE", png, null);

         for (int j = 0; j < palette.length; ++j) {
            palette[j] = 0;
         }

         Main.findChunk("PLTE", png, palette);
         this.awardImages[i] = image;
         this.awardImagesDim[i] = Image.createImage(png, 0, png.length);
      }

      this.closeResource();
      this.awardHeight /= 5;
   }

   /**
    * Drops every table and calls collectGarbage before loading, so old and new tables are never
    * held together, then puts the MIDlet-Version property into miscStrings[3] at %version%.
    */
   public final void loadStrings() {
      this.menuStrings = null;
      this.miscStrings = null;
      this.nameStrings = null;
      this.descriptionStrings = null;
      this.dialogueStrings = null;
      this.roomStrings = null;
      this.sceneStrings = null;
      this.touchscreenStrings = null;
      collectGarbage();
      this.menuStrings = this.loadLocalized("/menu.bin");
      this.miscStrings = this.loadLocalized("/misc.bin");
      this.nameStrings = this.loadLocalized("/names.bin");
      this.descriptionStrings = this.loadLocalized("/descriptions.bin");
      this.dialogueStrings = this.loadLocalized("/dialogue.bin");
      this.roomStrings = this.loadLocalized("/rooms.bin");
      this.sceneStrings = this.loadLocalized("/scenes.bin");
      this.touchscreenStrings = this.loadLocalized("/touchscreen.bin");
      String version = this.app.getAppProperty("MIDlet-Version");
      this.miscStrings[3] = BaseCanvas.replaceString(this.miscStrings[3], "%version%", version);
   }

   /**
    * Inserts localePrefix and an underscore before the file name, so /menu.bin becomes
    * /en_menu.bin with prefix en. The two locale list paths, compared by reference, are left
    * alone, and with no prefix the path is used as given.
    */
   public final String[] loadLocalized(String path) {
      if (path != "/locales.bin" && path != "/langs.bin" && this.localePrefix != null) {
         path = "/" + this.localePrefix + "_" + path.substring(1);
      }

      return super.readStringArray(path);
   }

   /**
    * Called to enter a state, or with the current one to refresh after a layout change; states
    * used here are 1, 3, 4, 5, 6, 30, 31, 70, 80, 81, 82, 91 and 92.
    */
   public abstract void changeState(int state);

   /**
    * Receives taps only once the current panel has finished widening.
    */
   public abstract void onTap(int x, int y);

   /**
    * Called on each tick in state 4 once the portrait rests and advanceText has found no more
    * records.
    */
   public abstract void onFinish();

   /**
    * Its value fills the last stats row.
    */
   public abstract int getLevel();

   /**
    * Drawn first as the backdrop in states 0 to 5, and in state 4 when isSceneReady is false.
    */
   public abstract void drawExtras(Graphics g);

   /**
    * Chooses between the scrolling tile background with Overlay and drawExtras behind a dialogue
    * scene.
    */
   public abstract boolean isSceneReady();

   /**
    * Picks the normal or dim picture, and whether the locked notice is shown, on an award slot
    * page.
    */
   public abstract boolean isAwardUnlocked(int index);

   /**
    * A non-negative result replaces the frame of a set-0 portrait.
    */
   public abstract int getChoice();

   /**
    * Called when a cutscene chain reaches its end after the final fade-out.
    */
   public abstract void endScene();
}
