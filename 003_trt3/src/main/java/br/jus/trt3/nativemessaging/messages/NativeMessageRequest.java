package br.jus.trt3.nativemessaging.messages;

/**
 * Requisição recebida da extensão: {"id":…,"action":…,"request":…}.
 * 
 * @param <T> tipo do conteúdo da requisição
 */
public class NativeMessageRequest<T> {

	/** Identificador da requisição, devolvido como requestId na resposta. */
	protected String id;
	/** Ação que identifica o serviço. */
	protected String action;
	/** Conteúdo da requisição. */
	protected T request;
	/** Texto JSON recebido, tal como chegou. */
	protected transient String originalJson;

	public NativeMessageRequest() {
		super();
	}

	public NativeMessageRequest(String id, String action, T request) {
		super();
		this.id = id;
		this.action = action;
		this.request = request;
	}

	public String getId() {
		return id;
	}

	public String getAction() {
		return action;
	}

	public T getRequest() {
		return request;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public void setOriginalJson(String originalJson) {
		this.originalJson = originalJson;
	}

	@Override
	public String toString() {
		return "NativeMessageRequest [id=" + id + ", action=" + action + ", request=" + request + "]";
	}
}
