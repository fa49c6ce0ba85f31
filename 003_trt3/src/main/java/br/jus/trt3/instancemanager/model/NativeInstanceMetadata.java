package br.jus.trt3.instancemanager.model;

import java.sql.Types;
import java.util.Arrays;

/**
 * TB_NATIVE_INSTANCE: ID key plus creation and last keep-alive timestamps.
 */
public class NativeInstanceMetadata extends EntidadeMetadata {

	/**
	 * The order in this list is the order getCollumns() and getCollumnTypes() return.
	 */
	public NativeInstanceMetadata() {
			
		//definição das colunas da tabela na base de dados
		columns = Arrays.asList(ID, DATAHORACRIACAO, DATAHORALASTKEEPALIVE);
	}
	
	//definição das colunas da tabela na base de dados
	public Collumn ID = new Collumn("ID", Types.VARCHAR, 255, true);
	public Collumn DATAHORACRIACAO = new Collumn("DATAHORACRIACAO", Types.TIMESTAMP, -1, false);
	public Collumn DATAHORALASTKEEPALIVE = new Collumn("DATAHORALASTKEEPALIVE", Types.TIMESTAMP, -1, false);
	
	@Override
	public String getTableName() {
		return "TB_NATIVE_INSTANCE";
	}
}
