/*
 * Maps instance registrations (ID, creation time, last keep-alive time) between NativeInstance and
 * its table; InstanceManager uses it to register itself, refresh the keep-alive on each heartbeat
 * and delete its row on release.
 */
package br.jus.trt3.instancemanager.dao;

import br.jus.trt3.instancemanager.model.EntidadeMetadata;
import br.jus.trt3.instancemanager.model.NativeInstance;
import br.jus.trt3.instancemanager.model.NativeInstanceMetadata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * Dados generico de acesso ao banco de dados para o instanceID
 *
 */
public class NativeInstanceDao extends GenericDao<NativeInstance> {

    protected NativeInstanceMetadata metadata = new NativeInstanceMetadata();

    @Override
    public EntidadeMetadata getEntidadeMetadata() {
        return metadata;
    }

    @Override
    protected NativeInstance getFromResultSet(ResultSet rs) throws SQLException {
        NativeInstance instance = new NativeInstance();
        instance.setId(rs.getString(metadata.ID.getCollumName()));
        // getTimestamp returns java.sql.Timestamp, a Date subclass, so it fits the Date setters
        // directly.
        instance.setDataHoraCriacao(rs.getTimestamp(metadata.DATAHORACRIACAO.getCollumName()));
        instance.setDataHoraLastKeepAlive(rs.getTimestamp(metadata.DATAHORALASTKEEPALIVE.getCollumName()));
        return instance;
    }

    @Override
    protected void setPreparedStatement(PreparedStatement pstmt, List<String> variables, NativeInstance object)
            throws SQLException {

        // One index per entry in variables, in the order GenericDao built the placeholders; in
        // update the final ID entry binds the WHERE clause.
        int count = 1;
        for (var variable : variables) {
            if (variable.equals(metadata.ID.getCollumName())) {
                pstmt.setString(count, object.getId());
            } else if (variable.equals(metadata.DATAHORACRIACAO.getCollumName())) {
                Date data = object.getDataHoraCriacao();
                if (data != null) {
                    // Dates are bound as Timestamp so the time of day is kept, which java.sql.Date
                    // would drop.
                    pstmt.setTimestamp(count, new Timestamp(data.getTime()));
                } else {
                    // A null date is bound as SQL NULL using the column's type code from the
                    // metadata.
                    pstmt.setNull(count, metadata.DATAHORACRIACAO.getDataType());
                }
            } else if (variable.equals(metadata.DATAHORALASTKEEPALIVE.getCollumName())) {
                Date data = object.getDataHoraLastKeepAlive();
                if (data != null) {
                    pstmt.setTimestamp(count, new Timestamp(data.getTime()));
                } else {
                    pstmt.setNull(count, metadata.DATAHORALASTKEEPALIVE.getDataType());
                }
            }
            count++;
        }
    }

}
