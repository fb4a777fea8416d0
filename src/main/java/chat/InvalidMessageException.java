package chat;

/**
 * Lanzada al construir un ChatProtocol con argumentos que no corresponden a su tipo.
 */
public class InvalidMessageException extends Exception {
    public InvalidMessageException(String message) {
        super(message);
    }
}
