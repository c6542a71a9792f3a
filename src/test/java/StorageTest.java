/*
 * Drives the game end to end from the test thread: each test puts a fresh Storage in a frame,
 * posts synthetic mouse and key events to the system event queue, and then reads private game
 * state by reflection and pixels from the game's off-screen buffer. Every input helper ends in
 * settle, which first flushes the event queue and then waits for the frame counter to advance
 * twice, so assertions after a click see the game thread's reaction to it. Values the game thread
 * may still be changing are read through waitFor. The play helper replays the known solutions so
 * later tests can reach cleared levels and unlocked buttons.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1-10: the applet in a frame, init() called as its host calls it, played with AWT mouse and
 * key events posted to the event queue. A click is a press held until the game thread has stepped
 * twice, then a release. Needs a display (Xvfb) and a sound device (stubs/asound.conf).
 */
class StorageTest {

    /**
     * A known solution for each level: the pixels of the white bodies to click, in order. "<v"
     * waits until the swinging body 1 has passed x = v (world units) on its first swing.
     */
    static final String[] SOLUTIONS = {
        "250,315", "250,320", "<33.5;250,120", "330,290", "115,130",
        "250,280;250,320", "80,60", "122,238", "50,170;440,100", "<37.3;250,90",
        "270,210", "100,250;296,320", "65,100;320,165", "245,200", "310,120",
        "125,110;375,110", "126,239;317,279", "80,80;80,110;80,140", "185,328;310,80", "475,300;80,210;237,277",
    };
    /**
     * The select-screen tests read these as a locked level button, an unlocked one, and the one
     * under the mouse.
     */
    static final Color DARK = new Color(128, 128, 128), LIT = new Color(192, 192, 192), PINK = new Color(255, 192, 192);

    /**
     * Both are recreated before each test and the frame is disposed after it, so no state carries
     * between tests.
     */
    JFrame frame;
    Storage game;

    @BeforeEach
    void start() throws Exception {
        game = new Storage();
        // Frame building, init and the focus request run on the event dispatch thread, and
        // invokeAndWait returns only once they are done.
        EventQueue.invokeAndWait(() -> {
            frame = new JFrame("Storage");
            frame.add(game);
            game.init();
            frame.pack();
            frame.setVisible(true);
            game.requestFocusInWindow();
        });
        // The count is read after setup; waiting for more than two further frames and for focus
        // shows the game thread is stepping before any test posts input.
        int first = frames();
        waitFor(() -> frames() > first + 2 && game.isFocusOwner(), "the first frames");
    }

    @AfterEach
    void close() throws Exception {
        EventQueue.invokeAndWait(frame::dispose);
    }

    @Test
    void startsOnTheLevelSelectScreen() {
        assertTrue(flag("selectingLevel"));
        // Even the select screen holds a world with falling bodies, so at least two non-static
        // bodies are waited for.
        waitFor(() -> world().bodies.stream().filter(body -> !body.isStatic).count() >= 2, "balls dropping");
        // the buffer is read while the game thread draws it, so each colour is waited for
        waitFor(() -> LIT.equals(pixel(23, 163)) && DARK.equals(pixel(123, 163)), "LV 1 lit and LV 2 dark");
        // Level buttons sit on a grid, level i at x = i % 5 * 100 + 50 and y = i / 5 * 50 + 175,
        // so (50, 175) is LV 1 and (150, 175) is LV 2.
        move(50, 175);
        waitFor(() -> PINK.equals(pixel(23, 163)), "LV 1 turning pink under the mouse");
        move(150, 175);
        waitFor(() -> LIT.equals(pixel(23, 163)) && DARK.equals(pixel(123, 163)), "LV 1 back and the locked LV 2 dark");
    }

    @Test
    void anUnlockedLevelLoadsWithItsPowerAndALockedOneDoesNothing() {
        int start = played("startSound");
        click(150, 175);
        assertTrue(flag("selectingLevel"));
        // A click on a locked level must leave the start sound's slot where it was, showing no
        // sound was played.
        assertEquals(start, played("startSound"));
        click(50, 175);
        assertFalse(flag("selectingLevel"));
        assertEquals(0, number("currentLevel"));
        assertEquals(1, number("erasePower"));
        assertEquals(4, world().bodies.size());
        // The slot wraps after five, so a start slot of 4 is expected to become 0.
        assertEquals((start + 1) % 5, played("startSound"));
    }

    @Test
    void onlyAWhiteBodyIsErased() {
        click(50, 175);
        int erase = played("eraseSound");
        // Clicks away from the white body must spend no power and play no erase sound.
        click(250, 280);
        click(250, 390);
        assertEquals(1, number("erasePower"));
        assertEquals(erase, played("eraseSound"));
        assertEquals(4, world().bodies.size());
        click(250, 315);
        assertEquals(0, number("erasePower"));
        assertEquals((erase + 1) % 5, played("eraseSound"));
        // The erased body is removed on a later step, not during the click, so its absence is
        // waited for.
        waitFor(() -> world().bodies.stream().noneMatch(body -> body.isRemovable), "the box leaving the world");
    }

    @Test
    void twoRedBodiesTouchingClearTheLevel() {
        click(50, 175);
        int clear = played("clearSound");
        play(0);
        // Clearing the first level raises highestLevel from 0 to 1, which is what unlocks LV 2.
        assertEquals(1, number("highestLevel"));
        assertEquals((clear + 1) % 5, played("clearSound"));
        // The sampled pixel's blue channel falling below 200 is taken as the clear overlay being
        // drawn over the scene.
        waitFor(() -> number("clearTimer") > 80 && pixel(480, 100).getBlue() < 200, "LEVEL CLEAR! fading in");
    }

    @Test
    void nextLevelAppearsAfterTheClear() {
        click(50, 175);
        play(0);
        click(250, 200);
        // Before the timer passes 150 a click on the Next level spot is ignored and the level
        // stays at 0.
        assertEquals(0, number("currentLevel"));
        waitFor(() -> number("clearTimer") > 150, "Next level");
        int start = played("startSound");
        click(250, 200);
        assertEquals(1, number("currentLevel"));
        assertFalse(flag("levelClear"));
        assertEquals(1, number("erasePower"));
        assertEquals(6, world().bodies.size());
        assertEquals((start + 1) % 5, played("startSound"));
    }

    @Test
    void restartReloadsTheLevel() {
        click(50, 175);
        World first = world();
        click(250, 315);
        assertEquals(0, number("erasePower"));
        // (50, 20) is the restart button and (150, 20) the return button, as the tests that follow
        // use them.
        click(50, 20);
        assertNotSame(first, world());
        assertEquals(1, number("erasePower"));
        assertEquals(1, world().bodies.stream().filter(body -> body.isRemovable).count());
    }

    @Test
    void returnKeepsUnlockedLevels() {
        click(50, 175);
        click(150, 20);
        assertTrue(flag("selectingLevel"));
        assertEquals(0, number("highestLevel"));
        click(50, 175);
        play(0);
        click(150, 20);
        assertTrue(flag("selectingLevel"));
        waitFor(() -> LIT.equals(pixel(123, 163)), "LV 2 lit");
        click(150, 175);
        assertEquals(1, number("currentLevel"));
        assertFalse(flag("selectingLevel"));
    }

    @Test
    void theSKeyTurnsSoundOffAndOn() {
        int start = played("startSound"), erase = played("eraseSound");
        // Each pressS toggles soundOn, and while it is off neither the start nor the erase slot
        // may move.
        pressS();
        assertFalse(flag("soundOn"));
        click(50, 175);
        click(250, 315);
        assertEquals(start, played("startSound"));
        assertEquals(erase, played("eraseSound"));
        pressS();
        assertTrue(flag("soundOn"));
        click(50, 20);
        assertEquals((start + 1) % 5, played("startSound"));
        // a sound that could not be loaded stays silent
        assertDoesNotThrow(() -> new SoundPlayer("missing.wav").play());
    }

    @Test
    void levelsOneToFourShowTheirHintsAndFitThem() {
        // Rows where each of the first four levels draws its hint; whiteIn scans an eight-pixel
        // band either side of each.
        int[] hintY = {180, 140, 50, 150};
        for (int level = 0; level < 4; level++) {
            int y = hintY[level];
            click(level * 100 + 50, 175);
            waitFor(() -> whiteIn(y - 8, y + 8), "the hint of LV " + (level + 1));
            if (level == 2) {
                // erased while the swing is far off, the ball falls past it
                click(250, 120);
                waitFor(() -> world().bodies.stream().anyMatch(body -> body.isTarget && body.position.y > 30), "the ball falling past");
                assertFalse(flag("levelClear"));
                click(50, 20);
            }
            if (level == 3) {
                // the motor turns the red hand until the white block stops it
                waitFor(() -> Math.abs(world().bodies.get(1).angularVelocity) < 0.01f && world().bodies.get(1).angle > 0.1f, "the hand stopping");
            }
            play(level);
            click(150, 20);
        }
    }

    @Test
    void everyLevelCanBeClearedWithItsPower() {
        for (int level = 0; level < 20; level++) {
            if (level > 0) click(150, 20);
            // Example: level 7 gives x = 2 * 100 + 50 = 250 and y = 1 * 50 + 175 = 225.
            click(level % 5 * 100 + 50, level / 5 * 50 + 175);
            play(level);
            if (level == 4) {
                // no power left: the other white body stays
                click(400, 200);
                assertEquals(0, number("erasePower"));
                assertTrue(world().bodies.stream().anyMatch(body -> body.isRemovable));
            }
        }
        assertEquals(20, number("highestLevel"));
        waitFor(() -> number("clearTimer") > 150, "the time Next level would show");
        // On the last level the Next level click leaves the game on level 19 with the clear still
        // shown.
        click(250, 200);
        assertEquals(19, number("currentLevel"));
        assertTrue(flag("levelClear"));
    }

    /** Clicks the level's known solution and waits for its clear. */
    void play(int level) {
        // Guards that the expected level is loaded, so a solution is never replayed on the wrong
        // layout.
        assertEquals(level, number("currentLevel"));
        for (String step : SOLUTIONS[level].split(";")) {
            if (step.startsWith("<")) {
                float x = Float.parseFloat(step.substring(1));
                // The wait reads body index 1, so it relies on the level listing its swinging body
                // second.
                waitFor(() -> world().bodies.get(1).position.x < x, "the swing");
                continue;
            }
            String[] xy = step.split(",");
            int power = number("erasePower");
            click(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            // Each click of a solution must spend exactly one power; a miss fails here and names
            // the level.
            assertEquals(power - 1, number("erasePower"), "a click on a white body of LV " + (level + 1));
        }
        waitFor(() -> flag("levelClear"), "the clear of LV " + (level + 1));
    }

    World world() {
        return game.world;
    }

    Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only in the runtime class itself, so the field must be
            // declared there and not inherited.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field becomes an assertion failure rather than a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    int number(String name) {
        // The unboxing cast means only int fields can be read here; flag does the same for boolean
        // fields.
        return (Integer) field(game, name);
    }

    boolean flag(String name) {
        return (Boolean) field(game, name);
    }

    int frames() {
        return number("frameCounter");
    }

    /** The clip slot a SoundPlayer used last; each play moves it on by one of five. */
    int played(String sound) {
        // Reads the SoundPlayer held in the named field, then its currentIndex.
        return (Integer) field(field(game, sound), "currentIndex");
    }

    Color pixel(int x, int y) {
        // new Color(int) takes the pixel as opaque, so equals against the opaque constants
        // compares only red, green and blue.
        return new Color(((BufferedImage) field(game, "buffer")).getRGB(x, y));
    }

    boolean whiteIn(int top, int bottom) {
        BufferedImage buffer = (BufferedImage) field(game, "buffer");
        for (int y = top; y < bottom; y++)
            for (int x = 150; x < 370; x++)
                if (buffer.getRGB(x, y) == Color.WHITE.getRGB()) return true;
        return false;
    }

    void post(int id, int x, int y, int button, int modifiers) {
        // Each event has one click, is not a popup trigger, and uses the game component as its
        // source, so mouse coordinates are in the game's own pixels.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(game, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button));
    }

    void move(int x, int y) {
        post(MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON, 0);
        settle();
    }

    void click(int x, int y) {
        // The move comes first so the game knows the pointer position before the press arrives.
        post(MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON, 0);
        post(MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
        settle();
        post(MouseEvent.MOUSE_RELEASED, x, y, MouseEvent.BUTTON1, 0);
        settle();
    }

    void pressS() {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(game, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_S, 's'));
        settle();
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(game, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_S, 's'));
        settle();
    }

    /** Waits until the events posted so far are handled and the game has stepped twice since. */
    void settle() {
        try {
            // An empty task placed on the same queue runs only after the events posted before it,
            // so its return means they have been dispatched.
            EventQueue.invokeAndWait(() -> { });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        int frame = frames();
        // The frame count is read after the flush, so both frames counted come after the events
        // were handled.
        waitFor(() -> frames() >= frame + 2, "two frames");
    }

    /** Polls the condition; the game thread changes what it reads, so a read that fails is retried. */
    static void waitFor(BooleanSupplier condition, String what) {
        // Polls every 2 ms for up to 60 seconds before failing with the description.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            try {
                // A RuntimeException, such as a ConcurrentModificationException from streaming the
                // body list while it changes, counts as not yet true.
                if (condition.getAsBoolean()) return;
            } catch (RuntimeException e) {
                // read while the game thread was changing it
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
