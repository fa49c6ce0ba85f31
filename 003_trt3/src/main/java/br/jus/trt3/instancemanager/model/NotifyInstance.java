/*
 * Notification entity sent from a sender instance to a recipient instance, with a type, a time, a
 * read flag and a message text. messageID is the entity id. Unlike the other entities, a new
 * object already has one, drawn at random from 1 to Integer.MAX_VALUE - 1, so it is never zero or
 * negative before it is saved.
 */
package br.jus.trt3.instancemanager.model;

import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Notificação de uma instância para outra (TB_NOTIFY_INSTANCE).
 */
public class NotifyInstance extends Entidade<Integer> {

	/** Cada nova notificação recebe um id próprio; o lido do banco o substitui. */
	private Integer messageID = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
	private String messageType;
	private String senderInstanceID;
	private String recipientInstanceID;
	private Date dataHora;
	private Boolean lida;
	private String message;

	@Override
	public Integer getId() {
		return messageID;
	}

	/**
	 * Overrides the random id. InstanceManagerTest uses this to give saved notifications the fixed
	 * ids 1 and 2.
	 */
	public void setMessageID(Integer messageID) {
		this.messageID = messageID;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getSenderInstanceID() {
		return senderInstanceID;
	}

	public void setSenderInstanceID(String senderInstanceID) {
		this.senderInstanceID = senderInstanceID;
	}

	public String getRecipientInstanceID() {
		return recipientInstanceID;
	}

	public void setRecipientInstanceID(String recipientInstanceID) {
		this.recipientInstanceID = recipientInstanceID;
	}

	public Date getDataHora() {
		return dataHora;
	}

	public void setDataHora(Date dataHora) {
		this.dataHora = dataHora;
	}

	/**
	 * Boxed Boolean, so the value is null until set. Callers that unbox it need to handle that
	 * case.
	 */
	public Boolean isLida() {
		return lida;
	}

	public void setLida(Boolean lida) {
		this.lida = lida;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "NotifyInstance [messageID=" + messageID + ", messageType=" + messageType + ", senderInstanceID="
				+ senderInstanceID + ", recipientInstanceID=" + recipientInstanceID + ", dataHora=" + dataHora
				+ ", lida=" + lida + ", message=" + message + "]";
	}
}
