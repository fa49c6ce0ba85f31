/*
 * Describes TB_NOTIFY_INSTANCE, the table of messages between instances: a BIGINT MESSAGEID
 * primary key plus message type, sender and recipient instance IDs, timestamp, read flag and
 * message text.
 */
package br.jus.trt3.instancemanager.model;

import java.sql.Types;
import java.util.Arrays;

public class NotifyInstanceMetadata extends EntidadeMetadata {

	public NotifyInstanceMetadata() {
		//definição das colunas da tabela na base de dados
		columns = Arrays.asList(MESSAGEID, MESSAGETYPE, ORIGEM_INSTANCE_ID, DESTINO_INSTANCE_ID, DATAHORA, LIDA, MESSAGE);
	}
	
	//definição das colunas da tabela na base de dados
	public Collumn MESSAGEID = new Collumn("MESSAGEID", Types.BIGINT, 0, true);
	/**
	 * Holds a NotifyInstanceType name. NotificationsManager writes type.name() here and reads it
	 * back with EnumUtils.getEnum.
	 */
	public Collumn MESSAGETYPE = new Collumn("MESSAGETYPE", Types.VARCHAR, 255, false);
	public Collumn ORIGEM_INSTANCE_ID = new Collumn("ORIGEM_INSTANCE_ID", Types.VARCHAR, 255, false);
	public Collumn DESTINO_INSTANCE_ID = new Collumn("DESTINO_INSTANCE_ID", Types.VARCHAR, 255, false);
	public Collumn DATAHORA = new Collumn("DATAHORA", Types.TIMESTAMP, 0, false);
	public Collumn LIDA = new Collumn("LIDA", Types.BOOLEAN, 0, false);
	public Collumn MESSAGE = new Collumn("MESSAGE", Types.VARCHAR, 255, false);
	
	@Override
	public String getTableName() {
		return "TB_NOTIFY_INSTANCE";
	}

}
