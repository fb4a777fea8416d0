package chatclient;

import static org.junit.Assert.assertTrue;

import chat.ChatProtocol;
import chatserver.ChatServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * One server stand-in and one main window, started as Main starts it, for every test of the run:
 * MainFrame keeps its state in static fields. Other users are plain protocol clients (Peer).
 */
public abstract class ClientTestBase {
    static ChatServer server;
    private final List<Peer> peers = new ArrayList<>();

    @BeforeClass
    public static void startOnce() throws Exception {
        if (server == null) {
            server = new ChatServer(0);
            server.start();
            Main.main(new String[0]);
            setPort(server.getPort());
        }
    }

    /** The port field of the main window, where new connections go, the private ones too. */
    static void setPort(int port) throws Exception {
        SwingUtilities.invokeAndWait(() -> all(Main.mainFrame, JTextField.class).get(1).setText("" + port));
    }

    @Before
    public void clearConversation() throws Exception {
        SwingUtilities.invokeAndWait(() -> conversation(Main.mainFrame).setText(""));
    }

    @After
    public void leaveAll() throws Exception {
        for (Window w : Window.getWindows()) {
            if (w instanceof PrivateFrame && w.isDisplayable()) {
                SwingUtilities.invokeAndWait(((PrivateFrame) w)::close);
            }
        }
        if (MainFrame.isConnected()) {
            SwingUtilities.invokeAndWait(MainFrame::disconnect);
        }
        for (Peer peer : peers) {
            peer.socket.close();
        }
        // The next test may take the same nicks: wait until the server has let everybody go.
        Peer probe = new Peer(null);
        waitFor(() -> probe.online().isEmpty());
        probe.socket.close();
    }

    /** Connects the main window as a user would: the nick in its field, then Conectar. */
    static void connectAs(String nick) throws Exception {
        SwingUtilities.invokeAndWait(() -> all(Main.mainFrame, JTextField.class).get(2).setText(nick));
        click(button(Main.mainFrame, "Conectar"), 1);
    }

    Peer peer(String nick) throws Exception {
        Peer peer = new Peer(nick);
        peers.add(peer);
        return peer;
    }

    static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    static JButton button(Container container, String text) {
        return all(container, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
    }

    /** The conversation area is the text area that is not editable, the other one is for sending. */
    static JTextArea conversation(Container container) {
        return all(container, JTextArea.class).stream().filter(t -> !t.isEditable()).findFirst().get();
    }

    static JTextArea input(Container container) {
        return all(container, JTextArea.class).stream().filter(JTextArea::isEditable).findFirst().get();
    }

    static void click(Component c, int count) throws Exception {
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 5, 5, count, false)));
    }

    /** Types the text into the send area and presses Enter. */
    static void type(Container container, String text) throws Exception {
        JTextArea input = input(container);
        SwingUtilities.invokeAndWait(() -> {
            input.setText(text);
            input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_ENTER, '\n'));
        });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitForText(Container container, String text) throws Exception {
        waitFor(() -> shown(container).contains(text));
    }

    /** The conversation's text, read under its document's lock: the readers append off the event thread. */
    static String shown(Container container) {
        JTextArea area = conversation(container);
        String[] text = new String[1];
        area.getDocument().render(() -> text[0] = area.getText());
        return text[0];
    }

    /** Another user: a plain protocol client on its own connection to the server stand-in. */
    static class Peer {
        final Socket socket;
        private final ObjectOutputStream oos;
        private final ObjectInputStream ois;

        /** Connects and, with a nick, signs in under it. */
        Peer(String nick) throws Exception {
            socket = new Socket("localhost", server.getPort());
            socket.setSoTimeout(5000);
            oos = new ObjectOutputStream(socket.getOutputStream());
            oos.flush();
            ois = new ObjectInputStream(socket.getInputStream());
            if (nick != null) {
                send(new ChatProtocol((byte) 0, nick));
                next(0);
            }
        }

        void send(ChatProtocol message) throws IOException {
            oos.writeObject(message);
            oos.flush();
        }

        /** The next message of that type; the others before it are skipped. */
        ChatProtocol next(int tipo) throws Exception {
            ChatProtocol message;
            do {
                message = (ChatProtocol) ois.readObject();
            } while (message.getTipo() != tipo);
            return message;
        }

        List<String> online() throws Exception {
            send(new ChatProtocol((byte) 4));
            return next(4).getVect();
        }
    }
}
