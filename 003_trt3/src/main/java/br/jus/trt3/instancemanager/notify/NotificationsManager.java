package br.jus.trt3.instancemanager.notify;

import br.jus.trt3.instancemanager.dao.NativeInstanceDao;
import br.jus.trt3.instancemanager.dao.NotifyInstanceDao;
import br.jus.trt3.instancemanager.model.NativeInstance;
import br.jus.trt3.instancemanager.model.NotifyInstance;
import br.jus.trt3.instancemanager.model.NotifyInstanceType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.EnumUtils;
import org.tinylog.Logger;

/**
 * Singleton that polls the database every 5 s for notifications to this instance and dispatches
 * them to listeners by type.
 */
public class NotificationsManager {
	
	
	/**
	 * Set once by getInstance(String). The first caller's instanceID wins, and later IDs are
	 * ignored.
	 */
	public static NotificationsManager instance;
	protected String instanceID = null; 
	/**
	 * 5 * 1000 = 5000 ms. The sleep comes after processing, so a full cycle takes processing time
	 * plus 5 s.
	 */
	private static final long NOTIFICATIONS_PROCESS_INTERVAL = 5 * 1000;//tempo de ciclo para processar as notificações
	/**
	 * Filled with an empty list for every enum value in the constructor, so get() never returns
	 * null for a known type.
	 */
	private HashMap<NotifyInstanceType, List<NotificationListener>> hashListeners = new HashMap<NotifyInstanceType, List<NotificationListener>>();
	private Thread threadNotificationsProcess =null;

	
	private NotificationsManager(String instanceID) {
		Logger.debug("instanciando NotificationsManager na instância ID: " + instanceID );
		this.instanceID = instanceID;
		
		//cria os hash das listas de listeners
		NotifyInstanceType[] notifyTypes = NotifyInstanceType.values();
		for (NotifyInstanceType notifyInstanceType : notifyTypes) {
			hashListeners.put(notifyInstanceType, new CopyOnWriteArrayList<NotificationListener>());
		}
		
		//inicia o processo de notificações
		threadNotificationsProcess = new Thread(new NotificationsProcess());
		threadNotificationsProcess.setName("Thread Notifications Process");
		threadNotificationsProcess.start();
		Logger.debug("NotificationsManager instanciado na instância ID: " + instanceID );
	}
	
	/**
	 * Synchronized so concurrent first calls create only one manager and one polling thread.
	 */
	public static synchronized NotificationsManager getInstance(String instanceID) {
		Logger.debug("Obtendo instância NotificationsManager, instância ID: " + instanceID);
		if (instance == null) {
			instance = new NotificationsManager(instanceID);
		}
		return instance;
	}
	
	
	/**
	 * Requires getInstance(String) to have run first, otherwise it throws.
	 */
	public static NotificationsManager getInstance() {
		Logger.debug("Obtendo instância NotificationsManager, instância ID: "
				+ (NotificationsManager.instance != null ? NotificationsManager.instance.instanceID : null));
		if (instance != null) {
			return instance;
		} else {
			throw new RuntimeException("Instância deve ser criada na inicialização .");
		}
	}
	

	
	/**
	 * Envia a notificação para todas as outras instâncias
	 * @param type
	 * @param message
	 */
	public boolean sendNotificationToAllOtherInstances(NotifyInstanceType type, String message){

		Logger.debug(String.format("Enviando notificação à todas as instâncias, instância ID origem %s, type %s, "
				+ "message %s ", instance.instanceID, type, message));
		
		//obtém todas as instâncias
		NativeInstanceDao nativeDao = new NativeInstanceDao();
		List<NativeInstance> instances = nativeDao.findAll();
		boolean result = true;
		// Because && short-circuits, once a send fails the remaining instances are skipped.
		// Returns true when there are no other instances.
		for (NativeInstance nativeInstance : instances) {
			
			//verifica se não é disparado a notificação para a própria aplicação
			if (!this.instanceID.equals(nativeInstance.getId())) {
				result = result && sendNotification(type, nativeInstance.getId(), message);
			}
		}
		
		return result;
	}
	
	/**
	 * Método usado para notificar outra instância
	 * @param type
	 * @param recipientNativeInstanceID
	 * @param message
	 */
	public boolean sendNotification(NotifyInstanceType type, String recipientNativeInstanceID, String message){

		// Save failures are logged and reported as false, never thrown.
		Logger.debug(String.format("Enviando notificação instância ID origem %s, ID destino %s, type %s, message %s ", 
				instance.instanceID, recipientNativeInstanceID, type, message));

		NotifyInstance notifyInstanceObj = new NotifyInstance();
		notifyInstanceObj.setMessageType(type.name());
		notifyInstanceObj.setSenderInstanceID(this.instanceID);
		notifyInstanceObj.setRecipientInstanceID(recipientNativeInstanceID);
		notifyInstanceObj.setDataHora(Calendar.getInstance().getTime());
		// Stays unread until the recipient's polling cycle picks it up.
		notifyInstanceObj.setLida(false);
		notifyInstanceObj.setMessage(message);
		
		try {
			NotifyInstanceDao notifyInstanceDao = new NotifyInstanceDao();
			notifyInstanceDao.saveOrUpdate(notifyInstanceObj);
			return true;
		} catch (Exception e) {
			Logger.error(e, "Erro ao enviar notificação. instance ID:  " + this.instanceID + ", type: " + type +
					", recipient: " +  recipientNativeInstanceID + ", message: " + message);
		}
		return false;
	}
	
	
	
	/**
	 * Thread para procurar por notificações a ser processadas
	 *
	 */
	class NotificationsProcess  implements Runnable{


		public NotificationsProcess() {
		}

		/**
		 * The loop ends only through an exception, and interruption stops polling for good.
		 * processNotifications catches its own exceptions, so those do not end the loop.
		 */
		public void run() {
			try {
				while(true){
					//processa as notificações
					processNotifications();

					// Sleeping after processing makes the first poll run right away.
					Thread.sleep(NotificationsManager.NOTIFICATIONS_PROCESS_INTERVAL);
				}
			} catch (InterruptedException e) {
				Logger.error(e, "Erro NotificationsProcess " + instanceID);				
			} catch (Exception e) {
				Logger.error(e, "Erro NotificationsProcess" + instanceID);				
			}

		}

	}
	
	
	/**
	 * Processa os notificações existentes para esta instância
	 */
	public void processNotifications(){
		
		try {
			Integer messageid = null;
			NotifyInstanceDao notifyInstanceDao = new NotifyInstanceDao();
			// Loads every instance's notifications and filters them in memory.
			List <NotifyInstance> notifications = notifyInstanceDao.findAll();
			
			Logger.debug("Notificações totais no banco: " + notifications);
			for (NotifyInstance notifyInstance : notifications) {
				messageid = notifyInstance.getId();
				// Only unread messages addressed to this instance are handled.
				if (notifyInstance.getRecipientInstanceID() != null &&
						this.instanceID.equals(notifyInstance.getRecipientInstanceID()) && 
						!notifyInstance.isLida()) {
				
					Logger.debug("Notificação para processar: " + notifyInstance);
					
	
					//verifica se existe listeners para o Type processado
					// Um tipo que esta versão não conhece (ou nenhum) não tem listeners: a notificação
					// só é marcada como lida, e as seguintes são processadas.
					NotifyInstanceType notifyInstanceType = EnumUtils.getEnum(NotifyInstanceType.class, notifyInstance.getMessageType());
					
					List<NotificationListener> listenersByType = hashListeners.getOrDefault(notifyInstanceType, new ArrayList<NotificationListener>());
					for (NotificationListener notificationListener : listenersByType) {
						// Send a notification to each Listener  
						Logger.debug("Notificando Listener: " + notifyInstance);
						
						//dispara a execução dos listeners em uma thread separada
						Thread t = new Thread(new Runnable() {
							
							//método que vai ser executado pela thread
							public void run() {
								notificationListener.notify(notifyInstance);
								Logger.debug("Notify do Listener invocado: " + notificationListener);
							}
						});
						
						t.start();
					}
					
					//se foi disparado todos os registros para os listeners, então 
					//modifica a flag de mensagem lida
					try {
						// Marked read as soon as the threads start, not when the listeners finish.
						// If this save fails, the message stays unread and its listeners run again
						// on the next cycle.
						notifyInstance.setLida(true);
						notifyInstanceDao.saveOrUpdate(notifyInstance);
						
						Logger.debug("Notificação lida " +  notifyInstance);
						
					} catch (Exception e) {
						Logger.error(e, "Não foi possível confirmar a leitura da mensagem no banco. Mensagem ID" + messageid);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(e, "Erro no processar notificações");
		}
	}
	
	/**
	 * adiciona listener que será notificado de acordo com o seu tipo
	 * @param type
	 * @param listener
	 */
	public void addListener(NotifyInstanceType type, NotificationListener listener) {
		// Adding the same listener twice registers it twice, so it is notified twice.
		List<NotificationListener> listenersByType = hashListeners.get(type);
		if (listenersByType == null) {
			listenersByType = new CopyOnWriteArrayList<NotificationListener>();
			hashListeners.put(type, listenersByType);
		}
		listenersByType.add(listener);
		Logger.debug(String.format("Listener adicionado. Type: %s, Listenter %s", type, listener));
	}

	/**
	 * remove o listener de todos os tipos
	 * @param listener
	 */
	
	public void removeListener(NotificationListener listener) {
		Set<NotifyInstanceType> keySet = hashListeners.keySet();
		for (NotifyInstanceType notifyInstanceType : keySet) {
			List<NotificationListener> listenersByType = hashListeners.get(notifyInstanceType);
			if (listenersByType == null) {
				listenersByType = new ArrayList<NotificationListener>();
			}
			// List.remove drops only the first occurrence for each type.
			listenersByType.remove(listener);
			Logger.debug(String.format("Listener removido. Type: %s, Listenter %s", notifyInstanceType, listener));
		}	
	}
}
