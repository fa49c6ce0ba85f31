package br.jus.trt3.instancemanager;

import br.jus.trt3.instancemanager.dao.NativeInstanceDao;
import br.jus.trt3.instancemanager.model.NativeInstance;
import br.jus.trt3.instancemanager.notify.NotificationsManager;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

/**
 * Classe utilizada para Gerenciar e coordenar nodos.
 */
public class InstanceManager  {

	/**
	 * Intervalo para cada HeartBeat
	 */
	private static final int HEARTBEAT_INTERVAL = 5000;


	/** 
	 * Instância singleton. 
	 */
	protected static InstanceManager instance = null;

	/**
	 * ID da instância atual.
	 */
	protected String instanceID = null;

	/**
	 * Thread de Heart Beat;
	 */
	protected Thread threadHeartBeat = null;

	/**
	 * Item da Classe NativeInstance referente a instância desta classe.
	 */
	protected NativeInstance nativeInstance = null;

	/**
	 * Acessa Banco para salvar NativeInstance.
	 */
	protected NativeInstanceDao nativeInstanceDao = new NativeInstanceDao(); 

	/**
	 * Gerenciador do nodo do coordenador corrente.
	 */
	protected CoordinatorManager coordinatorManager = null;

	/**
	 * Gerenciador de Recebimento das mensagens no Banco. 
	 */
	protected NotificationsManager notificationManager = null;


	/**
	 * Becomes true only when a database connection existed at construction and every manager was
	 * created. The heartbeat thread checks it on every cycle.
	 */
	protected AtomicBoolean active = new AtomicBoolean(false);




	private InstanceManager() {
		Logger.info("Iniciando InstanceManager...");
		instanceID = generateInstaceID();
        Logger.debug("Gerando instância: " + instanceID);
		// With no connection nothing is registered and no thread or manager is started, so the
		// instance stays inactive and unregisterInstance later returns false.
		if (DBConnectionFactory.getInstance().getDBConnection().isPresent()) {
			// This must run before the heartbeat thread starts, so that the row and nativeInstance
			// exist before the first beat.
			registerInstance();
			Logger.debug(instanceID+":  Instância registrada.");
			Logger.debug(instanceID+": Iniciando Heart Beat da Instância ");
			threadHeartBeat = new Thread(new HeartBeatProcess());
			threadHeartBeat.setName("Thread Heart Beat");
			threadHeartBeat.start();
			Logger.debug(instanceID+": Iniciando Coordenador Manager ");
			coordinatorManager = CoordinatorManager.getInstance(instanceID);
			Logger.debug(instanceID+": Coordenador Manager instanciado");
			Logger.debug(instanceID+": Iniciando Notification Manager ");
			notificationManager = NotificationsManager.getInstance(instanceID);
			Logger.debug(instanceID+": Notification Manager instanciado");
			// This is set last. The heartbeat thread is already running but sends nothing while
			// this is false, so no beat goes out before both managers exist.
			active.set(true);
		}
		else {
		    Logger.debug("Instância: " + instanceID + " não gerenciada. Sem conexão de banco.");
			active.set(false);
		}
		Logger.info("InstanceManager instanciado.");
	}

	public boolean isActive() {
		return active.get();
	}

	public String getInstanceID() {
		return instanceID;
	}

	/**
	 * Acessa a classe.
	 */
	public static synchronized InstanceManager getInstance() {
		// The method is synchronized so that concurrent first calls create only one instance.
		if (instance == null) {
			instance = new InstanceManager();
		}
		return instance;
	}

	/**
	 * Libera classe singleton e deleta instância de dentro do Banco.
	 */
	public static void releaseInstance() {
		if (instance != null) {
			// O heart beat para antes de a linha ser excluída, senão ele a registraria de novo; o
			// lock espera o beat em curso.
			synchronized (instance) {
				instance.active.set(false);
			}
			// This must run before the ID is cleared, because unregisterInstance returns false
			// when instanceID is null.
			instance.unregisterInstance();
			instance.instanceID=null;
			instance = null;
		}
	}


	/**
	 * Registra a Instância no Banco.
	 */
	protected boolean registerInstance() {
		// The ID is regenerated when releaseInstance has cleared it, so a row is never saved
		// without an ID.
		if (instanceID == null) {
			instanceID = generateInstaceID();
		}
		nativeInstance = new NativeInstance();
		nativeInstance.setId(instanceID);
		nativeInstance.setDataHoraCriacao(Calendar.getInstance().getTime());
		nativeInstance.setDataHoraLastKeepAlive(Calendar.getInstance().getTime());
		nativeInstanceDao.saveOrUpdate(nativeInstance);
		return true;
	}


	/**
	 * Deleta Instância do Banco.
	 */
	protected boolean unregisterInstance() {
		if (instanceID==null || nativeInstance==null) {
			return false;
		}
		// The coordinator is released before the row is deleted. A failed delete is only logged at
		// debug level and the method still returns true.
		if (coordinatorManager!=null) {
			coordinatorManager.release();
		}
		if (nativeInstanceDao==null) {
			nativeInstanceDao = new NativeInstanceDao();
		}
		try {
			nativeInstanceDao.delete(instanceID);
		} catch (Exception ex) {
		    Logger.debug(ex, "Erro ao excluir instância " + instanceID + " do banco.");
		}
		return true;
	}


	/**
	 * Gera o Instance ID.
	 */
	private String generateInstaceID() {
		return UUID.randomUUID().toString();
	}


	/**
	 * Envia heart beat da instância para o banco, para que todos saibam que esta instância está ativa na rede.
	 */
	protected boolean sendHeartBeat() {
		if (nativeInstanceDao==null) {
			nativeInstanceDao = new NativeInstanceDao();
		}
		// The row is re-read on every beat. If it has been deleted elsewhere, it is recreated
		// under the same ID with a new creation time.
		nativeInstance = nativeInstanceDao.findById(instanceID);
		if (nativeInstance==null) {
			registerInstance();
			return true;
		}
		try {
			// A failure here returns false, and the loop ignores that result.
			nativeInstance.setDataHoraLastKeepAlive(Calendar.getInstance().getTime());
			nativeInstanceDao.saveOrUpdate(nativeInstance);
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	class HeartBeatProcess implements Runnable {

		public HeartBeatProcess() {

		}

		@Override
		public void run() {
			try {
				// Loops until interrupted. Any exception ends the thread, and no further beats are
				// sent.
				while(true) {
					// Sob o mesmo lock de releaseInstance: depois da liberação nenhum beat começa.
					synchronized (InstanceManager.this) {
						if (active.get()) {
							sendHeartBeat();
						}
					}
					// Waits 5000 ms, that is 5 seconds, between beats, whether or not a beat was
					// sent.
					Thread.sleep(HEARTBEAT_INTERVAL);
				}
			} catch (InterruptedException ex) {
				Logger.error(ex, "Erro no HeartBeat da instância "+instanceID);
			} catch (Exception ex) {
				Logger.error(ex, "Erro no HeartBeat da instância "+instanceID);
			}
		}
	}

}
