/*
 * Checks that ChatProtocol ties each type to its fields: a constructor whose strings or Vector
 * don't fit the type throws InvalidMessageException, and a getter for a field the type lacks
 * throws InappropriateMethodException.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Vector;

import org.junit.Test;

public class ChatProtocolTest {

    @Test
    public void constructorsRejectArgumentsThatDoNotFitTheType() {
        // Type 10 fails too, because argumentos returns -1 for it and no constructor's count can
        // equal -1.
        assertThrows(InvalidMessageException.class, () -> new ChatProtocol((byte) 2));
        assertThrows(InvalidMessageException.class, () -> new ChatProtocol((byte) 3, "x"));
        assertThrows(InvalidMessageException.class, () -> new ChatProtocol((byte) 0, "a", "b"));
        assertThrows(InvalidMessageException.class, () -> new ChatProtocol((byte) 9, "a"));
        assertThrows(InvalidMessageException.class, () -> new ChatProtocol((byte) 2, new Vector<String>()));
        assertThrows(InvalidMessageException.class, () -> new ChatProtocol((byte) 10));
    }

    @Test
    public void gettersRefuseFieldsTheTypeDoesNotCarry() throws Exception {
        assertThrows(InappropriateMethodException.class, () -> new ChatProtocol((byte) 3).getArg0());
        // Type 4 built without a Vector is the list request, so vect stays null and getVect
        // refuses it, even though 4 is the only type that may carry a list.
        assertThrows(InappropriateMethodException.class, () -> new ChatProtocol((byte) 4).getVect());
        assertThrows(InappropriateMethodException.class, () -> new ChatProtocol((byte) 2, "x").getArg1());
        assertEquals("b", new ChatProtocol((byte) 7, "a", "b").getArg1());
    }
}
