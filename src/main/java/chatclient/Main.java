package chatclient;

/**
 * <p>Título: Main</p>
 * <p>Descripción: Clase principal para arrancar el cliente. </p>
 */

public class Main {
  public static MainFrame mainFrame=null;
  public Main() {
  }

  public static void main(String[] args) {
    mainFrame = new MainFrame();
  }
}
