package ixdevan;

import static org.junit.Assert.*;

import org.junit.Test;

/** The nine stage maps: each loads, and a car of the game's own drives it from start to finish. */
public class StageMapsTest {
    @Test
    public void everyStageLoadsAndASelfSteeringCarPassesEveryGate() {
        RaceCanvas canvas = Game.start();
        for (int stage = 0; stage < StageDataSet.stages.length; stage++) {
            assertTrue("stage " + (stage + 1), canvas.loadStage(stage));
            int mapRows = 100 * canvas.getStageTileIds().length;
            CarController car = new CarController(canvas);
            car.enableReplay();
            car.setOverride(true);
            car.reset(17, mapRows - 1, 100, 100, 100, 1);
            for (int tick = 0; tick < 20000 && !(car.lapDone && car.getSegment() >= canvas.getBaseSegmentCount()); tick++) {
                car.update();
                assertTrue("stage " + (stage + 1) + " stopped at gate " + car.getSegment(), car.active);
            }
            // The lap ends only once every gate of the stage is passed in order; then the two gates to the finish.
            assertTrue("stage " + (stage + 1) + " at gate " + car.getSegment(), car.lapDone);
            assertTrue("stage " + (stage + 1) + " finish", car.getSegment() >= canvas.getBaseSegmentCount());
        }
    }
}
