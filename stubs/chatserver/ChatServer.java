/*
 * Stand-in for the chat server that the client talks to, which is another program that cannot be
 * had here. Written from the client's calls (MainFrame, Lector, PrivateFrame, PrivateLector): it
 * keeps the nicks online, relays public text and pairs the private windows, each over its own
 * connection. Port from the first argument, 6000 by default.
 */
package chatserver;

import chat.ChatProtocol;
import chat.InappropriateMethodException;
import chat.InvalidMessageException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class ChatServer extends Thread {
    private final ServerSocket serverSocket;
    // Conexion principal de cada nick en linea.
    private final Map<String, Conexion> users = new LinkedHashMap<>();
    // Ventanas privadas que esperan la respuesta del amigo, por pair(quien pide, amigo).
    private final Map<String, Conexion> waiting = new HashMap<>();

    public ChatServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 6000);
        System.out.println("Servidor de chat en el puerto " + server.getPort());
        server.run();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                new Conexion(serverSocket.accept()).start();
            }
        } catch (IOException e) {
            // El socket del servidor se ha cerrado.
        }
    }

    private static String pair(String asker, String friend) {
        return asker + "\n" + friend;
    }

    /** Una conexion: la principal de un cliente o la de una de sus ventanas privadas. */
    private class Conexion extends Thread {
        private final Socket socket;
        private ObjectOutputStream oos;
        // En la principal, el nick una vez aceptado; en una privada, el nick de su ventana.
        private String nick = null;
        // Solo en una privada: el otro usuario de la conversacion.
        private String friend = null;
        // La otra ventana de una privada ya aceptada.
        private Conexion partner = null;

        Conexion(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        public void run() {
            try {
                // El cliente espera nuestra cabecera antes de mandar la suya.
                oos = new ObjectOutputStream(socket.getOutputStream());
                oos.flush();
                ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
                while (handle((ChatProtocol) ois.readObject())) {
                }
            } catch (IOException | ClassNotFoundException | InappropriateMethodException
                    | InvalidMessageException e) {
                // La conexion se ha caido o ha mandado algo que no se entiende.
            }
            synchronized (ChatServer.this) {
                try {
                    leave();
                } catch (InvalidMessageException e) {
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        /** Atiende un mensaje; false cuando la conexion se despide con 3. */
        private boolean handle(ChatProtocol m) throws InappropriateMethodException, InvalidMessageException {
            synchronized (ChatServer.this) {
                switch (m.getTipo()) {
                    case 0:
                        if (users.containsKey(m.getArg0())) {
                            send(new ChatProtocol((byte) 0, ""));
                        } else {
                            nick = m.getArg0();
                            toOthers((byte) 5);
                            users.put(nick, this);
                            send(new ChatProtocol((byte) 0, nick));
                        }
                        return true;
                    case 1: // (quien pide, amigo) desde la ventana que pide el privado
                        nick = m.getArg0();
                        friend = m.getArg1();
                        Conexion other = users.get(friend);
                        if (other == null) {
                            send(new ChatProtocol((byte) 9, friend, nick));
                        } else {
                            waiting.put(pair(nick, friend), this);
                            other.send(new ChatProtocol((byte) 1, nick, friend));
                        }
                        return true;
                    case 7: // (amigo, quien pidio) desde la ventana que acepta
                        nick = m.getArg0();
                        friend = m.getArg1();
                        partner = waiting.remove(pair(friend, nick));
                        if (partner != null) {
                            partner.partner = this;
                        }
                        return true;
                    case 9: // (amigo, quien pidio) por la conexion principal del amigo
                        Conexion asker = waiting.remove(pair(m.getArg1(), m.getArg0()));
                        if (asker != null) {
                            asker.send(new ChatProtocol((byte) 9, m.getArg0(), m.getArg1()));
                        }
                        return true;
                    case 2:
                        ChatProtocol text = new ChatProtocol((byte) 2, nick + ": " + m.getArg0());
                        if (friend == null) {
                            for (Conexion c : users.values()) {
                                c.send(text);
                            }
                        } else {
                            send(text);
                            if (partner != null) {
                                partner.send(text);
                            }
                        }
                        return true;
                    case 4:
                        send(new ChatProtocol((byte) 4, new Vector<String>(users.keySet())));
                        return true;
                    case 3:
                        return false;
                    default:
                        return true;
                }
            }
        }

        /** Olvida la conexion y avisa a quien corresponda; se llama con el servidor bloqueado. */
        private void leave() throws InvalidMessageException {
            if (friend != null) {
                waiting.remove(pair(nick, friend), this);
                if (partner != null) {
                    partner.send(new ChatProtocol((byte) 3));
                    partner.partner = null;
                }
            } else if (nick != null) {
                users.remove(nick);
                toOthers((byte) 6);
            }
        }

        private void toOthers(byte tipo) throws InvalidMessageException {
            for (Conexion c : users.values()) {
                if (c != this) {
                    c.send(new ChatProtocol(tipo, nick));
                }
            }
        }

        private synchronized void send(ChatProtocol m) {
            try {
                oos.writeObject(m);
                oos.flush();
            } catch (IOException e) {
                // Su propio hilo lector vera la conexion caida.
            }
        }
    }
}
