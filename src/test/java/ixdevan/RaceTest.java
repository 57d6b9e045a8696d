/*
 * Races start from whatever screen the last test left, because startRace first backs out to the
 * main menu. Keys are held with keyPressed and keyReleased on the canvas, and results are read
 * from RaceCanvas and CarController fields. To reach rare cases quickly, tests set the fuel, the
 * powers, the time budget or the countdown start directly, or use placeCar to pause, move a car
 * and resume. Order matters: h_ saves a result and unlocks stage 2 in the shared stores, and i_
 * writes its own progress before it restarts.
 */
package ixdevan;

import static ixdevan.Game.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Car setup, race, support team, finish, time out, pause and tunes, from the stage select on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @Before
    public void started() {
        start();
    }

    /**
     * Holds the key until the check passes or five seconds elapse, then releases it; the final
     * pause matches press so the game thread sees the release before the next step.
     */
    static void hold(int key, Check until) {
        canvas.keyPressed(key);
        waitFor(until, 5000);
        canvas.keyReleased(key);
        sleep(60);
    }

    @Test
    public void a_setupSharesThreeHundredPercentAndTheCarGetsTheShownValues() {
        toMainMenu();
        openMenuItem("START");
        waitForState(STAGE_SELECT);
        // The first SELECT picks stage 1; the second leaves the brief for the car setup, whose
        // state is STEERING.
        press(SELECT);
        press(SELECT);
        waitForState(STEERING);
        // The array is read only once, so the later asserts on it rely on the setup changing this
        // same array in place.
        int[] values = get("setupValues");
        assertArrayEquals(new int[]{100, 100, 100}, values);
        // Moving steerY to 0 gives the engine 150 and the other two 75 each, keeping the total at
        // 300.
        hold(UP, () -> ((Integer) get("steerY")).intValue() == 0);
        assertTrue(screen(), screen().contains("Engine 150%"));
        assertArrayEquals(new int[]{150, 75, 75}, values);
        // At steerY 866 with steerX 0 the second value gets 150 and the others 75.
        hold(DOWN, () -> ((Integer) get("steerY")).intValue() == 866);
        hold(LEFT, () -> ((Integer) get("steerX")).intValue() == 0);
        assertArrayEquals(new int[]{75, 150, 75}, values);
        // KEY_NUM5 puts all three back to 100.
        press(Canvas.KEY_NUM5);
        assertArrayEquals(new int[]{100, 100, 100}, values);
        // Any point reached toward the right still shares exactly 300, with the third value above
        // the second.
        hold(RIGHT, () -> ((Integer) get("steerX")).intValue() >= 700);
        assertEquals(300, values[0] + values[1] + values[2]);
        assertTrue(values[2] > values[1]);
        // A copy is kept so the comparison uses the values shown at SELECT, which the race must
        // copy into both maxPowers and powers.
        int[] shown = values.clone();
        press(SELECT);
        waitForState(RACING);
        assertArrayEquals(shown, canvas.car.maxPowers);
        assertArrayEquals(shown, canvas.car.powers);
    }

    @Test
    public void b_raceCountsDownThenDrivesBrakesReversesSteersAndToggles() {
        startRace(0);
        waitFor(() -> screen().contains("5"), 3000);
        waitFor(() -> screen().contains("GO!"), 8000);
        // The first rival is taken over only once the countdown ends; the second is not.
        assertFalse(canvas.rivals[0].isOverridden());
        waitForGo();
        assertTrue("first rival", canvas.rivals[0].isOverridden());
        assertFalse(canvas.rivals[1].isOverridden());
        int cameraY = ((Integer) get("cameraY")).intValue();
        // Follows the compass to gate 3, so the car must be fast and the camera must have
        // scrolled.
        drive(() -> canvas.car.getSegment() >= 3, 20000);
        assertTrue("the view scrolls", ((Integer) get("cameraY")).intValue() > cameraY);
        assertTrue(canvas.car.getSpeed() > 300);
        stop();
        assertEquals(0, canvas.car.getSpeed());
        // Still holding the brake at a standstill makes the car reverse, up to speed 100, which
        // the display shows as "R30 Km".
        canvas.keyPressed(DOWN);
        waitFor(() -> canvas.car.getSpeed() == 100, 3000);
        assertTrue(canvas.car.isReversing());
        assertTrue(screen().contains("R30 Km"));
        canvas.keyReleased(DOWN);
        sleep(60);
        // Releasing the brake while reversing brings the car straight back to a standstill.
        assertEquals(0, canvas.car.getSpeed());
        hold(UP, () -> canvas.car.getSpeed() > 0);
        int heading = canvas.car.heading;
        hold(LEFT, () -> canvas.car.heading != heading);
        // Steering left must lower the heading modulo 360; for example, from 10 to 355 gives (10 -
        // 355 + 360) % 360 = 15, which is below 180.
        assertTrue((heading - canvas.car.heading + 360) % 360 < 180);
        boolean minimap = ((Boolean) get("showMinimap")).booleanValue();
        // KEY_NUM1 toggles the minimap and KEY_NUM3 toggles the compass.
        press(Canvas.KEY_NUM1);
        assertEquals(!minimap, ((Boolean) get("showMinimap")).booleanValue());
        boolean compass = ((Boolean) get("showCompass")).booleanValue();
        press(Canvas.KEY_NUM3);
        assertEquals(!compass, ((Boolean) get("showCompass")).booleanValue());
    }

    @Test
    public void c_drivingAgainstTheTrackShowsWrongWay() {
        startRace(0);
        waitForGo();
        drive(() -> canvas.car.getSegment() >= 2, 20000);
        canvas.keyPressed(UP);
        // Accelerating while holding right past gate 2 turns the car until sharpTurn is set, after
        // which the wrong-way warning must appear.
        hold(RIGHT, () -> canvas.car.sharpTurn);
        waitFor(() -> screen().contains("WRONG WAY !!!"), 2000);
        canvas.keyReleased(UP);
    }

    @Test
    public void d_fuelIsUsedWhileMovingAndAMarkerRefillsIt() {
        startRace(0);
        waitForGo();
        // A race starts with 50 units of fuel, and any movement uses some.
        assertEquals(50, canvas.fuel);
        drive(() -> canvas.fuel < 48, 10000);
        stop();
        // Lowering the fuel to 20 makes the refill to 50 visible.
        canvas.fuel = 20;
        int marker = canvas.markerSlots[0];
        long[] point = canvas.getTrackPoints()[marker];
        // The car is placed three stage rows below the first marker's track point, with point[4]
        // and point[5] shifted right by 10 to the scale placeCar takes, so accelerating carries it
        // onto the marker.
        placeCar((int) (point[4] >> 10), (int) ((point[5] - canvas.yOffset) >> 10) + 3, marker);
        // A marker that is picked up sets its slot to -1.
        hold(UP, () -> canvas.markerSlots[0] == -1);
        assertEquals(50, canvas.fuel);
    }

    @Test
    public void e_aDamagedCarIsWarnedAndTheSupportTeamDrivesInRepairsRefuelsAndLeavesAsARivalsDoes() {
        startRace(0);
        waitForGo();
        CarController car = canvas.car;
        // Taking 60, 60 and 40 leaves 140 of 300 in total, which must bring up the damage warning.
        car.powers[0] -= 60;
        car.powers[1] -= 60;
        car.powers[2] -= 40;
        canvas.fuel = 45;
        waitFor(() -> screen().contains("CAR DAMAGED!!!"), 2000);
        // KEY_NUM5 calls the support team: swapActive goes up first, then swapPending is set and
        // cleared while the car is repaired and refuelled from 45 to 50.
        press(Canvas.KEY_NUM5);
        waitFor(() -> car.swapActive, 2000);
        waitFor(() -> car.swapPending, 5000);
        waitFor(() -> !car.swapPending, 15000);
        assertArrayEquals(car.maxPowers, car.powers);
        assertEquals(50, canvas.fuel);
        waitFor(() -> !car.swapActive && !car.launching, 5000);

        // A worn rival brakes, its own team drives in and repairs it, and it drives on.
        press(BACK);
        waitForState(PAUSED);
        CarController rival = canvas.rivals[0];
        // The rival is reset near the bottom of the map, at column 19, aiming at gate 1 with
        // powers of 50, then worn down to 20 so that its own team comes in.
        rival.reset(19, ((Integer) get("mapRows")).intValue() - 5, 50, 50, 50, 1);
        rival.powers[0] = rival.powers[1] = rival.powers[2] = 20;
        choosePause(0);
        waitFor(() -> rival.swapPending, 5000);
        // Moving again after the repair shows that its powers were restored to maxPowers.
        waitFor(() -> rival.getSpeed() > 0, 15000);
        assertArrayEquals(rival.maxPowers, rival.powers);
    }

    @Test
    public void ea_aCountdownHeldUpPastItsLastSecondStillStartsTheRace() {
        startRace(0);
        // A value of 0 or more means the countdown is running.
        waitFor(() -> ((Integer) get("countdownSeconds")).intValue() >= 0, 3000);
        set("countdownStartMs", Long.valueOf(System.currentTimeMillis() - 7000));
        // Moving the countdown start 7 seconds back skips past its last second, and the race must
        // still start.
        waitForGo();
    }

    @Test
    public void f_pauseIsNotCountedAndExitLeavesTheRace() {
        startRace(0);
        waitForGo();
        sleep(500);
        press(BACK);
        waitForState(PAUSED);
        int left = ((Integer) get("timeLeftMs")).intValue();
        assertTrue(screen().contains("Continue Game"));
        // Two seconds paused must cost less than one second of the remaining time, which is what
        // the check on left minus after enforces.
        sleep(2000);
        choosePause(0);
        waitForState(RACING);
        sleep(100);
        int after = ((Integer) get("timeLeftMs")).intValue();
        assertTrue(left + " then " + after, left - after < 1000);
        press(BACK);
        waitForState(PAUSED);
        assertTrue(screen().contains("Exit to Menu"));
        choosePause(1);
        waitForState(MAIN_MENU);
    }

    @Test
    public void g_whenTheClockRunsOutTimeOutThenTheMainMenu() {
        startRace(0);
        waitForGo();
        set("timeBudgetMs", Integer.valueOf(1000));
        // With a budget of one second the clock runs out almost at once; the time-out screen then
        // returns to the main menu by itself.
        waitFor(() -> canvas.timeUp, 3000);
        waitFor(() -> screen().contains("TIME OUT!!!"), 2000);
        waitForState(MAIN_MENU);
    }

    @Test
    public void h_aStageDrivenToItsEndShowsTheResultSavesAndUnlocks() throws Exception {
        startRace(0);
        waitForGo();
        drive(() -> canvas.checkpoint1Reached, 60000);
        // Checkpoint 1 raises the budget to 180000 ms; finishing the lap raises it by 45000 more,
        // to 225000.
        assertEquals(180000, ((Integer) get("timeBudgetMs")).intValue());
        waitFor(() -> screen().contains("+90 SECONDS"), 2000);
        drive(() -> canvas.car.lapDone, 60000);
        assertEquals(225000, ((Integer) get("timeBudgetMs")).intValue());
        // At the finish every rival is taken over.
        for (int i = 0; i < canvas.rivals.length; i++) {
            assertTrue("rival " + i, canvas.rivals[i].isOverridden());
        }
        waitFor(() -> screen().contains("FINISH !!!"), 2000);
        waitForScreen(STAGE_RESULT, "Race Position: ");
        String text = screen();
        assertTrue(text, text.contains("Stage Time: "));
        assertTrue(text, text.contains("Stage Position: 1"));
        assertTrue(text, text.contains("Race Position: 1"));
        int time = ((int[]) get("stageTimes"))[0];
        // The time is in tenths of a second; for example 1234 tenths gives 1234 % 600 / 10 = 3
        // seconds and 1234 % 10 = 4, drawn as ":03.4".
        assertTrue(text, time > 0 && text.contains(":" + (time % 600 / 10 < 10 ? "0" : "") + time % 600 / 10 + "." + time % 10));
        RecordStore hs = RecordStore.openRecordStore("HS", false);
        // Record 1 of HS starts with the best time for stage 1, and record 1 of Player starts with
        // the count of unlocked stages, now 2.
        assertEquals(time, new DataInputStream(new ByteArrayInputStream(hs.getRecord(1))).readInt());
        hs.closeRecordStore();
        RecordStore player = RecordStore.openRecordStore("Player", false);
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(player.getRecord(1))).readInt());
        player.closeRecordStore();
        press(SELECT);
        waitForState(STAGE_SELECT);
        assertTrue(screen().contains("Malaga > Quarzazate"));
        press(BACK);
        waitForState(MAIN_MENU);
        assertTrue(screen().contains("CONTINUE"));
    }

    @Test
    public void i_afterTheNinthStageTheTrophyShows() throws Exception {
        writePlayer(9, "ana");
        restart();
        startRace(8);
        waitForGo();
        // Nine unlocked stages allow stage index 8; the car is placed at the last gate so that a
        // short run finishes the final stage.
        placeCar(16, 4, canvas.getTrackLength() - 1);
        canvas.keyPressed(UP);
        waitForScreen(STAGE_RESULT, "Tambacounda");
        canvas.keyReleased(UP);
        press(SELECT);
        waitForState(STAGE_DONE);
    }

    /**
     * This machine has no audio device, so every tune the game starts ends in MicroEmulator's MIDI
     * error, printed from SoundPlayer's thread: counting those counts the tunes started.
     */
    static int tunesStarted(ByteArrayOutputStream err) {
        sleep(500);
        String text = err.toString();
        int count = 0;
        // Each search restarts one character past the last match, so every occurrence is counted
        // once.
        for (int i = text.indexOf("SoundPlayer$1.run"); i >= 0; i = text.indexOf("SoundPlayer$1.run", i + 1)) {
            count++;
        }
        return count;
    }

    @Test
    public void j_theStartTunePlaysOnceAtTheCountdownTheEndTuneAtTheFinishAndNoneWhenSoundIsOff() {
        PrintStream console = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The autoflush stream captures the sound thread's output, and the finally block restores
        // the console for later tests.
        System.setErr(new PrintStream(err, true));
        try {
            startRace(0);
            waitForGo();
            assertEquals(1, tunesStarted(err));
            placeCar(16, 4, canvas.getTrackLength() - 1);
            canvas.keyPressed(UP);
            waitForState(STAGE_RESULT);
            canvas.keyReleased(UP);
            assertEquals(2, tunesStarted(err));

            toMainMenu();
            openMenuItem("OPTIONS");
            waitForState(OPTIONS);
            press(SELECT);
            assertFalse(canvas.isSoundOn());
            startRace(0);
            waitForGo();
            // With sound off, a new countdown adds no tune to the two already counted.
            assertEquals(2, tunesStarted(err));
        } finally {
            System.setErr(console);
        }
    }
}
