/*
 * Entry point of the installer. On Windows, Linux or macOS it takes an exclusive file lock in the
 * user's home so that only one instance runs, then calls install() on the installer from
 * Installer.getInstance(), shows the outcome in a dialog and exits. Install failures set an error
 * flag, and the message of an InstallerException is kept for display. When the lock is obtained, a
 * shutdown hook is registered that releases the lock and deletes its file, and System.exit
 * triggers that hook.
 */
package br.jus.trt3.installer;

import br.jus.trt3.util.gui.SwingUtil;
import br.jus.trt3.util.os.OperatingSystemInfo;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.SystemUtils;
import org.tinylog.Logger;

/**
 * Classe principal para instalacao do assinador em Browsers
 */ 
public class Main {
	
	public static void main(String[] args) {
		
    	try {
    		Logger.info("Iniciando instalador do Assinador Digital do TRT3");
    		boolean erro = false;
    		JFrame frame = SwingUtil.createJFrame();
    		String message = null;
    			
    		if (SystemUtils.IS_OS_WINDOWS || 
    			SystemUtils.IS_OS_LINUX || 
    			SystemUtils.IS_OS_MAC_OSX) {
    			
				// A false result covers both a lock held by another process and any error while
				// creating or locking the file.
				if (! lockInstance(OperatingSystemInfo.getInstance().getUserHome().getAbsolutePath() + File.separator + "Trt3SignerInstaller.lock")) {
	        		JOptionPane.showMessageDialog(frame, "Não é possível prosseguir com esta instalação... \r\n" +
	    					"Verifique se já existe outro Instalador em execução ou reinicie seu computador. \r\n" +
	    					"Se o problema persistir contate o suporte.", "Instalador do Assinador do TRTMG", JOptionPane.INFORMATION_MESSAGE);		

	        		System.exit(0);
        		}
    			    			
	        	try { 
	        		Installer installer = Installer.getInstance();
	        		// When install() returns false, the error flag is set but message stays null,
	        		// so the generic error text is shown.
	        		erro = ! installer.install();
				} catch (InstallerException e) { 
					erro = true;
		        	message = e.getMessage(); 
				} catch (IOException e) { 
					erro = true;
					Logger.error(e);
				} catch (TemplateException e) {
					erro = true;
					Logger.error(e);
				} catch (IllegalArgumentException e) {
					erro = true;
					Logger.error(e);
				}
    		}
    		else {
        		JOptionPane.showMessageDialog(frame, "Seu sistema operacional não é suportado por essa versão.", "Instalador do Assinador do TRTMG", JOptionPane.INFORMATION_MESSAGE);					
        		frame.dispose();
        		System.exit(0);
    		}
            
    		
    		if (erro) {
    			// message is non-null only after an InstallerException, and that case is shown as
    			// an install completed with failures, followed by the log folder taken from
    			// user.dir.
    			if (message == null) {
    				message = "Erro na instalação... Contate o suporte.";
    			} else {
    				message = "Instalação concluída com falhas... \r\n" + message + "\r\n" + 
    						  "Arquivos de log do instalador disponíveis em " + System.getProperty("user.dir");
    			}
    			JOptionPane.showMessageDialog(frame, message, "Instalador do Assinador do TRTMG", JOptionPane.INFORMATION_MESSAGE);
    		} else {
    			JOptionPane.showMessageDialog(frame, "Instalação concluída com sucesso", "Instalador do Assinador do TRTMG", JOptionPane.INFORMATION_MESSAGE);    			
    		}
    		
    		frame.dispose();
    		System.exit(0);
    			
		} catch (Exception e) {
			// Any other exception that reaches here is only logged: no dialog is shown and
			// System.exit is not called on this path.
			Logger.error(e);
		}		

	}


	/**
	 * Garante que apenas uma instancia do instalador seja executada por vez
	 * @param lockFile
	 * @return
	 */
	private static boolean lockInstance(final String lockFile) {
	    try {
	        final File file = new File(lockFile);
	        
	        final RandomAccessFile randomAccessFile = 
	            new RandomAccessFile(file, "rw");
	        
	        // tryLock returns null without blocking when another process already holds the lock,
	        // and that case falls through to return false.
	        final FileLock fileLock = randomAccessFile.getChannel().tryLock();
	        if (fileLock != null) {
	        	
	            // The lock is held for the life of the JVM, and randomAccessFile stays open until
	            // this hook runs, since closing its channel would release the lock.
	            Runtime.getRuntime().addShutdownHook(new Thread() {
	                @Override
	                public void run() {
	                    try {
	                    	fileLock.release();
	                        randomAccessFile.close();
	                        file.delete();
						} catch (Exception e) {
	                        Logger.error("Incapaz de remover o arquivo de lock: " + 
	                            lockFile, e);
						}
	                }
	            });
	            
	            return true;
	        }
	    } catch (Exception e) {
	    	Logger.error("Não foi possível criar ou dar lock no arquivo: " + 
	            lockFile, e);
	    }
	    return false;
	}

}
