package br.jus.trt3.service.assinatura.util;

import br.jus.trt3.util.gui.SwingUtil;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Solicita ao usuário o PIN do token/cartão ou a senha do arquivo PKCS#12 em um diálogo modal.
 * Cancelar ou fechar o diálogo lança PasswordCallbackCancelException.
 */
public class PinCallbackHandler implements CallbackHandler {

	/** Caminho do arquivo PKCS#12, ou null para PIN de token/cartão */
	private final String pkcs12Path;

	public PinCallbackHandler() {
		this(null);
	}

	public PinCallbackHandler(String pkcs12Path) {
		this.pkcs12Path = pkcs12Path;
	}

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (!(callback instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			PasswordCallback pc = (PasswordCallback) callback;
			char[] senha = pedeSenha(pc.getPrompt());
			if (senha == null) {
				throw new PasswordCallbackCancelException();
			}
			// setPassword guarda uma cópia
			pc.setPassword(senha);
			Arrays.fill(senha, ' ');
		}
	}

	/**
	 * Mostra o diálogo modal (como os demais diálogos da aplicação, sobre o frame de SwingUtil);
	 * null se o usuário cancelou ou fechou.
	 */
	private char[] pedeSenha(String prompt) {
		JFrame frame = SwingUtil.createJFrame();
		try {
			JPanel painel = new JPanel(new GridLayout(0, 1));
			if (prompt != null && !prompt.isEmpty()) {
				painel.add(new JLabel(prompt));
			}
			if (pkcs12Path != null) {
				painel.add(new JLabel("Senha do arquivo PKCS#12: " + pkcs12Path));
			} else {
				painel.add(new JLabel("Digite o PIN do certificado:"));
			}
			JPasswordField campo = new JPasswordField(20);
			painel.add(campo);
			String titulo = pkcs12Path != null ? "Senha do certificado" : "PIN do certificado";
			// O foco inicial do JOptionPane iria para o botão OK; o PIN deve ser digitável de imediato
			JOptionPane pane = new JOptionPane(painel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
				private static final long serialVersionUID = 1L;

				@Override
				public void selectInitialValue() {
					campo.requestFocusInWindow();
				}
			};
			JDialog dialog = pane.createDialog(frame, titulo);
			dialog.setVisible(true);
			dialog.dispose();
			Object opcao = pane.getValue();
			return Integer.valueOf(JOptionPane.OK_OPTION).equals(opcao) ? campo.getPassword() : null;
		} finally {
			frame.dispose();
		}
	}
}
