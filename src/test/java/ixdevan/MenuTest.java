/*
 * Every test begins at the main menu: the @Before step starts the game once per JVM and backs out
 * of whatever screen the previous test left. Tests press keys through Game, read the drawn text
 * and private RaceCanvas fields, and check the Player, HS and Options record stores. The game and
 * its in-memory stores are shared by all tests, so the fixed name order matters: the exit test is
 * named z_ so it runs last, after which the midlet is gone.
 */
package ixdevan;

import static ixdevan.Game.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the menus and what they save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Before
    public void atMainMenu() {
        // Returns only once the state has left 0 and 1, that is, once the start sequence has
        // finished.
        start();
        // Uses at most five BACK, SELECT or pause-menu steps, which is enough for any screen an
        // earlier test can leave open.
        toMainMenu();
    }

    @Test
    public void a_startReachesTheMainMenu() {
        assertEquals(MAIN_MENU, state());
        assertTrue(screen().contains("START"));
    }

    @Test
    public void b_menuSlidesBothWaysAndOpensEachItem() {
        // One slide left from START must show EXIT, and one slide right must bring START back.
        press(LEFT);
        waitFor(() -> screen().contains("EXIT"), 2000);
        press(RIGHT);
        waitFor(() -> screen().contains("START"), 2000);
        // Labels and states are paired by index; openMenuItem slides right from wherever the menu
        // stands, up to six times, until the label is drawn.
        String[] labels = {"HIGHSCORES", "OPTIONS", "HELP"};
        byte[] states = {HIGHSCORES, OPTIONS, HELP};
        for (int i = 0; i < labels.length; i++) {
            openMenuItem(labels[i]);
            waitForState(states[i]);
            press(BACK);
            waitForState(MAIN_MENU);
        }
    }

    @Test
    public void c_startClearsSavedProgressAndOffersStageOneOnly() throws Exception {
        // Four stages are left unlocked under the login "old", so offering stage one only can come
        // only from START wiping this progress.
        writePlayer(4, "old");
        openMenuItem("START");
        waitForState(STAGE_SELECT);
        try {
            // With create set to false, opening a store that does not exist throws, so reaching
            // fail means START left the Player store in place.
            RecordStore.openRecordStore("Player", false);
            fail("saved progress is still there");
        } catch (Exception expected) {
        }
        // After one DOWN the list still shows the first route and not the second, so no second
        // stage is selectable.
        press(DOWN);
        String text = screen();
        assertTrue(text, text.contains("Lisboa > Malaga"));
        assertFalse(text, text.contains("Malaga > Quarzazate"));
    }

    @Test
    public void d_savedStateSurvivesARestartAndContinueOffersTheUnlockedStages() throws Exception {
        // Three unlocked stages give saved times 1000 and 1001 for stages 1 and 2; a best time of
        // 100 tenths is 10.0 seconds, shown as "0:10.0".
        writePlayer(3, "ana");
        writeBestTime(100);
        restart();
        // restart sets the state before the menu text is drawn, so this waits for both the state
        // and the CONTINUE label.
        waitForScreen(MAIN_MENU, "CONTINUE");
        press(SELECT);
        waitForState(STAGE_SELECT);
        String text = screen();
        // With three stages unlocked, the third route is listed and the fourth is not.
        assertTrue(text, text.contains("Quarzazate > Zou\u00e9rat"));
        assertFalse(text, text.contains("Zou\u00e9rat > Nouakchott"));
        assertEquals("ana", ((String[]) get("inputValues"))[0]);
        assertEquals(1001, ((int[]) get("stageTimes"))[1]);
        press(BACK);
        waitForState(MAIN_MENU);
        openMenuItem("HIGHSCORES");
        waitForState(HIGHSCORES);
        assertTrue(screen().contains("0:10.0"));
    }

    @Test
    public void e_stageBriefShowsTheTerrainAndBackReturns() {
        openMenuItem("START");
        waitForState(STAGE_SELECT);
        press(SELECT);
        waitForState(STAGE_BRIEF);
        String text = screen();
        assertTrue(text, text.contains("Lisboa > Malaga"));
        // screen() joins drawn strings with newlines, so this checks that the terrain text was
        // wrapped onto two drawn lines.
        assertTrue(text, text.contains("Terrain: Savanah with\ntrack"));
        press(BACK);
        waitForState(STAGE_SELECT);
    }

    @Test
    public void f_highscoresAndHelpScrollWithinTheirBounds() {
        openMenuItem("HIGHSCORES");
        waitForState(HIGHSCORES);
        // Twelve presses go past the last of the nine stages, so scrolling must stop with the last
        // route in view and the first scrolled off.
        for (int i = 0; i < 12; i++) {
            press(DOWN);
        }
        assertTrue(screen().contains("Tambacounda > Dakar"));
        assertFalse(screen().contains("Lisboa > Malaga"));
        for (int i = 0; i < 12; i++) {
            press(UP);
        }
        assertTrue(screen().contains("Lisboa > Malaga"));
        press(BACK);
        waitForState(MAIN_MENU);

        openMenuItem("HELP");
        waitForState(HELP);
        // The help lines are read from the canvas, so the test still holds if the help text
        // changes.
        String[] lines = (String[]) get("textLines");
        assertTrue(screen().contains(lines[0]));
        // Pressing DOWN five more times than there are lines checks that scrolling stops at the
        // last line rather than running past it.
        for (int i = 0; i < lines.length + 5; i++) {
            press(DOWN);
        }
        String text = screen();
        assertTrue(text, text.contains(lines[lines.length - 1]));
        assertFalse(text, text.contains(lines[0]));
    }

    @Test
    public void g_soundOptionTogglesAndIsSavedOnLeaving() throws Exception {
        openMenuItem("OPTIONS");
        waitForState(OPTIONS);
        assertTrue(screen().contains("Sound On"));
        // SELECT toggles the sound option at once; it is written to the store only on BACK.
        press(SELECT);
        assertTrue(screen().contains("Sound Off"));
        press(BACK);
        waitForState(MAIN_MENU);
        RecordStore store = RecordStore.openRecordStore("Options", false);
        // The first value in record 1 of the Options store is the sound flag, now false.
        assertFalse(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readBoolean());
        store.closeRecordStore();
        assertFalse(canvas.isSoundOn());
    }

    @Test
    public void z_exitEndsTheGameThreadAndDestroysTheMidlet() {
        // Exiting destroys the midlet, which clears IxdeVan.instance; nothing can run after this
        // test in the same JVM.
        openMenuItem("EXIT");
        waitFor(() -> IxdeVan.instance == null, 5000);
    }
}
