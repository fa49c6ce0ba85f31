/*
 * Runs a SQL script through one JDBC connection. Lines are accumulated into a buffer until a
 * trimmed line ends with ';', and the buffer is then executed. For the run it applies the
 * requested auto-commit mode, and it restores the previous mode afterwards.
 */
package br.jus.trt3.instancemanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.tinylog.Logger;

/**
 * Executa um script SQL: comandos separados por ';', linhas iniciadas por '--' ignoradas.
 */
public class ScriptRunner {

	private final Connection connection;
	private final boolean autoCommit;
	private final boolean stopOnError;

	public ScriptRunner(Connection connection, boolean autoCommit, boolean stopOnError) {
		this.connection = connection;
		this.autoCommit = autoCommit;
		this.stopOnError = stopOnError;
	}

	public void runScript(Reader reader) throws IOException, SQLException {
		boolean autoCommitOriginal = connection.getAutoCommit();
		connection.setAutoCommit(autoCommit);
		try {
			StringBuilder comando = new StringBuilder();
			BufferedReader linhas = new BufferedReader(reader);
			String linha;
			while ((linha = linhas.readLine()) != null) {
				String texto = linha.trim();
				// Only whole lines starting with "--" are skipped. A comment after SQL on the same
				// line stays in the command.
				if (texto.isEmpty() || texto.startsWith("--")) {
					continue;
				}
				comando.append(linha).append('\n');
				if (texto.endsWith(";")) {
					// The command is cut at the buffer's last ';', so "DELETE FROM T;" runs as
					// "DELETE FROM T". A ';' in the middle of a line does not split the command.
					executar(comando.substring(0, comando.lastIndexOf(";")));
					comando.setLength(0);
				}
			}
			// Text left without a final ';' still runs as a last command.
			if (comando.toString().trim().length() > 0) {
				executar(comando.toString());
			}
			if (!autoCommit) {
				// With auto-commit off, the whole script is committed once at the end. If executar
				// throws under stopOnError, this commit is skipped.
				connection.commit();
			}
		} finally {
			connection.setAutoCommit(autoCommitOriginal);
		}
	}

	private void executar(String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			Logger.debug("Executando SQL: {}", sql);
			statement.execute(sql);
		} catch (SQLException e) {
			// Without stopOnError, a failing statement is only logged and the script continues.
			if (stopOnError) {
				throw e;
			}
			Logger.error(e, "Erro ao executar SQL: " + sql);
		}
	}
}
