/*
 * Describes the TB_CONFIG key/value table: CHAVE, a 255-character VARCHAR primary key, and VALOR,
 * a nullable 255-character VARCHAR.
 */
package br.jus.trt3.instancemanager.model;

import java.sql.Types;
import java.util.Arrays;

public class ConfigurationMetadata extends EntidadeMetadata {
	
	
	public ConfigurationMetadata() {
			
		//definição das colunas da tabela na base de dados
		columns = Arrays.asList(CHAVE, VALOR);
	}
	
	public Collumn CHAVE = new Collumn("CHAVE", Types.VARCHAR, 255, true);
	public Collumn VALOR = new Collumn("VALOR", Types.VARCHAR, 255, false);

	@Override
	public String getTableName() {
		return "TB_CONFIG";
	}
}
