/*
 * Unchecked exception install() throws with a message for the user.
 */
package br.jus.trt3.installer;

public class InstallerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InstallerException(String message) {
        super(message);
    }

}
