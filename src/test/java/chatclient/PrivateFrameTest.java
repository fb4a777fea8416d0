/*
 * Exercises the private windows opened from the shared main window. A Peer's main connection plays
 * the friend who receives a request of type 1. A second Peer, with no nick, plays the friend's own
 * private window: it answers with 7, and it can also ask ana directly with 1. The tests check that
 * each pair's text stays in its own window, that a refused connection shows its exception and can
 * be closed, that a decline of type 9 closes the window, and that a request ana accepts in a
 * dialog opens one.
 */
package chatclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import chat.ChatProtocol;

import java.awt.Window;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PrivateFrameTest extends ClientTestBase {

    /** Double-clicks the user in the main window's list and waits for the private window. */
    private static PrivateFrame openWith(String friend) throws Exception {
        // The friend must be in the list before its index is selected; the double click, a count
        // of 2, is what opens the window.
        waitFor(() -> MainFrame.listModel.contains(friend));
        JList<?> list = all(Main.mainFrame, JList.class).get(0);
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(MainFrame.listModel.indexOf(friend)));
        click(list, 2);
        return frameWith(friend);
    }

    private static PrivateFrame frameWith(String friend) throws Exception {
        // A one-element array lets the lambda hand the window out. Matching by title among showing
        // windows passes over any closed window from an earlier test.
        PrivateFrame[] found = new PrivateFrame[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof PrivateFrame && w.isShowing()
                        && ((PrivateFrame) w).getTitle().equals("Conversacion privada con " + friend)) {
                    found[0] = (PrivateFrame) w;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The friend's side: answers the request that reached its main connection with its own window. */
    private Peer accept(Peer friend, String nick) throws Exception {
        // The request reaches the friend's main connection with the asker as arg0. The nickless
        // Peer then sends 7 (friend, asker), which the server pairs with ana's window waiting
        // under pair(asker, friend).
        String asker = friend.next(1).getArg0();
        Peer window = peer(null);
        window.send(new ChatProtocol((byte) 7, nick, asker));
        return window;
    }

    @Test
    public void askedAndAcceptedChatsStayInTheirOwnWindows() throws Exception {
        Peer bob = peer("bob");
        Peer carol = peer("carol");
        connectAs("ana");
        PrivateFrame withBob = openWith("bob");
        Peer bobWindow = accept(bob, "bob");
        // Two windows are open at once, each over its own connection, so lines must be routed
        // through the server's partner links rather than by nick.
        PrivateFrame withCarol = openWith("carol");
        Peer carolWindow = accept(carol, "carol");

        bobWindow.send(new ChatProtocol((byte) 2, "hola ana\n"));
        // Its own text coming back tells that the server has joined the pair.
        assertEquals("bob: hola ana\n", bobWindow.next(2).getArg0());
        waitForText(withBob, "bob: hola ana\n");
        type(withBob, "hola bob");
        assertEquals("ana: hola bob\n", bobWindow.next(2).getArg0());
        waitForText(withBob, "ana: hola bob\n");

        carolWindow.send(new ChatProtocol((byte) 2, "solo para ana\n"));
        waitForText(withCarol, "carol: solo para ana\n");
        // Neither window may show the other pair's lines.
        assertFalse(shown(withBob).contains("carol"));
        assertFalse(shown(withCarol).contains("bob"));
    }

    @Test
    public void chatThatCannotConnectShowsWhyAndCloses() throws Exception {
        peer("bob");
        connectAs("ana");
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket closes as this try ends, leaving a port where nothing listens, so the
            // private window's connection is refused.
            setPort(closed.getLocalPort());
        }
        try {
            PrivateFrame withBob = openWith("bob");
            waitForText(withBob, "java.net.ConnectException");
            // Enviar on a window that has no connection must not throw, and close must still
            // dispose of the window.
            click(button(withBob, "Enviar"), 1);
            SwingUtilities.invokeAndWait(withBob::close);
            assertFalse(withBob.isDisplayable());
        } finally {
            setPort(server.getPort());
        }
    }

    @Test
    public void declinedRequestClosesTheWindow() throws Exception {
        Peer bob = peer("bob");
        connectAs("ana");
        PrivateFrame withBob = openWith("bob");
        assertEquals("ana", bob.next(1).getArg0());

        // bob declines on his main connection with 9 (friend, asker). The server finds ana's
        // waiting window under pair(ana, bob) and forwards the 9, which must close that window.
        bob.send(new ChatProtocol((byte) 9, "bob", "ana"));
        waitFor(() -> !withBob.isDisplayable());
    }

    @Test
    public void requestFromAnotherUserIsAcceptedFromTheDialog() throws Exception {
        peer("bob");
        connectAs("ana");
        waitForText(Main.mainFrame, "Conectado como ana");
        Peer bobWindow = peer(null);
        // Type 1 (bob, ana) reaches ana's main connection as if bob's window had asked, and her
        // client is expected to put up a yes/no question.
        bobWindow.send(new ChatProtocol((byte) 1, "bob", "ana"));

        // Answer once Lector waits in the dialog's modal loop, as a user would: a modal dialog hidden
        // before its loop starts never lets its thread go, and by then the event that resets the
        // pane's answer when it is shown is queued ahead of ours.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() instanceof Lector
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport"))));
        // The request question is the only dialog showing at this point.
        Window dialog = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                .findFirst().get();
        JOptionPane question = all((JDialog) dialog, JOptionPane.class).get(0);
        assertEquals("¿Aceptas la peticion de bob ?", question.getMessage());
        // Setting the value answers the pane as a Yes click would. ana's client is then expected
        // to open its own window and accept over a new connection, after which text flows both
        // ways.
        SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.YES_OPTION));

        PrivateFrame withBob = frameWith("bob");
        type(withBob, "hola bob");
        assertEquals("ana: hola bob\n", bobWindow.next(2).getArg0());
        bobWindow.send(new ChatProtocol((byte) 2, "hola ana\n"));
        waitForText(withBob, "bob: hola ana\n");
    }
}
