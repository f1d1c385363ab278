/*
 * Drives the game on its own thread: run loads the assets, the saved record and the string tables,
 * then calls tick about every 100 ms until stop clears running. Each tick drains key presses and
 * pointer events, routes them by the numeric state (such as 0 the room, 1 a cursor grid, 10 a
 * puzzle overlay, 30 a cutscene, 80 and 81 menus, 90 the pause, 92 the splashes), then advances
 * whatever that state waits on. The story lives in room and the visited, examined and won
 * bitmasks, one bit per room. Changes set dirty, and the end of the tick writes them out through
 * saveRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the game: the loop, the start, the menus, the story in rooms and the puzzles.
 */
public final class Screen extends GameScreen implements Runnable
{
    // Touch buttons of each screen: 0, 1 and 4 answer the left soft key (OK), 2, 3 and 5 the right one.
    private static final int[] OK_BACK = {0, 2};
    private static final int[] OK = {0};
    private static final int[] BACK = {2};
    private static final int[] ROOM = {0, 3};
    private static final int[] CUTSCENE = {0, 5};
    private static final int[] NONE = {};
    // The room's lower row of pads (left, down, right), the text page's arrows and the award arrows
    private static final int[] PADS = {3, 1, 2};
    private static final int[] UP_DOWN = {0, 1};
    private static final int[] LEFT_RIGHT = {3, 2};
    // Steps of the pad directions: up, down, right, left
    private static final int[] DX = {0, 0, 1, -1};
    /**
     * Indexed by the same dir as keyMasks and neighbour, so dir 0 moves the cursor by dx 0 and dy
     * -1.
     */
    private static final int[] DY = {-1, 1, 0, 0};
    // Menu strings of each menu's items; menus 2, 4 and 5 are built apart
    private static final int[][] MENUS = {{0, 1, 2, 3, 4, 5, 6}, {7, 8}, null, {9, 10, 11}, null, null, {7, 17, 18}, {19, 20, 21, 22}, {23, 24}};
    private static final int[] SOUND_TYPES = {2, 2};
    /**
     * Handed to Main.incrementDigits along with valueDigits once for every story minute.
     */
    private static final int[] TIME_WRAPS = {9, 5, 9};
    // Misc strings of Screen's own
    private static final int FOUND = 0, NOTHING_MORE = 1, HELP = 4, HINTS = 13;
    /**
     * Room 0, the hall, and the four outer rooms; getLevel checks the won bits of rooms 1 to 4.
     */
    private static final int ROOMS = 5;
    // Rooms 1 to 4 won
    private static final int ALL_WON = 30;
    // What follows a stripe wipe
    private static final int WIPE_INTRO = 0, WIPE_OUT = 1, WIPE_IN = 2, WIPE_ENDING = 3;

    private Main app;
    private Thread thread;
    private boolean running;
    /**
     * Counts the splash screens shown; nextScreen moves it from 0 up to 4.
     */
    private int splash;
    private String[] locales;
    private String[] languages;
    /**
     * The state the pause (90) returns to when any key leaves it.
     */
    private int pausedState;
    /**
     * Bitmask: bits 0 to 3 are set by puzzle wins in rooms 1 to 4 and bit 4 by finishing the
     * story; isAwardUnlocked reads it.
     */
    private int awards;
    /**
     * The story clock in tick runs only while this is true.
     */
    private boolean playing;
    /**
     * Ticks counted toward the next story minute.
     */
    private int storyTicks;
    private int room;
    /**
     * Bit n set once room n has played its first-visit dialogue.
     */
    private int visited;
    /**
     * Bit n set once room n's item and coin have been found.
     */
    private int examined;
    /**
     * Bit n set once room n's puzzle is solved.
     */
    private int won;
    /**
     * Tells afterWipe which step follows the stripe that is running.
     */
    private int wipe;
    /**
     * Kept from walk to afterWipe, so the same direction picks the new room and drives the second
     * stripe.
     */
    private int walkDir;
    /**
     * The room the puzzle came from, or -1 for free play from menu 2.
     */
    private int puzzleRoom;
    private boolean puzzleActive;
    /**
     * For scored puzzles, the first onFinish only marks the intro as played and goes back to state
     * 10.
     */
    private boolean introPlayed;
    private boolean puzzleSolved;

    public Screen(Main app, Display display)
    {
        super(app);
        this.app = app;
    }

    public void start()
    {
        // A second start while a thread exists does nothing.
        if(thread != null)
            return;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop()
    {
        running = false;
        // Saves whatever dirty says, so settings and story reach the record as the app stops.
        save();
    }

    public void run()
    {
        try
        {
            // The saved record is loaded before the locale tables so its localePrefix is kept;
            // only when no record set one does the first locale apply.
            loadGameAssets();
            load();
            locales = loadLocalized("/locales.bin");
            languages = loadLocalized("/langs.bin");
            if(localePrefix == null)
                localePrefix = locales[0];
            loadStrings();
            loadSounds("/sounds.bin", SOUND_TYPES);
            setScreen(0);
        }
        catch(IOException e)
        {
            // Any failure while loading ends run before the loop, so no tick ever runs.
            return;
        }
        while(running)
        {
            long start = System.currentTimeMillis();
            tick();
            // A tick that takes 30 ms waits 70 ms, for about ten ticks a second; a tick over 100
            // ms starts the next at once.
            long wait = 100 - (System.currentTimeMillis() - start);
            if(wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch(InterruptedException e)
                {
                }
            }
        }
    }

    private void tick()
    {
        update();
        update(100);
        int key;
        // Every queued key press is handled before the pointer events of the same tick.
        while((key = pollPressedKey()) != 0)
            onKey(key);
        int events = 0;
        // Steps from POINTER_PRESS to POINTER_CLICK by doubling, gathering every flag that
        // wasPressed reports into one mask.
        for(int flag = POINTER_PRESS; flag <= POINTER_CLICK; flag <<= 1)
            if(wasPressed(flag))
                events |= flag;
        boolean released = (events & POINTER_RELEASE) != 0;
        switch(state)
        {
            case 0:
                // The up pad stands above the row that handleButtons lays out.
                if(pointerDown && isPointerIn(slotX[0], slotY[0], 50, 40, 0))
                {
                    // A held pad sends the up key only while KEY_UP is not already held, so it
                    // does not repeat on each tick.
                    if((heldKeys & KEY_UP) == 0)
                        keyPressed(keyCodes[0]);
                }
                else
                    handleButtons(PADS, released);
                break;
            case 10:
                // The overlay sees press, move and release in that order when several come in one
                // tick.
                if((events & POINTER_PRESS) != 0)
                    Overlay.onPointer(pointerX, pointerY, true, false);
                if((events & POINTER_MOVE) != 0)
                    Overlay.onPointer(pointerX, pointerY, false, false);
                if(released)
                    Overlay.onPointer(pointerX, pointerY, false, true);
                break;
            case 71:
            case 72:
                handleButtons(LEFT_RIGHT, released);
                break;
            case 82:
                handleButtons(UP_DOWN, released);
                break;
        }
        if((events & POINTER_CLICK) != 0)
        {
            // On the pause and the title a tap is any key.
            if(state >= 90)
                onKey(0);
            else
                tap(pointerX, pointerY);
        }
        switch(state)
        {
            case 5:
                // State 5 waits for the stripe wipe to finish, then afterWipe picks the next step
                // from wipe.
                if(stripeDone)
                    afterWipe();
                break;
            case 6:
                // State 6 waits for the reward message to finish.
                if(finished)
                    afterReward();
                break;
            case 10:
                Overlay.update(this);
                break;
            case 31:
                if(finished)
                    openMenu(0, null);
                break;
            case 92:
                // State 92 moves on one screen each tick.
                nextScreen();
                break;
        }
        // The hint goes once its timer reaches 0; startPuzzle sets the timer to 30.
        if(hintText != null && hintTimer == 0)
            hintText = null;
        // A minute of story is 600 ticks.
        if(playing && state != 90 && ++storyTicks >= 600)
        {
            storyTicks = 0;
            Main.incrementDigits(valueDigits, TIME_WRAPS);
            dirty = true;
        }
        // At most one save per tick, after every change of that tick.
        if(dirty)
            save();
        animTick++;
        flushFrame();
    }

    // Splashes 0 to 3, then the loading screen for one frame, then the main menu
    private void nextScreen()
    {
        try
        {
            if(splash < 4)
            {
                setScreen(++splash);
                return;
            }
            loadUiAssets();
        }
        catch(IOException e)
        {
            return;
        }
        Overlay.load(this);
        scrolling = true;
        openMenu(0, null);
    }

    private void onKey(int key)
    {
        switch(state)
        {
            case 0:
            case 1:
                // Each dir whose keyMasks entry equals the key is acted on: a walk in the room, a
                // cursor step in state 1.
                for(int dir = 0; dir < 4; dir++)
                {
                    if(key != keyMasks[dir])
                        continue;
                    if(state == 0)
                        walk(dir);
                    else
                        moveCursor(DX[dir], DY[dir]);
                }
                break;
            case 10:
                Overlay.onKey(key);
                break;
            case 71:
            case 72:
                if(key == KEY_LEFT)
                    scrollPage(-1);
                else if(key == KEY_RIGHT)
                    scrollPage(1);
                break;
            // Any key leaves the pause: halted clears, the paused state comes back and sound
            // resumes.
            case 90:
                halted = false;
                changeState(pausedState);
                resumeSound();
                break;
            case 91:
                requestSkip();
                break;
        }
    }

    public void drawFrame(Graphics g)
    {
        render(g);
        // The puzzle's result flashes the screen: white when solved, red when time ran out.
        if((flashTimer & 1) != 0)
        {
            // Widens the clip to the whole buffer so the flash covers all of it; setBlink sets
            // flashTimer to 6, and only odd values draw the fill.
            g.setClip(0, 0, bufferWidth, bufferHeight);
            g.setColor(puzzleSolved ? 0xFFFFFF : 0xFF0000);
            g.fillRect(0, 0, bufferWidth, bufferHeight);
        }
    }

    public void changeState(int state)
    {
        this.state = state;
        // Only the menus (80, 81) and the text page (82) take BaseCanvas's menu and text input.
        if(state < 80)
            resetMode();
        // States not listed, such as 5, 6, 90 and 92, get no touch buttons.
        int[] buttons = NONE;
        switch(state)
        {
            case 0:
                buttons = ROOM;
                break;
            case 3:
            case 4:
            case 31:
                buttons = OK;
                break;
            case 30:
                buttons = CUTSCENE;
                break;
            case 1:
            case 10:
            case 70:
            case 71:
            case 72:
            case 82:
                buttons = BACK;
                break;
            case 80:
            case 81:
                buttons = OK_BACK;
                break;
        }
        updateTouchButtons(buttons);
    }

    public void onPause()
    {
        if(state == 90)
            return;
        // Pausing while already paused is ignored, so pausedState is never overwritten with 90.
        pausedState = state;
        halted = true;
        stopPlayback();
        changeState(90);
    }

    public void onResume()
    {
    }

    // Menus

    private String[] menuItemsOf(int id)
    {
        // Menu 2 lists the free-play puzzles in Overlay.mode order, menu 4 shows labels for the
        // current volume and vibration, and menu 5 is the language names.
        if(id == 2)
            return new String[] {miscStrings[28], miscStrings[29], miscStrings[30]};
        if(id == 4)
            return new String[] {menuStrings[volume > 0 ? 12 : 13], menuStrings[vibrationEnabled ? 14 : 15], menuStrings[16]};
        if(id == 5)
            return languages;
        String[] items = new String[MENUS[id].length];
        for(int i = 0; i < items.length; i++)
            items[i] = menuStrings[MENUS[id][i]];
        return items;
    }

    // Shows a menu with item selected, or its first item when item is null.
    private void openMenu(int id, String item)
    {
        setMenuItems(id, menuItemsOf(id));
        layoutMenu();
        if(item != null)
            selectItem(item);
        playSound(0, 0);
    }

    public void onAction(int id, int index)
    {
        if(id == ACTION_SELECT_ITEM)
            choose(menuId, index);
        else if(id == ACTION_SELECT_MENU)
            back(index);
        else if(id == ACTION_SELECT_PAGE)
            openMenu(0, menuStrings[4 + index]); // Help or About
        else if(id == ACTION_COMBO)
        {
            // Sets all five award bits: 31 is bits 0 to 4.
            awards = 31;
            dirty = true;
        }
    }

    private void choose(int id, int index)
    {
        switch(id)
        {
            case 0:
                // Main menu: item 0 continues or starts a story, items 1 to 3 open menus 2 to 4,
                // item 4 shows help, item 5 shows miscStrings[3], and the last opens menu 8.
                if(index == 0)
                    openMenu(canContinue ? 1 : 7, null);
                else if(index < 4)
                    openMenu(index + 1, null);
                else if(index == 4)
                    showMessage(0, miscStrings[HELP]);
                else if(index == 5)
                    showMessage(1, miscStrings[3]);
                else
                    openMenu(8, null);
                break;
            case 1:
                if(index == 0)
                    showStory();
                else
                    openMenu(7, null);
                break;
            case 2:
                // The item index is the puzzle mode; room -1 makes it free play.
                startPuzzle(index, -1);
                break;
            case 3:
                // Items 0 and 1 open pages 71 and 72 at page 0, and item 2 shows the stats.
                if(index == 2)
                    layoutStats();
                else
                {
                    changeState(71 + index);
                    scrollPage(0);
                }
                break;
            case 4:
                if(index == 0)
                {
                    // Volume toggles between 0 and 33; turning it on plays a sound at once as a
                    // check.
                    volume = volume > 0 ? 0 : 33;
                    if(volume > 0)
                        playSound(0, 0);
                    else
                        stopPlayback();
                }
                else if(index == 1)
                {
                    vibrationEnabled = !vibrationEnabled;
                    vibrate(200);
                }
                else
                {
                    // The language item leaves for menu 5 and skips the relabelling below.
                    openMenu(5, null);
                    break;
                }
                // The labels are rebuilt in place to show the new setting and the same item stays
                // selected, without the sound openMenu plays.
                setMenuItems(4, menuItemsOf(4));
                selectedIndex = index;
                dirty = true;
                break;
            case 5:
                // locales and languages come from tables read in the same order, so one index
                // picks both.
                localePrefix = locales[index];
                loadStrings();
                dirty = true;
                openMenu(4, menuStrings[16]);
                break;
            case 6:
                if(index == 0)
                    showRoom();
                else if(index == 1)
                    showInventory();
                else
                {
                    // Leaving the story stops the clock and saves at once.
                    playing = false;
                    save();
                    openMenu(0, null);
                }
                break;
            case 7:
                // Starting a story resets it, turns on continue and the clock, and wipes into the
                // intro cutscene.
                lastChoice = index;
                resetStory();
                canContinue = true;
                playing = true;
                dirty = true;
                wipe = WIPE_INTRO;
                startStripe(1, 1);
                break;
            case 8:
                if(index == 0)
                {
                    // destroyApp saves, through stop().
                    app.destroyApp(true);
                    app.notifyDestroyed();
                }
                else
                    openMenu(0, menuStrings[6]);
                break;
        }
    }

    // Back leaves a menu for the one it came from, with the item that led here selected.
    private void back(int id)
    {
        // Menus 1 to 4 fall to the last branch and select the main-menu item that opened them:
        // leaving menu 3 selects menuStrings[2], the item choose maps to menu 3.
        if(id == 0)
            openMenu(8, null);
        else if(id == 5)
            openMenu(4, menuStrings[16]);
        else if(id == 6)
            showRoom();
        else if(id == 7)
            openMenu(canContinue ? 1 : 0, menuStrings[canContinue ? 8 : 0]);
        else if(id == 8)
            openMenu(0, menuStrings[6]);
        else
            openMenu(0, menuStrings[id - 1]);
    }

    public void onChoice(int index)
    {
        // Buttons 0, 1 and 4 count as OK; the rest count as back.
        boolean ok = index == 0 || index == 1 || index == 4;
        switch(state)
        {
            case 0:
                if(ok)
                    examine();
                else
                    openMenu(6, null);
                break;
            case 1:
            case 3:
                showRoom();
                break;
            case 4:
                onConfirm();
                break;
            case 10:
                closePuzzle();
                if(puzzleRoom < 0)
                    openMenu(2, miscStrings[28 + Overlay.mode]);
                else
                    showRoom();
                break;
            case 30:
                if(!ok)
                    finishCutscene();
                else if(fadeDir == 0)
                    onConfirm();
                break;
            case 31:
                onConfirm();
                break;
            case 70:
                openMenu(3, menuStrings[11]);
                break;
            case 71:
            case 72:
                // Awards or Records
                openMenu(3, menuStrings[state - 62]);
                break;
        }
    }

    public void onTap(int x, int y)
    {
        // The soft-key bar, and in the room the pads, answer through their buttons.
        if(y >= bufferHeight - (state == 0 ? 80 : 40))
            return;
        if(state == 1)
        {
            // The grid has 5 by 4 cells of 38 by 35 pixels, starting 12 pixels in; a tap 80 pixels
            // right of that start falls in column 2. The bound check is needed since integer
            // division sends small negative offsets to 0.
            int col = (x - boxX - 12) / 38;
            int row = (y - boxY - 12) / 35;
            if(x >= boxX + 12 && y >= boxY + 12 && col < 5 && row < 4)
                moveCursor(col - cursorCol, row - cursorRow);
        }
        else if(state == 0 || state == 3 || state == 4 || state == 30 || state == 31)
            onChoice(0);
    }

    // The story

    private void resetStory()
    {
        // Clears only the story; settings, awards and records stay.
        room = visited = examined = won = 0;
        coinCount = gemCount = 0;
        completed = false;
        for(int i = 0; i < valueDigits.length; i++)
            valueDigits[i] = 0;
        for(int i = 0; i < primaryItems.length; i++)
            primaryItems[i] = secondaryItems[i] = -1;
    }

    private void showStory()
    {
        playing = true;
        showRoom();
    }

    private void showRoom()
    {
        footerText = roomStrings[room];
        changeState(0);
    }

    // The hall is room 0; rooms 1 to 4 lie up, down, right and left of it.
    private int neighbour(int dir)
    {
        // From the hall dir d leads to room d + 1: up 1, down 2, right 3, left 4. An outer room
        // leads back only by the opposite dir, since (r - 1) ^ 1 swaps 0 with 1 and 2 with 3: room
        // 2, below the hall, goes back up with dir 0.
        if(room == 0)
            return dir + 1;
        return dir == ((room - 1) ^ 1) ? 0 : -1;
    }

    private void walk(int dir)
    {
        // A wall: no move and no wipe.
        if(neighbour(dir) < 0)
            return;
        walkDir = dir;
        wipe = WIPE_OUT;
        startStripe(1, dir);
    }

    private void afterWipe()
    {
        if(wipe == WIPE_INTRO)
            startCutscene(0);
        else if(wipe == WIPE_OUT)
        {
            // The room changes between the outgoing and the incoming stripe, so the switch is
            // hidden.
            room = neighbour(walkDir);
            dirty = true;
            wipe = WIPE_IN;
            startStripe(-1, walkDir);
        }
        else if(wipe == WIPE_IN)
        {
            showRoom();
            // The first visit plays the room's dialogue.
            if((visited & 1 << room) == 0)
            {
                visited |= 1 << room;
                dirty = true;
                startScene(room, 0);
            }
        }
        else
        {
            // The ending wipe marks the story completed, sets award bit 4 and shows message 4.
            completed = true;
            awards |= 16;
            dirty = true;
            reward(4);
        }
    }

    // The first look finds the room's item and coin; then an outer room holds its puzzle.
    private void examine()
    {
        int bit = 1 << room;
        if((examined & bit) == 0)
        {
            examined |= bit;
            int slot = 0;
            // Takes the first slot holding -1; the item stored is the room number.
            while(primaryItems[slot] >= 0)
                slot++;
            primaryItems[slot] = room;
            coinCount++;
            dirty = true;
            showDetail(FOUND, room);
        }
        else if(room > 0 && (won & bit) == 0)
            startPuzzle((room - 1) % 3, room);
        else
            showInfo(NOTHING_MORE);
    }

    private void reward(int award)
    {
        // The award number doubles as the message index: 0 to 3 for the outer rooms, 4 for the
        // ending.
        messageIndex = award;
        showRewardMessage();
        playSound(1, 1);
    }

    private void afterReward()
    {
        // After the ending's message a cartoon loads; after a room's, all four rooms won starts
        // the ending cutscene.
        if(messageIndex == 4)
            loadCartoon(0);
        else if(won == ALL_WON)
            startCutscene(1);
        else
            showRoom();
    }

    public void endScene()
    {
        // Cutscene 0 is the intro, which wipes into the hall; any other wipes to the ending.
        wipe = cutsceneIndex == 0 ? WIPE_IN : WIPE_ENDING;
        startStripe(-1, 1);
    }

    public void onFinish()
    {
        if(!puzzleActive)
        {
            showRoom();
            return;
        }
        // The timed puzzle's intro has played: the clock runs.
        if(Overlay.scored && !introPlayed)
        {
            introPlayed = true;
            changeState(10);
            return;
        }
        closePuzzle();
        int mode = Overlay.mode;
        if(puzzleRoom < 0)
        {
            // Free play scores the digit sum and keeps it as the mode's record only when it beats
            // the stored one.
            int score = Overlay.sumDigits();
            if(score > recordOf(mode))
            {
                awardCounts[mode] = score;
                awardedFlags[mode] = true;
                dirty = true;
            }
            openMenu(2, miscStrings[28 + mode]);
        }
        else if(puzzleSolved)
        {
            // Room 3 solved, for example, sets won bit 3, adds 10 gems, sets award bit 2 and shows
            // message 2.
            won |= 1 << puzzleRoom;
            gemCount += 10;
            awards |= 1 << (puzzleRoom - 1);
            dirty = true;
            reward(puzzleRoom - 1);
        }
        else
            showRoom();
    }

    public int getLevel()
    {
        // One plus a level per won outer room, so 1 to 5.
        int level = 1;
        for(int r = 1; r < ROOMS; r++)
            if((won & 1 << r) != 0)
                level++;
        return level;
    }

    public int getChoice()
    {
        return lastChoice;
    }

    // The room view, behind every panel
    public void drawExtras(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, bufferWidth, bufferHeight);
        g.drawImage(titleImage, centerX, midY, Graphics.VCENTER | Graphics.HCENTER);
    }

    // The puzzles

    // A story puzzle is timed and comes from its room; free play (room -1) is scored.
    private void startPuzzle(int mode, int fromRoom)
    {
        puzzleRoom = fromRoom;
        puzzleActive = true;
        introPlayed = false;
        Overlay.loadImage(this, mode);
        // The second argument is true only for story puzzles, whose rooms are 1 to 4.
        Overlay.start(mode, fromRoom > 0);
        hintText = miscStrings[HINTS + mode];
        hintTimer = 30;
        changeState(10);
    }

    private void closePuzzle()
    {
        Overlay.release();
        puzzleActive = false;
        hintText = null;
    }

    public boolean isSceneReady()
    {
        return puzzleActive;
    }

    public void setBlink(boolean solved)
    {
        // Only a failure that starts a new flash vibrates; one during a running flash does not.
        if(!solved && flashTimer == 0)
            vibrate(300);
        puzzleSolved = solved;
        flashTimer = 6;
    }

    public int recordOf(int mode)
    {
        return awardCounts[mode];
    }

    public boolean isAwardUnlocked(int index)
    {
        return (awards & 1 << index) != 0;
    }

    // Settings, awards, records and the story, in record 1

    private void save()
    {
        dirty = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeUTF(localePrefix);
            out.writeByte(volume);
            out.writeBoolean(vibrationEnabled);
            // One byte holds all five award bits.
            out.writeByte(awards);
            for(int i = 0; i < 3; i++)
            {
                out.writeInt(awardCounts[i]);
                out.writeBoolean(awardedFlags[i]);
            }
            out.writeBoolean(canContinue);
            out.writeBoolean(completed);
            // writeByte keeps the low 8 bits and load reads them back signed, so each value
            // survives only within -128 to 127; the -1 of an empty slot does.
            int[] story = {room, visited, examined, won, lastChoice, coinCount, gemCount};
            for(int i = 0; i < story.length; i++)
                out.writeByte(story[i]);
            for(int i = 0; i < valueDigits.length; i++)
                out.writeByte(valueDigits[i]);
            for(int i = 0; i < primaryItems.length; i++)
                out.writeByte(primaryItems[i]);
        }
        catch(IOException e)
        {
        }
        saveRecord(0, bytes.toByteArray());
    }

    private void load()
    {
        // The reset comes first, so a missing or short record leaves defaults in every field it
        // did not reach.
        resetStory();
        byte[] data = loadRecord(0);
        if(data == null)
            return;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            // Fields must be read in exactly the order save writes them.
            localePrefix = in.readUTF();
            volume = in.readByte();
            vibrationEnabled = in.readBoolean();
            awards = in.readByte();
            for(int i = 0; i < 3; i++)
            {
                awardCounts[i] = in.readInt();
                awardedFlags[i] = in.readBoolean();
            }
            canContinue = in.readBoolean();
            completed = in.readBoolean();
            room = in.readByte();
            visited = in.readByte();
            examined = in.readByte();
            won = in.readByte();
            lastChoice = in.readByte();
            coinCount = in.readByte();
            gemCount = in.readByte();
            for(int i = 0; i < valueDigits.length; i++)
                valueDigits[i] = in.readByte();
            for(int i = 0; i < primaryItems.length; i++)
                primaryItems[i] = in.readByte();
        }
        catch(IOException e)
        {
        }
    }
}
