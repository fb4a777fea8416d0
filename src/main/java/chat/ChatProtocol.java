package chat;

import java.io.Serializable;
import java.util.Vector;

/**
 * <p>Título: ChatProtocol</p>
 * <p>Descripción: Mensaje que cliente y servidor se envian con ObjectOutputStream. El tipo dice
 * que campos lleva: 0 nick, 1 peticion de privado (nick, amigo), 2 texto, 3 salida,
 * 4 lista de nicks (la peticion sin argumento, la respuesta con el Vector), 5 nick conectado,
 * 6 nick desconectado, 7 aceptacion de privado (nick, amigo), 8 salida del sistema,
 * 9 rechazo de privado (nick, amigo).</p>
 */
public class ChatProtocol implements Serializable {
    private static final long serialVersionUID = 1L;

    private byte tipo;
    private String arg0 = null;
    private String arg1 = null;
    private Vector<String> vect = null;

    public ChatProtocol(byte tipo) throws InvalidMessageException {
        this.tipo = comprobar(tipo, 0);
    }

    public ChatProtocol(byte tipo, String arg0) throws InvalidMessageException {
        this.tipo = comprobar(tipo, 1);
        this.arg0 = arg0;
    }

    public ChatProtocol(byte tipo, String arg0, String arg1) throws InvalidMessageException {
        this.tipo = comprobar(tipo, 2);
        this.arg0 = arg0;
        this.arg1 = arg1;
    }

    /** Respuesta del servidor a la peticion de lista: solo el tipo 4 lleva el Vector. */
    public ChatProtocol(byte tipo, Vector<String> vect) throws InvalidMessageException {
        if (tipo != 4) {
            throw new InvalidMessageException("El tipo " + tipo + " no lleva lista de nicks");
        }
        this.tipo = tipo;
        this.vect = vect;
    }

    /** Numero de cadenas que lleva cada tipo, -1 si el tipo no existe. */
    private static int argumentos(byte tipo) {
        switch (tipo) {
            case 3: case 4: case 8:
                return 0;
            case 0: case 2: case 5: case 6:
                return 1;
            case 1: case 7: case 9:
                return 2;
            default:
                return -1;
        }
    }

    private static byte comprobar(byte tipo, int argumentos) throws InvalidMessageException {
        if (argumentos(tipo) != argumentos) {
            throw new InvalidMessageException("El tipo " + tipo + " no lleva " + argumentos + " argumentos");
        }
        return tipo;
    }

    public byte getTipo() {
        return tipo;
    }

    public String getArg0() throws InappropriateMethodException {
        if (argumentos(tipo) < 1) {
            throw new InappropriateMethodException("El tipo " + tipo + " no lleva arg0");
        }
        return arg0;
    }

    public String getArg1() throws InappropriateMethodException {
        if (argumentos(tipo) < 2) {
            throw new InappropriateMethodException("El tipo " + tipo + " no lleva arg1");
        }
        return arg1;
    }

    public Vector<String> getVect() throws InappropriateMethodException {
        if (vect == null) {
            throw new InappropriateMethodException("El tipo " + tipo + " no lleva lista de nicks");
        }
        return vect;
    }
}
