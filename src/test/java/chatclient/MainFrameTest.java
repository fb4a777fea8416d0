/*
 * Drives the one shared main window against the live ChatServer, with Peers as the other users. It
 * checks sign-in with a taken nick and then a free one, the user list following joins and leaves,
 * public text both ways, disconnection, recovery from broken connections, and the log switch.
 * Replies arrive on other threads, so each step waits on what the window shows or on a message a
 * Peer reads. Every test leaves the window disconnected and on the server's port, because the next
 * test reuses it.
 */
package chatclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chat.ChatProtocol;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MainFrameTest extends ClientTestBase {

    @Test
    public void connectsWithAFreeNickAndIsRefusedATakenOne() throws Exception {
        // bob signs in first, so the server answers ana's request for the same nick with an empty
        // nick, which the window must report as a refusal before re-enabling Conectar.
        peer("bob");
        connectAs("bob");
        waitForText(Main.mainFrame, "Nick repetido, conexion rechazada");
        waitFor(() -> !MainFrame.isConnected() && button(Main.mainFrame, "Conectar").isEnabled());

        connectAs("ana");
        waitForText(Main.mainFrame, "Conectado como ana");
        // Waiting for two entries lets the list fill from the server's replies before its contents
        // are compared.
        waitFor(() -> MainFrame.listModel.size() == 2);
        assertEquals(Arrays.asList("ana", "bob"), Arrays.asList(MainFrame.listModel.toArray()));
    }

    @Test
    public void showsUsersJoiningAndLeaving() throws Exception {
        connectAs("ana");
        waitForText(Main.mainFrame, "Conectado como ana");
        Peer carol = peer("carol");
        waitForText(Main.mainFrame, "carol se ha conectado.");
        waitFor(() -> MainFrame.listModel.contains("carol"));

        // Type 3 makes the server end carol's connection, drop her nick and send type 6 to the
        // rest, which the window must both print and remove from its list.
        carol.send(new ChatProtocol((byte) 3));
        waitForText(Main.mainFrame, "carol se ha desconectado.");
        waitFor(() -> !MainFrame.listModel.contains("carol"));
    }

    @Test
    public void sendsAndReceivesPublicText() throws Exception {
        Peer bob = peer("bob");
        connectAs("ana");
        waitForText(Main.mainFrame, "Conectado como ana");

        type(Main.mainFrame, "hola bob");
        // bob reads the text with the "nick: " prefix the server adds, and ana then sees her own
        // line, because public text goes to every user, the sender included.
        assertEquals("ana: hola bob\n", bob.next(2).getArg0());
        waitForText(Main.mainFrame, "ana: hola bob\n");

        bob.send(new ChatProtocol((byte) 2, "hola ana\n"));
        waitForText(Main.mainFrame, "bob: hola ana\n");
    }

    @Test
    public void disconnectClearsTheWindowAndTellsTheOthers() throws Exception {
        Peer bob = peer("bob");
        connectAs("ana");
        waitForText(Main.mainFrame, "Conectado como ana");
        waitFor(() -> MainFrame.listModel.size() == 2);

        click(button(Main.mainFrame, "Desconectar"), 1);
        assertEquals("ana", bob.next(6).getArg0());
        // These checks don't wait: the click ran through invokeAndWait, so the window's own
        // changes are expected to be done when it returns.
        assertTrue(MainFrame.listModel.isEmpty());
        assertTrue(shown(Main.mainFrame).endsWith("Desconectado\n"));
        assertTrue(button(Main.mainFrame, "Conectar").isEnabled());
        // A click on the disabled button does nothing.
        click(button(Main.mainFrame, "Desconectar"), 1);
        assertTrue(shown(Main.mainFrame).endsWith("Desconectado\n"));
    }

    @Test
    public void failedAndLostConnectionsLeaveTheWindowReadyToConnectAgain() throws Exception {
        // Port 0 gives a free port. The task first closes a socket before any stream header, so
        // the first connect must fail at once. For the second connect it writes a header, and that
        // connection is later closed under the window.
        try (ServerSocket dying = new ServerSocket(0)) {
            setPort(dying.getLocalPort());
            // A server that closes before its stream header, then one that closes once connected.
            FutureTask<Socket> accepted = new FutureTask<>(() -> {
                dying.accept().close();
                Socket second = dying.accept();
                new ObjectOutputStream(second.getOutputStream()).flush();
                return second;
            });
            new Thread(accepted).start();
            connectAs("ana");
            // No wait is needed, because the failed attempt is expected to be over once the click
            // returns.
            assertFalse(MainFrame.isConnected());

            connectAs("ana");
            accepted.get(5, TimeUnit.SECONDS).close();
            waitFor(() -> !MainFrame.isConnected() && button(Main.mainFrame, "Conectar").isEnabled());
        } finally {
            // The port is restored in finally, so later tests reach the server even if this one
            // fails.
            setPort(server.getPort());
        }
        connectAs("ana");
        waitForText(Main.mainFrame, "Conectado como ana");
    }

    @Test
    public void logIsWrittenOnlyWhileSwitchedOn() throws Exception {
        File log = new File("log.txt");
        // The file is relative to the working directory, and deleting it first means exists() can
        // only be true once this test has written it.
        log.delete();
        Peer bob = peer("bob");
        connectAs("ana");
        waitForText(Main.mainFrame, "Conectado como ana");
        JCheckBox box = all(Main.mainFrame, JCheckBox.class).get(0);
        JCheckBoxMenuItem item = (JCheckBoxMenuItem) Main.mainFrame.getJMenuBar().getMenu(0).getItem(0);

        SwingUtilities.invokeAndWait(box::doClick);
        // The checkbox and the menu item must mirror each other, whichever one is clicked.
        assertTrue(item.isSelected());
        bob.send(new ChatProtocol((byte) 2, "uno\n"));
        waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath())).equals("bob: uno\n"));

        // The switch-off click is queued without blocking this thread, and the wait on the menu
        // item tells when it has run.
        SwingUtilities.invokeLater(box::doClick);
        waitFor(() -> !item.isSelected());
        bob.send(new ChatProtocol((byte) 2, "dos\n"));
        // Once the next line shows, "dos" has been dealt with while logging was off.
        bob.send(new ChatProtocol((byte) 2, "tres\n"));
        waitForText(Main.mainFrame, "bob: tres\n");

        SwingUtilities.invokeAndWait(item::doClick);
        assertTrue(box.isSelected());
        bob.send(new ChatProtocol((byte) 2, "cuatro\n"));
        waitFor(() -> new String(Files.readAllBytes(log.toPath())).endsWith("bob: cuatro\n"));
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("dos"));

        // Logging is switched off and the file removed, so the shared window starts the next test
        // without them.
        SwingUtilities.invokeAndWait(box::doClick);
        log.delete();
    }
}
