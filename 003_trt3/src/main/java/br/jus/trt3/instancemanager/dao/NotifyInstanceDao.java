/*
 * Maps notifications between instances (message ID, type, sender, recipient, read flag, text and
 * time) between NotifyInstance and its table. GenericDao builds the SQL; getFromResultSet fills an
 * object from a row by column name, and setPreparedStatement binds each placeholder by matching
 * the column name GenericDao passes for it. Every nullable field falls back to SQL NULL with the
 * column's type code from the metadata.
 */
package br.jus.trt3.instancemanager.dao;

import br.jus.trt3.instancemanager.model.EntidadeMetadata;
import br.jus.trt3.instancemanager.model.NotifyInstance;
import br.jus.trt3.instancemanager.model.NotifyInstanceMetadata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * Dados generico de acesso ao banco de dados para as notificações entre instâncias
 *
 */
public class NotifyInstanceDao extends GenericDao<NotifyInstance> {

    protected NotifyInstanceMetadata metadata = new NotifyInstanceMetadata();


    @Override
    public EntidadeMetadata getEntidadeMetadata() {
        return metadata;
    }

    @Override
    protected NotifyInstance getFromResultSet(ResultSet rs) throws SQLException {
        NotifyInstance instance = new NotifyInstance();
        // getInt and getBoolean return 0 and false for SQL NULL, so a missing message ID or read
        // flag cannot be told from those values.
        instance.setMessageID(rs.getInt(metadata.MESSAGEID.getCollumName()));
        instance.setDataHora(rs.getTimestamp(metadata.DATAHORA.getCollumName()));
        instance.setLida(rs.getBoolean(metadata.LIDA.getCollumName()));
        instance.setMessage(rs.getString(metadata.MESSAGE.getCollumName()));
        // The sender and recipient columns hold instance IDs, filled into the sender and recipient
        // fields.
        instance.setSenderInstanceID(rs.getString(metadata.ORIGEM_INSTANCE_ID.getCollumName()));
        instance.setRecipientInstanceID(rs.getString(metadata.DESTINO_INSTANCE_ID.getCollumName()));
        instance.setMessageType(rs.getString(metadata.MESSAGETYPE.getCollumName()));
        return instance;
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void setPreparedStatement(PreparedStatement pstmt, List<String> variables, NotifyInstance object)
            throws SQLException {

        // count is the 1-based parameter index and advances for every entry in variables, matched
        // or not, so it stays aligned with GenericDao's placeholder order.
        int count = 1;
        for (var variable : variables) {
            if (variable.equals(metadata.MESSAGEID.getCollumName())) {
                // The message ID is bound from getId(), while getFromResultSet fills it through
                // setMessageID.
                pstmt.setInt(count, object.getId());
            } else if (variable.equals(metadata.MESSAGETYPE.getCollumName())) {
                String data = object.getMessageType();
                if (data != null) {
                    pstmt.setString(count, data);
                } else {
                    pstmt.setNull(count, metadata.MESSAGETYPE.getDataType());
                }
            } else if (variable.equals(metadata.ORIGEM_INSTANCE_ID.getCollumName())) {
                String data = object.getSenderInstanceID();
                if (data != null) {
                    pstmt.setString(count, data);
                } else {
                    pstmt.setNull(count, metadata.ORIGEM_INSTANCE_ID.getDataType());
                }
            } else if (variable.equals(metadata.DESTINO_INSTANCE_ID.getCollumName())) {
                String data = object.getRecipientInstanceID();
                if (data != null) {
                    pstmt.setString(count, data);
                } else {
                    pstmt.setNull(count, metadata.DESTINO_INSTANCE_ID.getDataType());
                }
            } else if (variable.equals(metadata.LIDA.getCollumName())) {
                // Held as a Boolean so that a null read flag can be bound as SQL NULL rather than
                // false.
                Boolean data = object.isLida();
                if (data != null) {
                    pstmt.setBoolean(count, data);
                } else {
                    pstmt.setNull(count, metadata.LIDA.getDataType());
                }
            } else if (variable.equals(metadata.MESSAGE.getCollumName())) {
                String data = object.getMessage();
                if (data != null) {
                    pstmt.setString(count, data);
                } else {
                    pstmt.setNull(count, metadata.MESSAGE.getDataType());
                }
            } else if (variable.equals(metadata.DATAHORA.getCollumName())) {
                Date data = object.getDataHora();
                if (data != null) {
                    // Bound as Timestamp so the time of day of the message is kept.
                    pstmt.setTimestamp(count, new Timestamp(data.getTime()));
                } else {
                    pstmt.setNull(count, metadata.DATAHORA.getDataType());
                }
            }
            count++;
        }
    }

}
