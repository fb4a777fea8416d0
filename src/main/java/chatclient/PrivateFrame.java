package chatclient;

import chat.ChatProtocol;
import chat.InvalidMessageException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Window for one private conversation. Each frame opens its own socket to the server, tells the
 * server about the chat, and hands incoming messages to a PrivateLector.
 */
public class PrivateFrame extends JFrame  {
    private Socket socket=null;
    private ObjectOutputStream oos=null;
    public  ObjectInputStream  ois=null;
    private JPanel PanelCenter;
    private JPanel PanelSouth;
    private JButton buttonBorrar;
    private JButton buttonEnviar;
    private JPanel panelBack;
    private JPanel panelButtons;
    private JPanel panelCenterCenter;
    private JScrollPane panelScrollText;
    private JScrollPane panelScrollTextSend;
    private JPanel panelSouthCenter;
    private JTextArea textConversacion;
    private JTextArea textEnviar;

    /**
    * @param myFriend: cliente con el que estamos o queremos "conversar"
    * @param requestedByMe: Indica si hemos sido nosostros quienes hemos solicitado el privado,
    *                       o es otro usuario el que lo solicito.
    */
    public PrivateFrame(String myFriend, boolean requestedByMe){
        // look and feel del sistema
        try {
            // If the system look cannot be loaded, the exceptions below are ignored and the
            // default look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        } catch (UnsupportedLookAndFeelException e) {}

        // Primero la GUI: los errores de conexion y lo que lea el lector se escriben en ella.
        setLocation(100,25);

        initComponents();

        // Inic. socket; si falla, la ventana solo muestra el error:
        if (initSocket(MainFrame.getIP(), MainFrame.getPort())) {
            // aviso al servidor segun quien haya solicitado el privado
            if (requestedByMe){
                // Type 1 goes out when we asked for the private chat, and type 7 when we answer
                // another user's request. Both carry our nick and the friend's.
                try {
                    sendToServer(new ChatProtocol((byte) 1, MainFrame.getNick(), myFriend));
                } catch (InvalidMessageException e) {
                    textConversacion.append(e.toString() + "\n");
                }
            }else {
                try {
                    sendToServer(new ChatProtocol((byte) 7, MainFrame.getNick(),myFriend));
                } catch (InvalidMessageException e) {
                    textConversacion.append(e.toString() + "\n");
                }
            }

            // Ahora inicio el lector
            new PrivateLector(this);
        } else {
            // Sin conexion no hay nada que enviar.
            textEnviar.setEnabled(false);
            buttonEnviar.setEnabled(false);
        }

        this.setTitle("Conversacion privada con "+myFriend);
        // This is applied after pack, so the window is 350 by 400 regardless of the packed size.
        this.setSize(350, 400);
        this.setVisible(true);
    }

    /**
     * Inicia el socket si no existe y retorna cierto si fue creado.
     * Si ya esta creado, entonces retorna falso.
     * 
     * @param ip
     * @param port
     */
    private boolean initSocket(String ip, int port) {
        // Only the first call opens a connection. Later calls return false and keep the existing
        // streams. Failures are written to the conversation area and also return false.
        if (socket==null){
            try {
                socket = new Socket(ip,port);
                // The ObjectInputStream constructor blocks until the peer's stream header arrives,
                // so the server must create its output stream first or both ends wait.
                ois = new ObjectInputStream(socket.getInputStream());
                // This must be set before the first readObject. Only classes in chat and its
                // subpackages, java.lang and java.util are accepted, and anything else is rejected
                // on read.
                ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                        "chat.**;java.lang.*;java.util.*;!*"));
                oos = new ObjectOutputStream(socket.getOutputStream());
            }catch (UnknownHostException e){
                textConversacion.append(e.toString() + "\n");
                return false;
            } catch (IOException e) {
                textConversacion.append(e.toString() + "\n");
                // A socket that opened without its streams is closed and dropped.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                    }
                    socket = null;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /*
     *  Metodo autogenerado. Solo agrego componentes a la GUI y les designo los escuchadores.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        panelBack = new JPanel();
        PanelSouth = new JPanel();
        panelSouthCenter = new JPanel();
        panelScrollTextSend = new JScrollPane();
        textEnviar = new JTextArea();
        panelButtons = new JPanel();
        buttonBorrar = new JButton();
        buttonEnviar = new JButton();
        PanelCenter = new JPanel();
        panelCenterCenter = new JPanel();
        panelScrollText = new JScrollPane();
        textConversacion = new JTextArea();
        
        // Closing is handled by closePrivateFrame, which tells the server before the frame is
        // disposed.
        setDefaultCloseOperation( DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closePrivateFrame(evt);
            }
        });
        
        getContentPane().setLayout(new BorderLayout(5, 5));
        
        panelBack.setLayout(new BorderLayout(2, 2));
        
        PanelSouth.setBorder(BorderFactory.createTitledBorder("Enviar"));
        PanelSouth.setLayout(new BorderLayout(3, 0));
        
        // This fixes the send area's preferred height at 50 pixels whatever the row count. Longer
        // text scrolls.
        panelSouthCenter.setPreferredSize(new Dimension(166, 50));
        panelSouthCenter.setLayout(new BorderLayout(2, 0));
        
        textEnviar.setColumns(20);
        textEnviar.setRows(5);
    textEnviar.setMargin(new Insets(2, 5, 2, 2));
        textEnviar.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                textEnviarKeyPressed(evt);
            }
        });
        
        panelScrollTextSend.setViewportView(textEnviar);
        
        panelSouthCenter.add(panelScrollTextSend, BorderLayout.CENTER);
        
        panelButtons.setPreferredSize(new Dimension(75, 46));
        // One column with one row per button, so Borrar and Enviar stack and share the 46 pixel
        // height, 23 each.
        panelButtons.setLayout(new GridLayout(0, 1));
        
        buttonBorrar.setText("Borrar");
        buttonBorrar.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                buttonBorrarMouseClicked(evt);
            }
        });
        
        panelButtons.add(buttonBorrar);
        
        buttonEnviar.setText(  "Enviar");
        buttonEnviar.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                buttonEnviarMouseClicked(evt);
            }
        });
        
        panelButtons.add(buttonEnviar);
        
        panelSouthCenter.add(panelButtons, BorderLayout.EAST);
        
        PanelSouth.add(panelSouthCenter, BorderLayout.CENTER);
        
        panelBack.add(PanelSouth, BorderLayout.SOUTH);
        
        PanelCenter.setLayout(new BorderLayout(2, 2));
        
        panelCenterCenter.setBorder(BorderFactory.createTitledBorder( "Conversacion:"));
        panelCenterCenter.setLayout(new BorderLayout());
        
        textConversacion.setColumns(20);
        textConversacion.setEditable(false);
        textConversacion.setRows(5);
        panelScrollText.setViewportView(textConversacion);
        
        panelCenterCenter.add(panelScrollText, BorderLayout.CENTER);
        
        PanelCenter.add(panelCenterCenter, BorderLayout.CENTER);
        
        panelBack.add(PanelCenter, BorderLayout.CENTER);
        
        getContentPane().add(panelBack, BorderLayout.CENTER);
        
        pack();
    }//GEN-END:initComponents

    private void buttonBorrarMouseClicked(MouseEvent evt) {
        this.textEnviar.setText("");
        this.textEnviar.requestFocus();
    }
    private void buttonEnviarMouseClicked(MouseEvent evt) {
        // A mouse listener still gets clicks on a disabled button, so this check keeps a disabled
        // button from sending.
        if (buttonEnviar.isEnabled())
            sendText();
    }

    /**
     * Escribe el texto en el area de conversacion.
     */
    public void writeOutput(String t){
        textConversacion.append(t);
    }

    public void writeOutputLn(String t){
        textConversacion.append(t+"\n");
    }

    private void textEnviarKeyPressed(KeyEvent evt) {//GEN-FIRST:event_textEnviarKeyPressed
        // Any Enter sends, also with Shift held. consume keeps the key from putting a line break
        // into the field that was just cleared.
        if (evt.getKeyCode()==KeyEvent.VK_ENTER){
            sendText();
            evt.consume();
        }
    }//GEN-LAST:event_textEnviarKeyPressed

    //BEGIN WINDOW METHODS:
    private void closePrivateFrame(WindowEvent evt) {//GEN-FIRST:event_closePrivateFrame

        // Send EXIT protocol, if the window ever connected:
        if (oos != null) {
            try {
                // The exit message goes first, while the stream is still open. An exception skips
                // the remaining closes, but dispose always runs.
                sendToServer(new ChatProtocol((byte) 3));
                // Closing the input stream makes the reader's blocked readObject fail, which ends
                // that thread.
                ois.close();
                oos.close();
                socket.close();
            } catch (InvalidMessageException e) {
                textConversacion.append(e.toString() + "\n");
            } catch (IOException e) {
                textConversacion.append(e.toString() + "\n");
            }
        }
        dispose();
    }

    /**
     * Lets other code close the window without a window event, since the event is not used.
     */
    public void close(){
        closePrivateFrame(null);
    }

    //END WINDOW METHODS}

    /**
     * funciones comunes para escribir
     */
    public void printUserMessage(String t){
        // Appended as is, because sent text already ends in the newline added by getText.
        textConversacion.append(t);
    }

    // escribir el mensaje en el socket
    private void sendToServer(ChatProtocol c){
        try {
            oos.writeObject(c);
        } catch (IOException e) {
            textConversacion.append(e.toString() + "\n");
        }
    }

    // obtener el mensaje del area de envio y mandarlo
    private void sendText(){
        try{
            System.out.println(getText());
            // The field is cleared only if the message could be built. A write failure is reported
            // by sendToServer and the field is still cleared.
            this.sendToServer(new ChatProtocol((byte) 2, getText()));
            borraTexto();
        }catch (InvalidMessageException e){
            this.textConversacion.append(e.toString()+"\n");
        }
    }

    /**
     * Retorna el texto a enviar, y coloca un \n al final.
     *
     * @return String o cadena vacia ("") si textEnviar contiene null
     */
    private String getText(){
        // An empty field still yields "\n", so Enter on an empty field sends a message holding
        // just a line break.
        if (textEnviar.getText()== null) return new String("");
        return this.textEnviar.getText()+"\n";
    }

    /**
     * Borra el contenido de textEnviar
     */
    private void borraTexto(){
        this.textEnviar.setText("");
        this.textEnviar.requestFocus();
    }
}
