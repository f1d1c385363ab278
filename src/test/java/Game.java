import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Boots the packaged MIDlet jar in MicroEmulator, headless, through its MIDlet class loader, and
 * plays it with keys and touches as a player would. Record stores are files under a folder of
 * the test run's own, so they last across a restart of the MIDlet.
 */
final class Game
{
    /**
     * Negative codes are the arrow, fire and soft keys as sent here; NUM1, NUM7 and NUM9 are the
     * character codes of '1', '7' and '9'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int NUM1 = 49, NUM7 = 55, NUM9 = 57;
    /**
     * The nanoTime suffix gives each JVM run its own folder, so records from an earlier run are
     * never read. boot points user.home at it before every launch.
     */
    static final File HOME = new File(System.getProperty("java.io.tmpdir"), "midlet-tests-" + System.nanoTime());

    final MIDlet midlet;
    final Object screen;

    private Game(MIDlet midlet)
    {
        this.midlet = midlet;
        // The displayable current at construction is kept; get and call read this object even
        // after another displayable is set current.
        this.screen = Display.getDisplay(midlet).getCurrent();
    }

    /** Starts the MIDlet with no saved record and passes the splashes and the title. */
    static Game start()
    {
        return boot(false).toMenu();
    }

    /** Ends the MIDlet and starts it again, keeping the record store. */
    Game restart()
    {
        destroy();
        return boot(true).toMenu();
    }

    Game toMenu()
    {
        // The game reaches state 91, the title, only after the splash counter passes 3.
        while((Integer) get("splash") < 3 || state() != 91)
            sleep(50);
        // The title waits for a key; 80 is the state in which a menu takes input.
        return press(FIRE).await(80);
    }

    /** Starts the MIDlet, with no saved record unless keepRecords. */
    static Game boot(boolean keepRecords)
    {
        // This is set before Headless.main, so the file record stores are created under HOME.
        System.setProperty("user.home", HOME.getPath());
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // A game still running ends first; the launcher follows a game that exited.
        if(before != null && !(before instanceof Launcher) && MIDletBridge.getMIDletContext(before) != null)
            new Game(before).destroy();
        // Else Headless.main ends the last MIDlet again, and it saves after its records are deleted.
        MIDletBridge.setThreadMIDletContext(null);
        // Records are deleted only after the thread's context is cleared, so the earlier MIDlet
        // cannot save into the emptied folder.
        if(!keepRecords)
            delete(HOME);
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "480", "800", System.getProperty("midlet.jar")});
        long end = System.currentTimeMillis() + 10000;
        // The wait ends only when a MIDlet other than the one from before is current and has a
        // displayable, or after 10 s.
        while(MIDletBridge.getCurrentMIDlet() == before || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            sleep(20);
        }
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    private static void delete(File file)
    {
        // listFiles is null for a plain file or a missing path, which ends the recursion. Children
        // go first because File.delete fails on a folder that is not empty.
        File[] files = file.listFiles();
        if(files != null)
            for(File f : files)
                delete(f);
        file.delete();
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    boolean destroyed()
    {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    private DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game run for three ticks. */
    Game press(int key)
    {
        display().keyPressed(key);
        sleep(150);
        // A key that ends the MIDlet, such as confirming Exit, leaves it with no context, so no
        // release is sent.
        if(!destroyed())
            display().keyReleased(key);
        sleep(150);
        return this;
    }

    Game press(int key, int times)
    {
        for(int i = 0; i < times; i++)
            press(key);
        return this;
    }

    /** Chooses an item of the menu shown, with the arrows and fire. */
    Game choose(int index)
    {
        // Waits for a menu state, so the selection read is the shown menu's. The cursor moves the
        // direct way, one press per item.
        await(80);
        int selected = (Integer) get("selectedIndex");
        press(index < selected ? UP : DOWN, Math.abs(index - selected));
        return press(FIRE);
    }

    /** Taps at a point of the 240x400 buffer, which the screen shows at twice its size. */
    Game tap(int x, int y)
    {
        // For example, tap(95, 380) presses the 480x800 screen at 190, 760.
        display().pointerPressed(2 * x, 2 * y);
        sleep(120);
        display().pointerReleased(2 * x, 2 * y);
        sleep(250);
        return this;
    }

    /** Waits until the game's state is the one given. */
    Game await(int state)
    {
        long end = System.currentTimeMillis() + 20000;
        while(state() != state)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("state " + state() + ", waited for " + state);
            sleep(20);
        }
        return this;
    }

    /** Confirms the lines of a dialogue or cutscene, one at a time, until the state given. */
    Game confirmUntil(int state)
    {
        long end = System.currentTimeMillis() + 30000;
        while(state() != state)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("state " + state() + ", waited for " + state);
            // Fire is sent only in state 4 or 30, once the line has finished and no fade is
            // running. Other states are waited out without keys.
            if((state() == 4 || state() == 30) && !(Boolean) get("finished") && (Integer) get("fadeDir") == 0)
                press(FIRE);
            else
                sleep(50);
        }
        return this;
    }

    int state()
    {
        return (Integer) get("state");
    }

    /** A field of the running game, read by reflection. */
    Object get(String name)
    {
        try
        {
            // Superclasses are searched too, since fields may be declared in a base class. The
            // subclass's field wins on a shared name.
            for(Class<?> c = screen.getClass(); c != null; c = c.getSuperclass())
                for(Field f : c.getDeclaredFields())
                    if(f.getName().equals(name))
                    {
                        f.setAccessible(true);
                        return f.get(screen);
                    }
            throw new AssertionError("no field " + name);
        }
        catch(IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the running game by name. */
    Object call(String name, Object... args)
    {
        try
        {
            for(Class<?> c = screen.getClass(); c != null; c = c.getSuperclass())
                for(Method m : c.getDeclaredMethods())
                    if(m.getName().equals(name) && m.getParameterTypes().length == args.length)
                    {
                        m.setAccessible(true);
                        return m.invoke(screen, args);
                    }
            throw new AssertionError("no method " + name);
        }
        catch(Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** A pixel of the 240x400 buffer the game draws into, as 0xRRGGBB. */
    int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        ((Image) get("backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops alpha, so a black pixel reads 0.
        return rgb[0] & 0xFFFFFF;
    }

    /** A static field of one of the game's classes, as its MIDlet class loader holds it. */
    Object get(String className, String name)
    {
        try
        {
            // The class is loaded through the MIDlet's loader. Its statics are the ones the
            // running game uses, not those of a separate copy.
            Field f = screen.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch(Exception e)
        {
            throw new AssertionError(e);
        }
    }

    void destroy()
    {
        try
        {
            Method destroy = midlet.getClass().getMethod("destroyApp", boolean.class);
            // getMethod finds only public methods, so this works only while the game's class
            // declares destroyApp public.
            destroy.invoke(midlet, true);
        }
        catch(Exception e)
        {
            throw new AssertionError(e);
        }
        // MicroEmulator closes a player on Java Sound's thread when its sound stops, and closes the
        // rest on notifyDestroyed from the same list, which is not thread-safe: the game's thread
        // ends and its last sound stops (the jingle plays 400 ms) before the MIDlet is let go.
        while(((Thread) get("thread")).isAlive())
            sleep(20);
        sleep(600);
        midlet.notifyDestroyed();
    }
}
