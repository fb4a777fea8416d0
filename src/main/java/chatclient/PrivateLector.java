/*
 * Runs a daemon thread that reads ChatProtocol objects from a PrivateFrame's input stream and
 * routes each one by type. Text (type 2) is shown in the frame, type 9 closes the frame, and types
 * 3 and 8 are only logged. The loop stops only when a read or cast throws, and run then writes the
 * exception text into the frame.
 */
package chatclient;

import chat.ChatProtocol;
import chat.InappropriateMethodException;

import java.io.IOException;
import java.io.ObjectInputStream;

public class PrivateLector extends Thread{
    private ObjectInputStream ois=null;
    private PrivateFrame pf=null;

    public PrivateLector(PrivateFrame pf){
        this.pf=pf;
        // The frame's ois must already be open, which PrivateFrame ensures by starting this reader
        // only after initSocket succeeds.
        this.ois=pf.ois;
        // A daemon thread, so a read blocked in readObject does not keep the JVM alive.
        this.setDaemon(true);
        this.start();
    }

    public void run() {

        try {
            go();
        } catch (InappropriateMethodException e) {
            pf.writeOutputLn(e.toString());
        } catch (IOException e) {
            pf.writeOutputLn(e.toString());
        } catch (ClassNotFoundException e) {
            pf.writeOutputLn(e.toString());
        }
    }

    private void go() throws InappropriateMethodException, IOException, ClassNotFoundException{
        ChatProtocol chatProtocol=null;
        while (true){
            chatProtocol = (ChatProtocol)ois.readObject();
            switch (chatProtocol.getTipo()){
                case 2:
                    System.out.print("PL TEXT");
                    pf.printUserMessage(chatProtocol.getArg0());
                    break;
                case 8:
                    System.out.print("PL EXT");
                    break;
                case 9:
                    System.out.print("PL Recibo: PRIVNACK");
                    // Closing the frame closes its streams and socket, so the next read fails and
                    // ends the loop.
                    pf.close();
                    break;
                case 3:
                    System.out.print("PL EXIT");
                    break;
                default: 
                    System.out.println("DEFAULT ");
                    pf.writeOutputLn("Recibido objeto no esperado.");
                    break;
            }
        }
    }
}
