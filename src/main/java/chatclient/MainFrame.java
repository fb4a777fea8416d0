/*
 * Builds the Swing chat window and holds one client connection to a chat server in static state
 * that other classes can reach through the static methods. Conectar, or Enter in the nick field,
 * reads IP, port and nick from the fields, opens the socket and its object streams, creates a
 * Lector, sends the nick and switches the controls to the connected state; Desconectar reverses
 * these steps. Every outgoing ChatProtocol passes through sendToServer on the single static output
 * stream, while addUser, removeUser, refreshList and writeOutputLn let other code change the user
 * list and the conversation text. The log check box and the log menu item mirror each other, and
 * the log file is opened only once per run.
 */
package chatclient;

import chat.ChatProtocol;
import chat.InvalidMessageException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * initComponents assigns the static widget fields when a MainFrame is constructed, so the static
 * helpers that touch those widgets work only after a frame exists.
 */
public class MainFrame extends JFrame {
	
	/**
	 * Null means no connection is open; initSocket opens a new socket only while this is null, and
	 * disconnect and a failed setup set it back to null.
	 */
	public static Socket socket = null;
	/**
	 * Set true by connect and setConnected and false by setDisconnected; textEnviarKeyPressed and
	 * exit read it to decide whether to talk to the server.
	 */
	public static boolean connected = false;
	// Una instancia de oos es la unica habilitada para escribir en el socket.
	public static ObjectOutputStream oos = null;
	// Una instancia de ois es la unica habilitada para leer del socket.
	public static ObjectInputStream ois = null;
	// Clases aceptadas al leer objetos del socket.
	private static final String ACCEPTED_CLASSES = "chat.*;java.lang.*;java.util.*;!*";
	/**
	 * Backs the online user list; the constructor attaches it to listUsers, and it is static so
	 * the static user methods can change it.
	 */
	public static DefaultListModel listModel = new DefaultListModel();
	
	/**
	 * Captured from the nick field by setNick at connect time; addMySelf adds this stored value,
	 * not the current field text.
	 */
	private static String myNick = null;
	
	// Datos propios de la aplicacion
	private static String version = new String("0.2 Working");
	private static String name = new String("ChatClient");
	
	// Archivo de log
	private static boolean logging = false;
	/**
	 * Becomes true once the log writer has been opened and is never reset, so unticking and
	 * ticking the log again reuses the same writer.
	 */
	private static boolean loggingFileExists = false;
	/**
	 * Relative path, resolved against the working directory; saveLog opens it in append mode, so
	 * earlier contents are kept.
	 */
	private final String logFile = new String("log.txt");
	/**
	 * Null until saveLog opens it; writeLogLine dereferences it, which holds once logging() has
	 * returned true.
	 */
	private static PrintWriter log = null;
	
	private javax.swing.JPanel PanelCenter;
	private javax.swing.JPanel PanelEast;
	private javax.swing.JButton buttonBorrar;
	private static javax.swing.JButton buttonConectar;
	private static javax.swing.JButton buttonDesconectar;
	private static javax.swing.JButton buttonEnviar;
	private javax.swing.JCheckBox checkBoxLog;
	private javax.swing.JCheckBoxMenuItem itemGuardarLog;
	private javax.swing.JMenuItem itemSalir;
	private javax.swing.JMenuBar jMenuBar1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JLabel labelDecoration;
	private javax.swing.JLabel labelIP;
	private javax.swing.JLabel labelNick;
	private javax.swing.JLabel labelPort;
	private javax.swing.JList listUsers;
	private javax.swing.JMenuItem menuAbout;
	private javax.swing.JMenu menuArchivo;
	private javax.swing.JMenu menuAyuda;
	private javax.swing.JPanel panelBack;
	private javax.swing.JPanel panelButtons;
	private javax.swing.JPanel panelConnect;
	private javax.swing.JPanel panelEastCenter;
	private javax.swing.JPanel panelEastCenterSouth;
	private javax.swing.JPanel panelOptions;
	private javax.swing.JPanel panelParameters;
	private javax.swing.JScrollPane panelScrollTextSend;
	private javax.swing.JPanel panelSouth;
	private javax.swing.JPanel panelSouthCenter;
	private javax.swing.JPanel panelUsers;
	private javax.swing.JScrollPane scrollListUsers;
	private static javax.swing.JTextArea textConversacion;
	private static javax.swing.JTextArea textEnviar;
	private static javax.swing.JTextField textFieldIP;
	private static javax.swing.JTextField textFieldNick;
	private static javax.swing.JTextField textFieldPuerto;
	
	/** Creates new form MainFrame */
	public MainFrame() {
		// If the platform look and feel cannot be applied, the error is ignored and Swing keeps
		// its default look.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {				
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (UnsupportedLookAndFeelException e) {
		}
		setLocation(100, 25);
		// Must run before setDisconnected, which uses the buttons and text fields created here.
		initComponents();
		setDisconnected();
		setTitle(name + " " + version);
		listUsers.setModel(listModel);
		// Called after the pack inside initComponents, so this fixed size replaces the packed
		// size.
		setSize(700, 400);
		setVisible(true);
	}

	
	/**
	 * Builds the widget tree: the send area with Borrar and Enviar in the south, connection
	 * options, connect buttons and the user list in the east, and the read-only conversation in
	 * the centre, plus the Archivo and Ayuda menus. Enviar and Desconectar start disabled, and
	 * each listener only forwards to a handler method below.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
        panelBack = new javax.swing.JPanel();
        panelSouth = new javax.swing.JPanel();
        panelSouthCenter = new javax.swing.JPanel();
        panelScrollTextSend = new javax.swing.JScrollPane();
        textEnviar = new javax.swing.JTextArea();
        panelButtons = new javax.swing.JPanel();
        buttonBorrar = new javax.swing.JButton();
        buttonEnviar = new javax.swing.JButton();
        PanelEast = new javax.swing.JPanel();
        panelEastCenter = new javax.swing.JPanel();
        panelEastCenterSouth = new javax.swing.JPanel();
        panelParameters = new javax.swing.JPanel();
        panelOptions = new javax.swing.JPanel();
        labelIP = new javax.swing.JLabel();
        textFieldIP = new javax.swing.JTextField();
        labelPort = new javax.swing.JLabel();
        textFieldPuerto = new javax.swing.JTextField();
        labelNick = new javax.swing.JLabel();
        textFieldNick = new javax.swing.JTextField();
        checkBoxLog = new javax.swing.JCheckBox();
        labelDecoration = new javax.swing.JLabel();
        panelConnect = new javax.swing.JPanel();
        buttonConectar = new javax.swing.JButton();
        buttonDesconectar = new javax.swing.JButton();
        panelUsers = new javax.swing.JPanel();
        scrollListUsers = new javax.swing.JScrollPane();
        listUsers = new javax.swing.JList();
        PanelCenter = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        textConversacion = new javax.swing.JTextArea();
        jMenuBar1 = new javax.swing.JMenuBar();
        menuArchivo = new javax.swing.JMenu();
        itemGuardarLog = new javax.swing.JCheckBoxMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        itemSalir = new javax.swing.JMenuItem();
        menuAyuda = new javax.swing.JMenu();
        menuAbout = new javax.swing.JMenuItem();

        // The window listener below calls exit() on closing, and exit ends the process itself with
        // System.exit.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                mainFrameWindowClosing(evt);
            }
        });

        getContentPane().setLayout(new java.awt.BorderLayout(5, 5));

        panelBack.setLayout(new java.awt.BorderLayout(2, 2));

        panelSouth.setBorder(javax.swing.BorderFactory.createTitledBorder("Enviar"));
        panelSouth.setLayout(new java.awt.BorderLayout(3, 0));

        panelSouthCenter.setPreferredSize(new java.awt.Dimension(166, 50));
        panelSouthCenter.setLayout(new java.awt.BorderLayout(2, 0));

        textEnviar.setColumns(20);
        textEnviar.setRows(5);
        textEnviar.setMargin(new java.awt.Insets(2, 5, 2, 2));
        textEnviar.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                textEnviarKeyPressed(evt);
            }
        });

        panelScrollTextSend.setViewportView(textEnviar);

        panelSouthCenter.add(panelScrollTextSend, java.awt.BorderLayout.CENTER);

        panelButtons.setPreferredSize(new java.awt.Dimension(75, 46));
        panelButtons.setLayout(new java.awt.GridLayout(0, 1));

        buttonBorrar.setText("Borrar");
        buttonBorrar.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                buttonBorrarMouseClicked(evt);
            }
        });

        panelButtons.add(buttonBorrar);

        buttonEnviar.setText("Enviar");
        buttonEnviar.setEnabled(false);
        buttonEnviar.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                buttonEnviarMouseClicked(evt);
            }
        });

        panelButtons.add(buttonEnviar);

        panelSouthCenter.add(panelButtons, java.awt.BorderLayout.EAST);

        panelSouth.add(panelSouthCenter, java.awt.BorderLayout.CENTER);

        panelBack.add(panelSouth, java.awt.BorderLayout.SOUTH);

        PanelEast.setPreferredSize(new java.awt.Dimension(240, 160));
        PanelEast.setLayout(new java.awt.BorderLayout());

        panelEastCenter.setLayout(new java.awt.BorderLayout());

        panelEastCenterSouth.setLayout(new java.awt.BorderLayout());

        panelParameters.setBorder(javax.swing.BorderFactory.createTitledBorder("Conexion"));
        panelParameters.setLayout(new java.awt.BorderLayout(0, 2));

        panelOptions.setBorder(javax.swing.BorderFactory.createTitledBorder("Opciones"));
        panelOptions.setLayout(new java.awt.GridLayout(0, 2, 0, 2));

        labelIP.setText("IP");
        panelOptions.add(labelIP);

        // Default IP, port and nick shown at start; getIP, getPort and getNick read the fields
        // again on each call.
        textFieldIP.setText("127.0.0.1");
        textFieldIP.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                textFieldIPActionPerformed(evt);
            }
        });

        panelOptions.add(textFieldIP);

        labelPort.setText("Puerto");
        panelOptions.add(labelPort);

        textFieldPuerto.setText("6000");
        textFieldPuerto.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                textFieldPuertoActionPerformed(evt);
            }
        });

        panelOptions.add(textFieldPuerto);

        labelNick.setText("Nick");
        panelOptions.add(labelNick);

        textFieldNick.setText("Letra N");
        textFieldNick.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                textFieldNickKeyPressed(evt);
            }
        });

        panelOptions.add(textFieldNick);

        checkBoxLog.setText("Guardar Log ");
        checkBoxLog.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkBoxLogActionPerformed(evt);
            }
        });

        panelOptions.add(checkBoxLog);

        panelOptions.add(labelDecoration);

        panelParameters.add(panelOptions, java.awt.BorderLayout.CENTER);

        panelConnect.setLayout(new java.awt.GridLayout(1, 0, 10, 0));

        buttonConectar.setText("Conectar");
        buttonConectar.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                buttonConectarMouseClicked(evt);
            }
        });

        panelConnect.add(buttonConectar);

        buttonDesconectar.setText("Desconectar");
        buttonDesconectar.setEnabled(false);
        buttonDesconectar.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                buttonDesconectarMouseClicked(evt);
            }
        });

        panelConnect.add(buttonDesconectar);

        panelParameters.add(panelConnect, java.awt.BorderLayout.SOUTH);

        panelEastCenterSouth.add(panelParameters, java.awt.BorderLayout.CENTER);

        panelEastCenter.add(panelEastCenterSouth, java.awt.BorderLayout.SOUTH);

        panelUsers.setBorder(javax.swing.BorderFactory.createTitledBorder("En linea:"));
        panelUsers.setLayout(new java.awt.BorderLayout());

        listUsers.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                listUsersMouseClicked(evt);
            }
        });

        scrollListUsers.setViewportView(listUsers);

        panelUsers.add(scrollListUsers, java.awt.BorderLayout.CENTER);

        panelEastCenter.add(panelUsers, java.awt.BorderLayout.CENTER);

        PanelEast.add(panelEastCenter, java.awt.BorderLayout.CENTER);

        panelBack.add(PanelEast, java.awt.BorderLayout.EAST);

        PanelCenter.setLayout(new java.awt.BorderLayout(2, 2));

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Conversacion:"));
        jPanel1.setLayout(new java.awt.BorderLayout());

        textConversacion.setColumns(20);
        textConversacion.setEditable(false);
        textConversacion.setRows(5);
        jScrollPane1.setViewportView(textConversacion);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        PanelCenter.add(jPanel1, java.awt.BorderLayout.CENTER);

        panelBack.add(PanelCenter, java.awt.BorderLayout.CENTER);

        getContentPane().add(panelBack, java.awt.BorderLayout.CENTER);

        menuArchivo.setText("Archivo");
        menuArchivo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuArchivoActionPerformed(evt);
            }
        });

        // Ctrl+L toggles this item and goes through the same handler as a click.
        itemGuardarLog.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L, java.awt.event.KeyEvent.CTRL_MASK));
        itemGuardarLog.setText("Guardar Log");
        itemGuardarLog.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                itemGuardarLogActionPerformed(evt);
            }
        });

        menuArchivo.add(itemGuardarLog);

        menuArchivo.add(jSeparator1);

        itemSalir.setText("Salir");
        itemSalir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                itemSalirActionPerformed(evt);
            }
        });

        menuArchivo.add(itemSalir);

        jMenuBar1.add(menuArchivo);

        menuAyuda.setText("Ayuda");
        menuAyuda.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                menuAyudaMouseClicked(evt);
            }
        });

        menuAbout.setText("Acerca de...");
        menuAbout.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                menuAboutMouseClicked(evt);
            }
        });
        // The mouse listener above calls an empty handler, so only this action listener shows the
        // about dialog.
        menuAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuAboutActionPerformed(evt);
            }
        });

        menuAyuda.add(menuAbout);

        jMenuBar1.add(menuAyuda);

        setJMenuBar(jMenuBar1);

        pack();
    }//GEN-END:initComponents

	private void textFieldIPActionPerformed(java.awt.event.ActionEvent evt) {
	}
	
	private void textFieldPuertoActionPerformed(java.awt.event.ActionEvent evt) {
	}
	
	/**
	 * Ticking tries to open the log, and the menu item copies the resulting logging flag, so it
	 * stays unticked if saveLog fails. Unticking only clears the flag; the writer stays open.
	 */
	private void checkBoxLogActionPerformed(java.awt.event.ActionEvent evt) {
		if (checkBoxLog.isSelected()) {
			saveLog();
			itemGuardarLog.setSelected(logging);
		} else {
			logging = false;
			itemGuardarLog.setSelected(false);
		}
	}
	
	/**
	 * Conectar is disabled while connected, so the isEnabled check keeps a click from starting a
	 * second connection.
	 */
	private void buttonConectarMouseClicked(java.awt.event.MouseEvent evt) {
		if (buttonConectar.isEnabled()) {
			connect(getIP(), getPort(), getNick());			
		}
	}
	
    private void buttonBorrarMouseClicked(MouseEvent evt) {
		textEnviar.setText("");
		textEnviar.requestFocus();
	}
    
	private void buttonEnviarMouseClicked(MouseEvent evt) {
		if (buttonEnviar.isEnabled()) {
			sendText();
		}
	}
    
	private void buttonDesconectarMouseClicked(java.awt.event.MouseEvent evt) {
		if (buttonDesconectar.isEnabled()) {
			disconnect();
		}
	}
	
	/**
	 * Opens the log file on first use only, then sets logging. On failure it prints the message,
	 * shows an error dialog and unticks both controls, leaving logging false; a later tick tries
	 * the open again.
	 */
	private void saveLog() {
		if (!loggingFileExists) {
			try {
				log = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
				loggingFileExists = true;
			} catch (Exception e) {
				System.out.println(e.getMessage());
				JOptionPane.showMessageDialog(this, "No se puede guardar el log", "Error", JOptionPane.ERROR_MESSAGE);
				logging = false;
				checkBoxLog.setSelected(false);
				itemGuardarLog.setSelected(false);
				return;
			}
		}
		logging = true;
	}
	
	public static boolean logging() {
		return logging;
	}
	
	/**
	 * Writes the line exactly as given, with no line separator added, and flushes at once so the
	 * file is current after each line.
	 */
	public static void writeLogLine(String line) {
		log.write(line);
		log.flush();
	}
	
	public static void writeOutput(String text) {
		textConversacion.append(text);
	}
	
	/**
	 * Same as writeOutput but ends the text with a newline.
	 */
	public static void writeOutputLn(String text) {
		textConversacion.append(text+"\n");
	}
	
	/**
	 * Sends the disconnect notice, resets the controls, closes the input and output streams and
	 * the socket, and clears the user list. It needs an open connection: ois, oos and socket are
	 * dereferenced without null checks.
	 */
	public static void disconnect() {
		try {
			// Aviso de desconexion al servidor
			sendToServer(new ChatProtocol((byte) 3));
			// Runs before the streams close, so the buttons and the connected flag are already
			// reset if a close then throws.
			setDisconnected();				
			ois.close();
			ois = null;
			oos.close();
			oos = null;
			if (socket.isConnected()) {
				socket.close();
			}
			socket = null;
			clearPeopleList();
			writeOutputLn("Desconectado");
			textFieldNick.requestFocus();
			textFieldNick.selectAll();
		} catch (IOException e) {
			textConversacion.append(e.toString() + "\n");
			// A close that fails on a broken connection still drops the socket and the list, so that
			// the next Conectar can connect again.
			socket = null;
			clearPeopleList();
		} catch (InvalidMessageException e) {
			textConversacion.append(e.toString() + "\n");
		}
	}
	
	private static void clearPeopleList() {
		listModel.clear();
	}
	
	/**
	 * Enter sends only while connected, and consuming the event keeps the newline out of the text
	 * area; when not connected, Enter inserts a newline as usual.
	 */
	private void textEnviarKeyPressed(java.awt.event.KeyEvent evt) {
		if (connected) {
			if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
				sendText();
				evt.consume();
			}
		}
	}
	
	private void mainFrameWindowClosing(java.awt.event.WindowEvent evt) {
		exit();
	}
	
	/**
	 * Enter connects only while Conectar is enabled, but the key is consumed in both cases.
	 */
	private void textFieldNickKeyPressed(java.awt.event.KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			if (buttonConectar.isEnabled()) {
				connect(getIP(), getPort(), getNick());
			}
			evt.consume();
		}
	}
	
	/**
	 * A double click on any name other than the current nick field text opens a PrivateFrame for
	 * that user; a single click or an empty selection does nothing.
	 */
	private void listUsersMouseClicked(MouseEvent evt) {
		if (evt.getClickCount() == 2 && !listUsers.isSelectionEmpty()) {
			String myFriend = (String)listUsers.getSelectedValue();
			if (!myFriend.equals(getNick())) {
				System.out.println("Envio PRIV," + getNick() + ","+ myFriend);	
				new PrivateFrame(myFriend, true);
			}
		}
	}
	
	private void menuAboutMouseClicked(java.awt.event.MouseEvent evt) {
	}
	
	private void menuAyudaMouseClicked(java.awt.event.MouseEvent evt) {
	}
	
	private void menuAboutActionPerformed(java.awt.event.ActionEvent evt) {
		System.out.println("Acerca de ...");
		JOptionPane.showMessageDialog(this, name + " " + version + ". Junio de 2008." , "Acerca de ...", JOptionPane.INFORMATION_MESSAGE);
	}
	
	private void menuArchivoActionPerformed(ActionEvent evt) {
	}
	
	private void itemSalirActionPerformed(ActionEvent evt) {
		exit();
	}
	
	/**
	 * Unticking clears the flag and the check box but leaves the log writer open.
	 */
	private void itemGuardarLogActionPerformed(ActionEvent evt) {
		if (itemGuardarLog.isSelected()) {
			// The check box is selected before saveLog runs. If opening the file fails, saveLog
			// clears both controls again.
			checkBoxLog.setSelected(true);
			saveLog();
		} else {
			logging = false;
			checkBoxLog.setSelected(false);
		}
	}
	
	/**
	 * When connected, the disconnect notice is sent first, and the finally block runs System.exit
	 * whether or not building that message throws.
	 */
	private void exit() {
		if (connected) {
			try {
				sendToServer(new ChatProtocol((byte) 3));
			} catch (InvalidMessageException e) {
				textConversacion.append(e.toString() + "\n");
			} finally {
				System.exit(0);
			}
		} else {
			System.exit(0);
		}
	}
	
	public static String getIP() {
		return textFieldIP.getText();
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException on text such as "60a0"; it propagates out of
	 * the event handler before connect is called.
	 */
	public static int getPort() {
		return Integer.parseInt(textFieldPuerto.getText());
	}
	
    public static String getNick() {
    	return textFieldNick.getText();
    }
	
    /**
     * Inicia el socket con la info de conexion dada.
     */
	private boolean initSocket(String ip, int port) {
		if (socket == null) {
			try {
				socket = new Socket(ip, port);
				ois = new ObjectInputStream(socket.getInputStream());
				// The filter is set right after construction and before any readObject, so every
				// object read from this stream is checked.
				ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(ACCEPTED_CLASSES));
				oos = new ObjectOutputStream(socket.getOutputStream());
				return true;
			} catch (UnknownHostException e) {
				textConversacion.append(e.toString() + "\n");
				return false;
			} catch (IOException e) {
				textConversacion.append(e.toString() + "\n");
				// A socket that opened without its streams is closed and dropped, so that the next
				// Conectar can try again.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException closeError) {
					}
					socket = null;
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Inicia el socket, el thread lector y envia el nick al servidor.
	 */	
	public void connect(String ip, int port, String nick) {
		textConversacion.append("Conectando... ");
		if (initSocket(ip, port)) {
			connected = true;
			new Lector();
			setNick();
			sendNick();
			setConnected();
		}
	}

    /**
     * Stores the field text that sendNick sends next, so myNick and the sent nick are the same
     * string.
     */
    private void setNick() {
    	myNick = textFieldNick.getText();
    }
    
	/**
	 * Sends code 0 with the nick field text; a message error is appended without a trailing
	 * newline.
	 */
	private void sendNick() {
		try {
			sendToServer(new ChatProtocol((byte) 0, getNick()));
		} catch (InvalidMessageException e) {
			textConversacion.append(e.toString());
		}
	}
	
	/**
	 * DefaultListModel.addElement accepts duplicates, so unlike refreshList this can list a name
	 * twice.
	 */
	public static void addUser(String user) {
		listModel.addElement(user);
	}
	
	/**
	 * Removes the first equal entry only and does nothing if the name is absent.
	 */
	public static void removeUser(String user) {
		listModel.removeElement(user);
	}
	
	public static void addMySelf() {
		listModel.addElement(myNick);
	}
	
	/**
	 * Appends the text as is, so the caller supplies any newline.
	 */
	public static void printUserMessage(String text) {
		textConversacion.append(text);
	}
	
	/**
	 * Adds only the names not already listed and never removes any. Example: list {a, b} and users
	 * [b, c] give {a, b, c}.
	 */
	public static void refreshList(Vector<String> users) {
		for (int i = 0; i < users.size(); i++) {
			if (!listModel.contains(users.get(i))) {
				listModel.addElement(users.get(i));
			}
		}
	}
	
	/**
	 * Sends code 4 with no arguments; any reply is not handled here.
	 */
	public static void sendListRequest() {
		try {
			sendToServer(new ChatProtocol((byte) 4));
		} catch (InvalidMessageException e) {
			textConversacion.append(e.toString() + "\n");
		}
	}
	/**
	 * Sends code 7 with the nick field text and the other user's name.
	 */
	public static void sendPrivACK(String myFriend) {
		System.out.println("ENVIO PRIVACK");
		try {
			sendToServer(new ChatProtocol((byte) 7, getNick(), myFriend));
		} catch (InvalidMessageException e) {
			textConversacion.append(e.toString() + "\n");
		}
	}
	/**
	 * Same as sendPrivACK but with code 9.
	 */
	public static void sendPrivNACK(String myFriend) {
		System.out.println("ENVIO PRIVNACK");
		try {
			sendToServer(new ChatProtocol((byte) 9, getNick(), myFriend));
		} catch (InvalidMessageException e) {
			textConversacion.append(e.toString() + "\n");
		}
	}
	
	/**
	 * Este es el unico metodo que deberia usarse para enviar mensajes al socket.
	 */
	private static void sendToServer(ChatProtocol message) {
		try {
			oos.writeObject(message);
		} catch (IOException e) {
			textConversacion.append(e.toString() + "\n");
		}		
	}
	
	/**
	 * Sends code 2 with the text from getText; the input is cleared only when building the message
	 * succeeds.
	 */
	private void sendText() {
		try {
			sendToServer(new ChatProtocol((byte) 2, getText()));
			borraTexto();
		} catch (InvalidMessageException e) {
			textConversacion.append(e.toString() + "\n");
		}
	}
	
	/**
	 * Adds a newline to the typed text, so "hola" is sent as "hola\n" and an empty field still
	 * sends "\n".
	 */
	private String getText() {
		if (textEnviar.getText() == null) {
			return new String("");
		} else {
			return textEnviar.getText() + "\n";
		}
	}
	
	private void borraTexto() {
		textEnviar.setText("");
		textEnviar.requestFocus();
	}
	
	/**
	 * Also focuses the nick field and selects its text, so a new nick can be typed straight away.
	 */
	private static void setDisconnected() {
		connected = false;
		buttonConectar.setEnabled(true);
		buttonDesconectar.setEnabled(false);
		buttonEnviar.setEnabled(false);
		textFieldIP.setEditable(true);
		textFieldPuerto.setEditable(true);
		textFieldNick.setEditable(true);
		textFieldNick.requestFocus();
		textFieldNick.selectAll();
	}
	
	/**
	 * Locks the IP, port and nick fields so the values used for the open connection cannot be
	 * edited, and moves focus to the send area.
	 */
	private static void setConnected() {
		buttonConectar.setEnabled(false);
		buttonDesconectar.setEnabled(true);
		buttonEnviar.setEnabled(true);
		textFieldIP.setEditable(false);
		textFieldPuerto.setEditable(false);
		textFieldNick.setEditable(false);
		textEnviar.requestFocus();
		connected = true;
	}
	
	public static boolean isConnected() {
		return connected;
	}

}
