/*
 * Puts a best time for stage 1 into HS and restarts so the game reads it before any upload. Both
 * tests set the http.proxyHost and http.proxyPort properties to a local port, so the upload goes
 * to whatever listens there. One test starts stubs/ScoreServer.java on that port as a separate
 * Java process and checks the answer and the saved login. The other uses a port where nothing
 * listens and expects the connection error.
 */
package ixdevan;

import static ixdevan.Game.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The best times uploaded to the score server stand-in in stubs/, and the error without one. */
public class UploadTest {
    static Process server;

    /**
     * Port 0 lets the system choose a free port; the socket is closed on return, so the port can
     * be reused.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void useProxyPort(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @BeforeClass
    public static void startGameWithABestTime() throws Exception {
        start();
        // 213 tenths is 0:21.3, the best time the server's answer must repeat.
        writeBestTime(213);
        restart();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server process even when a test has failed.
        if (server != null) {
            server.destroy();
        }
    }

    /** From the main menu to the login screen, through the highscores and the upload prompt. */
    static void toLoginScreen() {
        toMainMenu();
        openMenuItem("HIGHSCORES");
        waitForState(HIGHSCORES);
        press(SELECT);
        waitForState(UPLOAD_PROMPT);
        assertTrue(screen(), screen().contains("your score?"));
        press(SELECT);
        waitForState(NAME_ENTRY);
    }

    @Test
    public void theServersAnswerShowsAndSelectReturnsToHighscores() throws Exception {
        int port = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs the single source file directly, and its output goes to
        // target/score-server.log.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/score-server.log")).start();
        // Polls until a connection is accepted, for up to 30 seconds, because the server needs
        // time to compile and start.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception notYet) {
                return false;
            }
        }, 30000);
        useProxyPort(port);
        toLoginScreen();
        // Multi-tap entry: 2, then 6 twice, then 2 spell ANA in the login field; DOWN then moves
        // to the password field.
        for (int key : new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM2}) {
            press(key);
        }
        press(DOWN);
        press(Canvas.KEY_NUM4);
        // The pause lets the second 4 start a new letter instead of cycling the first; after LEFT
        // and three 6 presses the field must read GO.
        sleep(800);
        press(Canvas.KEY_NUM4);
        press(LEFT);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM6);
        String typed = screen();
        assertTrue(typed, typed.contains("Login: ANA"));
        assertTrue(typed, typed.contains("Password: GO"));
        press(SELECT);
        // The server's answer is shown on the ERROR screen; newlines are replaced because the
        // answer is wrapped across drawn lines.
        waitForScreen(ERROR, "ANA:");
        String text = screen();
        assertTrue(text, text.replace('\n', ' ').contains("ANA: 1 times received, 1 new best. Best: stage 1 in 0:21.3"));
        RecordStore player = RecordStore.openRecordStore("Player", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(player.getRecord(1)));
        in.readInt();
        // A successful upload saves the login and password as typed, after the unlocked count.
        assertEquals("ANA", in.readUTF());
        assertEquals("GO", in.readUTF());
        player.closeRecordStore();
        press(SELECT);
        waitForState(HIGHSCORES);
    }

    @Test
    public void withNoServerTheErrorShows() throws Exception {
        // Nothing listens on a freshly freed port, so the upload must fail with the connection
        // error and no server answer.
        useProxyPort(freePort());
        toLoginScreen();
        press(SELECT);
        waitForScreen(ERROR, "Connection error");
        String text = screen();
        assertFalse(text, text.contains("received"));
    }
}
