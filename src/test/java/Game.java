import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the packaged MIDlet jar in MicroEmulator, headless, through its MIDlet class loader, and
 * plays it with keys and touches as a player would. Record stores are files under a folder of
 * the test run's own, so they last across a restart of the MIDlet.
 */
final class Game
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final File HOME = new File(System.getProperty("java.io.tmpdir"), "midlet-tests-" + System.nanoTime());

    final MIDlet midlet;
    final Object screen;

    private Game(MIDlet midlet)
    {
        this.midlet = midlet;
        this.screen = Display.getDisplay(midlet).getCurrent();
    }

    /** Starts the MIDlet, with no saved record unless keepRecords. */
    static Game boot(boolean keepRecords)
    {
        System.setProperty("user.home", HOME.getPath());
        if(!keepRecords)
            delete(HOME);
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "480", "800", System.getProperty("midlet.jar")});
        long end = System.currentTimeMillis() + 10000;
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

    private DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game run for three ticks. */
    Game press(int key)
    {
        display().keyPressed(key);
        sleep(150);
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

    /** Taps at a point of the 240x400 buffer, which the screen shows at twice its size. */
    Game tap(int x, int y)
    {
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

    int state()
    {
        return (Integer) get("state");
    }

    /** A field of the running game, read by reflection. */
    Object get(String name)
    {
        try
        {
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

    void destroy()
    {
        try
        {
            Method destroy = midlet.getClass().getMethod("destroyApp", boolean.class);
            destroy.invoke(midlet, true);
        }
        catch(Exception e)
        {
            throw new AssertionError(e);
        }
        midlet.notifyDestroyed();
    }
}
