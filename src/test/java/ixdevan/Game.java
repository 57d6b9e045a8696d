package ixdevan;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless runtime and drives it as a player
 * does: key codes in, state, screen text and record stores out.
 */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -6;
    static final byte MAIN_MENU = 2, RACING = 3, STEERING = 4, STAGE_SELECT = 5, STAGE_BRIEF = 6, PAUSED = 7,
            HIGHSCORES = 8, OPTIONS = 9, HELP = 10, UPLOAD_PROMPT = 11, NAME_ENTRY = 12, ERROR = 14,
            STAGE_DONE = 15, STAGE_RESULT = 16;

    static RaceCanvas canvas;

    static RaceCanvas start() {
        if (canvas == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "ixdevan.IxdeVan"});
            waitFor(() -> IxdeVan.instance != null && IxdeVan.instance.canvas != null, 10000);
            canvas = IxdeVan.instance.canvas;
        }
        waitFor(() -> state() != 0 && state() != 1, 15000);
        return canvas;
    }

    interface Check {
        boolean holds();
    }

    static void waitFor(Check check, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + state() + ", screen: " + screen());
            }
            sleep(10);
        }
    }

    static void waitForState(int state) {
        waitFor(() -> state() == state, 10000);
    }

    /**
     * Waits for the state and for its screen to show the text: a state the game thread enters is
     * set before the text of its screen.
     */
    static void waitForScreen(int state, String text) {
        waitFor(() -> state() == state && screen().contains(text), 15000);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        sleep(60);
    }

    static byte state() {
        return canvas == null ? 0 : ((Byte) get("state")).byteValue();
    }

    static Field field(String name) throws ReflectiveOperationException {
        Field f = RaceCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            return (T) field(name).get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Leaves saved progress as savePlayer writes it: stages unlocked, login, password, stage times. */
    static void writePlayer(int unlocked, String login) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(unlocked);
        out.writeUTF(login);
        out.writeUTF("pw");
        for (int i = 0; i < 9; i++) {
            out.writeInt(i < unlocked - 1 ? 1000 + i : 0);
        }
        try {
            RecordStore.deleteRecordStore("Player");
        } catch (Exception none) {
        }
        RecordStore store = RecordStore.openRecordStore("Player", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** Leaves a best time for stage 1, in tenths of a second, as saveHighscores writes it. */
    static void writeBestTime(int tenths) throws Exception {
        byte[] times = new byte[36];
        times[2] = (byte) (tenths >> 8);
        times[3] = (byte) tenths;
        RecordStore hs = RecordStore.openRecordStore("HS", true);
        hs.addRecord(times, 0, times.length);
        hs.closeRecordStore();
    }

    /** Runs the start sequence again, as a restart of the game does, so the stores are read anew. */
    static void restart() {
        set("stateStartMs", Long.valueOf(System.currentTimeMillis()));
        set("state", Byte.valueOf((byte) 1));
        waitForState(MAIN_MENU);
    }

    /** From the main menu through the stage select, the brief and the car setup into a race. */
    static void startRace(int stage) {
        toMainMenu();
        openMenuItem(stage == 0 ? "START" : "CONTINUE");
        waitForState(STAGE_SELECT);
        for (int i = 0; i < 9; i++) {
            press(UP);
        }
        for (int i = 0; i < stage; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitForState(STAGE_BRIEF);
        press(SELECT);
        waitForState(STEERING);
        press(SELECT);
        waitForState(RACING);
    }

    static void waitForGo() {
        waitFor(() -> ((Boolean) get("raceStarted")).booleanValue(), 10000);
    }

    /**
     * Holds accelerate and steers for the next gate, as a player following the compass does, until
     * the check holds.
     */
    static void drive(Check until, long timeoutMs) {
        canvas.keyPressed(UP);
        int steering = 0;
        long end = System.currentTimeMillis() + timeoutMs;
        while (!until.holds()) {
            CarController car = canvas.car;
            int diff = (car.targetHeading - car.heading + 540) % 360 - 180;
            int want = diff > 6 ? RIGHT : diff < -6 ? LEFT : 0;
            if (want != steering) {
                if (steering != 0) {
                    canvas.keyReleased(steering);
                }
                if (want != 0) {
                    canvas.keyPressed(want);
                }
                steering = want;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out at gate " + car.getSegment() + ", state " + state());
            }
            sleep(15);
        }
        if (steering != 0) {
            canvas.keyReleased(steering);
        }
        canvas.keyReleased(UP);
    }

    /** Holds the brake until the car stands still. */
    static void stop() {
        canvas.keyPressed(DOWN);
        waitFor(() -> canvas.car.getSpeed() == 0, 5000);
        canvas.keyReleased(DOWN);
    }

    /**
     * Pauses the race, puts the player's car at the cell (a stage row) aiming at the gate, and
     * resumes it.
     */
    static void placeCar(int x, int stageRow, int gate) {
        press(BACK);
        waitForState(PAUSED);
        CarController car = canvas.car;
        car.reset(x, stageRow, car.maxPowers[0], car.maxPowers[1], car.maxPowers[2], gate);
        choosePause(0);
        waitForState(RACING);
    }

    /** Moves the pause menu's highlight to the option (0 continue, 1 exit) and selects it. */
    static void choosePause(int option) {
        while (((Byte) get("pauseOption")).byteValue() != option) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Backs out of any screen to the main menu. */
    static void toMainMenu() {
        for (int i = 0; i < 5 && state() != MAIN_MENU; i++) {
            if (state() == RACING) {
                waitForGo();
                press(BACK);
            }
            if (state() == PAUSED) {
                choosePause(1);
            } else {
                press(state() == STAGE_RESULT || state() == STAGE_DONE || state() == ERROR ? SELECT : BACK);
            }
        }
        waitForState(MAIN_MENU);
    }

    /** Slides the main menu to the item with this label and selects it. */
    static void openMenuItem(String label) {
        for (int i = 0; i < 6 && !screen().contains(label); i++) {
            press(RIGHT);
            waitFor(() -> ((Byte) get("menuSlideDir")).byteValue() == 0, 2000);
        }
        press(SELECT);
    }

    /** The text that the current screen draws. */
    static String screen() {
        final StringBuffer text = new StringBuffer();
        canvas.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                if (text.indexOf(s + "\n") < 0) {
                    text.append(s).append('\n');
                }
            }

            public void drawImage(Image img, int x, int y, int anchor) {
            }

            public void drawRegion(Image i, int a, int b, int c, int d, int t, int x, int y, int anchor) {
            }

            public void setColor(int rgb) {
            }

            public int getColor() {
                return 0;
            }

            public void setFont(Font font) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void clipRect(int x, int y, int w, int h) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void drawArc(int x, int y, int w, int h, int s, int a) {
            }

            public void drawLine(int a, int b, int c, int d) {
            }
        });
        return text.toString();
    }
}
