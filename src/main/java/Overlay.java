/*
 * Runs a 4x4 tile puzzle entirely in static state, in one of three modes picked by start. start
 * lays tiles 0 to 15 in order and arms either the timer or the score digits. Each update then
 * shuffles the board over eight calls, counts digits down every ten calls, advances any slide
 * animation and, once the board is solved or the time is out, queues a closing scene for the
 * screen. onKey and onPointer turn input into tryMove calls, and render reads the resulting
 * changes to values and to the swap and shift markers to draw tiles mid-slide. render needs the
 * panel image and sprites set by load and the picture set by loadImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sliding puzzle minigames on a 4x4 board: neighbouring tiles swap (mode 0),
 * tiles slide into an empty slot (mode 1), or whole rows and columns rotate (mode 2).
 */
public final class Overlay implements Updatable
{
    /**
     * Ids 0 to 2 are puzzle modes and index presets; ids 3 to 7 are scenes handed to startScene.
     */
    public static final int PUZZLE_SWAP = 0;
    public static final int PUZZLE_SLIDING_15 = 1;
    public static final int PUZZLE_SLIDING_2048 = 2;
    public static final int SCORE = 3;
    public static final int TIME_UP = 4;
    public static final int EXIT_WIN_1 = 5;
    public static final int EXIT_LOW_SCORE = 6;
    public static final int EXIT_HIGH_SCORE = 7;

    private static final int SIZE = 4;
    /**
     * One cell is 42 by 30 pixels, so the four-by-four board spans 168 by 120.
     */
    private static final int MOVE_BOX_W = 42;
    private static final int BOX_H = 30;
    /**
     * Offset of the first cell inside cellImage, which holds the solved picture.
     */
    private static final int INNER_X1 = 14;
    private static final int INNER_Y1 = 12;

    // wrap values of the timer digits and of the score digits
    private static final int[] presetTimeRestartArr = {0, 9, 5, 9};
    private static final int[] counterTimeRestartArr = {9, 9, 9, 9};
    // directions: 0 up, 1 down, 2 left, 3 right
    private static final int[] DX = {0, 0, -1, 1};
    private static final int[] DY = {-1, 1, 0, 0};
    private static final int[] OPPOSITE = {1, 0, 3, 2};
    /**
     * Pixels a slide advances per update: 4 on the first update, 12 on each one after.
     */
    private static final int[] SMOOTHNESS = {4, 12};
    // corners of the cursor marker
    private static final int[] OFFS_X = {-1, 34, -1, 34};
    private static final int[] OFFS_Y = {-1, -1, 23, 23};
    /**
     * Outward diagonal for each corner, scaled by BOUNCE so the corners move away from the cell
     * and back.
     */
    private static final int[] STEP_X = {-1, 1, -1, 1};
    private static final int[] STEP_Y = {-1, -1, 1, 1};
    private static final byte[] BOUNCE = {0, 1, 2, 2, 1, 0};
    /**
     * Starting timer digits per mode, read as MM:SS: 03:00, 05:00 and 12:00.
     */
    private static final int[][] presets = {{0, 3, 0, 0}, {0, 5, 0, 0}, {1, 2, 0, 0}};
    /**
     * The score count starts at 1000 and only falls.
     */
    private static final int[] counterStart = {1, 0, 0, 0};

    private static Image tileImage;
    private static Image cellImage;
    private static Sprite marker;
    private static Sprite digitSprite;
    private static Sprite flagSprite;
    /**
     * Set by start; tryMove and the input handlers branch on it.
     */
    public static int mode;
    /**
     * true runs the timed game with the win scene; false runs the falling score, which is compared
     * against the record.
     */
    public static boolean scored;
    private static int originX;
    private static int originY;
    private static int cellOriginX;
    private static int cellOriginY;
    //[y][x] puzzle tiles
    private static int[][] values = new int[SIZE][SIZE];
    private static int cursorX;
    private static int cursorY;
    /**
     * Cell of tile 15, the slot left blank in mode 1; tryMove moves it whenever a swap touches it.
     */
    private static int emptyX;
    private static int emptyY;
    private static boolean manual;
    private static int animIndex;
    /**
     * Tile values swapped by the last tryMove, or -1; while sliding, render offsets swapA and
     * hides swapB.
     */
    private static int swapA;
    private static int swapB;
    /**
     * Column or row rotated by the last mode-2 move, or -1.
     */
    private static int shiftedColumn;
    private static int shiftedRow;
    private static boolean sliding;
    /**
     * Pixels still to cover; render shifts the moving tiles back by this much toward the cell they
     * came from.
     */
    private static int slideLeft;
    private static int slideDir;
    private static int slideStep;
    private static boolean solved;
    private static boolean usePresets;
    //timer digits
    private static int[] numbers = new int[4];
    private static int tickCounter;
    private static boolean finishing;
    //score digits
    private static int[] counter = new int[4];
    /**
     * Scene to start once waitTicks runs out, or -1.
     */
    private static int pendingScene;
    /**
     * Set only for the update that started a scene, which hides the cursor marker on the next
     * render.
     */
    private static boolean eventFired;
    private static int waitTicks;
    /**
     * Number of update calls left, each of which shuffles the board with sixteen moves.
     */
    private static int shuffleCount;

    /**
    * Start a puzzle minigame (sliding puzzle).
    */
    public static void start(int mode, boolean hasScore)
    {
        Overlay.mode = mode;
        scored = hasScore;
        // Setup the board
        int tile = 0;
        for(int y = 0; y < SIZE; y++)
            for(int x = 0; x < SIZE; x++)
                values[y][x] = tile++;

        // Tile 15 starts in the bottom-right cell, and the cursor starts on it, so in mode 1 the
        // shuffle moves drag the empty slot around.
        emptyY = emptyX = SIZE - 1;
        cursorY = cursorX = SIZE - 1;
        shuffleCount = 8;
        // Mode 1 is always moved by hand; the other modes start with a free, bouncing cursor.
        manual = (mode == PUZZLE_SLIDING_15);
        sliding = false;
        eventFired = false;
        solved = false;
        finishing = false;
        pendingScene = -1;
        // Timed game: the digits start from this mode's preset, e.g. mode 1 gives 05:00.
        if(hasScore)
        {
            pendingScene = SCORE;
            waitTicks = 10;
            usePresets = true;
            for(int i = 0; i < numbers.length; i++)
                numbers[i] = presets[mode][i];
        }
        else
        {
            usePresets = false;
            for(int i = 0; i < counter.length; i++)
                counter[i] = counterStart[i];
        }
        // Ten updates per digit step; the 30-tick wait holds the first shuffle back.
        tickCounter = 10;
        waitTicks = 30;
    }

    public static void release()
    {
        // Frees only the picture; the panel image and sprites stay.
        cellImage = null;
        BaseCanvas.collectGarbage();
    }

    /**
    * Update the minigame (sliding puzzles).
    */
    public static void update(Screen gameScreen)
    {
        // Cleared on each call, so only the call that starts a scene leaves it set.
        eventFired = false;
        // The result is told while the board waits for its closing scene.
        if(!sliding)
        {
            if(solved || finishing)
                gameScreen.setBlink(solved);
        }
        // Counts down: with waitTicks at 30, the first 29 calls return and the 30th goes on.
        if(waitTicks > 0)
            if(--waitTicks > 0)
                return;
            
            
        // Shuffle puzzle
        if(shuffleCount > 0)
        {
            // dir holds the reverse of the last move, so the next random move never undoes it;
            // only moves that tryMove accepts count toward the sixteen.
            int dir = -1;
            for(int iterations = 4 * SIZE; iterations > 0;)
            {
                // randomInt(4) gives a direction, 0 to 3.
                int d = BaseCanvas.randomInt(4);
                if(d == dir)
                    continue;
                if(!tryMove(d))
                    continue;
                dir = OPPOSITE[d];
                iterations--;
                // In the swap and rotate modes the cursor jumps to a random cell so moves spread
                // over the board; in mode 1 it stays on the empty slot.
                if(mode != PUZZLE_SLIDING_15)
                {
                    cursorX = BaseCanvas.randomInt(4);
                    cursorY = BaseCanvas.randomInt(4);
                }
            }

            // After eight calls, 128 moves in all, the cursor is parked top-left and play begins.
            shuffleCount--;
            if(shuffleCount <= 0)
            {
                cursorY = cursorX = 0;

                if(scored)
                {
                    pendingScene = SCORE;
                    waitTicks = 10;
                }
            }
            return;
        }

        // Start show/scene
        if(pendingScene >= 0)
        {
            // Starts the queued scene and clears it, so the scene fires once.
            gameScreen.startScene(154, pendingScene);
            pendingScene = -1;
            eventFired = true;
            return;
        }
        // BOUNCE frame for the cursor marker, cycling every six updates.
        if(++animIndex >= BOUNCE.length)
            animIndex = 0;

        if(usePresets)
        {
            if(!finishing && --tickCounter <= 0)
            {
                // Every tenth update lowers the MM:SS digits, e.g. 03:00 becomes 02:59; once 00:00
                // is passed, decrementDigits zeroes them and returns false, which sets finishing.
                finishing = !Main.decrementDigits(numbers, presetTimeRestartArr);
                tickCounter = 10;
            }
        }
        else
        {
            if(--tickCounter <= 0)
            {
                // The score drops by one every ten updates; at 0000 it stays there because
                // decrementDigits zeroes the digits again.
                Main.decrementDigits(counter, counterTimeRestartArr);
                tickCounter = 10;
            }
        }
        if(sliding)
        {
            // A 42-pixel slide goes 38, 26, 14, 2, then below zero, so it ends after five updates;
            // a 30-pixel slide ends after four.
            if((slideLeft -= SMOOTHNESS[slideStep]) <= 0)
                sliding = false;
            // Stays on the last entry, so every step after the first is 12 pixels.
            if(++slideStep >= SMOOTHNESS.length)
                slideStep--;
        }
        // No result is judged while a tile is still moving.
        if(sliding)
            return;
        if(solved)
        {
            // The timed game wins outright; otherwise the remaining score is compared with the
            // record kept for this mode to pick the high or low score scene.
            if(scored)
            {
                pendingScene = EXIT_WIN_1;
            }
            else if(sumDigits() > gameScreen.recordOf(mode))
                pendingScene = EXIT_HIGH_SCORE;
            else
                pendingScene = EXIT_LOW_SCORE;
            // Delay before a later update starts the scene.
            waitTicks = 12;
        }
        else if(finishing)
        {
            pendingScene = TIME_UP;
            waitTicks = 12;
        }
    }

    /**
    * Get the current score for the score minigame.
    */
    public static int sumDigits()
    {
        int sum = 0;
        // Reads counter as a decimal number with the last digit as units: {0,9,5,0} gives 950.
        for(int i = 4, m = 1; --i >= 0; m *= 10)
            sum += m * counter[i];
        return sum;
    }

    /**
    * Render the sliding puzzle.
    */
    public static void render(Graphics gfx)
    {
        gfx.drawImage(tileImage, originX, originY, Graphics.TOP | Graphics.LEFT);
        gfx.drawImage(cellImage, cellOriginX, cellOriginY, Graphics.TOP | Graphics.LEFT);
        // Top-left corner of cell (0,0) on screen.
        int x = cellOriginX + INNER_X1;
        int y = cellOriginY + INNER_Y1;
        int sx = 0;
        int sy = 0;
        if(sliding)
        {
            // The moving tile sits slideLeft pixels back against its direction, e.g. moving right
            // with 26 left draws it 26 pixels to the left.
            sx = -(DX[slideDir] * slideLeft);
            sy = -(DY[slideDir] * slideLeft);
        }
        // Black out the moving tiles and, while unsolved, the empty slot
        gfx.setColor(0xFF000000);
        // In mode 1, tile 15 stays hidden until the board is solved and still.
        boolean hideEmpty = mode == PUZZLE_SLIDING_15 && !(solved && !sliding);
        for(int cx = x, i = 0; i < SIZE; i++, cx += MOVE_BOX_W)
        {
            for(int cy = y, k = 0; k < SIZE; k++, cy += BOX_H)
            {
                // values is [y][x], so k is the row and i the column.
                int tile = values[k][i];
                boolean changed = false;
                if(sliding && (tile == swapA || tile == swapB))
                    changed = true;
                if(hideEmpty && tile == (SIZE * SIZE) - 1)
                    changed = true;
                if(changed)
                {
                    // The clip limits the fill to this one cell.
                    gfx.setClip(cx, cy, MOVE_BOX_W, BOX_H);
                    gfx.fillRect(cx, cy, MOVE_BOX_W, BOX_H);
                }
            }
        }
        // Draw puzzle tiles
        int cx = x;
        for(int i = 0; i < SIZE; i++, cx += MOVE_BOX_W)
        {
            int cy = y;
            for(int k = 0; k < SIZE; k++, cy += BOX_H)
            {
                int tile = values[k][i];
                int dx = 0;
                int dy = 0;
                // Home position of this tile inside cellImage, e.g. tile 5 is column 1, row 1, so
                // tox is 56 and toy is 42; drawing the image at the cell minus that offset shows
                // only this tile's piece through the clip.
                int tox = INNER_X1 + (tile % SIZE) * MOVE_BOX_W;
                int toy = INNER_Y1 + (tile / SIZE) * BOX_H;
                boolean draw = true;
                if(hideEmpty && tile == (SIZE * SIZE) - 1)
                    draw = false;
                else if(sliding)
                {
                    // The moved tile follows the slide offset and its partner is left black; in
                    // mode 2 the whole shifted column or row moves together.
                    if(tile == swapA)
                    {
                        dx = sx;
                        dy = sy;
                    }
                    else if(tile == swapB)
                        draw = false;
                    else if(i == shiftedColumn)
                        dy = sy;
                    else if(k == shiftedRow)
                        dx = sx;
                }
                // True when the offset pushes the tile past a board edge, which only a mode-2
                // rotation does.
                boolean warp = (i == 0 && dx < 0) || (i == SIZE - 1 && dx > 0) || (k == 0 && dy < 0) || (k == SIZE - 1 && dy > 0);
                
                if(draw)
                {
                    gfx.setClip(cx + dx, cy + dy, MOVE_BOX_W, BOX_H);
                    // The extra clip keeps the part past the edge from drawing outside the board.
                    if(warp)
                        gfx.clipRect(x, y, SIZE * MOVE_BOX_W - 1, SIZE * BOX_H - 1);
                    gfx.drawImage(cellImage, (cx + dx) - tox, (cy + dy) - toy, Graphics.TOP | Graphics.LEFT);
                }
                
                // Tile leaving one edge reappears on the opposite one
                if(warp)
                {
                    // The copy is placed one board width or height away on the other side, so a
                    // tile rotating off the right edge comes in from the left.
                    if(dx < 0)
                        dx += SIZE * MOVE_BOX_W;
                    else if(dx > 0)
                        dx -= SIZE * MOVE_BOX_W;
                    if(dy < 0)
                        dy += SIZE * BOX_H;
                    else if(dy > 0)
                        dy -= SIZE * BOX_H;
                    gfx.setClip(cx + dx, cy + dy, MOVE_BOX_W, BOX_H);
                    gfx.clipRect(x, y, SIZE * MOVE_BOX_W - 1, SIZE * BOX_H - 1);
                    gfx.drawImage(cellImage, (cx + dx) - tox, (cy + dy) - toy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Draw movement indicator
        boolean indicator = waitTicks == 0 && shuffleCount == 0 && !finishing && !eventFired;
        if(indicator && mode != PUZZLE_SLIDING_15)
        {
            int indx = x + cursorX * MOVE_BOX_W;
            int indy = y + cursorY * BOX_H;
            for(int i = 4; --i >= 0;)
            {
                int dx = OFFS_X[i];
                int dy = OFFS_Y[i];
                // When the cursor is free, the four corners spread by up to two pixels and return.
                if(!manual)
                {
                    dx += BOUNCE[animIndex] * STEP_X[i];
                    dy += BOUNCE[animIndex] * STEP_Y[i];
                }
                // In swap mode the marker travels with the moved tile.
                if(mode == PUZZLE_SWAP)
                {
                    dx += sx;
                    dy += sy;
                }
                marker.draw(gfx, indx + dx, indy + dy, i);
            }
        }
        // Score/counter
        if(usePresets)
        {
            // Four digits 15 pixels apart; frame 10 is the separator after the minutes, which adds
            // 6 pixels.
            int digitX = originX + 77;
            for(int ix = 0; ix < 4; ix++)
            {
                if(ix == 2)
                {
                    digitSprite.draw(gfx, digitX, originY + 51, 10); //draw separator
                    digitX += 6;
                }
                digitSprite.draw(gfx, digitX, originY + 51, numbers[ix]);
                digitX += 15;
            }
        }
        else
        {
            int digitX = originX + 80;
            for(int ix = 0; ix < 4; ix++)
            {
                digitSprite.draw(gfx, digitX, originY + 51, counter[ix]);
                digitX += 15;
            }
        }
        // Solved flag
        flagSprite.draw(gfx, originX + 202, originY + 55, solved ? 1 : 0);
    }
    /**
    * Process a key press event.
    */
    public static void onKey(int key)
    {
        // Input is ignored while the board shuffles or a scene wait runs.
        if(shuffleCount > 0 || waitTicks > 0)
            return;
        int dir = -1;
        boolean toggle = false;
        // Keys map to direction indexes into DX and DY; other keys leave dir at -1.
        switch(key)
        {
            case BaseCanvas.KEY_UP:
                dir = 0;
                break;
            case BaseCanvas.KEY_DOWN:
                dir = 1;
                break;
            case BaseCanvas.KEY_LEFT:
                dir = 2;
                break;
            case BaseCanvas.KEY_RIGHT:
                dir = 3;
                break;
            case BaseCanvas.KEY_FIRE:
                toggle = true;
                break;
        }
        if(dir >= 0)
        {
            // A free cursor moves with the arrows and wraps around the board, e.g. left from
            // column 0 goes to column 3.
            if(!manual)
            {
                cursorX += DX[dir];
                cursorY += DY[dir];
                if(cursorX < 0)
                    cursorX += SIZE;
                if(cursorX >= SIZE)
                    cursorX -= SIZE;
                if(cursorY < 0)
                    cursorY += SIZE;
                if(cursorY >= SIZE)
                    cursorY -= SIZE;
            }
            else if(!sliding)
            {
                boolean canMove = true;
                if(mode == PUZZLE_SLIDING_15)
                {
                    // The tile that moves is the one beside the empty slot, against the direction
                    int opposite = OPPOSITE[dir];
                    // Example: with the empty slot at (3,3) and left pressed, the tile to its
                    // right would move, but column 4 is off the board, so nothing moves.
                    cursorX = emptyX + DX[opposite];
                    cursorY = emptyY + DY[opposite];
                    canMove = cursorX >= 0 && cursorX < SIZE && cursorY >= 0 && cursorY < SIZE;
                }
                if(canMove)
                    slide(dir);
            }
        }
        // FIRE switches between moving the cursor and moving tiles, except in mode 1.
        if(mode != Overlay.PUZZLE_SLIDING_15 && toggle)
        {
            manual = !manual;
            if(manual)
                animIndex = 0;
        }
    }

    /**
    * Process a touch/pointer event.
    */
    public static void onPointer(int px, int py, boolean moved, boolean released)
    {
        if(shuffleCount > 0 || waitTicks > 0)
            return;
        int x = cellOriginX + INNER_X1;
        int y = cellOriginY + INNER_Y1;
        int rx = px - x;
        int ry = py - y;
        // Integer division rounds toward zero, so an rx or ry from -41 to -1 still gives cell 0;
        // the rx and ry checks below catch that.
        int ix = rx / MOVE_BOX_W;
        int iy = ry / BOX_H;

        // Pressed
        if(moved)
            if(rx < 0 || ry < 0 || ix < 0 || ix >= SIZE || iy < 0 || iy >= SIZE)
            {
                return;
            }
            else
            {
                cursorX = ix;
                cursorY = iy;
                manual = true;
                // A pressed tile beside the empty slot slides into it; the direction found is the
                // one leading from the tile to the slot.
                if(mode == PUZZLE_SLIDING_15)
                {
                    int dir = -1;
                    for(int i = 0; i < DX.length; i++)
                    {
                        int nx = cursorX + DX[i];
                        int ny = cursorY + DY[i];
                        if(nx == emptyX && ny == emptyY)
                            dir = i;
                    }
                    if(dir >= 0)
                        slide(dir);
                }
            }

        // Touch released; the sliding mode always moves tiles
        if(released)
        {
            // Ends the hand-moving state except in mode 1, where it never ends.
            manual = mode == PUZZLE_SLIDING_15;
            return;
        }

        // Drag/slide puzzle tile
        if(!sliding && manual && mode != PUZZLE_SLIDING_15)
        {
            // Drag in the swap and rotate modes: the pointer must be at least one cell from the
            // centre of the cursor cell along one axis and under one cell along the other.
            int dx = rx - (cursorX * MOVE_BOX_W + MOVE_BOX_W / 2);
            int dy = ry - (cursorY * BOX_H + BOX_H / 2);
            if(dx < 0)
                dx = -dx;
            if(dy < 0)
                dy = -dy;
            // Horizontal drag
            if(dx >= MOVE_BOX_W && dy < BOX_H)
            {
                // Example: cursorX 1 has its centre at 63; rx 110 gives a distance of 47, so the
                // tile goes right.
                slide(rx - (cursorX * MOVE_BOX_W + MOVE_BOX_W / 2) < 0 ? 2 : 3);
                return;
            }
            // Vertical drag
            if(dx < MOVE_BOX_W && dy >= BOX_H)
                slide(ry - (cursorY * BOX_H + BOX_H / 2) < 0 ? 0 : 1);
        }
    }

    /**
    * Load the panel image and the sprites.
    */
    public static void load(GameScreen gameScreen)
    {
        // After three blocks are skipped, the panel image and three sprites are taken in this
        // order while the resource is open.
        gameScreen.openResource("/minigames.bin");
        gameScreen.skipBlocks(3);
        tileImage = gameScreen.readImage();
        digitSprite = gameScreen.createSprite(13, 19);
        flagSprite = gameScreen.createSprite(10,10);
        marker = gameScreen.createSprite(9, 8);
        // The panel sits 110 pixels left of centerX and 125 above midY; the picture sits 12 right
        // of and 89 below the panel.
        originX = gameScreen.centerX - 110;
        originY = gameScreen.midY - 125;
        cellOriginX = originX + 12;
        cellOriginY = originY + 89;

        gameScreen.closeResource();
    }

    /**
    * Load cell image.
    */
    public static void loadImage(GameScreen gameScreen, int idx)
    {
        gameScreen.openResource("/minigames.bin");
        // idx picks which block becomes the picture.
        gameScreen.skipBlocks(idx);
        cellImage = gameScreen.readImage();
        gameScreen.closeResource();
    }

    /**
    * Slide a tile.
    */
    private static boolean slide(int dir)
    {
        // Only an accepted move starts the animation; its length is one cell height for up and
        // down and one cell width for left and right.
        boolean done = tryMove(dir);
        if(done)
        {
            sliding = true;
            slideLeft = dir == 0 || dir == 1 ? BOX_H : MOVE_BOX_W;
            slideDir = dir;
            slideStep = 0;
        }
        return done;
    }

    /**
    * Move a puzzle tile (slide).
    */
    private static boolean tryMove(int dir)
    {
        int dx = DX[dir];
        int dy = DY[dir];
        int nx = cursorX + dx;
        int ny = cursorY + dy;
        // Cleared on every call, so a rejected move leaves no stale animation marker.
        swapB = swapA = shiftedColumn = shiftedRow = -1;
        if(mode == PUZZLE_SLIDING_2048)
        {
            // Rotate the whole row or column by one
            if(dx != 0)
            {
                int previous = -1;
                // Five visits carry each value one cell along dx with wrap; e.g. dx 1 from cursorX
                // 1 visits 1, 2, 3, 0, 1, so the row {a,b,c,d} becomes {d,a,b,c}. The cursor does
                // not move.
                for(int x = cursorX, k = SIZE; k >= 0; k--, x += dx)
                {
                    if(x < 0)
                        x = SIZE - 1;
                    else if(x >= SIZE)
                        x = 0;
                    int current = values[cursorY][x];
                    if(previous >= 0)
                        values[cursorY][x] = previous;
                    previous = current;
                }
                shiftedRow = cursorY;
            }
            else
            {
                int previous = -1;
                for(int y = cursorY, k = SIZE; k >= 0; k--, y += dy)
                {
                    if(y < 0)
                        y = SIZE - 1;
                    else if(y >= SIZE)
                        y = 0;
                    int current = values[y][cursorX];
                    if(previous >= 0)
                        values[y][cursorX] = previous;
                    previous = current;
                }
                shiftedColumn = cursorX;
            }
        }
        else
        {
            // The swap and slide modes refuse moves off the board and return false with values
            // unchanged.
            if(nx < 0 || nx >= SIZE || ny < 0 || ny >= SIZE)
                return false;
            swapA = values[cursorY][cursorX];
            swapB = values[ny][nx];
            values[cursorY][cursorX] = swapB;
            values[ny][nx] = swapA;
            // Tracks tile 15 through the swap; in mode 1 the moves made here put one side of the
            // swap on the empty slot.
            if(nx == emptyX && ny == emptyY)
            {
                emptyX = cursorX;
                emptyY = cursorY;
            }
            else if(cursorX == emptyX && cursorY == emptyY)
            {
                emptyX = nx;
                emptyY = ny;
            }
            // The cursor follows the moved tile.
            cursorX = nx;
            cursorY = ny;
        }

        // Solved when every tile is back in its place
        solved = true;
        int tile = 0;
        for(int y = 0; y < SIZE; y++)
            for(int x = 0; x < SIZE; x++)
            {
                if(values[y][x] >= 0 && values[y][x] != tile)
                    solved = false;
                tile++;
            }
        // Mode-2 moves always succeed.
        return true;
    }
}
