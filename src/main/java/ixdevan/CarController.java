/*
 * Simulates one car on a tile track, either driven by input or, after enableReplay(), steering
 * itself towards the next track point. The input methods only set driveState and turnState.
 * update() runs once per tick: it turns the heading, derives a top speed from the powers and tile
 * flags, changes speed, and calls tryMove(). tryMove() moves the car, applies tile and rival
 * collisions, and advances the segment counter through updateTrackOffsets(). update() then eases
 * displayHeading towards targetHeading, refills fuel at markers, and, while the car is stopped
 * with launching set, runs a timed routine that moves position between swapSource and swapTarget
 * and refills powers and fuel.
 */
package ixdevan;

public class CarController {
    private static final int CHECKPOINT_LIMIT = 4;
    public static final int NOMINAL_GRIP = 150;
    public static final int MAX_SPEED = 600;
    public static final byte STATE_NONE = 0;
    public static final byte STATE_BRAKE = 2;
    public static final byte STATE_ACCEL = 1;
    public static final int BOOST_STEP = 10;
    private static final byte TURN_RIGHT = 2;
    private static final byte TURN_NONE = 0;
    private static final byte TURN_LEFT = 1;
    private static final byte SKID_LEFT = 1;
    private static final byte SKID_RIGHT = 2;
    private RaceCanvas track;
    private boolean replay;
    /**
     * Heading in whole degrees, wrapped into 0..359 after each turn step.
     */
    public int heading = 0;
    private int segment;
    private int checkpointIndex;
    public boolean launching;
    public int[] powers;
    public int[] maxPowers;
    /**
     * Eased towards targetHeading by 5 degrees per tick; in replay and after the lap it is the
     * heading update() steers towards.
     */
    public int displayHeading = 0;
    /**
     * crossError is the car's signed offset from the line of the current segment, and
     * prevCrossError is its value after the previous move; a sign change between them advances the
     * segment.
     */
    public long prevCrossError;
    public long crossError;
    public long segmentEndY;
    private long trackOffsetY;
    public boolean lapDone;
    /**
     * hazardLevel rises by 2 per move on a tile whose class is above 0. hazardCooldown is set to
     * 10 when the car moves to a lower class with hazardLevel above 0, and it is only cleared once
     * hazardLevel drains back to 0, so it acts as a flag rather than a counter.
     */
    private int hazardLevel;
    private int hazardCooldown;
    private boolean crashed;
    public int targetHeading = 0;
    private int prevSpeed;
    public boolean swapPending;
    private long lastTickMs;
    public int swapTarget;
    public int swapSource;
    /**
     * Moved between swapSource and swapTarget by the stopped routine in update(), one unit per 10
     * ms elapsed.
     */
    public int position;
    public int positionAnchor;
    private boolean reversing;
    public int lastHeading = 0;
    private int speed = 0;
    private int stateTicks;
    private int currentSurface;
    private int currentFlags;
    private int posX;
    private int posY;
    private int turnRamp;
    private byte turnState;
    public boolean active;
    public boolean sharpTurn;
    /**
     * World coordinates at 1024 units per tile; shifting right by 6 gives the drawing and history
     * units, 16 per tile.
     */
    private long worldX;
    private long worldY;
    /**
     * The ten most recent positions in drawing units, newest at index 0; reset() fills them with
     * -1000.
     */
    private int[] xHistory;
    private int[] yHistory;
    private int sequence;
    private byte driveState;
    public boolean swapActive;
    private long swapStartTime;
    private boolean overrideFlag;

    /**
     * Powers start at 100, but worldX and worldY stay at 0 until reset() places the car.
     */
    public CarController(RaceCanvas track) {
        prevSpeed = 0;
        xHistory = new int[10];
        yHistory = new int[10];
        sequence = 0;
        hazardCooldown = 0;
        hazardLevel = 0;
        reversing = false;
        replay = false;
        powers = new int[]{ 100, 100, 100 };
        maxPowers = new int[]{ 100, 100, 100 };
        swapPending = false;
        swapActive = false;
        launching = false;
        sharpTurn = false;
        lapDone = false;
        active = true;
        overrideFlag = false;
        checkpointIndex = 0;
        this.track = track;
    }

    public int getHeading() {
        return heading;
    }

    /**
     * Reports a blocking rival when any rival is within 1200 world units on both axes. The
     * hazardLevel and flags tests don't depend on the rival, so nothing blocks while hazardLevel
     * is above 0 or the flags are 5, and in replay nothing ever does.
     */
    private boolean overlapsOpponent(long x, long y, int flags) {
        if (replay) {
            return false;
        }
        boolean overlaps = false;
        for (int i = 0; i < track.rivals.length; i++) {
            overlaps =
                overlaps
                || (Math.abs(x - track.rivals[i].worldX) < 1200
                    && Math.abs(y - track.rivals[i].worldY) < 1200
                    && hazardLevel == 0 && flags != 5);
        }
        return overlaps;
    }

    public int getSegment() {
        return segment;
    }

    /**
     * Maps the heading to one of 32 sectors of 11.25 degrees, shifted by 5 so each sector
     * straddles its direction: heading 356 becomes 1 and sector 0, and heading 10 becomes 15 and
     * sector 1.
     */
    public int getHeadingSector() {
        int shifted = heading + 5;
        if (shifted >= 360) {
            shifted -= 360;
        }
        return shifted * 32 / 360;
    }

    public int getHazardLevel() {
        return hazardLevel;
    }

    public boolean inHazard() {
        return hazardCooldown > 0;
    }

    /**
     * Returns a point ahead of the car in drawing units. The offset is 3 times the sine of the
     * same mirrored angle tryMove() uses, and both terms are shifted separately, so each truncates
     * on its own.
     */
    public int getDrawX() {
        int angle = 180 - heading;
        if (angle < 0) {
            angle += 360;
        }
        long offsetX = 3L * Trig.sine(angle);
        return (int) ((worldX >> 6) + (offsetX >> 6));
    }

    /**
     * Y counterpart of getDrawX(), using the cosine.
     */
    public int getDrawY() {
        int angle = 180 - heading;
        if (angle < 0) {
            angle += 360;
        }
        long offsetY = 3L * Trig.cosine(angle);
        return (int) ((worldY >> 6) + (offsetY >> 6));
    }

    public int getPrevSpeed() {
        return Math.abs(prevSpeed);
    }

    public boolean isReversing() {
        return reversing;
    }

    public int getXHistory(int index) {
        return xHistory[index];
    }

    public int getYHistory(int index) {
        return yHistory[index];
    }

    /**
     * Pushes the current X onto the history, dropping the oldest of the ten entries, except during
     * a hazard cooldown. The current value is returned either way, so every call also records a
     * sample.
     */
    public int sampleX() {
        if (!inHazard()) {
            for (int idx = xHistory.length - 2; idx >= 0; idx--) {
                xHistory[idx + 1] = xHistory[idx];
            }
            xHistory[0] = (int) (worldX >> 6);
        }
        return (int) (worldX >> 6);
    }

    /**
     * Y counterpart of sampleX(); update() also calls it to anchor position, which records a
     * sample.
     */
    public int sampleY() {
        if (!inHazard()) {
            for (int idx = yHistory.length - 2; idx >= 0; idx--) {
                yHistory[idx + 1] = yHistory[idx];
            }
            yHistory[0] = (int) (worldY >> 6);
        }
        return (int) (worldY >> 6);
    }

    public int getSpeed() {
        return Math.abs(speed);
    }

    public boolean isOverridden() {
        return overrideFlag;
    }

    public int getSurface() {
        return currentSurface;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public long getWorldX() {
        return worldX;
    }

    public long getWorldY() {
        return worldY;
    }

    /**
     * One simulation tick, and the order of its steps matters. The heading turns before the move,
     * tryMove() runs with the already clamped speed, and the autopilot and the stopped routine use
     * the speed after the move.
     */
    public void update() {
        // A replay car is frozen unless setOverride(true) was called.
        if (replay && !overrideFlag) {
            return;
        }
        int oldHeading = heading;
        prevSpeed = speed;
        // lastHeading keeps the heading from before the current turn began; the high-speed
        // midpoint below uses it.
        if (turnState == TURN_NONE) {
            lastHeading = heading;
        }
        // The ramp is raised before it is used, so the step is 2 degrees on the first tick and
        // grows by one every two ticks, up to 6 at ramp 8. Reversing mirrors the steering.
        if (turnState != TURN_NONE && turnRamp < 8) {
            turnRamp++;
        }
        if (turnState == TURN_LEFT) {
            if (reversing) {
                heading += 2 + turnRamp / 2;
            } else {
                heading -= 2 + turnRamp / 2;
            }
        }
        if (turnState == TURN_RIGHT) {
            if (reversing) {
                heading -= 2 + turnRamp / 2;
            } else {
                heading += 2 + turnRamp / 2;
            }
        }
        // Steps are at most 6 degrees, so one correction each way keeps heading in 0..359.
        if (heading >= 360) {
            heading -= 360;
        }
        if (heading < 0) {
            heading += 360;
        }
        // Top speed scales with powers[0]: 600 at 100, 300 at 50. Outside a hazard, currentFlags
        // (the tile flags) then cuts it. Flags 2 or 3 cut it by (150 - powers[2])/2 percent, which
        // is 25% at 100. Flags 4 cut it by powers[2]/2 percent, which is 50% at 100. Flags 5 set
        // it to 0.
        int topSpeed = MAX_SPEED * powers[0] / 100;
        if (!inHazard()) {
            if (currentFlags == 2) {
                topSpeed -= ((NOMINAL_GRIP - powers[2]) >> 1) * topSpeed / 100;
            }
            if (currentFlags == 3) {
                topSpeed -= ((NOMINAL_GRIP - powers[2]) >> 1) * topSpeed / 100;
            }
            if (currentFlags == 4) {
                topSpeed -= (powers[2] >> 1) * topSpeed / 100;
            }
            if (currentFlags == 5) {
                topSpeed = 0;
            }
        }
        // A self-driving car on class-0 ground brakes when its powers sum to less than half their
        // maximum sum. With maxima of 100 each, a sum of 149 triggers it, and launching is set
        // once speed reaches 0, which starts the refill routine below.
        if (replay && !inHazard()
                && currentSurface == 0
                && (powers[0] + powers[1] + powers[2])
                    < ((maxPowers[0] + maxPowers[1] + maxPowers[2]) >> 1)) {
            driveState = STATE_BRAKE;
            if (!launching && speed == 0) {
                launching = true;
            }
        }
        // A player car loses drive when time runs out. It also loses drive when fuel is empty,
        // unless it is braking or the lap is done.
        if (!replay && track.timeUp) {
            driveState = STATE_NONE;
        }
        if (!replay && track.fuel == 0 && !lapDone && driveState != STATE_BRAKE) {
            driveState = STATE_NONE;
        }
        // With no drive because time or fuel ran out, the car coasts down by 4 per tick.
        if (driveState == STATE_NONE && (track.timeUp || track.fuel == 0) && speed > 0) {
            speed -= 4;
        }
        // stateTicks counts ticks in the current drive state up to 5; accelerate() and brake()
        // reset it to 0, so each press ramps up again.
        if (driveState != STATE_NONE && stateTicks < 5) {
            stateTicks++;
        }
        // positive acceleration
        if (driveState == STATE_ACCEL && speed < topSpeed) {
            // The gain per tick is 4*powers[0]/100*stateTicks/2, evaluated in integer order. At
            // power 100, stateTicks 1 to 5 give 2, 4, 6, 8, 10. Below 25 power the first product is
            // 0, so the car cannot accelerate.
            speed = speed + 4 * powers[0] / 100 * stateTicks / 2;
        }
        // braking
        if (driveState == STATE_BRAKE && !inHazard() && !lapDone) {
            // The decrement ramps 4, 8, ... 20 with stateTicks. Speed may go negative here; the
            // clamps below hold it at 0 unless reversing, and with empty fuel it is held at 0 at
            // once.
            speed = speed - 4 * stateTicks;
            if (speed < 0 && track.fuel == 0) {
                speed = 0;
            }
        }

        // The replay cap is applied after acceleration, so it limits the result but not the
        // acceleration test above.
        if (replay) {
            topSpeed /= 3;
        }
        if (speed > topSpeed) {
            speed = topSpeed;
        }
        if (speed < 0 && !reversing) {
            speed = 0;
        }
        // Reverse speed is limited to -100.
        if (speed < -100 && reversing) {
            speed = -100;
        }
        int steerHeading = heading;
        if (!lapDone) {
            // at high speed the car turns only halfway towards the new heading
            if (speed > (powers[1] >> 1)
                    * (MAX_SPEED * maxPowers[0] / 100) / 100) {
                // The threshold is (powers[1]/2)% of full top speed, for example 300 for tires 100
                // and engine 100; above it the move uses the midpoint of lastHeading and heading.
                // The 360 is added when the turn wrapped: turning left from 2 to 356 gives
                // (356+360+2)>>1 = 359.
                if (turnState == TURN_LEFT) {
                    steerHeading =
                        (heading + (heading > lastHeading ? 360 : 0) + lastHeading)
                            >> 1;
                }
                // Right-turn mirror: turning from 358 to 4 gives (4+360+358)>>1 = 361, which is
                // wrapped below to 1.
                if (turnState == TURN_RIGHT) {
                    steerHeading =
                        (heading + (heading < lastHeading ? 360 : 0) + lastHeading)
                            >> 1;
                }
            }
            steerHeading = steerHeading >= 360 ? steerHeading - 360 : steerHeading;
        } else {
            // slow down at finish line
            if (speed > 300) {
                speed = 300;
            }
        }
        // A refused move restores the heading, so steering into a wall doesn't turn the car.
        if (!tryMove(steerHeading)) {
            heading = oldHeading;
        }
        // sharpTurn compares the shortest angular distance to targetHeading against 130: heading
        // 10 and target 200 give 190, which folds to 170, so it is set.
        if (!replay
                && (Math.abs(heading - targetHeading) > 180
                    ? 360 - Math.abs(heading - targetHeading)
                    : Math.abs(heading - targetHeading))
                    > 130) {
            sharpTurn = true;
        } else {
            sharpTurn = false;
        }
        // A self-driving car in STATE_NONE resumes accelerating. A moving, uncrashed player car in
        // STATE_NONE is also put back into acceleration, which resets stateTicks; the checks above
        // that cut drive run again on the next tick.
        if (replay) {
            if (driveState == STATE_NONE) {
                accelerate();
            }
        } else if (speed > 0 && !crashed && driveState == STATE_NONE) {
            accelerate();
        } else {
            if (crashed) {
                speed = 0;
            }
        }
        // displayHeading moves 5 degrees per tick the shorter way round and snaps once within 5:
        // from 350 towards 10 it goes 355, 0, 5, 10.
        if (Math.abs(targetHeading - displayHeading) < 5) {
            displayHeading = targetHeading;
        } else {
            if (targetHeading > displayHeading) {
                if (Math.abs(targetHeading - displayHeading) < 180) {
                    displayHeading += 5;
                } else {
                    displayHeading -= 5;
                }
            } else if (targetHeading < displayHeading) {
                if (Math.abs(targetHeading - displayHeading) < 180) {
                    displayHeading -= 5;
                } else {
                    displayHeading += 5;
                }
            }
        }
        if (displayHeading >= 360) {
            displayHeading -= 360;
        }
        if (displayHeading < 0) {
            displayHeading += 360;
        }
        // In replay or after the lap, turnState is driven from displayHeading. It turns left when
        // heading is larger by less than 180 degrees, and within 10 degrees the heading snaps and
        // steering stops.
        if (replay || lapDone) {
            if (Math.abs(heading - displayHeading) < 10) {
                heading = displayHeading;
                turnState = TURN_NONE;
            } else if (heading > displayHeading) {
                if (Math.abs(heading - displayHeading) < 180) {
                    turnState = TURN_LEFT;
                } else {
                    turnState = TURN_RIGHT;
                }
            } else if (heading < displayHeading) {
                if (Math.abs(heading - displayHeading) < 180) {
                    turnState = TURN_RIGHT;
                } else {
                    turnState = TURN_LEFT;
                }
            }
        }
        // refill fuel when passing a marker
        if (!replay) {
            // Each marker slot names a track point whose columns 4 and 5 are the marker position.
            // Within 1000 world units on both axes, the tank is filled and the slot is set to -1,
            // so each marker refills only once.
            for (int idx = 0; idx < track.markerSlots.length; idx++) {
                if (track.markerSlots[idx] >= 0) {
                    long checkX = track.getTrackPoints()[track.markerSlots[idx]][4];
                    long checkY = track.getTrackPoints()[track.markerSlots[idx]][5];
                    if (Math.abs(worldX - checkX) < 1000
                            && Math.abs(worldY - checkY) < 1000) {
                        track.fuel = RaceCanvas.FUEL_MAX;
                        track.markerSlots[idx] = -1;
                    }
                }
            }
        }
        // while stopped, move the position towards the target and refill powers and fuel
        if (!lapDone && !track.timeUp) {
            // Stopped routine. On the first stopped tick with launching set, position starts at
            // screenEdgeX and heads for worldEdgeX, and positionAnchor comes from sampleY().
            if (speed == 0) {
                if (launching) {
                    if (swapActive) {
                        // Position advances by elapsed milliseconds / 10, so 50 ms moves it 5
                        // units. On passing the target it is clamped. If it is on screen and the
                        // target still equals worldEdgeX, swapPending marks arrival; otherwise the
                        // routine is abandoned.
                        if (position > swapTarget) {
                            if (!swapPending) {
                                position =
                                    (int) (position
                                        - (System.currentTimeMillis() - lastTickMs) / 10);
                                lastTickMs = System.currentTimeMillis();
                                if (position < swapTarget) {
                                    position = swapTarget;
                                    if (track.isOnScreen(position, positionAnchor)
                                        && swapTarget == track.worldEdgeX(this)) {
                                        swapPending = true;
                                        if (replay) {
                                            swapStartTime = System.currentTimeMillis();
                                        }
                                    } else {
                                        swapActive = false;
                                        launching = false;
                                    }
                                    lastTickMs = System.currentTimeMillis();
                                }
                            }
                        } else {
                            // Mirror of the branch above, for a target above position.
                            if (!swapPending) {
                                position =
                                    (int) (position
                                        + (System.currentTimeMillis() - lastTickMs) / 10);
                                lastTickMs = System.currentTimeMillis();
                                if (position > swapTarget) {
                                    position = swapTarget;
                                    if (track.isOnScreen(position, positionAnchor)
                                        && swapTarget == track.worldEdgeX(this)) {
                                        swapPending = true;
                                        if (replay) {
                                            swapStartTime = System.currentTimeMillis();
                                        }
                                    } else {
                                        swapActive = false;
                                        launching = false;
                                    }
                                    lastTickMs = System.currentTimeMillis();
                                }
                            }
                        }
                    } else {
                        lastTickMs = System.currentTimeMillis();
                        swapActive = true;
                        swapSource = track.screenEdgeX(this);
                        position = swapSource;
                        positionAnchor = sampleY();
                        swapTarget = track.worldEdgeX(this);
                    }
                    // Once all powers are at their maxima and, for the player, fuel is full, an
                    // arrival ends by swapping source and target so that position heads back. A
                    // self-driving car then starts accelerating.
                    if (powers[0] >= maxPowers[0]
                            && powers[1] >= maxPowers[1]
                            && powers[2] >= maxPowers[2]
                            && (replay
                                || track.fuel >= RaceCanvas.FUEL_MAX)) {
                        if (swapPending) {
                            swapPending = false;
                            int tmp = swapSource;
                            swapSource = swapTarget;
                            swapTarget = tmp;
                            if (replay) {
                                driveState = STATE_ACCEL;
                            }
                        }
                    } else if (swapPending
                            && lastTickMs + 150
                                < System.currentTimeMillis()) {
                        // While waiting, every 150 ms raises each power below its maximum by 1 and
                        // the player's fuel by 1, so a 30-point deficit takes about 4.5 s.
                        lastTickMs = System.currentTimeMillis();
                        for (int idx = 0; idx < powers.length; idx++) {
                            if (powers[idx] < maxPowers[idx]) {
                                powers[idx]++;
                            }
                        }
                        if (!replay && track.fuel < RaceCanvas.FUEL_MAX) {
                            track.fuel++;
                        }
                    }
                    // A self-driving car leaves after 10 s of waiting, even if it is not fully
                    // refilled.
                    if (replay
                            && swapPending
                            && System.currentTimeMillis() - swapStartTime > 10000) {
                        swapPending = false;
                        int tmp = swapSource;
                        swapSource = swapTarget;
                        swapTarget = tmp;
                        driveState = STATE_ACCEL;
                    }
                } else {
                    // Without launching, a stop ends any running routine.
                    if (swapActive) {
                        swapActive = false;
                    }
                }
            } else {
                // When moving again, an arrival is cut short by swapping so that position heads
                // back. A routine still heading outward, with its source at the current screen
                // edge, is also turned back.
                if (swapPending) {
                    int tmp = swapSource;
                    swapSource = swapTarget;
                    swapTarget = tmp;
                    swapPending = false;
                } else if (swapActive
                        && swapSource == track.screenEdgeX(this)) {
                    int tmp = swapSource;
                    swapSource = swapTarget;
                    swapTarget = tmp;
                }
                // Position keeps moving towards the target while it is on screen; once past it, or
                // when off screen, the routine and launching end.
                if (track.isOnScreen(position, positionAnchor)) {
                    if (position > swapTarget) {
                        position =
                            (int) (position
                                - (System.currentTimeMillis() - lastTickMs) / 10);
                        lastTickMs = System.currentTimeMillis();
                        if (position < swapTarget) {
                            swapActive = false;
                            launching = false;
                            lastTickMs = System.currentTimeMillis();
                        }
                    } else {
                        position =
                            (int) (position
                                + (System.currentTimeMillis() - lastTickMs) / 10);
                        lastTickMs = System.currentTimeMillis();
                        if (position > swapTarget) {
                            swapActive = false;
                            launching = false;
                            lastTickMs = System.currentTimeMillis();
                        }
                    }
                } else {
                    swapActive = false;
                    launching = false;
                }
            }
        }
    }

    /**
     * Places the car at the horizontal centre of the start tile, with Y at the tile's top edge
     * plus track.yOffset: tile X 3 gives worldX (48+8)<<6 = 3584, which is still tile 3. Powers
     * and their maxima are both set from the arguments.
     */
    public void reset(int startTileX, int startTileY, int engine, int tires, int suspension, int segment) {
        powers[0] = engine;
        powers[1] = tires;
        powers[2] = suspension;
        maxPowers[0] = engine;
        maxPowers[1] = tires;
        maxPowers[2] = suspension;
        heading = 0;
        displayHeading = 0;
        targetHeading = 0;
        worldX = ((startTileX << 4) + 8) << 6;
        worldY = ((startTileY << 4) << 6) + track.yOffset;
        posX = (int) (worldX >> 10);
        posY = (int) (worldY >> 10);
        for (int idx = 0; idx < xHistory.length; idx++) {
            xHistory[idx] = -1000;
            yHistory[idx] = -1000;
        }
        speed = 0;
        prevSpeed = 0;
        this.segment = segment;
        // Measuring the start segment and copying crossError to prevCrossError keeps the first
        // move from counting as a crossing.
        updateTrackOffsets();
        prevCrossError = crossError;
        hazardLevel = 0;
        driveState = STATE_NONE;
        turnState = TURN_NONE;
        sharpTurn = false;
        swapPending = false;
        lapDone = false;
        swapActive = false;
        swapPending = false;
        launching = false;
        active = true;
        checkpointIndex = 0;
        crashed = false;
    }

    /**
     * Restarts with the powers restored to their maxima and the segment set to 1.
     */
    public void reset(int startTileX, int startTileY) {
        reset(startTileX, startTileY, maxPowers[0], maxPowers[1], maxPowers[2], 1);
    }

    public void enableReplay() {
        replay = true;
    }

    public void setPrevSpeed(int value) {
        prevSpeed = value;
    }

    public void setOverride(boolean on) {
        overrideFlag = on;
    }

    /**
     * Like the other input methods, this does nothing after the lap. Braking from a standstill
     * turns into reversing, so the next ticks drive speed negative, down to -100.
     */
    public void brake() {
        if (lapDone) {
            return;
        }
        driveState = STATE_BRAKE;
        stateTicks = 0;
        if (speed == 0) {
            reversing = true;
            crashed = false;
        }
    }

    /**
     * Clearing reversing lets the next update() clamp a negative speed to 0 once acceleration has
     * been added.
     */
    public void accelerate() {
        if (lapDone) {
            return;
        }
        driveState = STATE_ACCEL;
        stateTicks = 0;
        reversing = false;
        crashed = false;
    }

    /**
     * Coasting out of reverse stops the car at once; forward speed is kept.
     */
    public void coast() {
        if (lapDone) {
            return;
        }
        driveState = STATE_NONE;
        if (reversing) {
            speed = 0;
        }
    }

    public void centerSteer() {
        if (lapDone) {
            return;
        }
        turnState = TURN_NONE;
    }

    /**
     * Ignored while stopped. lastHeading is saved for the high-speed midpoint in update(), and the
     * turn ramp restarts.
     */
    public void steerLeft() {
        if (lapDone) {
            return;
        }
        if (speed == 0) {
            return;
        }
        lastHeading = heading;
        turnState = TURN_LEFT;
        turnRamp = 0;
    }

    public void steerRight() {
        if (lapDone) {
            return;
        }
        if (speed == 0) {
            return;
        }
        lastHeading = heading;
        turnState = TURN_RIGHT;
        turnRamp = 0;
    }

    /**
     * Measures the car against the current segment row: columns 0..3 are the segment's two end
     * points, and 4..5 are a target point. The offset from the first point is rotated by the
     * segment's angle, so the sign of crossError says which side of the line through the segment
     * the car is on. An index past the end leaves every value unchanged.
     */
    private void updateTrackOffsets() {
        if (track.getTrackPoints() == null) {
            System.gc();
        }
        // After the lap, the segment index walks the shared map's segments instead, starting again
        // from 0.
        long[][] segments =
            lapDone ? track.getBaseSegmentPoints() : track.getTrackPoints();
        if (segment >= segments.length) {
            return;
        }
        long x1 = segments[segment][0];
        long y1 = segments[segment][1];
        long x2 = segments[segment][2];
        long y2 = segments[segment][3];
        segmentEndY = y2;
        crossError = worldX - x1;
        trackOffsetY = worldY - y1;
        long dx = x2 - x1;
        long dy = y2 - y1;

        int angle = Trig.atan2Degrees((int) dy, (int) dx);
        int sinValue = Trig.sine(angle);
        int cosValue = Trig.cosine(angle);
        crossError = (trackOffsetY * cosValue - crossError * sinValue) / 1000;
        int targetDx = (int) (segments[segment][4] - worldX);
        int targetDy = (int) (segments[segment][5] - worldY);
        // targetHeading follows the target point only while it is more than 2500 Manhattan units
        // away for a racing player, or more than 1000 otherwise, so it stops changing once the car
        // nears the point.
        if (Math.abs(targetDx) + Math.abs(targetDy) > (!replay && !lapDone ? 2500 : 1000)) {
            targetHeading = 180 - Trig.atan2Degrees(targetDx, targetDy);
            if (targetHeading < 0) {
                targetHeading += 360;
            }
        }
    }

    /**
     * Tries one step along newHeading and returns false when a tile blocks it. It also handles
     * hazard bookkeeping, damage, rival contact and segment counting, which is why update() calls
     * it once per tick.
     */
    private boolean tryMove(int newHeading) {
        int angle = 180 - newHeading;
        if (angle < 0) {
            angle += 360;
        }
        // The step is speed times the lookup, divided by 1000: with speed 300 and a lookup of 1000
        // the car moves 300 world units, under a third of a tile. A negative speed steps
        // backwards.
        long nextX = worldX + speed * Trig.sine(angle) / 1000;
        long nextY = worldY + speed * Trig.cosine(angle) / 1000;
        int tileX = (int) (nextX >> 10);
        int tileY = (int) (nextY >> 10);
        byte surface = track.getTileClass(tileX, tileY);
        byte tileFlags = track.getTileFlags(tileX, tileY);
        // During a cooldown the level drains by 2 per move; the cooldown ends at level 0 unless
        // the next tile has flags 5.
        if (hazardCooldown > 0) {
            if (hazardLevel > 0) {
                hazardLevel -= 2;
            }
            if (hazardLevel == 0
                    && tileFlags != 5) {
                hazardCooldown = 0;
            }
        }
        // Moving to a lower tile class with a level above 0 starts a cooldown of 10 and lifts the
        // level to at least 12.
        if (hazardCooldown == 0
                && surface < currentSurface
                && hazardLevel > 0) {
            hazardCooldown = MAX_SPEED / 60;
            if (hazardLevel < MAX_SPEED / 50) {
                hazardLevel = MAX_SPEED / 50;
            }
        }
        boolean moved = true;
        boolean opponentHit = overlapsOpponent(nextX, nextY, currentFlags);
        // A move is allowed while the class rises by less than 2 and the tile flags aren't 5.
        if (surface - currentSurface < 2
                && tileFlags != 5) {
            if (!opponentHit) {
                worldX = nextX;
                worldY = nextY;
                posX = tileX;
                posY = tileY;
                // Tiles with flags above 3, or a rise in class, take 5 from a random power when
                // speed exceeds the suspension share of full top speed: maxPowers[0] 100 and
                // powers[2] 100 give 600 - 300 = 300.
                int topSpeed = MAX_SPEED * maxPowers[0] / 100;
                if ((tileFlags > 3
                            || surface - currentSurface > 0)
                        && speed > topSpeed - ((powers[2] >> 1) * topSpeed / 100)) {
                    powers[track.randomInt(3)] -= 5;
                }
                currentSurface = surface;
            } else if (!replay) {
                // When the player hits rivals, each rival at least 30 slower costs a power
                // (difference)/30, and speed drops to that rival's: 400 against 250 costs 5.
                for (int idx = 0; idx < track.rivals.length; idx++) {
                    int excess = (speed - track.rivals[idx].speed) / 30;
                    if (excess > 0) {
                        powers[track.randomInt(3)] -= excess;
                        speed = track.rivals[idx].speed;
                    }
                }
            } else {
                // A self-driving car is compared with track.car instead, and it only takes that
                // car's speed when it is above 50.
                int loss = (speed - track.car.speed) / 30;
                if (loss > 0) {
                    powers[track.randomInt(3)] -= loss;
                    if (track.car.speed > 50) {
                        speed = track.car.speed;
                    }
                }
            }
        } else {
            // A blocked move is a crash. Climbing two or more classes while going forward costs
            // speed/20 from a power (400 gives 20), and speed and hazard state are reset. After
            // the lap, a crash also stops segment tracking by clearing active.
            if (surface - currentSurface >= 2
                    && !reversing) {
                powers[track.randomInt(3)] -= speed / 20;
            }
            speed = 0;
            crashed = true;
            moved = false;
            hazardLevel = 0;
            hazardCooldown = 0;
            if (lapDone) {
                active = false;
            }
        }
        // The class and flags are re-read from the tile actually occupied, which is still the old
        // tile when the move was refused.
        currentSurface = track.getTileClass(posX, posY);
        currentFlags = track.getTileFlags(posX, posY);
        // The level climbs by 2 per move up to currentSurface * 12, for example 24 on class 2.
        if (currentSurface > 0
                && hazardLevel < currentSurface * MAX_SPEED / 50) {
            hazardLevel += 2;
        }
        updateTrackOffsets();
        // A player stopped with empty fuel after the lap finishes the race.
        if (!track.finished && active) {
            if (!replay
                    && lapDone
                    && speed == 0
                    && track.fuel == 0) {
                track.markRaceFinished();
            }
            // A crossing is a change in crossError that lands on 0 or flips sign.
            if (prevCrossError != crossError
                    && (crossError == 0
                        || prevCrossError > 0 && crossError < 0
                            || prevCrossError < 0 && crossError > 0)) {
                segment++;
                // For the player, reaching the segment listed for the current checkpoint moves to
                // the next checkpoint and spawns its rival.
                if (!replay
                        && checkpointIndex < track.stageSegmentEnds.length
                            - 1
                        && track.stageSegmentEnds[checkpointIndex] == segment) {
                    checkpointIndex++;
                    if (checkpointIndex < track.stageSegmentEnds.length) {
                        track.spawnRival(checkpointIndex);
                    }
                }
                if (!lapDone) {
                    // Passing the last track point ends the lap and restarts counting from 0 in
                    // the shared map's segments. After that, the race finishes at their count.
                    if (segment >= track.getTrackLength()) {
                        lapDone = true;
                        segment = 0;
                    }
                } else {
                    if (segment >= track.getBaseSegmentCount() && !replay) {
                        track.markRaceFinished();
                    }
                }
                // Re-measuring against the new segment makes prevCrossError start from that
                // segment, so one crossing advances the count by one.
                updateTrackOffsets();
            }
        }
        prevCrossError = crossError;
        return moved;
    }
}
