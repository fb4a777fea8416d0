package chat;

/**
 * Lanzada al pedir a un ChatProtocol un campo que su tipo no lleva.
 */
public class InappropriateMethodException extends Exception {
    public InappropriateMethodException(String message) {
        super(message);
    }
}
