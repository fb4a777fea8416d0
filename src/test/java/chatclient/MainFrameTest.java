package chatclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chat.ChatProtocol;

import java.util.Arrays;

import org.junit.Test;

public class MainFrameTest extends ClientTestBase {

    @Test
    public void connectsWithAFreeNickAndIsRefusedATakenOne() throws Exception {
        peer("bob");
        connectAs("bob");
        waitForText(Main.mainFrame, "Nick repetido, conexion rechazada");
        waitFor(() -> !MainFrame.isConnected() && button(Main.mainFrame, "Conectar").isEnabled());

        connectAs("ana");
        waitForText(Main.mainFrame, "Conectado como ana");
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
        assertTrue(MainFrame.listModel.isEmpty());
        assertTrue(conversation(Main.mainFrame).getText().endsWith("Desconectado\n"));
        assertTrue(button(Main.mainFrame, "Conectar").isEnabled());
    }
}
