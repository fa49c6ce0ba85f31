package br.jus.trt3.instancemanager.model;

import java.sql.Types;
import java.util.Arrays;

public class TokenMetadata extends EntidadeMetadata {

	/**
	 * The order in this list is the order getCollumns() returns. The non-key columns are nullable.
	 */
	public TokenMetadata() {
			
		//definição das colunas da tabela na base de dados
		columns = Arrays.asList(ID, LIVRE, INSTANCE_ID, DATAHORAALOCACAO);
	}
	
	//definição das colunas da tabela na base de dados
	public Collumn ID = new Collumn("ID", Types.VARCHAR, 255, true);
	/**
	 * Nullable. TokenDao writes SQL NULL when Token.isLivre() is null.
	 */
	public Collumn LIVRE = new Collumn("LIVRE", Types.BOOLEAN, -1, false);
	public Collumn INSTANCE_ID = new Collumn("INSTANCE_ID", Types.VARCHAR, 255, false);
	public Collumn DATAHORAALOCACAO = new Collumn("DATAHORAALOCACAO", Types.TIMESTAMP, 0, false);

	@Override
	public String getTableName() {
		return "TB_TOKEN";
	}
}
