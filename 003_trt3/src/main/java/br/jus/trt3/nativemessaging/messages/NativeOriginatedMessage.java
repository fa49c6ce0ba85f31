package br.jus.trt3.nativemessaging.messages;

/**
 * Mensagem iniciada pelo aplicativo nativo e enviada à extensão.
 */
public class NativeOriginatedMessage {

	/** Tipos de mensagem iniciada pelo nativo. */
	public enum OriginatedNativeType {
		CONFIG_CHANGED_ANOTHER_INSTANCE
	}

	private OriginatedNativeType type;
	private String messageString;

	public void setType(OriginatedNativeType type) {
		this.type = type;
	}

	public void setMessageString(String messageString) {
		this.messageString = messageString;
	}

	@Override
	public String toString() {
		return "NativeOriginatedMessage [type=" + type + ", messageString=" + messageString + "]";
	}
}
