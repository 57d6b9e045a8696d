/*
 * Starts and pauses one stage-1 race for the whole class so that its map is loaded, then checks
 * the rules against it. The tests build their own CarController on the canvas and call update tick
 * by tick, so the results do not depend on timing. find locates a suitable map cell, and driveUpTo
 * places a car below it and drives the car straight up onto it. The Trig and wrapText tests need
 * only the running game for its classes and fonts.
 */
package ixdevan;

import static ixdevan.Game.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the race rests on: CarController's terrain, wall, damage and jump rules, Trig, wrapText. */
public class RulesTest {
    static int baseRows;

    @BeforeClass
    public static void pausedRace() {
        start();
        startRace(0);
        waitForGo();
        press(BACK);
        waitForState(PAUSED);
        // reset takes rows counted from baseRows, while getTileFlags and getPosY use whole-map
        // rows; driveUpTo converts between them.
        baseRows = ((Integer) get("baseRows")).intValue();
    }

    /** A map cell with these flags and class and a clear run of open ground or road below it. */
    static int[] find(int flags, int cls, int clearBelow) {
        // Scans 500 rows from baseRows across 30 columns and returns the first cell whose flags
        // and class match. Each of the clearBelow rows beneath it must have flags of at most 1 and
        // class 0, so nothing else acts on the car on its way up. It throws if no cell qualifies.
        for (int y = baseRows; y < baseRows + 500; y++) {
            for (int x = 0; x < 30; x++) {
                boolean clear = canvas.getTileFlags(x, y) == flags && canvas.getTileClass(x, y) == cls;
                for (int i = 1; clear && i <= clearBelow; i++) {
                    clear = canvas.getTileFlags(x, y + i) <= 1 && canvas.getTileClass(x, y + i) == 0;
                }
                if (clear) {
                    return new int[]{x, y};
                }
            }
        }
        throw new AssertionError("no such tile");
    }

    /** A car of the player's kind placed below the cell, accelerating straight up until it stands on it. */
    static CarController driveUpTo(int[] cell, int below, int suspension) {
        CarController car = new CarController(canvas);
        // Powers 100 and 100 plus the given suspension, aiming at gate 1.
        car.reset(cell[0], cell[1] + below - baseRows, 100, 100, suspension, 1);
        car.accelerate();
        // && binds tighter than ||, so tick == 0 forces one update. After that, the loop runs
        // until the car reaches the cell's row, stops, or 1000 ticks pass.
        for (int tick = 0; tick < 1000 && car.getPosY() > cell[1] && car.getSpeed() > 0 || tick == 0; tick++) {
            car.update();
        }
        return car;
    }

    static int total(CarController car) {
        return car.powers[0] + car.powers[1] + car.powers[2];
    }

    @Test
    public void terrainSlowsByItsFlagsAndRoughGroundTakenFastCostsFivePercent() {
        CarController car = driveUpTo(find(4, 0, 20), 20, 100);
        // Reaching rough ground of flags 4 at speed costs 5 of the 300 power.
        assertEquals(295, total(car));
        car.update();
        int top = 6 * car.powers[0];
        // The top speed is 6 times the engine power, cut by half the suspension as a percentage;
        // with 100 and 100 this is 600 - 50 * 600 / 100 = 300.
        assertEquals("flags 4 cut by suspension/2 %", top - (car.powers[2] >> 1) * top / 100, car.getSpeed());
        assertEquals(295, total(car));

        car = driveUpTo(find(2, 0, 10), 10, 50);
        assertTrue(car.getSpeed() > 300);
        car.update();
        // With suspension 50 the cut is (150 - 50) / 2 = 50 percent, so 600 becomes 300; the total
        // stays at 100 + 100 + 50 = 250.
        assertEquals("flags 2 cut by (150 - suspension)/2 %", 300, car.getSpeed());
        assertEquals("no damage on soft ground", 250, total(car));
    }

    @Test
    public void aRockStopsTheCarAndCostsSpeedOverTwentyUnlessReversing() {
        int[] rock = find(5, 2, 30);
        CarController car = driveUpTo(rock, 30, 100);
        // A rock stops the car on the row just below it.
        assertEquals(0, car.getSpeed());
        assertEquals(rock[1] + 1, car.getPosY());
        // The cost is the speed divided by 20: hitting at 600 costs 30, leaving 270.
        assertEquals(300 - 600 / 20, total(car));

        car = new CarController(canvas);
        int[] top = find(5, 2, 0);
        // Climbs to the top rock cell so that the car can be placed just above it.
        while (canvas.getTileFlags(top[0], top[1] - 1) == 5) {
            top[1]--;
        }
        car.reset(top[0], top[1] - 1 - baseRows, 100, 100, 100, 1);
        car.brake();
        // Braking from a standstill reverses the car, which moves down the map into the rock; it
        // must stay on its row and keep all 300.
        for (int tick = 0; tick < 40; tick++) {
            car.update();
        }
        assertTrue(car.isReversing());
        assertEquals(top[1] - 1, car.getPosY());
        assertEquals(300, total(car));
    }

    @Test
    public void climbingRaisedGroundFastCostsFiveAndDrivingDownOffMakesAJump() {
        int[] dune = find(1, 1, 30);
        CarController car = driveUpTo(dune, 30, 100);
        // Climbing raised ground of class 1 at speed costs 5.
        assertEquals(295, total(car));
        int level = 0;
        for (int tick = 0; tick < 40 && !car.inHazard(); tick++) {
            car.update();
            // Keeps the level from the tick that started the hazard, which must be at least 10,
            // while the car is over class 0 ground.
            level = car.getHazardLevel();
        }
        assertTrue(car.inHazard());
        assertTrue(level >= 10);
        assertTrue(canvas.getTileClass(car.getPosX(), car.getPosY()) == 0);
        for (int tick = 0; tick < 40 && car.inHazard(); tick++) {
            car.update();
        }
        // The jump ends by landing, with the hazard level back at 0.
        assertFalse(car.inHazard());
        assertEquals(0, car.getHazardLevel());
    }

    @Test
    public void atan2CoversEveryQuadrantAndAxis() {
        // The first argument is y and the second is x, and the result runs from 0 to 359, one
        // value per quadrant and axis.
        assertEquals(45, Trig.atan2Degrees(1, 1));
        assertEquals(135, Trig.atan2Degrees(1, -1));
        assertEquals(225, Trig.atan2Degrees(-1, -1));
        assertEquals(315, Trig.atan2Degrees(-1, 1));
        assertEquals(0, Trig.atan2Degrees(0, 5));
        assertEquals(90, Trig.atan2Degrees(5, 0));
        assertEquals(180, Trig.atan2Degrees(0, -5));
        assertEquals(270, Trig.atan2Degrees(-5, 0));
        // A point just off the y axis gives 89, not 90.
        assertEquals(89, Trig.atan2Degrees(1000, 1));
        // sine and cosine return values scaled by 1000.
        assertEquals(-500, Trig.cosine(120));
        assertEquals(-500, Trig.sine(210));
        assertEquals(-866, Trig.sine(300));
    }

    @Test
    public void wrapTextBreaksAtSpacesAfterHyphensAndAtNewlines() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The width just fits "road well-" and "sand dune", so "well-kept" breaks after its hyphen
        // and the newline forces a break before "sand".
        int width = Math.max(font.stringWidth("road well-"), font.stringWidth("sand dune")) + 1;
        String[] lines = RaceCanvas.wrapText("road well-kept\nsand dune", font, width);
        assertArrayEquals(new String[]{"road well-", "kept", "sand dune"}, lines);
        // The width fits "a b " by one pixel, so "c" moves to a new line and the trailing space is
        // dropped from "a b".
        lines = RaceCanvas.wrapText("a b c", font, font.stringWidth("a b ") + 1);
        assertArrayEquals(new String[]{"a b", "c"}, lines);
    }
}
