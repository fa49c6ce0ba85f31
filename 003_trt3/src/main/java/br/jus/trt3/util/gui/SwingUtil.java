package br.jus.trt3.util.gui;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.PointerInfo;

import javax.swing.JFrame;

/**
 * Classe de utilidades para construção de componentes visuais do SWING
 * 
 *
 */
public class SwingUtil {
	
	/**
	 * Builds a hidden, always-on-top frame bound to the default configuration of the screen under
	 * the mouse pointer.
	 */
	public static JFrame createJFrame() {
		// Gambi confusa para pegar a posição da tela em um determinado monitor da máquina
		PointerInfo ponteiroDoMouse = MouseInfo.getPointerInfo();
		String id = ponteiroDoMouse.getDevice().getIDstring();
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    	GraphicsDevice[] screens = ge.getScreenDevices();
    	
    	GraphicsDevice pointerScreen = null;
    	for (GraphicsDevice graphicsDevice : screens) {
    		if(graphicsDevice.getIDstring().equals(id)) {
    			pointerScreen = graphicsDevice;
    		}
    	}
    	// If no device ID matched the pointer's device, the first reported screen is used.
    	if(pointerScreen == null) {
    		pointerScreen = screens[0];
    	}
    	
    	JFrame mainFrame = new JFrame(pointerScreen.getDefaultConfiguration());
    	mainFrame.setAlwaysOnTop(true);
    	mainFrame.setVisible(false);
    	return mainFrame;
	}
}
