package br.jus.trt3.instancemanager;

import br.jus.trt3.instancemanager.model.NativeInstanceMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

/**
 * <b>Padrão Singleton</b>
 * 
 * - Gerencia conexão com o Banco de dados do h2database para o instance
 * manager.
 * 
 * - Cria/atualiza as tabelas do h2database, para o instance manager, caso não
 * existam.
 *
 */
public class DBConnectionFactory {

	private Connection DBConnection = null;

	private static DBConnectionFactory instance = null;

	/**
	 * The H2 file lives under the user's home directory. AUTO_SERVER lets several processes share
	 * the same file, and DB_CLOSE_ON_EXIT=FALSE stops H2 from closing it at JVM shutdown.
	 */
	private static String JDBC_URL = "jdbc:h2:~/assinador/db/trt3signer;DB_CLOSE_ON_EXIT=FALSE;AUTO_SERVER=TRUE";
	private static String USERNAME = "trt3signer";
	private static String PASSWORD = "DB_PASSWORD_PLACEHOLDER";

	protected AtomicBoolean initialized = new AtomicBoolean(false);

	private DBConnectionFactory() {
	}

	/**
	 * Not synchronized. A failed first connection still returns the instance, and getConnection
	 * tries again later.
	 */
	public static DBConnectionFactory getInstance() {
		if (instance == null) {
			instance = new DBConnectionFactory();
			boolean conectado = instance.connect();
			if (!conectado) {
				Logger.debug("Não foi possível fazer conexão na primeira instanciação.");
			} else {
				Logger.debug("Banco de dados conectado!");
			}
		}
		return instance;
	}

	/**
	 * A cached connection is reused if it answers within 2 seconds. Otherwise connect runs again,
	 * and that also checks the schema again.
	 */
	private Optional<Connection> getConnection() {
		if (DBConnection != null) {
			try {
				if (DBConnection.isValid(2)) {
					return Optional.of(DBConnection);
				}
				// A conexão inválida é fechada antes de se abrir outra.
				DBConnection.close();
			} catch (SQLException e) {
			}
		}
		if (instance.connect()) {
			return Optional.of(DBConnection);
		}
		Logger.error("Erro ao criar conexão de banco de dados.");
		return Optional.empty();
	}

	/**
	 * Método para capturar a conexão do banco de dados...
	 * 
	 * Quando o banco de dados é inicializado, é uma {@link Optional} de uma
	 * {@link Connection} válida.
	 * 
	 * @return {@link Connection}
	 */
	public Optional<Connection> getDBConnection() {
		// Polls once per second, up to 60 times (60 s), for initialization. An interrupt stops the
		// wait early. In both cases a connection is still attempted.
		final int MAXIMUM_ACTIVATION_WAIT = 1 * 60 * 1000;
		final int ACTIVATION_WAIT_INTERVAL = 1 * 1000;
		int count = 0;
		Logger.trace("Iniciando Intervalo espera pela inicialização do banco de dados.");
		while (!initialized.get()) {
			if (count * ACTIVATION_WAIT_INTERVAL < MAXIMUM_ACTIVATION_WAIT) {
				try {
					Logger.debug("Intervalo de espera pela inicialização...");
					Thread.sleep(ACTIVATION_WAIT_INTERVAL);
					Logger.debug("Intervalo de espera pela inicialização.");
					count++;
				} catch (InterruptedException e) {
					Logger.debug("Erro para aguardar intervalo de espera pela inicialização.");
					break;
				}
			} else {
				Logger.debug("Intervalo máximo de espera pela inicialização do banco de dados foi atingido.");
				break;
			}
		}
		Logger.trace("Finalizado Intervalo de espera pela inicialização do banco de dados.");
		return getConnection();
	}

	/**
	 * True only when an open, valid connection was closed. A missing or already invalid connection
	 * gives false.
	 */
	public static boolean closeConnection() {
		if (instance.DBConnection != null) {
			try {
				if (!instance.DBConnection.isValid(2))
					return false;
				instance.DBConnection.close();
				return true;
			} catch (SQLException e) {
				return false;
			}
		}
		return false;

	}

	/**
	 * Conectar o banco de dados h2
	 * 
	 * @return verdadeiro se a conexão foi sucedida
	 */
	private boolean connect() {
		try {
			Class.forName("org.h2.Driver");
			DBConnection = DriverManager.getConnection(JDBC_URL, USERNAME, PASSWORD);
		} catch (ClassNotFoundException e) {
			Logger.error(e, "Erro ao criar conexão de banco de dados.");
			return false;
		} catch (SQLException e) {
			Logger.error(e, "Erro ao criar conexão de banco de dados.");
			return false;
		}
		// The factory counts as initialized only after the schema check succeeds, not just after
		// the connection opens.
		boolean retorno = verifyDatabase();
		if (retorno) {
			this.initialized.set(true);
		}
		return retorno;
	}

	private static boolean verifyDatabase() {
		if (instance.getConnection().isPresent()) {
			Connection conn = instance.getConnection().get();
			try {
				DatabaseMetaData dbMetaData = conn.getMetaData();
				// The NativeInstance table stands in for the whole schema: if it exists, the
				// script is not run.
				try (ResultSet tables = dbMetaData.getTables(null, null, new NativeInstanceMetadata().getTableName(), null)) {
					if (!tables.next()) {
						createTables();
						// Se o script não criou a tabela, a verificação falha aqui, em vez de reconectar
						// e criar de novo sem fim.
						try (ResultSet criadas = dbMetaData.getTables(null, null, new NativeInstanceMetadata().getTableName(), null)) {
							if (!criadas.next()) {
								return false;
							}
						}
						// After creating the tables, the connection is reopened, which runs this check
						// again against the new tables.
						closeConnection();
						instance.connect();
					}
				}
				return true;
			} catch (SQLException e) {
				return false;
			}
		}
		return false;

	}

	/**
	 * Criação das tabelas e índices que o assinador local precisa para o controle
	 * de status.
	 * 
	 */
	private static void createTables() {
		// Script errors are logged and not rethrown; verifyDatabase then checks whether the table
		// exists.
		InputStream resourceAsStream = DBConnectionFactory.class.getResourceAsStream("/database.sql");
		InputStreamReader reader = new InputStreamReader(resourceAsStream);
		if (instance.getConnection().isPresent()) {
			ScriptRunner runner = new ScriptRunner(instance.getConnection().get(), false, false);
			try (reader) {
				runner.runScript(reader);
			} catch (IOException | SQLException e) {
				Logger.error("Erro ao criar database tables");
				Logger.error(e);
			}

		}
	}
}
