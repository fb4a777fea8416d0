/*
 * Runs a background thread that reads ChatProtocol objects from the client's input stream while
 * MainFrame reports a connection, and hands each one to MainFrame's static methods according to
 * its type code. The codes cover the login answer, private-chat requests, chat lines, the user
 * list and users joining or leaving. The constructor takes MainFrame.ois as it is at that moment
 * and starts the thread itself, so the stream must be open before a Lector is created. Any
 * exception ends the loop and the thread.
 */
package chatclient;

import chat.ChatProtocol;
import chat.InappropriateMethodException;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.JOptionPane;

/**
 * <p>Título: Lector</p>
 * <p>Descripción: Clase para procesar los datos entrantes. Usaremos un ObjectInputStream. </p>
 */
public class Lector extends Thread {
  /*Atributos*/
  private ObjectInputStream ois = null;

  /**Constructor*/
  public Lector() {
    // The stream reference is kept so run() can later tell whether MainFrame still uses this same
    // stream or has already replaced it.
    ois = MainFrame.ois;
    // As a daemon, a thread blocked in readObject does not keep the JVM alive on exit.
    setDaemon(true);
    start();
  }

  /**
   * @see java.lang.Thread#run()
   */
  public void run() {
   try{
    go();
   }catch (InappropriateMethodException e) {
     MainFrame.writeOutputLn(e.toString());  
   }catch(IOException ex){
     // Seguimos conectados por este flujo: el servidor cerro la conexion o fallo la red, asi que
     // se avisa y se vuelve al estado desconectado.
     if (MainFrame.isConnected() && ois == MainFrame.ois) {
       MainFrame.writeOutputLn(ex.toString());
       MainFrame.disconnect();
     }
   }catch(ClassNotFoundException ex){
     MainFrame.writeOutputLn(ex.toString());
   }
   
  }
  
  private void go() throws InappropriateMethodException,IOException, ClassNotFoundException{
    ChatProtocol chatProtocol = null;
    // The flag is only checked between objects, because readObject blocks until one arrives or the
    // stream fails.
    while (MainFrame.isConnected()) {
      chatProtocol = (ChatProtocol)ois.readObject();
      
     
      switch (chatProtocol.getTipo()) {
     
    	  case 0: //Solicitamos la lista de nicks
            // A non-empty first argument means the server accepted the nick, and an empty one
            // means it was rejected.
            if (!chatProtocol.getArg0().equals("")) {
                MainFrame.addMySelf();
                MainFrame.sendListRequest();
                MainFrame.writeOutputLn("Conectado como " + MainFrame.getNick());
              } else {
                MainFrame.writeOutputLn("Nick repetido, conexion rechazada");
                MainFrame.disconnect();
              }
              break;
    	  
    	  
          case 1: //Recibimos petición de privado
            // The dialog is modal and runs on this thread, so no further objects are read until
            // the user answers.
            int answer = JOptionPane.showConfirmDialog(null, "¿Aceptas la peticion de " + chatProtocol.getArg0() + " ?", "Petición de privado", JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
              
            new PrivateFrame(chatProtocol.getArg0(),false); //CREAMOS LA PRIVADA COMO ESCLAVA
            } else {
              MainFrame.sendPrivNACK(chatProtocol.getArg0());
            }
            break;
         
          case 2:
        	  MainFrame.printUserMessage(chatProtocol.getArg0());
            // Chat lines, joins and leaves are written to the log only while logging is enabled.
            if(MainFrame.logging())MainFrame.writeLogLine(chatProtocol.getArg0());
            break;
          case 4:
            MainFrame.refreshList(chatProtocol.getVect());
            break;
          case 5:
            MainFrame.writeOutputLn(chatProtocol.getArg0() + " se ha conectado.");
            MainFrame.addUser(chatProtocol.getArg0());
            if(MainFrame.logging())MainFrame.writeLogLine(chatProtocol.getArg0());
            break;
          case 6:
            MainFrame.writeOutputLn(chatProtocol.getArg0() + " se ha desconectado.");
            MainFrame.removeUser(chatProtocol.getArg0());
            if(MainFrame.logging())MainFrame.writeLogLine(chatProtocol.getArg0());
            break;
          // Types 7, 9, 8 and 3 are only printed to the console and do not change the client
          // state.
          case 7:
            System.out.print("Recibo: PRIVACK");
            break;
          case 9:
            System.out.print("Recibo: PRIVNACK");
            break; 
          case 8: //salida del sistema
            System.out.print("EXT");            
            break;
          case 3: //salida del programa
            System.out.print("EXIT"); 
            break;
          default:
            System.out.println("DEFAULT ");
            MainFrame.writeOutputLn("Recibido objeto desconocido.");
            break;
            
            
      }
    
    }
  }
}
